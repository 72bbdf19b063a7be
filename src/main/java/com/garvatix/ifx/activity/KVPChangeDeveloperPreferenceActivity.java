/*
 * Developer screen for overriding KVP values stored in a private preferences file. When the layout
 * is built, it lists every key from both Controller key arrays. Keys already in the file show
 * their saved value and start checked; other keys show the value from the controller's KVPs, or ""
 * if there is none, and start unchecked. Tapping a checked row opens an editor that changes the
 * value in memory only, and the checkbox toggles selection. Save writes checked entries and
 * removes unchecked ones from the file, then offers to return to CityIndexActivity; Clear unchecks
 * rows in memory only.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.CheckableDialog;
import com.garvatix.ifx.bean.KeyValuePairDTO;
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;

import java.util.ArrayList;
import java.util.List;

public class KVPChangeDeveloperPreferenceActivity extends ThemeLanguageAwareActivity implements View.OnClickListener {
	/**
	 * One entry per listed key, in row order; the adapter holds this same list, so changes here
	 * show after notifyDataSetChanged.
	 */
	private ArrayList<KVPData> kvpData;
	private KVPAdapter kvpAdapter;
	private Controller controller;
	private SharedPreferences prefs;

	/**
	 * A key present in both arrays gets two rows; on Save the later row's choice is applied last,
	 * so it wins.
	 */
	private void fillData() {
		for (String item : Controller.KVP_KEYS) {
			addToKvpData(item);
		}

		for (String item : Controller.KVP_KEYS_FOR_TEST_ONLY) {
			addToKvpData(item);
		}
	}

	private void addToKvpData(String item) {
		KVPData kvpDataEntry = new KVPData();
		kvpDataEntry.setKVPName(item);

		String value = "";
		// Presence decides selection: a key stored with an empty string still counts as a checked
		// override.
		if (prefs.contains(item)) {
			value = prefs.getString(item, "");
			kvpDataEntry.setKVPValue(value);
			kvpDataEntry.setSelected(true);
		} else {
			// getKVPs may return null, and the value then stays "".
			MessageTranslationsResponseDTO messageTranslationsResponseDTO = controller.getKVPs();
			if (messageTranslationsResponseDTO != null) {
				value = findTranslationValue(item, messageTranslationsResponseDTO);
			}
			kvpDataEntry.setKVPValue(value);
			kvpDataEntry.setSelected(false);
		}

		kvpData.add(kvpDataEntry);
	}

	private String findTranslationValue(String item, MessageTranslationsResponseDTO messageTranslationsResponseDTO) {
		KeyValuePairDTO[] translationKeyValuePairs = messageTranslationsResponseDTO.getTranslationKeyValuePairs();
		if (translationKeyValuePairs == null) {
			return "";
		}
		// Scans from the end, so when a key occurs more than once the last pair wins: for pairs
		// (a,1),(a,2), "a" gives "2". A missing key gives "".
		int i = translationKeyValuePairs.length - 1;
		for (; i >= 0; i--) {
			KeyValuePairDTO pair = translationKeyValuePairs[i];
			if (item.equals(pair.getKey())) {
				return pair.getValue();
			}
		}
		return "";
	}

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		setContentView(R.layout.screen_preference_kvps);

		controller = Controller.getInstance();
		// Overrides live in their own private file, which this screen alone reads and writes here.
		prefs = getSharedPreferences("preference_manual_kvps", MODE_PRIVATE);
		ListView kvpList = (ListView) findViewById(R.id.kvplist);
		Button kvpPrefClearButton = (Button) findViewById(R.id.kvpPrefClearButton);
		Button kvpPrefSaveButton = (Button) findViewById(R.id.kvpPrefSaveButton);
		kvpPrefClearButton.setOnClickListener(this);
		kvpPrefSaveButton.setOnClickListener(this);

		kvpData = new ArrayList<>();
		// fillData depends on prefs and controller, so it must run after both are set above.
		fillData();

		kvpAdapter = new KVPAdapter(this, kvpData);
		kvpList.setAdapter(kvpAdapter);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.kvpPrefSaveButton) {
			// do saves
			for (KVPData item : kvpData) {
				if (item.isSelected()) {
					prefs.edit().putString(item.kvpName, item.kvpValue).apply();
				} else {
					prefs.edit().remove(item.kvpName).apply();
				}
			}

			// The values are already saved above; if the window cannot be touched, no relogin
			// prompt is shown.
			if (CheckableDialog.canTouchWindow(this)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Relogin needed");
				builder.setMessage("You need relogin into an App to apply KVP changes");

				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(KVPChangeDeveloperPreferenceActivity.this, CityIndexActivity.class);
						// CLEAR_TOP finishes the activities above an existing CityIndexActivity in
						// the task.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.setCancelable(false);
				builder.show();
			}
		} else if (v.getId() == R.id.kvpPrefClearButton) {
			if (CheckableDialog.canTouchWindow(this)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Selection clearing");
				builder.setMessage("Are you sure to clear all selected items?");

				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the in-memory flags change; the file keeps its entries until Save
						// is pressed.
						if (kvpData != null) {
							for (KVPData item : kvpData) {
								item.setSelected(false);
							}
							kvpAdapter.notifyDataSetChanged();
						}
					}
				});

				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				builder.setCancelable(false);
				builder.show();
			}
		}
	}

	public class KVPAdapter extends BaseAdapter {

		final Context context;
		final LayoutInflater inflater;
		/**
		 * The same list object as kvpData, not a copy, so rows and the save loop see the same
		 * entries.
		 */
		private List<KVPData> mainDataList = null;

		public KVPAdapter(Context context, List<KVPData> data) {

			this.context = context;
			this.mainDataList = data;
			this.inflater = LayoutInflater.from(this.context);
		}

		class ViewHolder {
			protected TextView kvpName;
			protected TextView kvpValue;
			protected CheckBox kvpNameCheckBox;
			protected RelativeLayout root;
		}

		@Override
		public int getCount() {
			return mainDataList.size();
		}

		@Override
		public KVPData getItem(int position) {
			return mainDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			final ViewHolder holder;
			// The listeners are attached once per inflated row. They find their item through the
			// checkbox tag, which is reset on every bind, so a recycled row acts on its current
			// position.
			if (convertView == null) {
				holder = new ViewHolder();
				row = inflater.inflate(R.layout.section_kvp_preference_row, null);
				holder.kvpNameCheckBox = (CheckBox) row.findViewById(R.id.kvp_checkbox);
				holder.kvpName = (TextView) row.findViewById(R.id.kvp_name);
				holder.kvpValue = (TextView) row.findViewById(R.id.kvp_value);
				holder.root = (RelativeLayout) row.findViewById(R.id.kvp_root);
				row.setTag(holder);
				holder.root.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (CheckableDialog.canTouchWindow(KVPChangeDeveloperPreferenceActivity.this)) {
							// Only checked rows can be edited; tapping an unchecked row does
							// nothing.
							if (holder.kvpNameCheckBox.isChecked()) {
								final int intValue = ((Integer) holder.kvpNameCheckBox.getTag()).intValue();
								final KVPData item = mainDataList.get(intValue);
								AlertDialog.Builder alert = new AlertDialog.Builder(context);
								final EditText input = new EditText(context);
								FrameLayout container = new FrameLayout(context);
								FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								params.leftMargin = Common.dpToPx(16, context);
								params.rightMargin = Common.dpToPx(16, context);
								input.setLayoutParams(params);
								input.setMaxLines(15);
								container.addView(input);
								input.setText(item.getKVPValue());
								alert.setMessage("Enter new value for " + item.getKVPName() + " KVP");
								alert.setTitle("Change KVP value");
								alert.setView(container);
								alert.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										String newValue = input.getText().toString();
										// Writes to the index captured when the dialog opened; the
										// value reaches the file only when Save is pressed.
										mainDataList.get(intValue).setKVPValue(newValue);
										notifyDataSetChanged();
									}
								});

								alert.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
								alert.show();
							}
						}
					}
				});
				holder.kvpNameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton v, boolean isChecked) {
						final int intValue = ((Integer) v.getTag()).intValue();
						KVPData item = mainDataList.get(intValue);
						item.setSelected(v.isChecked());
					}
				});
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The tag must be set before setChecked below, because setChecked can fire the
			// checked-change listener, which reads the tag to find the item to update.
			holder.kvpNameCheckBox.setTag(Integer.valueOf(position));
			holder.kvpName.setText(mainDataList.get(position).getKVPName());
			holder.kvpValue.setText(mainDataList.get(position).getKVPValue());
			holder.kvpNameCheckBox.setChecked(mainDataList.get(position).isSelected());
			return row;
		}
	}

	/**
	 * Mutable row model: key name, displayed or edited value, and whether Save will store it.
	 */
	public class KVPData {
		private String kvpName;
		private String kvpValue;
		private boolean selected;

		public String getKVPName() {
			return kvpName;
		}

		public void setKVPName(String kvpName) {
			this.kvpName = kvpName;
		}

		public String getKVPValue() {
			return kvpValue;
		}

		public void setKVPValue(String kvpValue) {
			this.kvpValue = kvpValue;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

	}
}
