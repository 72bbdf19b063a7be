package com.garvatix.ifx;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host fix (registered in robolectric.properties): a device's WebView ignores restoreState(null), which every web
 * screen calls on a fresh start; Robolectric's stand-in throws on it.
 */
@Implements(WebView.class)
public class NullSafeWebViewShadow extends ShadowWebView {

	@Implementation
	@Override
	protected WebBackForwardList restoreState(Bundle inState) {
		return inState == null ? null : super.restoreState(inState);
	}
}
