package com.garvatix.chart;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.garvatix.Log;
import com.garvatix.chart.drawer.BarDrawer;
import com.garvatix.chart.drawer.BollingerBandsIndicatorDrawer;
import com.garvatix.chart.drawer.CandleStickDrawer;
import com.garvatix.chart.drawer.ChartElementDrawerBase;
import com.garvatix.chart.drawer.DrawersHolder;
import com.garvatix.chart.drawer.ElementDrawerBase;
import com.garvatix.chart.drawer.LineDrawer;
import com.garvatix.chart.drawer.LineIndicatorDrawer;
import com.garvatix.chart.drawer.MountainDrawer;
import com.garvatix.chart.drawer.ParabolicSARIndicatorDrawer;
import com.garvatix.chart.drawer.TextPainterHelper;
import com.garvatix.chart.drawer.TwoLineIndicatorElementDrawer;
import com.garvatix.chart.objects.ActiveChartObject;
import com.garvatix.chart.objects.ActiveOrderChartObject;
import com.garvatix.chart.objects.ChartObjectCreater;
import com.garvatix.chart.objects.IOrderManager;
import com.garvatix.chart.objects.ObjectPoint;
import com.garvatix.chart.objects.PositionChartObject;
import com.garvatix.chart.timeline.SimpleTimeLineGenerator;
import com.garvatix.chart.timeline.TimeMarker;
import com.garvatix.chart.timeline.TimeMarkerLevels;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiOrderDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.InfoOverlayData;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * The chart also serves as the IChartWindow that maps between candle index, price and screen
 * pixels for attached objects, and as the IOrderManager that answers order and OCO-parent lookups.
 */
public class ChartCandleStick extends ChartCandleStickBase implements
		SurfaceHolder.Callback, IChartWindow, IOrderManager {

	/**
	 * Relative height weights: with n indicator panes shown, the main chart gets 0.4 / (n * 0.3 +
	 * 0.4) of the available height, e.g. 0.4 / 1.0 = 40% with two panes and about 57% with one.
	 */
	private static final float MAIN_CHART_PER = 0.4f;
	private static final float INDICATORS_PER = 0.3f;
	private static final float CHART_IND_TEXT_SIZE = 12.0f;
	/**
	 * Stroke width for the indicator drawers, also subtracted from the main chart's bottom edge in
	 * the pane layout to leave a gap above the time strip.
	 */
	private final float INDICATOR_LINE_WIDTH = 2.0f;
	/**
	 * Given in dips and multiplied by the device density in the constructor, which is why it is
	 * not final.
	 */
	private float CHART_LABEL_SPACING = 4.0f;

	/**
	 * Three decimals with Locale.US, so 54.12345 is shown as "54.123" with a dot whatever the
	 * device locale.
	 */
	private static final String TEXT_LABEL_PATTERN = "%1$.3f";
	/**
	 * Sample string measured with the label paint to reserve a right-hand column wide enough for
	 * price labels; the main chart is narrowed by its width plus 5 px.
	 */
	private static final String MARKET_PRISE_SIZE_OFFSET = "8.88888W";

	/**
	 * Start-up pane types; the setters below replace them with normalized values, and "Off" or,
	 * for the bottom pane, "trade_buttons" leave a pane without a drawer.
	 */
	private String topIndicatorType = "RSI";
	private String bottomIndicatorType = "STOCH";

	private int chartBGColor = Color.BLACK;
	private int chartTextColor = Color.WHITE;
	private int chartLineColor = Color.LTGRAY;
	private int chartPositiveColor = Color.GREEN;
	private int chartNegativeColor = Color.RED;
	private int chartNeutralColor = Color.argb(255, 0, 162, 229);
	private int chartHighlightColor = Color.rgb(71, 71, 71);
	private int chartCursorColor = Color.rgb(255, 213, 0);
	private int chartFillPositiveColor = Color.GREEN;
	private int chartFillNegativeColor = Color.RED;
	private int chartRSIColor = Color.YELLOW;
	private int chartROCMomentumColor = Color.YELLOW;

	/**
	 * Cursor-controller strip: arrows is drawn once per rectangle in arrowBounds, while caret and
	 * caretBig mark the cursor on that strip in normal and moving mode.
	 */
	private Drawable arrows;
	private Drawable caret;
	private Drawable caretBig;
	private final List<Rect> arrowBounds = new ArrayList<Rect>(4);
	/**
	 * Dip sizes scaled in the constructor; the int fields truncate there, so 41 at density 1.5
	 * becomes 61 rather than 61.5.
	 */
	private int cursorControllerHeight = 41;
	private int cursorControllerArrowWidth = 40;
	private float ORDER_SCROLL_OFFSET = 15 ;
	/**
	 * True while the user drags the cursor: the cursor line gets a 2 px stroke and the tall caret
	 * is drawn instead of the small one.
	 */
	private boolean cursorMoving = false;

	private String chartPeriodText = null;

	/**
	 * Default candle width and gap, the upper limit for zooming in: setZoomEffect resets to them
	 * as soon as a scaled width would reach or pass the default.
	 */
	private float origCandleWidthInPixels = 0.0f;
	private float origCandlePaddingInPixels = 0.0f;

	/**
	 * RSI and stochastic panes use a fixed 0..100 range; the MACD and ROC momentum limits are
	 * recomputed from the visible candles on each rescale.
	 */
	private final float minRsi = 0;
	private final float maxRsi = 100;
	private final float minStoch = 0;
	private final float maxStoch = 100;
	private float minMACD = 0;
	private float maxMACD = 0;
	private float minROCMomentum = 0;
	private float maxROCMomentum = 0;

	/**
	 * -1 means no shown order price is known yet; refreshOrdersScale fills them from the orders
	 * that current settings make visible.
	 */
	private float minOrdersPrice = -1;
	private float maxOrdersPrice = -1;

	/**
	 * When set and the indicator panes are hidden, the price range is stretched to take in the
	 * lowest or highest order price.
	 */
	private boolean scaleToOrderMax = false;
	private boolean scaleToOrderMin = false;

	/**
	 * Pixels per value unit: each is a pane height divided by its value range, set in
	 * calculateIndicatorsScale.
	 */
	private float mainChartScale = 0.0f;
	private float rsiScale = 0.0f;
	private float stochScale = 0.0f;
	private float macdScale = 0.0f;
	private float ROCMomentumScale = 0.0f;

	/**
	 * How many candle slots fit the main chart width, from calculateNumberOfCandles; scrolling and
	 * re-anchoring size the window to it.
	 */
	private int numberOfCandles = 0;

	private boolean showIndicators = false;

	/**
	 * Layout rectangles filled by defineChartAndIndicatorsSize from the surface size; the Txt
	 * variants are the label strips under each pane.
	 */
	private final Bounds mainChartBounds = new Bounds();
	private final Bounds mainChartTxtBounds = new Bounds();

	private final Bounds topIndicatorBounds = new Bounds();
	private final Bounds topIndicatorTxtBounds = new Bounds();
	private final Bounds bottomIndicatorBounds = new Bounds();
	private final Bounds bottomIndicatorTxtBounds = new Bounds();

	/**
	 * Right-hand column beside the main chart that holds the price labels and their ticks.
	 */
	private final Bounds mainChartPriceMarkerLineBounds = new Bounds();

	private final Bounds topIndicatorMarkerLineBounds = new Bounds();

	private final Bounds bottomIndicatorMarkerLineBounds = new Bounds();

	/**
	 * Lock for the visible range, the cursor and the marketData reference; createChart snapshots
	 * them under it so a frame reads start, end, data and cursor together.
	 */
	private final Object drawer_sync_object = new Object();
	/**
	 * Full surface rectangle, replaced in surfaceChanged; it stays empty before that, and
	 * createChartImage then returns null.
	 */
	private Rect rect = new Rect();

	/**
	 * Inclusive index range of the visible candles; setStartIndex clamps at 0 and setEndIndex at
	 * the last candle.
	 */
	private int startIndex = 0;
	private int endIndex = 0;
	/**
	 * Index of the candle under the cursor; -1 until data is loaded.
	 */
	private int cursorPosition = -1;
	/**
	 * Cleared by applySettingsChange; while false and a current price exists, the draw thread
	 * re-sends the price to the listener on each pending redraw.
	 */
	private boolean isChartAlreadyCreated = false;
	private float deviceDensity = 1;
	private DrawnThread thread;

	private final DrawersHolder drawers = new DrawersHolder();
	private final Paint chartHighLight = new Paint();

	/**
	 * Time-axis labels from SimpleTimeLineGenerator, sorted by MarkerComporator; baseLevel is the
	 * level of the last label that found room and decides which labels are bold.
	 */
	private final ArrayList<TimeMarker> markers = new ArrayList<TimeMarker>();
	private TimeMarkerLevels baseLevel = TimeMarkerLevels.MIN_1;

	private final Paint baseMarkerPaint = new Paint();
	private final Paint boldMarkerPaint = new Paint();
	private final Paint lineMarkerPaint = new Paint();
	private final Paint currentPricePaint = new Paint();
	private final Paint priceLabelPaint = new Paint();
	/**
	 * Latest streamed close from updateMarket; the direction is the sign of that close against the
	 * live candle's open and colors the current-price line.
	 */
	private float currentPrice = 0;
	private int currentPriceDirection = 0;

	/**
	 * Price values labelled in the right column, rebuilt by calculatePriceLabels; labelInterval is
	 * the wished pixel gap between labels, 40 dp.
	 */
	private final List<Float> priceLabels = new ArrayList<Float>();
	private final float labelInterval;
	/**
	 * Design mode freezes the view: scrolling, cursor moves and range recalculation in createChart
	 * are skipped and no current-price line is drawn.
	 */
	private boolean designedMode = false;

	/**
	 * Free chart objects by id; being a ConcurrentHashMap, its iteration in drawObjects does not
	 * throw when objects are attached or removed meanwhile.
	 */
	private final Map<String, ActiveChartObject> objects = new ConcurrentHashMap<String, ActiveChartObject>();
	/**
	 * Orders and positions, kept sorted by OrderObjectComparator; access is guarded by locking on
	 * the list itself.
	 */
	private final List<ActiveOrderChartObject> orderObjects = new ArrayList<ActiveOrderChartObject>();
	/**
	 * One aggregated object built from all positions, shown instead of the individual positions
	 * when the amalgamated setting is on.
	 */
	private ActiveOrderChartObject amalgamatedPosChartObject;

	private ICurrentPriceChanged priceChangedListener;
	private IChartScrollListener chartScrollListener;
	private IOrderControlsListener orderZoomListener = null;
	/**
	 * Highest level assigned in the last drawOrders pass, -1 when nothing was placed; the public
	 * scroll methods loop over 0..maxOrderLevel.
	 */
	private int maxOrderLevel = 0;

	/**
	 * Counts of shown orders below and above the data's price range, taken before the range is
	 * stretched to orders and snapped to labels.
	 */
	private OrdersOutOfBounds hiddenOrdersOfBounds = new OrdersOutOfBounds(0, 0);
	private final Context context;
	private ElementDrawerBase topIndicatorDrawer;
	private ElementDrawerBase bottomIndicatorDrawer;
	private final TextPainterHelper textPainter;

	/**
	 * Set by resetOrderScroll; during the next drawOrders, orders that start a new level get their
	 * horizontal scroll zeroed, and the draw thread clears the flag after the frame.
	 */
	private boolean resetOrders = false;

	/**
	 * Scales the dip constants, registers the drawers, then reads theme colors into them; drawers
	 * must exist before the attribute block sets their colors, and the pane drawers are created
	 * after it because createIndicatorDrawer copies the loaded colors.
	 */
	public ChartCandleStick(Context context, float deviceDensity) {
		super(deviceDensity);
		this.context = context;
		this.deviceDensity = deviceDensity;

		this.cursorControllerHeight *= deviceDensity;
		this.cursorControllerArrowWidth *= deviceDensity;
		this.ORDER_SCROLL_OFFSET *= deviceDensity ;

		// candle default settings
		origCandleWidthInPixels = 8 * deviceDensity;
		origCandlePaddingInPixels = 4 * deviceDensity;

		// labelInterval is final and can only be set here, scaled like the other dip values.
		CHART_LABEL_SPACING *= deviceDensity;
		labelInterval = 40 * deviceDensity;

		// Drawer keys: 1 candle, 2 bar, 3 line, 4 mountain;
		// -7 bollinger bands, -1..-3 moving averages, -8 parabolic SAR
		this.drawers.add(2, new BarDrawer());
		this.drawers.add(3, new LineDrawer());
		this.drawers.add(1, new CandleStickDrawer());
		this.drawers.add(4, new MountainDrawer(this));
		this.drawers.add(-7, new BollingerBandsIndicatorDrawer());
		this.drawers.add(-3, new LineIndicatorDrawer());
		this.drawers.add(-2, new LineIndicatorDrawer());
		this.drawers.add(-1, new LineIndicatorDrawer());
		this.drawers.add(-8, new ParabolicSARIndicatorDrawer());

		// The arrows, caret and caretBig drawables loaded here are later used without null checks
		// in calculateArrowBounds and drawCursor, so the theme has to provide them.
		TypedArray a = context.obtainStyledAttributes(
				R.styleable.CandleChartAttrs);
		if (a != null) {
			arrows = a.getDrawable(R.styleable.CandleChartAttrs_caret_straight);
			this.chartLineColor = a
					.getColor(R.styleable.CandleChartAttrs_grid_line_color,
							Color.LTGRAY);
			this.chartPositiveColor = a
					.getColor(R.styleable.CandleChartAttrs_positive_color,
							Color.GREEN);
			this.chartNegativeColor = a
					.getColor(R.styleable.CandleChartAttrs_negative_color,
							Color.RED);
			this.chartNeutralColor = a
					.getColor(R.styleable.CandleChartAttrs_neutral_color,
							Color.argb(255, 0, 162, 229));
			this.chartHighlightColor = a
					.getColor(R.styleable.CandleChartAttrs_highlight_color,
							Color.rgb(71, 71, 71));
			this.chartCursorColor = a
					.getColor(
							R.styleable.CandleChartAttrs_cursor_highlight_color,
							Color.rgb(255, 255, 255));
			this.chartFillNegativeColor = a
					.getColor(
							R.styleable.CandleChartAttrs_stoch_fill_negative_color,
							Color.RED);
			this.chartFillPositiveColor = a
					.getColor(
							R.styleable.CandleChartAttrs_stoch_fill_positive_color,
							Color.GREEN);
			// Key -1 draws ma50, -2 ma20 and -3 ma10 in createChart, so color0 goes to the
			// 50-period line.
			drawers.get(-1)
					.setStrokeColor(
							a.getColor(
									R.styleable.CandleChartAttrs_moving_average_line_color0,
									Color.argb(255, 147, 39, 143)));
			drawers.get(-2)
					.setStrokeColor(
							a.getColor(
									R.styleable.CandleChartAttrs_moving_average_line_color1,
									Color.argb(255, 96, 255, 255)));
			drawers.get(-3)
					.setStrokeColor(
							a.getColor(
									R.styleable.CandleChartAttrs_moving_average_line_color2,
									Color.argb(255, 247, 147, 30)));
			drawers.get(-7)
					.setStrokeColor(
							a.getColor(
									R.styleable.CandleChartAttrs_bollinger_bands_fill_color,
									Color.BLACK));
			// baseMarkerPaint draws the regular time labels and colors the indicator legends;
			// boldMarkerPaint draws the time labels that are bold at the current baseLevel.
			baseMarkerPaint.setColor(a.getColor(
					R.styleable.CandleChartAttrs_base_marker_color,
					 Color.rgb(155, 155, 155)));
			baseMarkerPaint.setAntiAlias(true);
			baseMarkerPaint.setTextSize(changeDipToPixels(CHART_IND_TEXT_SIZE));
			boldMarkerPaint.setColor(a.getColor(
					R.styleable.CandleChartAttrs_bold_marker_color,
					Color.rgb(255, 213, 0)));
			boldMarkerPaint.setAntiAlias(true);
			boldMarkerPaint.setTextSize(changeDipToPixels(CHART_IND_TEXT_SIZE));
			boldMarkerPaint.setTypeface(Typeface.DEFAULT_BOLD);
			this.chartRSIColor = a.getColor(
					R.styleable.CandleChartAttrs_chart_rsi_color, Color.YELLOW);
			this.chartROCMomentumColor = a.getColor(
					R.styleable.CandleChartAttrs_chart_roc_momentum_color,
					Color.YELLOW);

			caret = a.getDrawable(R.styleable.CandleChartAttrs_caret);
			caretBig = a.getDrawable(R.styleable.CandleChartAttrs_caret_big);

			// Returns the TypedArray to the framework; the variable is reused for the lookups
			// below.
			a.recycle();
		}

		a = context.obtainStyledAttributes(R.styleable.Background);
		this.chartBGColor = a.getColor(R.styleable.Background_rectangle_color,
				Color.BLACK);
		a.recycle();

		a = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
		this.chartTextColor = a.getColor(
				R.styleable.TradeStyledAttrs_chart_text_color, Color.WHITE);
		((MountainDrawer) drawers.get(4))
				.setPositiveColor(a.getColor(
						R.styleable.TradeStyledAttrs_chart_mountain_green,
						Color.GREEN));
		((MountainDrawer) drawers.get(4))
				.setNegativeColor(a.getColor(
						R.styleable.TradeStyledAttrs_chart_mountain_red,
						Color.RED));
		a.recycle();

		// Chart drawer setup
		((BarDrawer) drawers.get(2))
				.setElementPositiveColor(this.chartPositiveColor);
		((BarDrawer) drawers.get(2))
				.setElementNegativeColor(this.chartNegativeColor);
		((BarDrawer) drawers.get(2))
				.setElementNeutralColor(this.chartNeutralColor);

		((BarDrawer) drawers.get(1))
				.setElementPositiveColor(this.chartPositiveColor);
		((BarDrawer) drawers.get(1))
				.setElementNegativeColor(this.chartNegativeColor);
		((BarDrawer) drawers.get(1))
				.setElementNeutralColor(this.chartNeutralColor);

		// Line and mountain outlines use the grid-line color, while the candle and bar drawers
		// above got the positive, negative and neutral colors.
		drawers.get(3).setStrokeColor(this.chartLineColor);
		drawers.get(4).setStrokeColor(this.chartLineColor);
		this.chartHighLight.setColor(this.chartHighlightColor);

		// Setup indicators
		topIndicatorDrawer = createIndicatorDrawer(topIndicatorType);
		// Built after the colors are loaded since createIndicatorDrawer reads them.
		bottomIndicatorDrawer = createIndicatorDrawer(bottomIndicatorType);

		textPainter = new TextPainterHelper();
		textPainter.setDefaultTextColor(this.chartTextColor);
		textPainter.setAntiAlias();
		textPainter.setTextSize(changeDipToPixels(CHART_IND_TEXT_SIZE));
		textPainter.setElementSpacing(CHART_LABEL_SPACING);

		this.lineMarkerPaint.setColor(chartTextColor);

		// Dash pattern of 1 px drawn and 2 px gap for the horizontal current-price line; its color
		// is set per frame from the price direction.
		DashPathEffect dashPathEffect = new DashPathEffect(new float[] { 1, 2 },
				0);
		this.currentPricePaint.setStyle(Paint.Style.STROKE);
		this.currentPricePaint.setPathEffect(dashPathEffect);
		this.currentPricePaint.setColor(Color.WHITE);

		// Right-aligned, so the x handed to drawText in drawPriceLabel is the text's right edge.
		this.priceLabelPaint.setTextAlign(Paint.Align.RIGHT);
		this.priceLabelPaint.setAntiAlias(true);
		this.priceLabelPaint.setTextSize(changeDipToPixels(CHART_IND_TEXT_SIZE));
	}

	public void setCurrentPriceChangedListener(
			ICurrentPriceChanged priceChangedListener) {
		this.priceChangedListener = priceChangedListener;
	}

	public void setChartScrollListener(IChartScrollListener chartScrollListener) {
		this.chartScrollListener = chartScrollListener;
	}

	public void setOrderZoomListener(IOrderControlsListener orderZoomListener) {
		this.orderZoomListener = orderZoomListener;
	}

	/**
	 * The listener is copied to a local so that release() clearing the field between the null
	 * check and the call cannot cause a NullPointerException; the other notify helpers do the
	 * same.
	 */
	private void notifyChartScrolled() {
		IChartScrollListener listener = chartScrollListener;
		if (listener != null) {
			listener.chartScrolled(this, getStartIndex(),
					getEndIndex());
		}
	}

	/**
	 * Turning both order-scaling flags off marks order scroll for reset on the next frame; a
	 * rescale is requested in every case.
	 */
	public void setScaleToOrderMin(boolean scaleToOrderMin) {
		this.scaleToOrderMin = scaleToOrderMin;
		if (!this.scaleToOrderMin && !this.scaleToOrderMax) {
			resetOrderScroll();
		}

		rescale();
	}

	public boolean isScaleToOrderMin() {
		return scaleToOrderMin;
	}

	public void setScaleToOrderMax(boolean scaleToOrderMax) {
		this.scaleToOrderMax = scaleToOrderMax;
		if (!this.scaleToOrderMin && !this.scaleToOrderMax) {
			resetOrderScroll();
		}

		rescale();
	}

	public boolean isScaleToOrderMax() {
		return scaleToOrderMax;
	}

	/**
	 * Loops over levels 0..maxOrderLevel from the last drawn frame; each level moves by
	 * ORDER_SCROLL_OFFSET only when canLeftScroll allows it.
	 */
	public void scrollOrdersLeft() {
		 for (int i = 0; i <= maxOrderLevel; i++) {
		 scrollOrdersLeft(i);
		 }
	}

	public void scrollOrdersRight() {
		 for (int i = 0; i <= maxOrderLevel; i++) {
		 scrollOrdersRight(i);
		 }
	}

	/**
	 * Density-1 variant; also gives the inherited mainPaint square stroke caps.
	 */
	public ChartCandleStick(Context ctx) {
		this(ctx, 1);
		this.mainPaint.setStrokeCap(Paint.Cap.SQUARE);
	}

	public boolean isDesignedMode() {
		return designedMode;
	}

	/**
	 * Leaving design mode requests a rescale, since createChart skips range calculation while
	 * design mode is on.
	 */
	public void setDesigneMode(boolean designedMode) {
		this.designedMode = designedMode;
		if (!designedMode) {
			rescale();
		}
	}

	/**
	 * Returns a drawer for the four known pane types and null for "Off", "trade_buttons" or
	 * anything else; the drawing code checks for null. MACD and stochastic share one two-line
	 * drawer setup, RSI and ROC momentum a single-line one.
	 */
	private ElementDrawerBase createIndicatorDrawer(String indicatorType) {
		if ("MACD".equals(indicatorType)) {
			TwoLineIndicatorElementDrawer macdIndicatorDrawer = new TwoLineIndicatorElementDrawer();
			macdIndicatorDrawer.setPositiveColor(this.chartPositiveColor);
			macdIndicatorDrawer.setNegativeColor(this.chartNegativeColor);
			macdIndicatorDrawer.setHistogramColor(this.chartTextColor);
			macdIndicatorDrawer
					.setFillPositiveColor(this.chartFillPositiveColor);
			macdIndicatorDrawer
					.setFillNegativeColor(this.chartFillNegativeColor);
			return macdIndicatorDrawer;
		}

		if ("STOCH".equals(indicatorType)) {
			TwoLineIndicatorElementDrawer stochIndicatorDrawer = new TwoLineIndicatorElementDrawer();
			stochIndicatorDrawer.setPositiveColor(this.chartPositiveColor);
			stochIndicatorDrawer.setNegativeColor(this.chartNegativeColor);
			stochIndicatorDrawer.setHistogramColor(this.chartTextColor);
			stochIndicatorDrawer
					.setFillPositiveColor(this.chartFillPositiveColor);
			stochIndicatorDrawer
					.setFillNegativeColor(this.chartFillNegativeColor);
			return stochIndicatorDrawer;
		}

		if ("RSI".equals(indicatorType)) {
			ElementDrawerBase rsiIndicatorDrawer = new LineIndicatorDrawer();
			rsiIndicatorDrawer.setStrokeColor(this.chartRSIColor);
			return rsiIndicatorDrawer;
		}

		if ("ROC Momentum".equals(indicatorType)) {
			ElementDrawerBase rocMomentumIndicatorDrawer = new LineIndicatorDrawer();
			rocMomentumIndicatorDrawer.setStrokeColor(this.chartROCMomentumColor);
			return rocMomentumIndicatorDrawer;
		}
		return null;
	}

	public boolean isChartAlreadyCreated() {
		return isChartAlreadyCreated;
	}

	/**
	 * scale <= 1 means pinching out: zoom is needed only while part of the data lies outside the
	 * window. scale > 1 means pinching in: needed only while candles are narrower than the default
	 * width. Design mode answers false.
	 */
	public boolean isZoomRequired(float scale) {
		if (designedMode) {
			return false;
		}
		if (scale <= 1) {
			// zoom out
			if (getStartIndex() > 0
					|| getEndIndex() < marketData.getTotalPriceCount() - 1) {
				return true;
			} else {
				return false;
			}
		} else {
			if (candleWidthInPixels < origCandleWidthInPixels) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Scales candle width and gap by the pinch factor and caps them at the defaults, then recounts
	 * slots, clamps the cursor, resizes the window, re-places time labels and requests a rescale;
	 * the calls after the branch depend on the new widths.
	 */
	public void setZoomEffect(float scale) {
		float newCandleWidth = candleWidthInPixels * scale;
		int chartWidth = (int) mainChartBounds.getWidth();

		// Example at density 1: width 6 px and scale 1.5 give 9 px, at or above the 8 px default,
		// so both sizes snap back to 8 and 4.
		if (newCandleWidth >= origCandleWidthInPixels) {
			// reset candle width and padding to original
			Log.chart(
					TAG,
					"Candle width is getting more than original candle width. Reset to original candle width");
			candleWidthInPixels = origCandleWidthInPixels;
			candlePaddingInPixels = origCandlePaddingInPixels;
		} else {
			float newCandlePadding = candlePaddingInPixels * scale;
			int totalCandles = marketData.getTotalPriceCount();
			// Special case when more slots would fit than there are candles while the current slot
			// is no wider than the default slot: the scale is replaced so the candles exactly fill
			// the width. Example with width 400, gap 2, candle 4, scale 1.5 and 40 candles: 43
			// slots would fit and 396 / 40 = 9.9 <= 12, so the scale becomes 9.9 / 6 = 1.65,
			// giving candle 6.6 and gap 3.3, a 9.9 px slot.
			float widthAfterCurrentPaddings = chartWidth - (2 * candlePaddingInPixels);
			int nCandlesForOriginalSettings = (int) Math
					.floor((chartWidth - 2 * newCandlePadding)
							/ (newCandleWidth + newCandlePadding));

			// Maintaining symmetrical padding
			if (nCandlesForOriginalSettings > totalCandles
					&& widthAfterCurrentPaddings / totalCandles <= (origCandleWidthInPixels + origCandlePaddingInPixels)) {

				Log.chart(TAG,
						"Adjust zoom in scale to fit into the area: Previous scale : "
								+ scale);
				float maxCompressionScale = ((chartWidth - 2 * candlePaddingInPixels) / totalCandles)
						/ (candleWidthInPixels + candlePaddingInPixels);
				Log.chart(TAG, "Adjusted  scale : " + maxCompressionScale);

				newCandlePadding = candlePaddingInPixels * maxCompressionScale;
				newCandleWidth = candleWidthInPixels * maxCompressionScale;

				candlePaddingInPixels = newCandlePadding;
				candleWidthInPixels = newCandleWidth;
				int nCandles = (int) Math
						.floor((chartWidth - 2 * newCandlePadding)
								/ (newCandleWidth + newCandlePadding));
				if (totalCandles != nCandles) {
					Log.chart(TAG,
							"Weird something is wrong. Calculated candles : "
									+ nCandles + " Total candles "
									+ totalCandles);
				}
			} else {
				// In the example above with 30 candles instead, 396 / 30 = 13.2 exceeds 12, so the
				// plainly scaled sizes are kept.
				candlePaddingInPixels = newCandlePadding;
				candleWidthInPixels = newCandleWidth;
			}
		}

		// The slot count is recomputed from the new widths; the cursor is clamped to the old
		// window before setCandlesAfterZoom resizes the window to that count.
		calculateNumberOfCandles(chartWidth);
		adjustCursorPosition(1);
		setCandlesAfterZoom();
		updateBaseLevel();
		rescale();
	}

	/**
	 * Grows or shrinks the window to numberOfCandles slots around its current place and notifies
	 * the scroll listener.
	 */
	private void setCandlesAfterZoom() {

		Log.chart(TAG, "Before zoom effect number of candles: "
				+ (getEndIndex() - getStartIndex() + 1)
				+ " New number of candles :" + numberOfCandles
				+ " Start index : " + getStartIndex() + " End index : "
				+ getEndIndex());
		synchronized (drawer_sync_object) {

			// Growing: half the extra candles, rounded up, go before startIndex and the rest after
			// endIndex; when startIndex hits 0 the part it could not take moves to the end.
			// Example: window 10..29 with 25 slots gives delta 5, half 3, so 7..31 before the end
			// is clamped to the data; from 1..20 it becomes 0..24.
			if (numberOfCandles > getEndIndex() - getStartIndex() + 1) {

				// zoom in case
				int nDeltaCandles = numberOfCandles
						- (getEndIndex() - getStartIndex() + 1);
				int nHalfCandles = (nDeltaCandles + 1) / 2;
				Log.chart(TAG, "Candles to add : " + nDeltaCandles
						+ " half candles :" + nHalfCandles);
				int oldStartIndex = getStartIndex();
				setStartIndex(getStartIndex() - nHalfCandles);
				// handle case when start index goes negative
				setEndIndex(getEndIndex() + nDeltaCandles
						- (oldStartIndex - getStartIndex()));

				Log.chart(TAG, "Zoom in: Delta candles = " + nDeltaCandles
						+ "Start index = " + getStartIndex() + "End index ="
						+ getEndIndex());
			} else if (numberOfCandles < getEndIndex() - getStartIndex() + 1) {
				// Shrinking: when endIndex is not the newest candle, half the removal, rounded up,
				// comes off the end and the rest off the start, so 10..29 to 15 slots gives
				// 12..26; when it is the newest candle, the whole removal comes off the start and
				// the latest candle stays in view.
				int nDeltaCandles = getEndIndex() - getStartIndex() + 1
						- numberOfCandles;
				int nHalfCandles = (nDeltaCandles + 1) / 2;
				Log.chart(TAG, "Candles to remove:" + nDeltaCandles
						+ " half candles:" + nHalfCandles);
				int oldEndIndex = getEndIndex();
				if (getEndIndex() != marketData.getPriceCount() - 1) {
					setEndIndex(getEndIndex() - nHalfCandles);
				}
				setStartIndex(getStartIndex() + nDeltaCandles
						- (oldEndIndex - getEndIndex()));

				adjustCursorPosition(1);

				Log.chart(TAG, " Zoom out: Delta candles = " + nDeltaCandles
						+ "Start index = " + getStartIndex() + "End index ="
						+ getEndIndex() + "Cursor position: " + cursorPosition);
			}
		}

		notifyChartScrolled();
		Log.chart(TAG, "After zoom effect number of candles: "
				+ (getEndIndex() - getStartIndex() + 1));

	}

	/**
	 * Null when there is no market data or no candle loaded.
	 */
	@Override
	public MarketDetail getCurrentPrice() {
		if (marketData != null && marketData.getPriceCount() > 0) {
			return marketData.getCurrentPrice();
		}

		return null;
	}

	/**
	 * Passes cursorPosition straight to the data, so it is meant for use after a data load has set
	 * the cursor.
	 */
	public MarketDetail getCursorPrice() {
		return marketData.getPrice(cursorPosition);
	}

	/**
	 * Indicator series are indexed by the count of non-empty candles, not by raw candle position,
	 * so the cursor index is converted first; createChart counts the same way.
	 */
	public MovingAverage.MovingAvg getMovingAverage() {
		return marketData.getMa(marketData
				.getNotEmptyCandlesBeforePosition(cursorPosition));
	}

	public BollingerBands.Bollingers getBollingerBands() {
		return marketData
				.getBollingers(marketData
						.getNotEmptyCandlesBeforePosition(cursorPosition));
	}

	/**
	 * Slots left after one gap on the outer side, each slot being a candle plus a gap. Example:
	 * 400 px, width 8 and gap 4 give floor(392 / 12) = 32.
	 */
	private void calculateNumberOfCandles(float chartWidth) {

		Log.chart(TAG, "Previous number of candles : " + numberOfCandles);
		numberOfCandles = (int) Math.floor((chartWidth - 2 * candlePaddingInPixels)
				/ (candleWidthInPixels + candlePaddingInPixels));

		Log.chart(TAG, "Calculate number of candles : " + numberOfCandles
				+ " Width = " + chartWidth + " Candle Width : "
				+ candleWidthInPixels + " Candle padding : "
				+ candlePaddingInPixels);
	}

	/**
	 * Ceiling, so any non-zero drag moves at least one candle: 5 px with a 12 px slot gives 1, 25
	 * px gives 3.
	 */
	private int getNumberOfCandlesInWidth(float width) {
		return (int) Math.ceil(Math.abs(width)
				/ (candleWidthInPixels + candlePaddingInPixels));
	}

	public float getTouchToleranceX() {
		return candleWidthInPixels;
	}

	/**
	 * Maps the touch x to a candle index one slot to the left, then snaps to a non-empty candle in
	 * the drag direction; design mode leaves the cursor alone but still returns it.
	 */
	public int moveCursorTo(float x, float xdelta) {
		// Disable cursor moving in design mode
		if (!designedMode) {
			cursorPosition = translateScreenToIndex(x) - 1;
			adjustCursorPosition(xdelta);
			refresh();
		}

		return cursorPosition;
	}

	/**
	 * Clamps the cursor into the visible window, then, if it sits on an empty candle, walks in the
	 * direction of delta (zero counts as forward) to the first non-empty candle; if the window
	 * edge comes first, the cursor stays on the empty candle.
	 */
	private void adjustCursorPosition(float delta) {
		cursorPosition = cursorPosition < getStartIndex() ? getStartIndex()
				: cursorPosition > getEndIndex() ? getEndIndex()
						: cursorPosition;

		MarketDetail candle = marketData.getPrice(cursorPosition);
		int deltaDirection = delta < 0 ? -1 : 1;

		if (candle.getIsEmptyCandle()) {
			// look for position to direction of movement
			for (int tmpPos = cursorPosition; tmpPos >= 0
					&& tmpPos < marketData.getTotalPriceCount()
					&& tmpPos <= getEndIndex() && tmpPos >= getStartIndex(); tmpPos += deltaDirection) {
				candle = marketData.getPrice(tmpPos);
				if (!candle.getIsEmptyCandle()) {
					Log.chart(TAG,
							"AdjustCursorPosition:Candles to move left : Cursor position "
									+ cursorPosition);
					cursorPosition = tmpPos;
					break;
				}

			}
		}
	}

	/**
	 * Negative distanceX moves the window toward newer candles and positive toward older ones, by
	 * whole slots. The end is placed first and clamped, and the start is derived from it, so the
	 * window keeps numberOfCandles slots as far as the data allows. Example with 30 slots, end 40,
	 * 12 px slots and distanceX 50: ceil(50 / 12) = 5, end 35, start 6; from end 32 the same move
	 * gives 27 < 29, so end 29 and start 0.
	 */
	public void scrollHorizontal(float distanceX) {

		if (designedMode) {
			Log.chart(TAG,
					"request scrolling, but designed mode is on - returning");
			return;
		}

		int scrollStep;
		// detect is scrolling for left side or right
		// scrolling to left request for decrease index of start and end
		Log.chart(TAG, "Current index : Start=" + getStartIndex() + " End="
				+ getEndIndex() + " marketLastIndex="
				+ (marketData.getTotalPriceCount() - 1));

		if (distanceX < 0) {
			scrollStep = getNumberOfCandlesInWidth(distanceX);
		} else {
			scrollStep = -1 * getNumberOfCandlesInWidth(distanceX);
		}

		// Adjust start and end index
		synchronized (drawer_sync_object) {
			int tmpEnd = getEndIndex() + scrollStep;
			setEndIndex(tmpEnd < numberOfCandles - 1 ? numberOfCandles - 1
					: getEndIndex() + scrollStep);
			setStartIndex(getEndIndex() - (numberOfCandles - 1));
		}
		Log.chart(TAG, "After Scroll left Index: Candle to scroll: "
				+ scrollStep + "index : Start = " + getStartIndex()
				+ "End : = " + getEndIndex() + " Cursor position: "
				+ cursorPosition);
		Log.chart(TAG, "Visible bars count: " + getVisibleBarsCount());
		adjustCursorPosition(distanceX);
		rescale();
		notifyChartScrolled();
	}

	/**
	 * Jumps to the newest candle and puts the cursor on it; setCursorPosition takes
	 * drawer_sync_object again, which Java allows because monitors are reentrant.
	 */
	public void restoreScroll() {
		synchronized (drawer_sync_object) {
			setEndIndex(marketData.getPriceCount() - 1);
			setStartIndex(getEndIndex() - (numberOfCandles - 1));
			setCursorPosition(getEndIndex());
		}
		rescale();
		notifyChartScrolled();
	}

	/**
	 * The thread field is copied since releaseDrawThread may clear it at the same time; with no
	 * draw thread, before surfaceCreated or after release, the request is dropped.
	 */
	public void refresh() {
		DrawnThread drawThread = thread;
		if (drawThread != null) {
			drawThread.redraw();
		}
	}

	private void rescale() {
		DrawnThread drawThread = thread;
		if (drawThread != null) {
			drawThread.rescale();
		}
	}

	/**
	 * Only raises a flag; the draw thread acts on it the next time it wakes, so the price is not
	 * posted until some redraw or rescale releases the semaphore.
	 */
	private void updateCurrent() {
		DrawnThread drawThread = thread;
		if (drawThread != null) {
			drawThread.updateCurrent();
		}
	}

	/**
	 * Paints the text under and beside the panes: the period label at top left, the time strip
	 * with ticks and time labels, then the indicator legends. currentPos converts the cursor to a
	 * non-empty-candle count for the indicator lookups.
	 */
	private void updateText(Canvas c) {
		textPainter.resetText();
		Paint.FontMetrics fontMetrics = textPainter.getFontMetrics();
		float fontHeight = textPainter.getFontSpacing();
		int currentPos = cursorPosition
				- marketData.getEmptyCandlesBeforePosition(cursorPosition);
		Log.chart(TAG, "Original cursor position" + cursorPosition
				+ " CurPos " + currentPos);

		// The period text appears only for a positive market id; chartPeriodText overrides the
		// period's own string when it is set.
		String priceInterval = "";
		if (marketData.getMarketId() > 0) {
			if ((chartPeriodText == null) || (chartPeriodText.length() == 0)) {
				priceInterval = marketData.getPeriod().toString();
			} else {
				priceInterval = chartPeriodText;
			}
		}

		// Here priceInterval could be not set (= "")
		textPainter.resetText();
		textPainter
				.addTextPart(priceInterval)
				.drawText(c, 0, fontHeight - fontMetrics.descent);

		highLight(c, mainChartTxtBounds);

		// Draw the text under the main chart's drawing area
		c.save();
		// Shifts the canvas so that x = i * step lands on the centre of candle i as drawn: offset
		// + i * step = (i - startIndex + 1) * step - width / 2. Example with step 12, width 8 and
		// startIndex 10: candle 12 lands at 144 - 120 + 12 - 4 = 32, the same x drawCursor uses
		// for index 12.
		float step = candlePaddingInPixels + candleWidthInPixels;
		float offset = -step * startIndex + step - candleWidthInPixels / 2;
		c.translate(offset, 0);
		Rect r = new Rect();
		float baseLine = mainChartTxtBounds.getY2() - 2;
		float tick = 0;
		// lineMarkerPaint is borrowed in the marker color for the ticks and restored afterwards,
		// because the price-column border drawn with it uses the text color.
		int originalLineColor = lineMarkerPaint.getColor();
		lineMarkerPaint.setColor(baseMarkerPaint.getColor());
		// A 4 px tick is drawn at a slot only when it lies more than 4 px right of the last tick
		// and left of the strip's right edge on screen, so ticks thin out at narrow zoom: with a 3
		// px slot they fall at 6, 12, 18 and so on.
		for (int i = 0; i < marketData.getTotalPriceCount(); i++) {
			int position = (int) (i * step);
			if ((position - tick) > 4) {
				if ((position + offset) < mainChartTxtBounds.x2) {
					c.drawLine(position, mainChartTxtBounds.getY1(), position,
							mainChartTxtBounds.getY1() + 4, lineMarkerPaint);
					tick = position;
				}
			}
		}
		lineMarkerPaint.setColor(originalLineColor);
		// Labels hidden by updateBaseLevel or crossing the strip's right edge are skipped; a label
		// is bold when it is bold relative to the current baseLevel.
		for (TimeMarker marker : markers) {
			Paint paint = (marker.isBold(baseLevel)) ? boldMarkerPaint
					: baseMarkerPaint;
			ChartUtils.getTextBounds(marker.text, paint, r, marker.position
					* step, true, 0);
			if (marker.visible && (r.right + offset) < mainChartTxtBounds.x2) {
				c.drawText(marker.text, r.left, baseLine, paint);
			}
		}
		c.restore();

		// Legends are painted only in the layout where the panes exist.
		if (showIndicators) {
			drawIndicatorLabel(topIndicatorType, c, currentPos,
					topIndicatorTxtBounds);
			drawIndicatorLabel(bottomIndicatorType, c, currentPos,
					bottomIndicatorTxtBounds);
		}
	}

	/**
	 * Chooses the legend painter by pane type; "Off" and "trade_buttons" get no legend.
	 */
	private void drawIndicatorLabel(String indictorType, Canvas c,
			int currentPostion, Bounds bounds) {

		if ("RSI".equals(indictorType)) {
			drawRsiText(c, currentPostion, bounds);
		} else if ("MACD".equals(indictorType)) {
			drawMACDText(c, currentPostion, bounds);
		} else if ("STOCH".equals(indictorType)) {
			drawStochText(c, currentPostion, bounds);
		} else if ("ROC Momentum".equals(indictorType)) {
			drawROCMomentumText(c, currentPostion, bounds);
		}
	}

	/**
	 * The Bidi check decides reading order: when the localized label is not left-to-right, the
	 * value parts are added first so the line reads correctly from the right. The highlight strip
	 * is painted before the text so the text sits on top.
	 */
	private void drawRsiText(Canvas c, int curPos, Bounds rsiBounds) {
		ChartSettings settings = ChartSettings.getInstance();
		textPainter.resetText();
		String rsiLabel = context.getResources().getString(
				R.string.chart_rsi_abbr);
		Bidi bidiRsiLabel = new Bidi(rsiLabel, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		if (bidiRsiLabel.isLeftToRight()) {
			textPainter
					.addTextPart(rsiLabel, baseMarkerPaint.getColor(), true,
							true)
					.addTextPart(
							(String.valueOf(settings.getRsiAvgPeriod()) + ":"),
							baseMarkerPaint.getColor())
					.addTextPart(
							String.format(Locale.US, TEXT_LABEL_PATTERN,
									marketData.getRsi(curPos).rsi),
							baseMarkerPaint.getColor());
		} else {
			textPainter
					.addTextPart(
							String.format(Locale.US, TEXT_LABEL_PATTERN,
									marketData.getRsi(curPos).rsi),
							baseMarkerPaint.getColor())
					.addTextPart(
							":" + String.valueOf(settings.getRsiAvgPeriod()),
							baseMarkerPaint.getColor())
					.addTextPart(rsiLabel, baseMarkerPaint.getColor(), true,
							true);
		}
		highLight(c, rsiBounds);
		Paint.FontMetrics metrics = textPainter.getFontMetrics();
		textPainter.drawText(c, 0, rsiBounds.getY2() - metrics.descent);
	}

	/**
	 * Builds the legend from the stochastic label with its loop-back period and histogram value,
	 * the smoothed group in the positive color, a comparison sign, and the %D group in the
	 * negative color; each group is reversed for right-to-left labels.
	 */
	private void drawStochText(Canvas c, int curPos, Bounds rsiBounds) {
		ChartSettings settings = ChartSettings.getInstance();
		textPainter.resetText();
		String stochLabel = context.getResources().getString(
				R.string.chart_stochastic)
				+ " ";
		Bidi bidiStochLabel = new Bidi(stochLabel, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		if (bidiStochLabel.isLeftToRight()) {
			textPainter
					.addTextPart(stochLabel, baseMarkerPaint.getColor(), true,
							true)
					.addTextPart(
							context.getResources().getString(
									R.string.chart_percent_kf))
					.addTextPart(settings.getStochLoopBack() + ":")
					.addTextPart(
							String.format(Locale.US, TEXT_LABEL_PATTERN,
									marketData.getStoch(curPos).histogram));
		} else {
			textPainter
					.addTextPart(
							String.format(Locale.US, TEXT_LABEL_PATTERN,
									marketData.getStoch(curPos).histogram))
					.addTextPart(":" + settings.getStochLoopBack())
					.addTextPart(
							context.getResources().getString(
									R.string.chart_percent_kf))
					.addTextPart(stochLabel, baseMarkerPaint.getColor(), true,
							true);
		}
		String dsLabel = context.getResources().getString(
				R.string.chart_percent_ks);
		Bidi bidiDsLabel = new Bidi(dsLabel, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		if (bidiDsLabel.isLeftToRight()) {
			textPainter
					.addTextPart(dsLabel, this.chartPositiveColor, true)
					.addTextPart(settings.getStochKSmoothig() + ":",
							this.chartPositiveColor, true)
					.addTextPart(
							String.format(Locale.US, TEXT_LABEL_PATTERN,
									marketData.getStoch(curPos).fullK),
							this.chartPositiveColor, true);
		} else {
			textPainter
					.addTextPart(
							String.format(Locale.US, TEXT_LABEL_PATTERN,
									marketData.getStoch(curPos).fullK),
							this.chartPositiveColor, true)
					.addTextPart(":" + settings.getStochKSmoothig(),
							this.chartPositiveColor, true)
					.addTextPart(dsLabel, this.chartPositiveColor, true);
		}

		// ">" in the positive color when full %K is above full %D, otherwise "<" in the negative
		// color, so equal values show "<".
		if (marketData.getStoch(curPos).fullK > marketData.getStoch(curPos).fullD) {
			textPainter.addTextPart(">", this.chartPositiveColor, true);
		} else {
			textPainter.addTextPart("<", this.chartNegativeColor, true);
		}

		String dLabel = context.getResources().getString(R.string.chart_ds);
		Bidi bidiDLabel = new Bidi(dLabel, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		if (bidiDLabel.isLeftToRight()) {
			textPainter
					.addTextPart(dLabel, this.chartNegativeColor, true)
					.addTextPart(settings.getStochDSmoothing() + ":",
							this.chartNegativeColor, true)
					.addTextPart(
							String.format(Locale.US, TEXT_LABEL_PATTERN,
									marketData.getStoch(curPos).fullD),
							this.chartNegativeColor, true);
		} else {
			textPainter
					.addTextPart(
							String.format(Locale.US, TEXT_LABEL_PATTERN,
									marketData.getStoch(curPos).fullD),
							this.chartNegativeColor, true)
					.addTextPart(":" + settings.getStochDSmoothing(),
							this.chartNegativeColor, true)
					.addTextPart(dLabel, this.chartNegativeColor, true);
		}
		highLight(c, rsiBounds);
		Paint.FontMetrics metrics = textPainter.getFontMetrics();
		textPainter.drawText(c, 0, rsiBounds.getY2() - metrics.descent);
	}

	/**
	 * Legend parts: the MACD label with its two EMA periods and the MACD value, the signal period
	 * and value in the negative color, and the histogram value; for right-to-left labels the part
	 * order is reversed and the EMA periods are swapped.
	 */
	private void drawMACDText(Canvas c, int curPos, Bounds macdBounds) {
		ChartSettings settings = ChartSettings.getInstance();
		textPainter.resetText();
		String macdLabel = context.getResources().getString(
				R.string.chart_macd);
		Bidi bidiMacdLabel = new Bidi(macdLabel, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		if (bidiMacdLabel.isLeftToRight()) {
			textPainter
					.addTextPart(macdLabel, baseMarkerPaint.getColor(), true,
							true)
					.addTextPart(
							settings.getMacdFirstEma() + "-"
									+ settings.getMacdSecondEma(),
							this.chartPositiveColor, true)
					.addTextPart(
							String.format(Locale.US, TEXT_LABEL_PATTERN,
									marketData.getMacd(curPos).macd),
							this.chartPositiveColor, true);
		} else {
			textPainter
					.addTextPart(
							String.format(Locale.US, TEXT_LABEL_PATTERN,
									marketData.getMacd(curPos).macd),
							baseMarkerPaint.getColor(), true)
					.addTextPart(
							settings.getMacdSecondEma() + "-"
									+ settings.getMacdFirstEma(),
							this.chartPositiveColor, true)
					.addTextPart(macdLabel, this.chartPositiveColor, true, true);
		}
		String signalLabel = context.getResources().getString(
				R.string.chart_signal);
		Bidi bidiSignalLabel = new Bidi(signalLabel, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		if (bidiSignalLabel.isLeftToRight()) {
			textPainter
					.addTextPart(signalLabel, this.chartNegativeColor, true)
					.addTextPart(settings.getMacdSignalLineEma() + ":",
							this.chartNegativeColor, true)
					.addTextPart(
							String.format(Locale.US, TEXT_LABEL_PATTERN,
									marketData.getMacd(curPos).signal),
							this.chartNegativeColor, true);
		} else {
			textPainter
					.addTextPart(
							String.format(Locale.US, TEXT_LABEL_PATTERN,
									marketData.getMacd(curPos).signal),
							this.chartNegativeColor, true)
					.addTextPart(":" + settings.getMacdSignalLineEma(),
							this.chartNegativeColor, true)
					.addTextPart(signalLabel, this.chartNegativeColor, true);
		}
		String histogramLabel = context.getResources().getString(
				R.string.chart_histogram_colon);
		Bidi bidiHistogramLabel = new Bidi(histogramLabel,
				Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		if (bidiHistogramLabel.isLeftToRight()) {
			textPainter.addTextPart(histogramLabel).addTextPart(
					String.format(Locale.US, TEXT_LABEL_PATTERN,
							marketData.getMacd(curPos).histogram));
		} else {
			textPainter
					.addTextPart(
							String.format(Locale.US, TEXT_LABEL_PATTERN,
									marketData.getMacd(curPos).histogram))
					.addTextPart(histogramLabel);
		}
		highLight(c, macdBounds);
		Paint.FontMetrics metrics = textPainter.getFontMetrics();
		textPainter.drawText(c, 0, macdBounds.getY2() - metrics.descent);
	}

	/**
	 * Same layout as the RSI legend with a trailing percent sign, which moves to the front for
	 * right-to-left labels.
	 */
	private void drawROCMomentumText(Canvas c, int curPos, Bounds rsiBounds) {
		ChartSettings settings = ChartSettings.getInstance();
		textPainter.resetText();
		String rocMomentumLabel = context.getResources().getString(
				R.string.chart_roc_momentum);
		Bidi bidiRocLabel = new Bidi(rocMomentumLabel, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		if (bidiRocLabel.isLeftToRight()) {
			textPainter
					.addTextPart(rocMomentumLabel, baseMarkerPaint.getColor(), true,
							true)
					.addTextPart(
							(String.valueOf(settings.getROCMomentumAvgPeriod()) + ":"),
							baseMarkerPaint.getColor())
					.addTextPart(
							String.format(Locale.US, TEXT_LABEL_PATTERN,
									marketData.getROCMomentum(curPos).ROCMomentum),
							baseMarkerPaint.getColor())
					.addTextPart("%", baseMarkerPaint.getColor());
		} else {
			textPainter.addTextPart("%", baseMarkerPaint.getColor())
					.addTextPart(
							String.format(Locale.US, TEXT_LABEL_PATTERN,
									marketData.getROCMomentum(curPos).ROCMomentum),
							baseMarkerPaint.getColor())
					.addTextPart(
							":" + String.valueOf(settings.getROCMomentumAvgPeriod()),
							baseMarkerPaint.getColor())
					.addTextPart(rocMomentumLabel, baseMarkerPaint.getColor(), true, true);
		}
		highLight(c, rsiBounds);
		Paint.FontMetrics metrics = textPainter.getFontMetrics();
		textPainter.drawText(c, 0, rsiBounds.getY2() - metrics.descent);
	}

	/**
	 * Fills the strip with the highlight color before its text is drawn.
	 */
	private void highLight(Canvas c, Bounds textBounds) {
		c.drawRect(textBounds.getX1(), textBounds.getY1(), textBounds.getX2(),
				textBounds.getY2(), this.chartHighLight);
	}

	/**
	 * Splits the surface into the main chart, its time strip, the right price column and up to two
	 * indicator panes with their legend strips. The pane count comes from ChartSettings, except
	 * that a "trade_buttons" bottom type counts as no bottom pane. Example with 800 px left after
	 * the controller, 20 px spacing and two panes: the chart runs from 10 to round(769 * 0.4) - 2
	 * = 306, the time strip from 316 to 337, and each pane gets (800 - 337) / 2 = 231.5 px.
	 */
	private void defineChartAndIndicatorsSize(float width, float height) {
		Paint measurementPaint = new Paint();
		measurementPaint.setAntiAlias(true);
		measurementPaint.setTypeface(null);
		measurementPaint.setTextSize(changeDipToPixels(CHART_IND_TEXT_SIZE));

		// Reserve space for the cursor controller
		if (showIndicators) {
			height -= cursorControllerHeight;
		}

		measurementPaint.setColor(chartTextColor);
		measurementPaint.setStrokeWidth(1.0f);
		// Line height plus 2 px, the unit for the strips and gaps below.
		float spacing = measurementPaint.getFontSpacing() + 2;

		float maxPriceTextSize = measurementPaint
				.measureText(MARKET_PRISE_SIZE_OFFSET);
		Log.chart(TAG, "DefineChartAndIndicatorsSize : Max price width: "
				+ maxPriceTextSize);

		ChartSettings settings = ChartSettings.getInstance();

		int indicatorNumber = 0;
		if ("trade_buttons".equals(bottomIndicatorType)) {
			indicatorNumber = "Off".equals(settings.getTopIndicatorType()) ? 0
					: 1;
		} else if ("Off".equals(settings.getBottomIndicatorType())) {
			indicatorNumber = "Off".equals(settings.getTopIndicatorType()) ? 0
					: 1;
		} else {
			indicatorNumber = "Off".equals(settings.getTopIndicatorType()) ? 1
					: 2;
		}

		// The time strip is one and a half line heights tall.
		float mainChartTxtSize = spacing * 1.5f;

		float mainChartHeight = height - mainChartTxtSize - 1;
		float mainChartWidth = width - (maxPriceTextSize + 5);
		mainChartBounds.setBounds(0, spacing / 2, mainChartWidth,
				mainChartHeight);

		if (showIndicators) {
			mainChartBounds.setBounds(
					0,
					mainChartBounds.getY1(),
					mainChartWidth,
					Math.round(mainChartHeight
							* (MAIN_CHART_PER / (indicatorNumber
									* INDICATORS_PER + MAIN_CHART_PER)))
							- INDICATOR_LINE_WIDTH);
		}

		// The time strip spans from half a line below the chart's bottom to 1.5 lines plus 1 px
		// below it.
		this.mainChartTxtBounds.setBounds(0, mainChartBounds.getY2()
				+ (spacing * 0.5f), mainChartWidth,
				mainChartBounds.getY2() + mainChartTxtSize + 1);

		mainChartPriceMarkerLineBounds.setBounds(mainChartWidth,
				mainChartBounds.getY1(), width, mainChartTxtBounds.getY2() + 2);

		// Height under the time strip, shared equally by the panes.
		float heightForIndicator = (height - this.mainChartTxtBounds.getY2())
				/ indicatorNumber;

		applyIndicatorBound(mainChartTxtBounds.getY2(), width,
				heightForIndicator, spacing, topIndicatorBounds);

		applyIndicatorLegendBound(topIndicatorBounds.getY2(), width, spacing,
				topIndicatorTxtBounds);

		applyIndicatorMarkerLineBound(topIndicatorBounds.getY2(), mainChartWidth,
				spacing, topIndicatorMarkerLineBounds);

		// With the top pane off, the bottom pane starts right under the time strip, exactly where
		// the top pane's bounds were placed, so topIndicatorBounds' bottom edge serves as the top
		// of the bottom legend.
		boolean isTopIndicatorPresent = !"Off".equals(settings
				.getTopIndicatorType());

		applyIndicatorBound((isTopIndicatorPresent ? topIndicatorTxtBounds
				: mainChartTxtBounds).getY2(), width, heightForIndicator,
				spacing, bottomIndicatorBounds);

		applyIndicatorLegendBound((isTopIndicatorPresent ? bottomIndicatorBounds
				: topIndicatorBounds).getY2(), width, spacing,
				bottomIndicatorTxtBounds);

		applyIndicatorMarkerLineBound((isTopIndicatorPresent ? bottomIndicatorBounds
				: topIndicatorBounds).getY2(), mainChartWidth, spacing,
				bottomIndicatorMarkerLineBounds);
	}

	/**
	 * Starts 1 px below topBound and stops spacing plus 1 px short of its share, leaving room for
	 * the legend strip under it.
	 */
	private void applyIndicatorBound(float topBound, float width,
			float heightForIndicator, float spacing, Bounds indicatorBounds) {
		float top = topBound + 1;
		indicatorBounds.setBounds(0, top,
				width, heightForIndicator + top - spacing - 1);
	}

	/**
	 * Legend strip one spacing minus 1 px tall at the pane's bottom; the marker-line bounds below
	 * take the same rows but only the main chart width.
	 */
	private void applyIndicatorLegendBound(float topBound, float width,
			float spacing, Bounds legendBounds) {
		legendBounds.setBounds(0, topBound, width, topBound + spacing - 1);
	}

	private void applyIndicatorMarkerLineBound(float topBound,
			float mainChartWidth, float spacing, Bounds markerLineBounds) {
		markerLineBounds.setBounds(0, topBound, mainChartWidth, topBound
				+ spacing - 1);
	}

	/**
	 * Draws a mid line and two guides across the pane: the guides sit at 30% and 70% of its height
	 * from the top, or at 20% and 80% with the 80/20 setting.
	 */
	private void drawRsiIndicatorLines(Canvas c, Bounds indicatorBounds,
			float chartWidth) {
		Paint pLine = new Paint();
		pLine.setStrokeWidth(1.0f);
		pLine.setColor(chartTextColor);

		float indicatorBoundsHeight = indicatorBounds.getHeight();
		float midLineY = indicatorBounds.getY1()
				+ indicatorBoundsHeight * 0.5f;
		c.drawLine(0, midLineY, chartWidth, midLineY, pLine);

		float topLineY = indicatorBounds.getY1()
				+ indicatorBoundsHeight
				* (ChartSettings.getInstance().isUseRsi8020() ? 0.2f : 0.3f);
		c.drawLine(0, topLineY, chartWidth, topLineY, pLine);

		float bottomLineY = indicatorBounds.getY1()
				+ indicatorBoundsHeight
				* (ChartSettings.getInstance().isUseRsi8020() ? 0.8f : 0.7f);
		c.drawLine(0, bottomLineY, chartWidth, bottomLineY, pLine);
	}

	/**
	 * Recalculates only the indicator series whose settings changed, then clears
	 * isChartAlreadyCreated; it requests no redraw itself.
	 */
	public void applySettingsChange() {
		Log.chart(TAG, "Applying settings change");
		ChartSettings settings = ChartSettings.getInstance();

		// Recalculate indicators whose settings changed
		if (settings.isRsiChanged()) {
			Log.chart(TAG, "RSI changed");
			marketData.recalculateRsi();
		}

		if (settings.isStochChanged()) {
			Log.chart(TAG, "Stochastic changed");
			marketData.recalculateStoch();
		}

		if (settings.isMacdChanged()) {
			Log.chart(TAG, "MACD changed");
			marketData.recalculateMacd();
		}

		if (settings.isROCMomentumChanged()) {
			Log.chart(TAG, "ROC Momentum changed");
			marketData.recalculateROCMomentum();
		}

		if (settings.isMvAvgChanged()) {
			Log.chart(TAG, "Moving average changed");
			marketData.recalculateMa();
		}

		if (settings.isBollingerBandsChanged()) {
			Log.chart(TAG, "Bollinger Bands changed");
			marketData.recalculateBollingers();
		}

		if (settings.isParabolicSARChanged()) {
			Log.chart(TAG, "Parabolic SAR changed");
			marketData.recalculateParabolicSAR();
		}

		isChartAlreadyCreated = false;
	}

	/**
	 * Paints one frame. Order matters: background, main series and overlays per candle, RSI
	 * guides, current-price line, pane series, free objects, separator lines, text, cursor
	 * controller, price labels, orders and last the cursor, so later layers cover earlier ones.
	 * With fewer than two non-empty candles only the background is painted.
	 */
	private void createChart(Canvas cRoot, Rect r, boolean showIndicators,
			boolean rescale) {
		int indicatorsCnt;
		int nStartIndex;
		int nEndIndex;
		int curPos;
		MarketData curMarketData;

		// Snapshot of the window, data and cursor, so the rest of the frame works on consistent
		// values even if the UI thread moves the window meanwhile.
		synchronized (drawer_sync_object) {
			nStartIndex = getStartIndex();
			nEndIndex = getEndIndex();
			curMarketData = marketData;
			curPos = cursorPosition;
		}

		if (r == null) {
			Log.chart(TAG, "Draw area is null. Returning from createChart()");
			return;
		}

		ChartSettings settings = ChartSettings.getInstance();

		// Clear canvas
		cRoot.drawColor(this.chartBGColor);

		if (this.marketData.getNotEmptyPriceCount() < 2) {
			return;
		}

		// Price and indicator ranges are recomputed only for rescale frames outside design mode;
		// plain redraws reuse the last scales.
		if (!designedMode && rescale) {
			calculateIndicatorsScale(showIndicators, curMarketData,
					nStartIndex, nEndIndex);
		}
		// Indicator arrays are indexed by non-empty candles, so the counter starts at the number
		// of non-empty candles before the window and advances only on non-empty candles.
		indicatorsCnt = curMarketData.getNotEmptyCandlesBeforePosition(
				nStartIndex);
		Log.chart(TAG, "Start index:" + nStartIndex + " End index:"
				+ nEndIndex + " Number of candles to draw:"
				+ (nEndIndex - nStartIndex + 1) + " Cursor index:"
				+ cursorPosition + " Market size:"
				+ this.marketData.getTotalPriceCount()
				 + " indicatorsCnt:"
				+ indicatorsCnt
				 + " showIndicators:"
				+ showIndicators);

		// Chart type name to drawer key: "Line" 3, "Candle" 1, "Bar" 2, anything else the mountain
		// drawer 4.
		int drawerType = settings.getChartType().toString().compareTo("Line") == 0 ? 3
				: settings.getChartType().toString().compareTo("Candle") == 0 ? 1
						: settings.getChartType().toString().compareTo("Bar") == 0 ? 2
								: 4;

		ChartElementDrawerBase mainChartDrawer = (ChartElementDrawerBase) drawers.get(drawerType);

		float x = 0.0f;
		float cw = 2.0f;

		// Per-frame setup through the holder before any element is drawn: canvas, slot geometry, 2
		// px stroke, price floor, scale and main chart bounds.
		drawers.reset();
		drawers.setCanvas(cRoot);
		drawers.setElementPadding(candlePaddingInPixels);
		drawers.setElementWidth(candleWidthInPixels);
		drawers.setStrokeWidth(cw);
		drawers.setMinPrice(minPrice);
		drawers.setScale(mainChartScale);
		RectF bounds = new RectF(mainChartBounds.x1, mainChartBounds.y1,
				mainChartBounds.x2, mainChartBounds.y2);
		drawers.setBounds(bounds);

		initIndicatorDrawer(topIndicatorDrawer, topIndicatorType,
				topIndicatorBounds, cRoot);

		initIndicatorDrawer(bottomIndicatorDrawer, bottomIndicatorType,
				bottomIndicatorBounds, cRoot);

		int i;
		// x tracks the left edge of the next slot: an empty candle advances a full slot without
		// drawing, a non-empty one adds the gap, draws at the candle's left edge, then adds the
		// width. The loop also stops at the data's price count when endIndex lies beyond it.
		for (i = nStartIndex; i <= nEndIndex
				&& i < curMarketData.getPriceCount(); i++) {
			MarketDetail candle = curMarketData.getPrice(i);
			if (candle.getIsEmptyCandle()) {
				x += candlePaddingInPixels + candleWidthInPixels;
			} else {
				x += candlePaddingInPixels;

				// Draw main chart
				mainChartDrawer.drawElement(x, candle);

				// Draw MA 50 20 10 indicators if necessary
				if (settings.isUseMa()) {
					// An overlay point is drawn once enough candles exist for its period, e.g. the
					// 50-period line starts when indicatorsCnt reaches 49, the fiftieth non-empty
					// candle.
					if (indicatorsCnt >= settings.getMa50() - 1) {
						((LineIndicatorDrawer) drawers.get(-1)).drawElement(x, curMarketData
								.getMa(indicatorsCnt).ma50);
					}

					if (indicatorsCnt >= settings.getMa20() - 1) {
						((LineIndicatorDrawer) drawers.get(-2)).drawElement(x, curMarketData
								.getMa(indicatorsCnt).ma20);
					}

					if (indicatorsCnt >= settings.getMa10() - 1) {
						((LineIndicatorDrawer) drawers.get(-3)).drawElement(x, curMarketData
								.getMa(indicatorsCnt).ma10);
					}
				}

				// The SAR value goes under key 0 in an uptrend and key 1 otherwise, so the drawer
				// can tell the two trends apart.
				if (settings.isUseParabilicSAR()) {
					HashMap<Integer, Float> chancedElements = new HashMap<Integer, Float>();
					ParabolicSARIndicator.ParabolicSAR parabolicSAR = curMarketData
							.getParabolicSAR(indicatorsCnt);
					if (parabolicSAR.isUpTrend()) {
						chancedElements.put(0, parabolicSAR.value());
					} else {
						chancedElements.put(1, parabolicSAR.value());
					}

					((ParabolicSARIndicatorDrawer) drawers.get(-8))
							.drawElement(x, chancedElements);
				}

				// Draw BollingerBands indicator
				if (settings.isUseBollingerBands()
						&& indicatorsCnt >= settings.getBollingerBandsPeriod() - 1) {
					// Keys 0, 1 and 2 carry the middle, upper and lower band.
					HashMap<Integer, Float> chancedElements = new HashMap<Integer, Float>();
					chancedElements.put(0, curMarketData
									.getBollingers(indicatorsCnt).middle);
					chancedElements.put(1, curMarketData
							.getBollingers(indicatorsCnt).upper);
					chancedElements.put(2, curMarketData
							.getBollingers(indicatorsCnt).lower);

					((BollingerBandsIndicatorDrawer) drawers.get(-7))
							.drawElement(x, chancedElements);
				}

				// Draw top and bottom indicators
				if (showIndicators) {

					drawIndicatorElement(topIndicatorDrawer, topIndicatorType,
							x, curMarketData, indicatorsCnt);
					drawIndicatorElement(bottomIndicatorDrawer,
							bottomIndicatorType, x, curMarketData,
							indicatorsCnt);
				}

				x += candleWidthInPixels;
				indicatorsCnt++;
			}
		}

		// RSI guide lines go over the series only in panes showing RSI.
		if (showIndicators) {
			if ("RSI".equals(topIndicatorType)) {
				drawRsiIndicatorLines(cRoot, topIndicatorBounds,
						topIndicatorBounds.x2);
			}

			if ("RSI".equals(bottomIndicatorType)) {
				drawRsiIndicatorLines(cRoot, bottomIndicatorBounds,
						bottomIndicatorBounds.x2);
			}
		}

		// The main holder is flushed after the loop and before the current-price line; the pane
		// drawers are flushed after that line.
		drawers.flush();

		if (!designedMode) {
			drawCurrentPrice(cRoot);
		}

		if (topIndicatorDrawer != null && showIndicators) {
			topIndicatorDrawer.flush();
		}

		if (bottomIndicatorDrawer != null && showIndicators) {
			bottomIndicatorDrawer.flush();
		}

		// Free objects come next, then separator lines under the time strip and both legend strips
		// in the text color.
		drawObjects(cRoot);
		Paint paint = new Paint();
		paint.setColor(this.chartTextColor);
		paint.setStrokeWidth(1.0f);
		// Line between price chart and "indicators" line
		cRoot.drawLine(0, mainChartTxtBounds.getY2() + 1,
				mainChartPriceMarkerLineBounds.x2, mainChartTxtBounds.getY2() + 1,
				paint);
		cRoot.drawLine(0, topIndicatorTxtBounds.getY2() + 1, topIndicatorTxtBounds.getWidth(),
				topIndicatorTxtBounds.getY2() + 1, paint);
		cRoot.drawLine(0, bottomIndicatorTxtBounds.getY2() + 1, bottomIndicatorTxtBounds.getWidth(),
				bottomIndicatorTxtBounds.getY2() + 1, paint);
		// Text is painted after the series so legends and time labels stay readable over them.
		updateText(cRoot);

		if (this.showIndicators) {
			drawCursorController(cRoot);
		}

		drawPriceLabels(cRoot);
		drawOrders(cRoot);
		// Uses the snapshot start and cursor so the cursor line matches the candles of this frame;
		// drawn last, above the other layers.
		drawCursor(cRoot, nStartIndex, curPos);

		// With trade buttons in place of a bottom pane, a closing line runs along the surface's
		// bottom edge.
		if ("trade_buttons".equals(bottomIndicatorType)) {
			cRoot.drawLine(0, rect.height() - 1, rect.width(), rect.height() - 1,
					paint);
		}
	}

	/**
	 * Renders a rescaled frame into a new ARGB_4444 bitmap of the surface size; returns null
	 * before the surface has a size.
	 */
	public Bitmap createChartImage() {
		if (rect.isEmpty()) {
			return null;
		}

		Bitmap b = Bitmap.createBitmap(rect.width(), rect.height(),
				Bitmap.Config.ARGB_4444);
		Canvas c = new Canvas(b);
		// Holding the draw thread's draw_sync keeps this render from overlapping a frame the
		// thread is drawing, since the thread draws under the same lock.
		DrawnThread drawThread = thread;
		if (drawThread != null) {
			synchronized (drawThread.draw_sync) {
				createChart(c, rect, showIndicators, true);
			}
		} else {
			createChart(c, rect, showIndicators, true);
		}

		return b;
	}

	private void drawPriceLabels(Canvas canvas) {
		for (float priceLabel : priceLabels) {
			drawPriceLabel(canvas, priceLabel);
		}
	}

	/**
	 * Maps the price to y as translateValueToScreen does. Example with height 300, top 10,
	 * minPrice 1.2 and scale 1000: price 1.25 lands at 300 - 50 + 10 = 260. The right-aligned text
	 * ends at x1 + 7 + its width, so it starts 7 px into the column, after the 5 px tick.
	 */
	private void drawPriceLabel(Canvas canvas, float price) {
		float middle = mainChartBounds.getHeight() - (price - minPrice)
				* mainChartScale + mainChartBounds.getY1();
		priceLabelPaint.setColor(chartTextColor);

		String  priceString = Common.roundPrice(price, decimalPlaces);
		Rect bounds = new Rect();
		priceLabelPaint.getTextBounds(priceString,0, priceString.length(), bounds); 
		canvas.drawText(priceString,
				mainChartPriceMarkerLineBounds.x1 + 5 +  2 + bounds.width(),
				middle + priceLabelPaint.getTextSize() / 2f,
				priceLabelPaint);
		canvas.drawLine(mainChartPriceMarkerLineBounds.x1, middle, mainChartPriceMarkerLineBounds.x1 + 5,
				middle, priceLabelPaint);
		// The column's left border line is redrawn with each label.
		drawPriceLine(canvas, mainChartPriceMarkerLineBounds);
	}

	private void drawPriceLine(Canvas canvas, Bounds chartBounds) {
		canvas.drawLine(chartBounds.x1, 0, chartBounds.x1, chartBounds.y2,
				lineMarkerPaint);
	}

	/**
	 * Drawn only when the price falls strictly inside the main chart; a zero direction counts as
	 * rising.
	 */
	private void drawCurrentPrice(Canvas canvas) {
		float middle = mainChartBounds.getHeight()
				- (currentPrice - minPrice) * mainChartScale
				+ mainChartBounds.getY1();
		if (middle > mainChartBounds.getY1() && middle < mainChartBounds.getY2()) {
			if (currentPriceDirection >= 0) {
				currentPricePaint.setColor(this.chartPositiveColor);
			} else if (currentPriceDirection < 0) {
				currentPricePaint.setColor(this.chartNegativeColor);
			}
			canvas.drawLine(0, middle, mainChartBounds.x2, middle,
					currentPricePaint);
		}
	}

	private void drawObjects(Canvas canvas) {
		for (ActiveChartObject object : objects.values()) {
			object.draw(canvas);
		}
	}

	/**
	 * Lays out and draws order labels in two passes: first each shown order gets a level and its
	 * opened-date line and icon, then the labels are drawn on top. Orders outside the price range
	 * or hidden by settings get level -1. Afterwards the listener learns whether any level can
	 * scroll left or right.
	 */
	private void drawOrders(Canvas canvas) {

		ChartSettings settings = ChartSettings.getInstance();

		// Date opened lines for all orders (and positions) are drawn in the
		// first run, before labels and icons are drawn in the second one

		List<ActiveOrderChartObject> filteredOrderObjects = getOrdersObjectForCurrentSettings(settings);
		List<LevelBounds> ordersLevels = new ArrayList<LevelBounds>();

		// Levels are numbered from 0; maxLevel stays -1 when nothing is placed.
		int maxLevel = -1;
		synchronized (orderObjects) {
			for (int i = 0; i < filteredOrderObjects.size(); i++) {

				ActiveOrderChartObject order = filteredOrderObjects.get(i);

				if (order.getPrice() > maxPrice
						|| order.getPrice() < minPrice) {

					order.setLevel(-1);
					continue;
				}

				// Hide order if it should be hidden (type 0 is a position)

				if ((order.getType() == 0 && !settings
						.isShowPositions())
						|| (order.getType() != 0 && !settings
								.isShowOrders())) {

					order.setLevel(-1);
					continue;
				}

				// Geometry handed to the order before its bounds are read: label column width,
				// chart height down to the time strip, and full and visible widths.
				order.setOffsetX(0);
				order.setPriceLabelOffsetX((int) mainChartPriceMarkerLineBounds.getWidth());
				order.setChartHeight((int) mainChartTxtBounds.y1);
				order.setChartWidth(rect.right);
				order.setVisibleChartWidth(rect.right - mainChartPriceMarkerLineBounds.getWidth());

				RectF chartBounds = order.getActiveBounds();
				int currentLevel = 0;
				boolean boundsIntersect = false;
				// Each new order is tested against every bound placed so far. On overlap it moves
				// right of that bound by ORDER_SCROLL_OFFSET, takes over that bound's scroll and
				// level, and the scan restarts from the first bound (nIndex = -1 becomes 0 after
				// the increment) because the moved label may now overlap an earlier one.
				for (int nIndex = 0; nIndex <= ordersLevels.size() - 1; nIndex++) {
					LevelBounds lb = ordersLevels.get(nIndex);
					if (RectF.intersects(chartBounds, lb.bound)) {
						order.setOffsetX(
								(int) (lb.bound.right + ORDER_SCROLL_OFFSET) );
						order.setPriceLabelOffsetX((int) (mainChartPriceMarkerLineBounds.getWidth()
								));
						order.setScrollX(lb.scroll);
						chartBounds = order.getActiveBounds();
						currentLevel = lb.level;
						nIndex = -1;
						boundsIntersect = true;
					}

				}
				// An order that overlapped nothing starts a new level at zero offset; its scroll
				// is cleared only while a reset is pending.
				if (!boundsIntersect) {
					order.setOffsetX(0);
					if (resetOrders) {
						order.setScrollX(0);
					}
					order.setPriceLabelOffsetX((int) mainChartPriceMarkerLineBounds.getWidth());
					currentLevel = ++maxLevel;
				}
				// The recorded bounds carry this order's scroll, which later orders stacking on it
				// inherit.
				ordersLevels.add(new LevelBounds(
						order.getActiveBounds(), currentLevel,order.getScrollX()));
				order.setLevel(currentLevel);
				order.drawDateOpenedIconAndLine(canvas);

			}

			// Finally, draw orders (after drawing all date opened lines and
			// icons). The order of elements in list is already sorted
			for (ActiveOrderChartObject order : filteredOrderObjects) {
				// Second pass draws the labels of orders inside the price range in the sorted list
				// order.
				if (order.getPrice() <= maxPrice
						&& order.getPrice() >= minPrice) {
					order.draw(canvas);
				}
			}

			// Recorded so the public scroll methods know which levels exist.
			maxOrderLevel = maxLevel;
			boolean canLeft = false;
			boolean canRight = false;
			for (int i = 0; i <= maxOrderLevel; i++) {
				canLeft = canLeft || canLeftScroll(i);
				canRight = canRight || canRightScroll(i);
			}

			notifyOrdersNeedScrolling(canLeft, canRight);
		}
	}

	/**
	 * Collects from the full orderObjects list in its sorted order, not from the filtered one;
	 * level -1 marks orders not placed in the last frame.
	 */
	private List<ActiveOrderChartObject> getOrdersForLevel(int level) {

		List<ActiveOrderChartObject> ordersForLevel = new ArrayList<ActiveOrderChartObject>(
				(orderObjects.size()));
		synchronized (orderObjects) {
			for (int i = 0; i < orderObjects.size(); i++) {
				if (orderObjects.get(i).getLevel() == level) {
					ordersForLevel.add(orderObjects.get(i));
				}
			}
		}
		return ordersForLevel;
	}

	/**
	 * Left scroll is possible while the last label of the level, plus its scroll, reaches past 100
	 * dp from the right edge. Example at density 2 on a 1080 px surface: its right edge plus
	 * scroll must exceed 880.
	 */
	private boolean canLeftScroll(int level) {

		List<ActiveOrderChartObject> ordersForLevel = getOrdersForLevel(level);
		if (ordersForLevel.size() > 0) {
			ActiveOrderChartObject lastOrder = ordersForLevel
					.get(ordersForLevel.size() - 1);

			if (lastOrder.getLabelBounds().right + lastOrder.getScrollX() > rect.right - 100 * deviceDensity) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Right scroll is possible while the first order of the level is shifted left of zero by its
	 * offset plus scroll.
	 */
	private boolean canRightScroll(int level) {
		List<ActiveOrderChartObject> ordersForLevel = getOrdersForLevel(level);
		if (ordersForLevel.size() > 0) {
			ActiveOrderChartObject order = ordersForLevel
					.get(0);


			if (order.getOffsetX() + order.getScrollX() < 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the first order of the level gets its scroll changed; the others follow on the next
	 * frame because stacked orders copy the scroll of the bound they overlap.
	 */
	private void scrollOrdersLeft(int level) {
		if (canLeftScroll(level)) {
			List<ActiveOrderChartObject> ordersForLevel = getOrdersForLevel(level);
			if (ordersForLevel.size() > 0) {
				ActiveOrderChartObject order = ordersForLevel
						.get(0);
				order.setScrollX((int) (order.getScrollX() -  ORDER_SCROLL_OFFSET ));
				refresh();
			}
		}
	}

	private void scrollOrdersRight(int level) {
		if (canRightScroll(level)) {
			List<ActiveOrderChartObject> ordersForLevel = getOrdersForLevel(level);
			if (ordersForLevel.size() > 0) {
				ActiveOrderChartObject order = ordersForLevel
						.get(0);
				order.setScrollX((int) (order.getScrollX() +  ORDER_SCROLL_OFFSET ));
				refresh();
			}
		}
	}

	/**
	 * Deferred: the flag is read in drawOrders and cleared by the draw thread after the frame.
	 */
	private void resetOrderScroll() {
		resetOrders = true;
	}


	/**
	 * Gives the pane drawer the main chart's slot geometry plus the pane's own range floor, scale
	 * and bounds; for MACD, whose range is symmetric around zero, the histogram baseline moves to
	 * half the pane height.
	 */
	private void initIndicatorDrawer(ElementDrawerBase indicatorDrawer,
			String indicatorType, Bounds indicatorBounds, Canvas cRoot) {
		if (indicatorDrawer == null) {
			return;
		}

		indicatorDrawer.reset();
		indicatorDrawer.setCanvas(cRoot);
		indicatorDrawer.setElementPadding(candlePaddingInPixels);
		indicatorDrawer.setElementWidth(candleWidthInPixels);
		indicatorDrawer.setStrokeWidth(INDICATOR_LINE_WIDTH);
		indicatorDrawer.setMinPrice(getMinValue(indicatorType));
		indicatorDrawer.setScale(getScale(indicatorType));
		indicatorDrawer.setBounds(new RectF(indicatorBounds.x1,
				indicatorBounds.y1, indicatorBounds.x2, indicatorBounds.y2));

		if (indicatorDrawer instanceof TwoLineIndicatorElementDrawer) {
			TwoLineIndicatorElementDrawer twoLineIndicatorDrawer = (TwoLineIndicatorElementDrawer) indicatorDrawer;
			boolean fillHistogram = ChartSettings.getInstance()
					.isUseStochMacdColors();
			twoLineIndicatorDrawer.fillHistogram(fillHistogram);

			if ("MACD".equals(indicatorType)) {
				twoLineIndicatorDrawer
						.setHistogramOffsetY(indicatorBounds.getHeight() / 2);
			}
		}
	}

	/**
	 * showIndicators follows this: portrait shows the panes, other orientations hide them.
	 */
	private boolean isPortraitOrientation() {
		int orientation = context.getResources().getConfiguration().orientation;
		return (orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	/**
	 * Range floor per pane type; unknown types get 0.
	 */
	private float getMinValue(String indicatorType) {
		if ("RSI".equals(indicatorType)) {
			return minRsi;
		}

		if ("MACD".equals(indicatorType)) {
			return minMACD;
		}

		if ("STOCH".equals(indicatorType)) {
			return minStoch;
		}
		if ("ROC Momentum".equals(indicatorType)) {
			return minROCMomentum;
		}

		return 0;
	}

	/**
	 * Pixels per unit per pane type; unknown types get 1.
	 */
	private float getScale(String indicatorType) {
		if ("RSI".equals(indicatorType)) {
			return rsiScale;
		}

		if ("MACD".equals(indicatorType)) {
			return macdScale;
		}

		if ("STOCH".equals(indicatorType)) {
			return stochScale;
		}

		if ("ROC Momentum".equals(indicatorType)) {
			return ROCMomentumScale;
		}
		return 1;
	}

	/**
	 * Feeds one candle's indicator value to the pane drawer: RSI and ROC momentum as a single
	 * value to a line drawer, MACD and stochastic as a small keyed map to a two-line drawer.
	 */
	private void drawIndicatorElement(ElementDrawerBase drawer,
			String indicatorType, float x, MarketData currentMarketData,
			int indicatorsCnt) {

		if (drawer == null) {
			return;
		}

		if ("RSI".equals(indicatorType)
				&& drawer instanceof LineIndicatorDrawer) {

			((LineIndicatorDrawer) drawer).drawElement(x,
					currentMarketData.getRsi(indicatorsCnt).rsi);
			return;
		}

		if ("ROC Momentum".equals(indicatorType)
				&& drawer instanceof LineIndicatorDrawer) {

			((LineIndicatorDrawer) drawer).drawElement(x,
					currentMarketData.getROCMomentum(indicatorsCnt).ROCMomentum);
		}

		if (drawer instanceof TwoLineIndicatorElementDrawer) {

			// keys: 1 first line, 2 second line, 0 histogram
			if ("MACD".equals(indicatorType)) {
				HashMap<Integer, Float> chancedElements = new HashMap<Integer, Float>();
				chancedElements.put(1,
						currentMarketData.getMacd(indicatorsCnt).macd);
				chancedElements.put(2,
						currentMarketData.getMacd(indicatorsCnt).signal);
				chancedElements.put(0,
						currentMarketData.getMacd(indicatorsCnt).histogram);

				((TwoLineIndicatorElementDrawer) drawer).drawElement(x,
						chancedElements);
				return;
			}

			if ("STOCH".equals(indicatorType)) {
				HashMap<Integer, Float> chancedElements = new HashMap<Integer, Float>();
				chancedElements.put(1,
						currentMarketData.getStoch(indicatorsCnt).fullK);
				chancedElements.put(2,
						currentMarketData.getStoch(indicatorsCnt).fullD);
				chancedElements.put(0,
						currentMarketData.getStoch(indicatorsCnt).histogram);

				((TwoLineIndicatorElementDrawer) drawer).drawElement(x,
						chancedElements);
			}
		}
	}

	/**
	 * Tiles the one arrows drawable over the rectangles from calculateArrowBounds, leaving its
	 * bounds on the last one.
	 */
	private void drawCursorController(Canvas canvas) {
		for (Rect rect : arrowBounds) {
			arrows.setBounds(rect);
			arrows.draw(canvas);
		}
	}

	/**
	 * The cursor x is the centre of its slot: gap + slot * (curPos - start) + width / 2. Example
	 * with gap 4, width 8 and the cursor three slots in: 12 * 3 + 4 + 4 = 44.
	 */
	private void drawCursor(Canvas cRoot, int nStartIndex, int curPos) {
		float cursorXPosition = (candlePaddingInPixels + candleWidthInPixels)
				* (curPos - nStartIndex) + (candlePaddingInPixels + (candleWidthInPixels / 2.0f));

		Log.chart(TAG, "Out:Draw cursot at postion: " + curPos);

		// Change paint settings
		mainPaint.setColor(chartCursorColor);
		mainPaint.setStrokeWidth((cursorMoving) ? 2f : 1f);
		// "X" position shouldn't exceed the "x2" bound of the main chart
		if (cursorXPosition > mainChartBounds.x2) {
			cursorXPosition = mainChartBounds.x2;
		}
		// Draw cursor line
		cRoot.drawLine(cursorXPosition, 0, cursorXPosition, rect.height() - 2,
				mainPaint);

		// Drawing caret on cursor
		int arrowWidth = caret.getIntrinsicWidth() / 2;
		// positionTop takes the strip's bottom minus 2 and positionBottom its top plus 2, so the
		// caret spans the strip vertically; the big caret reaches 73 dp higher above it.
		int bigArrowWidth = caretBig.getIntrinsicWidth() / 2;
		int positionTop = arrows.getBounds().bottom - 2;
		int positionBottom = arrows.getBounds().top + 2;
		// The tall caret shows while dragging in either layout; the small one only in the layout
		// with the controller strip.
		if (cursorMoving) {
			caretBig.setBounds((int) (cursorXPosition - bigArrowWidth),
					positionBottom - (int)(73 * deviceDensity), (int) (cursorXPosition + bigArrowWidth), positionTop);
			caretBig.draw(cRoot);
		} else if (showIndicators) {
			caret.setBounds((int) (cursorXPosition - arrowWidth),
					positionBottom, (int) (cursorXPosition + arrowWidth), 
					positionTop);
			caret.draw(cRoot);
		}
	}

	/**
	 * Walks the visible candles to find the price range, including enabled overlays, the MACD
	 * magnitude and the ROC momentum range, then widens the range for orders, snaps it to label
	 * steps and derives the pixel scales. minPrice, maxPrice and the scale fields are set as side
	 * effects that the drawing code reads.
	 */
	private void calculateIndicatorsScale(boolean showIndicators,
			MarketData curMarketData, int start, int end) {

		boolean firstDate = true;
		float minMA = 0;
		float maxMA = 0;
		// Start is pulled back to the last candle when the window begins past the data.
		if (start >= curMarketData.getPriceCount()) {
			start = curMarketData.getPriceCount() - 1;
		}
		// Non-empty candle counter, as in createChart.
		int indicatorsCnt = curMarketData.getNotEmptyCandlesBeforePosition(start);

		Log.chart(TAG, "Start index:" + start + " End index:" + end);

		for (int i = start; i <= end && i < curMarketData.getPriceCount(); i++) {
			MarketDetail candle = curMarketData.getPrice(i);
			// skip the rest of scaling value check because this candle was generated by the market data
			if (candle.isGeneratedCandle()) {
				break;
			}
			// The running limits are reset at the first candle checked, so a window that begins
			// with a generated candle keeps the previous range.
			if (firstDate) {
				maxPrice = 0;
				minPrice = 0;
				minMACD = maxMACD = 0;
				minROCMomentum = maxROCMomentum = 0;
				firstDate = false;
			}

			if (candle.getIsEmptyCandle()) {
				continue;
			}

			float maxCandidate = candle.getHigh();
			if (maxCandidate > maxPrice) {
				maxPrice = maxCandidate;
			}

			// Zero or negative lows are ignored, and 0 doubles as "no minimum yet".
			float minCandidate = candle.getLow();
			if ((minCandidate > 0)
					&& ((minPrice > minCandidate) || (minPrice == 0))) {
				minPrice = minCandidate;
			}

			// Moving average calculating
			if (ChartSettings.getInstance().isUseMa()) {
				// Overlay values widen the range; minMA follows the same 0-means-unset rule, so
				// zero overlay values do not pull the range down.
				MovingAverage.MovingAvg ma = curMarketData
						.getMa(indicatorsCnt);
				float maxMACandidate = Math.max(Math.max(ma.ma10,
						ma.ma20), ma.ma50);
				if (maxMA < maxMACandidate) {
					maxMA = maxMACandidate;
				}

				if ((ma.ma10 > 0)
						&& ((minMA > ma.ma10) || (minMA == 0))) {
					minMA = ma.ma10;
				}

				if ((ma.ma20 > 0)
						&& ((minMA > ma.ma20) || (minMA == 0))) {
					minMA = ma.ma20;
				}

				if ((ma.ma50 > 0)
						&& ((minMA > ma.ma50) || (minMA == 0))) {
					minMA = ma.ma50;
				}
			}

			// Bollinger Bands calculation
			if (ChartSettings.getInstance().isUseBollingerBands()) {
				BollingerBands.Bollingers bollingers = curMarketData
						.getBollingers(indicatorsCnt);
				float maxMACandidate = Math.max(
						Math.max(bollingers.lower, bollingers.middle),
						bollingers.upper);
				if (maxMA < maxMACandidate) {
					maxMA = maxMACandidate;
				}

				if (bollingers.lower > 0
						&& (minMA > bollingers.lower || minMA == 0)) {
					minMA = bollingers.lower;
				}

				if (bollingers.middle > 0
						&& (minMA > bollingers.middle || minMA == 0)) {
					minMA = bollingers.middle;
				}

				if (bollingers.upper > 0
						&& (minMA > bollingers.upper || minMA == 0)) {
					minMA = bollingers.upper;
				}

			}

			if (ChartSettings.getInstance().isUseParabilicSAR()) {
				ParabolicSARIndicator.ParabolicSAR parabolicSAR = curMarketData
						.getParabolicSAR(indicatorsCnt);
				float maxSARCandidate = parabolicSAR.value();
				if (maxMA < maxSARCandidate) {
					maxMA = maxSARCandidate;
				}

				if (maxSARCandidate > 0
						&& (minMA > maxSARCandidate || minMA == 0)) {
					minMA = maxSARCandidate;
				}
			}

			// MACD calculation
			if (showIndicators) {
				// MACD is tracked by absolute value so the pane range can be made symmetric below.
				float maxMACDCandidate;
				MacdIndicator.Macd macd = curMarketData
						.getMacd(indicatorsCnt);
				maxMACDCandidate = Math.max(Math.max(Math.abs(macd.macd),
						Math.abs(macd.signal)), Math.abs(macd.histogram));

				if (maxMACD < maxMACDCandidate) {
					maxMACD = maxMACDCandidate;
				}

				// ROCMomentum calculation
				float maxROCMomentumCandidate;
				// ROC momentum limits start from 0 after the reset, so its range includes zero.
				ROCMomentumIndicator.ROCMomentum rocMomentum = curMarketData
						.getROCMomentum(indicatorsCnt);
				maxROCMomentumCandidate = rocMomentum.ROCMomentum;

				if (maxROCMomentum < maxROCMomentumCandidate) {
					maxROCMomentum = maxROCMomentumCandidate;
				}
				if (minROCMomentum > maxROCMomentumCandidate) {
					minROCMomentum = maxROCMomentumCandidate;
				}
			}

			indicatorsCnt++;
		}

		Log.chart(TAG, "Heights: chart height: "
				+ mainChartBounds.getHeight() + " Rsi height: "
				+ topIndicatorBounds.getHeight());

		Log.chart(TAG, "Moving average: Min=" + minMA + " Max=" + maxMA);
		Log.chart(TAG, "Price: Min=" + minPrice + " Max=" + maxPrice);

		// Overlay limits join the price range only when at least one overlay is on; a minMA of 0
		// means none was found.
		if (ChartSettings.getInstance().isUseMa()
				|| ChartSettings.getInstance().isUseBollingerBands()
				|| ChartSettings.getInstance().isUseParabilicSAR()) {
			maxPrice = Math.max(maxPrice, maxMA);
			if (minMA > 0) {
				minPrice = Math.min(minPrice, minMA);
			}
		}

		// Counted against the data range before stretching and label snapping, and kept for the
		// two getters below.
		hiddenOrdersOfBounds = calculateOrdersOutOfBounds(minPrice, maxPrice);

		// Order stretching applies only without indicator panes and only once refreshOrdersScale
		// found a positive order price.
		if (scaleToOrderMax && maxOrdersPrice > 0 && !showIndicators) {
			maxPrice = Math.max(maxPrice, maxOrdersPrice);
		}

		if (scaleToOrderMin && minOrdersPrice > 0 && !showIndicators) {
			minPrice = Math.min(minPrice, minOrdersPrice);
		}

		// Calculating labels for price chart
		calculatePriceLabels();

		// Re-calculate hidden orders
		OrdersOutOfBounds orderedOutOfBounds = calculateOrdersOutOfBounds(
				minPrice, maxPrice);
		// The listener gets the counts against the final, label-snapped range.
		notifyOrdersOutOfBoundsUpdated(orderedOutOfBounds.bottomCount,
				orderedOutOfBounds.upperCount);

		// A flat range would make the scale divide by zero, so it falls back to 0..1.
		if (Math.abs(maxPrice - minPrice) < 0.00001d) {
			minPrice = 0;
			maxPrice = 1;
		}

		// Stretch to device full height using min & max in range
		mainChartScale = mainChartBounds.getHeight()
				/ (maxPrice - minPrice);
		Log.chart(TAG, "chart scale: " + mainChartScale);

		// The pane scales all use the top pane's height; both panes get the same height from
		// defineChartAndIndicatorsSize. MACD gets a symmetric range: a largest magnitude of 0.004
		// gives -0.004..0.004, and 0 gives -1..1; a ROC maximum of 0 likewise becomes 1.
		if (showIndicators) {
			rsiScale = (topIndicatorBounds.getHeight()) / (maxRsi - minRsi);
			stochScale = (topIndicatorBounds.getHeight())
					/ (maxStoch - minStoch);
			maxMACD = (maxMACD == 0) ? 1 : maxMACD;
			minMACD = -maxMACD;
			macdScale = (topIndicatorBounds.getHeight())
					/ (maxMACD - minMACD);
			maxROCMomentum = (maxROCMomentum == 0) ? 1 : maxROCMomentum;
			ROCMomentumScale = (topIndicatorBounds.getHeight())
					/ (maxROCMomentum - minROCMomentum);

			Log.chart(TAG, "Scale: rsi=" + rsiScale + " stoch="
					+ stochScale + " ROCMomentumScale=" + ROCMomentumScale);

			Log.chart(TAG, "Height " + topIndicatorBounds.getHeight()
					+ "Macd scale is : " + macdScale + " Min=" + minMACD
					+ " Max=" + maxMACD);

			Log.chart(TAG, "Height " + topIndicatorBounds.getHeight()
					+ "ROC Momentum scale is : " + ROCMomentumScale + " Min=" + minROCMomentum
					+ " Max=" + maxROCMomentum);
		}
	}

	public int getMinHiddenOrdersOfBounds() {
		return hiddenOrdersOfBounds.bottomCount;
	}

	public int getMaxHiddenOrdersOfBounds() {
		return hiddenOrdersOfBounds.upperCount;
	}

	/**
	 * Builds evenly spaced round labels and widens minPrice and maxPrice to the first and last of
	 * them. Example at density 1 with a 300 px chart, 4 decimals and prices 1.2034..1.2410:
	 * round(300 / 40) = 8 labels, raw step 0.0376 / 7 ≈ 0.00537, rounded by getDiff to 0.0055; the
	 * minimum drops to 218 * 0.0055 = 1.199 and the labels run up to 1.243, the new maximum.
	 */
	private void calculatePriceLabels() {
		float realHeight = mainChartBounds.getHeight();
		int labelsCount = Math.round(realHeight / labelInterval);

		priceLabels.clear();
		// At least four labels; the loop below keeps adding until there are four even after
		// maxPrice is passed.
		labelsCount = Math.max(4, labelsCount);

		float labelDiff = getDiff((Math.abs(maxPrice - minPrice)
				/ (labelsCount - 1)), -decimalPlaces);
		// The int cast truncates toward zero, which floors positive prices to a multiple of the
		// step.
		minPrice = ((int) (minPrice / labelDiff)) * labelDiff;
		priceLabels.add(minPrice);

		float curValue = minPrice;
		do {
			curValue += labelDiff;
			priceLabels.add(curValue);
		} while (priceLabels.size() < 4 || curValue < maxPrice);

		maxPrice = curValue;
	}

	/**
	 * Rounds a raw step up to a tidy value: 10^n if the value is at most that (within 0.00001),
	 * else 2 * 10^n if at most that, else the smallest multiple of 5 * 10^n not below it. Example
	 * with n = -4: 0.00005 gives 0.0001, 0.00015 gives 0.0002, 0.00537 gives 11 * 0.0005 = 0.0055.
	 */
	private float getDiff(float value, int nPower) {
		float ret = 0;

		float val = (float) Math.pow(10.0, nPower);
		if ((value - val) < 0.00001) {
			return val;
		}
		if ((value - 2 * val) < 0.00001) {
			return 2 * val;
		}
		val *= 5;

		ret = (float) (Math.ceil(value / val) * val);

		return ret > 0.00001 ? ret : val;
	}

	private float changeDipToPixels(float dipValue) {
		return deviceDensity * dipValue;
	}

	private void setStartIndex(int startIndex) {
		this.startIndex = (startIndex >= 0) ? startIndex : 0;
	}

	@Override
	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * With a total count of 0 the end becomes -1.
	 */
	private void setEndIndex(int endIndex) {
		this.endIndex = (endIndex <= marketData.getTotalPriceCount() - 1) ? endIndex
				: marketData.getTotalPriceCount() - 1;
	}

	@Override
	public int getEndIndex() {
		return endIndex;
	}

	/**
	 * Loads a full candle list; lists with fewer than two non-empty candles are ignored. A first
	 * load, or a chart holding under two non-empty candles, rebuilds the data and shows the newest
	 * candles; the same period and price type take the incremental path; any other change rebuilds
	 * the data, keeps the streamed price when the price type is unchanged, and moves the cursor to
	 * the newest candle.
	 */
	public void setMarketData(Market market) {
		if (market == null) {
			Log.chart(TAG, "Market shouldn't be null.");
			return;
		}

		Market.PriceList priceList = market.getPriceList();
		int newItemsSize = priceList.size();

		if (market.getNumNonEmptyCandles() < 2) {
			Log.chart(TAG, "Refresh contains less than two non-empty candles");
			return;
		}

		// An endIndex of 0 is the state before any data has been shown.
		if (getEndIndex() == 0 || marketData.getNotEmptyPriceCount() < 2) {
			Log.chart(TAG, "Set market data. Market size "
					+ market.getPriceList().size());
			createMarketData();
			marketData.setMarket(market);

			synchronized (drawer_sync_object) {
				setEndIndex(marketData.getPriceCount() - 1);
				setStartIndex(getEndIndex() - (numberOfCandles - 1));
			}

			cursorPosition = getEndIndex();
			updateMarkers();
			rescale();
			notifyChartScrolled();
			return;
		}

		// Case when any parameters of chart are same with last received market
		if (marketData.getPeriod().equal(market.getPeriod())
				&& marketData.getPriceType().equals(
						market.getMarketPriceType())) {
			Log.chart(TAG, "Periodic refresh happens.");
			// Remembers whether the newest candle is in view, so the window follows new data only
			// in that case.
			boolean lastCurrent = getEndIndex() == marketData.getPriceCount() - 1;
			// Second-to-last stored candle, used as the join point: the item after its match in
			// the new list replaces the current candle, and the items after that are appended.
			MarketDetail latestCandle = marketData.getPrice(marketData
					.getPriceCount() - 2);

			// Find corresponding candle on time line
			int candlePos;
			// Searches from the end of the new list for a non-empty candle with the same
			// timestamp; when none matches, candlePos ends at -1, so the first new item updates
			// the current candle and the rest are appended.
			for (candlePos = newItemsSize - 1; candlePos >= 0; --candlePos) {
				MarketDetail curCandle = priceList.elementAt(candlePos);

				if (curCandle.getIsEmptyCandle()) {
					continue;
				}

				if (latestCandle.getTimeStamp().compareTo(
						curCandle.getTimeStamp()) == 0) {
					break;
				}
			}
			Log.chart(TAG,
					"Original market size : " + marketData.getPriceCount()
							+ " Non-empty candles : "
							+ marketData.getNotEmptyPriceCount());

			// A next item older than the join point means the list is behind the chart, and the
			// whole refresh is dropped.
			if (candlePos + 1 < newItemsSize) {
				// Ignore data older than what is already on the chart
				if (priceList.get(candlePos + 1).getTimeStamp()
						.compareTo(latestCandle.getTimeStamp()) < 0) {
					return;
				}
				marketData.updateCurrentPrice(priceList.get(candlePos + 1));
			}

			// Add new items to market
			for (int i = candlePos + 2; i < newItemsSize; ++i) {
				marketData.addPrice(priceList.elementAt(i));
			}

			Log.chart(TAG, "Refresh happens. Number of candles "
					+ marketData.getPriceCount() + " Non-empty candles : "
					+ marketData.getNotEmptyPriceCount());

			// Stays pinned to the newest candle only when it was in view and design mode is off.
			if (lastCurrent && !designedMode) {
				synchronized (drawer_sync_object) {
					setEndIndex(marketData.getPriceCount() - 1);
					setStartIndex(getEndIndex() - (numberOfCandles - 1));
				}
			}

			updateMarkers();
			refresh();
			notifyChartScrolled();
			return;
		}

		if (!marketData.getPeriod().equal(market.getPeriod())) {
			Log.chart(TAG,
					"User has changed candle period. Old interval: "
							+ marketData.getPeriod() + ", new: "
							+ market.getPeriod());
		}

		boolean samePriceType = marketData.getPriceType().equals(
				market.getMarketPriceType());
		if (!samePriceType) {
			Log.chart(TAG, "User has changed chart price type. Old: "
					+ marketData.getPriceType() + ", new: "
					+ market.getMarketPriceType());
		}

		// Cases when its not possible to make periodic update
		createMarketData();
		// Rebuild path: new data, the window on the newest candles, and the cursor on the last
		// non-empty candle searching backward.
		marketData.setMarket(market);

		synchronized (drawer_sync_object) {
			setEndIndex(marketData.getPriceCount() - 1);
			setStartIndex(getEndIndex() - (numberOfCandles - 1));

			// Set cursor to final candle
			setCursorPosition(getEndIndex());
			// A delta of -1 makes adjustCursorPosition search toward older candles.
			adjustCursorPosition(-1);
		}

		// Update current price
		if (samePriceType && this.currentPrice > 0) {
			// Carries the streamed close over to the rebuilt live candle when the price type is
			// the same.
			marketData.getCurrentPrice().setClose(this.currentPrice);
		}

		updateMarkers();
		rescale();
		notifyChartScrolled();
	}

	/**
	 * Enables the generator and each indicator series listed here on a fresh MarketData;
	 * setMarketData calls it before handing over the market.
	 */
	private void createMarketData() {
		marketData = new MarketData();
		marketData.setGeneratorEnabled(true);
		marketData.setMacdIndicatorEnable(true);
		marketData.setMovingAverageEnable(true);
		marketData.setRsiIndicatorEnable(true);
		marketData.setROCMomentumIndicatorEnable(true);
		marketData.setStochasticIndicatorEnable(true);
		marketData.setBollingersEnable(true);
		marketData.setParabolicSAREnable(true);
	}

	/**
	 * Applies one streamed tick, the first item of the list, to the live candle: close and
	 * timestamp are replaced and high and low widened. When the store is empty the tick becomes
	 * the first candle instead and no redraw is asked.
	 */
	public void updateMarket(Market updateData) {
		Log.chart(TAG, "Update chart");
		Market.PriceList priceList = updateData.getPriceList();
		if (priceList == null) {
			Log.chart(TAG,
					"Market update object is null. Returning from update.");
			return;
		}
		if (priceList.size() == 0) {
			Log.chart(TAG,
					"Market update list is empty. Returning from update.");
			return;
		}

		MarketDetail candle = priceList.elementAt(0);

		if (marketData.getPriceCount() == 0) {
			Log.chart(TAG, "Current price list is empty. Creating chart");


			marketData.addPrice(candle);
			cursorPosition = 0;

			synchronized (drawer_sync_object) {
				setEndIndex(0);
				setStartIndex(0);
			}

			notifyChartScrolled();
			return;
		}

		MarketDetail current = marketData.getCurrentPrice();
		currentPrice = candle.getClose();
		// Flags the price notification for the draw thread; it is posted when the thread next
		// wakes.
		updateCurrent();

		current.setClose(currentPrice);
		current.setTimeStamp(candle.getTimeStamp());

		// Example: a live candle with high 1.2050 and low 1.2000 receiving 1.2060 gets high 1.2060
		// and keeps its low.
		current.setHigh(Math.max(current.getHigh(), currentPrice));
		current.setLow(Math.min(current.getLow(), currentPrice));

		Log.chart(TAG, "Update Price: Open=" + current.getOpen() + " Close =" + current.getClose() +
				" High =" + current.getHigh() + " Low =" + current.getLow() + 
				" Time : " + current.getTimeStamp());
		
		marketData.updateCurrentPrice(current);
		
		// While older candles are in view and the tick lies outside the shown range, only the data
		// changes and nothing is redrawn; otherwise a tick pushing high or low past the range
		// triggers a rescale, and a plain redraw follows.
		if (getEndIndex() < marketData.getPriceCount() - 1
				&& (currentPrice > maxPrice || currentPrice < minPrice)) {
			Log.chart(
					TAG,
					"Update price is not in visible range on screen. Update price in data structure only ");

		} else {
			// if new price is out of created range - rescale
			if (current.getHigh() > maxPrice || current.getLow() < minPrice) {
				Log.chart(
						TAG,
						"Update price is beyond the current max and min. It needs rescaling ");
				rescale();
			}
			refresh();
		}
	}

	/**
	 * Regenerates the time labels in the settings time zone; the first label the generator returns
	 * is disabled before sorting, then visibility and baseLevel are recomputed.
	 */
	private void updateMarkers() {
		markers.clear();
		final SimpleTimeLineGenerator simpleTimeLineGenerator = new SimpleTimeLineGenerator(
				Common.getSettingsTimeZone(context));
		List<TimeMarker> timeMarkers = simpleTimeLineGenerator
				.getTimeLine(marketData);
		markers.addAll(timeMarkers);
		if (markers.size() > 0) {
			markers.get(0).enabled = false;
			Collections.sort(markers, new MarkerComporator());
			updateBaseLevel();
		}
	}

	/**
	 * Drops the listeners and time labels, stops the draw thread and disposes the free chart
	 * objects; order objects are left as they are.
	 */
	public void release() {
		markers.clear();
		priceChangedListener = null;
		chartScrollListener = null;
		orderZoomListener = null;
		releaseDrawThread();
		clearObjects();
	}

	/**
	 * Lower base level first; within a level, newer dates first, since the date comparison is
	 * negated.
	 */
	private class MarkerComporator implements Comparator<TimeMarker> {
		@Override
		public int compare(TimeMarker lhs, TimeMarker rhs) {
			int result = lhs.baseLevel.compareTo(rhs.baseLevel);
			return (result == 0) ? (lhs.date.compareTo(rhs.date)) * (-1)
					: result;
		}
	}

	/**
	 * Places labels greedily in sorted order: a label whose text bounds overlap an already placed
	 * one is hidden, otherwise it is placed and baseLevel becomes its level. As the list is sorted
	 * by level, baseLevel ends at the level of the last label that fit. Disabled labels keep their
	 * previous visibility.
	 */
	private void updateBaseLevel() {
		float step = candlePaddingInPixels + candleWidthInPixels;
		RectBounds bounds = new RectBounds();
		Rect r = new Rect();
		for (TimeMarker marker : markers) {
			if (!marker.enabled) {
				continue;
			}
			ChartUtils.getTextBounds(marker.text, baseMarkerPaint, r, marker.position
					* step, true, 0.15f);
			if (bounds.intersect(r)) {
				marker.visible = false;
			} else {
				marker.visible = true;
				baseLevel = marker.baseLevel;
			}
		}
	}

	private class RectBounds {
		private final ArrayList<Rect> rects = new ArrayList<Rect>();

		/**
		 * Test-and-claim: returns true on overlap with a stored rectangle, otherwise stores a copy
		 * of r and returns false.
		 */
		boolean intersect(Rect r) {
			boolean intersect = false;
			for (Rect test : rects) {
				if (Rect.intersects(test, r)) {
					intersect = true;
					break;
				}
			}
			if (!intersect) {
				rects.add(new Rect(r));
			}
			return intersect;
		}
	}

	/**
	 * Runs on the draw thread: formats the price with the market's decimals, takes the direction
	 * against the live candle's open (1.2010 against an open of 1.2000 gives 1, equal prices give
	 * 0) and posts the callback to the listener's Handler; with no Handler nothing is sent.
	 */
	private void updateCurrentPrice() {
		final ICurrentPriceChanged listener = priceChangedListener;
		final String price = Common.format(currentPrice, decimalPlaces);
		currentPriceDirection = Math.round(Math.signum(currentPrice
				- marketData.getCurrentPrice().getOpen()));
		if (listener != null) {
			Handler handler = listener.getHandler();
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							listener.currentPriceChanged(price,
									currentPriceDirection);
						} catch (Exception e) {
							// listener failures are ignored
						}
					}
				});
			}
		}
	}

	/**
	 * The new thread waits for its first request; Android calls surfaceChanged after this, and its
	 * rescale starts the first frame.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		thread = new DrawnThread(this, holder);
		thread.start();
		Log.chart(TAG, "Surface created, drawning thread started");
	}

	/**
	 * Recomputes what depends on size, in order: layout, controller arrows, slot count, an
	 * optional zoom when there are fewer candles than slots, then the window and cursor, and last
	 * tells the listeners the width and the y where the time strip starts.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		rect = new Rect(0, 0, width, height);

		showIndicators = isPortraitOrientation();
		defineChartAndIndicatorsSize(width, height);
		calculateArrowBounds(width, height);
		calculateNumberOfCandles(mainChartBounds.getWidth());

		if (marketData != null) {
			if (marketData.getPriceCount() > 0
					&& marketData.getPriceCount() < numberOfCandles) {
				// Integer ratio of slots to candles: 32 slots and 10 candles give 3; setZoomEffect
				// caps the result at the default width, so this only widens candles that were
				// narrower than the default.
				int nCandleToFitWidth = numberOfCandles
						/ marketData.getPriceCount();

				// zoom in when there are fewer candles than fit the width
				setZoomEffect(nCandleToFitWidth);
			}

		}
		// Re-anchors on the current end: the start is derived first and clamped at 0, then the end
		// is recomputed from it and clamped to the data.
		synchronized (drawer_sync_object) {
			setStartIndex(getEndIndex() - (numberOfCandles - 1));
			setEndIndex(getStartIndex() + (numberOfCandles - 1));
		}

		adjustCursorPosition(1);
		rescale();

		notifyLayoutUpdated(width, (int) this.mainChartTxtBounds.y1);
		notifyChartScrolled();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseDrawThread();
	}

	/**
	 * Synchronized so that overlapping release calls stop the thread once, the second caller
	 * finding null; waits up to a second for the thread to finish.
	 */
	private synchronized void releaseDrawThread() {
		DrawnThread tmp = thread;
		thread = null;
		if (tmp != null) {
			tmp.stopDrawing();
			try {
				tmp.join(1000);
				Log.chart(TAG, "Drawning thread stopped");
			} catch (InterruptedException e) {
				Log.chart(TAG, "Drawning thread interrupted");
			}
		}
	}

	/**
	 * Splits the bottom strip into arrow cells about cursorControllerArrowWidth wide. The loop
	 * adds arrowCount cells after the first, and the last is trimmed to the surface. Example at
	 * density 1 with width 1090: 27 cells of round(40.37) = 40 px, 28 rectangles in all, the last
	 * cut by 40 * 27 + 40 - 1090 = 30 px so it ends at 1090.
	 */
	private void calculateArrowBounds(int width, int height) {
		int arrowCount = (int) ((width / (float) cursorControllerArrowWidth) + 0.5);
		int arrowWidth = Math.round(width / (float) arrowCount);
		int top = height - cursorControllerHeight;
		arrowBounds.clear();

		Rect rect = new Rect(0, top, arrowWidth, height);
		arrowBounds.add(rect);

		// Seeds the drawable's bounds so drawCursor can read the strip's top and bottom before the
		// controller is first painted.
		arrows.setBounds(rect);
		for (int i = 0; i < arrowCount; i++) {
			rect = new Rect(rect);
			rect.offset(arrowWidth, 0);
			if (i == arrowCount - 1) {
				float excessWidth = rect.width() * arrowBounds.size()
						+ rect.width() - width;
				if (excessWidth > 0) {
					rect.right -= (int) excessWidth;
				}
			}
			arrowBounds.add(rect);
		}
	}

	/**
	 * Counts from startIndex to the end of the data, not to endIndex; 0 when there is no data.
	 */
	public int getVisibleBarsCount() {
		int visibleBarsCount = (marketData != null) ? marketData
				.getPriceCount() - getStartIndex() : 0;
		return (visibleBarsCount > 0) ? visibleBarsCount : 0;
	}

	public int getCursorPosition() {
		return cursorPosition;
	}

	/**
	 * Moves the cursor and scrolls the window just enough to contain it, aligning the window's
	 * start or end with the cursor, then snaps off empty candles in the movement direction.
	 */
	public void setCursorPosition(int newPos) {
		synchronized (drawer_sync_object) {
			int deltaX = newPos - cursorPosition;
			cursorPosition = newPos;

			if (newPos < getStartIndex()) {
				// Scroll to right
				setStartIndex(cursorPosition);
				setEndIndex(getStartIndex() + (numberOfCandles - 1));
			} else if (cursorPosition > getEndIndex()) {
				// Scroll to left
				setEndIndex(cursorPosition);
				setStartIndex(getEndIndex() - (numberOfCandles - 1));
			}

			adjustCursorPosition(deltaX);
		}

		rescale();
		notifyChartScrolled();
	}

	public void setChartPeriodText(String text) {
		chartPeriodText = text;
	}


	private ApiMarketInformationDTO info;
	private int decimalPlaces;

	/**
	 * decimalPlaces drives price formatting and the label step; a non-numeric value makes parseInt
	 * throw before anything is stored.
	 */
	public void setMarketInformationDTO(ApiMarketInformationDTO marketInfo) {
		this.decimalPlaces = Integer.parseInt(marketInfo.getPriceDecimalPlaces());
		this.info = marketInfo;
	}

	public ApiMarketInformationDTO getMarketInformationDTO() {
		return info;
	}

	/**
	 * Redraws only when the mode actually changes.
	 */
	public void setCursorMovingMode(boolean moving) {
		if (moving != this.cursorMoving) {
			this.cursorMoving = moving;
			refresh();
		}
	}

	public boolean isCursorMoving() {
		return this.cursorMoving;
	}

	public int getCursorControllerHeight() {
		return this.cursorControllerHeight;
	}

	/**
	 * Normalizes the name, turning unknown values into "Off", and replaces the pane drawer; an
	 * empty or unchanged value is ignored. Layout is not redone here; defineChartAndIndicatorsSize
	 * reads the types from ChartSettings when it next runs.
	 */
	public void setTopIndicatorType(String indicatorType) {
		if (TextUtils.isEmpty(indicatorType)
				|| indicatorType.equals(topIndicatorType)) {
			return;
		}

		if ("STOCH".equals(indicatorType)) {
			topIndicatorType = "STOCH";
		} else if ("MACD".equals(indicatorType)) {
			topIndicatorType = "MACD";
		} else if ("ROC Momentum".equals(indicatorType)) {
			topIndicatorType = "ROC Momentum";
		} else if ("RSI".equals(indicatorType)) {
			topIndicatorType = "RSI";
		} else {
			topIndicatorType = "Off";
		}
		topIndicatorDrawer = createIndicatorDrawer(topIndicatorType);
	}

	/**
	 * Same as the top setter, but "trade_buttons" is accepted as well.
	 */
	public void setBottomIndicatorType(String indicatorType) {
		if (TextUtils.isEmpty(indicatorType)
				|| indicatorType.equals(bottomIndicatorType)) {
			return;
		}

		if ("STOCH".equals(indicatorType)) {
			bottomIndicatorType = "STOCH";
		} else if ("MACD".equals(indicatorType)) {
			bottomIndicatorType = "MACD";
		} else if ("ROC Momentum".equals(indicatorType)) {
			bottomIndicatorType = "ROC Momentum";
		} else if ("trade_buttons".equals(indicatorType)) {
			bottomIndicatorType = "trade_buttons";
		} else if ("RSI".equals(indicatorType)) {
			bottomIndicatorType = "RSI";
		} else {
			bottomIndicatorType = "Off";
		}
		bottomIndicatorDrawer = createIndicatorDrawer(bottomIndicatorType);
	}

	/**
	 * Slot offset from the window start, less candleMiddleInPixels from the base class.
	 */
	@Override
	public float translateIndexToScreen(int index) {
		return (index - getStartIndex())
				* (candlePaddingInPixels + candleWidthInPixels)
				- candleMiddleInPixels;
	}

	@Override
	public float translateValueToScreen(float value) {
		return mainChartBounds.getHeight()
				- (value - minPrice) * mainChartScale
				+ mainChartBounds.getY1();
	}

	/**
	 * Rounds to the nearest slot from the window start and caps at the total candle count, one
	 * past the last index.
	 */
	@Override
	public int translateScreenToIndex(float xIndex) {
		int index = getStartIndex()
				+ Math.round(xIndex
						/ (candlePaddingInPixels + candleWidthInPixels));
		if (marketData != null
				&& marketData.getTotalPriceCount() < index) {
			return marketData.getTotalPriceCount();
		}

		return index;
	}

	/**
	 * Inverse of translateValueToScreen; a scale of 0 before the first rescale is replaced by 1 to
	 * avoid dividing by zero.
	 */
	@Override
	public float translateScreenToValue(float value) {
		float scale = mainChartScale != 0.0f ? mainChartScale : 1.0f;
		return ((mainChartBounds.getHeight() - value + mainChartBounds.getY1()) / scale)
				+ minPrice;
	}

	@Override
	public MarketDetail getPrice(int index) {
		if (marketData == null || index < 0
				|| index >= marketData.getTotalPriceCount()) {
			return null;
		}

		return marketData.getPrice(index);
	}

	@Override
	public float getDensity() {
		return deviceDensity;
	}

	@Override
	public String formatValue(float value) {
		return Common.roundPrice(value, decimalPlaces);
	}

	/**
	 * Full surface, less the 2 px the cursor line also leaves free at the bottom.
	 */
	@Override
	public RectF getWindowBounds() {
		return new RectF(0, 0, rect.width(), rect.height() - 2);
	}

	/**
	 * Start time of the candle, or -1 for an index outside the data.
	 */
	@Override
	public long getDateFromIndex(int index) {
		if (marketData == null || index < 0
				|| index >= marketData.getTotalPriceCount()) {
			return -1;
		}

		return marketData.getPrice(index).getTimeStamp().getTime();
	}

	/**
	 * Returns i when candle i starts at or before the date and candle i + 1 after it; a date in no
	 * such span gives the total count, and fewer than two candles give -1.
	 */
	@Override
	public int getIndexFromDate(long date) {

		if (marketData != null && marketData.getTotalPriceCount() > 1) {

			for (int i = 0; i < marketData.getTotalPriceCount() - 1; i++) {

				long indexDate = marketData.getPrice(i).getTimeStamp()
						.getTime();
				long nextIndexDate = marketData.getPrice(i + 1).getTimeStamp()
						.getTime();
				if (date >= indexDate && date < nextIndexDate) {
					return i;
				}
			}
			return marketData.getTotalPriceCount();
		}

		return -1;
	}

	/**
	 * Fewer than two candles give -1, and a date in no searched span gives the total count.
	 */
	@Override
	public int getNearestRealIndexFromDate(long date) {
		if (marketData != null && marketData.getTotalPriceCount() > 1) {

			for (int i = 0; i < marketData.getTotalPriceCount() - 2; i++) {

				long indexDate = marketData.getPrice(i).getTimeStamp()
						.getTime();
				long nextIndexDate = marketData.getPrice(i + 1).getTimeStamp()
						.getTime();

				if (date >= indexDate && date < nextIndexDate) {

					long deltaSpaceBefore = date - indexDate;
					long deltaSpaceAfter = nextIndexDate - date;

					if (deltaSpaceBefore < deltaSpaceAfter) {
						return ++i;
					} else {
						return i + 2;
					}
				}
			}
			return marketData.getTotalPriceCount();
		}

		return -1;
	}

	public Bounds getTopIndicatorBounds() {
		return topIndicatorBounds;
	}

	public Bounds getTopIndicatorTxtBounds() {
		return topIndicatorTxtBounds;
	}

	/**
	 * Creates the object with an adapter whose window is the main chart area and stores it by id,
	 * replacing any entry with the same id.
	 */
	public ActiveChartObject attachObject(String id, int type) {
		ActiveChartObject object = ChartObjectCreater.createObject(type, id,
				new ChartSectionsBoundAdapter());

		objects.put(id, object);
		return object;
	}

	public void removeObject(String id) {
		ActiveChartObject object = objects.remove(id);
		if (object != null) {
			object.dispose();
		}
	}

	/**
	 * Disposes each object before emptying the map.
	 */
	public void clearObjects() {
		for (ActiveChartObject object : objects.values()) {
			object.dispose();
		}
		objects.clear();
	}

	public boolean existObject(String id) {
		return objects.containsKey(id);
	}

	public ActiveChartObject findObject(String id) {
		return objects.get(id);
	}

	/**
	 * Recomputes the layout from the current surface, then returns one help page over the chart
	 * and, in portrait, a second over the cursor controller strip.
	 */
	public List<InfoOverlayData> getInfoOverlayData() {
		defineChartAndIndicatorsSize(rect.width(), rect.height());

		List<InfoOverlayData> list = new ArrayList<InfoOverlayData>(2);
		int page1Height = showIndicators ? rect.height()
				- cursorControllerHeight : rect.height();
		list.add(new InfoOverlayData(new RectF(0, 0, rect.width(), page1Height),
				showIndicators ? R.layout.section_chart_help_dlg_portrait_page1
						: R.layout.section_chart_help_dlg_landscape_page1));

		if (showIndicators) {
			list.add(new InfoOverlayData(new RectF(0, page1Height, rect
					.width(), rect.height()),
					R.layout.section_chart_help_dlg_portrait_page2));
		}

		return list;
	}
	
	/**
	 * Replaces the positions (type 0) with objects built from dtos, disposing the old ones and
	 * keeping orders, rebuilds the amalgamated position from the same list, re-sorts, refreshes
	 * the order price range and requests a rescale. A null list changes nothing.
	 */
	public void addPositions(List<ApiTradeOrderDTO> dtos,boolean showShortLabel) {
		if (dtos == null) {
			return;
		}

		// With associated orders allowed, each position is checked by isTradeEnabled and the
		// objects are built with asList false; otherwise trading stays enabled and asList is true.
		final boolean validateDependantOrders = Controller.getInstance()
				.isAssociatedOrdersAllowed();
		final boolean asList = !validateDependantOrders;
		boolean enableTrading = true;

		List<ActiveOrderChartObject> newPositions = new ArrayList<ActiveOrderChartObject>(
				dtos.size());
		for (ApiTradeOrderDTO dto : dtos) {

			if (validateDependantOrders) {
				enableTrading = isTradeEnabled(dtos, dto);
			}

			ActiveOrderChartObject order = ActiveOrderChartObject
					.getActiveOrderObjectFromPosition(this, context, dto, info, asList,
							enableTrading);
			order.drawShortLabel(showShortLabel);
			newPositions.add(order);
		}

		synchronized (orderObjects) {
			List<ActiveOrderChartObject> others = new ArrayList<ActiveOrderChartObject>();
			for (ActiveOrderChartObject object : orderObjects) {
				object.drawShortLabel(showShortLabel);
				// type 0 is a position; keep everything else
				if (object.getType() != 0) {
					others.add(object);
				} else {
					object.dispose();
				}
			}
			orderObjects.clear();
			orderObjects.addAll(newPositions);
			orderObjects.addAll(others);
			// Stays -1 when the market information is null or its decimals do not parse, marking
			// unknown decimals for the adapter DTOs.
			int decimalPlaces = -1;

			try {
				decimalPlaces = Integer.valueOf(info.getPriceDecimalPlaces());
			} catch (Exception e) {
				// do nothing - will be -1 if not set, which shows we have no
				// information on market
			}

			// update decimal places for positions
			OpenPositionsAdapterAmalgamatedDTO amalgamtedDTO = null;

			// All positions are folded into one aggregated DTO; an empty list disposes the
			// previous aggregated object instead.
			for (ApiTradeOrderDTO tradeOrderDto : dtos) {

				final OpenPositionsAdapterDTO openPositionsAdapterDto = new OpenPositionsAdapterDTO(
						tradeOrderDto);
				openPositionsAdapterDto.setPriceDecimalPlaces(decimalPlaces);

				// position DTO
				if (amalgamtedDTO == null) {
					amalgamtedDTO = new OpenPositionsAdapterAmalgamatedDTO(
							openPositionsAdapterDto);
				} else {
					amalgamtedDTO.addPosition(openPositionsAdapterDto);
				}
			}

			if (amalgamtedDTO != null) {
				amalgamatedPosChartObject = ActiveOrderChartObject
						.getActiveOrderObjectFromPosition(this, context,
								amalgamtedDTO, info, asList, true);
				amalgamatedPosChartObject.drawShortLabel(showShortLabel);
			} else if (amalgamatedPosChartObject != null) {
				amalgamatedPosChartObject.dispose();
				amalgamatedPosChartObject = null;
			}

			Collections.sort(orderObjects, new OrderObjectComparator());
		}

		// The order price range is refreshed before the rescale, which reads it.
		refreshOrdersScale();
		rescale();
	}

	/**
	 * Checks whether trading is enabled for the position.
	 * 
	 * @param chartOrders list of positions to check on
	 * @param dto position to check
	 * @return false if an older position exists on the same market
	 */
	private boolean isTradeEnabled(List<ApiTradeOrderDTO> chartOrders,
			ApiTradeOrderDTO dto) {
		// Example: positions 5 and 9 on the same market give true for 5 and false for 9, since 9
		// has the higher id; a position alone on its market gets true, as comparing with itself
		// never fails.
		if (dto == null) {
			return false;
		}
		
		if (Controller.getInstance().isAssociatedOrdersAllowed()) {
			for (int i = 0; i < chartOrders.size(); i++) {
				final ApiTradeOrderDTO chartOrder = chartOrders.get(i);
				if (dto.getMarketId() == chartOrder.getMarketId()) {
							if (dto.getOrderId() > chartOrder.getOrderId()){
								return false;
							}

				}
			}
		}

		return true;
	}

    /**
     * Replaces the non-position objects with ones built from dtos, disposing the old ones and
     * keeping positions; one DTO may yield several objects.
     */
    public void addOrders(List<ApiStopLimitOrderDTO> dtos, boolean showShortLabel) {
    	if (dtos == null) {
			return;
		}

		List<ActiveOrderChartObject> newOrders = new ArrayList<ActiveOrderChartObject>(
				orderObjects.size());
		for (ApiStopLimitOrderDTO dto : dtos) {
			List<ActiveOrderChartObject> objs = ActiveOrderChartObject
					.getActiveOrderObjectFromOrder(this, context, dto, info, showShortLabel);
			newOrders.addAll(objs);
		}

		synchronized (orderObjects) {
			List<ActiveOrderChartObject> others = new ArrayList<ActiveOrderChartObject>();
			for (ActiveOrderChartObject object : orderObjects) {
				object.drawShortLabel(showShortLabel);
				// keep positions (type 0), replace the rest
				if (object.getType() != 0) {
					object.dispose();
				} else {
					others.add(object);
				}
			}

			orderObjects.clear();
			orderObjects.addAll(newOrders);
			orderObjects.addAll(others);
			Collections.sort(orderObjects, new OrderObjectComparator());
		}

		refreshOrdersScale();
		rescale();
	}

	/**
	 * Forwards margin data only to position objects.
	 */
	public void updateTradeMargin(TradeMarginDTO dto) {
		synchronized (orderObjects) {
			for (ActiveOrderChartObject object : orderObjects) {
				if (object instanceof PositionChartObject) {
					((PositionChartObject) object).updateTradeMargin(dto);
				}
			}
		}
	}

	public void marketUpdated(StreamingPriceDTO dto) {
		synchronized (orderObjects) {
			for (ActiveOrderChartObject object : orderObjects) {
				if (object instanceof PositionChartObject) {
					((PositionChartObject) object).marketUpdated(dto);
				}
			}
		}
	}

	/**
	 * Hit test on label bounds, scanning the sorted list backwards so the object drawn last, on
	 * top, wins.
	 */
	public ActiveOrderChartObject getActiveOrderChartObject(float x, float y) {
		
		ChartSettings settings = ChartSettings.getInstance();
		List<ActiveOrderChartObject> filteredOrderObjects = getOrdersObjectForCurrentSettings(settings);
		
		synchronized (orderObjects) {
			for (int i = filteredOrderObjects.size() - 1; i >= 0; i--) {
				ActiveOrderChartObject object = filteredOrderObjects
						.get(i);
				// Hide order if it should be hidden

				if ((object.getType() == 0 && !settings
						.isShowPositions()) || (object.getType() != 0 && !settings
						.isShowOrders())) {

					continue;
				}


				RectF bounds = object.getLabelBounds();
				if (bounds.contains(x, y)) {
					return object;
				}

			}
		}
		return null;
	}

	/**
	 * Fades the orders not related to the selection: the selected id, its OCO partner and the
	 * order whose OCO is the selected one are excluded, as are orders whose OCO order is excluded
	 * and stop/limit orders whose parent is excluded. Objects without an order DTO are left
	 * unchanged, and with excludedId -1 the amalgamated position is skipped too.
	 */
	public void fadeActiveOrderChartObjects(int excludedId) {
		HashSet<Integer> exluded = new HashSet<Integer>(2);
		exluded.add(excludedId);
		int linkedOcoId = getLinkedOcoOrderId(excludedId);
		if (linkedOcoId >= 0) {
			exluded.add(linkedOcoId);
		}
		int parentId = getParentOrderIdForOcoOrder(excludedId);
		if (parentId >= 0) {
			exluded.add(parentId);
		}
		synchronized (orderObjects) {
			for (int i = 0; i < orderObjects.size(); i++) {
				ActiveOrderChartObject object = orderObjects.get(i);
				ApiOrderDTO order = object.getOrder();

				if ((object instanceof PositionChartObject)
                        && (((PositionChartObject)object).isAmalgamated())
						&& excludedId == -1) {
					continue;
				}
				if (order != null) {
					if (!exluded.contains(order.getOrderId())) {
						if (order.getOcoOrder() == null
								|| !exluded.contains(order.getOcoOrder()
										.getOrderId())) {
							if (order instanceof ApiStopLimitOrderDTO) {
								ApiStopLimitOrderDTO stopOrder = (ApiStopLimitOrderDTO) order;
								int parentOrderId = -1;
								if (!TextUtils.isEmpty(stopOrder
										.getParentOrderId())) {
									try {
										parentOrderId = Integer
												.parseInt(stopOrder
														.getParentOrderId());
									} catch (NumberFormatException e) {
										parentOrderId = -1;
									}
									if (exluded.contains(parentOrderId)) {
										continue;
									}
								}
							}

							object.fade(true);
						}
					}
				}
			}
		}

		refresh();
	}

	/**
	 * OCO partner id of a stop/limit order, or -1.
	 */
	private int getLinkedOcoOrderId(int orderId) {
		synchronized (orderObjects) {
			for (int i = 0; i < orderObjects.size(); i++) {
				ActiveOrderChartObject object = orderObjects.get(i);
				ApiOrderDTO order = object.getOrder();
				if (order == null) {
					continue;
				}
				if (order.getOrderId() == orderId
						&& order instanceof ApiStopLimitOrderDTO
						&& order.getOcoOrder() != null) {
					return order.getOcoOrder().getOrderId();
				}
			}
		}

		return -1;
	}

	public void unfadeActiveOrderChartObjects() {
		synchronized (orderObjects) {
			for (int i = 0; i < orderObjects.size(); i++) {
				ActiveOrderChartObject object = orderObjects.get(i);
				object.fade(false);
			}
		}

		refresh();
	}

	/**
	 * Lowest and highest price among the orders current settings show; both stay -1 when there are
	 * none, and calculateIndicatorsScale ignores non-positive values.
	 */
	private void refreshOrdersScale() {

		ChartSettings settings = ChartSettings.getInstance();

		synchronized (orderObjects) {
			minOrdersPrice = maxOrdersPrice = -1;
			for (ActiveOrderChartObject object : orderObjects) {

				if ((object.getType() == 0 && !settings
						.isShowPositions())
						|| (object.getType() != 0 && !settings
								.isShowOrders())) {
					continue;
				}

				if (minOrdersPrice < 0 || object.getPrice() < minOrdersPrice) {
					minOrdersPrice = object.getPrice();
				}

				if (object.getPrice() > maxOrdersPrice) {
					maxOrdersPrice = object.getPrice();
				}
			}
		}
	}

	/**
	 * Counts shown orders strictly below and above the given range.
	 */
	private OrdersOutOfBounds calculateOrdersOutOfBounds(float minPrice,
			float maxPrice) {
		ChartSettings settings = ChartSettings.getInstance();

		List<ActiveOrderChartObject> filteredOrderObjects = getOrdersObjectForCurrentSettings(settings);

		int lowerCount = 0;
		int higherCount = 0;
		synchronized (orderObjects) {
			for (ActiveOrderChartObject object : filteredOrderObjects) {

				// Hide order if it should be hidden
				if ((object.getType() == 0 && !settings
						.isShowPositions())
						|| (object.getType() != 0 && !settings
								.isShowOrders())) {
					continue;
				}

				if (object.getPrice() < minPrice) {
					lowerCount++;
				}

				if (object.getPrice() > maxPrice) {
					higherCount++;
				}
			}
		}

		return new OrdersOutOfBounds(lowerCount, higherCount);
	}

	/**
	 * getHandler picks the thread that receives currentPriceChanged; a null Handler suppresses the
	 * callback.
	 */
	public interface ICurrentPriceChanged {
		void currentPriceChanged(String price, int status);

		void movingAverageChanged(MarketDetail candle,
				MovingAverage.MovingAvg ma);

		void bollingerBandsChanged(BollingerBands.Bollingers bollingers);

		Handler getHandler();
	}

	/**
	 * Single drawing loop: a request sets flags and releases a permit; the loop draws while
	 * needRedraw is set and otherwise blocks on the semaphore. Extra permits from several requests
	 * only cost an extra pass that finds nothing to do and waits again.
	 */
	private class DrawnThread extends Thread {
		/**
		 * One initial permit, so the first acquire returns at once and the loop checks its flags
		 * once before sleeping.
		 */
		private final Semaphore mSemaphore = new Semaphore(1);
		/**
		 * Plain lock object: it guards the flags and createChart, and createChartImage takes it to
		 * avoid drawing at the same time.
		 */
		private final Object draw_sync = new ObjectPoint();
		private boolean running = true;
		private final ChartCandleStick chart;
		private final SurfaceHolder holder;

		private boolean needRedraw = false;
		private boolean needRescale = false;
		private boolean updateCurrent = false;

		DrawnThread(ChartCandleStick chart, SurfaceHolder holder) {
			super("ChartDrawning");
			this.chart = chart;
			this.holder = holder;
		}

		void stopDrawing() {
			running = false;
			mSemaphore.release();
		}

		/**
		 * Taking draw_sync makes a request made during a frame wait until the frame has cleared
		 * its flags, so the request is not lost.
		 */
		void redraw() {
			synchronized (draw_sync) {
				needRedraw = true;
				mSemaphore.release();
			}
		}

		/**
		 * Releases no permit; the flag is seen on the next wake.
		 */
		void updateCurrent() {
			updateCurrent = true;
		}

		void rescale() {
			synchronized (draw_sync) {
				needRedraw = true;
				needRescale = true;
				mSemaphore.release();
			}
		}

		/**
		 * While the chart counts as not created, each redraw also re-posts the current price.
		 */
		boolean isForcePriceUpdate() {
			return currentPrice > 0 && needRedraw && !chart.isChartAlreadyCreated();
		}

		@Override
		public void run() {
			Canvas c;
			while (!interrupted() && running) {
				c = null;
				try {
					if (updateCurrent || isForcePriceUpdate()) {
						ChartCandleStick.this.updateCurrentPrice();
						updateCurrent = false;
					}
					if (needRedraw) {
						Log.e(TAG, "draw draw draw");
						// An invalid surface ends the loop; a new thread starts only in
						// surfaceCreated.
						if (holder.getSurface() != null && holder.getSurface().isValid()) {
							c = holder.lockCanvas();
							// Draws and clears the flags in one block under draw_sync, so requests
							// arriving during the frame land after the clearing.
							synchronized (draw_sync) {
								chart.createChart(c, rect, showIndicators, needRescale);
								needRedraw = false;
								needRescale = false;
								resetOrders = false;
							}
						} else {
							Log.chart(TAG, "Can't lock canvas for drawning. Surface is not valid.");
							running = false;
						}
					} else {
						mSemaphore.acquire();
					}
				} catch (Exception e) {
					StringBuilder sb = new StringBuilder(
							"Something wrong while drawning chart: ");
					if (e.getMessage() == null) {
						sb.append("unknown error");
					} else {
						sb.append(e.getMessage());
					}
					Log.chart(TAG, sb.toString());
				} finally {
					// The canvas is posted even when drawing threw, so the surface is not left
					// locked.
					if (c != null) {
						holder.unlockCanvasAndPost(c);
					}
				}
			}
		}
	}

	/**
	 * Finds the order whose OCO order has the given id and returns that order's own id, or -1.
	 */
	@Override
	public int getParentOrderIdForOcoOrder(int ocoOrderId) {
		synchronized (orderObjects) {
			for (int i = 0; i < orderObjects.size(); i++) {
				ActiveOrderChartObject object = orderObjects.get(i);
				if (object.getOrder() != null
						&& object.getOrder().getOcoOrder() != null) {
					if (object.getOrder().getOcoOrder().getOrderId() == ocoOrderId) {
						return object.getOrder().getOrderId();
					}
				}
			}
		}
		return -1;
	}

	@Override
	public ApiOrderDTO findOrder(int orderOrTradeOrderId) {
		synchronized (orderObjects) {
			for (int i = 0; i < orderObjects.size(); i++) {
				ActiveOrderChartObject object = orderObjects.get(i);
				if (object.getOrder() != null && object.getOrder().getOrderId() == orderOrTradeOrderId) {
					return object.getOrder();
				}
			}
		}
		return null;
	}

	/**
	 * Delegates to the chart, except that getWindowBounds reports the main chart area rather than
	 * the whole surface.
	 */
	private class ChartSectionsBoundAdapter implements IChartWindow {
		@Override
		public float translateIndexToScreen(int index) {
			return ChartCandleStick.this.translateIndexToScreen(index);
		}

		@Override
		public float translateValueToScreen(float value) {
			return ChartCandleStick.this.translateValueToScreen(value);
		}

		@Override
		public int translateScreenToIndex(float xIndex) {
			return ChartCandleStick.this.translateScreenToIndex(xIndex);
		}

		@Override
		public float translateScreenToValue(float value) {
			return ChartCandleStick.this.translateScreenToValue(value);
		}

		@Override
		public MarketDetail getPrice(int index) {
			return ChartCandleStick.this.getPrice(index);
		}

		@Override
		public MarketDetail getCurrentPrice() {
			return ChartCandleStick.this.getCurrentPrice();
		}

		@Override
		public int getStartIndex() {
			return ChartCandleStick.this.getStartIndex();
		}

		@Override
		public int getEndIndex() {
			return ChartCandleStick.this.getEndIndex();
		}

		@Override
		public float getDensity() {
			return ChartCandleStick.this.getDensity();
		}

		@Override
		public String formatValue(float value) {
			return ChartCandleStick.this.formatValue(value);
		}

		@Override
		public RectF getWindowBounds() {
			return new RectF(mainChartBounds.x1, mainChartBounds.y1,
					mainChartBounds.x2, mainChartBounds.y2);
		}

		@Override
		public long getDateFromIndex(int index) {
			return ChartCandleStick.this.getDateFromIndex(index);
		}

		@Override
		public int getIndexFromDate(long date) {
			return ChartCandleStick.this.getIndexFromDate(date);
		}

		@Override
		public int getNearestRealIndexFromDate(long date) {
			return ChartCandleStick.this.getNearestRealIndexFromDate(date);
		}
	}

	private class OrdersOutOfBounds {
		final int bottomCount;
		final int upperCount;

		OrdersOutOfBounds(int bottomCount, int upperCount) {
			this.bottomCount = bottomCount;
			this.upperCount = upperCount;
		}
	}

	private void notifyLayoutUpdated(int chartWidth, int ordersBottomOffset) {
		IOrderControlsListener listener = orderZoomListener;
		if (listener != null) {
			listener.layoutUpdate(chartWidth, ordersBottomOffset);
		}
	}

	private void notifyOrdersOutOfBoundsUpdated(int countOfOrdersToTheBottom,
			int countOfOrdersToTheUpper) {
		IOrderControlsListener listener = orderZoomListener;
		if (listener != null) {
			listener.ordersOutOfBounds(countOfOrdersToTheBottom,
					countOfOrdersToTheUpper);
		}
	}

	private void notifyOrdersNeedScrolling(boolean leftscroll,
			boolean rightscroll) {
		IOrderControlsListener listener = orderZoomListener;
		if (listener != null) {

			listener.ordersOutOfScroll(leftscroll, rightscroll);
		}
	}


	/**
	 * In amalgamated mode, the single aggregated object replaces the individual positions. Orders
	 * are included only if settings show them. Otherwise the list is unfiltered, and callers apply
	 * the show flags.
	 * The list is built under the orderObjects lock, so every caller gets a whole copy.
	 */
	private List<ActiveOrderChartObject> getOrdersObjectForCurrentSettings(
			ChartSettings settings) {
		List<ActiveOrderChartObject> filteredOrderObjects = new ArrayList<ActiveOrderChartObject>();
		
		synchronized (orderObjects) {
			if (settings.isShowAmalgamatedPosition()) {

				if (amalgamatedPosChartObject != null) {
				filteredOrderObjects.add( amalgamatedPosChartObject); 
				}
				for (ActiveOrderChartObject order : orderObjects) {
					if (order.getType() != 0
							&& settings.isShowOrders()) {
						filteredOrderObjects.add(order);
					}
				}
				// The aggregated position is sorted in among the orders by type and price.
				Collections.sort(filteredOrderObjects, new OrderObjectComparator());
			} else {
				filteredOrderObjects.addAll(orderObjects);
			}
		}
		
		return filteredOrderObjects;
	}

	/**
	 * Ascending type, then ascending price.
	 */
	private class OrderObjectComparator implements
			Comparator<ActiveOrderChartObject> {

		@Override
		public int compare(ActiveOrderChartObject lhs, ActiveOrderChartObject rhs) {

			if (lhs.getType() > rhs.getType()) {
				return 1;
			} else if (lhs.getType() < rhs.getType()) {
				return -1;
			} else {
				return Float.compare(lhs.getPrice(), rhs.getPrice());
			}

		}
	}

	/**
	 * Sets the short-label flag on the objects without requesting a redraw.
	 */
	public void updateActiveOrderChartObjects(boolean showShortLabel) {
		if (orderObjects != null) {
			for (ActiveOrderChartObject activeOrderChartObject : orderObjects) {
				activeOrderChartObject.drawShortLabel(showShortLabel);
			}
		}
		if (amalgamatedPosChartObject != null) {
			amalgamatedPosChartObject.drawShortLabel(showShortLabel);
		}
	}


}
