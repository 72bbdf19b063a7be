/*
 * Shows the news stories passed in the intent as a swipeable pager, starting at a selected index,
 * and fills each page's body when the controller delivers that story's details. The activity is
 * the controller's news detail listener only while it is resumed, and it routes each detail to the
 * fragment whose story id matches. BrowseAdapter creates one NewsBrowserFragment per story, finds
 * existing fragments through the fragment manager and moves a "really visible" flag to the
 * selected page, which lets that fragment record the story as read and tags an analytics read
 * event. Pressing back after a region-mode launch from outside the app reopens the news list.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.NewsDetailListener;
import com.garvatix.ifx.util.StatePagerAdapter;

import java.util.List;

public class NewsBrowserActivity extends ThemeLanguageAwareActivity
        implements NewsDetailListener
{
    private BrowseAdapter adapter;
    private String modeType;
    /**
     * -1 means no position has been chosen yet. buildLayout then takes it from the selected-item
     * extra, which defaults to 0, and each page change updates it.
     */
    private int mPosition = -1;

    @Override
    protected void buildLayout(Bundle savedInstanceState)
    {
        setContentView(R.layout.screen_news_item_detail);
        modeType = getIntent().getStringExtra("modeType");
        // The extra arrives as Object[], so each element is cast on its own to build an array
        // typed as NewsDTO[].
        Object[] newsArr = (Object[]) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.news_items_id");
        final NewsDTO[] news = new NewsDTO[newsArr.length];
        for (int i = 0; i < newsArr.length; i++)
        {
            news[i] = (NewsDTO) newsArr[i];
        }
        adapter = new BrowseAdapter(getSupportFragmentManager(), news);
        if (mPosition == -1) {
            mPosition = getIntent().getIntExtra("com.garvatix.ifx.intent_extra.news_item_selected_id", 0);
        }
        // At this point the pager has no fragments, so only the index and the analytics event take
        // effect. getItem applies the visible flag when it creates that page's fragment.
        adapter.setRealVisible(mPosition);
        ViewPager viewPager = (ViewPager) findViewById(R.id.newsPager);
        if (viewPager != null)
        {
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(mPosition);
            // On each swipe the visible flag moves to the new page and the position is remembered.
            viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    adapter.setRealVisible(position);
                    mPosition = position;
                }
            });
        }
        setTitle(R.string.news_title_detail);
        enableAccountButton(false);
        removeAdditionalElevations();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActivityHelper.checkIfSessionAlive(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The listener is set while the activity is resumed and cleared in onPause, so the
        // controller does not hold this activity as its listener in the background.
        Controller.getInstance().setNewsDetailListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Controller.getInstance().setNewsDetailListener(null);
    }

    @Override
    public void updateNewsDetail(final NewsDetailDTO detail, final String storyId)
    {
        // If no fragment exists for the story, that page is not currently in the fragment manager
        // and the detail is not applied.
        NewsBrowserFragment fragment = adapter.getInstantiatedItem(storyId);
        if (fragment != null)
        {
            fragment.updateNewsDetail(detail);
        }
    }

    @Override
    protected void prepareOptionsMenu(final Menu menu)
    {
        super.prepareOptionsMenu(menu);
        boolean isVisible = false;
        ActivityHelper.showMenuItem(R.id.menu_email, menu, isVisible);
    }

    /**
     * Pager adapter whose pages are identified by story id. It reports every page as
     * POSITION_NONE, so the pager re-creates all pages whenever the data set changes.
     */
    private static class BrowseAdapter extends StatePagerAdapter
    {
        private final FragmentManager mManager;
        private final NewsDTO[] newsArray;

        BrowseAdapter(FragmentManager fm, NewsDTO[] news) {
            super(fm);
            mManager = fm;
            newsArray = news;
        }

        /**
         * Stays -1 until the first setRealVisible; after that it is the index of the page whose
         * fragment holds the visible flag.
         */
        private int visiblePosition = -1;

        /**
         * Example: swiping from page 2 to page 3 clears the flag on fragment 2, sets it on
         * fragment 3 and tags a read event for story 3.
         */
        void setRealVisible(int item) {
            if (visiblePosition != -1) {
                setFragmentVisible(visiblePosition, false);
            }
            visiblePosition = item;
            setFragmentVisible(item, true);
            LocalyticsUtils
                    .tagArticleReadEvent(newsArray[item].getStoryId(), newsArray[item].getHeadline());
        }

        private void setFragmentVisible(int item, boolean visible) {
            NewsBrowserFragment fragment = getInstantiatedItem(newsArray[item].getStoryId());
            if (fragment != null) {
                fragment.setRealVisible(visible);
            }
        }

        @Override
        public int getCount() {
            return newsArray.length;
        }

        @Override
        public Object getItemKey(int position) {
            return newsArray[position].getStoryId();
        }

        /**
         * Linear search of the manager's fragments that returns the first NewsBrowserFragment
         * whose story id equals the key; a null key or no match gives null.
         */
        NewsBrowserFragment getInstantiatedItem(final String key) {
            List<Fragment> fragments = mManager.getFragments();
            if (fragments != null && fragments.size() > 0) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof NewsBrowserFragment) {
                        NewsBrowserFragment fragment2 = (NewsBrowserFragment) fragment;
                        if (key != null && key.equals(fragment2.getStoryId())) {
                            return fragment2;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            NewsBrowserFragment fragment = NewsBrowserFragment.makeInstance(newsArray[position]);
            // setRealVisible may have run before this fragment existed, so a new fragment for the
            // visible position gets the flag here.
            if (position == visiblePosition) {
                fragment.setRealVisible(true);
            }
            return fragment;
        }

        @Override
        public int getItemPosition(Object item) {
            return POSITION_NONE;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Only a launch that lacks the "launch_within_app" extra and has mode "region" restarts
        // NewsListActivity, clearing the activities above it and carrying initialScreenFlag along
        // when it is set. In every case this screen finishes.
        if (!getIntent().hasExtra("launch_within_app")
                && "region".equals(modeType))
        {
            Intent intent = new Intent(this, NewsListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            if (getIntent().getBooleanExtra("initialScreenFlag", false)) {
                intent.putExtra("initialScreenFlag", true);
            }
            startActivity(intent);
        }
        finish();
    }
}
