/*
 * Shows a swipeable onboarding tour whose pages and exit behaviour depend on a tour type passed in
 * the intent. That type is also the preference key the tour clears when it is dismissed. onCreate
 * applies the theme, builds one TourFragment per TourItem and fills a ViewPager. In right-to-left
 * layouts the pager starts on its last index and the left and right buttons swap direction. The
 * fragments call back here for navigation and exit, and each exit writes the preference and
 * usually launches the next screen. While the activity is resumed, a shared Controller flag marks
 * the intro as showing.
 */
package com.garvatix.tour.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.StaticViewPagerAdapter;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.signals.ui.info.ExplanatorySignalsActivity;
import com.garvatix.signals.ui.list.SignalsActivity;
import com.garvatix.tour.activities.viewPager.TourPageTransformer;
import com.garvatix.tour.fragments.TourFragment;
import com.garvatix.tour.fragments.listeners.OnTourFragmentClickListener;
import com.garvatix.tour.models.TourItem;
import com.garvatix.tour.utils.TourItemHelper;

import java.util.ArrayList;
import java.util.List;

public class TourActivity extends AppCompatActivity implements OnTourFragmentClickListener, ViewPager.OnPageChangeListener {

    /**
     * Replaced only by a non-empty intent extra, so it is never null and the string switches below
     * cannot throw. A value matching neither case makes both exit callbacks do nothing.
     */
    private String tourType = "preference_show_intro_key_new";

    private ViewPager viewPager;

    private boolean isRtl;

    public static void start(Context context, String pricesWalkthroughType) {
        Intent starter = new Intent(context, TourActivity.class);
        // The extra key must match the one read in onCreate exactly, spelling included.
        starter.putExtra("extra_wallkthrough_type", pricesWalkthroughType);
        context.startActivity(starter);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The themes are applied before setContentView so that the inflated views pick them up.
        applyTheme();

        setContentView(R.layout.screen_tour_pager);

        if(!TextUtils.isEmpty(getIntent().getStringExtra("extra_wallkthrough_type"))) {
            tourType = getIntent().getStringExtra("extra_wallkthrough_type");
        }

        isRtl = Common.isRightToLeftLayout();

        // isRtl is set first because the tour items and the pager's start page both depend on it.
        initViewPager(getTourFragments(new TourItemHelper().getTourItems(isRtl, tourType)));

        Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.LOGIN);
        LocalyticsUtils.tagPageViewedEvent("Take a tour pg 1");
    }

    private void applyTheme() {
        setTheme((((TradingApplication) getApplication()).getThemeId()));
        // A second setTheme overlays the colour scheme on the application theme. A negative id
        // leaves the application theme alone.
        setColourScheme(Common.getCurrentColourSchemeId(this));

        // setStatusBarColor exists from Lollipop on and takes effect only with translucent status
        // cleared and system bar backgrounds drawn. Black is used when the theme lacks
        // tourStatusBarColor, and the TypedArray must be recycled after reading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            TypedArray ta = obtainStyledAttributes(new int[] { R.attr.tourStatusBarColor });
            getWindow().setStatusBarColor(ta.getColor(0, getResources().getColor(R.color.BLACK)));
            ta.recycle();
        }
    }

    @Override protected void onResume() {
        super.onResume();

        // Set true while resumed and cleared in onPause, so it reflects only the time the tour is
        // in the foreground.
        Controller.getInstance().introDialogIsShowing = true;
    }

    @Override protected void onPause() {
        super.onPause();

        Controller.getInstance().introDialogIsShowing = false;
    }

    /*
     * Callback relating to events of navigating between fragment screens
     */

    @Override public void onLeftButtonClick() {
        // In RTL the left button moves to a higher index. For example, with 4 pages starting at
        // index 3, left asks for 4, which ViewPager clamps back to 3, while right moves to 2.
        if (isRtl) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    @Override public void onRightButtonClick() {
        if (isRtl) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }

    }

    /*
     * Callback relating to event to drop from the screen pager
     */

    @Override public void onGotoAppRightClick() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        switch (tourType) {

            case "preference_show_intro_key_new":
                // The main tour also clears the KO intro flag, so neither intro appears again.
                editor.putBoolean("preference_show_intro_key_new", false);
                editor.putBoolean("preference_show_ko_intro_key_new", false);
                editor.apply();
                startActivity(ActivityHelper.getIntentForInitialScreen(this));
                break;

            case "preference_show_signals_intro_key_new":

                editor.putBoolean("preference_show_signals_intro_key_new", false);
                editor.apply();

                // Signals tour exit: agreed terms open the signals list. Otherwise the explanatory
                // screen opens when its URL is valid, and failing that the terms dialog is shown.
                if (ActivityHelper.isSignalsTCAgreed(this)) {

                    Intent signalsIntent = new Intent(this, SignalsActivity.class);
                    startActivity(signalsIntent);
                } else {
                    if (Controller.getInstance().isExplanatorySignalURLValid()) {
                        Intent explanatorySignalsIntent = new Intent(this, ExplanatorySignalsActivity.class);
                        startActivity(explanatorySignalsIntent);
                    } else {
                        ActivityHelper.showDialogSignalsTC(this);
                    }
                }

                break;
        }
    }

    @Override public void onGotoAppLeftClick() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        switch (tourType) {

            case "preference_show_intro_key_new":
                editor.putBoolean("preference_show_intro_key_new", false);
                editor.putBoolean("preference_show_ko_intro_key_new", false);
                editor.apply();
                startActivity(ActivityHelper.getIntentForInitialScreen(this));
                break;

            case "preference_show_signals_intro_key_new":

                editor.putBoolean("preference_show_signals_intro_key_new", false);
                editor.apply();
                // Unlike the right exit, the left exit returns to the initial screen for both tour
                // types.
                startActivity(ActivityHelper.getIntentForInitialScreen(this));

                break;
        }
    }

    /*
   * View pager utils
   */

    private List<Fragment> getTourFragments(final List<TourItem> tourItems) {
        // One fragment per item, in the order TourItemHelper returned them. The anonymous subclass
        // fills itself in an instance initializer.
        return new ArrayList<Fragment>() {
            {
                for (TourItem tourItem : tourItems) {
                    add(TourFragment.newInstance(tourItem));
                }
            }
        };
    }

    private void initViewPager(List<Fragment> fragments) {
        viewPager = findViewById(R.id.pager);

        StaticViewPagerAdapter pagerAdapter = new StaticViewPagerAdapter(getSupportFragmentManager());

        for (Fragment fragment : fragments) {
            // Every fragment is tagged with its class's simple name, so all pages share the same
            // title.
            pagerAdapter.addFragment(fragment, fragment.getClass().getSimpleName());
        }

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // Page drawing order is reversed in RTL to match the transformer.
        viewPager.setPageTransformer(isRtl, new TourPageTransformer(isRtl));

        if (isRtl) {
            // For example, 4 pages give a start index of 3.
            int lastItemIndex = pagerAdapter.getCount() - 1;
            viewPager.setCurrentItem(lastItemIndex);
        }
    }

    private void setColourScheme(int id) {
        if (id < 0) {
            return;
        }
        setTheme(id);
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override public void onPageSelected(int position) {
        // Only the main tour is tagged, by raw adapter index. Positions above 3 are not tagged,
        // and onCreate tags page 1 itself for the first page shown.
        if (tourType.equals("preference_show_intro_key_new")) {
            switch (position) {
                case 0:
                    LocalyticsUtils.tagPageViewedEvent("Take a tour pg 1");
                    break;
                case 1:
                    LocalyticsUtils.tagPageViewedEvent("Take a tour pg 2");
                    break;
                case 2:
                    LocalyticsUtils.tagPageViewedEvent("Take a tour pg 3");
                    break;
                case 3:
                    LocalyticsUtils.tagPageViewedEvent("Take a tour pg 4");
                    break;
            }
        }
    }

    @Override public void onPageScrollStateChanged(int state) {

    }

}
