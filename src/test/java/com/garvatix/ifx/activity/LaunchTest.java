package com.garvatix.ifx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.garvatix.ifx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The app starts from its launcher activity and reaches the login screen with its fields. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherOpensLoginScreen() {
		FakeStartupActivity startup = Robolectric.buildActivity(FakeStartupActivity.class).setup().get();
		Intent next = Shadows.shadowOf(startup).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(CityIndexActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<CityIndexActivity> login = Robolectric.buildActivity(CityIndexActivity.class, next).setup();
		CityIndexActivity activity = login.get();
		EditText user = activity.findViewById(R.id.UserNameEditText);
		EditText password = activity.findViewById(R.id.PasswordEditText);
		assertNotNull(user);
		assertNotNull(password);
		assertTrue(activity.findViewById(R.id.LoginButton).isShown());
	}
}
