// Stand-in for the legacy Lightstreamer client's SimpleTableInfo: only the members this app calls.
package com.lightstreamer.ls_client;

/**
 * A table given by a group (one or more space-separated item names) and a schema (space-separated
 * field names), subscribed in one of the server's modes.
 */
public class SimpleTableInfo {
	final String group;
	final String mode;
	final String schema;
	final boolean snapshot;
	String dataAdapter;

	public SimpleTableInfo(String group, String mode, String schema, boolean snapshot) throws SubscrException {
		if (!"MERGE".equals(mode) && !"RAW".equals(mode) && !"DISTINCT".equals(mode) && !"COMMAND".equals(mode)) {
			throw new SubscrException("Unknown subscription mode " + mode);
		}
		if (group == null || group.trim().isEmpty() || schema == null || schema.trim().isEmpty()) {
			throw new SubscrException("Items and fields are required");
		}
		this.group = group.trim();
		this.mode = mode;
		this.schema = schema.trim();
		this.snapshot = snapshot;
	}

	public void setDataAdapter(String dataAdapter) {
		this.dataAdapter = dataAdapter;
	}
}
