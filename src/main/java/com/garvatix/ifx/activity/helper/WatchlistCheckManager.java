/*
 * Keeps a set of checked market ids seeded from a watchlist DTO. mWatchListIds holds the ids from
 * the last init, and mCheckedIds is the working set that addToChecked and removeFromChecked change
 * and that update only grows. The listener hears of adds and removes made through those two
 * methods, not of changes from init or update.
 */
package com.garvatix.ifx.activity.helper;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ifx.util.Common;

import java.util.Arrays;

public class WatchlistCheckManager {
    private int[] mWatchListIds = new int[0];
    private int[] mCheckedIds = new int[0];


    public interface IWatchListCheckmanagerListener{
        void onMarketAdded(int MarketId);
        void onMarketRemoved(int marketId);
    }
    IWatchListCheckmanagerListener mlistener = null;
    public void setWatchlistManagerListener(IWatchListCheckmanagerListener listener) {

        mlistener = listener;
    }

    private void notifyMarketChanged(int marketId,boolean isAdd)
    {
        if (mlistener!= null)
        {
            if (isAdd)
            {
                mlistener.onMarketAdded(marketId);
            }
            else
            {
                mlistener.onMarketRemoved(marketId);
            }
        }
    }

    public WatchlistCheckManager(ApiClientAccountWatchlistDTO originalList)
    {
        init(originalList);

    }
    public void init(ApiClientAccountWatchlistDTO originalList)
    {
        mWatchListIds = getWatchlistMarketIds(originalList);
        // A separate copy, so both arrays start equal but changing the checked set does not touch
        // mWatchListIds.
        mCheckedIds = Arrays.copyOf(mWatchListIds, mWatchListIds.length);

    }
    /**
     * Only adds ids missing from the checked set; it never removes any and leaves mWatchListIds as
     * it was.
     */
    public void update(ApiClientAccountWatchlistDTO originalList)
    {
        int[] origList  = getWatchlistMarketIds(originalList);
        for (int mID: origList)
        {
            if (!Common.contains(mCheckedIds, mID))
            {
                mCheckedIds = Common.add(mCheckedIds,mID);
            }
        }

    }

    public boolean contain(int marketID)
    {
        return Common.contains(mCheckedIds, marketID);
    }

    public boolean isChecked(int marketID) {
        return Common.contains(mCheckedIds, marketID);
    }


    /**
     * The listener is called whether or not the id was present.
     */
    public int[] removeFromChecked(int marketID) {
        mCheckedIds = Common.remove(mCheckedIds, marketID);
        notifyMarketChanged(marketID,false);
        return mCheckedIds;
    }

    /**
     * Unlike update, no contains check is made before adding.
     */
    public int[] addToChecked(int marketID) {
        mCheckedIds = Common.add(mCheckedIds, marketID);
        notifyMarketChanged(marketID,true);
        return mCheckedIds;
    }

    public boolean isInWatchlist(int marketID)
    {
       return Common.contains(mWatchListIds, marketID);
    }

    /**
     * Returns the field itself, not a copy.
     */
    public int[] getCheckedIds()
    {
        return mCheckedIds;
    }

    /**
     * A null DTO or null items give an empty array; ids keep the items' order.
     */
    private int[] getWatchlistMarketIds(ApiClientAccountWatchlistDTO watchListDTO) {
        int[] result;
        if (watchListDTO != null && watchListDTO.getItems() != null) {
            ApiClientAccountWatchlistItemDTO[] items = watchListDTO.getItems();
            result = new int[items.length];
            for (int i = 0; i < items.length; i++) {
                result[i] = items[i].getMarketId();
            }
        } else {
            result = new int[0];
        }
        return result;
    }


}
