/*
 * Streams market prices through the "PRICES" adapter in MERGE mode with snapshot. It keeps one
 * table subscription per market id and a cache of the latest parsed price per market. Public calls
 * enqueue request objects on `processor`, and the `run` methods of those requests are the only
 * code that opens tables or moves entries between `subscriptions` and `delays`. Unsubscribing does
 * not close a table at once. The entry waits in `delays` until it expires, and a timer enqueues
 * cleanup requests that close expired tables. Subscribing again before expiry reuses the table
 * that is still open. The listener pulls only the cache entries marked as updated.
 */
package com.garvatix.ifx.controller;

import android.os.SystemClock;
import android.text.TextUtils;

import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.util.Common;
import com.lightstreamer.ls_client.SubscribedTableKey;
import com.lightstreamer.ls_client.UpdateInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class PricesStreamer extends BaseStreamer{

	/**
	 * Latest parsed price per market id; `markAsUpdated` flags entries so that `getAllUpdated`
	 * hands them to the listener on the next pull.
	 */
	private final StreamingCache<Integer, StreamingPriceDTO> streamingCache = new StreamingCache<Integer, StreamingPriceDTO>();
	/**
	 * Last price per market returned by `getUpdatedPricesFromCache`, so tick directions are
	 * measured against what was last delivered, not against the previous raw tick.
	 */
	private final ConcurrentHashMap<Integer, StreamingPriceDTO> marketViewUpdates = new ConcurrentHashMap<>();
	private Timer timer;
	/**
	 * Active markets and their table keys; a null key means the table was moved into `delays`
	 * while the entry stays in this map.
	 */
	private Map<Integer, SubscriptionInfo> subscriptions = new ConcurrentHashMap<>();
	/**
	 * Tables still open after an unsubscribe, keyed by market id, kept until the wrapper expires
	 * so a quick resubscribe can reuse them.
	 */
	private Map<Integer, SubscriptionInfoWrapper> delays = new ConcurrentHashMap<>();
	/**
	 * Milliseconds a closed subscription is kept open; overwritten from a resource on every
	 * `startTimer`, so wrappers made before the first start use 30000.
	 */
	private long period = 30 * 1000;
		
	/**
	 * Stops any running timer first so at most one exists. Cleanup runs immediately and then every
	 * `period/2`, only while connected, so a delayed table closes between `period` and
	 * 1.5×`period` after unsubscribe (period 30000 gives ticks every 15000 ms).
	 */
	private synchronized void startTimer(){
		stopTimer();
		period = Controller.getInstance().getApplication().getResources().getInteger(R.integer.price_subscription_threshold);
		timer = new Timer("DelayedUnsubscribe Timer");
		timer.scheduleAtFixedRate(new TimerTask() {
        @Override
			public void run () {
                if(Controller.getInstance().isConnected()){
                    processor.processRequest(new PriceCleanUpRequest());
                }
			}
		},0, period/2);
		Log.controller(TAG, "Start new cleanup timer for subscriptions");
	}
	
	private synchronized void stopTimer(){
		// The field is cleared before cancelling so that the `timer == null` checks in the
		// requests see the timer as stopped.
		Timer t = timer;
		timer = null;
		if(t != null){
			t.cancel();
			t.purge();
			Log.controller(TAG, "Stop cleanup timer for subscriptions");
		}
	}
	
	public void setListener (MarketStreamingListener listener){
		this.listener = listener;
	}
	
	public MarketStreamingListener getListener(){
		return (MarketStreamingListener) listener;
	}
		
	/**
	 * With a null listener this only marks the markets as updated, so cached prices are delivered
	 * again on the next pull even before new ticks arrive.
	 */
	public void subscribeToPrices(int[] marketIds){
		requestMarketStreamingCache(null, marketIds);
		subscribe(marketIds);
	}
	
	private void subscribe(int[] marketIds){
		Log.controller(TAG, "Add subscribe request to queue for market ids: " + Arrays.toString(marketIds));
		processor.processRequest(new PricesSubscribeRequest(marketIds));
		streamingCache.markAsUpdated(Common.toArray(marketIds));		
	}
	
	public void unsubscribeFromPrices(int marketId){	
		unsubscribeFromPrices(new int[]{marketId});
	}	
	
	public void unsubscribeFromPrices(int[] marketIds){
		Log.controller(TAG, "Add unsubscribe request to queue for subscribers: " + Arrays.toString(marketIds));
		processor.processRequest(new PricesUnsubscribeRequest(marketIds));		
	}
	
	@Override
	protected void doSubscribeAll(){
		Log.controller(TAG, "Add resubscribe all request to queue for all exist markets");
		processor.processRequest(new PricesResubscribeRequest());
	}
	
	/**
	 * Reuses `streamingListener` if set; otherwise each call builds a new listener. Only Delta and
	 * ImpliedVolatility parsing is guarded, so a missing or non-numeric value in any other field
	 * throws out of `onUpdateReceived` and that update is not cached.
	 */
	private StreamListener createListener(){
		if (streamingListener!=null){
			return streamingListener;
		}
		return new StreamListener() {
			
			@Override
			public void onUpdateReceived(UpdateInfo update) {
				int marketId = Integer.parseInt(update.getNewValue("MarketId"));
				// Negative market ids are dropped without touching the cache.
				if (marketId < 0)
					return;
				StreamingPriceDTO prev = marketViewUpdates.get(marketId);
				
				StreamingPriceDTO spdto = new StreamingPriceDTO();
				spdto.setOffer(Double.parseDouble(update.getNewValue("Offer")));
				spdto.setBid(Double.parseDouble(update.getNewValue("Bid")));
				spdto.setMarketId(marketId);
				spdto.setHigh(Double.parseDouble(update.getNewValue("High")));
				spdto.setLow(Double.parseDouble(update.getNewValue("Low")));
				spdto.setPrice(Double.parseDouble(update.getNewValue("Price")));
				spdto.setTickDate(Common.parseDateFromResponseString(update.getNewValue("TickDate")));
				spdto.setAuditId(update.getNewValue("AuditId"));
				spdto.setChange(Double.parseDouble(update.getNewValue("Change")));
				spdto.setStatusSummary(Integer.parseInt(update.getNewValue("StatusSummary")));
				String deltaValue = update.getNewValue("Delta");
				String ivValue = update.getNewValue("ImpliedVolatility");
				try{
					// An empty value becomes null; if Delta fails to parse, ImpliedVolatility is
					// left unset because both are in one try block.
					spdto.setDelta(TextUtils.isEmpty(deltaValue) ? null : Double.valueOf(deltaValue));
					spdto.setImpliedVolatility(TextUtils.isEmpty(ivValue) ? null : Double.valueOf(ivValue));
				}catch (NumberFormatException e) {
					Log.controller(TAG, String.format("Can't parse double value: %s" , e.getMessage()));
				}
				// With no delivered baseline, all three directions start as 1 (up).
				if(prev == null){					
					spdto.setOfferDirection(1);
					spdto.setBidDirection(1);
					spdto.setDirection(1);
				}
				else{
					// Each direction is the sign of the change, rounded to -1, 0 or 1. Example:
					// prev bid 1.10 / offer 1.12, new bid 1.11 / offer 1.12 gives bid 1, offer 0,
					// and a mid-sum change of +0.01, so direction 1. A zero sum change keeps the
					// previous direction.
					spdto.setOfferDirection((int) Math.round(Math.signum(spdto.getOffer() - prev.getOffer())));
					spdto.setBidDirection((int) Math.round(Math.signum(spdto.getBid() - prev.getBid())));						
					int direction = (int) Math.round(Math.signum(spdto.getBid() + spdto.getOffer() - (prev.getOffer() + prev.getBid())));
					spdto.setDirection(direction == 0 ? prev.getDirection() : direction);						
				}
				streamingCache.put(marketId, spdto);
			}						
		};		
	}
	
	@Override
	protected void doUnsubscribeAll(boolean hardClear){
		Log.controller(TAG, "Add unsubscribe all request to queue for all exist markets");
		processor.processRequest(new PricesUnsubscribeAllRequest());
	}
	
	@Override
	protected String getAdapter(){
		return "PRICES";
	}

	@Override
	protected String[] getItems(){
		// Returns nothing; these tables are built from explicit ids through `getItems(int[])`.
		return null;
	}
	
	/**
	 * Order is preserved, so `{5, 12}` maps to `{"PRICE.5", "PRICE.12"}`; the requests rely on
	 * `keys[i]` matching `marketIds[i]`.
	 */
	protected String[] getItems(int[] marketIds){
		String[] strings = new String[marketIds.length];
		for(int i = 0; i < marketIds.length; i++){
			strings[i] = getItem(marketIds[i]);
		} 
		return  strings;
	}
	
	protected String getItem(int marketId){
		return "PRICE." + marketId;			
	}
		
	@Override
	protected String getMode(){
		return "MERGE";
	}
	
	@Override
	protected boolean isSnapshot(){
		return true;
	}
	
	@Override
	protected String[] getSchema(){
		return new String[] {"MarketId", "TickDate", "Bid", "Offer", "Price", "High", "Low", "Change", "Direction", "Delta", "ImpliedVolatility", "AuditId", "StatusSummary"};
		
	}
	
	public void requestMarketStreamingCache(MarketStreamingListener listener){			
		// `listener` must be non-null here, unlike the overload below.
		listener.marketUpdated(getPricesFromCache());
	}

	 public void requestMarketStreamingCache(MarketStreamingListener listener, int[] marketIds){			
		if(listener != null){
			listener.marketUpdated(streamingCache.get(Common.toArray(marketIds)));
		}
		//mark as updated
		for (int marketId : marketIds) {
			streamingCache.markAsUpdated(marketId);
		}
	}
	 		
	public void requestMarketStreamingUpdate(){	
		updateUiFromCache();
	}
	
	/**
	 * Nothing is sent when there is no listener or no entry has been updated since the last pull.
	 */
	private void updateUiFromCache(){	
		if(getListener() == null) return;
		
		List<StreamingPriceDTO> updatedPriceDTOList = getUpdatedPricesFromCache();
		
		if(updatedPriceDTOList.size() == 0) return;
		
		getListener().marketUpdated(updatedPriceDTOList);
	}
	
	public List<StreamingPriceDTO> getPricesFromCache(){			
		return streamingCache.getAll();
	}
	
	public List<StreamingPriceDTO> getUpdatedPricesFromCache(){
		List<StreamingPriceDTO> dtos = streamingCache.getAllUpdated();
		// Recording the returned prices makes them the baseline for the next direction
		// calculation.
		updateViewCache(dtos);
		return dtos;
	}
	
	private void updateViewCache(List<StreamingPriceDTO> updateValues){
		for(int i=0; i<updateValues.size(); i++){
			marketViewUpdates.put(updateValues.get(i).getMarketId(), updateValues.get(i));
		}
	}
	
	public void clearCache(){
		streamingCache.clear();
	}
	
	public void stopStreaming(){
		stopTimer();
		Log.controller(TAG, "Add stop streaming request to queue");
		processor.processRequest(new StopStreamingRequest());		
	}
	
	/**
	 * Runs on the caller's thread instead of the queue. It gathers keys from both maps into a set
	 * to drop duplicates, clears both maps and closes every table in one call; the price cache is
	 * kept.
	 */
	public void stopStreamingSync(){
		stopTimer();
		Set<SubscribedTableKey> keys = new HashSet<>();
		for(Map.Entry<Integer, SubscriptionInfo> entry : subscriptions.entrySet()){
			SubscriptionInfo item = entry.getValue();
			if(item != null && item.key != null){
				keys.add(item.key);
			}
		}
		subscriptions.clear();
		
		for(SubscriptionInfoWrapper wrapper : delays.values()){
			SubscriptionInfo item = wrapper.getInfo();
			if(item != null && item.key != null){
				keys.add(item.key);
			}
		}
		delays.clear();
		if(keys.size() > 0){
			SubscribedTableKey[] keyArray = new SubscribedTableKey[keys.size()];
			keys.toArray(keyArray);
			lsManager.unsubscribeTables(keyArray);
		}		
	}
	
	/**
	 * Drops the bookkeeping only; no table is unsubscribed.
	 */
	public void clean(){
		subscriptions.clear();
		delays.clear();
	}
	
	/**
	 * Reopens tables for every market holding a live key, removing any delayed copy for that
	 * market first. Entries with a null key are skipped. Keys are replaced only when one key comes
	 * back per market.
	 */
	private class PricesResubscribeRequest extends BaseRequest {

		@Override
		public void run() {
			int size = subscriptions.size();
			ArrayList<Integer> items = new ArrayList<>(size);
			for(SubscriptionInfo  item : subscriptions.values()){
				if(item != null && item.key != null){
					delays.remove(item.marketId);
					items.add(item.marketId);
				}
			}

			if(items.size() == 0){
				return;
			}
			
			int[] marketIds = Common.toArray(items);
			SubscribedTableKey[] keys = subscribe(getItems(marketIds), createListener());
			// On a count mismatch nothing is recorded, so those markets still have no live key and
			// a later subscribe request tries again.
			if(keys != null && keys.length == marketIds.length){
				Log.controller(TAG, "Recreate subscriptions for market ids: " + Arrays.toString(marketIds));
				for(int i = 0; i < marketIds.length; i++){
					subscriptions.put(marketIds[i], new SubscriptionInfo(marketIds[i], keys[i]));
				}
			}
		}
	}
	
	/**
	 * Skips markets that already have a live key. It takes markets found in `delays` back into
	 * `subscriptions` without contacting the server, and opens new tables for the rest in a single
	 * call.
	 */
	private class PricesSubscribeRequest extends BaseRequest{

		private final int[] marketIds;  
		
		private PricesSubscribeRequest(int[] marketIds){
			this.marketIds = marketIds;			
		}
		
		@Override
		public void run() {
			int size = marketIds.length;
			ArrayList<Integer> items = new ArrayList<>(size);
			int size1 = delays.size();
			ArrayList<Integer> activated = new ArrayList<>(size1);
			for(int id : marketIds){
				SubscriptionInfo sub = subscriptions.get(id);
				
				if(sub == null || sub.key == null){
					// `remove` returns the wrapper, so checking for a delayed table and taking it
					// is one step.
					SubscriptionInfoWrapper wrapper = delays.remove(id);
					if(wrapper != null){
						subscriptions.put(id, wrapper.info);
						activated.add(id);
					}
					else{
						items.add(id);
					}								
				}				
			}
			
			if(activated.size() > 0){
				Log.controller(TAG, "Restore subscriptions from cache for market ids: " + Arrays.toString(Common.toArray(activated)));
			}
			
			if(items.size() == 0){
				return;
			}
			
			int[] marketIds = Common.toArray(items);
			SubscribedTableKey[] keys = subscribe(getItems(marketIds), createListener());
			if(keys != null && keys.length == marketIds.length){
				Log.controller(TAG, "Open new subscription for market ids: " + Arrays.toString(marketIds));
				for(int i = 0; i < marketIds.length; i++){
					subscriptions.put(marketIds[i], new SubscriptionInfo(marketIds[i], keys[i]));
				}
			}
		}		
	}
	
	/**
	 * Does not close tables. It stores a copy of each live entry in `delays` with expiry now +
	 * `period`, then nulls the key on the original, which stays in `subscriptions`. The copy is
	 * needed because the original's key is nulled right after.
	 */
	private class PricesUnsubscribeRequest extends BaseRequest {

		private final int[] marketIds;
		
		private PricesUnsubscribeRequest(int[] marketIds){
			this.marketIds = marketIds;
		}
		@Override
		public void run() {
			
			if(marketIds == null) return;
			
			int size = marketIds.length;
			ArrayList<Integer> items = new ArrayList<>(size);
			for(int id : marketIds){
				SubscriptionInfo sub = subscriptions.get(id);
				
				if(sub != null && sub.key != null){
					delays.put(sub.getMarketId(), new SubscriptionInfoWrapper(sub.cloneItem(), period));
					sub.key = null;
					items.add(sub.getMarketId());
				}
			}		
			
			Log.controller(TAG, "Move subscriptions to cache for market ids:" + Arrays.toString(Common.toArray(items)));					
									
			// A timer is started only if none is running; an existing timer keeps its schedule.
			if(delays.size() > 0 && timer == null){
				startTimer();
			}			
		}
		
	}
	
	/**
	 * Same delayed move as `PricesUnsubscribeRequest`, applied to every live entry.
	 */
	private class PricesUnsubscribeAllRequest extends BaseRequest {

		@Override
		public void run() {
			int size = subscriptions.size();
			ArrayList<Integer> items = new ArrayList<>(size);
			for(Map.Entry<Integer, SubscriptionInfo> entry : subscriptions.entrySet()){
				SubscriptionInfo sub = entry.getValue();
				if(sub != null && sub.key != null){
					delays.put(sub.marketId, new SubscriptionInfoWrapper(sub.cloneItem(), period));
					sub.key = null;
					items.add(sub.marketId);
				}
			}			
			
			Log.controller(TAG, "Move subscriptions to cache for market ids:" + Arrays.toString(Common.toArray(items)));			
						
			if(delays.size() > 0 && timer == null){
				startTimer();
			}
			
		}
		
	}
	
	/**
	 * Moves all live entries into `delays` and clears `subscriptions`. It marks every delay
	 * expired, including older ones, then enqueues a cleanup that closes all of them on a later
	 * queue pass.
	 */
	private class StopStreamingRequest extends BaseRequest {

		@Override
		public void run() {
			for(Iterator<Map.Entry<Integer, SubscriptionInfo>> iterator = subscriptions.entrySet().iterator(); iterator.hasNext();){
				Map.Entry<Integer, SubscriptionInfo> entry = iterator.next();
				SubscriptionInfo sub = entry.getValue();
				if(sub != null && sub.key != null){
					delays.put(sub.getMarketId(), new SubscriptionInfoWrapper(sub.cloneItem(), 0));				
				}
			}
			
			subscriptions.clear();
			
			for(Iterator<SubscriptionInfoWrapper> iterator = delays.values().iterator(); iterator.hasNext();){
				SubscriptionInfoWrapper delay = iterator.next();
				delay.setExpired();
			}
			
			processor.processRequest(new PriceCleanUpRequest());			
		}

	}
	
	/**
	 * Collects expired delays that hold a key and removes them after the loop instead of during
	 * it. It closes their tables in one call and stops the timer once `delays` is empty.
	 */
	private class PriceCleanUpRequest extends BaseRequest {
		@Override
        public void run() {
			ArrayList<SubscribedTableKey> keys = new ArrayList<>(delays.size());
			ArrayList<Integer> keys1 = new ArrayList<>(delays.size());
			for(Iterator<SubscriptionInfoWrapper> iterator = delays.values().iterator(); iterator.hasNext();){
				SubscriptionInfoWrapper delay = iterator.next();
				if(delay.isExpired()){
					SubscriptionInfo sub = delay.getInfo();
					if(sub != null && sub.key != null){
						keys.add(sub.key);
						keys1.add(sub.marketId);				
					}				
				}					
			}
			for(int key : keys1){
				delays.remove(key);
			}
			if(keys.size() > 0){
				Log.controller(TAG, "Clean up subscriptions. Unsubscribing from cache for market with keys: " + Arrays.toString(Common.toArray(keys1)));
				SubscribedTableKey[] keysArray = new SubscribedTableKey[keys.size()];
				keys.toArray(keysArray);
            	lsManager.unsubscribeTables(keysArray);						
			}
			
			if(delays.size() == 0){
				stopTimer();
			}
        }
    }
	
	/**
	 * Expiry is absolute on `SystemClock.elapsedRealtime`. `isExpired` uses a strict `>`
	 * comparison, and `setExpired` stores -1, which makes it true at once since that clock is
	 * never negative.
	 */
	private class SubscriptionInfoWrapper {
		private final SubscriptionInfo info;
		private long expired;
		SubscriptionInfoWrapper(SubscriptionInfo info, long period){
			this.info = info;
			expired = SystemClock.elapsedRealtime() + period;
		}
		
		public SubscriptionInfo getInfo(){
			return info;
		}
		
		public boolean isExpired(){
			return SystemClock.elapsedRealtime() > expired;
		}
		
		void setExpired(){
			expired = -1;
		}
	}
	
	/**
	 * `key` is mutable so a subscription can be marked as delayed; `cloneItem` copies the market
	 * id and the same key reference.
	 */
	private class SubscriptionInfo implements Cloneable {
		private SubscribedTableKey key;
		private final int marketId;
		
		SubscriptionInfo(int marketId, SubscribedTableKey key){
			this.key = key;
			this.marketId = marketId;
		}
		
		public int getMarketId(){
			return marketId;
		}
		
		SubscriptionInfo cloneItem(){
			return new SubscriptionInfo(marketId, key);
		}
	}
}
