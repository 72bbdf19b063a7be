/*
 * Draws an open position or pending order on a chart as a horizontal line at its price, a left
 * label with a direction icon, the quantity caption and an optional amalgamation icon, and a price
 * tag at the right edge. Static factories turn trade, stop/limit and if-done DTOs into configured
 * subclasses. Each setter that calls init rebuilds the cached text layouts and label bounds, so
 * setters that skip init take effect only at the next such call. draw and
 * drawDateOpenedIconAndLine read those cached bounds together with the offset, scroll and
 * chart-size fields set beforehand. Subclasses build their action dialogs through
 * prepareAlertDialog.
 */
package com.garvatix.chart.objects;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.chart.ChartSettings;
import com.garvatix.chart.IChartWindow;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiOrderDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.CheckableDialog;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.util.Common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ActiveOrderChartObject extends SimpleChartObject {

	public static final int TYPE_POSITION = 0;

	public static final int TYPE_ORDER = 1;

	public static final int TYPE_SL_ORDER = 2;

	/**
	 * Label sizes start in density-independent units and are multiplied by density in the private
	 * constructor, so after construction they hold pixels.
	 */
	private int LABEL_WIDTH = 70;

	private int LABEL_HEIGHT = 15;

	private int LABEL_BORDER_WIDTH = 2;

	private int LABEL_PRICE_MARKER_WIDTH = 7;

	private float priceValue = 0;

	private String caption = "";

	private StaticLayout text = null;

	private StaticLayout price = null;

	private Drawable icon = null;

	private Drawable amalgamatedIcon = null;

	private int offsetX = 0;

	private int scrollX = 0;
	
	private int offsetPriceLabelX = 0;
	
	private int chartHeight;
	
	private int chartWidth;
	
	private float visibleChartWidth;

	/**
	 * Chosen from TYPE_POSITION, TYPE_ORDER or TYPE_SL_ORDER by the factories below.
	 */
	int type = TYPE_ORDER;

	private boolean fading = false;

	private boolean disposed = false;

	/**
	 * Alpha out of 255 applied to paints and icons while the object is faded.
	 */
	private static final int FADE_LEVEL = 60;

	private static final int NORMAL_LEVEL = 255;

	private boolean drawShortLabel = true;

	/**
	 * Label rectangle at the origin, built by init; null only before the first init, in which case
	 * getLabelBounds returns an empty rectangle.
	 */
	private RectF bounds = null;

	private final TextPaint textPaint;

	private final Paint linePaint;

	private final Paint borderPaint;

	final Paint bgPaint;

	private int level = -1;

	private final TextPaint priceTextPaint;

	private final Paint priceBgPaint;

	final Paint priceMarkerPaint;

	Context context;

	private Rect priceBound;

	private Rect priceMarker;

	private ApiOrderDTO order;

	private DateOpenedIcon dateOpenedIcon;
	
	ApiMarketInformationDTO marketInfo;

	/**
	 * Converts the label sizes to pixels and sets up the paints; the price text and price
	 * background colours can later be replaced from the theme by applyColors.
	 */
	private ActiveOrderChartObject(IChartWindow parentWindow, String name) {
		super(parentWindow, name);
		LABEL_WIDTH = (int) (LABEL_WIDTH * density);
		LABEL_HEIGHT = (int) (LABEL_HEIGHT * density);
		LABEL_BORDER_WIDTH = (int) (LABEL_BORDER_WIDTH * density);
		LABEL_PRICE_MARKER_WIDTH = (int) (LABEL_PRICE_MARKER_WIDTH * density);

		linePaint = new Paint();
		linePaint.setColor(Color.rgb(0x66, 0x66, 0x66));
		linePaint.setStrokeWidth(1);

		textPaint = new TextPaint();
		textPaint.setColor(Color.WHITE);
		textPaint.setStrokeWidth(1);
		textPaint.setTextSize(TEXT_SIZE);
		textPaint.setAntiAlias(true);
		textPaint.setFakeBoldText(true);

		priceTextPaint = new TextPaint(textPaint);
		priceTextPaint.setTextSize(TEXT_PRICE_SIZE);
		priceTextPaint.setFakeBoldText(false);

		priceBgPaint = new Paint(linePaint);
		priceMarkerPaint = new Paint(linePaint);

		borderPaint = new Paint();
		borderPaint.setColor(Color.rgb(0x9b, 0x9b, 0x9b));
		borderPaint.setStrokeWidth(LABEL_BORDER_WIDTH);
		borderPaint.setStyle(Paint.Style.STROKE);

		bgPaint = new Paint();
		bgPaint.setColor(Color.rgb(0x66, 0x66, 0x66));

		applyColors(context);
	}

	/**
	 * Stores the caption and price, then runs init so that text, price, priceBound and bounds
	 * exist before draw reads them.
	 */
	ActiveOrderChartObject(IChartWindow parentWindow, String name, String text, double d) {

		this(parentWindow, name);
		this.caption = text;
		this.priceValue = (float) d;

		dateOpenedIcon = new DateOpenedIcon(parentWindow, name);

		init();
	}
	
	public void setLevel(int level) {
		this.level = level;
		init();
	}

	public int getLevel() {
		return level;
	}

	public float getPrice() {
		return priceValue;
	}

	void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	void setIcon(Drawable drawable) {
		this.icon = drawable;
		init();
	}

	void setMarketInformation(ApiMarketInformationDTO marketInformation) {
		this.marketInfo = marketInformation;
		init();
	}
	
	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}
	
	public void setPriceLabelOffsetX(int offsetX) {
		this.offsetPriceLabelX = offsetX;
	}

	public int getOffsetX() {
		return offsetX;
	}

	/**
	 * Positive values are clamped to 0, so the label can only be shifted left of offsetX.
	 */
	public void setScrollX(int scrollX) {
		this.scrollX = scrollX > 0 ? 0 : scrollX;
	}

	public int getScrollX() {
		return scrollX;
	}	
	
	public void setChartHeight(int chartHeight) {
		this.chartHeight = chartHeight;
	}
	
	public void setChartWidth(int chartWidth) {
		this.chartWidth = chartWidth;
	}

	void setAmalgamatedIcon(Drawable drawable) {
		this.amalgamatedIcon = drawable;
	}
	
	/**
	 * Keeps only the left square of the label, LABEL_HEIGHT wide, which is the area the icon
	 * occupies.
	 */
	public RectF getActiveBounds() {

		RectF bounds = getLabelBounds();
		bounds.right = bounds.left + LABEL_HEIGHT;

		return bounds;
	}
	
	/**
	 * Returns a copy, so callers can change it without touching the cached bounds; it is moved to
	 * offsetX and the screen y of the price.
	 */
	public RectF getLabelBounds() {
		
		if (bounds == null)
			return new RectF();
		
		RectF rectF = new RectF(bounds);
		
		float y = parentWindow != null ? parentWindow.translateValueToScreen(priceValue) : 0;
		rectF.offset(offsetX, y);
		return rectF;
	}
	

	public ApiOrderDTO getOrder() {
		return order;
	}
	
	/**
	 * Draws the price line from the right edge of the label to just past the left edge of the
	 * price tag (7 dp further right), clipped to the window above chartHeight. It then draws the
	 * date-opened marker shifted by scrollX when the setting allows it.
	 */
	public void drawDateOpenedIconAndLine(Canvas canvas) {
		
		int width = Common.dpToPx(7, context);
		if (parentWindow != null) {
			
			canvas.save();
			RectF bounds = parentWindow.getWindowBounds();
			bounds.bottom = chartHeight;
			float y = parentWindow.translateValueToScreen(priceValue);
			
			canvas.clipRect(bounds);
			canvas.drawLine(offsetX + scrollX + this.bounds.width(), y, chartWidth - this.offsetPriceLabelX + width , y, linePaint);
			
			canvas.restore();
		}
		
		if (parentWindow != null && dateOpenedIcon != null && ChartSettings.getInstance().isShowDateOpenedIcons()) {
			
			canvas.save();
			canvas.clipRect(parentWindow.getWindowBounds());
			canvas.translate(scrollX, 0);
			// Tells the marker where the price tag starts so it can be placed relative to that
			// edge.
			dateOpenedIcon.updateChartRightBorder(chartWidth - this.offsetPriceLabelX);
			dateOpenedIcon.draw(canvas);
			canvas.restore();
		}
	}
	
	@Override
	public void draw(Canvas canvas) {

		super.draw(canvas);
		
		RectF bounds = new RectF();
		float y = 0;
		int width = Common.dpToPx(7, context);
		
		if (parentWindow != null) {
			
			// Mini candlestick windows draw their price line here. Other windows only narrow the
			// clip to visibleChartWidth, and their line comes from drawDateOpenedIconAndLine.
			if (parentWindow instanceof ChartCandleStickMini) {
				canvas.save();
				bounds = parentWindow.getWindowBounds();
				bounds.bottom = chartHeight;
				y = parentWindow.translateValueToScreen(priceValue);
				
				canvas.clipRect(bounds);
				canvas.drawLine(offsetX + scrollX + this.bounds.width(), y, chartWidth - this.offsetPriceLabelX + width , y, linePaint);
				canvas.restore();
			} else {
			
				bounds = parentWindow.getWindowBounds();
				bounds.bottom = chartHeight;
				bounds.right = visibleChartWidth;
				y = parentWindow.translateValueToScreen(priceValue);
			}
		}
		

		canvas.save();
		canvas.clipRect(bounds);
		// Centres the label vertically on the price line, for example y 200 with a label height of
		// 30 puts the top at 185.
		canvas.translate(offsetX + scrollX, y - this.bounds.height() / 2);
		// The stroke is centred on the rectangle edge, so the fill drawn next covers its inner
		// half and leaves a border around the label.
		canvas.drawRect(this.bounds, borderPaint);
		canvas.restore();

		canvas.save();
		canvas.clipRect(bounds);
		canvas.translate(offsetX + scrollX, y - this.bounds.height() / 2);
		canvas.drawRect(this.bounds, bgPaint);
		canvas.restore();

		// The price tag, icons and caption are clipped to the full window width rather than
		// visibleChartWidth.
		RectF winBounds = parentWindow.getWindowBounds();
		winBounds.bottom = chartHeight;
		canvas.save();
		canvas.clipRect(winBounds);
		// The tag starts 7 dp right of chartWidth - offsetPriceLabelX, and priceBound reaches
		// LABEL_PRICE_MARKER_WIDTH further left because its left edge is negative.
		canvas.translate(chartWidth - offsetPriceLabelX + width, y - price.getHeight() / 2);
		canvas.drawRect(priceBound, priceBgPaint);
		canvas.drawRect(priceMarker, priceMarkerPaint);
		price.draw(canvas);
		canvas.restore();

		if (text != null) {
			int iconW = 0;
			if (icon != null) {

				// Icon alpha is lowered only for this draw and restored afterwards, because fade
				// changes the paints but not the drawables.
				if (fading) {
					icon.setAlpha(FADE_LEVEL);
				}

				canvas.save();
				canvas.clipRect(winBounds);
				canvas.translate(offsetX + scrollX, y - icon.getBounds().height() / 2);
				icon.draw(canvas);
				iconW += LABEL_BORDER_WIDTH + icon.getBounds().width();
				canvas.restore();

				if (fading) {
					icon.setAlpha(NORMAL_LEVEL);
				}
			}

			canvas.save();
			canvas.clipRect(winBounds);
			// The caption starts after the icon width, one border gap and two more border widths.
			canvas.translate(offsetX + scrollX + iconW + LABEL_BORDER_WIDTH * 2, y - text.getHeight() / 2);
			text.draw(canvas);
			canvas.restore();

			if (amalgamatedIcon != null) {

				if (fading) {
					amalgamatedIcon.setAlpha(FADE_LEVEL);
				}

				canvas.save();
				canvas.clipRect(winBounds);
				// Translated to the label origin like the first icon; its own bounds, set in init,
				// already hold its x position after the caption.
				canvas.translate(offsetX + scrollX, y - amalgamatedIcon.getBounds().height() / 2);
				amalgamatedIcon.draw(canvas);
				canvas.restore();

				if (fading) {
					amalgamatedIcon.setAlpha(NORMAL_LEVEL);
				}
			}
		}
	}

	/**
	 * Recomputes the label layout. Worked case at density 2 with a short label: LABEL_HEIGHT 30,
	 * border 4 and marker 14 give iconSize 26 and offset 2. An icon makes allWidth 30, a 40 px
	 * caption raises it to 84, and an amalgamated icon goes at x 84 and raises it to 114, so
	 * bounds becomes 114×30. With a long label, allWidth starts at LABEL_WIDTH, each icon
	 * subtracts its width and gap, and bounds stays LABEL_WIDTH wide.
	 */
	private void init() {
		int iconSize = LABEL_HEIGHT - LABEL_BORDER_WIDTH;

		int offset = Math.round(LABEL_BORDER_WIDTH / 2);
		int allWidth = !drawShortLabel ? LABEL_WIDTH : 0;
		if (icon != null) {
			icon.setBounds(offset, 0, offset + iconSize, iconSize);
			allWidth = drawShortLabel ? allWidth + iconSize + LABEL_BORDER_WIDTH : allWidth - iconSize - LABEL_BORDER_WIDTH;
		}
		int pricePlaces = 0;
		try {
			// A missing or unparsable decimal-places value falls back to 0 places.
			pricePlaces = marketInfo != null ? Integer.parseInt(marketInfo.getPriceDecimalPlaces()) : 0;
		} catch (Exception ex) {}

		String priceString = Common.roundPrice(priceValue, pricePlaces);
		int priceTextWidth = (int) StaticLayout.getDesiredWidth(priceString, priceTextPaint);
		

		// The layout is widened by two marker widths, for example a 50 px price with a 14 px
		// marker gives width 78.
		price = new StaticLayout(priceString, priceTextPaint, priceTextWidth + LABEL_PRICE_MARKER_WIDTH * 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);

		priceBound = new Rect(0, 0, price.getWidth(), price.getHeight());
		priceMarker = new Rect(priceBound);
		// In that example the marker is the right strip from 64 to 78, and the background spans
		// from -14 to 78.
		priceMarker.left = priceMarker.width() - LABEL_PRICE_MARKER_WIDTH;
		priceBound.left -= LABEL_PRICE_MARKER_WIDTH;
		
		int textWidth = (int) StaticLayout.getDesiredWidth(this.caption, this.textPaint);
		allWidth = drawShortLabel ? allWidth + textWidth + LABEL_PRICE_MARKER_WIDTH : allWidth;

		if (amalgamatedIcon != null) {
			// Uses the running width as the x position, so the icon sits right after the caption
			// in a short label.
			amalgamatedIcon.setBounds(allWidth, 0, iconSize + offset + allWidth, iconSize);
			allWidth = drawShortLabel ? allWidth + iconSize + LABEL_BORDER_WIDTH : allWidth - iconSize - LABEL_BORDER_WIDTH;
		}
		
		text = new StaticLayout(caption, textPaint, allWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
		
		bounds = drawShortLabel ? new RectF(0, 0, allWidth, LABEL_HEIGHT) : new RectF(0, 0, LABEL_WIDTH, LABEL_HEIGHT);
		
	}

	/**
	 * Setting disposed makes prepareAlertDialog return null; the context and order are dropped, so
	 * getParentOrderId returns -1 and getStringFromResources returns "".
	 */
	@Override
	public void dispose() {
		super.dispose();
		disposed = true;
		setContext(null);
		setOrder(null);
	}

	public void fade(boolean val) {
		// Only the line, caption, border and background paints lose their alpha; the price tag
		// paints keep full opacity.
		setColorAlpha(val ? FADE_LEVEL : NORMAL_LEVEL);
		fading = val;
	}

	private void setColorAlpha(int alpha) {
		linePaint.setColor(fadeColor(alpha, linePaint.getColor()));
		textPaint.setColor(fadeColor(alpha, textPaint.getColor()));
		borderPaint.setColor(fadeColor(alpha, borderPaint.getColor()));
		bgPaint.setColor(fadeColor(alpha, bgPaint.getColor()));
	}

	public int getParentOrderId() {
		return order != null ? order.getOrderId() : -1;
	}
	
	private int fadeColor(int alpha, int color) {
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Builds a position object named after its order id with the formatted quantity as caption. A
	 * direction of "buy", in any case, gets the buy icon; every other value gets the sell icon.
	 * The amalgamated icon is set before setMarketInformation, whose init call places it.
	 * Amalgamated positions get no date-opened info.
	 */
	public static ActiveOrderChartObject getActiveOrderObjectFromPosition(IChartWindow parentWindow,
			Context context,
			ApiTradeOrderDTO position,
			ApiMarketInformationDTO marketInformation,
			boolean amendable,
			boolean closable
			) {

		PositionChartObject object = new PositionChartObject(parentWindow, "" + position.getOrderId(), Common.formatQuantity(position.getQuantity()),
				position.getPriceDouble(), amendable, closable);

		object.setType(ActiveOrderChartObject.TYPE_POSITION);

		Drawable icon;

		if ("buy".equalsIgnoreCase(position.getDirection())) {

			icon = context.getResources().getDrawable(R.drawable.ic_position_buy);
		} else {

			icon = context.getResources().getDrawable(R.drawable.ic_position_sell);
		}

		object.setIcon(icon);

		if (position.isAmalgamated()) {
			object.setAmalgamatedIcon(context.getResources().getDrawable(R.drawable.ic_position_amalgamated));
		}
		object.setContext(context);
		object.setOrder(position);
		object.setMarketInformation(marketInformation);
		
		if (!position.isAmalgamated()) {
			object.getDateOpenedObject().setInfo(Common.timeWithTimeZomeOffsetToMillis(position.getLastChangedDateTimeUTC()), object.getPrice(), position.getDirection());
		}
		
		if (position.isAmalgamated()) {
			if (position instanceof OpenPositionsAdapterAmalgamatedDTO) {
				object.setPositionBean((OpenPositionsAdapterAmalgamatedDTO) position);
			}
		}
		
		return object;
	}

	/**
	 * Returns the attached stop/limit objects from the if-done entries first and the order itself
	 * last. An order with a parent id is styled as an attached order, and its own if-done entries
	 * are not read. The short-label flag is set after the last init, so it takes effect only when
	 * init next runs.
	 */
	public static List<ActiveOrderChartObject> getActiveOrderObjectFromOrder(IChartWindow parentWindow,
			Context context,
			ApiStopLimitOrderDTO order,
			ApiMarketInformationDTO marketInformation,
			boolean showShortLabels) {

		List<ActiveOrderChartObject> list = new ArrayList<ActiveOrderChartObject>(3);
		OrderChartObject object = new OrderChartObject(parentWindow, "" + order.getOrderId(), Common.formatQuantity(order.getQuantity()),
				order.getTriggerPrice());

		if (order.getParentOrderId() != null) {
			applySlOrderStyle(context, object);
		} else {

			Drawable icon;

			if ("buy".equalsIgnoreCase(order.getDirection())) {
				icon = context.getResources().getDrawable(R.drawable.ic_order_buy);
			} else {
				icon = context.getResources().getDrawable(R.drawable.ic_order_sell);
			}
			object.setIcon(icon);

			object.setType(ActiveOrderChartObject.TYPE_ORDER);

			if (order.getIfDone() != null && order.getIfDone().length > 0) {
				list.addAll(extractSLOrders(parentWindow, context, marketInformation, order.getIfDone()));
			}

			object.setContext(context);
		}
		object.setOrder(order);
		object.setMarketInformation(marketInformation);
		object.getDateOpenedObject().setInfo(Common.timeWithTimeZomeOffsetToMillis(order.getLastChangedDateTimeUTC()), object.getPrice(), order.getDirection());
		
		list.add(object);
		object.drawShortLabel(showShortLabels);
		return list;
	}

	void setContext(Context context) {
		this.context = context;
		applyColors(context);
	}

	/**
	 * Reads the price text colour (default black) and price background colour (default grey) from
	 * the theme; if reading fails, the previous colours stay.
	 */
	private void applyColors(Context context) {

		if (context != null) {
			int defaultBgColor = Color.rgb(0x9b, 0x9b, 0x9b);
			try {
				TypedArray a;
				a = context.obtainStyledAttributes(R.styleable.CandleChartAttrs);
				// attribute indices within CandleChartAttrs
				int color1 = a.getColor(14, Color.BLACK);
				int color2 = a.getColor(11, defaultBgColor);
				a.recycle();

				priceTextPaint.setColor(color1);
				priceBgPaint.setColor(color2);
			} catch (Exception e) {

			}
		}

	}

	boolean isDisposed() {
		return disposed;
	}

	/**
	 * Each if-done entry yields up to two objects, limit before stop, each styled as an attached
	 * order; a null or empty array gives an empty list.
	 */
	public static Collection<? extends ActiveOrderChartObject> extractSLOrders(IChartWindow parentWindow,
			Context context,
			ApiMarketInformationDTO marketInformation,
			ApiIfDoneDTO[] orders) {

		List<ActiveOrderChartObject> list = new ArrayList<ActiveOrderChartObject>();
		if (orders != null && orders.length > 0) {
			for (ApiIfDoneDTO slOrders : orders) {
				ApiStopLimitOrderDTO order;
				if (slOrders.getLimit() != null) {
					order = slOrders.getLimit();
					OrderChartObject object = new OrderChartObject(parentWindow, "" + order.getOrderId(), Common.formatQuantity(order.getQuantity()), order
							.getTriggerPrice());
					applySlOrderStyle(context, object);
					object.setOrder(order);
					object.setMarketInformation(marketInformation);
					object.getDateOpenedObject().setInfo(Common.timeWithTimeZomeOffsetToMillis(order.getLastChangedDateTimeUTC()), object.getPrice(), order.getDirection());
					list.add(object);
				}
				if (slOrders.getStop() != null) {
					order = slOrders.getStop();
					OrderChartObject object = new OrderChartObject(parentWindow, "" + order.getOrderId(), Common.formatQuantity(order.getQuantity()), order
							.getTriggerPrice());
					applySlOrderStyle(context, object);
					object.setMarketInformation(marketInformation);
					object.getDateOpenedObject().setInfo(Common.timeWithTimeZomeOffsetToMillis(order.getLastChangedDateTimeUTC()), object.getPrice(), order.getDirection());
					object.setOrder(order);
					list.add(object);
				}

			}
		}
		return list;
	}

	/**
	 * setIcon runs init with the attached-order icon, and setContext applies the theme colours.
	 */
	private static ActiveOrderChartObject applySlOrderStyle(Context context, ActiveOrderChartObject object) {

		object.setIcon(context.getResources().getDrawable(R.drawable.ic_attached_order));

		object.setType(ActiveOrderChartObject.TYPE_SL_ORDER);

		object.setContext(context);

		return object;
	}

	String getStringFromResources(int res) {
		return context == null ? "" : context.getString(res);
	}
	
	@Override
	public String toString() {
		return "" + order.getOrderId();
	}

	public void drawShortLabel(boolean b) {
		this.drawShortLabel = b;
	}

	abstract public AlertDialog showActionDialog(final DialogInterface.OnDismissListener onClose);
	
	/**
	 * Returns null once the object is disposed or the context's window cannot take a dialog, so
	 * callers must handle null. Only cancelling forwards to onCloseAction; other dismissals do not
	 * reach it through this builder.
	 */
	AlertDialog prepareAlertDialog(int layoutId, final DialogInterface.OnDismissListener onCloseAction) {
		
		if (isDisposed() || !CheckableDialog.canTouchWindow(context)) {
			return null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dateLay = inflater.inflate(layoutId, null);

		builder.setView(dateLay);

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onCloseAction.onDismiss(dialog);
			}
		});

		return builder.create();
	}

	void setOrder(ApiOrderDTO order) {
		this.order = order;
	}
	
	/**
	 * Creates the marker on demand, though the public constructor already creates one.
	 */
	DateOpenedIcon getDateOpenedObject() {
		if (dateOpenedIcon == null) {
			dateOpenedIcon = new DateOpenedIcon(parentWindow, name);
		}
		return dateOpenedIcon;
	}

	public void setVisibleChartWidth(float w) {
		visibleChartWidth = w;
	}
	
}
