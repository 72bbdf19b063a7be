/*
 * Combines three cyclic wheel scrollers, for date, hour and minute, into one picker backed by a
 * single Calendar. Each scroller's listener writes its field into that calendar and then notifies
 * the outside listener with the combined time. The date wheel holds a sliding window of days that
 * grows by 30 entries at either end when the selection nears an edge. setDate rebuilds that window
 * around a given time and positions all three wheels. A SingleColorOverlay on top marks the
 * selected row, and its geometry is refreshed on each layout.
 */
package com.garvatix.ifx.view.wheelscroller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DateTimePicker extends FrameLayout {

    /**
     * Receives the picker's full date and time after any wheel changes.
     */
    public interface IDateTimeChangeListener {
        void onDateChange(Date newDate);
    }

    // region Constants

    private static final int HOURS_IN_DAY = 24;
    private static final int MINUTES_IN_HOUR = 60;
    private static final int DAYS_IN_YEAR = 365;
    private static final int TEXT_SIZE = 14;
    /**
     * Number of days generated on each side of the center date, and the size of each batch added
     * when scrolling nears an end.
     */
    private static final int DATES_PRELOAD_COUNT = 30;


    //endregion

    private final int textColor;
    private LinearLayout scrollersLayout;
    /**
     * Its time zone is reset to each formatted Calendar's zone in getScrollerItem, so the label
     * matches the day, month and year stored with it.
     */
    private final DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
    private IDateTimeChangeListener dateListener;
    private Paint textPaint;
    private BaseWheelOverlay overlay;
    private WheelScroller dateScroller;
    private WheelScroller hourScroller;
    private WheelScroller minuteScroller;
    private final float scale = getContext().getResources().getDisplayMetrics().density;
    /**
     * Holds the selection; it stays null until setDate runs at the end of the constructor, and
     * every wheel listener writes into it.
     */
    private Calendar calendar;

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Scroller);
        textColor = a.getColor(3, 0xFF000000);
        a.recycle();

        // The paint must exist before the scrollers take it, the scrollers before the layout adds
        // them, and the layout before the overlay is built over it; setDate comes last because it
        // creates the calendar and touches all three wheels.
        initTextPaint();
        createDateScroller(context);
        createHourScroller(context);
        createMinuteScroller(context);
        createScrollersLayout(context);
        createOverlay(context);

        setDate(Calendar.getInstance(TimeZone.getDefault()).getTime());
    }

    private void createDateScroller(Context context) {
        // Initial items center on now in the default zone; setDate replaces them at the end of the
        // constructor.
        final List<WheelScroller.ScrollerItem> items = generateDatesCenteredAround(Calendar.getInstance());
        dateScroller = new WheelScroller(context, null);
        dateScroller.setItems(items);
        dateScroller.setCyclic(true);
        dateScroller.setMinimumWidth(90);
        dateScroller.setTextPaint(textPaint);
        dateScroller.setTextAlign(Paint.Align.LEFT);
        dateScroller.setListener(new WheelScroller.Listener() {
            @Override
            public void onCurrentChanged(Object item, int position, int direction) {
                // Date items carry {day of month, zero-based Calendar month, year}, as built by
                // getScrollerItem.
                final int[] date = (int[]) item;
                final int day = date[0];
                final int month = date[1];
                final int year = date[2];
                calendar.set(Calendar.DAY_OF_MONTH, day);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.YEAR, year);
                // Runs after the calendar holds the newly selected day, since the extra dates are
                // computed relative to it.
                updateDateScrollerIfNeeded(position, direction);
                onDateChange(getDate());
            }

            @Override
            public void onBounds() {}
        });
    }

    private List<WheelScroller.ScrollerItem> generateDatesCenteredAround(Calendar initialMonth) {
        final List<WheelScroller.ScrollerItem> dates = new ArrayList<WheelScroller.ScrollerItem>(DAYS_IN_YEAR);
        // Example: with 30 preloaded, the 60 items run from the center date minus 30 days to plus
        // 29, so the center lands at index 30.
        final int visible = DATES_PRELOAD_COUNT * 2;
        // Moves the caller's Calendar, which ends one day past the last item; callers pass a clone
        // or a fresh instance.
        initialMonth.add(Calendar.DAY_OF_YEAR, -DATES_PRELOAD_COUNT);
        for (int i = 0; i < visible; i++) {
            dates.add(getScrollerItem(initialMonth));
            initialMonth.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dates;
    }

    private void updateDateScrollerIfNeeded(int position, int direction) {
        // Example: with 5 visible items, selecting any of the first 10 prepends a batch.
        if (position < dateScroller.getItemsVisible() * 2) {
            final Calendar firstDate = (Calendar) calendar.clone();
            // Item 0 lies position days before the selected date, so this starts 30 days before
            // item 0 and the batch ends on the day just before it.
            firstDate.add(Calendar.DAY_OF_MONTH, -position - DATES_PRELOAD_COUNT);
            final List<WheelScroller.ScrollerItem> firsDates = new ArrayList<WheelScroller.ScrollerItem>(DATES_PRELOAD_COUNT);
            for (int i = 0; i < DATES_PRELOAD_COUNT; i++) {
                firsDates.add(getScrollerItem(firstDate));
                firstDate.add(Calendar.DAY_OF_MONTH, 1);
            }
            dateScroller.prependItems(firsDates);
        } else if (position > direction - dateScroller.getItemsVisible() * 2) {
            // Reached when position exceeds direction minus twice the visible count; appends 30
            // days starting direction minus position days after the selected date.
            final Calendar lastDate = (Calendar) calendar.clone();
            lastDate.add(Calendar.DAY_OF_MONTH, direction - position);
            final List<WheelScroller.ScrollerItem> appendDates = new ArrayList<WheelScroller.ScrollerItem>(DATES_PRELOAD_COUNT);
            for (int i = 0; i < DATES_PRELOAD_COUNT; i++) {
                appendDates.add(getScrollerItem(lastDate));
                lastDate.add(Calendar.DAY_OF_MONTH, 1);
            }
            dateScroller.appendItems(appendDates);
        }
    }

    private void createOverlay(Context context) {
        // Added after scrollersLayout, so it is measured after the wheels and drawn above them.
        overlay = new SingleColorOverlay(context, scrollersLayout);
        addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void createScrollersLayout(Context context) {
        scrollersLayout = new LinearLayout(context);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // The 2-pixel right margin follows the date and hour wheels; the minute wheel gets plain
        // params with no margin.
        params.setMargins(0, 0, 2, 0);
        scrollersLayout.addView(dateScroller, params);
        scrollersLayout.addView(hourScroller, params);
        scrollersLayout.addView(minuteScroller, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scrollersLayout);
    }

    private void createMinuteScroller(Context context) {
        final List<WheelScroller.ScrollerItem> minutes = new ArrayList<WheelScroller.ScrollerItem>(MINUTES_IN_HOUR);
        NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        for (int i = 0; i < MINUTES_IN_HOUR; i++) {
            // Pads single digits with a formatted zero, so 5 shows as 05 and 42 stays 42; the item
            // value stays the plain int.
            final String minuteText = i > 9 ? numberFormat.format(i) : numberFormat.format(0L) + numberFormat.format(i);
            minutes.add(new WheelScroller.ScrollerItem(minuteText, i));
        }
        minuteScroller = new WheelScroller(context, null);
        minuteScroller.setItems(minutes);
        minuteScroller.setCyclic(true);
        minuteScroller.setTextPaint(textPaint);
        minuteScroller.setListener(new WheelScroller.Listener() {
            @Override
            public void onCurrentChanged(Object item, int position, int direction) {
                // Minute items carry Integer values 0 to 59.
                calendar.set(Calendar.MINUTE, (Integer) item);
                onDateChange(getDate());
            }

            @Override
            public void onBounds() {}
        });
    }

    private void createHourScroller(Context context) {
        final List<WheelScroller.ScrollerItem> hours = new ArrayList<WheelScroller.ScrollerItem>(HOURS_IN_DAY);
        NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        for (int i = 0; i < HOURS_IN_DAY; i++) {
            // Hours are not zero-padded, unlike minutes, and values run 0 to 23 for HOUR_OF_DAY.
            final String hourText = numberFormat.format(i);
            hours.add(new WheelScroller.ScrollerItem(hourText, i));
        }
        hourScroller = new WheelScroller(context, null);
        hourScroller.setItems(hours);
        hourScroller.setCyclic(true);
        hourScroller.setTextPaint(textPaint);
        hourScroller.setTextAlign(Paint.Align.RIGHT);
        hourScroller.setListener(new WheelScroller.Listener() {
            @Override
            public void onCurrentChanged(Object item, int position, int direction) {
                calendar.set(Calendar.HOUR_OF_DAY, (Integer) item);
                onDateChange(getDate());
            }

            @Override
            public void onBounds() {}
        });
    }

    public void setDate(Date date) {
        // A new Calendar in the settings time zone replaces the old one, so later wheel edits
        // apply in that zone.
        calendar = Calendar.getInstance(Common.getSettingsTimeZone(getContext()));
        calendar.setTime(date);
        // generation moves the passed calendar, so work on a copy
        dateScroller.setItems(generateDatesCenteredAround((Calendar) calendar.clone()));
        // Selects the date item using the same three-int layout that getScrollerItem stores.
        dateScroller.setCurrent(new int[]{
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.YEAR) });
        hourScroller.setCurrent(calendar.get(Calendar.HOUR_OF_DAY));
        minuteScroller.setCurrent(calendar.get(Calendar.MINUTE));
        invalidate();
    }

    public Date getDate() {
        return calendar.getTime();
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top,
                            final int right, final int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // The hour wheel's item height sizes the overlay band drawn across all wheels.
        overlay.setItemHeight(hourScroller.getItemHeight());
        // Divided by density and truncated: a 200 px height at density 2 gives 100 / 2 = 50.
        overlay.setTextCenterY((int)((getHeight()/2) / scale));
    }

    private void initTextPaint() {
        textPaint = new Paint();
        textPaint.setColor(textColor);
        // Text size in pixels is 14 times density, e.g. 28 at density 2.
        textPaint.setTextSize(TEXT_SIZE * scale);
        textPaint.setAntiAlias(true);
    }

    private WheelScroller.ScrollerItem getScrollerItem(Calendar date) {
        DATE_FORMAT.setTimeZone(date.getTimeZone());
        final String formattedDate = DATE_FORMAT.format(date.getTime());
        return new WheelScroller.ScrollerItem(formattedDate, new int[]{
                date.get(Calendar.DAY_OF_MONTH),
                date.get(Calendar.MONTH),
                date.get(Calendar.YEAR) });
    }

    public void setDateChangedListener(IDateTimeChangeListener listener) {
        dateListener = listener;
    }

    /**
     * Notifies only when a listener is set, passing the calendar's current time.
     */
    private void onDateChange(Date newDate) {
        if (dateListener != null) {
            dateListener.onDateChange(getDate());
        }
    }

}
