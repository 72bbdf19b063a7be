/*
 * Draws a single line of text inside a filled box whose size is the measured text plus margins.
 * Changing the text, the margins or the text size calls init, which rebuilds the cached size in
 * bound. Color and alignment changes skip init because they do not change that size. draw then
 * places the box relative to an anchor point, and the paint's alignment decides whether the anchor
 * marks the box's left edge, right edge or center.
 */
package com.garvatix.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

public class Label {
	private int marginLeft = 0;
	private int marginRight = 0;
	private int marginTop = 0;
	private int marginBottom = 0;
	
	private CharSequence text;
	
	/**
	 * bound keeps only the size (origin 0,0) from the last init; temp is scratch space reused by
	 * both init and draw.
	 */
	private final Rect bound = new Rect();
	private final Rect temp = new Rect();
	
	private Point anchor = new Point(0, 0);
	
	private final TextPaint paint = new TextPaint();
	private final Paint bg_paint;
	
	public Label() {
		paint.setAntiAlias(true);		
		bg_paint = new Paint();
		bg_paint.setColor(Color.TRANSPARENT);
	}
	
	/**
	 * Copies text size, colors, alignment and margins but not the text or the anchor, so the new
	 * label measures as margins only until setText is called.
	 */
	static Label createFromParent(Label parent) {
		Label l = new Label();
		l.setTextSize(parent.getTextSize());
		l.setTextColor(parent.getTextColor());
		l.setBgColor(parent.getBgColor());
		l.setTextAlign(parent.getTextAlign());
		final int[] margins = parent.getMargins();
		l.setMargins(margins[0], margins[1], margins[2], margins[3]);
		return l;
	}
	
	public void setText(CharSequence txt) {
		text = txt;
		init();
	}

	public void setMargins(int left, int right, int top, int bottom) {
		marginLeft = left;
		marginRight = right;
		marginTop = top;
		marginBottom = bottom;
		init();
	}
	
	/**
	 * The first value goes to both left and right margins, the second to top and bottom.
	 */
	public void setMargins(int widht, int height) {
		setMargins(widht, widht, height, height);
	}
	
	public void setMargins(int margins) {
		setMargins(margins, margins);
	}
	
	private int[] getMargins() {
		return new int[] {marginLeft, marginRight, marginTop, marginBottom};
	}
	
	public boolean isEmpty() {
		return TextUtils.isEmpty(text);
	}

	public int getWidth() {
		return bound.width();
	}

	public int getHeight() {
		return bound.height();
	}

	public void setTextColor(int color) {
		paint.setColor(color);
	}

	public int getTextColor() {
		return paint.getColor();
	}

	public void setBgColor(int color) {
		bg_paint.setColor(color);

	}

	private int getBgColor() {
		return bg_paint.getColor();
	}
	
	public void setTextAlign(Paint.Align al) {
		paint.setTextAlign(al);
	}

	private Paint.Align getTextAlign() {
		return paint.getTextAlign();
	}

	public void setTextSize(float size) {
		paint.setTextSize(size);
		init();
	}

	public float getTextSize() {
		return paint.getTextSize();
	}
	
	public void setAnchor(Point pt) {
		anchor = pt;
	}
	
	public void setAnchor(int x, int y) {
		setAnchor(new Point(x, y));
	}

	/**
	 * The text must have been set, because text.toString() is called unconditionally.
	 */
	public void draw(Canvas canva) {
		canva.save();
		final int height = getHeight();
		int anchorX = 0;
		int dx = marginLeft;
		// Example: RIGHT alignment, width 100, marginLeft 4 gives anchorX 100 and dx -4, so the
		// right-aligned text ends 4 pixels inside the box's right edge.
		switch ( paint.getTextAlign() ) {
			case LEFT:
				anchorX = 0;
				break;
			case RIGHT:
				anchorX = getWidth();
				dx *= -1;
				break;
			case CENTER:
				anchorX = getWidth() / 2;
				dx = (marginLeft - marginRight) / 2;
				break;
			default:
				//do nothing
				break;
		}
		temp.set(0, 0, getWidth(), height);
		// Subtracting anchorX makes anchor.x the box's left edge, right edge or center depending
		// on alignment; anchor.y is the box's top.
		canva.translate(anchor.x - anchorX, anchor.y);
		canva.drawRect(temp,	bg_paint);
		// The text is drawn with the paint's own alignment at anchorX, shifted by marginLeft
		// (negated for RIGHT; for CENTER, half of marginLeft minus marginRight). The baseline sits
		// marginBottom above the box bottom.
		canva.translate(anchorX + dx, height - marginBottom);
		canva.drawText(text.toString(), 0, 0, paint);
		canva.restore();
	}
	
	public void draw(Canvas canva, int x, int y) {
		setAnchor(x, y);
		draw(canva);
	}

	/**
	 * Width comes from the advance given by measureText, height from the tight glyph bounds.
	 * Example: text measuring 40x10 with margins 2,2,3,3 gives a 44x16 box; empty text gives
	 * margins only.
	 */
	protected void init() {
		int width = 0;
		int height = 0;
		if ( !isEmpty() ) {
			width = Math.round( paint.measureText( text.toString() ));
			paint.getTextBounds( text.toString(), 0, text.length(), temp );
			height = temp.height();
		}
		width += ( marginLeft + marginRight );
		height += (marginTop + marginBottom );
		bound.set(0, 0, width, height);
	}
}
