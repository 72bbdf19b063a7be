/*
 * Wraps one wheel scroller in a padded frame with a FrameOverlay marking its current row. The
 * views nest as this FrameLayout, then a padded LinearLayout, then an inner FrameLayout holding
 * the scroller with the overlay above it. Text color comes from the Scroller styleable. Each
 * layout pass hands the overlay the scroller's item height and the inner frame's center line.
 */
package com.garvatix.ifx.view.wheelscroller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garvatix.ifx.R;

import java.util.ArrayList;
import java.util.List;

public class ScrollerControl extends FrameLayout {

	//region Constants

	private static final int TEXT_SIZE = 26;
	/**
	 * Applied as raw pixels, not scaled by density.
	 */
	private static final int PADDING = 10;

	//endregion

	private final int textColor;
	private FrameLayout scrollerLayout;
	private FrameOverlay overlay;
	private WheelScroller scroller;
	private Paint textPaint;
	private final float scale = getContext().getResources().getDisplayMetrics().density;

	public ScrollerControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Scroller);
        textColor = a.getColor(3, 0xFF000000);
        a.recycle();

		initTextPaint();
		// Construction order matters: the paint is handed to the scroller, the inner frame needs
		// the scroller, the background wraps the inner frame, and the overlay is created over and
		// added into that frame last.
		createScroller(context, attrs);
		createScrollersLayout(context);
		createBackgroundLayout(context);
		createOverlay(context);
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		overlay.setItemHeight(scroller.getItemHeight());
		// Uses the inner frame's height rather than this view's, so the padding does not shift the
		// center; the result is divided by density because FrameOverlay multiplies it back.
		overlay.setTextCenterY((int)((scrollerLayout.getHeight()/2) / scale));
	}

	private void createOverlay(Context context) {
		overlay = new FrameOverlay(context, scrollerLayout);
		scrollerLayout.addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private void createScroller(Context context, AttributeSet attrs) {
		final List<WheelScroller.ScrollerItem> items = new ArrayList<WheelScroller.ScrollerItem>();
		// Starts with an empty item list; the AttributeSet is also passed through to the scroller.
		scroller = new WheelScroller(context, attrs, items);
		scroller.setTextPaint(textPaint);
	}

	private void createScrollersLayout(Context context) {
		scrollerLayout = new FrameLayout(context);
		scrollerLayout.addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private void createBackgroundLayout(Context context) {
		LinearLayout background = new LinearLayout(context);
		background.setPadding(PADDING, PADDING, PADDING, PADDING);
		background.addView(scrollerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(background);
	}

	private void initTextPaint() {
		textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setTextSize(TEXT_SIZE * scale);
		textPaint.setAntiAlias(true);
	}

}
