/*
 * Renders a compact price chart by having a ChartCandleStickMini draw into an off-screen bitmap,
 * which is then copied onto the view's canvas. Caption, padding, decimal places, border flag,
 * style and orders are held in fields so they can be reapplied to a chart built by newCandleStick
 * (on init and on every setMarket) or handed in through setChartCandleStick. A long press finds
 * the nearest enclosing list or recycler view and highlights the mini charts inside it. It then
 * shows an arc menu of the other chart types, and the chosen type is stored in the Controller
 * singleton.
 */
package com.garvatix.ifx.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;

import androidx.annotation.AttrRes;
import androidx.recyclerview.widget.RecyclerView;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.chart.Market;
import com.garvatix.chart.MarketDetail;
import com.garvatix.chart.objects.ActiveOrderChartObject;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.adapter.MiniChartHelper;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.AppAnalyzer.GroupKey;
import com.garvatix.ifx.util.ArcContextMenu;
import com.garvatix.ifx.util.ArcContextMenu.ArcHighlightRect;
import com.garvatix.ifx.util.ArcContextMenu.ArcMenuItem;

import java.util.ArrayList;
import java.util.List;

public class MiniChartView extends View
        implements ArcContextMenu.OnArcMenuItemSelectListener {

    /**
     * Called at the end of every onDraw, after the buffer has been copied to the screen canvas and
     * the canvas restored.
     */
    public interface DrawListener {
        public void onDraw();
    }

    private DrawListener drawListener = null;

    /**
     * Used for top or bottom chart padding while the matching field is still negative.
     */
    private static final int     DEFAULT_PADDING = 100;
    private int                                              marketId          = 0;
    private Context                                          context;
    private ChartCandleStickMini                             chartCandleStick;
    /**
     * -1 means unset; the setters only store the value, which reaches the chart at the next
     * newCandleStick, not the current chart.
     */
    private int paddingTop         = -1;
    private int paddingBottom      = -1;
    /**
     * Resource id read from the first MiniChart styleable attribute, or -1 when no attributes are
     * given.
     */
    private int                                              mStickStyle       = -1;
    /**
     * Reused between draws and rebuilt only when missing, recycled or of the wrong size; released
     * on detach and in destroyDrawingCache.
     */
    private Bitmap                                           mBuffer;
    private final Canvas                                     tempCanvas        = new Canvas();
    /**
     * Kept here so orders survive a chart being rebuilt or replaced.
     */
    private final List<ActiveOrderChartObject>               orders            = new ArrayList<ActiveOrderChartObject>();
    private String                                           caption;
    private boolean isDrawBorder       = false;
    private int                                              chartType         = 1;
    /**
     * -1 leaves the chart's own decimal places untouched.
     */
    private int                                              priceDecimalPlaces = -1;
    private OnSizeChangeListener                             mOnSizeChangeListener;

    public MiniChartView(Context context) {
        super(context);
        init(context, null);
    }

    public MiniChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MiniChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setOnSizeChangeListener(OnSizeChangeListener sizeChangeListener) {
        mOnSizeChangeListener = sizeChangeListener;
    }

    public void setCaption(String caption) {
        this.caption = caption;
        if (chartCandleStick != null) {
            chartCandleStick.setCaption(caption);
        }
    }

    public void setDrawListener(DrawListener listener) {
        this.drawListener = listener;
    }


    /**
     * Set up the view
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        // Taken from the Controller, so a new view starts with the type last stored there by the
        // arc menu.
        chartType = Controller.getInstance().getMiniChartType();

        if (null != attrs) {

            final TypedArray ta = getContext().obtainStyledAttributes(attrs,
                    R.styleable.MiniChart);
            mStickStyle = ta.getResourceId(0, -1);
            ta.recycle();
        }

        // Runs before any setter, so the first chart has a null caption, default padding of 100
        // and no orders.
        newCandleStick();

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ArrayList<ArcHighlightRect> rects = new ArrayList<ArcHighlightRect>();
                View topParent = null;
                ViewParent vp = getParent();
                // Stops at the first AbsListView or RecyclerView ancestor; otherwise topParent
                // ends as the outermost ancestor that is a View.
                while (vp != null) {
                    if (vp instanceof AbsListView ||
                            vp instanceof RecyclerView) {
                        topParent = (View) vp;
                        break;
                    }

                    vp = vp.getParent();

                    if (vp instanceof View) {
                        topParent = (View) vp;
                    }
                }

                // topParent stays null when the view has no parent, leaving rects empty.
                if (topParent instanceof View) {

                    Rect outRect = new Rect();
                    topParent.getGlobalVisibleRect(outRect);

                    // Inside a list every visible MiniChartView is highlighted; elsewhere only
                    // this view is.
                    if (topParent instanceof AbsListView || topParent instanceof RecyclerView) {
                        collectHighlightRectangles(topParent, outRect, rects);

                    } else {
                        ensureHighlightRect(MiniChartView.this, outRect, rects);
                    }
                }

                checkOverlaps(rects);

                // The cast requires the view's context to be an Activity, otherwise it throws
                // ClassCastException.
                ArcContextMenu
                        .display((Activity) getContext(),
                                obtainArcMenuItems(),
                                rects)
                        .setOnArcMenuItemSelectListener(MiniChartView.this);

                return true;
            }
        });
    }

    /**
     * Compares each rectangle with its predecessor in list order and removes only the last one
     * that intersects it. For A, B, C where B overlaps A and C overlaps B, only C is removed.
     * Rect.intersect also shrinks the tested rectangle to the overlap when it returns true. With
     * no overlap, res is null and remove does nothing.
     */
    private void checkOverlaps(ArrayList<ArcHighlightRect> rects) {
        ArcHighlightRect prev = null;
        ArcHighlightRect res = null;
        for (ArcHighlightRect rect : rects) {
            if (prev != null && rect.getRect().intersect(prev.getRect())) {
                res = rect;
            }

            prev = rect;
        }

        rects.remove(res);
    }

    /**
     * Create a new ChartCandleStick
     */
    private void newCandleStick() {
        String caption = this.caption;
        // Replaces the previous chart, so its market data is dropped; setMarket gives the new
        // chart its market right after this call.
        chartCandleStick = MiniChartHelper.createChart(context, chartType);
        chartCandleStick.setCaption(caption);
        // For example, an unset paddingBottom of -1 becomes 100.
        chartCandleStick.setPaddingBottom(paddingBottom < 0 ? DEFAULT_PADDING : paddingBottom);
        chartCandleStick.setPaddingTop(paddingTop < 0 ? DEFAULT_PADDING : paddingTop);
        chartCandleStick.addOrders(orders);
        if (priceDecimalPlaces >= 0) {
            chartCandleStick.setPriceDecimalPlaces(priceDecimalPlaces);
        }
        chartCandleStick.setStyle(getContext(), mStickStyle);
        chartCandleStick.setDrawBorder(isDrawBorder);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        // Bitmap.createBitmap rejects a zero width or height, so this relies on the view having a
        // non-empty size when drawn.
        allocateBuffer();

        tempCanvas.setBitmap(mBuffer);

        chartCandleStick.draw(tempCanvas);

        // Copied at the origin with no paint; the buffer matches the view size, so it covers the
        // whole view.
        canvas.drawBitmap(mBuffer, 0, 0, null);

        super.onDraw(canvas);
        canvas.restore();

        if (drawListener != null) {
            drawListener.onDraw();
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Frees the bitmap while detached; the next onDraw allocates a new one.
        recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero-sized layouts are not reported to the listener.
        if (null != mOnSizeChangeListener
                && w > 0
                && h > 0) {
            mOnSizeChangeListener.onSizeChange(w, h);
        }
    }

    private void allocateBuffer() {
        if (mBuffer == null || mBuffer.isRecycled() ||
                mBuffer.getWidth() != getWidth() || mBuffer.getHeight() != getHeight()) {
            recycle();
            // ARGB_4444 stores 2 bytes per pixel, half of ARGB_8888.
            mBuffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        }
    }

    private void recycle() {
        if (mBuffer != null) {
            if (!mBuffer.isRecycled()) {
                mBuffer.recycle();
            }
            mBuffer = null;
        }
    }

    @Override
    public void destroyDrawingCache() {
        super.destroyDrawingCache();
        recycle();
    }

    public void setDrawBorder(boolean isDraw) {
        this.isDrawBorder = isDraw;
        if (chartCandleStick != null) {
            chartCandleStick.setDrawBorder(isDraw);
        }
    }

    /**
     * Converts each DTO to a MarketDetail with float prices and rebuilds the chart with the stored
     * settings. A null prices array ignores the call entirely, including partialPrice. A partial
     * bar is appended last and counted: 50 bars plus a partial give 51 entries and
     * numNonEmptyCandles 51.
     */
    public void setMarket(PriceBarDTO[] prices, PriceBarDTO partialPrice, int marketId,
                          PriceBarsInterval interval) {
        if (null != prices) {

            Market mkt = new Market();
            mkt.setMarketId(marketId);
            mkt.setNumNonEmptyCandles(prices.length);

            for (PriceBarDTO dto : prices) {
                MarketDetail detail = new MarketDetail();

                detail.setTimeStamp(dto.getBarDate());
                detail.setClose((float) dto.getClose());
                detail.setHigh((float) dto.getHigh());
                detail.setLow((float) dto.getLow());
                detail.setOpen((float) dto.getOpen());

                mkt.getPriceList().add(detail);
            }

            mkt.setPeriod(interval);

            if (partialPrice != null) {
                MarketDetail detail = new MarketDetail();

                detail.setTimeStamp(partialPrice.getBarDate());
                detail.setClose((float) partialPrice.getClose());
                detail.setHigh((float) partialPrice.getHigh());
                detail.setLow((float) partialPrice.getLow());
                detail.setOpen((float) partialPrice.getOpen());

                mkt.getPriceList().add(detail);

                mkt.setNumNonEmptyCandles(prices.length + 1);
            }

            newCandleStick();

            // The chart is rebuilt before the market is set, so the market reaches the new chart.
            chartCandleStick.setMarket(mkt);
        }

    }

    public ChartCandleStickMini getChartCandleStick() {
        return chartCandleStick;
    }

    public void setChartCandleStick(ChartCandleStickMini candleStick) {
        setChartCandleStick(candleStick, true);
    }

    /**
     * With withOrders false the given chart keeps its own orders. Caption, decimal places, style
     * and border are always reapplied; padding is not.
     */
    public void setChartCandleStick(ChartCandleStickMini candleStick, boolean withOrders) {
        this.chartCandleStick = candleStick;
        chartCandleStick.setCaption(caption);

        if (withOrders) {
            chartCandleStick.clearOrders();
            chartCandleStick.addOrders(orders);
        }

        if (this.priceDecimalPlaces >= 0) {
            chartCandleStick.setPriceDecimalPlaces(priceDecimalPlaces);
        }

        chartCandleStick.setStyle(getContext(), mStickStyle);
        chartCandleStick.setDrawBorder(isDrawBorder);
        invalidate();
    }

    public int getMarketId() {
        return marketId;
    }

    public void setMarketId(int marketId) {
        this.marketId = marketId;
    }

    /**
     * Reads the period stored by setMarket, so it depends on the current chart holding market
     * data.
     */
    public PriceBarsInterval getMarketInterval() {
        return chartCandleStick.getMarketData().getPeriod();
    }

    public void setPriceDecimalPlaces(int priceDecimalPlaces) {
        this.priceDecimalPlaces = priceDecimalPlaces;

        if (chartCandleStick != null) {
            if (priceDecimalPlaces >= 0) {
                chartCandleStick.setPriceDecimalPlaces(priceDecimalPlaces);
            }
        }
    }

    /**
     * Appends to both the stored list and the chart; duplicates are not filtered.
     */
    public void addOrders(List<ActiveOrderChartObject> orders) {
        this.orders.addAll(orders);

        if (chartCandleStick != null) {
            chartCandleStick.addOrders(orders);
        }
    }

    public void clearOrders() {
        this.orders.clear();

        if (chartCandleStick != null) {
            chartCandleStick.clearOrders();
        }
    }

    @Override
    public void onArcMenuItemSelect(ArcMenuItem item) {
        // The analytics timing wraps only the Controller update.
        final GroupKey key = AppAnalyzer.getMiniChartViewModeChangeKey(item.getId());
        AppAnalyzer.start(key);

        // Only stores the type in the Controller; this view's chart changes only when changeType
        // is called.
        Controller.getInstance().setMiniChartType(item.getId());

        AppAnalyzer.stop(key);
    }

    /**
     * Lists every type except the current one: three items for a current type of 1 to 4, and all
     * four for any other value.
     */
    private ArrayList<ArcMenuItem> obtainArcMenuItems() {
        ArrayList<ArcMenuItem> menuItems = new ArrayList<ArcMenuItem>();
        int currentType = Controller.getInstance().getMiniChartType();
        // chart types: 1 candle, 2 bar, 3 line, 4 mountain
        if (currentType != 1) {
            menuItems.add(new ArcMenuItem()
                    .id(1)
                    .titleResource(R.string.chart_type_candle)
                    .icon(obtainMenuDrawable(R.attr.iconChartCandles)));
        }
        if (currentType != 2) {
            menuItems.add(new ArcMenuItem()
                    .id(2)
                    .titleResource(R.string.chart_type_bar)
                    .icon(obtainMenuDrawable(R.attr.iconChartBar)));
        }
        if (currentType != 3) {
            menuItems.add(new ArcMenuItem()
                    .id(3)
                    .titleResource(R.string.chart_type_line)
                    .icon(obtainMenuDrawable(R.attr.iconChartLine)));
        }
        if (currentType != 4) {
            menuItems.add(new ArcMenuItem()
                    .id(4)
                    .titleResource(R.string.chart_type_mountain)
                    .icon(obtainMenuDrawable(R.attr.iconChartMountain)));
        }
        return menuItems;
    }

    /**
     * Resolves the theme attribute to a drawable resource id and loads that drawable.
     */
    private Drawable obtainMenuDrawable(@AttrRes int id) {
        TypedValue tv = new TypedValue();
        getContext().getTheme().resolveAttribute(id, tv, true);
        return getResources().getDrawable(tv.resourceId);
    }

    /**
     * Stored as well, so a chart rebuilt later by setMarket keeps this type.
     */
    public void changeType(int chartType) {
        this.chartType = chartType;
        if (chartCandleStick != null) {
            chartCandleStick.changeType(chartType);
        }
        invalidate();
    }

    public interface OnSizeChangeListener {
        public void onSizeChange(int w, int h);
    }

    /**
     * Depth-first search through ViewGroups; only leaf MiniChartViews get a highlight.
     */
    private void collectHighlightRectangles(View view, Rect fitRect, ArrayList<ArcHighlightRect> rects) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0, childCount = vg.getChildCount(); i < childCount; i++) {
                collectHighlightRectangles(vg.getChildAt(i), fitRect, rects);
            }
        } else if (view instanceof MiniChartView) {
            ensureHighlightRect(view, fitRect, rects);
        }
    }

    /**
     * ownerRect is in the view's own coordinates, while outRect is its visible part in screen
     * coordinates.
     */
    private void ensureHighlightRect(View view, Rect fitRect, ArrayList<ArcHighlightRect> rects) {
        Rect outRect = new Rect();
        Rect ownerRect = new Rect(0, 0, view.getWidth(), view.getHeight());

        view.getGlobalVisibleRect(outRect);

        if (anyFit(fitRect, outRect)) {
            ArcHighlightRect rect = ArcHighlightRect.make(outRect, fitRect, ownerRect);

            // Skips an entry already present, as decided by ArcHighlightRect equality.
            if (!rects.contains(rect)) {
                rects.add(rect);
            }
        }
    }

    /**
     * Compares top edges only: a view whose visible top is at or below the container's top
     * qualifies, whatever its other edges are.
     */
    private boolean anyFit(Rect rootRect, Rect rect) {
        return rect.top >= rootRect.top;
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

}
