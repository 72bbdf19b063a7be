/*
 * Caches market information DTOs under "id::key" strings, each with an expiry taken from the
 * controller's market renew interval. A fetch flows through the methods in order:
 * extractUncachedIds picks the ids to request, markAsRequested stores placeholder DTOs with market
 * id -1 so that those ids count as cached, putMarketInformation overwrites them with fetched data,
 * and strikeOffRequestedIds drops the placeholders that remain. getMarketInformation never returns
 * placeholders.
 */
package com.garvatix.ifx.controller;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class MarketInformationCache extends Cache<String, ApiMarketInformationDTO> {

    /**
     * Market id given to placeholder entries for ids that have been requested but not yet
     * received.
     */
    private static final int MARKET_STUFF = -1;

    public int[] extractUncachedIds(int[] requestedMarketInformationIds, String key) {

        ArrayList<Integer> uncached = new ArrayList<>();

        for(int id : requestedMarketInformationIds){
            String cacheKey = getKey(id, key);

            // An id counts as uncached when it has no entry or its entry reports isDisabled(); a
            // placeholder therefore counts as cached.
            if(this.get(cacheKey) == null || this.get(cacheKey).isDisabled())
                uncached.add(id);
        }

        int[] uncachedArray = new int[uncached.size()];
        for(int i = 0; i < uncached.size(); ++i)
            uncachedArray[i] = uncached.get(i);

        return uncachedArray;
    }



    public ApiMarketInformationDTO[] getMarketInformation(int[] cachedIds, String key) {

        ArrayList<ApiMarketInformationDTO> cached = new ArrayList<>();

        for(int id : cachedIds){

            ApiMarketInformationDTO marketInformation = this.get(getKey(id, key));
            // Placeholders are skipped, so the result may be shorter than cachedIds.
            if(marketInformation != null && marketInformation.getMarketId() != MARKET_STUFF)
                cached.add(marketInformation);
        }

        ApiMarketInformationDTO [] marketInformationArray = new ApiMarketInformationDTO[cached.size()];
        cached.toArray(marketInformationArray);

        return marketInformationArray;
    }


    public void putMarketInformation(ApiMarketInformationDTO [] fetchedMarketInformation, String key) {

        for(ApiMarketInformationDTO marketInfo : fetchedMarketInformation){
            putMarketInformation(marketInfo, key);
        }
    }



    public void putMarketInformation(ApiMarketInformationDTO marketInformation, String key) {
        // The key comes from the DTO's own market id, so a placeholder stored under the same id
        // and key is replaced.
        this.put(getKey(marketInformation.getMarketId(), key), marketInformation, Controller.getInstance().getMarketRenewInterval());
    }

    public void markAsRequested(int[] uncachedMarketInformationIds, String key) {
        for(int id : uncachedMarketInformationIds){
            ApiMarketInformationDTO stuff = new ApiMarketInformationDTO();
            stuff.setMarketId(MARKET_STUFF);
            this.put(getKey(id, key), stuff, Controller.getInstance().getMarketRenewInterval());
        }
    }

    public void strikeOffRequestedIds() {

        // Removes every remaining placeholder through the iterator, whatever its expiry.
        Iterator<Map.Entry<String, Cache<String, ApiMarketInformationDTO>.CacheItem>> i = super.getEntries();

        while(i.hasNext()){
            Map.Entry<String, Cache<String, ApiMarketInformationDTO>.CacheItem> entry = i.next();

            if(entry.getValue().getData().getMarketId() == MARKET_STUFF)
                i.remove();
        }
    }

    public ApiMarketInformationDTO get(int id, String key) {
        return super.get(getKey(id, key));
    }


    public String getKey(int id, String key) {

        // Example: id 42 with key "en" gives "42::en", and a null key gives "42::".
        return id + "::" + (key == null ? "" : key);
    }
}
