package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.NewsDatabase;

import java.util.ArrayList;

/**
 * Lists news stories, marks each as read or unread, and optionally shows a pin toggle per row.
 */
public class NewsAdapter extends ArrayAdapter<NewsDTO> {
    public static final String TAG = NewsAdapter.class.getSimpleName();

    private OnPinClickListener mPinnedListener;

    private OnListItemClickListener mItemClickListener;

    private boolean mUsePinMode = false;

    private int newsHeaderReadColor;

    private int newsHeaderUnreadColor;

    private int readDrawableId;

    private int unreadDrawableId;

    private int pinDrawableId;

    private int unpinDrawableId;

    private int newsItemBGColor;

    private int newsSelectedItemBGColor;

    public void setPinnedListener(OnPinClickListener pinnedListener) {
        mPinnedListener = pinnedListener;
    }

    public void setItemClickListener(OnListItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public NewsAdapter(Context context) {
        this(context, false);
    }

    public NewsAdapter(Context context, boolean isPinMode) {
        super(context, R.layout.section_news_cell, new ArrayList<NewsDTO>());
        mUsePinMode = isPinMode;

        TypedArray typedArray = context.obtainStyledAttributes(R.styleable.NewsAttrs);
        newsHeaderReadColor = typedArray.getColor(10, Color.BLACK);
        newsHeaderUnreadColor = typedArray.getColor(11, Color.BLACK);
        // Drawable ids default to 0 when the theme does not define them.
        readDrawableId = typedArray.getResourceId(7, 0);
        unreadDrawableId = typedArray.getResourceId(9, 0);
        pinDrawableId = typedArray.getResourceId(6, 0);
        unpinDrawableId = typedArray.getResourceId(8, 0);
        newsItemBGColor = typedArray.getColor(5, Color.BLACK);
        newsSelectedItemBGColor = typedArray.getColor(14, Color.BLACK);
        typedArray.recycle();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are reused, so every visual state below is set on each bind, not only on inflation.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.section_news_cell, null);
        }
        final NewsDTO item = getItem(position);

        TextView headline = (TextView) view.findViewById(R.id.news_cell_title);
        headline.setText(item.getHeadline());

        TextView date = (TextView) view.findViewById(R.id.news_cell_date);
        date.setText(Common.formatNewsDateTime(item.getPublishDate().getTime(), getContext()));
        ImageView newsNotReaded = (ImageView) view.findViewById(R.id.news_not_read);
        final ImageView pin = (ImageView) view.findViewById(R.id.news_pin);
        View container;
        // The container is looked up once per row view and kept in the tag for later binds.
        if (view.getTag() == null) {
            container = view.findViewById(R.id.container);
            view.setTag(container);
        } else {
            container = (View) view.getTag();
        }
        // A story counts as read when NewsDatabase holds it.
        if (NewsDatabase.getInstance().contains(item)) {
            newsNotReaded.setBackgroundResource(readDrawableId);
            headline.setTextColor(newsHeaderReadColor);
            Log.d(TAG, "newsID " + item.getStoryId() + "is already read.");
        } else {
            headline.setTextColor(newsHeaderUnreadColor);
            newsNotReaded.setBackgroundResource(unreadDrawableId);
        }
        if (!mUsePinMode) {
            pin.setVisibility(View.GONE);
        } else {
            pin.setVisibility(View.VISIBLE);
            // An already pinned story shows the unpin drawable, otherwise the pin drawable.
            pin.setImageResource((mPinnedListener != null && mPinnedListener.isPinned(item.getStoryId())) ? unpinDrawableId
                    : pinDrawableId);
            pin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mPinnedListener != null) {
                        // The listener updates the pinned state first, so the icon read back here
                        // reflects the click.
                        mPinnedListener.OnPinClicked(pin, item);
                        pin
                                .setImageResource(mPinnedListener
                                        .isPinned(item.getStoryId()) ? unpinDrawableId
                                        : pinDrawableId);
                    }
                    // Redraws all rows so other views showing this story also pick up the change.
                    notifyDataSetChanged();
                }
            });
        }
        // Gives the container an id taken from its own hash code.
        container.setId(container.hashCode());
        container.setClickable(true);
        // The listener is replaced on every bind, so it always reports the row's current position;
        // the row view is passed as null and the id as 0.
        container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onListItemClick(mItemClickListener.getListView(), null,
                            position, 0);
                }
            }
        });
        // With no selection (negative position) the container background is left as it is.
        if (mItemClickListener != null && mItemClickListener.getSelectedPosition() >= 0) {
            /*
             * Highlight the selected news item.
             */
            container
                    .setBackgroundColor(mItemClickListener.getSelectedPosition() == position ? newsSelectedItemBGColor
                            : newsItemBGColor);
        }
        return view;
    }

    /**
     * Linear scan comparing story ids case-insensitively; the given story's id must not be null.
     */
    public boolean contain(NewsDTO newsDTO) {
        for (int i = 0; i < getCount(); i++) {
            if (newsDTO.getStoryId().equalsIgnoreCase(getItem(i).getStoryId())) {
                return true;
            }
        }
        return false;
    }

    public interface OnPinClickListener {
        void OnPinClicked(ImageView pinView, NewsDTO newsDTO);

        boolean isPinned(String storyId);
    }

    public interface OnListItemClickListener {
        void onListItemClick(AbsListView v, View vv, int index, long arg3);

        AbsListView getListView();

        int getSelectedPosition();
    }
}
