/*
 * Drives one scripted run of the app. run moves from screen to screen with AppHost.follow and
 * passes each screen it reaches to show. show numbers that screen through the shown counter,
 * prints its visible texts with the recursive texts walk and draws its decor view into a PNG. The
 * server process is stopped in finally, so it ends even when a step throws.
 */
package com.garvatix.ifx;

import static com.garvatix.ifx.AppHost.follow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvatix.ifx.activity.FakeStartupActivity;
import com.garvatix.ifx.view.ITextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: the replacement server, then the launcher under Robolectric, logs in the demo user and
 * prints what each screen reached holds, with a screenshot in target/screens. Not a test (surefire skips the name):
 * mvn -B -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	/**
	 * Pre-incremented by show, so the first screen is 1 and files sort in the order reached, e.g.
	 * 1-FakeStartupActivity.png.
	 */
	private int shown;

	@Test
	public void run() throws Exception {
		Process server = AppHost.startServer();
		try {
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(FakeStartupActivity.class).setup();
			show(screen.get());
			screen = follow(screen, 10_000);
			Activity login = screen.get();
			((EditText) login.findViewById(R.id.UserNameEditText)).setText("DEMO123");
			((EditText) login.findViewById(R.id.PasswordEditText)).setText("password1");
			// Shown after the fields are filled, so the capture has the entered name and the
			// password as printed by its transformation.
			show(login);
			login.findViewById(R.id.LoginButton).performClick();
			screen = follow(screen, 10_000);
			show(screen.get());
			screen = follow(screen, 60_000);
			show(screen.get());
			screen = follow(screen, 10_000);
			show(screen.get());
			screen.get().findViewById(R.id.button_left).performClick();
			screen = follow(screen, 10_000);
			AppHost.idle(8_000);
			show(screen.get());
		} finally {
			AppHost.stopServer(server);
		}
	}

	private void show(Activity activity) throws Exception {
		String name = ++shown + "-" + activity.getClass().getSimpleName();
		System.out.println("== " + name);
		View root = activity.getWindow().getDecorView();
		texts(root);
		// The buildDir system property picks the base directory, defaulting to target; mkdirs
		// creates screens once and does nothing on later calls.
		File png = new File(System.getProperty("buildDir", "target"), "screens/" + name + ".png");
		png.getParentFile().mkdirs();
		// Sized to the decor view's laid-out width and height; the class's NATIVE graphics mode
		// makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot " + png);
	}

	private static void texts(View view) {
		// Text comes from a TextView or an ITextView; any other view gives null, so only its
		// children can print.
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view instanceof ITextView ? ((ITextView) view).getText() : null;
		if (text != null && view instanceof TextView && ((TextView) view).getTransformationMethod() != null)
			text = ((TextView) view).getTransformationMethod().getTransformation(text, view); // a password shows as dots
		// Prints only non-empty text of a view that, with its ancestors, is visible and has some
		// part inside the window.
		if (view.isShown() && view.getGlobalVisibleRect(new Rect()) && text != null && text.length() > 0)
			System.out.println("   " + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i));
	}
}
