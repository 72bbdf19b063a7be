/*
 * Base for position-list cell builders: it keeps the context and the even and odd row colours and
 * drawables from the theme, and leaves building each row to subclasses. setAdapter must be called
 * before getView, since subclasses read rows and market info through adapter.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ListSelectionHelper;

/**
 * A Super class for supporting UI specific adaptations of the PositionAdapter
 */
public abstract class PositionAdapterHelper {

	protected final Context context;

	protected final int evenRowColour;
	protected final int oddRowColour;
	protected final int evenDrawable;
	protected final int oddDrawable;

	public PositionAdapterHelper(Context context) {
		super();
		this.context = context;

		TypedArray attrs = context.obtainStyledAttributes(R.styleable.MarketsListStyledAttrs);
		// Indices 6 and 7 of MarketsListStyledAttrs are row colours with black as fallback;
		// indices 0 and 2 are drawables, 0 if unset.
		evenRowColour = attrs.getColor(6, Color.BLACK);
		oddRowColour = attrs.getColor(7, Color.BLACK);
		evenDrawable = attrs.getResourceId(0, 0);
		oddDrawable = attrs.getResourceId(2, 0);
		attrs.recycle();
	}

	public void setAdapter(PositionAdapter adapter) {
		this.adapter = adapter;
	}

	protected PositionAdapter adapter;

	public abstract View getView(final int position, final ListSelectionHelper listSelectionHelper, View convertView,
			boolean tradeEnabled);
}
