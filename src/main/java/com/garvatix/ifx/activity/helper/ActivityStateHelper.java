/*
 * Saves and restores the visible state of an activity's widgets across recreation, such as an
 * orientation change, by walking the view tree under the view with id R.id.root. saveState records
 * each leaf view that has an id: its enabled flag and visibility, plus its text if it is an
 * EditText or its checked state if it is a CompoundButton. Each record is a nested Bundle keyed by
 * the id as a string. restoreState walks the same tree, applies the records back, then refocuses
 * the view that had focus. Both calls must see the same layout for the keys to match.
 */
package com.garvatix.ifx.activity.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.garvatix.ifx.R;

/**
 * Helper class for manipulation window state while device orientation change / application restart.
 */
public class ActivityStateHelper {

    private static final String VISIBILITY_KEY = "visibility";
    private static final String ENABLED_KEY = "enabled";
    private static final String TEXT_KEY = "text";
    private static final String CHECKED_KEY = "checked";
    private static final String CURRENT_FOCUS_KEY = "current_focus";

    /**
     * Stores the id of the focused view, if it has one, so that restoreState can ask that view for
     * focus again after the widgets have been rewritten.
     */
    public static void saveState(Activity activity, Bundle outState) {
        ViewGroup rootViewGroup = (ViewGroup) activity.findViewById(R.id.root);
        if (rootViewGroup != null) {
            saveChildrenViews(rootViewGroup, outState);
        }
        if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getId() != View.NO_ID) {
            outState.putInt(CURRENT_FOCUS_KEY, activity.getCurrentFocus().getId());
        }
    }

    /**
     * Recurses depth-first, and a ViewGroup's own state is never saved, only that of its
     * descendants that are not groups. For a view with id 42 the entry is a Bundle under key "42".
     * Two leaves sharing an id write to the same key, so the later one in traversal order wins.
     */
    private static void saveChildrenViews(View view, Bundle outState) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                saveChildrenViews(childView, outState);
            }
            return;
        }

        if (view.getId() == View.NO_ID) {
            // view has no id -> no need for state saving
            return;
        }

        Bundle viewState = new Bundle();
        viewState.putBoolean(ENABLED_KEY, view.isEnabled());
        viewState.putInt(VISIBILITY_KEY, view.getVisibility());
        if (view instanceof EditText) {
            viewState.putString(TEXT_KEY, ((EditText) view).getText().toString());
        }
        if (view instanceof CompoundButton) {
            viewState.putBoolean(CHECKED_KEY, ((CompoundButton) view).isChecked());
        }
        outState.putBundle(String.valueOf(view.getId()), viewState);
    }

    /**
     * Applies widget state first and focus last. Focus is looked up by id across the whole
     * activity, not only under the root view.
     */
    public static void restoreState(Activity activity, Bundle savedInstanceState) {
        ViewGroup rootViewGroup = (ViewGroup) activity.findViewById(R.id.root);
        if (rootViewGroup != null) {
            restoreChildrenViews(rootViewGroup, savedInstanceState);
        }
        if (savedInstanceState.containsKey(CURRENT_FOCUS_KEY)) {
            View focusedView = activity.findViewById(savedInstanceState.getInt(CURRENT_FOCUS_KEY));
            if (focusedView != null) {
                focusedView.requestFocus();
            }
        }
    }

    private static void restoreChildrenViews(View view, Bundle savedInstanceState) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                restoreChildrenViews(childView, savedInstanceState);
            }
            return;
        }

        if (view.getId() == View.NO_ID) {
            // view has no id -> nothing to restore
            return;
        }

        // A missing entry means the view was absent or had no id when state was saved, so it keeps
        // its current state.
        Bundle viewSavedState = savedInstanceState.getBundle(String.valueOf(view.getId()));

        if (viewSavedState == null) {
            return;
        }

        // Bundle getters fall back to false and 0 when a key is absent, but every saved entry
        // carries both keys, so these reflect the saved values.
        view.setEnabled(viewSavedState.getBoolean(ENABLED_KEY));
        view.setVisibility(viewSavedState.getInt(VISIBILITY_KEY));
        if (view instanceof EditText) {
            ((EditText) view).setText(viewSavedState.getString(TEXT_KEY));
        }
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setChecked(viewSavedState.getBoolean(CHECKED_KEY));
        }
    }
}
