/*
 * Records a small price chart into an Android Picture and replays that recording on later draw
 * calls until recycle clears it or the canvas size changes. Prices come from the inherited
 * marketData, from a live price passed to setCurrentPrice, and from order objects passed to
 * addOrders; setMarket and addOrders always call recycle, and setCurrentPrice calls it under some
 * conditions, so the next draw rebuilds. During a rebuild calculateMiniChartScale fixes minPrice,
 * maxPrice and mainChartScale, which getY and the translate methods then use to map prices to
 * pixels. The drawer chosen by chart type in ensureDrawer paints each visible candle, and orders,
 * caption and high/low labels are layered on top.
 */
package com.garvatix.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.RectF;

import com.garvatix.Log;
import com.garvatix.chart.drawer.BarDrawer;
import com.garvatix.chart.drawer.CandleStickDrawer;
import com.garvatix.chart.drawer.ChartElementDrawerBase;
import com.garvatix.chart.drawer.LineDrawer;
import com.garvatix.chart.drawer.MountainDrawer;
import com.garvatix.chart.objects.ActiveOrderChartObject;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Renders a mini chart (candle stick, bar, line or mountain) onto a canvas
 */
public class ChartCandleStickMini extends ChartCandleStickBase implements IChartWindow
{
	private static final int BASE_TEXT_SIZE = 10;
	private static final int BASE_TEXT_MARGIN = 2;
	/**
	 * Raw pixel inset, not converted from dp, used for label positions and subtracted from the
	 * usable height when the scale is computed.
	 */
	private static final int BASE_LABEL_INTENT = 2;

	private final Label caption;
	/**
	 * Shows the highest price in the visible range, drawn right-aligned at the top right.
	 */
	private final Label height;
	/**
	 * Shows the lowest price, built from height after height was set to right alignment.
	 */
	private final Label low;

	private int backGroundColor; // The background colour to be used

	private int candleNegativeColor;
	private int candlePositiveColor;

	/**
	 * A null value means the next draw must record the chart again.
	 */
	private Picture mPicture; // The picture we use for drawing the current
								// chart

	public boolean isDataLoaded = false;
	/**
	 * Returned by getDensity; the order offsets below are scaled by the display metrics density
	 * instead.
	 */
	private float density = 1;
	private final RectF bound = new RectF();

	/**
	 * Keeps draw and recycle from replacing or clearing mPicture while the other is running.
	 */
	private final Object mDrawLock = new Object();
	private float mPaddingBottom;
	private float mPaddingTop;
	private boolean isDrawBorder;

	/**
	 * Guarded by synchronizing on the list itself, not on mDrawLock.
	 */
	private final List<ActiveOrderChartObject> orderObjects;

	/**
	 * Horizontal gap left between an order that overlaps another and the order it is pushed past.
	 */
	private float ORDER_SCROLL_OFFSET = 15;
	private float ORDER_LABEL_OFFSET = 58; // in dp, scaled in the constructor

	private int candleNeutralColor;
	private final Paint currentPricePaint;
	private final Paint weeksPaint;
	private final Paint borderPaint;
	private int chartType;
	/**
	 * Set on each rebuild to the bounds height minus top and bottom padding; getY measures from
	 * this baseline.
	 */
	private float chartHeight;
	/**
	 * Y of the live price at the previous update, used to detect movement when a forced update
	 * arrives.
	 */
	private int previousPriceYCoord;
	private ChartElementDrawerBase elementDrawer;
	private int lineColor;
	private float mainChartScale;
	/**
	 * Starts at -1 and setMarket sets it to 0; any value at or below 0.00001 is treated as no live
	 * price.
	 */
	private float currentPriceFloat = -1;
	private int decimalPlaces = 0;

	public ChartCandleStickMini(Context context, float density, int defaultChartType)
	{
		super(density);

		orderObjects = new ArrayList<ActiveOrderChartObject>();
		isDrawBorder = true;

		backGroundColor = Color.BLACK;
		this.density = density;
		chartType = defaultChartType;

		// Taken from the application's display metrics, independent of the density argument.
		final float scaleFactor = Controller.getInstance().getApplication().getResources().getDisplayMetrics().density;
		ORDER_SCROLL_OFFSET *= scaleFactor;
		ORDER_LABEL_OFFSET *= scaleFactor;

		currentPricePaint = new Paint();
		currentPricePaint.setStrokeWidth(2);
		currentPricePaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));

		weeksPaint = new Paint();
		weeksPaint.setStrokeWidth(1);
		weeksPaint.setPathEffect(new DashPathEffect(new float[] { 1, 1 }, 0));

		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(1);
		borderPaint.setColor(Color.TRANSPARENT);

		final TypedArray a = context.obtainStyledAttributes(R.styleable.CandleChartAttrs);

		// Index 14 gives the caption text colour; index 11 gives its background, which defaults to
		// the caption colour at alpha 60 of 255.
		final int captionColor = a.getColor(14, Color.WHITE);
		final int captionBgColorDefault = Color.argb(60, Color.red(captionColor), Color.green(captionColor),
				Color.blue(captionColor));
		final int captionBgColor = a.getColor(11, captionBgColorDefault);

		a.recycle();

		caption = new Label();
		int captionMargin = Math.round(Common.dpToPx(BASE_TEXT_MARGIN, context));
		caption.setMargins(captionMargin);
		caption.setTextColor(captionColor);
		caption.setBgColor(captionBgColor);
		caption.setTextSize(Common.dpToPx(BASE_TEXT_SIZE, context));

		height = Label.createFromParent(caption);
		height.setTextAlign(Paint.Align.RIGHT);

		low = Label.createFromParent(height);

		// The colour fields are still 0 here, so the drawer uses 0 until the colour setters are
		// called.
		ensureDrawer();
	}

	public void changeType(int newChartType)
	{
		this.chartType = newChartType;
		ensureDrawer();
		// The old recording was made with the previous drawer, so it is dropped.
		recycle();
	}

	private void ensureDrawer()
	{
		// 2 is bar, 3 line, 4 mountain; any other value gets a candle stick drawer.
		switch (chartType)
		{
		case 2: // bar
			elementDrawer = new BarDrawer();
			elementDrawer.setStrokeWidth(1.5f);
			break;
		case 3: // line
			elementDrawer = new LineDrawer();
			elementDrawer.setStrokeWidth(1.5f);
			break;
		case 4: // mountain
			elementDrawer = new MountainDrawer(this);
			elementDrawer.setStrokeWidth(1.5f);
			break;
		default:
			final CandleStickDrawer candleStickDrawer = new CandleStickDrawer();
			candleStickDrawer.setCandleOvalRadius(candleOvalRadius);
			elementDrawer = candleStickDrawer;
			elementDrawer.setStrokeWidth(1f);
		}
		elementDrawer.setCurrentPricePaint(currentPricePaint);
		elementDrawer.setElementPadding(candlePaddingInPixels);
		elementDrawer.setElementWidth(candleWidthInPixels);

		// Reapplies the stored colours, so colours chosen before a type change carry over to the
		// new drawer.
		setLineColor(lineColor);
		setCandleNegativeColor(candleNegativeColor);
		setCandlePositiveColor(candlePositiveColor);
		setCandleNeutralColor(candleNeutralColor);
	}

	/**
	 * Counts the elements that fit when each takes width plus padding and one extra padding closes
	 * the right side. Example: width 100, candle 6, padding 2 gives floor(98 / 8) = 12. Widths
	 * smaller than the padding give 0.
	 */
	public int getMiniChartNumberOfCandles(float width)
	{
		final float candleSpace = candleWidthInPixels + candlePaddingInPixels;
		final int numberOfCandles = (int) Math.floor((width - candlePaddingInPixels) / candleSpace);
		return numberOfCandles < 0 ? 0 : numberOfCandles;
	}

	public void setCaption(String name)
	{
		caption.setText(name);
	}

	/**
	 * Wraps a bare price with -1 high, low and decimal places; the -1 decimal places leave
	 * decimalPlaces unchanged.
	 */
	public void setCurrentPrice(double price)
	{
		final StreamingPriceDTO streamingPrice = new StreamingPriceDTO();
		streamingPrice.setBid(price);
		streamingPrice.setHigh(-1);
		streamingPrice.setLow(-1);
		streamingPrice.setPriceDecimalPlaces(-1);
		setCurrentPrice(streamingPrice);
	}

	public float getPaddingBottom()
	{
		return mPaddingBottom;
	}

	public void setPaddingBottom(float paddingBottom)
	{
		this.mPaddingBottom = paddingBottom;
	}

	public float getPaddingTop()
	{
		return mPaddingTop;
	}

	public void setPaddingTop(float paddingTop)
	{
		this.mPaddingTop = paddingTop;
	}

	public void setCurrentPrice(StreamingPriceDTO streamingPrice)
	{
		setCurrentPrice(streamingPrice, false);
	}

	public void setCurrentPrice(StreamingPriceDTO streamingPrice, boolean isForceRecycle)
	{
		this.currentPriceFloat = (float) streamingPrice.getPrice();

		// Negative decimal places mean the caller gave none, so the last known value is kept.
		if (streamingPrice.getPriceDecimalPlaces() >= 0)
		{
			this.decimalPlaces = streamingPrice.getPriceDecimalPlaces();
		}

		boolean isPriceAdded = false;
		// An empty market gets one flat candle at the live price so the next draw has something to
		// record.
		if (marketData.getPriceCount() == 0)
		{
			final MarketDetail newMarketPrice = new MarketDetail();
			newMarketPrice.setHigh(currentPriceFloat);
			newMarketPrice.setLow(currentPriceFloat);
			newMarketPrice.setOpen(currentPriceFloat);
			newMarketPrice.setClose(currentPriceFloat);
			newMarketPrice.setTimeStamp(new Date());
			marketData.addPrice(newMarketPrice);
			isPriceAdded = true;
		}

		if (mPicture != null)
		{
			// Uses the scale from the last recording, so this is where the price would land on the
			// current picture.
			final int currentPriceYCoord = (int) getY(currentPriceFloat);

			// check whether current price has changed or coordinates y needs to
			// change because of min or max price change
			if ((isForceRecycle && previousPriceYCoord != currentPriceYCoord) || isPriceAdded
					|| currentPriceYCoord <= 1 || currentPriceYCoord >= mPicture.getHeight() - 1)
			{
				// A plain update only re-records when a candle was added or the price sits within
				// 1px of the top or bottom, which means it reached the edge of the scale. Example:
				// on a 100px picture, y 99 or y 0 forces a rebuild. A forced update also
				// re-records when y moved.
				recycle();
			}
			previousPriceYCoord = currentPriceYCoord;
		}

	}

	/**
	 * Scans start to end and stops at the real price count, so the line chart's extra end index is
	 * harmless. Empty candles are skipped, and a min of 0 means not yet set, so non-positive lows
	 * never become the minimum. Equal min and max get max + 1 so the division below is never by
	 * zero. Example: height 102, min 1.0, max 1.5 gives (102 - 2) / 0.5 = 200 px per price unit.
	 * The high and low labels are updated as a side effect.
	 */
	private float calculateMiniChartScale(float height, int start, int end)
	{
		maxPrice = 0;
		minPrice = 0;

		for (int i = start; i <= end; i++)
		{
			if (i < marketData.getPriceCount())
			{
				final MarketDetail price = marketData.getPrice(i);
				if (!price.getIsEmptyCandle())
				{

					float candleMaxPrice = price.getHigh();
					if (candleMaxPrice > maxPrice)
					{
						maxPrice = candleMaxPrice;
					}
					float candleMinPrice = price.getLow();
					if ((candleMinPrice > 0) && ((minPrice > candleMinPrice) || (minPrice == 0)))
					{
						minPrice = candleMinPrice;
					}
				}
			}
			else
				break;
		}
		if (currentPriceFloat > 0.00001)
		{
			if (currentPriceFloat < minPrice)
				minPrice = currentPriceFloat;
			if (currentPriceFloat > maxPrice)
				maxPrice = currentPriceFloat;
		}
		if (maxPrice == minPrice)
			maxPrice += 1;
		height -= BASE_LABEL_INTENT;

		this.height.setText(Common.roundPrice(maxPrice, this.decimalPlaces));
		low.setText(Common.roundPrice(minPrice, this.decimalPlaces));
		return ((height) / (maxPrice - minPrice));
	}

	public void setMarket(Market market)
	{
		// Set before the null check, so a null market still counts as loaded.
		isDataLoaded = true;
		if (market == null)
		{
			Log.e(TAG, "Market object is null. Returning from setMarket()");
			return;
		}
		marketData.setMarket(market);
		recycle();
		// Clears the live price until the next setCurrentPrice; setCurrentPrice stores it before
		// any recording happens.
		currentPriceFloat = 0;
	}

	public void draw(Canvas canvas)
	{
		synchronized (mDrawLock)
		{
			// Check whether we need to record the picture again.
			if (mPicture == null || canvas.getWidth() != mPicture.getWidth()
					|| canvas.getHeight() != mPicture.getHeight())
			{
				// Without data nothing is recorded, and a previous picture, if one exists, is
				// replayed.
				if (marketData != null && marketData.getPriceCount() > 0)
				{
					mPicture = new Picture();
					
					final Canvas pictureCanvas = mPicture.beginRecording(canvas.getWidth(), canvas.getHeight());
					bound.set(0, 0, pictureCanvas.getWidth(), pictureCanvas.getHeight());
					final float height = bound.height();
					final float width = bound.width();
					final Bounds bounds = new Bounds();
					int maxCandles = getMiniChartNumberOfCandles(width);
					// Insets the drawable area by 1px at the top and bottom.
					bounds.setBounds(0f, 1f, width, height - 1);

					pictureCanvas.drawColor(backGroundColor);
					final int priceCount = marketData.getPriceCount();
					// Keeps only the newest candles that fit. Example: 50 prices and room for 12
					// gives start 38 and end 49.
					final int start = (maxCandles < priceCount) ? priceCount - maxCandles : 0;
					int end = priceCount - 1;
					
					//increase the end by one for the line chart so it would not leave a gap at the right
					if (chartType == 3)
					{
						end++;
					}
					mainChartScale = calculateMiniChartScale(chartHeight = (bounds.getHeight() - (mPaddingBottom + mPaddingTop)), start, 
							end);

					mainPaint.setStrokeWidth(1);

					// The drawer must be reset and given its canvas, min price and scale before
					// drawElement is called.
					elementDrawer.reset();
					elementDrawer.setCanvas(pictureCanvas);
					elementDrawer.setMinPrice(minPrice);
					elementDrawer.setScale(mainChartScale);
					elementDrawer.setBounds(bound);
					elementDrawer.setChartHeight(chartHeight);
					
					// draw vertical week separators unless the interval is weekly or longer
					boolean doDrawWeekLines = !marketData.getPeriod().getPriceInterval()
													.equals(PriceBarsInterval.PriceInterval.MONTHLY)
											&& !marketData.getPeriod().getPriceInterval()
														.equals(PriceBarsInterval.PriceInterval.WEEKLY)
											&& !marketData.getPeriod().getPriceInterval()
														.equals(PriceBarsInterval.PriceInterval.YEAR);
					
					Calendar cal = Calendar.getInstance();
					// Monday as the first day decides where WEEK_OF_YEAR changes.
					cal.setFirstDayOfWeek(Calendar.MONDAY);
					int week = -1;
					float drawPositionX = 0f;
					float offset = candlePaddingInPixels / 2;
					// Entries are written at i * 4, and i stays below end, so the array is indexed
					// by candle.
					float[] weekVertLines = new float[end * 4];

					// The loop stops before end. For non-line charts the last candle is drawn
					// after the live price is merged into it; for line charts end was raised by
					// one, so every candle is drawn here.
					for (int i = start; i < end; i++)
					{
						final MarketDetail price = marketData.getPrice(i);

						cal.setTime(price.getTimeStamp());
						int thisWeek = cal.get(Calendar.WEEK_OF_YEAR);
						// The separator sits in the middle of the padding before the candle.
						// Example: padding 2 and width 6 put the first line at 1 and the candle at
						// 2, and the next candle's space starts at 8.
						float linePos = offset + drawPositionX;
						drawPositionX += candlePaddingInPixels;

						if (thisWeek != week && doDrawWeekLines)
						{
							// No separator is drawn before the first week shown.
							if (week != -1)
							{
								weekVertLines[i * 4] = linePos;
								weekVertLines[i * 4 + 1] = 0;
								weekVertLines[i * 4 + 2] = linePos;
								weekVertLines[i * 4 + 3] = chartHeight;
							}
							week = thisWeek;
						}
						elementDrawer.drawElement(drawPositionX, price);
						drawPositionX += candleWidthInPixels;
					}
					pictureCanvas.drawLines(weekVertLines, weeksPaint);
					drawPositionX += candlePaddingInPixels;
					
					int oriSize = marketData.getPriceCount();

					if(this.chartType != 3 && oriSize > 0)
					{
						final MarketDetail lastCandle = marketData.getPrice(oriSize-1); 
						if (currentPriceFloat > 0.00001)
						{//set the new close value
							// Changes the stored last candle in marketData, so the merged close,
							// low and high persist after this draw.
							lastCandle.setClose(currentPriceFloat);
							//and set the low and high
							lastCandle.setLow(Math.min(lastCandle.getLow(), currentPriceFloat));
							lastCandle.setHigh(Math.max(lastCandle.getHigh(), currentPriceFloat));
						}
						elementDrawer.drawElement(drawPositionX, lastCandle);
					}					
					
					elementDrawer.drawCurrentPrice(currentPriceFloat);
					elementDrawer.flush();
					elementDrawer.recycle();
						
					// Orders are placed after the candles, using this pass's minPrice and
					// maxPrice.
					drawOrders(pictureCanvas);

					if (!caption.isEmpty())
					{
						final int captionX = BASE_LABEL_INTENT;
						final int captionY = BASE_LABEL_INTENT;
						caption.draw(pictureCanvas, captionX, captionY);
					}

					drawCurrentPrice(pictureCanvas, pictureCanvas.getWidth(), pictureCanvas.getHeight());

					if (isDrawBorder)
					{
						pictureCanvas.drawRect(bound, borderPaint);
					}

					// Recording must end before the picture can be replayed.
					mPicture.endRecording();
				}
			}

			if (mPicture != null)
				mPicture.draw(canvas);
		}
	}

	/**
	 * Draws the max and min price labels at the right edge, top and bottom.
	 */
	private void drawCurrentPrice(Canvas canvas, int width, int height)
	{
		if (!this.height.isEmpty())
		{
			this.height.draw(canvas, width - BASE_LABEL_INTENT, BASE_LABEL_INTENT);
		}

		if (!low.isEmpty())
		{
			low.draw(canvas, width - BASE_LABEL_INTENT, height - low.getHeight() - BASE_LABEL_INTENT);
		}
	}

	/**
	 * Places each order, inserting its active bounds into mainBounds in list order. Orders outside
	 * the visible price range get level -1 and are not drawn. An order that overlaps a placed
	 * order is moved past that order's right edge and takes its scroll and level. The scan then
	 * restarts at j = -1 because the moved rectangle may now hit earlier entries. An order that
	 * hits nothing gets the next new level.
	 */
	private void drawOrders(Canvas canvas)
	{
		final List<LevelBounds> mainBounds = new ArrayList<LevelBounds>();

		synchronized (orderObjects)
		{
			int mainMaxLevel = -1;
			for (int i = 0; i < orderObjects.size(); i++)
			{
				final ActiveOrderChartObject order = orderObjects.get(i);

				if (order.getPrice() > maxPrice || order.getPrice() < minPrice)
				{
					order.setLevel(-1);
					continue;
				}

				order.setOffsetX(0);
				order.setPriceLabelOffsetX((int) ORDER_LABEL_OFFSET);
				order.setChartHeight((int) bound.height());
				order.setChartWidth((int) bound.width());
				int currentLevel = 0;
				RectF newRect = order.getActiveBounds();
				boolean isFound = false;
				// shift the order to the right of every already placed order it overlaps
				for (int j = 0; j <= mainBounds.size() - 1; j++)
				{
					final LevelBounds levelBound = mainBounds.get(j);
					if (RectF.intersects(newRect, levelBound.bound))
					{
						order.setOffsetX((int) ((levelBound.bound.right) + ORDER_SCROLL_OFFSET));
						order.setPriceLabelOffsetX((int) ORDER_LABEL_OFFSET);
						order.setScrollX(levelBound.scroll);
						newRect = order.getActiveBounds(); // bounds after
															// modification
						isFound = true;
						j = -1;
						currentLevel = levelBound.level;
					}
				}

				if (!isFound)
				{
					currentLevel = ++mainMaxLevel;
					// no overlap, so no offset
					order.setOffsetX(0);
					order.setPriceLabelOffsetX((int) ORDER_LABEL_OFFSET);
				}
				mainBounds.add(new LevelBounds(order.getActiveBounds(), currentLevel, order.getScrollX()));
				order.setLevel(currentLevel);
				order.draw(canvas);
			}
		}
	}

	public void clearOrders()
	{
		synchronized (orderObjects)
		{
			orderObjects.clear();
			// The recording still contains the removed orders, so it is dropped.
			recycle();
		}
	}

	public void addOrders(Collection<ActiveOrderChartObject> co)
	{
		synchronized (orderObjects)
		{
			for (final ActiveOrderChartObject order : co)
			{
				// Each order gets this chart as its parent before it is stored.
				order.setParent(this);
				orderObjects.add(order);
			}
			recycle();
		}
	}

	/**
	 * Example: chartHeight 100, min 1.0, scale 200 puts price 1.25 at 100 - 50 = 50.
	 */
	private float getY(float price)
	{
		return chartHeight - ((price - minPrice) * mainChartScale);
	}

	public void recycle()
	{
		synchronized (mDrawLock)
		{
			mPicture = null;
		}
	}

	public void setBackGroundColor(int color)
	{
		backGroundColor = color;
	}
	
	/**
	 * Also colours the live price line and the week separators.
	 */
	public void setLineColor(int color)
	{
		this.lineColor = color;
		elementDrawer.setStrokeColor(color);
		elementDrawer.setCurrentPriceStrokeColor(color);
		weeksPaint.setColor(color);
	}	

	public void setBorderColor(int color)
	{
		borderPaint.setColor(color);
	}

	/**
	 * The value is applied straight to the stroke width in pixels; setStyle passes a pixel size.
	 */
	public void setBorderWidth(int widthDP)
	{
		borderPaint.setStrokeWidth(widthDP);
	}

	public void setBorderAlpha(float alpha)
	{
		// Maps 0 to 1 onto 0 to 255; 0.5 gives 127.
		borderPaint.setAlpha((int) (alpha * 255));
	}

	public void setDrawBorder(boolean isDrawBorder)
	{
		this.isDrawBorder = isDrawBorder;
	}

	/**
	 * Only bar and mountain drawers take this colour, but the value is stored for ensureDrawer to
	 * reapply.
	 */
	public void setCandleNegativeColor(int candleColor)
	{
		this.candleNegativeColor = candleColor;
		if (elementDrawer instanceof BarDrawer)
		{
			((BarDrawer) elementDrawer).setElementNegativeColor(candleColor);
		}
		else if (elementDrawer instanceof MountainDrawer)
		{
			((MountainDrawer) elementDrawer).setNegativeColor(candleColor);
		}
	}

	public void setCandlePositiveColor(int candleColor)
	{
		this.candlePositiveColor = candleColor;
		if (elementDrawer instanceof BarDrawer)
		{
			((BarDrawer) elementDrawer).setElementPositiveColor(candleColor);
		}
		else if (elementDrawer instanceof MountainDrawer)
		{
			((MountainDrawer) elementDrawer).setPositiveColor(candleColor);
		}
	}

	/**
	 * Only the bar drawer takes a neutral colour.
	 */
	public void setCandleNeutralColor(int candleColor)
	{
		this.candleNeutralColor = candleColor;
		if (elementDrawer instanceof BarDrawer)
		{
			((BarDrawer) elementDrawer).setElementNeutralColor(candleColor);
		}
	}

	public void setStyle(Context context, int resourceId)
	{
		// -1 means no style resource.
		if (resourceId != -1)
		{
			final TypedArray a = context.getTheme().obtainStyledAttributes(resourceId,
					R.styleable.ChartCandleStickTheme);

			// None of these setters calls recycle, so a picture already recorded is replayed
			// unchanged.
			final int borderColor = a.getColor(1, Color.TRANSPARENT);
			setBorderColor(borderColor);

			final float borderAlpha = a.getFloat(0, 1.0f);
			setBorderAlpha(borderAlpha);

			// Defaults to 1px when the attribute is missing.
			final int bordereWidth = a.getDimensionPixelSize(2, 1);
			setBorderWidth(bordereWidth);

			a.recycle();
		}
	}

	@Override
	public float translateIndexToScreen(int index)
	{
		// The start index is 0, so this is index times element space minus the middle offset.
		return ((index - getStartIndex()) * (candlePaddingInPixels + candleWidthInPixels)) - candleMiddleInPixels;
	}

	@Override
	public float translateValueToScreen(float value)
	{
		return getY(value);
	}

	@Override
	public int translateScreenToIndex(float screenX)
	{
		// Rounds to the nearest element. Example: screenX 20 with an element space of 8 gives
		// round(2.5) = 3.
		return getStartIndex() + Math.round((screenX) / (candlePaddingInPixels + candleWidthInPixels));
	}

	@Override
	public float translateScreenToValue(float screenY)
	{
		// Before the first recording the scale is 0, so 1 is used to avoid dividing by zero.
		float scale = mainChartScale == 0 ? 1 : mainChartScale;
		return ((chartHeight - screenY) / scale) + minPrice;
	}

	@Override
	public MarketDetail getPrice(int index)
	{
		// Out-of-range indexes give null rather than an exception.
		return (index >= 0 && index < marketData.getPriceCount()) ? marketData.getPrice(index) : null;
	}

	@Override
	public long getDateFromIndex(int index)
	{
		// This chart keeps no date mapping; the date lookups all return -1.
		return -1;
	}

	@Override
	public int getIndexFromDate(long time)
	{
		return -1;
	}

	@Override
	public int getNearestRealIndexFromDate(long time)
	{
		return -1;
	}

	@Override
	public int getStartIndex()
	{
		// The index mapping treats index 0 as the left edge.
		return 0;
	}

	@Override
	public int getEndIndex()
	{
		return marketData.getPriceCount() - 1;
	}

	@Override
	public MarketDetail getCurrentPrice()
	{
		return marketData.getCurrentPrice();
	}

	@Override
	public float getDensity()
	{
		return density;
	}

	@Override
	public String formatValue(float value)
	{
		// Uses Java's default float text and ignores decimalPlaces.
		return value + "";
	}

	@Override
	public RectF getWindowBounds()
	{
		return bound;
	}

	public void setPriceDecimalPlaces(int decimalPlaces)
	{
		// Takes effect on the labels at the next scale calculation.
		this.decimalPlaces = decimalPlaces;
	}
}
