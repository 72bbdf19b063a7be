/*
 * Shows a modal ListPopupWindow that lists the account's watchlists as checkboxes for one market,
 * and turns each tap into an add or remove request through Controller. setWatchLists delivers the
 * data. Its first call hides the progress row and reopens a showing popup; later calls re-sort
 * watchlists into includes (market absent) and excludes (market present). Those later calls also
 * update checkboxes in place and close the wait dialog once the awaited change shows up. show
 * rebuilds the rows from allWatchlists, and the adapter puts a title or progress row at position
 * 0. dismissNotForce closes the popup but keeps the current market id; dismiss lets onDismiss
 * clear it.
 */
package com.garvatix.ifx.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.CheckableProgressDialog;
import com.garvatix.ifx.controller.Controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A popup window that contains a list of watchlists as checkable items. It is wrapper for ListPopupWindow for cutting 
 * from the original behavior dismissing the window after selecting the item
 *
 */
public class WatchlistPopupManager implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {

    /**
     * includes holds watchlists that do not contain the current market, so tapping one adds it;
     * excludes holds those that do, so tapping removes it. Both are refilled by applyWatchlists
     * and emptied after every tap.
     */
    private final CopyOnWriteArrayList<ApiClientAccountWatchlistDTO> includes = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ApiClientAccountWatchlistDTO> excludes = new CopyOnWriteArrayList<>();
    /**
     * Maps a watchlist id to its row, so applyWatchlists can flip one checkbox without rebuilding
     * the popup.
     */
    private final HashMap<String, ActionItem> mPopupMenuItems = new HashMap<>();
    private final ListPopupWindow mPopup;
    private final CheckableAdapter mAdapter;
    private final Context mContext;
    /**
     * The larger of half the screen width and the preference-dialog width. For example, a 1080 px
     * screen with a 600 px dimension gives 600.
     */
    private final int mPopupMaxWidth;
    private ViewGroup mMeasureParent;
    private View mCurrentAnchor;
    private CheckableProgressDialog mProgressDialog;
    /**
     * Watchlist ids waiting for a server update; each is set on a tap and cleared when
     * setWatchLists shows the change.
     */
    private String mInsertAwaitWatchlist;
    private String mRemoveAwaitWatchlist;

    /**
     * False until setWatchLists is first called; until then show puts a spinner row at the top and
     * uses a fixed width.
     */
    private boolean isCalled;
    /**
     * True only while dismissNotForce is closing the popup, so onDismiss keeps the market id and
     * the wait dialog; show and dismiss reset it.
     */
    private boolean isFinishedNotForce;

    private static final int NOT_SET = -1;
    private int mCurrentMarketId = NOT_SET;
    /**
     * Never null, because setWatchLists replaces a null array with an empty one.
     */
    private ApiClientAccountWatchlistDTO[] allWatchlists = {};

    public WatchlistPopupManager(final Context context) {
        mContext = context;
        mPopup = new ListPopupWindow(context, null, R.attr.popupMenuStyle);
        mPopup.setModal(true);
        mAdapter = new CheckableAdapter(context);
        final Resources res = context.getResources();
        mPopupMaxWidth = Math.max(res.getDisplayMetrics().widthPixels / 2, res.getDimensionPixelSize(R.dimen.abc_config_prefDialogWidth));
    }

    public boolean isFinishedNotForce() {
        return isFinishedNotForce;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // Only checkbox rows are enabled, so the item here is never the null title or progress
        // row.
        final ActionItem action = (ActionItem) parent.getItemAtPosition(pos);
        final ApiClientAccountWatchlistDTO clientAccountWatchlistDTO = getWatchlistById(excludes, action.getKey());
        final ApiMarketInformationDTO marketDto = Controller.getInstance().getMarketInfo(mCurrentMarketId, "");
        // excludes is checked first: if the watchlist already contains the market it is removed,
        // otherwise a match in includes is added.
        if (clientAccountWatchlistDTO != null) { // already checked
            mRemoveAwaitWatchlist = clientAccountWatchlistDTO.getWatchlistId();
            showProgressDialog();
            Controller.getInstance().removeFromWatchList(clientAccountWatchlistDTO, mCurrentMarketId);
            LocalyticsUtils.tagMarketDeletedFromWatchlist(marketDto.getName(),
                                                          LocalyticsUtils.getScreenNameForLocalytics(mContext),
                                                          clientAccountWatchlistDTO.getWatchlistDescription(),
                                                          marketDto.getMarketUnderlyingType());
            // With both lists cleared, a second tap before new data arrives finds the watchlist in
            // neither list and does nothing.
            clearWatchlists();
        } else {
            final ApiClientAccountWatchlistDTO watchlistDTO = getWatchlistById(includes, action.getKey());
            if (watchlistDTO != null) {
                mInsertAwaitWatchlist = watchlistDTO.getWatchlistId();
                showProgressDialog();
                // Starts the timing that applyWatchlists stops once the added market appears in
                // the list.
                AppAnalyzer.start(AppAnalyzer.KEY_ADD_MARKET_TO_WATCHLIST);
                Controller.getInstance().addToWatchList(watchlistDTO, mCurrentMarketId);
                LocalyticsUtils.tagMarketAddedToWatchlist(marketDto.getName(),
                                                          LocalyticsUtils.getScreenNameForLocalytics(mContext),
                                                          watchlistDTO.getWatchlistDescription(),
                                                          marketDto.getMarketUnderlyingType());
                clearWatchlists();
            }
        }
    }

    @Override
    public void onDismiss() {
        // A forced close forgets the market and drops any wait dialog; a close from
        // dismissNotForce keeps both for the reopen that follows.
        if (!isFinishedNotForce) {
            mCurrentMarketId = NOT_SET;
            dismissProgressDialog();
        }
    }

    /**
     * Appends without notifying the adapter; show rebuilds all rows before the popup is displayed.
     */
    public ActionItem addItem(String title, String key) {
        final ActionItem action = new ActionItem(this, title, key);
        mAdapter.add(action);
        return action;
    }

    public void setWatchLists(final ApiClientAccountWatchlistDTO[] watchlists) {
        allWatchlists = watchlists != null ? watchlists : new ApiClientAccountWatchlistDTO[]{};
        // The first delivery only switches off the progress row and reopens a showing popup; later
        // deliveries re-sort the lists for the current market in place.
        if (!isCalled) {
            isCalled = true;
            mAdapter.setShowProgress(false);
            update();
        } else {
            applyWatchlists(watchlists, mCurrentMarketId);
        }
    }

    /**
     * Always empties both lists first, so a null or empty array or a negative market id leaves
     * them empty. Example: for market 42, a watchlist containing 42 goes to excludes (checked) and
     * one without it goes to includes.
     */
    private void applyWatchlists(final ApiClientAccountWatchlistDTO[] watchlistDTOs, final int marketId) {
        clearWatchlists();
        if (watchlistDTOs != null && watchlistDTOs.length != 0
            && marketId >= 0) {
            boolean isChecked;
            for (ApiClientAccountWatchlistDTO watchlistDTO : watchlistDTOs) {
                isChecked = Common.hasMarketInWatchlist(marketId, watchlistDTO);
                // update excludes individually for skipping recreating array
                if (isChecked) {
                    excludes.add(watchlistDTO);
                    // The awaited insert is confirmed when its watchlist now contains the market;
                    // this stops the timer and closes the wait dialog.
                    if (mInsertAwaitWatchlist != null
                        && mInsertAwaitWatchlist.equals(watchlistDTO.getWatchlistId())) {
                        mInsertAwaitWatchlist = null;
                        AppAnalyzer.stop(AppAnalyzer.KEY_ADD_MARKET_TO_WATCHLIST);
                        dismissProgressDialog();
                    }
                } else {
                    includes.add(watchlistDTO);
                    // The awaited removal is confirmed when its watchlist no longer contains the
                    // market.
                    if (mRemoveAwaitWatchlist != null
                        && mRemoveAwaitWatchlist.equals(watchlistDTO.getWatchlistId())) {
                        mRemoveAwaitWatchlist = null;
                        dismissProgressDialog();
                    }
                }
                // update the opened popup instead of recreating it
                if (mPopup.isShowing()) {
                    final ActionItem item = mPopupMenuItems.get(watchlistDTO.getWatchlistId());
                    // setChecked redraws the list only when the state really changes.
                    if (item != null)
                        item.setChecked(isChecked);
                }
            }
        }
    }

    /**
     * Returns true as soon as any watchlist holds the market; returns false for no watchlists or a
     * negative id.
     */
    public boolean isAddedToWatchlists(final int marketId) {
        boolean b = false;

        if (allWatchlists != null && allWatchlists.length != 0
                && marketId >= 0) {
            b = false;
            for (ApiClientAccountWatchlistDTO watchlistDTO : allWatchlists) {
                if (Common.hasMarketInWatchlist(marketId, watchlistDTO)) {
                    b = true;
                    break;
                }
            }
        }
        return b;
    }

    public void clearWatchlists() {
        includes.clear();
        excludes.clear();
    }

    public void showIfMatch(View anchor, final int marketId) {
        // Reopens only for the market last shown; a forced dismissal resets that id to NOT_SET.
        if (marketId == mCurrentMarketId) {
            show(anchor, marketId);
        }
    }

    public void show(View anchor, final int marketId) {

        // Closing first goes through onDismiss, which may reset the market id; it is set again
        // below before showing.
        if (mPopup != null) {
            dismiss();
        }
        mPopupMenuItems.clear();
        mAdapter.clear();

        // Must run before the rows are built, because each row's check state is read from
        // excludes.
        applyWatchlists(allWatchlists, marketId);

        for (ApiClientAccountWatchlistDTO watchlistDTO : allWatchlists) {
            ActionItem item = addItem(watchlistDTO.getWatchlistDescription(), watchlistDTO.getWatchlistId());
            item.setChecked(excludes.contains(watchlistDTO));
            mPopupMenuItems.put(watchlistDTO.getWatchlistId(), item);
        }
        // set progress item at the top
        if (!isCalled) {
            // Before any data arrives, getCount reports only this spinner row, whatever items
            // exist.
            mAdapter.setShowProgress(true);
        }

        // Zero rows means data has arrived but there are no watchlists, so nothing is shown.
        if (mAdapter.getCount() == 0) { // if list is empty, just not show the popup
            isFinishedNotForce = false;
            return;
        }

        // resolve left\right popup menu issue for table view
        Rect r = new Rect();
        anchor.getGlobalVisibleRect(r);
        // An anchor that starts at the left screen edge gets a 4 dp shift to the right, which is 8
        // px at density 2.
        if (r.left == 0) { // table view is shown and we should show popup menu starting from the item view
            mPopup.setHorizontalOffset(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mContext.getResources().getDisplayMetrics())
            );
        }
        
        mCurrentAnchor = anchor;
        mCurrentMarketId = marketId;

        mPopup.setAdapter(mAdapter);
        mPopup.setAnchorView(anchor);
        mPopup.setOnDismissListener(this);
        mPopup.setOnItemClickListener(this);
        // With data, the width is the widest measured row capped at mPopupMaxWidth; before data it
        // is a fixed half of that cap.
        mPopup.setContentWidth(isCalled ? measureContentWidth() : mPopupMaxWidth / 2);
        try {
            // Exceptions from showing are printed and swallowed, and the flag below is reset
            // either way.
            mPopup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isFinishedNotForce = false;
    }

    private void update() {
        if (mPopup.isShowing()
            && mCurrentMarketId != NOT_SET
            && mCurrentAnchor != null) {
            // A non-forced close keeps mCurrentMarketId through onDismiss, so show can rebuild the
            // popup at the same anchor with fresh rows.
            dismissNotForce();
            show(mCurrentAnchor, mCurrentMarketId);
        }
    }

    public void dismiss() {
        if (mPopup.isShowing()) {
            mPopup.dismiss();
            isFinishedNotForce = false;
        }
    }

    public void dismissNotForce() {
        if (mPopup.isShowing()) {
            isFinishedNotForce = true;
            mPopup.dismiss();
        }
    }

    private void invalidate() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void showProgressDialog() {
        // Creates at most one dialog. It cannot be cancelled, so it stays until applyWatchlists
        // sees the change or a forced dismiss closes it.
        if (mProgressDialog == null) {
            mProgressDialog = new CheckableProgressDialog(mContext);
            mProgressDialog.setMessage(mContext.getString(R.string.please_wait));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Linear search by watchlist id; returns null when the id is absent.
     */
    private ApiClientAccountWatchlistDTO getWatchlistById(List<ApiClientAccountWatchlistDTO> list, String watchlistId) {
        ApiClientAccountWatchlistDTO watchlist;
        for (int i = 0, size = list.size(); i < size; i++) {
            watchlist = list.get(i);
            if (watchlist.getWatchlistId().equals(watchlistId))
                return watchlist;
        }
        return null;
    }


    /**
     * Measures content width generally based on ListPopupWindow#measureContentWidth() method
     * @return Width of popup in pixels
     */
    private int measureContentWidth() {
        // Measures each row without constraints, reusing the view while the view type stays the
        // same, and keeps the widest. For example, rows of 200, 350 and 300 px give 350; a 700 px
        // row returns the 600 px cap at once.
        ListAdapter adapter = mAdapter;

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        int width = 0;

        View itemView = null;
        int itemType = 0;

        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int positionType = adapter.getItemViewType(i);
            if (positionType != itemType) {
                itemType = positionType;
                itemView = null;
            }

            if (mMeasureParent == null) {
                // Created once and only used as the parent when inflating rows for measuring.
                mMeasureParent = new FrameLayout(mContext);
            }

            itemView = adapter.getView(i, itemView, mMeasureParent);

            int itemWidth;

            itemView.measure(widthMeasureSpec, heightMeasureSpec);

            itemWidth = itemView.getMeasuredWidth();

            if (itemWidth >= mPopupMaxWidth) {
                return mPopupMaxWidth;
            } else if (itemWidth > width) {
                width = itemWidth;
            }
        }

        return width;
    }


    /**
     * Adapter that contains popup menu items
     */
    private class CheckableAdapter extends BaseAdapter {

        /**
         * Position 0 is the progress row until data arrives and the title row after; all other
         * positions are watchlist rows.
         */
        private final int TYPE_PROGRESS = 0;
        private final int TYPE_ITEM = 1;
        private final int TYPE_TITLE = 2;

        private final ArrayList<ActionItem> mItems = new ArrayList<>();
        private final LayoutInflater mInflater;

        private boolean isShowProgress;

        CheckableAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public void add(ActionItem action) {
            mItems.add(action);
        }

        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        void setShowProgress(boolean isShowProgress) {
            this.isShowProgress = isShowProgress;
        }

        boolean isShowProgress() {
            return isShowProgress;
        }

        @Override
        public int getCount() {
            // Returns a single spinner row while loading. Otherwise it adds one title row to the
            // items, so 3 watchlists give 4 rows, but no watchlists give 0 and no title.
            if (isShowProgress()) {
                return 1;
            }
            int size = mItems != null ? mItems.size() : 0;
            return size > 0 ? size + 1 : size;
        }

        @Override
        public ActionItem getItem(int position) {
            // Shifts past the header row, so position 0 returns null and position 1 returns the
            // first watchlist.
            position -= 1;
            return mItems != null && position >= 0 && position < mItems.size()
                    ? mItems.get(position)
                    : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            // Only Holder stores itself as a view tag, so a spinner or title view is never reused
            // and is rebuilt each time.
            ItemTypeHolder holder = convertView != null ? (Holder) convertView.getTag() : null;
            if (holder == null || holder.ItemType != type) {
                final View view;
                if (type == TYPE_PROGRESS) {
                    view = new ProgressBar(parent.getContext());

                    holder = new ItemTypeHolder(type);

                    convertView = view;
                } else if (type == TYPE_TITLE){
                    view = mInflater.inflate(R.layout.menu_item_title, null, false);

                    holder = new TitleHolder(view, type);

                    convertView = view;
                } else {
                    view = mInflater.inflate(R.layout.menu_item_checkbox, null, false);

                    holder = new Holder(view, type);

                    convertView = view;
                }
            }
            // Header holders ignore the null item that getItem returns for position 0.
            holder.apply(getItem(position));
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return isShowProgress && position == 0
                    ? TYPE_PROGRESS : position == 0 ? TYPE_TITLE : TYPE_ITEM;
        }


        @Override
        public boolean isEnabled(int position) {
            // Only watchlist rows are clickable, which keeps taps on the title or spinner from
            // reaching onItemClick.
            return getItemViewType(position) == TYPE_ITEM;
        }

        class ItemTypeHolder {
            final int ItemType;

            ItemTypeHolder(int itemType) {
                this.ItemType = itemType;
            }

            /**
             * The spinner row has nothing to bind.
             */
            void apply(ActionItem item) {
                // just for stub
            }
        }

        class Holder extends ItemTypeHolder {
            final CheckBox Box;

            Holder(View v, int itemType) {
                super(itemType);

                this.Box = (CheckBox) v.findViewById(R.id.checkbox);
                // The tag is what lets getView reuse a checkbox row for a later position.
                v.setTag(this);
            }

            @Override
            void apply(ActionItem item) {
                Box.setText(item.mTitle);
                Box.setChecked(item.isChecked);
            }
        }

        class TitleHolder extends ItemTypeHolder {
            final TextView Title;

            TitleHolder(View view, int itemType) {
                super(itemType);
                Title = (TextView) view.findViewById(R.id.title);
            }

            @Override
            void apply(ActionItem item) {
                // Always shows the same prompt, whatever item is passed.
                Title.setText(R.string.select_watchlist);
            }
        }

    }

    /**
     * Inner data object with title and watchlist id
     */
    private class ActionItem {

        private final WatchlistPopupManager mWrapper;
        private final String mTitle;
        private final String mKey;
        /**
         * Starts false, so setChecked(false) on a new item neither changes anything nor redraws.
         */
        private boolean isChecked;

        /**
         * Constructor
         * @param wrapper Reference to WatchlistPopupManager
         * @param title Watchlist title
         * @param key Watchlist identifier
         */
        ActionItem(WatchlistPopupManager wrapper, String title, String key) {
            this.mWrapper = wrapper;
            this.mTitle = title;
            this.mKey = key;
        }

        public String getKey() {
            return mKey;
        }

        /**
         * Set checked flag for watchlist item
         * @param isChecked selection state for item
         */
        public void setChecked(boolean isChecked) {
            if (isChecked != this.isChecked) {
                this.isChecked = isChecked;
                // Redraws the whole list only on a real change, which avoids repeated
                // notifyDataSetChanged calls during applyWatchlists.
                mWrapper.invalidate();
            }
        }
    }

}
