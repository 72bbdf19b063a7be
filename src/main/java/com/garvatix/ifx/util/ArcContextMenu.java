/*
 * Shows a full-screen overlay window holding up to eight item views laid out on an arc around the
 * last touch point, with optional highlight outlines and a center drawable. display builds the
 * menu, add attaches it as a window through the activity's WindowManager and registers it with an
 * ArcFrameLayout, and show animates the items out from the center. Layout places the items from
 * the stored touch event and rotates the arc until it fits the view. Touch moves highlight the
 * item under the finger, and dismiss animates everything back, reports the highlighted item to the
 * listener and removes the window.
 */
package com.garvatix.ifx.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.ifx.R;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Draws an arc context menu.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class ArcContextMenu extends ViewGroup {
    public static final String TAG = ArcContextMenu.class.getSimpleName();
    // Scale factor applied to the item under the finger while it is highlighted.
    private static final float SCALE = 1.2f;
    // Angle of the first item in screen coordinates, where y grows downward: 180 is directly left
    // of the center, 270 is directly above it.
    private static final float START_DEGREES = 180;
    // Angular gap between neighbouring items; eight items at 45 degrees each fill a full circle,
    // which matches the limit in addMenuItem.
    private static final float STEP_DEGREES = 45;
    private final ArrayList<ArcMenuItem> menuItems = new ArrayList<>();
    private final boolean computeByMaxSize = true;
    private final boolean confirmOnClick = true;
    private OnArcMenuItemSelectListener mListener;
    // Most recent touch event seen by dispatchTouchEvent or set from outside; its raw coordinates
    // become the arc center, and layout is skipped while it is null.
    private MotionEvent mLastEvent;
    private View previousHighlightView;
    private Drawable mCenterDrawable;
    private Paint mHighlightPaint;
    private ArrayList<ArcHighlightRect> mHighlightBounds;
    private boolean isVisible;
    // Set only by an ACTION_DOWN received by this view, so an UP that arrives without a preceding
    // DOWN here does not dismiss the menu.
    private boolean isSecondDown;
    // Arc center in raw screen coordinates, taken from mLastEvent; item frames and hit tests use
    // the same coordinate space.
    private int centerX, centerY;
    // True once item frames are computed; highlighting waits for it, and dismiss clears it so the
    // next show recomputes.
    private boolean isConfigured;

    public ArcContextMenu(Context context) {
        super(context);
        init(null);
    }

    public ArcContextMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ArcContextMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Fully transparent black background; show and dismiss animate its alpha to dim the screen
        // and clear it again.
        ColorDrawable background = new ColorDrawable(Color.BLACK);
        background.setAlpha(0);
        setBackgroundDrawable(background);

        mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHighlightPaint.setStyle(Paint.Style.STROKE);
        // Stroke is 1dp but never thinner than 2 pixels, so the outline stays visible on
        // low-density screens.
        mHighlightPaint.setStrokeWidth(Math.max(2, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics())));
        boolean useColor = false;
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, new int[]{R.attr.arcMenuCenterDrawable, R.attr.arcMenuHighlightColor});
            mCenterDrawable = ta.getDrawable(0);
            if (ta.hasValue(1)) {
                useColor = true;
                mHighlightPaint.setColor(ta.getColor(1, 0));
            }
            ta.recycle();
        }
        // XML attributes win; the theme attribute is only a fallback when no center drawable was
        // given in the layout.
        if (mCenterDrawable == null) {
            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.arcMenuCenterDrawable, typedValue, true);
            if (typedValue.resourceId != 0) {
                mCenterDrawable = getResources().getDrawable(typedValue.resourceId);
            }
        }
        // The theme colour is used only when the XML did not set one; if the theme does not
        // resolve the attribute, data keeps its default of 0, which is a fully transparent colour.
        if (!useColor) {
            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.arcMenuHighlightColor, typedValue, true);
            mHighlightPaint.setColor(typedValue.data);
        }
    }

    public void setOnArcMenuItemSelectListener(OnArcMenuItemSelectListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Highlight outlines are drawn first, so the center drawable paints over them.
        if (mHighlightBounds != null) {
            for (ArcHighlightRect rect : mHighlightBounds)
                rect.draw(canvas, mHighlightPaint);
        }
        if (mCenterDrawable != null) {
            canvas.save();
            int width = mCenterDrawable.getIntrinsicWidth();
            int height = mCenterDrawable.getIntrinsicHeight();
            // Centers the drawable on the touch point at its intrinsic size; for a 48x48 drawable
            // at (500, 800) it is drawn at (476, 776).
            canvas.translate(centerX - width / 2, centerY - height / 2);
            mCenterDrawable.setBounds(0, 0, width, height);
            mCenterDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Without a touch event there is no center to lay out around, so the children keep
        // whatever frames they had.
        if (mLastEvent == null) return;
        obtainCenterAndBounds();
        isConfigured = true;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Item positions depend on the old screen size, so a rotation or similar change closes the
        // menu rather than relaying it out.
        dismiss();
    }

    public void setHighlightBounds(ArrayList<ArcHighlightRect> bounds) {
        mHighlightBounds = bounds;
        // Redraws right away only while shown; otherwise onDraw picks the new outlines up on its
        // next pass.
        if (isVisible)
            invalidate();
    }

    public void setLastMotionEvent(MotionEvent event) {
        mLastEvent = event;
    }

    // Computes all item frames in three stages: choose a start angle, place the items around the
    // touch point, then rotate the arc while it crosses the view edges. Children are laid out only
    // after the final rotation, and each prepareBounds call overwrites the frames stored in the
    // menu items.
    private void obtainCenterAndBounds() {
        if (mLastEvent == null || menuItems.size() == 0) return;

        int childCount = getChildCount();
        float degrees = START_DEGREES;
        float offset = 0;
        //COMPUTE START ANGLE
        {
            // With more than four items the start moves counter-clockwise so the arc grows both
            // ways; six items give offset 90 and a start of 90, so items sit at 90, 135, 180, 225,
            // 270 and 315 degrees.
            if (childCount > 4) {
                offset = (childCount - 4) * STEP_DEGREES;
                degrees -= offset;
            }
        }
        //COMPUTE INITIAL POSITIONS
        {
            centerX = (int) mLastEvent.getRawX();
            centerY = (int) mLastEvent.getRawY();

            prepareBounds(degrees, false);
        }
        //LET'S ADJUST CENTER AND POSITIONS
        {
            Rect bounds = getArcBounds();
            //TRY TO SHIFT CENTER AND RE-COMPUTE
            {
                if (bounds.left < 0 || bounds.right > getWidth()) {
                    // The factor is positive left of the middle and negative right of it. With
                    // width 1000, centerX 100 and four items, factor 0.4 times 225 adds 90, so the
                    // arc starts at 270 and opens upward and to the right, away from the left
                    // edge. At centerX 900 the factor is -0.4 and the base is 45, which subtracts
                    // 18.
                    float factor = 0.5f - ((float) centerX) / getWidth();
                    degrees += factor * (((centerX < getWidth() / 2) ? 225 : 45) + offset);

                    prepareBounds(degrees, false);
                    bounds = getArcBounds();
                    if (bounds.right > getWidth() &&
                            bounds.bottom <= getHeight() - (bounds.right - getWidth())
                            ) {
                        // Rotates by the share of the width the arc reaches; right 1100 on a
                        // 1000-wide view adds 396 degrees, which is 36 degrees after a full turn.
                        degrees += (bounds.right / (float) getWidth()) * 360f;
                        prepareBounds(degrees, false);
                        bounds = getArcBounds();
                    }
                }
            }

            if (bounds.top < 0 || bounds.bottom > getHeight()) {
                float factor = 0.5f - ((float) centerY) / getHeight();
                // The top half of the screen uses a base of -180, which turns the arc toward the
                // lower side. Lower down, the base depends on which half holds the touch. Example:
                // centerY 100 on a 2000-high view gives factor 0.45 and subtracts 81, so four
                // items starting at 180 move to 99, 144, 189 and 234 degrees.
                degrees += factor * (((centerY < getHeight() / 2) ? -180 : ((centerX < getWidth() / 2) ? 15 : -45)) - offset);

                prepareBounds(degrees, false);
                bounds = getArcBounds();
                // A second correction runs only when one edge still overflows and the arc has room
                // along the other axis; its size again comes from how far past the edge the arc
                // reaches.
                if (bounds.top < 0 && bounds.right <= getWidth() + bounds.top) {
                    degrees += (Math.abs(bounds.top) / (float) getHeight()) * -360f;
                    prepareBounds(degrees, false);
                } else if (bounds.bottom > getHeight() && bounds.right <= getWidth() - (bounds.bottom - getHeight())) {
                    degrees += (bounds.bottom / (float) getHeight()) * 360f;
                    prepareBounds(degrees, false);
                }

                bounds = getArcBounds();
                if (bounds.right > getWidth() &&
                        bounds.bottom <= getHeight() - (bounds.right - getWidth())
                        ) {
                    degrees += (bounds.right / (float) getWidth()) * -360f;
                    prepareBounds(degrees, false);
                }
            }

        }
        // Layout uses the frames from the last prepareBounds call, so these calls must follow
        // every rotation.
        for (int i = 0; i < childCount; i++) {
            layoutChild(i);
        }
    }

    private Rect getArcBounds() {
        // The box starts at zero and widens from there, so it always spans the screen origin; the
        // checks above only compare its edges with the view size.
        int left = 0, top = 0, right = 0, bottom = 0;
        for (ArcMenuItem arcMenuItem : menuItems) {
            left = Math.min(arcMenuItem.bounds.left, left);
            right = Math.max(arcMenuItem.bounds.right, right);
            top = Math.min(arcMenuItem.bounds.top, top);
            bottom = Math.max(arcMenuItem.bounds.bottom, bottom);
        }
        return new Rect(left, top, right, bottom);
    }

    // Assigns angles in STEP_DEGREES increments, starting from degrees; with inverse set, the last
    // child gets the start angle and the first child gets the highest.
    private void prepareBounds(float degrees, boolean inverse) {
        final int childCount = getChildCount();
        if (inverse) {
            for (int i = childCount - 1; i > -1; i--) {
                prepareViewBounds(i, centerX, centerY, degrees);
                degrees += STEP_DEGREES;
            }
        } else {
            for (int i = 0; i < childCount; i++) {
                prepareViewBounds(i, centerX, centerY, degrees);
                degrees += STEP_DEGREES;
            }
        }
    }

    private void prepareViewBounds(int i, int centerX, int centerY, float degrees) {
        View child = getChildAt(i);
        // Each item slot is a square whose side is the larger measured dimension scaled by 1.1, so
        // an 80x60 child gets an 88-pixel slot.
        int childSize = getScaledSize(Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
        Rect frame = computeChildFrame(centerX, centerY,
                computeRadius(getChildCount(), childSize, 0, 0),
                degrees, childSize);
        // Frames are stored on the menu item found by the child's view id, so every child id must
        // match exactly one ArcMenuItem id.
        getMenuItem(child.getId()).bounds = frame;
    }

    private void layoutChild(int position) {
        View child = getChildAt(position);
        Rect frame = getMenuItem(child.getId()).bounds;
        child.layout(frame.left, frame.top, frame.right, frame.bottom);
    }

    private int computeRadius(final int childCount, final int childSize, final int childPadding, final int minRadius) {
        // A single item sits at the center, since minRadius is 0 here.
        if (childCount < 2) return minRadius;
        // radius at which neighbouring items, one step apart, just touch
        int radius = (int) ((childSize + childPadding)
                / 2 / Math.sin(Math.toRadians(STEP_DEGREES / 2)));
        return Math.max(radius, minRadius);
    }

    private Rect computeChildFrame(final int centerX, final int centerY, final int radius,
                                   final float degrees, final int size) {
        return computeChildFrame(centerX, centerY, radius, radius, degrees, size, size);
    }

    private Rect computeChildFrame(final int centerX, final int centerY, final int radiusX, final int radiusY,
                                   final float degrees, final int width, final int height) {
        // Angles are measured clockwise on screen because y grows downward, so 90 degrees puts the
        // child directly below the center.
        final double childCenterX = centerX + radiusX * Math.cos(Math.toRadians(degrees));
        final double childCenterY = centerY + radiusY * Math.sin(Math.toRadians(degrees));

        double left = childCenterX - width / 2;
        double top = childCenterY - height / 2;
        double right = childCenterX + width / 2;
        double bottom = childCenterY + height / 2;

        // Casting to int truncates toward zero, so frames can shift by up to a pixel relative to
        // the exact center.
        return new Rect((int) left, (int) top, (int) right, (int) bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Children are measured with the menu's own specs; their measured size then drives
                // both the slot size and the show animation's start offset.
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    public void addMenuItem(ArcMenuItem item) {
        // Eight items already fill the circle at 45 degrees each, so a ninth is rejected.
        if (menuItems.size() == 8)
            throw new IndexOutOfBoundsException("ArcContextMenu.class support only 8 menu items");
        menuItems.add(item);
        addView(makeItemView(item));
    }

    private View makeItemView(ArcMenuItem item) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.arc_menu_item_view, null);
        TextView labelView = (TextView) view.findViewById(R.id.title);
        ImageView iconView = (ImageView) view.findViewById(R.id.image);
        // A titleResource of -1 means no string resource was set, so the plain title text is used
        // instead.
        if (item.titleResource != -1)
            labelView.setText(item.titleResource);
        else
            labelView.setText(item.title);
        iconView.setImageDrawable(item.icon);
        // The view id links this view to its item for getMenuItem, findViewById and the frame
        // lookup in layout.
        view.setId(item.id);
        return view;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release of Back closes a visible menu; the press itself still goes to the
        // normal dispatch path.
        if (isVisible && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event is stored before the visibility check, so the touch that opens the menu can
        // also supply its center; while hidden, no event reaches the children or onTouchEvent.
        mLastEvent = ev;
        return isVisible && super.dispatchTouchEvent(ev);
    }

    // Hit-tests against the stored item frames instead of the views, so the larger 1.1-scaled slot
    // counts as a hit, and the first matching item wins.
    private View getViewNearLocation(int x, int y) {
        for (ArcMenuItem arcMenuItem : menuItems)
            if (arcMenuItem.bounds.contains(x, y)) return findViewById(arcMenuItem.id);
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isSecondDown)
                    dismiss();
                isSecondDown = false;
                // confirmOnClick is true, so UP and CANCEL return false while every other action
                // returns true.
                return !confirmOnClick;
            case MotionEvent.ACTION_DOWN:
                isSecondDown = true;
                // fall through
            case MotionEvent.ACTION_MOVE:
                checkHighlightView(event);
                return true;
        }
        return true;
    }

    private void checkHighlightView(MotionEvent event) {
        if (isConfigured && isSecondDown) {
            View view = getViewNearLocation((int) event.getRawX(), (int) event.getRawY());
            if (view != null) {
                // Staying on the same item does nothing, so the grow animation is not restarted on
                // every move.
                if (view.equals(previousHighlightView))
                    return;
                view.setActivated(true);
                view.animate().scaleX(SCALE).scaleY(SCALE)
                        .setInterpolator(new OvershootInterpolator(1.5f)).start();
            }
            // Runs both when the finger moves to another item and when it leaves all items, in
            // which case previousHighlightView becomes null and nothing is reported on dismiss.
            if (previousHighlightView != null) {
                previousHighlightView.setActivated(false);
                previousHighlightView.animate().scaleX(1f).scaleY(1f)
                        .setInterpolator(new DecelerateInterpolator(1.5f)).setDuration(225).start();
            }
            previousHighlightView = view;
        }
    }

    private void add(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity layout must contain an ArcFrameLayout with id arc_menu_parent;
                // otherwise requireNonNull throws with this message before any window is added.
                ArcFrameLayout arcFrameLayout = (ArcFrameLayout) activity.findViewById(R.id.arc_menu_parent);
                Objects.requireNonNull(arcFrameLayout, "ArcFrameLayout not found, but you try to use ArcContextMenu... don't do that...");
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                // A full-screen translucent window with no dim and no window animation; the menu
                // does its own dimming through the background alpha.
                params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    params.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
                params.dimAmount = 0.f;
                params.format = PixelFormat.TRANSLUCENT;
                params.windowAnimations = 0;
                activity.getWindowManager().addView(ArcContextMenu.this, params);
                // The frame layout is given the menu only after the window is added.
                arcFrameLayout.setArcMenu(ArcContextMenu.this);
            }
        });
    }

    public void show() {
        // Posted so the work runs later on the UI thread, after the window has been added by the
        // add call.
        post(new Runnable() {
            @Override
            public void run() {
                // When layout has not configured the menu yet, the frames are computed here
                // directly instead of waiting for the requested layout pass.
                if (!isConfigured) {
                    requestLayout();
                    obtainCenterAndBounds();
                }
                if (mCenterDrawable != null) {
                    ObjectAnimator.ofInt(mCenterDrawable, "alpha", 0, 255).setDuration(350).start();
                }
                if (mHighlightBounds != null) {
                    ObjectAnimator.ofInt(mHighlightPaint, "alpha", 0, 255).setDuration(250).start();
                }
                // Dims the background to alpha 217 out of 255.
                ObjectAnimator animator = ObjectAnimator.ofInt(getBackground(), "alpha", 217);
                animator.setInterpolator(new DecelerateInterpolator(1.2f));
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        if (mLastEvent != null) {
                            View child;
                            final int childCount = getChildCount();
                            for (int i = 0; i < childCount; i++) {
                                child = getChildAt(i);
                                // setX and setY move the child onto the center by changing its
                                // translation, so animating translation back to 0 slides each
                                // child out to its laid-out frame.
                                child.setX(centerX - child.getMeasuredWidth() / 2);
                                child.setY(centerY - child.getMeasuredHeight() / 2);
                                child.animate().translationX(0).translationY(0)
                                        .setDuration(350).setInterpolator(new OvershootInterpolator(1.2f)).start();
                            }
                        }
                    }
                });
                animator.start();
                // Set as the animations start, so touches pass dispatchTouchEvent from now on.
                isVisible = true;
            }
        });
    }

    public void dismiss() {
        if (mCenterDrawable != null) {
            ObjectAnimator.ofInt(mCenterDrawable, "alpha", 255, 0).setDuration(350).start();
        }
        if (mHighlightBounds != null) {
            ObjectAnimator.ofInt(mHighlightPaint, "alpha", 255, 0).setDuration(350).start();
        }
        ObjectAnimator animator = ObjectAnimator.ofInt(this.getBackground(), "alpha", 217, 0).setDuration(350);
        animator.setInterpolator(new AccelerateInterpolator(1.5f));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (mLastEvent != null) {
                    View child;
                    int childCount = getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        child = getChildAt(i);
                        // The targets are computed from each child's current position, moving it
                        // back toward the center while fading it out and undoing any highlight
                        // scale.
                        child.animate()
                                .translationX(centerX - child.getMeasuredWidth() / 2 - child.getX())
                                .translationY(centerY - child.getMeasuredHeight() / 2 - child.getY())
                                .alpha(0f).scaleX(1f).scaleY(1f)
                                .setInterpolator(new AnticipateInterpolator(1.2f)).setDuration(300).start();
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The item reported is the one highlighted when the fade ends, which is the last
                // item under the finger before release.
                if (mListener != null && previousHighlightView != null)
                    mListener.onArcMenuItemSelect(getMenuItem(previousHighlightView.getId()));
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Removal waits 75 ms after the fade. IllegalArgumentException, which
                        // WindowManager throws for a view it does not hold, is ignored, so
                        // repeated dismiss calls do not crash.
                        if (getContext() != null)
                            try {
                                ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(ArcContextMenu.this);
                            } catch (IllegalArgumentException ignore) {
                            }
                    }
                }, 75);
            }
        });
        animator.start();
        // Cleared at once, not at the end of the fade, so touches stop reaching the menu and a
        // later show recomputes the layout.
        isConfigured = isVisible = false;
    }

    // Linear search that returns the first item with the id, or null when none matches.
    public final ArcMenuItem getMenuItem(int id) {
        for (ArcMenuItem arcMenuItem : menuItems)
            if (arcMenuItem.id == id) return arcMenuItem;
        return null;
    }

    // Builds, attaches and shows a menu in one call; items are added before the window is
    // attached, and show's posted work runs after add's.
    public static ArcContextMenu display(Activity activity, ArrayList<ArcMenuItem> menuItems, ArrayList<ArcHighlightRect> highlightRects) {
        ArcContextMenu menu = new ArcContextMenu(activity);
        for (ArcMenuItem item : menuItems)
            menu.addMenuItem(item);
        menu.setHighlightBounds(highlightRects);
        menu.add(activity);
        menu.show();
        return menu;
    }

    private int getScaledSize(float maxSize) {
        // Adds 10% around each item so that neighbouring slots leave a gap.
        return (int) (maxSize * 1.1f);
    }

    public interface OnArcMenuItemSelectListener {
        void onArcMenuItemSelect(ArcMenuItem menuItem);
    }

    public static class ArcHighlightRect {
        private final Rect mRect;
        private boolean isLeftVisible = true;
        private boolean isTopVisible = true;
        private boolean isRightVisible = true;
        private boolean isBottomVisible = true;

        public static ArcHighlightRect make(Rect itemFrame, Rect parentFrame, Rect anchorFrame) {
            ArcHighlightRect result = new ArcHighlightRect(itemFrame);
            result.inspect(parentFrame, anchorFrame);
            return result;
        }

        ArcHighlightRect(Rect rect) {
            mRect = rect;
        }

        public Rect getRect() {
            return mRect;
        }

        /**
         * Hides one side on each axis where the item and anchor sizes differ. A frame whose left
         * edge is past half the parent width loses its right edge, otherwise its left edge; a
         * frame whose top lies more than half the parent height below the parent's top loses its
         * bottom edge, otherwise its top edge.
         */
        void inspect(Rect parent, Rect anchor) {
            if (mRect.width() != anchor.width()) {
                if (mRect.left > (parent.width() / 2)) {
                    isRightVisible = false;
                } else {
                    isLeftVisible = false;
                }
            }
            if (mRect.height() != anchor.height()) {
                if ((mRect.top - parent.top) > (parent.height() / 2)) {
                    isBottomVisible = false;
                } else {
                    isTopVisible = false;
                }
            }

        }

        public void draw(Canvas canvas, Paint paint) {
            // Lines are inset by half the stroke width so the stroke stays inside the rect; a
            // stroke of 3 gives an inset of 1.
            int half = (int) (paint.getStrokeWidth()) / 2;
            if (isLeftVisible)
                canvas.drawLine(mRect.left + half, mRect.top + half, mRect.left + half, mRect.bottom - half, paint);
            if (isTopVisible)
                canvas.drawLine(mRect.left + half, mRect.top + half, mRect.right - half, mRect.top + half, paint);
            if (isRightVisible)
                canvas.drawLine(mRect.right - half, mRect.top + half, mRect.right - half, mRect.bottom - half, paint);
            if (isBottomVisible)
                canvas.drawLine(mRect.left + half, mRect.bottom - half, mRect.right - half, mRect.bottom - half, paint);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Equality also holds against a bare Rect equal to the wrapped one, so Rect values can
            // be matched against highlight outlines.
            if (o instanceof Rect)
                return o.equals(mRect);
            if (o instanceof ArcHighlightRect)
                return mRect != null && mRect.equals(((ArcHighlightRect) o).mRect);
            return false;
        }
    }

    public static class ArcMenuItem {
        private int id = -1;
        private String title;
        private int titleResource = -1;
        private Drawable icon;
        /**
         * Frame in raw screen coordinates, written during layout and read by hit tests once the
         * menu is configured.
         */
        private Rect bounds;

        /**
         * The setters return this, so an item is built by chaining calls.
         */
        public ArcMenuItem titleResource(int titleResource) {
            this.titleResource = titleResource;
            return this;
        }

        public ArcMenuItem icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public ArcMenuItem id(int id) {
            this.id = id;
            return this;
        }

        public int getId() {
            return id;
        }
    }
}
