package com.garvatix.ifx.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.garvatix.ifx.activity.helper.CheckableDialog;
import com.garvatix.ifx.util.Common;

/**
 * Base DialogFragment that builds a CheckableDialog. A title can be provided
 * through {@link #getTitleResource()}; otherwise the dialog has no title.
 * The dialog height is limited to a part of the screen height.
 */
public abstract class StyleDialogFragment extends DialogFragment {
    /**
     * Static main-thread handler shared by all dialog fragments of this type.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private ThemeLanguageAwareActivity mActivity;

    /**
     * The height check posted in onStart; onStop removes it if it has not run yet.
     */
    private Runnable mHeightCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Do not retain the fragment instance across configuration changes.
        setRetainInstance(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof ThemeLanguageAwareActivity) {
            mActivity = (ThemeLanguageAwareActivity) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getTheme returns the style chosen with setStyle, or the default.
        Dialog dialog = new CheckableDialog(getContext(), getTheme());
        // -1 means no title. Subclasses override getTitleResource to supply a string resource.
        if (getTitleResource() != -1) {
            dialog.setTitle(getTitleResource());
        } else {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    /**
     * Limits the dialog height to 70% of the screen height, except on phones in landscape.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Posted so the check runs after the current main-thread work, when the decor view can
        // already have a measured height.
        mHandler.post(mHeightCheck = new Runnable() {
            @Override
            public void run() {
                final Window dialogWindow = getDialog().getWindow();
                if (!Common.isTablet(getActivity()) &&
                        getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    return;
                }

                // For example, a 1920 px tall screen gives a limit of 1344 px.
                int height = (int) (getResources().getDisplayMetrics().heightPixels
                        * 0.7);

                // only shrink dialogs that are taller than the limit
                if (dialogWindow.getDecorView().getMeasuredHeight() > height) {
                    dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, height);
                }
            }
        });

    }

    @Override
    public void onStop() {
        super.onStop();
        // The handler outlives the dialog: a check left queued would run on a dismissed dialog or
        // a detached fragment. The next onStart posts it again.
        mHandler.removeCallbacks(mHeightCheck);
    }

    /**
     * Null before attach, after detach, or when the host is not a ThemeLanguageAwareActivity.
     */
    public ThemeLanguageAwareActivity getOurActivity() {
        return mActivity;
    }

    public int getTitleResource() {
        return -1;
    }
}
