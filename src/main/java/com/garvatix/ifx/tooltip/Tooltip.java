/*
 * Shows a text bubble with a confirm button next to an anchor view, placed on one side of it, and
 * can dim the screen behind it. Builder collects the settings and build() fixes them in final
 * fields. show() makes the bubble and an optional arrow, measures them, places them beside the
 * anchor within the screen, and opens them in a PopupWindow. The popup's dismiss listener closes
 * the overlay and tells the OnDismissListener whether the button caused the dismissal. The button
 * click and dismiss() set dismissedByUser just before closing, so the listener reads it.
 */
package com.garvatix.ifx.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A hint bubble pointing at a view, shown in a popup window until the user confirms it with its
 * button or the screen dismisses it. An optional overlay dims the screen (or the given root view)
 * and holds back touches while the tooltip shows.
 */
public class Tooltip {

    /**
     * Called once for each dismissal of a shown popup, whether it came from the button or from
     * dismiss().
     */
    public interface OnDismissListener {
        /**
         * @param byUser true when the user pressed the tooltip's button
         */
        void onDismiss(Tooltip tooltip, boolean byUser);
    }

    /**
     * Background of the dimming view, as an ARGB colour int.
     */
    private static final int OVERLAY_COLOR = 0x99000000;

    private static final int DEFAULT_PADDING_DP = 8;

    private static final int ARROW_WIDTH_DP = 16;

    private static final int ARROW_HEIGHT_DP = 8;

    private final Context context;
    private final View anchorView;
    private final View rootView;
    private final CharSequence text;
    private final String buttonText;
    private final TooltipUtils.DefaultType type;
    private final boolean showArrow;
    private final int gravity;
    private final boolean showOverlay;
    private final int padding;
    private final int margin;
    private final boolean reversed;
    private final float maxWidth;
    private final OnDismissListener onDismissListener;

    /**
     * Both popups are made anew on each show(); overlay stays null when there is no overlay and is
     * cleared once it closes.
     */
    private PopupWindow popup;
    private PopupWindow overlay;
    /**
     * Set just before the popup closes and read by the popup's dismiss listener; show() resets it
     * to false.
     */
    private boolean dismissedByUser;

    private Tooltip(Builder builder) {
        context = builder.context;
        anchorView = builder.anchorView;
        rootView = builder.rootView;
        text = builder.text;
        buttonText = builder.buttonText;
        type = builder.type;
        showArrow = builder.showArrow;
        gravity = builder.gravity;
        showOverlay = builder.showOverlay;
        // A negative padding, which is the Builder's default of -1, means 8dp converted to pixels
        // for this screen.
        padding = builder.padding >= 0 ? builder.padding : TooltipUtils.dpToPx(context, DEFAULT_PADDING_DP);
        margin = builder.margin;
        reversed = builder.reversed;
        maxWidth = builder.maxWidth;
        onDismissListener = builder.onDismissListener;
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    /**
     * Does nothing while the tooltip already shows or while the anchor is not attached to a window.
     */
    public void show() {
        // A null window token means the anchor is not in a window yet, and showAtLocation would
        // have no window to attach to.
        if (isShowing() || anchorView == null || anchorView.getWindowToken() == null) {
            return;
        }
        // Gravity values are turned into one of four concrete sides here, so the rest of show()
        // only needs to handle TOP, BOTTOM, LEFT and RIGHT.
        final int side = resolveSide();
        final boolean vertical = side == Gravity.TOP || side == Gravity.BOTTOM;
        final int arrowWidth = TooltipUtils.dpToPx(context, ARROW_WIDTH_DP);
        final int arrowHeight = TooltipUtils.dpToPx(context, ARROW_HEIGHT_DP);

        // The button closes the popup directly; the overlay and the listener are handled in the
        // popup's dismiss listener below.
        View bubble = TooltipUtils.createContentView(context, text, buttonText, type, padding, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissedByUser = true;
                popup.dismiss();
            }
        });
        LinearLayout content = new LinearLayout(context);
        // A tooltip above or below the anchor stacks arrow and bubble vertically, and one to the
        // left or right puts them side by side.
        content.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        ArrowView arrow = null;
        if (showArrow) {
            arrow = new ArrowView(context, side, TooltipUtils.bubbleColor(context));
            // The arrow points sideways when the tooltip is to the left or right, so its width and
            // height are swapped.
            LinearLayout.LayoutParams arrowParams = vertical
                    ? new LinearLayout.LayoutParams(arrowWidth, arrowHeight)
                    : new LinearLayout.LayoutParams(arrowHeight, arrowWidth);
            arrow.setLayoutParams(arrowParams);
        }
        // The arrow sits on the side facing the anchor.
        boolean arrowFirst = side == Gravity.BOTTOM || side == Gravity.RIGHT;
        if (arrow != null && arrowFirst) {
            content.addView(arrow);
        }
        content.addView(bubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (arrow != null && !arrowFirst) {
            content.addView(arrow);
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // maxWidth 0, the default, means no limit other than the screen width.
        int availableWidth = maxWidth > 0 ? Math.min((int) maxWidth, metrics.widthPixels) : metrics.widthPixels;
        // The content is measured before it is shown because the popup needs a fixed size and the
        // position depends on that size.
        content.measure(View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();

        int[] anchor = new int[2];
        anchorView.getLocationOnScreen(anchor);
        // For a 200px wide anchor at x 100, anchorCenterX is 200.
        int anchorCenterX = anchor[0] + anchorView.getWidth() / 2;
        int anchorCenterY = anchor[1] + anchorView.getHeight() / 2;
        int x;
        int y;
        // The tooltip is centred on the anchor along the edge it touches and moved off that edge
        // by margin. Example for TOP: anchor at (100, 500) sized 200x40, content 160x80, margin 10
        // gives x = 200 - 80 = 120 and y = 500 - 80 - 10 = 410.
        switch (side) {
            case Gravity.TOP:
                x = anchorCenterX - width / 2;
                y = anchor[1] - height - margin;
                break;
            case Gravity.LEFT:
                x = anchor[0] - width - margin;
                y = anchorCenterY - height / 2;
                break;
            case Gravity.RIGHT:
                x = anchor[0] + anchorView.getWidth() + margin;
                y = anchorCenterY - height / 2;
                break;
            default:
                x = anchorCenterX - width / 2;
                y = anchor[1] + anchorView.getHeight() + margin;
                break;
        }
        // The position is clamped so the whole popup stays on screen, which may move it off centre
        // or over the anchor. Example: on a 1080px wide screen, with width 160, x is kept between
        // 0 and 920.
        x = Math.max(0, Math.min(x, metrics.widthPixels - width));
        y = Math.max(0, Math.min(y, metrics.heightPixels - height));
        // The arrow is shifted along the bubble so it still points at the anchor's centre after
        // clamping, but it is kept inside the bubble. Example: anchorCenterX 200, x 120 and a 32px
        // arrow give leftMargin 200 - 120 - 16 = 64, which fits within 0 to 160 - 32 = 128.
        if (arrow != null) {
            LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) arrow.getLayoutParams();
            if (vertical) {
                arrowParams.leftMargin = Math.max(0, Math.min(anchorCenterX - x - arrowWidth / 2, width - arrowWidth));
            } else {
                arrowParams.topMargin = Math.max(0, Math.min(anchorCenterY - y - arrowWidth / 2, height - arrowWidth));
            }
        }

        // The overlay is opened before the bubble so that the bubble lies above it.
        if (showOverlay) {
            View overlaySpace = rootView != null ? rootView : anchorView.getRootView();
            View dim = new View(context);
            dim.setBackgroundColor(OVERLAY_COLOR);
            // A clickable view consumes the touches that land on it, so the screen underneath gets
            // none while the tooltip shows.
            dim.setClickable(true);
            // It is sized and placed from the covered view's current size and position on screen,
            // so that view must already be laid out.
            overlay = new PopupWindow(dim, overlaySpace.getWidth(), overlaySpace.getHeight());
            int[] root = new int[2];
            overlaySpace.getLocationOnScreen(root);
            overlay.showAtLocation(anchorView, Gravity.NO_GRAVITY, root[0], root[1]);
        }

        // Cleared here so a value left over from an earlier showing cannot carry into this one.
        dismissedByUser = false;
        popup = new PopupWindow(content, width, height);
        // All closing paths lead here, including the button and dismiss(). This closes the overlay
        // together with the bubble and then reports to the listener.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (overlay != null) {
                    overlay.dismiss();
                    overlay = null;
                }
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(Tooltip.this, dismissedByUser);
                }
            }
        });
        // x and y are screen coordinates, as Gravity.NO_GRAVITY positions the popup from the top
        // left corner.
        popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * The listener receives byUser false; does nothing while the tooltip is not showing.
     */
    public void dismiss() {
        if (isShowing()) {
            dismissedByUser = false;
            popup.dismiss();
        }
    }

    /**
     * START and END follow the reading direction: with isReversed(true) START is the right side.
     */
    private int resolveSide() {
        // Example: START with isReversed(true) gives RIGHT, and without it LEFT.
        if (gravity == Gravity.START) {
            return reversed ? Gravity.RIGHT : Gravity.LEFT;
        }
        if (gravity == Gravity.END) {
            return reversed ? Gravity.LEFT : Gravity.RIGHT;
        }
        if (gravity == Gravity.TOP || gravity == Gravity.LEFT || gravity == Gravity.RIGHT) {
            return gravity;
        }
        // BOTTOM and any value not handled above, such as Gravity.CENTER, place the tooltip below
        // the anchor.
        return Gravity.BOTTOM;
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private View rootView;
        private CharSequence text;
        private String buttonText;
        private TooltipUtils.DefaultType type = TooltipUtils.DefaultType.DEFAULT;
        private boolean showArrow;
        private int gravity = Gravity.BOTTOM;
        private boolean showOverlay;
        /**
         * -1 means no padding was set, and the constructor then uses its default.
         */
        private int padding = -1;
        private int margin;
        private boolean reversed;
        /**
         * 0 means no width limit; the value is in pixels and is cut to the screen width in show().
         */
        private float maxWidth;
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        /**
         * The view the overlay covers; without it the overlay covers the anchor's whole window.
         */
        public Builder rootView(View rootView) {
            this.rootView = rootView;
            return this;
        }

        public Builder contentView(CharSequence text, String buttonText, TooltipUtils.DefaultType type) {
            this.text = text;
            this.buttonText = buttonText;
            this.type = type;
            return this;
        }

        public Builder showArrow(boolean showArrow) {
            this.showArrow = showArrow;
            return this;
        }

        /**
         * Side of the anchor the tooltip appears on: Gravity.TOP, BOTTOM, LEFT, RIGHT, START or END.
         */
        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder showOverlay(boolean showOverlay) {
            this.showOverlay = showOverlay;
            return this;
        }

        public Builder padding(int padding) {
            this.padding = padding;
            return this;
        }

        /**
         * Distance in pixels between the anchor and the tooltip; negative values overlap them.
         */
        public Builder margin(int margin) {
            this.margin = margin;
            return this;
        }

        public Builder isReversed(boolean reversed) {
            this.reversed = reversed;
            return this;
        }

        public Builder maxWidth(float maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder onDismissListener(OnDismissListener onDismissListener) {
            this.onDismissListener = onDismissListener;
            return this;
        }

        public Tooltip build() {
            return new Tooltip(this);
        }
    }

    /**
     * Triangle pointing from the bubble towards the anchor.
     */
    private static class ArrowView extends View {
        /**
         * One of the four sides from resolveSide(), the side of the anchor the bubble is on; the
         * arrow points the other way, towards the anchor.
         */
        private final int side;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        ArrowView(Context context, int side, int color) {
            super(context);
            this.side = side;
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The triangle fills the view's current bounds, so its size comes from the layout
            // params set in show().
            float w = getWidth();
            float h = getHeight();
            path.reset();
            switch (side) {
                case Gravity.TOP: // bubble above the anchor: point down
                    path.moveTo(0, 0);
                    path.lineTo(w, 0);
                    path.lineTo(w / 2, h);
                    break;
                case Gravity.LEFT: // bubble left of the anchor: point right
                    path.moveTo(0, 0);
                    path.lineTo(w, h / 2);
                    path.lineTo(0, h);
                    break;
                case Gravity.RIGHT: // bubble right of the anchor: point left
                    path.moveTo(w, 0);
                    path.lineTo(0, h / 2);
                    path.lineTo(w, h);
                    break;
                default: // bubble below the anchor: point up
                    path.moveTo(0, h);
                    path.lineTo(w / 2, 0);
                    path.lineTo(w, h);
                    break;
            }
            // Closing the path adds the third edge so the fill covers a full triangle.
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
