/*
 * Shows a date/time picker in a themed dialog and keeps its Done button enabled only while the
 * picked time is not earlier than the current minute. The caller's listener prepares the picker
 * before it is shown and receives it on a valid Done. A Done with a past time shows a warning
 * instead and keeps the picker open. The picker reports changes back through onDateChange, which
 * acts on the Done button stored by the most recent showDateTimePickerDialog call.
 */
package com.garvatix.ifx.dialogs;

import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.CheckableDialog;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.view.wheelscroller.DateTimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTimePickerDialog implements DateTimePicker.IDateTimeChangeListener {
	/**
	 * Callback pair for one picker dialog: prepare runs before showing, done runs only after the
	 * date passes checkDate.
	 */
	public interface IPrepareDateTimeDialogListener
	{
		public void prepareDateTimePicker(DateTimePicker picker);

		public void onDoneButtonClick(DateTimePicker picker);
	}

	/**
	 * Callers that implement this extended interface are also told when the dialog is cancelled;
	 * plain IPrepareDateTimeDialogListener callers are not.
	 */
	public interface DateTimeDialogListener extends IPrepareDateTimeDialogListener
   	{
   		public void onDialogCancelled();
   	}
	
	/**
	 * Set by showDateTimePickerDialog; until then onDateChange changes nothing.
	 */
	private Button doneButton;

	@Override
	public void onDateChange(Date date) {
		Date currentDate = Calendar.getInstance(TimeZone.getDefault()).getTime();
        // Seconds are zeroed so the comparison works at minute precision: at 10:15:42 a picked
        // 10:16 enables Done and a picked 10:14 disables it.
        currentDate.setSeconds(0);
        if (doneButton != null) {
            if (currentDate.before(date) || currentDate.equals(date)) {
                doneButton.setEnabled(true);
            } else {
                doneButton.setEnabled(false);
            }
        }
	}



    public boolean checkDate(ThemeLanguageAwareActivity act, final Date date) {
        Date currentDate = Calendar.getInstance(TimeZone.getDefault()).getTime();
        currentDate.setSeconds(0);
        // Uses the same minute-rounded current time as onDateChange, so a date equal to it passes.
        if (currentDate.after(date)) {
            View alertDialogView = act.getLayoutInflater().inflate(R.layout.section_alert_dialog_ok, null);
            new CustomAlertDialogBuilder(act).
                    setMessage(R.string.expiry_time_mes).setTitle(R.string.warning).
                    setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Re-evaluates the stored Done button against the rejected date, which
                            // leaves it disabled.
                            onDateChange(date);
                        }
                    }).
                    setView(alertDialogView).
                    show();
            return false;
        } else {
            return true;
        }
    }


    public void showDateTimePickerDialog(final ThemeLanguageAwareActivity act, final IPrepareDateTimeDialogListener listener)
	{
        TradingApplication application = (TradingApplication) act.getApplication();
        final CheckableDialog dialog = new CheckableDialog(act, Common.getCurrentColourSchemeId(act));
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.section_date_time_picker);
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialogWindowBackground);
        
        final DateTimePicker dateTimePicker = (DateTimePicker) dialog.findViewById(R.id.DateTimePickerView);
        // Runs before the date listener is attached, so values set here do not go through
        // onDateChange.
        listener.prepareDateTimePicker(dateTimePicker);

        doneButton = (Button) dialog.findViewById(R.id.OKButton);
        dateTimePicker.setDateChangedListener(this);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Date date = dateTimePicker.getDate();
                if (checkDate(act, date)) {
                    listener.onDoneButtonClick(dateTimePicker);
                    // Dismissed only on a valid date; on an invalid one the warning appears over
                    // the still-open picker.
                    dialog.dismiss();
                }
            }

        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Fires on a cancel such as a back press, not on the dismiss that follows a valid
                // Done.
                if (listener instanceof DateTimeDialogListener) {
                    ((DateTimeDialogListener) listener).onDialogCancelled();
                }
            }
        });

            dialog.show();
    }
}
