/*
 * Draws a filled highlight rectangle over part of the screen, in a colour taken from the theme.
 * Before the first draw after a measure or a refresh() call, it asks the registered listener for
 * new help data. The listener is expected to call hightLightHelpArea, which turns screen
 * coordinates into view coordinates and redraws.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import com.garvatix.ifx.R;

/**
 * 帮助用户提供提示信息的视图类
 * 
 */
public class InfoOverlayView extends View {
    /**
     * 提示信息的监听器
     */
    public static interface HelpInfoNeedUpdateListener {
        void onHelpInfoNeedUpdate(View v);
    }

    private RectF info = null;
    protected float density = 1.0f;
    final Paint infoItemPaint;
    protected static final int LINE_WIDTH = 4;
    private boolean needReloadInfos = true;
    private HelpInfoNeedUpdateListener needUpdateListener;

    public InfoOverlayView(Context context) {
        super(context);
        final DisplayMetrics metrics = context.getResources()
                .getDisplayMetrics();
        density = metrics.density;

        // Used only when the theme does not define the colour attribute.
        int normalColor = Color.argb(0x41, 0xff, 0xd5, 0x00);
        TypedArray typedArray = context
                .obtainStyledAttributes(R.styleable.InfoOverlayAttrs);

        if (typedArray != null) {
            normalColor = typedArray.getColor(0, normalColor);
            typedArray.recycle();
        }

        infoItemPaint = new Paint();
        infoItemPaint.setColor(normalColor);
        // The stroke width scales with screen density. At density 2.0 it is 4 * 2.0 = 8 pixels.
        infoItemPaint.setStrokeWidth(LINE_WIDTH * density);
        infoItemPaint.setAntiAlias(true);
        infoItemPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public void setInfoNeedUpdateListenerListener(
            HelpInfoNeedUpdateListener newValue) {
        needUpdateListener = newValue;
    }

    public void clear() {
        // Only requests a redraw. The current highlight rectangle is kept.
        invalidate();
    }

    /**
     * 重新调用回调，获取提示信息数据。
     */
    public void refresh() {
        clear();
        needReloadInfos = true;
        invalidate();
    }

    /**
     * 显示指定区域的高亮提示，区域坐标相对于屏幕
     * 
     * @param info
     *            {@link InfoOverlayData}对象
     */
    public void hightLightHelpArea(InfoOverlayData info) {
        // Copied so that offsetting does not change the caller's region.
        this.info = new RectF(info.region);

        /*
         * 要将区域坐标转为相对于OverlayView自己的坐标，需要减掉其在屏幕上的坐标
         */
        final int[] locations = new int[2];
        getLocationOnScreen(locations);
        // A region with its left edge at screen x 100, on a view whose left edge is at screen x
        // 40, is drawn from x 60.
        this.info.offset(-locations[0], -locations[1]);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        /*
         * 用户尺寸信息改变时需要重新获取预设的信息数据
         */
        needReloadInfos = true;
        invalidate();
    }

    protected void notifyHelpInfoNeedUpdate() {
        if (needUpdateListener != null) {
            needUpdateListener.onHelpInfoNeedUpdate(this);
        }
    }

    protected void reloadInfos() {
        notifyHelpInfoNeedUpdate();
        // The flag is cleared after the callback. A refresh() made from inside the listener
        // therefore does not cause a second callback on the next draw.
        needReloadInfos = false;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (needReloadInfos) {
            // invoke reloadInfos() here to avoid invoking it for every
            // drawing.
            reloadInfos();
        }

        if (info != null) {
            drawHelpInfo(info, canvas);
        }

        super.onDraw(canvas);
    }

    protected void drawHelpInfo(RectF info, Canvas canvas) {
        // FILL_AND_STROKE also strokes the edge, so the drawn area reaches half the stroke width
        // beyond the rectangle on each side.
        canvas.drawRect(info, infoItemPaint);
    }
}
