/*
 * Lists diagnostic label/value pairs from InfoHelper as rows of a table. A button writes the same
 * data to the log. The inactivity timer is kept off while the screen is shown, and the options
 * menu is suppressed.
 */
package com.garvatix.ifx.activity;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.InfoHelper;
import com.garvatix.ifx.view.TextViewEx;

import java.util.List;

public class InfoActivity extends ThemeLanguageAwareActivity implements View.OnClickListener{

	@Override
	protected void buildLayout(Bundle savedInstanceState) {

		setContentView(R.layout.screen_info);
		InfoHelper infoHelper = new InfoHelper(this);

		List<InfoHelper.InfoItem> infoItems = infoHelper.getAllItems();
		// Rows are appended to info_table in the order getAllItems returns them.
		for (InfoHelper.InfoItem item : infoItems)
		{
			fillInfoItem(item.getLabel(), item.getValue());
		}

		Button buttonDump = (Button) findViewById(R.id.print_to_log);
		buttonDump.setOnClickListener(this);

		setTitle(R.string.menu_info);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		stopInactivityTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopInactivityTimer();
	}
	
	@Override
	public void onUserInteraction() {
		
	}

	@Override
	public void onClick(View v) {
		// A fresh helper is created on every click, so each dump reflects values at that moment.
		InfoHelper infoHelper = new InfoHelper(this);
		infoHelper.dumpToLog();
	}

	private void fillInfoItem(String label, String value)
	{
		// Both cells get the same styling, so label and value line up at the top of each row.
		TableRow tableRow = new TableRow(this);

		TextViewEx fieldLabel = new TextViewEx(this, null);
		stylizeLabel(fieldLabel);
		fieldLabel.setText(label);

		TextView fieldValue = new TextView(this, null);
		stylizeLabel(fieldValue);
		fieldValue.setText(value);

		tableRow.addView(fieldLabel);
		tableRow.addView(fieldValue);

		ViewGroup infoTable = (ViewGroup) findViewById(R.id.info_table);
		infoTable.addView(tableRow);
	}

	private void stylizeLabel(TextView fieldLabel)
	{
		TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP;

		fieldLabel.setLayoutParams(params);
		// Right padding 10 and bottom padding 5, in pixels, separate the columns and rows.
		fieldLabel.setPadding(0, 0, 10, 5);
		fieldLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

		TypedArray a = obtainStyledAttributes(R.styleable.NewsAttrs);
		// attribute index 15 of NewsAttrs holds the main text colour
		int mTextColor = a.getColor(15, 0);
		// The colour is read first, because the TypedArray must not be used after recycle.
		a.recycle();

		fieldLabel.setTextColor(mTextColor);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown on this screen.
		return false;
	}
}
