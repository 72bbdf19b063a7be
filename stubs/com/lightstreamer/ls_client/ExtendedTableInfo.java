// Stand-in for the legacy Lightstreamer client's ExtendedTableInfo: only the members this app calls.
package com.lightstreamer.ls_client;

/**
 * Items and fields given one by one. LSClient.subscribeItems subscribes every item as a table of
 * its own, so each gets its own key.
 */
public class ExtendedTableInfo extends SimpleTableInfo {
	final String[] items;

	public ExtendedTableInfo(String[] items, String mode, String[] schema, boolean snapshot) throws SubscrException {
		super(items == null ? null : String.join(" ", items), mode, schema == null ? null : String.join(" ", schema), snapshot);
		this.items = items.clone();
	}
}
