// Stand-in for the legacy Lightstreamer client's HandyTableListener: only the members this app calls.
package com.lightstreamer.ls_client;

/**
 * Receives a subscribed table's events. Item positions are 1-based within the items given at
 * subscription.
 */
public interface HandyTableListener {
	void onUpdate(int itemPos, String itemName, UpdateInfo update);

	void onSnapshotEnd(int itemPos, String itemName);

	void onRawUpdatesLost(int itemPos, String itemName, int lostUpdates);

	void onUnsubscr(int itemPos, String itemName);

	void onUnsubscrAll();
}
