/*
 * Shows one news story: the headline and date come from the NewsDTO in the fragment arguments, and
 * the body is shown in a WebView once the hosting activity passes in the NewsDetailDTO. onResume
 * requests the detail from the controller, and updateNewsDetail wraps the story text in HTML
 * styled with the theme's text colour. The story is stored in NewsDatabase as read only when it is
 * both really visible and has a loaded story; both setRealVisible and updateNewsDetail run that
 * check, so either order works. Zoom controls fade in on touch, and a main-thread handler hides
 * them 1.5 seconds after a touch ends unless a newer touch cancels the pending message.
 */
package com.garvatix.ifx.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ZoomControls;

import androidx.fragment.app.Fragment;

import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.NewsDatabase;

public class NewsBrowserFragment extends Fragment {
    private final String TAG = getClass().getSimpleName();
    private static final String PARAM_ITEM = "item";
    private NewsDTO news;
    private TextView title, date;
    private WebView message;
    private View loadingIndicator;
    /**
     * Set by the pager adapter and true only for the page currently selected.
     */
    private boolean realVisible;

    private static final float DEFAULT_FONT_SIZE = 15;
    private static final float MIN_FONT_SIZE = 10;
    private static final int DEFAULT_SCALE = 1;

    private NewsDetailDTO detail;

    private ZoomControls mZoomControls;
    private boolean isControlVisible;
    /**
     * Any message on this handler hides the zoom controls. Only what=0 is ever sent, with a delay,
     * and removeMessages(0) cancels a pending hide.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            toggleControl(false);
        }
    };

    /**
     * Keeping the news item in the arguments lets onCreate read it back when the framework
     * re-creates the fragment.
     */
    public static NewsBrowserFragment makeInstance(NewsDTO news){
        NewsBrowserFragment fragment = new NewsBrowserFragment();
        Bundle args = new Bundle(1);
        args.putSerializable(PARAM_ITEM, news);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(PARAM_ITEM)) {
            news = (NewsDTO) getArguments().getSerializable(PARAM_ITEM);
        }
    }

    public void updateNewsDetail(NewsDetailDTO detail) {
        // The detail is stored before saveNewsAlreadyRead so that the read check sees it. This
        // method needs an attached activity and must run after onCreateView has set message and
        // loadingIndicator.
        this.detail = detail;
        saveNewsAlreadyRead();
        TypedArray typedArray = getActivity().obtainStyledAttributes(R.styleable.NewsAttrs);
        int textColor = typedArray.getColor(2, Color.WHITE);
        typedArray.recycle();
        // The alpha byte is masked off and RGB is written as six hex digits; for example
        // 0xFF112233 becomes "#112233".
        String textColorStr = String.format("#%06X", textColor & 0x00FFFFFF);
        String story;
        // pre tags are removed, four-space indents become non-breaking spaces, and a blank line
        // becomes a double break; for example "x\n\ny" becomes "x<br><br>y", while single newlines
        // stay as they are.
        if (!TextUtils.isEmpty(detail.getStory())) {
            // The indented-newline replacement must run before the plain four-space one. Otherwise
            // the spaces become &nbsp; first and the <br> for indented lines is never added.
            story = detail.getStory().replaceAll("(<pre>|</pre>)", "")
                    .replace("\n    ", "<br>&nbsp;&nbsp;&nbsp;&nbsp;")
                    .replace("    ", "&nbsp;&nbsp;&nbsp;&nbsp;")
                    .replaceAll("\\n\\s*\\n", "<br><br>");
        } else {
            story = "";
        }
        String styles = "<style type=\"text/css\"> p { color: "+ textColorStr +"; " +
                "font-family: \"Helvetica Neue\"; " +
                "padding:0px; " +
                "font-size:14pt; " +
                "line-height:1.5; }" +
                "</style>";
        String data = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=yes\">" + styles + "</head>" +
                "<body><p>" + story + "</p></body>";

        // The page is loaded with no base URL and as UTF-8, after which the loading spinner is
        // hidden.
        message.loadDataWithBaseURL(null, data, null, "utf-8", null);
        loadingIndicator.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.section_news_item, null);
        title = (TextView) rootView.findViewById(R.id.news_item_title);
        date = (TextView) rootView.findViewById(R.id.news_item_date);
        mZoomControls = (ZoomControls) rootView.findViewById(R.id.zoom_controls);
        mZoomControls.setVisibility(View.GONE);
        message = (WebView) rootView.findViewById(R.id.news_item_message);
        // A transparent WebView background lets the fragment's own background show through.
        message.setBackgroundColor(0x00000000);
        message.getSettings().setSupportZoom(true);
        // Pinch zoom is enabled but the WebView's own on-screen buttons are turned off, because
        // the separate ZoomControls view is used instead.
        message.getSettings().setBuiltInZoomControls(true);
        message.getSettings().setDisplayZoomControls(false);
        message.getSettings().setDefaultFontSize((int) MIN_FONT_SIZE);
        message.getSettings().setMinimumFontSize((int) MIN_FONT_SIZE); // minimal text will be 10
        // Two listener setups are used. The WebView's listener detects single taps and shows the
        // controls only for multi-touch, while the listener on the controls shows them on any
        // touch and detects no taps.
        ZoomControlTouchListener zoomControlTouchListener = new ZoomControlTouchListener(false, true);
        message.setOnTouchListener(new ZoomControlTouchListener(true, false));
        message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A pending hide is cancelled first so that it cannot undo the toggle.
                mHandler.removeMessages(0);
                toggleControl(!isControlVisible);
            }
        });
        mZoomControls.setOnTouchListener(zoomControlTouchListener);
        mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                message.zoomIn();
                // After each step the buttons are re-enabled or disabled according to whether
                // further zooming is possible.
                updateControls();
            }
        });
        mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                message.zoomOut();
                updateControls();
            }
        });
        // The controls' child buttons get the same listener, so touching a button keeps the
        // controls visible.
        for (int i = 0; i < mZoomControls.getChildCount(); i++) {
            View view = mZoomControls.getChildAt(i);
            view.setOnTouchListener(zoomControlTouchListener);
        }
        loadingIndicator = rootView.findViewById(com.dralevan.investforex.R.id.indicator);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (news != null) {
            title.setText(news.getHeadline());
            // The detail is requested on every resume; the reply arrives through the activity,
            // which calls updateNewsDetail on this fragment.
            Controller.getInstance().requestNewsDetail(news.getStoryId());
            updateTimeDateFields();
        }
        message.invokeZoomPicker();
    }

    private void saveNewsAlreadyRead()
    {
        // mark the news item as read once it is visible and its content is loaded
        if (isRealVisible()) {
            // A story counts as loaded once it is non-null, even when it is empty.
            boolean isReadNeedToSave = detail != null && detail.getStory() != null;
            if (isReadNeedToSave)
            {
                NewsDatabase.getInstance().insert(news);
            }
        }
    }

    private boolean isRealVisible() {
        return realVisible;
    }

    public void setRealVisible(boolean b) {
        realVisible = b;
        saveNewsAlreadyRead();
    }

    protected void updateTimeDateFields()
    {
        date.setText(Common.formatDateTime(news.getPublishDate().getTime(), getActivity()));
    }

    public final String getStoryId() {
        // Returns an empty string instead of null when there is no news item.
        return news != null ? news.getStoryId() : "";
    }

    private void toggleControl(final boolean check) {
        // Requesting the current state again does nothing, so repeated touches do not restart the
        // fade.
        if (isControlVisible == check) {
            return;
        }
        isControlVisible = check;
        // Showing sets VISIBLE when the animation starts, and hiding sets GONE when it ends, so
        // hidden controls take up no space and receive no touches.
        mZoomControls.animate().alpha(check ? 1f : 0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (!check) {
                            mZoomControls.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        if (check) {
                            mZoomControls.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .start();
    }

    private void updateControls() {
        mZoomControls.setIsZoomOutEnabled(message.canZoomOut());
        mZoomControls.setIsZoomInEnabled(message.canZoomIn());
    }


    private final class ZoomControlTouchListener extends GestureDetector.SimpleOnGestureListener
            implements View.OnTouchListener {
        private final boolean isListenClick;
        private final boolean isIgnorePointers;
        private GestureDetector mDetector;
        private boolean isClicked;
        public ZoomControlTouchListener(final boolean isListenClick, final boolean isIgnorePointers) {
            this.isListenClick = isListenClick;
            this.isIgnorePointers = isIgnorePointers;
            if (isListenClick) {
                mDetector = new GestureDetector(this);
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            isClicked = true;
            return true;
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // The detector sees the event first, so isClicked is already set when ACTION_UP is
            // checked. updateControls on every event keeps the buttons in step with pinch zoom.
            if (mDetector != null) {
                mDetector.onTouchEvent(event);
            }
            updateControls();
            switch (event.getAction()) {
                case MotionEvent.ACTION_POINTER_UP:
                    if (event.getPointerCount() > 1) {
                        break;
                    }
                    // last pointer lifted: handle like ACTION_UP
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Only the tap-detecting listener performs the click, which reaches the
                    // WebView's OnClickListener and toggles the controls.
                    if (isListenClick && isClicked) {
                        v.performClick();
                        isClicked = false;
                    }
                    // hide the zoom controls after a delay
                    mHandler.sendEmptyMessageDelayed(0, 1500);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // On the WebView only multi-touch such as a pinch shows the controls; on the
                    // controls themselves any touch shows them and cancels a pending hide.
                    if (event.getPointerCount() > 1 || isIgnorePointers) {
                        mHandler.removeMessages(0);
                        toggleControl(true);
                    }
                    break;
            }
            // Returning false lets the WebView and the buttons still handle the event themselves,
            // for scrolling, zooming and button clicks.
            return false;
        }
    }
}
