package com.garvatix.ifx.controller;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is cache to store data that have expiration time
 * 
 * When items ( a key) is not exist in storage onGet return null if item is
 * expired onGet return null and deletes item from storage
 * 
 * onPut allows use null as return value this mean there is no item was with this
 * key
 * 
 * 
 * @param <TKey>
 *            Type of key for caching data
 * @param <TValue>
 *            Type of data for caching
 */
public class Cache<TKey, TValue> {
	final String TAG = getClass().getSimpleName();

	/**
	 * Expired entries are swept only once the map grows past this many; below that they stay until
	 * read.
	 */
	private static final int AUTO_CLEANUP_SIZE = 100;

	private final Map<TKey, Cache<TKey, TValue>.CacheItem> storage;

	public Cache() {
		// Values are CacheItem wrappers, so null data can be cached even though ConcurrentHashMap
		// rejects null values.
		storage = new ConcurrentHashMap<TKey, Cache<TKey, TValue>.CacheItem>();
	}

	/**
	 * Returns cached value or null if it is not cached or expired.
	 * 
	 * @param key
	 *            - not null key
	 * @return Cached value or null
	 * @throws NullPointerException
	 *             If the key parameter is null.
	 */
	public TValue get(TKey key) {
		Objects.requireNonNull(key, "The key must not be null");

		CacheItem item = storage.get(key);
		if (item == null) {
			return null;
		} else if (item.isExpired()) {
			storage.remove(key, item);
			return null;
		} else
			return item.getData();
	}

	/**
	 * Caches the given value.
	 * 
	 * @param key
	 *            - The key of cached value
	 * @param data
	 *            - Caching value
	 * @param durationMilliseconds
	 *            - duration of caching in milliseconds
	 * @return Previous cached value with given key or null if there is no such.
	 * @throws NullPointerException
	 *             If the key parameter is null.
	 */
	public TValue put(TKey key, TValue data, long durationMilliseconds) {
		Objects.requireNonNull(key, "The key must not be null");
		if (durationMilliseconds <= 0)
			throw new IllegalArgumentException(
					"Durration must be greater than 0");

		// An existing item is replaced and its expiry restarted from now, not extended.
		CacheItem item = storage.put(key, new CacheItem(data, durationMilliseconds));

		int count = entryCount();
		if (count > AUTO_CLEANUP_SIZE) {
			clearExpired();
		}
		return (item == null ? null : item.getData());
	}

	public void clearExpired() {
		// ConcurrentHashMap iterators tolerate concurrent puts and removals without throwing
		// ConcurrentModificationException.
		Iterator<Map.Entry<TKey, Cache<TKey, TValue>.CacheItem>> i = storage.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<TKey, Cache<TKey, TValue>.CacheItem> e = i.next();
			if (e.getValue().isExpired()) {
				i.remove();
			}
		}
	}

	public int entryCount() {
		return storage.size();
	}

	public void clear() {
		storage.clear();
	}

	public TValue delete(TKey key) {
		Objects.requireNonNull(key, "The key must not be null");
		CacheItem item = storage.remove(key);
		return (item == null ? null : item.getData());
	}

	Iterator<Map.Entry<TKey, Cache<TKey, TValue>.CacheItem>> getEntries() {
		return storage.entrySet().iterator();
	}

	class CacheItem {
		private long expired;
		private TValue data;

		private CacheItem(TValue data, long durationeMilliseconds) {
			this.data = data;
			this.setDuration(durationeMilliseconds);
		}

		private boolean isExpired() {
			// elapsedRealtime counts from boot and ignores wall-clock changes; reaching the exact
			// expiry instant counts as expired.
			return SystemClock.elapsedRealtime() >= expired;
		}

		public TValue getData() {
			return data;
		}

		public void setData(TValue data) {
			this.data = data;
		}

		public void setDuration(long millis) {
			this.expired = SystemClock.elapsedRealtime() + millis;
		}
	}
}
