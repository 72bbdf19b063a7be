/*
 * Pages through order-history entries with a ViewPager, one OrderHistoryItemFragment per entry.
 * buildLayout reads the entries and the starting position from the intent, hands them to
 * BrowseAdapter and keeps the action bar title matched to the page on screen. Each fragment
 * receives its entry as a Serializable argument, renders it through HistoryHelper and rewrites the
 * placed and closed dates on every resume. BrowseAdapter keys its pages by order id.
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

import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.HistoryHelper;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.StatePagerAdapter;
import com.garvatix.markets.MarketHelper;

public class OrderHistoryBrowseActivity extends ThemeLanguageAwareActivity {

    /**
     * -1 until the starting position is taken from the intent; after that it follows the page
     * being shown.
     */
    private int mPosition = -1;

    @Override
    protected void onResume() {
        super.onResume();
        getController().setCurrActionState((byte) 15);
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_order_history_browse);

        LocalyticsUtils.tagPageViewedEvent("Order History detail");

        final BrowseAdapter adapter = new BrowseAdapter(getSupportFragmentManager());

        ViewPager pager = (ViewPager) findViewById(R.id.historyPager);
        if (pager != null) {
            pager.setAdapter(adapter);

            // The extra is read as Object[] and each element is cast one by one, so any element
            // that is not an ApiStopLimitOrderHistoryDTO throws ClassCastException.
            Object[] clonedArray = (Object[]) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.history_items");
            ApiStopLimitOrderHistoryDTO[] items = new ApiStopLimitOrderHistoryDTO[clonedArray.length];
            for (int i = 0; i < clonedArray.length; i++) {
                items[i] = (ApiStopLimitOrderHistoryDTO) clonedArray[i];
            }
            adapter.setItems(items);
            // The intent position is used only while nothing is set yet, with 0 as the default.
            if (mPosition == -1) {
                mPosition = getIntent().getIntExtra("com.garvatix.ifx.intent_extra.order_history_position", 0);
            }
            // The page is selected before the listener is attached, so the title for this first
            // page is set separately below.
            pager.setCurrentItem(mPosition);

            pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Keeps mPosition and the title in step with swipes.
                    mPosition = position;
                    setTitle(adapter.getPageTitle(mPosition));
                }
            });
        }

        // Sets the title for the starting page, because the listener fires only on later page
        // changes.
        setTitle(adapter.getPageTitle(mPosition));
        enableAccountButton(false);

        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void prepareOptionsMenu(final Menu menu) {
        super.prepareOptionsMenu(menu);

        // The email item is shown only when the controller has a support email set.
        ActivityHelper.showMenuItem(R.id.menu_email, menu, getController().isSupportEmailSet());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A static nested class, so the fragment manager can recreate it with the no-argument
     * constructor; its entry comes only from the arguments.
     */
    public static class OrderHistoryItemFragment extends Fragment {
        static OrderHistoryItemFragment newInstance(ApiStopLimitOrderHistoryDTO item) {
            OrderHistoryItemFragment orderHistoryItemFragment = new OrderHistoryItemFragment();

            Bundle args = new Bundle();
            args.putSerializable("com.garvatix.ifx.intent_extra.history_item", item);
            orderHistoryItemFragment.setArguments(args);

            return orderHistoryItemFragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.section_order_history_browse_item, null);

            ApiStopLimitOrderHistoryDTO item = (ApiStopLimitOrderHistoryDTO) getArguments().getSerializable("com.garvatix.ifx.intent_extra.history_item");

            HistoryHelper.renderOrderHistoryBrowseItem(item, view);

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The dates are formatted again on every resume, not only at creation.
            updateTimeDateFields();
        }

        protected void updateTimeDateFields() {
            ApiStopLimitOrderHistoryDTO item = (ApiStopLimitOrderHistoryDTO) getArguments().getSerializable("com.garvatix.ifx.intent_extra.history_item");

            View view = getView();
            // Nothing happens before the view exists or when the entry is missing. Each date is
            // written only when its timestamp is non-null, otherwise the text from
            // renderOrderHistoryBrowseItem stays.
            if (view != null && item != null) {
                if (item.getLastChangedDateTimeUtc() != null) {
                    TextView dateClosed = ((TextView)view.findViewById(R.id.orderHistoryItemDateClosed));
                    String formattedDate = Common.formatDateTime(item.getLastChangedDateTimeUtc(), view.getContext());
                    dateClosed.setText(formattedDate);
                }
                if (item.getCreatedDateTimeUtc() != null) {
                    TextView datePlaced = ((TextView)view.findViewById(R.id.orderHistoryItemDatePlaced));
                    String formattedDate = Common.formatDateTime(item.getCreatedDateTimeUtc(), view.getContext());
                    datePlaced.setText(formattedDate);
                }
            }
        }
    }

    private class BrowseAdapter extends StatePagerAdapter {

        /**
         * Starts empty, so getCount is 0 until setItems runs.
         */
        private ApiStopLimitOrderHistoryDTO[] items = new ApiStopLimitOrderHistoryDTO[0];

        BrowseAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setItems(ApiStopLimitOrderHistoryDTO[] items) {
            this.items = items;
            // Tells the pager to rebuild its pages from the new array.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call creates a new fragment that wraps the entry at that position.
            return OrderHistoryItemFragment.newInstance(items[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The market name is parsed as HTML for the page title.
            return MarketHelper.INSTANCE.fromHtml(items[position].getMarketName());
        }

        @Override
        public Object getItemKey(int position) {
            // Returns the entry's order id as the key for this page.
            return items[position].getOrderId();
        }
    }
}
