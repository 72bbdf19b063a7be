/*
 * Builds a watchlist from the controller's popular markets and sorts its rows by weighting, then
 * by name. The list is built in onCreate when markets are already loaded, and built again in
 * onInvalidateRequired while the current list is missing or empty, so markets that load later
 * still fill it.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.controller.Controller;

import java.util.Comparator;

public class PopularMarketsFragment extends WatchListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApiMarketDTO[] markets = Controller.getInstance().getPopularMarkets();
        if (markets != null && markets.length > 0) {
            // When there are no popular markets, mWatchlist keeps the value the parent gave it.
            mWatchlist = createPopularWatchlist();
        }
    }

    /**
     * Each popular market becomes one item that holds only its market id, in the controller's
     * order. A null or empty market array gives null rather than an empty watchlist.
     */
    private ApiClientAccountWatchlistDTO createPopularWatchlist() {
        ApiMarketDTO[] markets = Controller.getInstance().getPopularMarkets();
        ApiClientAccountWatchlistDTO watchlist = new ApiClientAccountWatchlistDTO();

        if (markets != null && markets.length > 0) {
            ApiClientAccountWatchlistItemDTO[] watchlistItemDTOs = new ApiClientAccountWatchlistItemDTO[markets.length];

            for (int i = 0; i < watchlistItemDTOs.length; i++) {
                watchlistItemDTOs[i] = new ApiClientAccountWatchlistItemDTO();
                watchlistItemDTOs[i].setMarketId(markets[i].getMarketId());
            }

            watchlist.setItems(watchlistItemDTOs);

            return watchlist;
        }

        return null;
    }

    @Override
    public void onInvalidateRequired() {
        // Rebuilds only while there is no usable list, so a filled list is not replaced on every
        // invalidate.
        if (mWatchlist == null || mWatchlist.getItems().length == 0){
            ApiMarketDTO[] markets = Controller.getInstance().getPopularMarkets();
            if (markets != null && markets.length > 0) {
                mWatchlist = createPopularWatchlist();
                applyListMode();
            }
        }
        super.onInvalidateRequired();
    }

    @Override
    protected Comparator<ApiMarketInformationDTO> getWatchlistItemsComparator(){
        return new PopularMarketsComparator();
    }

    /**
     * Sorting by weighting desc, sub sorting by market name
     */
    public static class PopularMarketsComparator implements Comparator<ApiMarketInformationDTO> {
        @Override
        public int compare(ApiMarketInformationDTO lhs, ApiMarketInformationDTO rhs) {
            // Null entries sort after all non-null ones.
            if (lhs == null && rhs == null) return 0;
            if (lhs == null) return 1;
            if (rhs == null) return -1;

            if (lhs.getWeighting() == rhs.getWeighting()) {
                // When weightings are equal, a null name sorts before a non-null one, and two null
                // names compare equal.
                if (lhs.getName() == null || rhs.getName() == null) return lhs.getName() == rhs.getName() ? 0 : lhs.getName() == null ? -1 : 1;
                // Negating rhs-versus-lhs gives ascending case-insensitive order. For "apple" and
                // "Banana", "banana" compared with "apple" is positive, and negation makes it
                // negative, so apple comes first.
                return rhs.getName().compareToIgnoreCase(lhs.getName())*(-1);
            } else {
                // Higher weighting sorts first, so lhs 5 against rhs 3 returns -1.
                return lhs.getWeighting() > rhs.getWeighting() ? -1 : 1;
            }
        }
    }

}
