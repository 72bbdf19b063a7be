/*
 * Keeps the latest value per key in an expiring Cache and tracks which values changed since they
 * were last read, so a poller can fetch only changes. put stamps each value as updated using the
 * elapsed-realtime clock; getAllUpdated returns and clears those flags and, for StreamingPriceDTO
 * values idle for more than 500 ms, resets bid and offer directions once. markAsUpdated re-puts
 * existing values to force them into the next getAllUpdated.
 */
package com.garvatix.ifx.controller;

import android.os.SystemClock;

import com.garvatix.ifx.bean.StreamingPriceDTO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StreamingCache<TKey, TValue>
{
	/**
	 * 60*60*24*1000 = 86,400,000 ms, one day, passed as the third argument of every cache.put.
	 */
	private static final long PRICE_EXPIRED_TIME = 60 * 60 * 24 * 1000;
	private final long PRICE_FLASH_SUPRESS_TIME = 500;
	
	private final Cache<TKey, UpdateItem> cache;
	
	public StreamingCache()
	{
		cache = new Cache<TKey, UpdateItem>();
	}
	
	public List<TValue> getAll()
	{
		List<TValue> updateItems = new ArrayList<TValue>();
		Iterator<Map.Entry<TKey, Cache<TKey, UpdateItem>.CacheItem>> entries = cache.getEntries();
		while (entries.hasNext())
		{
			Map.Entry item = entries.next();
			if(item != null) updateItems.add((TValue) ((UpdateItem) ((Cache.CacheItem) item.getValue()).getData()).value);
		}
		return updateItems;
	}

	public List<TValue> getAllUpdated()
	{
		List<TValue> updatedItems = new ArrayList<TValue>();
		Iterator<Map.Entry<TKey, Cache<TKey, UpdateItem>.CacheItem>> entries = cache.getEntries();
		while (entries.hasNext())
		{
			Map.Entry item = entries.next();
			if(item != null)
			{
				UpdateItem updateItem = (UpdateItem) ((Cache.CacheItem) item.getValue()).getData();
				// Example: put at 1000 ms; the next call returns the item and clears isUpdated; a
				// call at 1300 ms skips it (300 is not over 500); at 1600 ms its directions are
				// zeroed, it is returned once more and marked suppressed, and later calls skip it
				// until the next put.
				if(updateItem.isUpdated)
				{
					updatedItems.add((TValue) updateItem.value);
					updateItem.isUpdated = false;
				}
				else if(!updateItem.isSupressed)
				{
					// reset price direction once the flash time has passed
					if(SystemClock.elapsedRealtime() - updateItem.updated > PRICE_FLASH_SUPRESS_TIME)
					{
						// Only price DTOs ever become suppressed; other value types pass the time
						// check on every call without being returned.
						if(updateItem.value instanceof StreamingPriceDTO)
						{
							StreamingPriceDTO dto = (StreamingPriceDTO)updateItem.value;
							dto.setBidDirection(0);
							dto.setOfferDirection(0);
							updatedItems.add((TValue) updateItem.value);
							updateItem.isSupressed = true;
						}
					}
				}
			}
		}
		return updatedItems;
	}
	
	public void put(TKey key, TValue value)
	{
		if(value == null) return;
		
		@SuppressWarnings("unchecked")
		UpdateItem item = cache.get(key);
		// An existing item is reused, so each key keeps one UpdateItem across updates.
		if(item == null) item = new UpdateItem<TValue>(value);
		item.value = value;
		item.isUpdated = true;
		// Clearing the suppression flag re-arms the one-time direction reset for this new value.
		item.isSupressed = false;
		item.updated = SystemClock.elapsedRealtime();
		cache.put(key,  item, PRICE_EXPIRED_TIME);
	}
	
	public void clear()
	{
	    cache.clear();
	}
	
	public TValue get(TKey key)
	{
		return cache.get(key) == null ? null : (TValue) cache.get(key).value;
	}
	
	/**
	 * Missing keys are skipped, so the list can be shorter than the input; order follows the input
	 * array.
	 */
	public ArrayList<TValue> get(TKey[] marketIds)
	{
		ArrayList<TValue> items = new ArrayList<TValue>();
		for (TKey marketId : marketIds)
		{
			TValue item = get(marketId);
			if (item != null) items.add(item);
		}	
		return items;
	}
	
	/**
	 * Re-puts the stored value, which sets isUpdated and restarts the 500 ms timer; unknown keys
	 * are ignored.
	 */
	public void markAsUpdated(TKey key)
	{
		UpdateItem tmpItem = cache.get(key);
		if (tmpItem != null) put(key, (TValue)tmpItem.value);		
	}
	
	public void markAsUpdated(TKey[] markets)
	{
		for (TKey market : markets)
		{
			UpdateItem tmpItem = cache.get(market);
			if (tmpItem != null) put(market, (TValue)tmpItem.value);	
		}
	}
	
	class UpdateItem<IValue>
	{
		protected boolean isUpdated = false;
		/**
		 * Starts suppressed, although put clears it before every store.
		 */
		protected boolean isSupressed = true;
		protected IValue value;
		protected long updated;
		
		public UpdateItem(IValue value)
		{
			this.value = value;
		}
	}
}
