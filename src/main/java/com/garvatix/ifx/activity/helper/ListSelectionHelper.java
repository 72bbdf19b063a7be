/*
 * Coordinates focus between list rows that each hold a container view and a delete button, and
 * tracks touch presses so callers can postpone list updates. When a row at or above the first
 * visible position gains focus, the listeners from this helper send focus to the selected row or,
 * with no selection, the first visible one. avoidFocusChange marks focus moves that the helper
 * itself causes, or that happen during a dataset change, so they are not redirected again. Callers
 * bracket each list update with startChangingDataset and postStopChangingDatasetListener, and can
 * check isDatasetChangingAllowed first.
 */
package com.garvatix.ifx.activity.helper;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.garvatix.Log;

public class ListSelectionHelper {
    private static final String TAG = "ListSelectionHelper";

    /**
     * Supplies the list, a handler for deferred work, view lookup and a context; the helper holds
     * no views of its own.
     */
    public interface IListSelectionHelperProvider {
        AbsListView getListView();

        Handler getHandler();

        <T extends View> T findViewById(int id);

        Context getContext();
    }

    private final IListSelectionHelperProvider mProvider;
    /**
     * Clears the suppression flag; it is posted rather than run directly, so it runs after the
     * current message and after any focus callbacks that message fires synchronously.
     */
    private final Runnable datasetChanged;

    private boolean avoidFocusChange = false;
    /**
     * Remembers whether the delete button or the container last took focus in a row, so focus can
     * be returned to the delete button after a suppressed move.
     */
    private boolean isDeleteButtonFocused;
    private boolean itemPressed = false;

    public ListSelectionHelper(IListSelectionHelperProvider provider) {
        this.mProvider = provider;

        datasetChanged = new Runnable() {
            @Override
            public void run() {
                avoidFocusChange = false;
            }
        };
    }

    public View.OnFocusChangeListener getDeleteButtonOnFocus(final int position) {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus arriving while suppressed is ignored here; only the container listener
                // clears the flag.
                if (hasFocus && !avoidFocusChange) {
                    isDeleteButtonFocused = true;
                    changeFocusIfNeeded(position, v);
                }
            }
        };
    }

    public View.OnFocusChangeListener getContainerOnFocus(final int position) {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    // While suppressed, a container gaining focus hands it to the delete button if
                    // that was last focused; the button comes from the container's tag, or else
                    // from its next-focus-left id. The flag is cleared either way, so exactly one
                    // suppressed container focus event is absorbed.
                    if (avoidFocusChange) {
                        if (isDeleteButtonFocused) {
                            v.clearFocus();
                            View deleteBtn = (View) v.getTag();
                            if (deleteBtn == null) {
                                deleteBtn = mProvider.findViewById(v.getNextFocusLeftId());
                            }
                            if (deleteBtn != null) {
                                deleteBtn.requestFocus();
                            } else {
                                Log.d(TAG, "There is no button found. Position = " + position);
                            }
                        }

                        avoidFocusChange = false;
                    } else {
                        isDeleteButtonFocused = false;
                        changeFocusIfNeeded(position, v);
                    }
                }
            }
        };
    }

    protected void changeFocusIfNeeded(int position, View v) {
        AbsListView listView = mProvider.getListView();
        // can be changed only for first page
        if (position <= listView.getFirstVisiblePosition()) {
            View child = null;
            // getChildAt counts from the first visible row, so with first visible position 10 and
            // selection 12 the child is at index 2; with no selection the first visible child is
            // used.
            if (listView.getSelectedItemPosition() == AbsListView.INVALID_POSITION) {
                child = listView.getChildAt(0);
            } else {
                child = listView.getChildAt(listView.getSelectedItemPosition() - listView.getFirstVisiblePosition());
            }
            if (child != null) {
                // Set before requestFocus so the focus callback fired by the child takes the
                // suppressed branch instead of redirecting again.
                avoidFocusChange = true;
                v.clearFocus();
                child.requestFocus();
            } else {
                Log.d(TAG, "Child not found");
            }
        }
    }

    /**
     * must be called right before list update - reposition and adapter changing
     */
    public void startChangingDataset() {
        avoidFocusChange = true;
    }

    /**
     * must be called right after list update - reposition and adapter changing
     */
    public void postStopChangingDatasetListener() {
        mProvider.getHandler().post(datasetChanged);
    }

    public View.OnTouchListener getOnTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A view counts as pressed from DOWN until UP or CANCEL; returning false leaves
                // the event to the view's other handling.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        itemPressed = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Do nothing
                        break;
                    case MotionEvent.ACTION_UP:
                        itemPressed = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        itemPressed = false;
                        break;
                }
                // When we return false - this allow processing of listener's method implementations
                return false;
            }
        };
    }

    /**
     * False while a touch is in progress on any view using this helper's touch listener.
     */
    public boolean isDatasetChangingAllowed() {
        return !itemPressed;
    }
}
