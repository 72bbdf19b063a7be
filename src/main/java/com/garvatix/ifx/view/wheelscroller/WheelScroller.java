/*
 * A vertical picker view that draws text items in rows around a highlighted centre row and moves
 * them by drag, fling or tap. Touches go first to a GestureDetector, which consumes only single
 * taps; other touches move a row offset and the current index through touchMove. On release, a
 * worker thread posts ANIMATION messages that slow the fling. A FINISH worker then shrinks the
 * offset to zero. Both post to a Handler on the view's thread, and onDraw redraws from current and
 * the offset on every frame. setTextPaint and setItems must be called before the view is measured
 * or drawn, since textPaint, itemHeight and mItems are only set there.
 */
package com.garvatix.ifx.view.wheelscroller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.garvatix.ifx.R;

import java.util.Arrays;
import java.util.List;

public class WheelScroller extends View implements GestureDetector.OnGestureListener {
    /**
     * Index of the centred item; touch, tap and onDraw wrap or clamp it into range, and
     * prependItems shifts it.
     */
    private int current;

    /**
     * Horizontal padding in dp, multiplied by scale where it is used.
     */
    private static final int ITEM_PADDING = 15;
    /**
     * Vertical padding in dp added above and below the text height to form one row.
     */
    private static final int ITEM_PADDING_HEIGHT = ITEM_PADDING - 4;
    private static final int SHADOW_ALPHA = 178;
    /**
     * Caps the pixel movement taken from one move event, so a jumpy event cannot skip many rows.
     */
    private static final int MAXIMUM_MOVE = 80;
    /**
     * Matched against the string in the first ScrollerControl attribute.
     */
    private static final String LEFT_ALIGN = "0";
    private static final String CENTER_ALIGN = "1";
    private static final String RIGHT_ALIGN = "2";
    /**
     * Message code for a deceleration step; FINISH marks a settle step.
     */
    private static final int ANIMATION = 100500;
    /**
     * Milliseconds between worker messages, and also the time span animationStep turns a velocity
     * into a distance for.
     */
    private static final int ANIMATION_STEP = 15;
    private static final int FINISH = 100600;
    private static final int FRAME_COLOR = Color.argb(80, 80, 80, 80);
    private static final int FRAME_WIDTH = 2;

    private List<ScrollerItem> mItems;
    private Listener mListener;
    private final int backgroundColor;
    private final int currentColor;
    private final int currentTextColor;
    private Paint textPaint;
    private Paint framePaint;
    private int itemsVisible;
    private boolean cyclic = true;
    private int itemHeight;
    private Paint.Align defaultAlign = null;
    private final AnimationHandler handler = new AnimationHandler();
    private float prevY = 0;
    private Thread animationThread;
    private VelocityTracker tracker;
    /**
     * Vertical offset of every row from its rest position, in dp units, since onDraw multiplies it
     * by scale; touchMove keeps it below half a row and finishStep brings it back to zero.
     */
    private float dyWithCurrentAnchor = 0;
    /**
     * Set when the offset reaches half a row, which moves current by one and re-bases the offset.
     */
    private boolean changeAnchor = false;
    final Rect rect = new Rect();
    private int textHeight;
    private final float scale;
    private final GestureDetector gestureDetector;


    /**
     * Reads the second ScrollerControl attribute as the cyclic flag (default true) and the first
     * as an alignment code, then takes the three colours from the theme's Scroller style, each
     * defaulting to black.
     */
    public WheelScroller(Context context, AttributeSet attsSet) {
        super(context, attsSet);
        scale = getContext().getResources().getDisplayMetrics().density;
        TypedArray attributes = context.obtainStyledAttributes(attsSet, R.styleable.ScrollerControl);

        cyclic = attributes.getBoolean(1, true);
        String textAlign = attributes.getString(0);
        attributes.recycle();

        attributes = context.obtainStyledAttributes(R.styleable.Scroller);

        backgroundColor = attributes.getColor(0, Color.BLACK);
        currentColor = attributes.getColor(1, Color.BLACK);
        currentTextColor = attributes.getColor(2, Color.BLACK);
        attributes.recycle();

        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor), hsv);
        float[] hsvShadow = hsv.clone();
        hsvShadow[2] *= 0.8;
        int shadowColor = Color.HSVToColor(hsvShadow);

        init();

        if (LEFT_ALIGN.equals(textAlign)) {
            defaultAlign = Paint.Align.LEFT;
        } else if (RIGHT_ALIGN.equals(textAlign)) {
            defaultAlign = Paint.Align.RIGHT;
        } else if (CENTER_ALIGN.equals(textAlign)) {
            defaultAlign = Paint.Align.CENTER;
        }

        gestureDetector = new GestureDetector(this);
    }

    /**
     * Same as the two-argument constructor, then centres on the middle item of the list.
     */
    public WheelScroller(Context context, AttributeSet attrs, List<ScrollerItem> items) {
        this(context, attrs);
        setItems(items);
    }

    private void init() {
        initFramePaint();
    }

    /**
     * Starts at the middle index, e.g. 7 items give 3 and 6 items give 3, and reports it to the
     * listener if one is set.
     */
    public void setItems(List<ScrollerItem> items) {

        this.mItems = items;
        current = items.size() / 2;
        if (mListener != null) {
            mListener.onCurrentChanged(items.get(current).getValue(), current, items.size());
        }
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public int getItemsVisible() {
        return itemsVisible;
    }

    public void setCyclic(boolean cyclic) {

        this.cyclic = cyclic;
    }

    /**
     * Keeps a copy, applies the alignment from XML if one was given, and recomputes the row height
     * from the new text size.
     */
    public void setTextPaint(Paint textPaint) {

        this.textPaint = new Paint(textPaint);
        if (defaultAlign != null) {
            this.textPaint.setTextAlign(defaultAlign);
        }
        calculateItemHeight();
    }

    /**
     * Changes the copied paint, replacing any XML alignment; needs setTextPaint first.
     */
    public void setTextAlign(Paint.Align align) {

        textPaint.setTextAlign(align);
    }

    public void setListener(Listener listener) {

        mListener = listener;
    }

    /**
     * Selects the first item whose value matches. int arrays compare element by element, and
     * Doubles use Double.compare, so NaN matches NaN but 0.0 does not match -0.0. With no match,
     * current stays as it is and the listener is not called.
     */
    public void setCurrent(Object current) {

        for (int i = 0; i < mItems.size(); i++) {
            final boolean equals;
            if (mItems.get(i).getValue().getClass().isArray()) {
                equals = Arrays.equals((int[]) mItems.get(i).getValue(), (int[]) current);
            } else {
                Object object = mItems.get(i).getValue();
                if (object instanceof Double && current instanceof Double) {
                    equals = Double.compare(((Double) object), ((Double) current)) == 0;
                }
                else {
                    equals = mItems.get(i).getValue().equals(current);
                }
            }
            if (equals) {
                this.current = i;
                invalidate();
                break;
            }
        }
    }

    /**
     * Inserts at the front and moves current by the same count, so the item on screen stays
     * centred; the list given to setItems must accept additions.
     */
    public void prependItems(List<ScrollerItem> items) {
        mItems.addAll(0, items);
        current += items.size();
    }

    public void appendItems(List<ScrollerItem> items) {
        mItems.addAll(items);
    }

    /**
     * A tap that the detector consumes skips touchUp, so no fling starts, and the tracker is
     * released.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            if (tracker != null) {
                tracker.recycle();
                tracker = null;
            }
            return true;
        }

        float eventY = event.getY();

        switch (event.getAction()) {
            // Stops any running fling or settle thread so the finger takes over.
            case MotionEvent.ACTION_DOWN:
                touchStart(eventY);

                tracker = VelocityTracker.obtain();

                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                touchMove(eventY, false);
                tracker.addMovement(event);
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
            // Cancel ends like a release: the tracker's velocity starts a fling.
            case MotionEvent.ACTION_UP:
                touchUp();
                tracker.recycle();
                invalidate();
                break;
        }

        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Width is the widest item text (or the minimum width, if that is larger) plus padding on both
     * sides, all in dp and then converted to pixels by scale.
     */
    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = specSize;

        switch (specMode) {
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min((int) (scale * ((int) getMaxItemWidth() + 2 * ITEM_PADDING)), specSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                result = (int) (scale * ((int) getMaxItemWidth() + 2 * ITEM_PADDING));
                break;
        }

        return result;
    }

    /**
     * Asks for three and a half padded rows, e.g. itemHeight 30 gives (30 + 22) * 3.5 = 182 dp, or
     * 364 px at scale 2.
     */
    private int measureHeight(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int result = specSize;

        switch (specMode) {
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min((int) (scale * (3.5) * (itemHeight + 2 * ITEM_PADDING_HEIGHT)), specSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                result = (int) (scale * (3.5) * (itemHeight + 2 * ITEM_PADDING_HEIGHT));
                break;
        }

        return result;
    }

    /**
     * Returns the larger of the minimum width and the widest text width, both divided by scale
     * into dp.
     */
    private float getMaxItemWidth() {
        float result = 0;

        for (ScrollerItem wheelItem : mItems) {
            float wheelItemWidth = textPaint.measureText(wheelItem.getText());
            if (wheelItemWidth > result) {
                result = wheelItemWidth;
            }
        }

        return (getMinimumWidth() / scale > result / scale) ? getMinimumWidth() / scale : result / scale;
    }

    private void touchStart(float eventY) {
        if (animationThread != null) {
            animationThread.interrupt();
            animationThread = null;
        }
        prevY = eventY;
    }

    /**
     * Turns the pointer movement into an offset change, scaled by 0.3 for a drag or 0.8 for fling
     * steps. While the offset is under half a row, the integer part of offset*2/itemHeight is 0,
     * so dItem equals current.
     */
    private void touchMove(float eventY, boolean isAnimation) {
        float dy = Math.signum(eventY - prevY) * Math.min(Math.abs(eventY - prevY), MAXIMUM_MOVE) * (isAnimation ? 0.8f : 0.3f);
        dyWithCurrentAnchor += dy;
        int dItem = current - (int) (dyWithCurrentAnchor * 2f / itemHeight);

        if (Math.abs(dyWithCurrentAnchor) >= (itemHeight / 2)) {
            changeAnchor = true;
        }

        // Without wrapping, dragging past the first or last item snaps back to it and drops the
        // movement.
        if (!cyclic && !changeAnchor) {
            if (dyWithCurrentAnchor < 0 && (dItem >= mItems.size() - 1)) {
                current = mItems.size() - 1;
                dyWithCurrentAnchor = 0;
                prevY = eventY;
                return;
            } else if (dyWithCurrentAnchor > 0 && (dItem <= 0)) {
                dyWithCurrentAnchor = 0;
                current = 0;
                prevY = eventY;
                return;
            }
        }

        // Reports a move past either end; with wrapping on, the index then wraps, and without it,
        // it is clamped.
        if (dItem < 0 || dItem >= mItems.size()) {
            if (mListener != null) {
                mListener.onBounds();
            }
        }

        if (!cyclic) {
            if (dItem >= mItems.size()) {
                dItem = mItems.size() - 1;
            } else if (dItem < 0) {
                dItem = 0;
            }
        }

        current = getCycledIndex(dItem);
        if (changeAnchor) {
            changeAnchor = false;
            // Re-bases the offset after one row is crossed. With itemHeight 30 and an offset of
            // 15: (15 + 15) / 30 * 30 = 30 is subtracted, giving -15, so the new current item is
            // drawn half a row up where the old one's neighbour was.
            dyWithCurrentAnchor -= ((int) dyWithCurrentAnchor + (Math.signum(dyWithCurrentAnchor)) * itemHeight / 2f) / itemHeight * itemHeight;
            if (mListener != null) {
                mListener.onCurrentChanged(mItems.get(current).getValue(), current, mItems.size());
            }
        }

        prevY = eventY;
    }

    /**
     * Velocity is in pixels per second and is handed to a new fling thread.
     */
    private void touchUp() {
        tracker.computeCurrentVelocity(1000); //px per second
        float initialVelocity = tracker.getYVelocity();
        animationThread = new Thread(new AnimationRunner(initialVelocity), "WheelScroller animation (touchUp) Thread");
        animationThread.start();
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Centre line in dp; every y value below is in dp and is multiplied by scale only when
        // drawn.
        int centerTextBaseline = (int) (getHeight()/2/scale);

        canvas.drawColor(backgroundColor);
        current = getCycledIndex(current);
        float textXcoord;
        String centerText = mItems.get(current).getText();
        if (textPaint.getTextAlign() == Paint.Align.LEFT) {
            textXcoord = scale*ITEM_PADDING;
        } else if (textPaint.getTextAlign() == Paint.Align.RIGHT) {
            textXcoord = scale*(getWidth()/scale - ITEM_PADDING);
        } else {
            textXcoord = getWidth() / 2;
        }


        Paint backgroundPaint = new Paint(textPaint);
        backgroundPaint.setColor(currentColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        float rectHeight = backgroundPaint.getTextSize();
        // The highlight band spans one text size in pixels above and below the centre line.
        canvas.drawRect(0, centerTextBaseline*scale - rectHeight, canvas.getWidth(), centerTextBaseline*scale + rectHeight, backgroundPaint);

        backgroundPaint.setColor(currentTextColor);
        canvas.drawText(centerText, textXcoord, scale*(centerTextBaseline + textHeight/2 + dyWithCurrentAnchor), backgroundPaint);

        // Paint top positions
        itemsVisible = (int) (Math.ceil(((getHeight() / scale - itemHeight) / 2.) / itemHeight) * 2 + 1);
        for (int i = 0; i < itemsVisible / 2; i++) {
            String text = "";
            // Without wrapping, rows before the first item are drawn as empty strings.
            if (!cyclic) {
                if ((current - i - 1 >= 0) && (current - i - 1 < mItems.size())) {
                    text = mItems.get(getCycledIndex(current - i - 1)).getText();
                }
            } else {
                text = mItems.get(getCycledIndex(current - i - 1)).getText();
            }
            int baseline = centerTextBaseline - itemHeight * (i + 1);
            canvas.drawText(text, textXcoord, scale*(baseline + textHeight/2 + dyWithCurrentAnchor), textPaint);
        }

        // Paint bottom positions
        for (int i = 0; i < itemsVisible / 2; i++) {
            String text = "";
            // Without wrapping, rows after the last item are drawn as empty strings.
            if (!cyclic) {
                if ((current + i + 1 >= 0) && (current + i + 1 < mItems.size())) {
                    text = mItems.get(getCycledIndex(current + i + 1)).getText();
                }
            } else {
                text = mItems.get(getCycledIndex(current + i + 1)).getText();
            }
            int baseline = centerTextBaseline + itemHeight * (i + 1);
            canvas.drawText(text, textXcoord, scale*(baseline + textHeight/2 + dyWithCurrentAnchor), textPaint);
        }

        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRect(rect, framePaint);
        // Asks for the next frame at once, so changes made by handler messages show up without any
        // other trigger.
        invalidate();
    }

    /**
     * Measures the letter A for the text height in dp, then adds 11 dp of padding on each side,
     * e.g. 8 dp of text gives rows of 30 dp.
     */
    private void calculateItemHeight() {

        Rect rect = new Rect();
        textPaint.getTextBounds("A", 0, 1, rect);
        textHeight = (int)(rect.height()/scale);
        itemHeight = textHeight + (ITEM_PADDING_HEIGHT * 2);

    }

    /**
     * Wraps any index into 0..size-1, e.g. with 5 items: -7 gives 5 - 2 = 3, -5 gives 0, and 12
     * gives 12 - 10 = 2. An empty list makes the modulo throw ArithmeticException.
     */
    private int getCycledIndex(int index) {

        if (index < 0) {
            if (-index % mItems.size() == 0) {
                return 0;
            } else {
                return mItems.size() - (-index % mItems.size());
            }
        } else if (index >= mItems.size()) {
            return index - index / mItems.size() * mItems.size();
        } else {
            return index;
        }
    }

    /**
     * Moves by the distance the velocity covers in one 15 ms step, e.g. 1700 px/s gives 25.5 px,
     * then 20.4 after touchMove's 0.8 factor. Once a step is 1 px or less (under about 67 px/s),
     * it swaps the fling thread for a slow settle thread.
     */
    private void animationStep(float velocity) {
        float dy = velocity / 1000f * ANIMATION_STEP;

        if (Math.abs(dy) > 1f) {
            touchMove(prevY + dy, true);
        } else {
            if (animationThread != null) {
                animationThread.interrupt();
                animationThread = new Thread(new FinishRunner(1), "WheelScroller animation (step) Thread");
                animationThread.start();
            }
        }
    }

    /**
     * Moves the offset toward zero by velocity units per message; once within one step, it sets
     * the offset to zero and stops the thread.
     */
    private void finishStep(int velocity) {
        if (Math.abs(dyWithCurrentAnchor) > velocity) {
            dyWithCurrentAnchor -= velocity * Math.signum(dyWithCurrentAnchor);
        } else {
            if (animationThread != null) {
                dyWithCurrentAnchor = 0;
                animationThread.interrupt();
                animationThread = null;
            }
        }
    }

    private void initFramePaint() {
        framePaint = new Paint();
        framePaint.setColor(FRAME_COLOR);
        framePaint.setStrokeWidth(FRAME_WIDTH * scale);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setAntiAlias(true);
    }

    @Override
    public boolean onDown(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Maps the tap's distance from the centre to whole rows, e.g. y 250 in a 300 px view with
     * itemHeight 30 at scale 2: round(100 / 60) = 2. The offset of 2 rows keeps the new item where
     * it was tapped, and then the settle thread slides it to the centre.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int dItem = Math.round((e.getY() - (getHeight()/2))/(itemHeight*scale));
        current += dItem;
        dyWithCurrentAnchor = (dItem)*itemHeight;
        // Wraps when wrapping is on; otherwise stops at the first or last item.
        if (current < 0) current = cyclic ? getCycledIndex(current) : 0;
        else if (current >= mItems.size()) current = cyclic ? getCycledIndex(current) : mItems.size() - 1;

        // Replaces any running fling or settle thread with a faster settle of 4 units per step,
        // e.g. a 60 dp offset settles in 15 steps.
        if (animationThread != null) {
            animationThread.interrupt();
        }
        animationThread = new Thread(new FinishRunner(4), "WheelScroller animation (singleTapUp) Thread");
        animationThread.start();
        if (mListener != null) {
            mListener.onCurrentChanged(mItems.get(current).getValue(), current, mItems.size());
        }

        return true;
    }

    /**
     * Created with no Looper, so it runs on the thread that built the view; all offset and index
     * changes from the worker threads arrive here as messages.
     */
    private class AnimationHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ANIMATION) {
                animationStep(msg.arg1 / 1000f);
            } else {
                finishStep(msg.arg1);
            }
            invalidate();
        }
    }

    /**
     * Posts a FINISH message every 15 ms until interrupted; the number it carries is the amount
     * finishStep removes per step.
     */
    private class FinishRunner implements Runnable {

        private final int velocity;

        FinishRunner(int velocity) {

            this.velocity = velocity;
        }

        @Override
        public void run() {

            while (!Thread.currentThread().isInterrupted()) {

                Message message = new Message();
                message.what = FINISH;
                message.arg1 = velocity;
                handler.sendMessage(message);
                try {
                    Thread.sleep(ANIMATION_STEP);
                } catch (InterruptedException e) {

                    // sleep clears the interrupt flag when it throws, so the flag is set again to
                    // end the loop.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Posts a decaying velocity every 15 ms. It passes through the int arg1 as thousandths of a
     * pixel per second and loops until animationStep or a new touch interrupts it.
     */
    private class AnimationRunner implements Runnable {

        private static final float DECELERATION = 1.7f;
        private static final float MAX_VELOCITY = 1700f;
        private float velocity;
        private long time;

        AnimationRunner(float initialVelocity) {

            // Caps the starting speed at 1700 px/s and keeps its sign.
            velocity = Math.signum(initialVelocity) * Math.min(Math.abs(initialVelocity), MAX_VELOCITY);
            time = SystemClock.elapsedRealtime();
        }

        @Override
        public void run() {

            while (!Thread.currentThread().isInterrupted()) {

                long newTime = SystemClock.elapsedRealtime();
                // Removes 1.7 px/s for each elapsed millisecond, so the largest fling runs about
                // one second.
                velocity -= Math.signum(velocity) * DECELERATION * (newTime - time);
                time = newTime;

                Message message = new Message();
                message.arg1 = (int) (velocity * 1000);
                message.what = ANIMATION;
                handler.sendMessage(message);
                try {
                    Thread.sleep(ANIMATION_STEP);
                } catch (InterruptedException e) {

                    Thread.currentThread().interrupt();
                }
            }
        }
    }


    /**
     * Pairs the text drawn in a row with the value passed to the listener and matched by
     * setCurrent.
     */
    static class ScrollerItem {
        private final String text;
        private final Object value;

        ScrollerItem(String text, Object value) {
            this.text = text;
            this.value = value;
        }

        public String getText() {
            return text;
        }

        public Object getValue() {
            return value;
        }
    }

    public interface Listener {
        /**
         * Gets the selected value, its index and the item count whenever the centred item changes.
         */
        void onCurrentChanged(Object value, int current, int itemsCount);
        /**
         * Called when a drag goes past the first or last item.
         */
        void onBounds();
    }
}
