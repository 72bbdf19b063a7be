/*
 * Base for paged overlay dialogs: the subclass supplies a layout with a flipper, a page indicator
 * and a navigator, and callers hand over page descriptions with setInfos. Only the current page is
 * inflated at any time. Flings or subclass buttons call showNext and showPrevious. These step the
 * shared page index with wrap-around, inflate the new page into the flipper, animate to it,
 * refresh the dot indicator and fire notifyPageChanged. Page images come from theme attributes and
 * are decoded at reduced size for a target of 260 by 240 dp.
 */
package com.garvatix.ifx.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.CheckableDialog;
import com.garvatix.ifx.view.InfoOverlayData;
import com.garvatix.ifx.view.LinearListView;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayDialog extends CheckableDialog {

    /**
     * Fling thresholds are in raw pixels and pixels per second, taken straight from MotionEvent
     * values without density scaling.
     */
    protected final int SWIPE_MIN_DISTANCE = 90;
    protected final int SWIPE_THRESHOLD_VELOCITY = 150;
    protected final boolean rotate;
    /**
     * The indicator adapter and the listeners read this index, so every change is followed by
     * notifyDataSetChanged and notifyPageChanged.
     */
    protected int mCurrentPageIndex = 0;
    protected final List<InfoOverlayData> infos = new ArrayList<InfoOverlayData>();
    protected final int pageSelectedDrawable;
    protected final int pageNotSelectedDrawable;
    private final int imageWidth;
    private final int imageHeight;

    protected OverlayDialog(Context context, int theme) {
        super(context, theme);
        rotate = true;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key does not close it; HelpOverlayDialog's close button
        // instead calls dismiss and notifyDialogClosed.
        setCancelable(false);
        // The content view must be set before any findViewById below; getContentViewId runs here,
        // before subclass fields are initialized, so it has to return a constant.
        setContentView(getContentViewId());

        pageSelectedDrawable = R.drawable.info_dialog_page_selected;
        pageNotSelectedDrawable = R.drawable.info_dialog_page_unselected;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Target decode size in pixels; at density 2.0 this is 520 by 480.
        imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260, dm);
        imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, dm);


        //Create a GestureDetector to detect swipes on the flipper
        final GestureDetector detector = new GestureDetector(new SwipeGestureDetector());
        // The adapter must exist before pageIndicator.setAdapter and init() use it below.
        adapter = getAdapter(context);
        // Detect touch on the Viewflipper
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        flipper.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                // send the motion event to the GestureDetector
                detector.onTouchEvent(event);
                // Consuming every event keeps the whole gesture, starting with the down event,
                // flowing to the detector so flings can be recognized.
                return true;
            }
        });
        pageIndicator = (LinearListView) findViewById(R.id.pageIndicator);
        pageIndicator.setAdapter(adapter);
        mCurrentPageIndex = 0;
        // Runs while infos is still empty, so the navigator is hidden and page 0 is announced
        // until setInfos is called.
        init();
    }

    /**
     * Draws one dot per page; getCount reads infos.size() instead of the adapter's own item list.
     */
    protected class PageIndicatorAdapter extends ArrayAdapter<Boolean> {

        public PageIndicatorAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new ImageView(getContext());
                convertView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            ((ImageView) convertView).setImageResource(position == mCurrentPageIndex ? pageSelectedDrawable : pageNotSelectedDrawable);
            return convertView;
        }

        public int getCount() {
            return infos.size();
        }
    }

    protected final PageIndicatorAdapter adapter;
    protected final ViewFlipper flipper;
    protected final LinearListView pageIndicator;

    public OverlayDialog(Context context) {
        this(context, R.style.InfoOverlayDialogTheme);
    }

    private DialogInterface.OnDismissListener closeListener;

    public void setOnCloseListener(DialogInterface.OnDismissListener listener) {
        closeListener = listener;
    }

    private InfoPageChangedListener pageListener;

    public void setInfoPageChangedListener(InfoPageChangedListener listener) {
        this.pageListener = listener;
    }

    /**
     * Keeps the current index when it is still in range: index 2 survives a new list of 3 pages
     * but resets to 0 for a list of 2.
     */
    public void setInfos(List<InfoOverlayData> infos) {
        this.infos.clear();
        this.infos.addAll(infos);
        flipper.removeAllViews();
        // Only the current page is inflated, and nothing for an empty list.
        if (this.infos.size() > mCurrentPageIndex) {
            inflateView(mCurrentPageIndex);
            // Clearing the animations makes the replaced page appear without a transition.
            flipper.setInAnimation(null);
            flipper.setOutAnimation(null);
            flipper.setDisplayedChild(0);
        } else {
            mCurrentPageIndex = 0;
            if (!this.infos.isEmpty()) {
                // For an empty list nothing is inflated and the flipper stays empty.
                inflateView(0);
            }
        }
        init();
    }

    private void inflateView(int position) {
        // Keeps at most the previously shown page, so after the add below the flipper holds the
        // outgoing and incoming pages for the animation.
        while (flipper.getChildCount() > 1) {
            flipper.removeViewAt(0);
        }

        InfoOverlayData info = infos.get(position);
        View view = getLayoutInflater().inflate(info.layoutId, null);
        flipper.addView(view);
        // An imageAttr of 0 means the page has no image; otherwise the page layout must contain an
        // ImageView with id image.
        if (info.imageAttr != 0) {
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            Bitmap bmp = getBitmap(infos.get(position).imageAttr);
            imageView.setImageBitmap(bmp);
        }
    }

    /**
     * Out-of-range indices, including any index while the list is empty, yield a new
     * InfoOverlayData instead of null.
     */
    public InfoOverlayData getInfo(int index) {
        if (index >= 0 && index < infos.size()) {
            return infos.get(index);
        }
        return new InfoOverlayData();
    }

    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A leftward drag of more than 90 pixels at over 150 pixels per second goes forward,
            // and the mirrored rightward drag goes back; anything else is left unhandled.
            try {
                //right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    showNext();
                    return true;
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    showPrevious();
                    return true;
                }
            } catch (Exception e) {
                // Any exception is logged and the fling is reported as unhandled.
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Reports closing through the listener set with setOnCloseListener, passing this dialog.
     */
    protected void notifyDialogClosed() {
        if (closeListener != null) {
            closeListener.onDismiss(this);
        }
    }

    protected void notifyPageChanged() {
        if (pageListener != null) {
            pageListener.onPageChanged(this, mCurrentPageIndex);
        }
    }

    /**
     * The layout must contain the ids flipper, pageIndicator and infoNavigator, which the
     * constructor and init() look up.
     */
    protected abstract int getContentViewId();

    protected void showNext() {
        // With zero or one page, navigation does nothing.
        if (infos.size() > 1) {
            flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.left_out));
            mCurrentPageIndex++;
            // Wraps forward: with 3 pages, index 2 becomes 3 and then 0.
            if (mCurrentPageIndex >= infos.size()) {
                mCurrentPageIndex = 0;
            }
            inflateView(mCurrentPageIndex);
            flipper.showNext();
            // Redraws the dots so the new index is marked.
            adapter.notifyDataSetChanged();
            notifyPageChanged();
        }
    }

    protected void showPrevious() {
        if (infos.size() > 1) {
            flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_in));
            flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_out));
            mCurrentPageIndex--;
            // Wraps backward: index 0 becomes -1 and then infos.size() - 1, which is 2 with 3
            // pages.
            if (mCurrentPageIndex < 0) {
                mCurrentPageIndex = infos.size() - 1;
            }
            inflateView(mCurrentPageIndex);
            flipper.showPrevious();
            adapter.notifyDataSetChanged();
            notifyPageChanged();
        }
    }

    protected void init() {
        // The navigator is shown only when there is more than one page.
        findViewById(R.id.infoNavigator).setVisibility(infos.size() > 1 ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        notifyPageChanged();
    }


    protected PageIndicatorAdapter getAdapter(Context context) {
        return new PageIndicatorAdapter(context, 0);
    }

    /**
     * Resolves the theme attribute to a drawable resource and reads only its bounds in the first
     * decode, which returns no bitmap. It then picks a sample size for the target and decodes for
     * real in RGB_565, which takes 2 bytes per pixel against 4 for ARGB_8888.
     */
    private Bitmap getBitmap(int attr) {
        TypedValue a = new TypedValue();
        getContext().getTheme().resolveAttribute(attr, a, true);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeResource(getContext().getResources(), a.resourceId, options);
        options.inSampleSize = calculateInSampleSize(options, imageWidth, imageHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(getContext().getResources(), a.resourceId, options);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions, once divided by it,
     * above the request. For a 2000 by 2000 image and a 260 by 240 request, half is 1000: the
     * divisors 1 and 2 pass, so the value doubles to 4, where 250 fails the width test. The result
     * is 4, giving a 500 by 500 decode. Images no larger than the request get 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // half height and half width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    /**
     * Called after each page change and from init(), with the new index.
     */
    public interface InfoPageChangedListener {
        void onPageChanged(OverlayDialog dialog, int pageIndex);
    }

}
