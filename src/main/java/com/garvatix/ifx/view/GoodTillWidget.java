/*
 * Lets the user choose among canceled, day-end and time options, where time carries a date picked
 * in a DateTimePickerDialog. The spinner lists the labels read from attributes plus one trailing
 * slot that HintAdapter hides from the drop-down. Once a date is picked, that slot holds the
 * formatted date and becomes the selection, so the closed spinner shows it. The dialog's done and
 * cancel callbacks update goodUntilDate and selectedItem and notify the listener.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.dialogs.DateTimePickerDialog;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.wheelscroller.DateTimePicker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GoodTillWidget extends RelativeLayout implements
        DateTimePickerDialog.DateTimeDialogListener {
    /**
     * Each constant is one more than its spinner position, as getItemPosition expects.
     */
    public static final int CANCELED = 1;
    public static final int DAY_END = 2;
    public static final int TIME = 3;

    private final int layout;
    private static final int DEFAULT_LAYOUT = R.layout.section_good_until_new;

    /**
     * Stays 0 until a label is selected or setGoodUntilDate runs.
     */
    private int selectedItem;
    /**
     * Shared with the adapter: present labels in order, then the hidden slot.
     */
    List<String> alertTypesList;
    private Date goodUntilDate;

    private Spinner spinner;
    private View spinnerLayout;

    private boolean dayEndSelected;
    private boolean cancelledSelected;
    private boolean timeSelected;

    private String canceledLabel;
    private String dayEndLabel;
    private String timeLabel;

    private int stateToSave;

    private ValueUpdatedListener updateValueListener;

    /**
     * When set, the next selection of the time label does not open the dialog unless firstLaunch
     * is true; that selection clears it.
     */
    private boolean disablePopUp = false;

    /**
     * Lets the first selection of the time label open the dialog even when disablePopUp is set.
     */
    private boolean firstLaunch = true;
    /**
     * Suppresses the dialog entirely while still recording TIME as the selection.
     */
    private boolean isOCOMode = false;

    public GoodTillWidget(Context context, AttributeSet attrs) {
    	super(context, attrs);

    	TypedArray a = context.getTheme().obtainStyledAttributes(
    			attrs, R.styleable.GoodTillWidget, 0, 0);

    	// attribute layout
    	this.layout = a.getResourceId(2, DEFAULT_LAYOUT);


    	// label string resources: canceled, day end, time
    	int canceled = a.getResourceId(0, 0);
    	int day = a.getResourceId(1, 0);
    	int time = a.getResourceId(3, 0);
    	// All three ids are read before recycling; a missing label id stays 0.
    	a.recycle();

    	initLabels(context, day, canceled, time);

    	// Must inflate before create, which looks up the spinner views by id.
    	LayoutInflater.from(context).inflate(this.layout, this, true);

    	create();
    }

    /**
     * A zero id leaves that label null, so create leaves it out of the list.
     */
    private void initLabels(Context context, int dayEndLabel, int canceledLabel, int timeLabel) {
    	if (dayEndLabel != 0) {
    		this.dayEndLabel = context.getString(dayEndLabel);
    	}
    	if (canceledLabel != 0) {
    		this.canceledLabel = context.getString(canceledLabel);
    	}
    	if (timeLabel != 0) {
    		this.timeLabel = context.getString(timeLabel);
    	}
    }

    private void create() {
        alertTypesList = new ArrayList<String>();

        if (!TextUtils.isEmpty(canceledLabel)) {
        	alertTypesList.add(canceledLabel);
        }

        if (!TextUtils.isEmpty(dayEndLabel)) {
        	alertTypesList.add(dayEndLabel);
        }

        if (!TextUtils.isEmpty(timeLabel)) {
        	alertTypesList.add(timeLabel);
        }

        // Trailing slot, later overwritten with the formatted date.
        alertTypesList.add("");

        spinner = (Spinner) findViewById(R.id.spinner_alert);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Matched by text, so selecting the date slot matches none of the branches and
                // only notifies the listener.
                if (alertTypesList.get(position).equals(canceledLabel)) {
                    selectedItem = CANCELED;
                    goodUntilDate = null;
                }
                if (alertTypesList.get(position).equals(dayEndLabel)) {
                    selectedItem = DAY_END;
                    goodUntilDate = null;
                }
                if (alertTypesList.get(position).equals(timeLabel)) {
                    // Moves the selection to the hidden slot so the closed spinner shows the date
                    // rather than the time label.
                    spinner.setSelection(spinner.getAdapter().getCount());
                    selectedItem = TIME;
                    if (!disablePopUp || firstLaunch) {
                    	if (!isOCOMode) {
                    		new DateTimePickerDialog().showDateTimePickerDialog(
                                (ThemeLanguageAwareActivity) getContext(), GoodTillWidget.this);
                    	}
                    }
                    disablePopUp = false;
                    firstLaunch = false;
                }
                if (updateValueListener != null) {
                    updateValueListener.onGoodTillWidgetValueUpdated(GoodTillWidget.this);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Treats the hidden slot as a time choice and opens the dialog.
                if (spinner.getSelectedItemId() == spinner.getAdapter()
                        .getCount()) {
                    selectedItem = TIME;
                    new DateTimePickerDialog().showDateTimePickerDialog(
                            (ThemeLanguageAwareActivity) getContext(), GoodTillWidget.this);
                }
            }
        });

		spinnerLayout = findViewById(R.id.spinner_layout);
		// A tap anywhere on the section opens the spinner.
		spinnerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				spinner.performClick();
			}
		});

		// Starts with an empty hidden slot, since no date exists yet.
		setAlertTypeAdapter("");
    }

    private void setAlertTypeAdapter(String substitution) {
        HintAdapter alertTypesAdapter = new HintAdapter(getContext(),
                        alertTypesList, R.layout.spinner_item);
        // The adapter was built over this same list, so replacing the last entry after
        // construction still reaches it.
        alertTypesList.set(alertTypesList.size() - 1, substitution);

        alertTypesAdapter
                .setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(alertTypesAdapter);
    }


    @Override
    public void prepareDateTimePicker(DateTimePicker datePicker) {
        // Reopening the picker starts from the previously chosen date.
        if (goodUntilDate != null) {
            datePicker.setDate(goodUntilDate);
        }
    }

    @Override
    public void onDoneButtonClick(DateTimePicker datePicker) {
        goodUntilDate = datePicker.getDate();
        setAlertTypeAdapter(Common.formatDateTime(
                datePicker.getDate(), getContext()));
        // E.g. with three labels the list holds 4 entries and getCount returns 3, so position 3 is
        // the hidden date slot.
        spinner.setSelection(spinner.getAdapter().getCount());
        if (updateValueListener != null) {
            updateValueListener.onGoodTillWidgetValueUpdated(this);
        }
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(int item) {
        // Any unknown value falls back to canceled.
        switch (item) {
		case DAY_END:
			setDayEndSelected(true);
			break;
		case TIME:
			setTimeSelected(true);
			break;
		case CANCELED:
		default:
			setCancelledSelected(true);
			break;
		}
    }

    public Date getGoodUntilDate() {
        return goodUntilDate;
    }

    public void setGoodUntilDate(Date date) {
        goodUntilDate = date;
        setAlertTypeAdapter(Common.formatDateTime(date, getContext()));
        // Keeps the next selection of the time label from reopening the dialog.
        disablePopUp = true;
        spinner.setSelection(spinner.getAdapter().getCount());
        // Set directly because selecting the date slot matches no branch in the item listener.
        selectedItem = TIME;
    }

    public void setDayEndSelected(boolean value) {
        spinner.setSelection(getItemPosition(DAY_END));
    }

    public void setCancelledSelected(boolean value) {
        spinner.setSelection(getItemPosition(CANCELED));
    }

    public void setTimeSelected(boolean value) {
        spinner.setSelection(getItemPosition(TIME));
    }

    public boolean isDayEndSelected() {
        return selectedItem == DAY_END;
    }

    public boolean isCancelledSelected() {
        return selectedItem == CANCELED;
    }

    public boolean isTimeSelected() {
        return selectedItem == TIME;
    }

    @Override
    public void onDialogCancelled() {
        // Falls back to canceled only when no date was ever chosen; otherwise the earlier date
        // stays selected.
        if (goodUntilDate == null) {
            spinner.setSelection(getItemPosition(CANCELED));
        }
    }

    private int getItemPosition(int selection) {
    	// E.g. CANCELED 1 → 0 and TIME 3 → 2; these positions hold only when all three labels were
    	// supplied, since create skips missing ones.
    	return selection - 1;
    }

    public void setValueUpdatedListener(
            ValueUpdatedListener callbackListener) {
        updateValueListener = callbackListener;
    }

    public interface ValueUpdatedListener {
        void onGoodTillWidgetValueUpdated(GoodTillWidget source);
    }

    /**
     * Hides the last list entry, the date slot, from the drop-down, while the spinner can still
     * select it programmatically.
     */
    public class HintAdapter extends ArrayAdapter<String> {

        public HintAdapter(Context theContext, List<String> objects, int theLayoutResId) {
            super(theContext, theLayoutResId, objects);
        }

        @Override
        public int getCount() {
            int count = super.getCount();

            // E.g. 4 entries report 3; an empty list reports 0.
            return count > 0 ? count - 1 : count;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The section's click handler is enabled and disabled along with the spinner.
        spinner.setEnabled(enabled);
        spinnerLayout.setEnabled(enabled);
    }

    public void setDisablePopUp(boolean value) {
        // Sets the flag that keeps the next selection of the time label from opening the dialog.
        disablePopUp = value;
    }

	public void setFirstLaunch(boolean value) {
		firstLaunch = value;
	}

	public void setOCOMode(boolean value) {
		isOCOMode = value;
	}
}
