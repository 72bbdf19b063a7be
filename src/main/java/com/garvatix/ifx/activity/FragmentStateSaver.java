package com.garvatix.ifx.activity;

import android.os.Bundle;

/**
 * A fragment that writes its own state (such as its list adapter's) into the given bundle.
 */
public interface FragmentStateSaver {

	void saveState(Bundle outState);
}
