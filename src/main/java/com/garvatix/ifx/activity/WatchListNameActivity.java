/*
 * Collects a watch list name for subclasses that supply the layout and the result intent.
 * buildLayout wires both the Enter key and the OK button to done(), reads the names already in use
 * from the launching intent, and schedules the soft keyboard to appear after 300 ms. done() trims
 * the input and finishes with RESULT_CANCELED when it equals oldName, which a subclass may set.
 * Otherwise it rejects names that are too short or already taken with an error dialog, or returns
 * RESULT_OK with createIntent(). onDestroy cancels the keyboard timer.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.util.Common;

import java.util.Timer;
import java.util.TimerTask;

public abstract class WatchListNameActivity extends ThemeLanguageAwareActivity implements View.OnKeyListener
{
    /**
     * Names shorter than this after trimming are rejected in done(); for example "  ab " trims to
     * "ab", length 2, and shows the error dialog.
     */
    private static final int MINIMUM_NAME_LENGTH = 3;

    protected EditText nameText;
    /**
     * Set by subclasses; when non-null, submitting the same trimmed text finishes with
     * RESULT_CANCELED instead of running validation.
     */
    protected String oldName;
    /**
     * Names already taken, read from the launching intent; isUniqueName iterates over it on every
     * submit that passes the length check.
     */
    private String[] descriptions;
    /**
     * Package-visible and kept so onDestroy can cancel the single delayed keyboard task.
     */
    Timer timer;

    @Override
    protected void buildLayout(Bundle savedInstanceState)
    {
        setContentView(getContentViewId());
        nameText = findViewById(R.id.watchListName);
        nameText.setOnKeyListener(this);
        descriptions = (String[]) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.watch_list_descriptions");
        timer = new Timer("WatchListNameActivityTimer");
        // Show the soft keyboard shortly after the screen is built
        timer.schedule(new TimerTask()
            {
                
                @Override
                public void run()
                {
                    // Runs on the Timer's own background thread 300 ms after buildLayout, not on
                    // the UI thread.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, 1);
                }
            }, 300);
        Button okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    done();
                }
            });
        enableAccountButton(false);
    }

    protected abstract int getContentViewId();

    @Override
    protected void onDestroy()
    {
        // Cancelling drops the pending keyboard task if the screen closes within the 300 ms delay;
        // nulling makes a repeated call do nothing.
        if (timer != null)
        {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Enter is consumed on both key down and key up so the field never receives it, but done()
        // runs only once, on key up.
        if (keyCode == KeyEvent.KEYCODE_ENTER)
        {
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                done();
            }
            return true;
        }
        return false;
    }

    private void done()
    {
        // The same trim is applied in createIntent, so the validated name and the returned name
        // match.
        String name = nameText.getText().toString().trim();
        if (name != null && oldName != null)
        {
            // An unchanged name counts as a cancel before any length or uniqueness check, so
            // keeping an existing short name shows no error.
            if (name.equals(oldName))
            {
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }
        }
        LayoutInflater inflater = getLayoutInflater();
        // The length check comes first, so a name that is both short and taken reports only the
        // length error.
        if (name.length() < MINIMUM_NAME_LENGTH)
        {
            View layout;
            layout = inflater.inflate(R.layout.section_alert_dialog_ok,  (ViewGroup) findViewById(R.id.dialogRoot));

            new CustomAlertDialogBuilder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.please_enter_minimum_characters_for_watch_list_name)
                .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk,
                    new View.OnClickListener()
                    {
                        // Empty listener: the dialog closes and the user stays on this screen to
                        // edit the name.
                        public void onClick(View v)
                        {
                            /* return to watch list name selection */
                        }
                    })
                .setView(layout)
                .show();
        }
        else if (!isUniqueName(name, descriptions))
        {
            View layout;
            layout = inflater.inflate(R.layout.section_alert_dialog_ok,  (ViewGroup) findViewById(R.id.dialogRoot));
            new CustomAlertDialogBuilder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.watch_list_title_is_in_use)
                .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk,
                    new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            /* return to watch list name selection */
                        }
                    })
                .setView(layout)
                .show();
        }
        else
        {
            // The keyboard shown by the timer is hidden before the screen finishes.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            setResult(Activity.RESULT_OK, createIntent());
            finish();
            overridePendingTransition(R.anim.slide_down, 0);
        }
    }

    /**
     * Returns false when name exactly equals any entry in descs, or when Common reports it among
     * the ignored watch lists; for example "Majors" against ["Majors", "Crosses"] gives false. A
     * null or empty ignored list skips the second check.
     */
    private boolean isUniqueName(String name, String[] descs)
    {
        for (String desc : descs)
        {
            if (name.equals(desc))
            {
                return false;
            }
        }
        
        CharSequence[] ignoredWls = Common.getIgnoredWatchlists(this);
        if (ignoredWls != null && ignoredWls.length > 0) 
        {
            if (Common.containsInStrings(ignoredWls, name, true))
            {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Builds the RESULT_OK data; done() calls it only after the name has passed both checks.
     */
    protected abstract Intent createIntent();
}
