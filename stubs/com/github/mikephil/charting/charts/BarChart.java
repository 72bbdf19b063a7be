// Stand-in for MPAndroidChart's BarChart: only the members this app calls.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.Locale;

/**
 * Draws the bars of its data, one slot per x from the smallest to the largest x, each rising from
 * zero (or the nearest end of the range) to its value on the y axis its set depends on, with the
 * labels of the shown y axes at the sides. It takes no touch gestures.
 */
public class BarChart extends View {
	private static final float BAR_WIDTH = 0.85f;

	private BarData data;
	/**
	 * Description, legend and xAxis are only held so the app can configure them, and onDraw never
	 * draws them. MPAndroidChart, unlike this stub, draws the description text, the legend and the
	 * x-axis labels.
	 */
	private final Description description = new Description();
	private final Legend legend = new Legend();
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
	private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
	private int maxVisibleValueCount = 100;
	private boolean drawValueAboveBar = true;
	private boolean drawBorders;
	/**
	 * These three flags are only stored, because this stub handles no touches. In MPAndroidChart
	 * they let the user drag and pinch-zoom the chart.
	 */
	private boolean dragEnabled = true;
	private boolean touchEnabled = true;
	private boolean scaleEnabled = true;
	/** Share of each bar's height drawn, for animateY. */
	private float phaseY = 1f;

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bar = new RectF();

	public BarChart(Context context) {
		this(context, null);
	}

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.GRAY);
	}

	public BarData getData() {
		return data;
	}

	public void setData(BarData data) {
		this.data = data;
		invalidate();
	}

	public void clear() {
		data = null;
		invalidate();
	}

	/** Grows the bars from nothing to their values over durationMillis. */
	public void animateY(int durationMillis) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(durationMillis);
		animator.addUpdateListener(animation -> {
			phaseY = (Float) animation.getAnimatedValue();
			invalidate();
		});
		animator.start();
	}

	public Description getDescription() {
		return description;
	}

	public Legend getLegend() {
		return legend;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	/** Values are written on the bars only while there are fewer bars than this. */
	public int getMaxVisibleValueCount() {
		return maxVisibleValueCount;
	}

	public void setMaxVisibleValueCount(int count) {
		maxVisibleValueCount = count;
	}

	public void setDrawValueAboveBar(boolean above) {
		drawValueAboveBar = above;
	}

	public void setDrawBorders(boolean enabled) {
		drawBorders = enabled;
	}

	public boolean isDragEnabled() {
		return dragEnabled;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public boolean isTouchEnabled() {
		return touchEnabled;
	}

	public void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	public boolean isScaleEnabled() {
		return scaleEnabled;
	}

	public void setScaleEnabled(boolean enabled) {
		scaleEnabled = enabled;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF content = new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		// With no data this stub draws nothing at all, unlike MPAndroidChart, which draws its
		// no-data text.
		if (data == null || content.width() <= 0 || content.height() <= 0) {
			return;
		}
		if (showsLabels(axisLeft)) {
			content.left += labelsWidth(axisLeft);
		}
		if (showsLabels(axisRight)) {
			content.right -= labelsWidth(axisRight);
		}
		float textHeight = textPaint.descent() - textPaint.ascent();
		content.inset(0, textHeight / 2);

		float xMin = Float.POSITIVE_INFINITY;
		float xMax = Float.NEGATIVE_INFINITY;
		int count = 0;
		for (BarDataSet set : data.getDataSets()) {
			for (BarEntry e : set.getEntries()) {
				xMin = Math.min(xMin, e.getX());
				xMax = Math.max(xMax, e.getX());
				count++;
			}
		}
		if (count > 0) {
			float slot = content.width() / (xMax - xMin + 1);
			for (BarDataSet set : data.getDataSets()) {
				YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
				float min = min(axis);
				float max = max(axis);
				float base = Math.max(min, Math.min(max, 0f));
				for (BarEntry e : set.getEntries()) {
					float value = e.getY() * phaseY;
					bar.left = content.left + (e.getX() - xMin) * slot + slot * (1 - BAR_WIDTH) / 2;
					bar.right = bar.left + slot * BAR_WIDTH;
					bar.top = toPixel(Math.max(value, base), min, max, content);
					bar.bottom = toPixel(Math.min(value, base), min, max, content);
					barPaint.setShader(new LinearGradient(0, bar.top, 0, bar.bottom, set.getGradientStart(),
							set.getGradientEnd(), Shader.TileMode.CLAMP));
					canvas.drawRect(bar, barPaint);
					if (count < maxVisibleValueCount) {
						String text = format(e.getY());
						float x = bar.centerX() - textPaint.measureText(text) / 2;
						float y;
						if (drawValueAboveBar) {
							y = e.getY() >= 0 ? bar.top - textPaint.descent() : bar.bottom + textHeight;
						} else {
							y = e.getY() >= 0 ? bar.top + textHeight : bar.bottom - textPaint.descent();
						}
						textPaint.setColor(Color.DKGRAY);
						canvas.drawText(text, x, y, textPaint);
					}
				}
			}
		}
		drawAxis(canvas, axisLeft, content, content.left);
		drawAxis(canvas, axisRight, content, content.right);
		if (drawBorders) {
			canvas.drawRect(content, linePaint);
		}
	}

	private void drawAxis(Canvas canvas, YAxis axis, RectF content, float x) {
		if (!axis.isEnabled()) {
			return;
		}
		if (axis.isDrawAxisLineEnabled()) {
			canvas.drawLine(x, content.top, x, content.bottom, linePaint);
		}
		if (!axis.isDrawLabelsEnabled()) {
			return;
		}
		float min = min(axis);
		float max = max(axis);
		textPaint.setColor(axis.getTextColor());
		float middle = (textPaint.descent() + textPaint.ascent()) / 2;
		for (int i = 0; i < axis.getLabelCount(); i++) {
			float value = min + (max - min) * i / (axis.getLabelCount() - 1);
			String text = format(value);
			float left = axis == axisLeft ? x - textPaint.measureText(text) - 4 : x + 4;
			canvas.drawText(text, left, toPixel(value, min, max, content) - middle, textPaint);
		}
	}

	private boolean showsLabels(YAxis axis) {
		return axis.isEnabled() && axis.isDrawLabelsEnabled();
	}

	private float labelsWidth(YAxis axis) {
		return Math.max(textPaint.measureText(format(min(axis))), textPaint.measureText(format(max(axis)))) + 8;
	}

	/** The axis range: its fixed minimum and maximum, or else the data's. */
	private float min(YAxis axis) {
		float min = axis.getAxisMinimum();
		return Float.isNaN(min) ? (data == null ? 0f : data.getYMin()) : min;
	}

	private float max(YAxis axis) {
		float max = axis.getAxisMaximum();
		max = Float.isNaN(max) ? (data == null ? 0f : data.getYMax()) : max;
		return max > min(axis) ? max : min(axis) + 1;
	}

	private static float toPixel(float value, float min, float max, RectF content) {
		return content.bottom - (value - min) / (max - min) * content.height();
	}

	private static String format(float value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.1f", value);
	}
}
