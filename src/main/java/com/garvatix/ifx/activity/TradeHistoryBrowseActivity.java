/*
 * Detail screen that pages through trade history items passed in the launching intent, one
 * fragment per item, with the current item's market name as the title. buildLayout converts the
 * serialized extra into a typed array for BrowseAdapter, opens the requested position and keeps
 * mPosition and the title in step as the user swipes. Each page is a TradeHistoryItemFragment that
 * receives its item through its argument bundle and renders it through HistoryHelper. It refreshes
 * its date fields on every resume.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.garvatix.ciapi.core.dto.ApiTradeHistoryDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.HistoryHelper;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.StatePagerAdapter;
import com.garvatix.markets.MarketHelper;

public class TradeHistoryBrowseActivity extends ThemeLanguageAwareActivity {

    /**
     * -1 marks that the start position has not yet been read from the intent.
     */
    private int mPosition = -1;

    @Override
    protected void onResume() {
        super.onResume();
        getController().setCurrActionState((byte) 8);
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_trade_history_browse);
        LocalyticsUtils.tagPageViewedEvent("Trade History detail");
        final BrowseAdapter adapter = new BrowseAdapter(getSupportFragmentManager());

        ViewPager pager = (ViewPager) findViewById(R.id.historyPager);
        if (pager != null) {
            pager.setAdapter(adapter);
            ApiTradeHistoryDTO[] tmpApiTradeHistory;
            // The extra arrives as Object[], so each element is cast into a new typed array.
            Object[] tradeHistory = (Object[]) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.history_items");
            tmpApiTradeHistory = new ApiTradeHistoryDTO[tradeHistory.length];
            for (int i = 0; i < tradeHistory.length; i++) {
                tmpApiTradeHistory[i] = (ApiTradeHistoryDTO) tradeHistory[i];
            }
            adapter.setItems(tmpApiTradeHistory);

            // The intent position, defaulting to 0, is read only once. A later build on the same
            // instance reopens the page the user last selected.
            if (mPosition == -1) {
                mPosition = getIntent().getIntExtra("com.garvatix.ifx.intent_extra.account_history_position", 0);
            }
            pager.setCurrentItem(mPosition);

            // Registered after setCurrentItem, so this listener does not see the initial page.
            pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    mPosition = position;
                    setTitle(adapter.getPageTitle(position));
                }
            });
        }
        // Sets the title for the initial page, which the listener above never receives.
        setTitle(adapter.getPageTitle(mPosition));
        enableAccountButton(false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The up arrow behaves like back.
        if (i == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);
        // The email item shows only when a support email is configured.
        ActivityHelper.showMenuItem(R.id.menu_email, menu, getController().isSupportEmailSet());
    }

    private class BrowseAdapter extends StatePagerAdapter {

        /**
         * Starts as an empty array, so getCount returns 0 before setItems is called.
         */
        private ApiTradeHistoryDTO[] items = new ApiTradeHistoryDTO[0];

        BrowseAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setItems(ApiTradeHistoryDTO[] items) {
            this.items = items;
            // Tells the pager that the page count and contents changed.
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Fragment getItem(int position) {
            return TradeHistoryItemFragment.newInstance(items[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Market names are passed through fromHtml, so any markup in them is rendered rather
            // than shown as text.
            return MarketHelper.INSTANCE.fromHtml(items[position].getMarketName());
        }

        @Override
        public Object getItemKey(int position) {
            // Pages are keyed by the trade's order id rather than by position.
            return items[position].getOrderId();
        }

    }

    public static class TradeHistoryItemFragment extends Fragment {
        /**
         * The item travels in the argument bundle, which the fragment framework keeps and
         * restores, so a recreated fragment still has its item.
         */
        static TradeHistoryItemFragment newInstance(ApiTradeHistoryDTO item) {
            TradeHistoryItemFragment f = new TradeHistoryItemFragment();

            Bundle args = new Bundle();
            args.putSerializable("com.garvatix.ifx.intent_extra.history_item", item);
            f.setArguments(args);

            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflated with no parent, and the item is rendered once into the new view.
            View v = inflater.inflate(R.layout.section_trade_history_browse_item, null);
            HistoryHelper.renderTradeHistoryBrowseItem(
                    (ApiTradeHistoryDTO) getArguments().getSerializable("com.garvatix.ifx.intent_extra.history_item"), v);
            return v;
        }

        @Override
        public void onResume() {
            super.onResume();
            updateTimeDateFields();
        }

        /**
         * Re-formats the executed and last-changed times on each resume, for example when the user
         * returns to the page. A null time leaves that field as it was first rendered. Nothing
         * happens until the view exists.
         */
        protected void updateTimeDateFields() {
            View mView = getView();
            ApiTradeHistoryDTO mItem = (ApiTradeHistoryDTO) getArguments().getSerializable("com.garvatix.ifx.intent_extra.history_item");

            if (mView != null && mItem != null) {
                if (mItem.getExecutedDateTimeUtc() != null) {

                    TextView itemLabel = (TextView) mView.findViewById(R.id.tradeHistoryItemDateExecuted);
                    itemLabel.setText(Common.formatDateTimeFromJson(mItem.getExecutedDateTimeUtc(), mView.getContext()));
                }
                if (mItem.getLastChangedDateTimeUtc() != null) {
                    TextView itemLabel = (TextView) mView.findViewById(R.id.tradeHistoryItemDateLastChanged);
                    itemLabel.setText(Common.formatDateTimeFromJson(mItem.getLastChangedDateTimeUtc(), mView.getContext()));
                }
            }
        }
    }
}
