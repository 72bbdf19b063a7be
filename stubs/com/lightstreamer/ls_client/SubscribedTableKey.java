// Stand-in for the legacy Lightstreamer client's SubscribedTableKey: only the members this app calls.
package com.lightstreamer.ls_client;

/** Identifies one subscribed table of an LSClient session. */
public class SubscribedTableKey {
	final int key;

	SubscribedTableKey(int key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return "SubscribedTableKey[" + key + "]";
	}
}
