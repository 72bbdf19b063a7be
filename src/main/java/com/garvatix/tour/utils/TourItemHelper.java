/*
 * Builds the ordered list of tour pages for a tour type key. Two keys each yield four items, and
 * any other key yields an empty list. When isRtl is true, the same list is returned in reverse
 * order so the pages read right to left.
 */
package com.garvatix.tour.utils;

import com.garvatix.ifx.R;
import com.garvatix.tour.models.TourItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TourItemHelper {
    /**
     * Page indexes 0 to 3, matching the four items each tour produces.
     */
    public static final int TOUR_FIRST_PAGE_FRAGMENT = 0;
    public static final int TOUR_SECOND_PAGE_FRAGMENT = 1;
    public static final int TOUR_THIRD_PAGE_FRAGMENT = 2;
    public static final int TOUR_FOURTH_PAGE_FRAGMENT = 3;

    public List<TourItem> getTourItems(boolean isRtl, String tourType) {
        return isRtl ? getReversedTourItems(tourType) : getNormalTourItems(tourType);
    }

    private List<TourItem> getNormalTourItems(String tourType) {
        ArrayList<TourItem> tourItems = new ArrayList<>();
        // The main tour: the first page's left button and the last page's right button go to the
        // app.
        if (tourType.equals("preference_show_intro_key_new")) {
            tourItems = new ArrayList<TourItem>() {{
                add(TourItem.newBuilder()
                        .image(R.attr.tourImageDashboard)
                        .bottomLayout(R.layout.tour_bottom_dashboard)
                        .leftButtonToApp(true)
                        .build());

                add(TourItem.newBuilder()
                        .image(R.attr.tourImageWatchlist)
                        .bottomLayout(R.layout.tour_bottom_watchlist)
                        .build());

                add(TourItem.newBuilder()
                        .image(R.attr.tourImageProduct)
                        .bottomLayout(R.layout.tour_bottom_product)
                        .build());

                add(TourItem.newBuilder()
                        .image(R.attr.tourImageTrade)
                        .bottomLayout(R.layout.tour_bottom_trade)
                        .rightButtonToApp(true)
                        .build());
            }};
        }

        // The signals tour follows the same pattern. Both checks run, but no key matches both.
        if (tourType.equals("preference_show_signals_intro_key_new")) {
            tourItems = new ArrayList<TourItem>() {{
                add(TourItem.newBuilder()
                        .image(R.attr.tourSignalsAll)
                        .bottomLayout(R.layout.tour_signals_bottom_all_signals)
                        .leftButtonToApp(true)
                        .build());

                add(TourItem.newBuilder()
                        .image(R.attr.tourSignalsDetailed)
                        .bottomLayout(R.layout.tour_signals_bottom_detail)
                        .build());

                add(TourItem.newBuilder()
                        .image(R.attr.tourSignalsMy)
                        .bottomLayout(R.layout.tour_signals_bottom_my)
                        .build());

                add(TourItem.newBuilder()
                        .image(R.attr.tourSignalsPerformance)
                        .bottomLayout(R.layout.tour_signals_bottom_performance_history)
                        .rightButtonToApp(true)
                        .build());
            }};
        }
        // Empty when the key matches neither tour.
        return tourItems;
    }

    /**
     * Reversing in place is possible because each call builds a new list. In RTL the first page,
     * with the left go-to-app button, becomes the last.
     */
    private List<TourItem> getReversedTourItems(String tourType) {
        List<TourItem> tourItems = getNormalTourItems(tourType);
        Collections.reverse(tourItems);
        return tourItems;

    }
}
