// Stand-in for the legacy Lightstreamer client's UpdateInfo: only the members this app calls.
package com.lightstreamer.ls_client;

import java.util.Arrays;

/** The full state of one item after an update: a value per schema field, null where unset. */
public class UpdateInfo {
	private final String[] fields;
	private final String[] values;

	UpdateInfo(String[] fields, String[] values) {
		this.fields = fields;
		this.values = values;
	}

	/** Value of the field at 1-based position pos of the schema. */
	public String getNewValue(int pos) {
		if (pos < 1 || pos > fields.length) {
			throw new IllegalArgumentException("No field at position " + pos);
		}
		return pos <= values.length ? values[pos - 1] : null;
	}

	public String getNewValue(String fieldName) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].equals(fieldName)) {
				return getNewValue(i + 1);
			}
		}
		throw new IllegalArgumentException("Field " + fieldName + " is not in the schema");
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
