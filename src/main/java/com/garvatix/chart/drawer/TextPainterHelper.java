/*
 * Lays out a run of differently styled text pieces on one baseline. Callers queue parts with
 * chained addTextPart calls, then drawText paints them left to right with one shared Paint, moving
 * by each part's measured width plus the spacing. Text size and anti-aliasing set on that Paint
 * apply to both drawing and measureText. Parts stay queued across draws until resetText clears
 * them.
 */
package com.garvatix.chart.drawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

public class TextPainterHelper {
    /**
     * Read when a part is added, so changing it later leaves parts already queued with their old
     * color.
     */
    private int defaultTextColor = Color.WHITE;
    private static final boolean DEFAULT_DITHER = false;
    private static final boolean DEFAULT_BOLD = false;

    private class PartInfo {
        private String text;
        private final int color;
        private final boolean dither;
        private final boolean bold;

        PartInfo(String text, int color, boolean dither, boolean bold) {
            this.text = text;
            this.color = color;
            this.dither = dither;
            this.bold = bold;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getColor() {
            return color;
        }

        public boolean isDither() {
            return dither;
        }

        public boolean isBold() {
            return bold;
        }
    }

    private final ArrayList<PartInfo> parts;
    /**
     * Extra gap added after every part, the last one included, when the next x position is worked
     * out.
     */
    private float partsSpacing;
    private final Paint painter;

    public TextPainterHelper() {
        partsSpacing = 0.0f;
        parts = new ArrayList<PartInfo>();
        painter = new Paint();
    }

    /**
     * Zero, negative and NaN values all fail the comparison and clamp to 0, so the spacing can
     * never pull parts into each other.
     */
    public void setElementSpacing(float spacing) {
        if (spacing > 0.0f) {
            partsSpacing = spacing;
        } else {
            partsSpacing = 0.0f;
        }
    }

    public TextPainterHelper addTextPart(String name) {
        return addTextPart(name, defaultTextColor);
    }

    public TextPainterHelper addTextPart(String name, int color) {
        return addTextPart(name, color, DEFAULT_DITHER);
    }

    public TextPainterHelper addTextPart(String name, int color, boolean dither) {
        return addTextPart(name, color, dither, DEFAULT_BOLD);
    }

    /**
     * Returns this so calls can chain, e.g. addTextPart("O: ", Color.GRAY).addTextPart("12.5").
     */
    public TextPainterHelper addTextPart(String text, int color, boolean dither, boolean bold) {
        parts.add(new PartInfo(text, color, dither, bold));
        return this;
    }

    public void drawText(Canvas canvas, float startX, float baseY) {
        // Each part is drawn at the running x; e.g. startX 10, spacing 5 and widths 30 and 20 put
        // the parts at x 10 and 45. startX is a local copy, so the end position is not handed
        // back.
        for (PartInfo part : parts) {
            // Defining part style
            painter.setColor(part.getColor());
            // Color and dither are set for every part, so they are not restored; they keep the
            // last part's values after the loop.
            painter.setDither(part.isDither());
            // Saved so the bold face applied below can be undone once this part is drawn and
            // measured.
            Typeface typeface = painter.getTypeface();
            if (part.isBold()) {
                // The bold face stays on the Paint until after measuring, so the advance uses the
                // bold width.
                painter.setTypeface(Typeface.create(typeface, Typeface.BOLD));
            }
            // Painting next part of text
            canvas.drawText(part.getText(), startX, baseY, painter);
            // Moving to next drawing position
            startX += measureText(part.getText()) + partsSpacing;
            // Returning painter to previous state
            painter.setTypeface(typeface);
        }
    }

    public void resetText() {
        parts.clear();
    }

    public void setAntiAlias() {
        painter.setAntiAlias(true);
    }

    public void setTextSize(float size) {
        painter.setTextSize(size);
    }

    /**
     * Uses the shared Paint, so the result depends on the current text size and typeface.
     */
    public float measureText(String text) {
        return painter.measureText(text);
    }

    public Paint.FontMetrics getFontMetrics() {
        return painter.getFontMetrics();
    }

    public float getFontSpacing() {
        return painter.getFontSpacing();
    }

    public void setDefaultTextColor(int color) {
        defaultTextColor = color;
    }
}
