package com.garvatix.ifx.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.IInfoOverlayDataProvider;
import com.garvatix.ifx.dialogs.HelpOverlayDialog;
import com.garvatix.ifx.dialogs.OverlayDialog;
import com.garvatix.ifx.view.InfoOverlayData;
import com.garvatix.ifx.view.InfoOverlayView;

import java.util.List;

/**
 * Abstract base that lays a help overlay over a screen. It adds a translucent full-screen view on
 * top of the content and opens a paging HelpOverlayDialog, whose pages come from the subclass's
 * getInfoOverlayData. Turning a page highlights that page's region on the overlay. When the
 * overlay reports that it needs new data, an open dialog is refilled. Dismissing the dialog hides
 * the overlay and clears both references, so the next showOverlay builds everything again.
 */
public abstract class InfoOverlayActivity extends ThemeLanguageAwareActivity implements IInfoOverlayDataProvider {


	private InfoOverlayView overlay = null;
	private HelpOverlayDialog overlayDialog = null;
	
	/**
	 * After a rebuild while the overlay exists, the old view is dropped and a new one is added on
	 * top of the new content.
	 */
	protected void buildLayout(Bundle savedInstanceState) {
		if (overlay != null) {
			overlay = null;
			addOverlayView();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (isOverlayVisible()) {
			overlay.refresh();
		}
	}

	/**
	 * Ignores page changes once the overlay has been cleared, for example after hideOverlay.
	 */
	private final OverlayDialog.InfoPageChangedListener pageListener = new OverlayDialog.InfoPageChangedListener() {

		@Override
		public void onPageChanged(OverlayDialog dialog, int index) {
			if (overlay == null) {
				return;
			}
			InfoOverlayData data = dialog.getInfo(index);
			overlay.hightLightHelpArea(data);
		}
	};

	synchronized public boolean isOverlayVisible() {
		return overlay != null && overlay.getVisibility() == View.VISIBLE;
	}

	synchronized public void showOverlay() {
		addOverlayView();

		// The dialog is created only when none exists, so calling showOverlay again while it is
		// open just re-shows the view.
		if (overlayDialog == null) {
			overlayDialog = new HelpOverlayDialog(this);
			overlayDialog.setOnCloseListener(this);
			overlayDialog.setInfoPageChangedListener(pageListener);
			overlayDialog.setInfos(getInfoOverlayData());
			ActivityHelper.showDialogWithUIFlags(overlayDialog, this);
		}
	}

	private void addOverlayView() {
		if(overlay == null) {
			overlay = new InfoOverlayView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			addContentView(overlay, params);
			// An alpha of 180 out of 255 gives a mostly opaque black backdrop.
			overlay.setBackgroundColor(Color.argb(180, 0, 0, 0));
			overlay.setInfoNeedUpdateListenerListener(updateListener);
		}

		overlay.setVisibility(View.VISIBLE);
	}

	private final InfoOverlayView.HelpInfoNeedUpdateListener updateListener = new InfoOverlayView.HelpInfoNeedUpdateListener() {

		@Override
		public void onHelpInfoNeedUpdate(View v) {
			if (overlayDialog != null && overlayDialog.isShowing()) {
				overlayDialog.setInfos(getInfoOverlayData());
			}
		}
	};

	/**
	 * Clearing both fields lets the next showOverlay create a new view and dialog.
	 */
	public void hideOverlay() {
		if (overlay != null) {
			overlay.setVisibility(View.GONE);
			overlay = null;
		}
		overlayDialog = null;
	}

	public static InfoOverlayData createOverlayInfoForView(View view, int layout, int margin) {
		InfoOverlayData info = new InfoOverlayData();
		info.layoutId = layout;

		int[] viewCoords = new int[2]; 
		view.getLocationOnScreen(viewCoords);

		// For example, a view at (100,200) that is 50×20 with no padding and a margin of 5 gives
		// RectF(95,195,155,225). Top padding is not subtracted.
		info.region = new RectF(
				viewCoords[0] - view.getPaddingLeft() - margin,
				viewCoords[1] - margin,
				viewCoords[0] + view.getWidth() + view.getPaddingRight() + margin,
				viewCoords[1] + view.getHeight() + view.getPaddingBottom() + margin
				);
		return info;
	}

	public abstract List<InfoOverlayData> getInfoOverlayData();

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only the help dialog is handled here; its listeners are detached so it no longer calls
		// into this activity.
		if (dialog instanceof HelpOverlayDialog) {
			hideOverlay();
			HelpOverlayDialog overlayDialog = (HelpOverlayDialog) dialog;
			overlayDialog.setOnCloseListener(null);
			overlayDialog.setInfoPageChangedListener(null);
		} else {
			super.onDismiss(dialog);
		}
	}
}
