package com.garvatix.ifx.controller;
import android.os.SystemClock;
import android.text.TextUtils;
import com.garvatix.Log;
import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiConversionRateDTO;
import com.garvatix.ciapi.core.dto.ApiDeleteWatchlistRequestDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiPrimaryMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiSaveWatchlistRequestDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;
import com.garvatix.ciapi.core.dto.ApiTradeHistoryDTO;
import com.garvatix.ciapi.core.dto.ConversionRateFXMarketsResponseDTO;
import com.garvatix.ciapi.core.dto.FullMarketInformationSearchWithoutTagsResponseDTO;
import com.garvatix.ciapi.core.dto.KalturaListItemResponseDTO;
import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO;
import com.garvatix.ciapi.core.dto.ListNewsHeadlinesRequestDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ciapi.core.impl.ReutersNewsServiceImpl;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ifx.bean.KalturaSessionBean;
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.controller.listener.NewsListListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.NewsDatabase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A controller, which contains common data and common requests
 *
 */
public abstract class CommonController {
	
	/**
	 * The initial array has element type ApiPrimaryMarketTagDTO. Storing a plain ApiMarketTagDTO
	 * element into this array would throw ArrayStoreException; replacing the whole array does not.
	 */
	public static ApiMarketTagDTO[] tags = new ApiPrimaryMarketTagDTO[0];

	JsonApi api;

	ServiceMethods methods;

	/**
	 * Cache of market information shared between all screens
	 */
	public final MarketInformationCache marketInformationCache = new MarketInformationCache();

	/**
	 * Uses the concrete subclass name, so log lines identify the controller in use.
	 */
	final String TAG = getClass().getSimpleName();

	JsonApi kalturaApi;

	private KalturaSessionBean kalturaSession;
	/**
	 * news details cache
	 */
	Cache<String, NewsDetailDTO> newsDetailsCache;
	/**
	 * List of all available conversion rates
	 */
	final List<ApiConversionRateDTO> conversionRates = new CopyOnWriteArrayList<ApiConversionRateDTO>();
	/**
	 * Cache of all conversion rates limited by a concrete trading account id
	 */
	final ConcurrentHashMap<String, ApiConversionRateDTO[]> conversionRatesCache =
			new ConcurrentHashMap<String, ApiConversionRateDTO[]>();
	/**
	 * Threshold for request of conversion rates.
	 */
	long conversionListThreshold;

	/**
	 * Guards the watchlist save and delete calls.
	 */
	private final Object watchlistLock = new Object();

    
	/**
	 * A parameter regulates the delay (in minutes) between updates of conversion rates in memory.
	 */
	private int fxConversionRateRefreshTime = 30;

	private class ListTradeHistoryRequest extends BaseRESTRequest {

		private final int maxResults;
		private final String accountId;

		ListTradeHistoryRequest(final int maxResults, String tradingClientId) {
			this.maxResults = maxResults;
			accountId = tradingClientId;
		}

		@Override
		protected void requestBody() throws ApiException {
			List<ApiTradeHistoryDTO> allResults = new ArrayList<ApiTradeHistoryDTO>();
			Collections.addAll(allResults, methods.ListTradeHistory(accountId, maxResults, api).getTradeHistory());
			if (isCancelled()) {
				return;
			}
			ApiTradeHistoryDTO[] results = getSortedArray(allResults);
			updateTradeHistoryList(results);
		}

		private ApiTradeHistoryDTO[] getSortedArray(List<ApiTradeHistoryDTO> allResults) {
			// newest elements must be upper. Sort in reverse order using reversed params
			Collections.sort(allResults, new Comparator<ApiTradeHistoryDTO>() {
				@Override
				public int compare(ApiTradeHistoryDTO object1, ApiTradeHistoryDTO object2) {
					// Dates are compared in reverse, so the newest trade comes first. Each
					// executed time must parse to a non-null date.
					Date object1Date = Common.dateFromJSONString(object1.getExecutedDateTimeUtc());
					Date object2Date = Common.dateFromJSONString(object2.getExecutedDateTimeUtc());
					return object2Date.compareTo(object1Date);
				}
			});
			ApiTradeHistoryDTO[] results = new ApiTradeHistoryDTO[allResults.size()];
			allResults.toArray(results);
			return results;
		}

	}

	/**
	 * Class for order history retrieval
	 */
	private class OrderHistoryRequest extends BaseRESTRequest {

		private final int maxResults;
		private final String accountId;

		OrderHistoryRequest(final int maxResults, String tradingAccountId) {
			super();
			this.maxResults = maxResults;
			accountId = tradingAccountId;
		}

		@Override
		protected void requestBody() throws ApiException {
			List<ApiStopLimitOrderHistoryDTO> allResults = 
					new ArrayList<ApiStopLimitOrderHistoryDTO>();
			Collections.addAll(allResults, 
					methods.ListStopLimitOrderHistory(accountId, maxResults, api).getStopLimitOrderHistory());
			if (isCancelled()) {
				return;
			}
			// newest elements must be upper
			Collections.sort(allResults, new Comparator<ApiStopLimitOrderHistoryDTO>() {
				@Override
				public int compare(ApiStopLimitOrderHistoryDTO object1, ApiStopLimitOrderHistoryDTO object2) {
					Date date1 = object1.getCreatedDateTimeUtc();
					Date date2 = object2.getCreatedDateTimeUtc();
					return date2.compareTo(date1);
				}
			});
			ApiStopLimitOrderHistoryDTO[] results = new ApiStopLimitOrderHistoryDTO[allResults.size()];
			allResults.toArray(results);
			updateOrderHistListScreen(results);
		}
	}

	private class ListMarketInformationRequest extends BaseRESTRequest {
		final int[] marketIds;
		final String tradingAccountId;

		ListMarketInformationRequest(final int[] marketIds, String tradingAccountId) {
			super();
			this.marketIds = marketIds;
			this.tradingAccountId = tradingAccountId;
		}

		@Override
		protected void requestBody() throws ApiException {
			// mark current currency ids which will request;
			// we don't need other request which asks the same market id with time delay
			marketInformationCache.markAsRequested(marketIds, tradingAccountId);
			ListMarketInformationResponseDTO marketInfo;
			try {
				marketInfo = methods.ListMarketInformation(marketIds, tradingAccountId, api);
			}
			catch (ApiException e) {
				// we have to release all requested ids, because exception occurred
				marketInformationCache.strikeOffRequestedIds();
				throw e;
			}
			// The cache is filled even when the request was cancelled meanwhile, so the fetched
			// data is not lost; only the screen update is skipped.
			ApiMarketInformationDTO[] result = getMarketInfo(marketIds, marketInfo.getMarketInformation());
			marketInformationCache.putMarketInformation(result, tradingAccountId);
			if (isCancelled()) {
				return;
			}
			updateMarketInformation(result);
		}

		/**
		 * Provides an assurance than ids in initial list correspond to market information objects list
		 * @param initialIds
		 * @param existInfo
		 * @return
		 */
		protected ApiMarketInformationDTO[] getMarketInfo(int[] initialIds,
				ApiMarketInformationDTO[] existInfo) {
			// With no ids to check against, the server array is returned as is, which may be null.
			if (initialIds == null || initialIds.length == 0) {
				return existInfo;
			}
			//keep in mind there are also should be correspondent market ids
			Map<Integer, ApiMarketInformationDTO> existMarketMap = 
					new LinkedHashMap<Integer, ApiMarketInformationDTO>();
			// The LinkedHashMap keeps the server's order, and missing ids are appended after it.
			// For example, ids {1,2,3} with a server answer of [3,1] give [3,1,2], where 2 is a
			// disabled placeholder. If the server repeats a market id, the later entry wins.
			if (existInfo != null) {
				for (ApiMarketInformationDTO info : existInfo) {
					existMarketMap.put(info.getMarketId(), info);
				}
			}
			// fill gaps in market list by absent ids. Set a disabled flag
			for (int initialId : initialIds) {
				if (!existMarketMap.containsKey(initialId)) {
					ApiMarketInformationDTO absentInfo = new ApiMarketInformationDTO();
					absentInfo.setMarketId(initialId);
					absentInfo.setDisabled(true);
					existMarketMap.put(initialId, absentInfo);
				}
			}
			ApiMarketInformationDTO[] resultInfo = new ApiMarketInformationDTO[existMarketMap.size()];
			existMarketMap.values().toArray(resultInfo);
			return resultInfo;
		}

		@Override
		public void setCancelled(boolean isCancelled) {
			super.setCancelled(isCancelled);
			// Cancelling releases the ids marked in requestBody, so a new request for the same
			// markets is not blocked.
			marketInformationCache.strikeOffRequestedIds();
		}
	}

	/**
	 * Loads all conversion rates, at most once per refresh period
	 */
	private class ListConversionRateFXMarkets extends BaseRESTRequest {

		private ListConversionRateFXMarkets() {
			super();
		}

		@Override
		protected void requestBody() throws ApiException {
			// elapsedRealtime is monotonic, so changing the wall clock cannot shorten or stretch
			// the wait. The threshold starts at 0, so the first call always fetches.
			long now = SystemClock.elapsedRealtime();
			if (now > conversionListThreshold) {
				ConversionRateFXMarketsResponseDTO response = methods.ListConversionRateFXMarkets(api);
				if (response != null) {
					ApiConversionRateDTO[] rates = response.getConversionRateFxMarkets();
					// A null or empty answer keeps the old rates and leaves the threshold
					// unchanged, so the next call tries again.
					if (rates != null && rates.length > 0) {
						conversionRates.clear();
						// The per-account cache is built from the full list, so it is dropped
						// whenever the list is replaced.
						conversionRatesCache.clear();
						conversionRates.addAll(Arrays.asList(rates));
						// With the default 30 minutes this is 30 * 60 * 1000 = 1,800,000 ms. The
						// product is computed as an int.
						conversionListThreshold = now + fxConversionRateRefreshTime * 60 * 1000;
					}
				}
			} else {
				Log.controller(TAG,
						String.format("Threshold working for conversion rates request, still need waiting for %s ms",
								conversionListThreshold - now));
			}
		}
	}

	public class TagRequest extends BaseRESTRequest {

		public TagRequest() {
			super();
		}

		@Override
		protected void requestBody() throws ApiException {
			try {
				// The static field is replaced before the screen is notified, so every controller
				// sees the new tags.
				tags = methods.TagLookup(api).getTags();
				updateSearchTagsScreen(this, tags);
			} catch (ApiException e) {
				if (isCancelled()) {
					return;
				}
				handleException(e, this);
			}
			
		}
	}

	/**
	 * Searches markets by query and tag
	 */
	private class SearchTagRequest extends BaseRESTRequest {
		boolean cfdProductType = true;
		boolean spreadProductType = true;
		boolean includeOptions = true;
		String tradingAccountId = "";
		private final String query;
		private final int tagId;
		private final int maxResults;
		MarketsListListener listener;

		SearchTagRequest(String query, String tradingAccountId, int tagId, int maxResults,
				MarketsListListener listener) {
			super();
			this.query = query;
			this.tagId = tagId;
			this.maxResults = maxResults;
			this.tradingAccountId = tradingAccountId;
			this.listener = listener;
		}

		SearchTagRequest(String query, String tradingAccountId, int tagId, int maxResults,
				boolean cfdProductType, boolean spreadProductType, boolean includeOptions,
				MarketsListListener listener) {
			this(query, tradingAccountId, tagId, maxResults, listener);
			this.cfdProductType = cfdProductType;
			this.spreadProductType = spreadProductType;
			this.includeOptions = includeOptions;
		}

		@Override
		protected void requestBody() throws ApiException {
			// Integer.MIN_VALUE as tag id means that the search is not limited by a tag
			FullMarketInformationSearchWithoutTagsResponseDTO response = methods.SearchWithTags(query,
					tradingAccountId, tagId, maxResults, tagId != Integer.MIN_VALUE, false,
					cfdProductType, spreadProductType, includeOptions, api);
			if (isCancelled()) {
				return;
			}
			// The cache is filled before the screens are notified. When the answer has no market
			// information, nothing is updated.
			if (response.getMarketInformation() != null) {
				marketInformationCache.putMarketInformation(response.getMarketInformation(), tradingAccountId);
				updateMarketListScreen(convertToMarketDTOs(response.getMarketInformation()), listener);
				updateMarketInformation(response.getMarketInformation());
			}
		}
	}

	
	/**
	 * Given ListNewsHeadlinesRequestDTO, fetches list of headlines news from Reuters service
	 */
    private class NewsListRequest extends BaseRESTRequest {
    	private final ListNewsHeadlinesRequestDTO request;
		private NewsListListener listener;

		NewsListRequest(ListNewsHeadlinesRequestDTO request) {
			super();
			this.request = request;
		}

		/**
		 * With this constructor the result is passed to the given listener
		 * instead of the screen of the concrete controller
		 * @param request
		 * @param listener
		 */
		NewsListRequest(ListNewsHeadlinesRequestDTO request, 
				NewsListListener listener) {
			super();
			this.request = request;
			this.listener = listener;
		}

		@Override
		protected void requestBody() throws ApiException {
		// Launch news request in service
			ReutersNewsServiceImpl service = new ReutersNewsServiceImpl();
			NewsDTO[] news = new NewsDTO[0];
			String[] filters;
			// A category takes precedence over the market RIC when both are set.
			if (TextUtils.isEmpty(request.getCategory())) {
				filters = createMarketFilter(request.getRicCode(),
						request.getNewsUnderlayingOverrideType(), 
						request.getNewsUnderlayingOverrideCode());
			} else {
				filters = createCategoryFilter(request.getCategory());
			}
			// Any failure is only logged: listeners always receive an array, empty when the load
			// failed or returned null.
			try {
				news = service.GetNews(request.getMaxResults(), filters);
			} catch (Exception e) {
				Log.controller(TAG, 
						String.format("Can't load news headlines: %s", e.toString())
						);
			}
			if (news == null) {
				news = new NewsDTO[0];
			}
			
			if (isCancelled()) {
				return;
			}

			// If listener field was filled in the class instance
			// by specialized constructor, we should pass news to concrete listener object,
			// not to the screen, retrieved from CommonController implementation
			if (listener == null) {
				updateNewsList(news);
			} else {
				listener.updateNewsList(news);
			}
		}

		/**
		 * builds filter array for concrete market or underlying object
		 * @param ric - request ric code
		 * @param newsUnderlayingOverrideType
		 * @param newsUnderlayingOverrideCode
		 * @return
		 */
		private String[] createMarketFilter(String ric,
				String newsUnderlayingOverrideType,
				String newsUnderlyingOverrideCode) {
			// The result always holds three filters: language, the exclusion of TOP news, and the
			// instrument.
			List<String> filters = new ArrayList<String>(3);

			String language = getApplicationLocale().getLanguage();
			
			// Hungarian falls back to English
			if ("hu".equalsIgnoreCase(language)) {
				language = "en";
			}
			
			filters.add(String.format(
					"<MetaDataConstraint class=\"Language\"><Value>%s</Value></MetaDataConstraint>",
					language
					));

			// add a static filter that removes top news
			filters.add("<MetaDataConstraint class='Topics'><Value modifier='not'>TOP</Value></MetaDataConstraint>");

			// The override is used only when both its type and its code are present. Otherwise the
			// plain RIC is sent under the "companies" class.
			if (!TextUtils.isEmpty(newsUnderlayingOverrideType)&&
					!TextUtils.isEmpty(newsUnderlyingOverrideCode)) {
				// supply either override RIC code or the standard
				// market RIC if override isn't present
				ric = newsUnderlyingOverrideCode;
			} else {
				newsUnderlayingOverrideType = "companies";
			}

			// specify the instrument RIC(s)
			filters.add(String.format(
					"<MetaDataConstraint class='%s'><Value>%s</Value></MetaDataConstraint>",
					newsUnderlayingOverrideType,
					ric));

			String[] result = new String[filters.size()];
			filters.toArray(result);

			return result;
		}

		private String[] createCategoryFilter(String categoryName) {
			boolean fxCategory = "FX".equalsIgnoreCase(categoryName);
			List<String> filters = new ArrayList<String>(2);
			// The translation key is built from the category. For example, "FX" gives
			// "newsFilterQuery_FX", "AUS" gives "newsFilterQuery_AUS_69", and category "EQ" with
			// culture id "5" gives "newsFilterQuery_EQ_5".
			StringBuilder keyBuilder = new StringBuilder("newsFilterQuery_");
			keyBuilder.append(categoryName);

			if (fxCategory) {
				String language = getApplicationLocale().getLanguage();

				// Hungarian falls back to English
				if ("hu".equalsIgnoreCase(language)) {
					language = "en";
				}

				filters.add(String.format(
						"<MetaDataConstraint class=\"Language\"><Value>%s</Value></MetaDataConstraint>",
						language
				));
			} else {
				String cultureId = getCultureIdForLanguage(getApplicationLocale().getLanguage());
				// culture id 13 and the AUS and SING categories use the static value "69"
				keyBuilder.append('_');
				if ("AUS".equalsIgnoreCase(categoryName) || "SING".equalsIgnoreCase(categoryName))
					keyBuilder.append("69");
				else {
					if ("13".equals(cultureId))
						keyBuilder.append("69");
					else
						keyBuilder.append(cultureId);
				}
			}
			try {
				String key = keyBuilder.toString();
				MessageTranslationsResponseDTO response = requestInterestingTranslations(key);
				// Only the first translation value is used. For a category other than FX with no
				// translation, or when the lookup fails, the filter array is empty.
				if (response.getTranslationKeyValuePairs().length > 0) {
					filters.add(response.getTranslationKeyValuePairs()[0].getValue());
				}
			} catch (ApiException e) {
				Log.controller(TAG, String.format("Can't request filter for category %s: %s",
						categoryName, e.toString()));
			}
			String[] result = new String[filters.size()];
			filters.toArray(result);

			return result;
		}

	}

    /**
     * Fetches news story and add it to headline (NewsDTO) object.
     *
     * Note: news details are stored in the database only if the headline (item parameter)
     * is contained in the pinned table
     */
    private class StoreNewsDetailRequest extends BaseRESTRequest {
        private final NewsDTO item;

        StoreNewsDetailRequest(final NewsDTO item) {
            super();
            this.item = item;
        }

        @Override
        protected void requestBody() throws ApiException {
        // Launch news request in service
            ReutersNewsServiceImpl service = new ReutersNewsServiceImpl();
            // The cache is checked first, so a story already cached is not fetched again.
            NewsDetailDTO details = newsDetailsCache.get(item.getStoryId());

            // load news details when they are not cached
            if (details == null) {
                try {
                    details = service.GetNewsDetails(item.getStoryId());
                    // store news detail in cache
                    newsDetailsCache.put(item.getStoryId(), details, NewsDetailRequest.RENEW_NEWS_DETAILS_INTERVAL);
                } catch (Exception e) {
                    Log.controller(TAG,
                            String.format("Can't load news headlines: %s", e.toString())
                    );
                }
            }

            if (isCancelled()) {
                return;
            }
            // if news headline item is pinned - update news story in db and pinned table
            if (details != null && NewsDatabase.getInstance().containsInPinned(item)) {
                NewsDatabase.getInstance().insertOrUpdateInPinned(item, details.getStory());
            }
        }
    }

	
	/**
	 * This class processes news detail requests (NewsDetailDTO object)
	 */
    private class NewsDetailRequest extends BaseRESTRequest {
        /**
         * 10 * 60 * 1000 = 600,000 ms. This is also used by StoreNewsDetailRequest.
         */
        public static final long RENEW_NEWS_DETAILS_INTERVAL = 10 * 60 * 1000; // 10 minutes
        private final String newsId;

        NewsDetailRequest(final String newsId) {
            super();
            this.newsId = newsId;
        }

        @Override
        protected void requestBody() throws ApiException {
            // Launch news request in service
            ReutersNewsServiceImpl service = new ReutersNewsServiceImpl();
            // This request always fetches from the service and does not read the cache first; the
            // cache is only refreshed with the result.
            NewsDetailDTO newsDetail = null;
            try {
                newsDetail = service.GetNewsDetails(newsId);
            } catch (Exception e) {
                Log.controller(TAG,
                        String.format("Can't load news headlines: %s", e.toString())
                );
            }
            
            if (isCancelled()) {
                return;
            }

            // If news exist, store it to cache and notify screens
            if (newsDetail != null) {
                newsDetailsCache.put(newsId, newsDetail, RENEW_NEWS_DETAILS_INTERVAL);
                updateNewsDetail(newsDetail, newsId);
            }
        }
    }

	private class ReutersInsiderListRequest extends BaseRESTRequest {

		private ReutersInsiderListRequest() {
			super();
		}

		@Override
		protected void requestBody() throws ApiException {
			List<KalturaListItemResponseDTO> allResults = new ArrayList<KalturaListItemResponseDTO>();
			// Without a session nothing is requested and no screen is updated.
			if (kalturaSession  != null) {
				Collections.addAll(allResults, 
						methods.getKalturaList(kalturaApi, kalturaSession.getAppKey()).getObjects());
				if (isCancelled()) {
					return;
				}
				KalturaListItemResponseDTO[] results = getSortedArray(allResults);
				updateReutersInsider(results);
			}
		}

		private KalturaListItemResponseDTO[] getSortedArray(List<KalturaListItemResponseDTO> allResults) {
			// newest elements must be upper. Sort in reverse order using reversed params
			Collections.sort(allResults, new Comparator<KalturaListItemResponseDTO>() {
				@Override
				public int compare(KalturaListItemResponseDTO object1, KalturaListItemResponseDTO object2) {
					// The result is negated, so the newest start date comes first. Start dates
					// must not be null.
					return -1 * object1.getStartDate().compareTo(object2.getStartDate());
				}
			});
			KalturaListItemResponseDTO[] results = new KalturaListItemResponseDTO[allResults.size()];
			allResults.toArray(results);
			return results;
		}
	}

	
	/**
	 * Background request to save a single watchlist
	 */
	private class SaveWatchlistRequest extends BaseRESTRequest {

		private final ApiClientAccountWatchlistDTO watchlist;

		SaveWatchlistRequest(ApiClientAccountWatchlistDTO watchlist) {
			super();
			this.watchlist = watchlist;
		}

		@Override
		protected void requestBody() throws ApiException {
			ApiSaveWatchlistRequestDTO request = new ApiSaveWatchlistRequestDTO();
			request.setWatchlist(watchlist);
			// Saves and deletes share one lock, so they reach the server one at a time from this
			// controller.
			synchronized (watchlistLock) {
				methods.SaveWatchlist(request, api);
			}

			// refresh the watchlists from the server to update the view
			requestWatchlists(false);
		}

	}

	/**
	 * Background request to delete a single watchlist
	 */
	private class DeleteWatchlistRequest extends BaseRESTRequest {

		private final String watchListId;

		DeleteWatchlistRequest(String watchListId) {
			super();
			this.watchListId = watchListId;
		}

		@Override
		protected void requestBody() throws ApiException {
			ApiDeleteWatchlistRequestDTO deleteWatchlistRequestDTO = new ApiDeleteWatchlistRequestDTO();
			deleteWatchlistRequestDTO.setWatchlistId(watchListId);
			synchronized (watchlistLock) {
				methods.DeleteWatchlist(deleteWatchlistRequestDTO, api);
			}
		}

	}

	/**
	 * Abstract class for all requests in this controller
	 *
	 */
	private abstract class BaseRESTRequest extends BaseRequest {
		String category;

		String timer_name;

		/**
		 * This method performs the request itself.
		 *
		 * @throws ApiException
		 */
		protected abstract void requestBody() throws ApiException;

		/**
		 * handles ApiException
		 *
		 * @param e
		 */
		protected void onError(ApiException e) {
			// Errors of a request cancelled meanwhile are dropped without notifying the
			// controller.
			if (isCancelled()) {
				return;
			}
			handleException(e, this);
		}

		@Override
		public void run() {

			// A request cancelled before it starts does nothing and leaves executed unchanged.
			if (isCancelled()) {
				return;
			}

			try {
				System.nanoTime();
				requestBody();
				System.nanoTime();
				executed = true;

			} catch (ApiException e) {
				executed = false;
				onError(e);
			}
		}
	}
}
