/*
 * Owns one streamer per stream type and coordinates them with the two LsConnectionManager
 * singletons, the main one and the DMA one. setProcessor gives all nine streamers the same
 * QueueProcessor, and startStreaming registers this controller as a connection listener so that an
 * established connection triggers doSubscribeAll. A background thread polls the price streamer
 * every 200 ms. Which account streamer is used, and whether margin, DMA order and alert streams
 * are subscribed, is decided from Controller flags at the time of each call.
 */
package com.garvatix.ifx.controller;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiClientAccountMarginResponseDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ifx.controller.listener.AccountSummaryListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.PriceAlertStreamingListener;
import com.garvatix.ifx.controller.listener.QuotesStreamingListener;
import com.garvatix.ifx.controller.listener.SignalListener;
import com.garvatix.ifx.controller.listener.TradeMarginListener;
import com.garvatix.signals.data.entity.SignalStateTransitionLightstreamerDTO;

class StreamingController implements LsConnectionManager.LSConnectionListener{

	private final String TAG = getClass().getSimpleName();


	/**
	 * Each streamer is created once in the constructor and kept for the controller's lifetime;
	 * only listeners and subscriptions change afterwards.
	 */
	private final PricesStreamer pricesStreamer;
	private final AccountStreamer accountStreamer;
	private final SignalStreamer signalStreamer;
	private final TradeAccountsStreamer tradeAccountsStreamer;
	private final TradeMarginStreamer tradeMarginStreamer;
	private final OrderStreamer orderStreamer;
	private final DmaOrderStreamer dmaOrderStreamer;
	private final PriceAlertStreamer priceAlertStreamer;
	private final QuotesStreamer quotesStreamer;

	/**
	 * Set once by startUiUpdateThread and never cleared in this class, so at most one polling
	 * thread is started per controller.
	 */
	private Thread uiUpdateThread;
	private static final int STREAMING_UPDATE_INTERVAL = 200;

	StreamingController()
	{
		pricesStreamer = new PricesStreamer();
		accountStreamer = new AccountStreamer();
		signalStreamer = new SignalStreamer();
		tradeAccountsStreamer = new TradeAccountsStreamer();
		tradeMarginStreamer = new TradeMarginStreamer();
		orderStreamer = new OrderStreamer();
		dmaOrderStreamer = new DmaOrderStreamer();
		priceAlertStreamer = new PriceAlertStreamer();
		quotesStreamer = new QuotesStreamer();
	}

	/**
	 * Every streamer receives the same processor, so subscription requests from all stream types
	 * pass through one processor.
	 */
	public void setProcessor(QueueProcessor processor)
	{
		pricesStreamer.setProcessor(processor);
		accountStreamer.setProcessor(processor);
		signalStreamer.setProcessor(processor);
		tradeAccountsStreamer.setProcessor(processor);
		tradeMarginStreamer.setProcessor(processor);
		orderStreamer.setProcessor(processor);
		dmaOrderStreamer.setProcessor(processor);
		priceAlertStreamer.setProcessor(processor);
		quotesStreamer.setProcessor(processor);
	}

	void setStreamingUrl(String urlStreaming) 
	{
		LsConnectionManager.getInstance().setStreamingUrl(urlStreaming);
	}

	void setStreamingDmaUrl(String urlDmaStreaming) 
	{
		LsConnectionManager.getDmaInstance().setStreamingUrl(urlDmaStreaming);
	}



	/**
	 * Subscribing is not done here; it happens in OnConnectionEstablished once a manager reports a
	 * connection. The DMA manager is listened to only for DMA users, although its URL, username
	 * and session are set regardless.
	 */
	void startStreaming()
	{
		startUiUpdateThread();
		LsConnectionManager.getInstance().addOnConnectionEstablishedListener(this);
		if (Controller.getInstance().isDmaUser)
		{
			LsConnectionManager.getDmaInstance().addOnConnectionEstablishedListener(this);
		}
	}

	/**
	 * startStreaming runs first so the listeners are registered before either reconnect can report
	 * a connection; the guard in startUiUpdateThread keeps this second call from starting another
	 * poller.
	 */
	void restartStreaming()
	{
		startStreaming();
		LsConnectionManager.getInstance().reconnect();
		if (Controller.getInstance().isDmaUser)
		{
			LsConnectionManager.getDmaInstance().reconnect();
		}
	}

	private void startUiUpdateThread()
	{
		// Returns early whenever a thread object exists, whether or not that thread is still
		// running.
		if (uiUpdateThread != null) return;

		uiUpdateThread = new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				// Each pass pushes price changes and then sleeps 200 ms, so
				// requestMarketStreamingUpdate runs roughly five times a second, less its own
				// running time.
				while (!Thread.interrupted())
				{
					requestMarketStreamingUpdate();
					try
					{
						Thread.sleep(STREAMING_UPDATE_INTERVAL);
					}
					catch (Exception e)
					{
						Log.e(TAG, "UI update thread exception");
					}
				}
			}
		}, getClass().getSimpleName());
		uiUpdateThread.start();
	}

	/**
	 * Only the username is forwarded, and both managers receive the same value.
	 */
	void setCredentials(String username, String password)
	{
		LsConnectionManager.getInstance().setUserName(username);
		LsConnectionManager.getDmaInstance().setUserName(username);
	}

	/**
	 * Both managers receive the same session id, whether or not the user is a DMA user.
	 */
	void setSessionId(String sessionId)
	{
		LsConnectionManager.getInstance().setSessionId(sessionId);
		LsConnectionManager.getDmaInstance().setSessionId(sessionId);
	}

	void setMarketStreamingListener(MarketStreamingListener listener)
	{
		pricesStreamer.setListener(listener);
	}

	/**
	 * Goes through getAccountStreamer, so the listener lands on the multi-account or
	 * single-account streamer depending on the flag at this moment.
	 */
	void setAccountStreamingListener(AccountSummaryListener listener)
	{
		getAccountStreamer().setListener(listener);
	}
	
	ClientAccountMarginDTO getAccountSummary(String accountId)
	{
		return getAccountStreamer().getAccountSummary(accountId);
	}

	void setSignalStreamingListener(SignalListener listener)
	{
		getSignalStreamer().setListener(listener);
	}
	
	SignalStateTransitionLightstreamerDTO getSignal(Integer signalId)
	{
		return getSignalStreamer().getSignal(signalId);
	}


	void setTradeMarginStreamingListener(TradeMarginListener listener)
	{
		tradeMarginStreamer.setListener(listener);
	}

	void setOrderStreamingListener(OrderStreamingListener listener)
	{
		orderStreamer.setListener(listener);
	}

	void setDmaOrderStreamingListener(OrderStreamingListener listener)
	{
		dmaOrderStreamer.setListener(listener);
	}

	void setPriceAlertStreamingListener(PriceAlertStreamingListener listener)
	{
		priceAlertStreamer.setListener(listener);
	}

	void setQuotesStreamingListener(QuotesStreamingListener listener)
	{
		quotesStreamer.setListener(listener);
	}

	void subscribeToPrices(int marketId)
	{
		pricesStreamer.subscribeToPrices(new int[] { marketId });
	}

	void subscribeToPrices(int[] marketIds)
	{
		pricesStreamer.subscribeToPrices(marketIds);
	}

	void unsubscribeFromPrices(int marketId)
	{
		pricesStreamer.unsubscribeFromPrices(marketId);
	}

	void unsubscribeFromPrices(int[] marketIds)
	{
		pricesStreamer.unsubscribeFromPrices(marketIds);
	}

	void unsubscribeFromAllPrices()
	{
		pricesStreamer.doUnsubscribeAll(true);
	}

	/**
	 * Only the price streamer is stopped explicitly; then the subscription queue is cleared, both
	 * connections are closed, and each manager has null passed as its connection listener.
	 */
	void stopAllStreaming()
	{
		Log.controller(TAG, "Stop all streamings");
		pricesStreamer.stopStreaming();
		Controller.getInstance().clearSubscriptionQueue();
		LsConnectionManager.getInstance().closeConnection();
		LsConnectionManager.getInstance().addOnConnectionEstablishedListener(null);
		LsConnectionManager.getDmaInstance().closeConnection();
		LsConnectionManager.getDmaInstance().addOnConnectionEstablishedListener(null);
	}

	/**
	 * Same sequence as stopAllStreaming, except that the price streamer is stopped with
	 * stopStreamingSync.
	 */
	void stopAllStreamingSync()
	{
		Log.controller(TAG, "Stop all streamings in sync mode");
		pricesStreamer.stopStreamingSync();
		Controller.getInstance().clearSubscriptionQueue();
		LsConnectionManager.getInstance().closeConnection();
		LsConnectionManager.getInstance().addOnConnectionEstablishedListener(null);
		LsConnectionManager.getDmaInstance().closeConnection();
		LsConnectionManager.getDmaInstance().addOnConnectionEstablishedListener(null);
	}

	void cleanPriceStreamer()
	{
		pricesStreamer.clean();
		Log.controller(TAG, "Price streamer was cleaned");
	}

	void subscribeToTradeMargin()
	{
		tradeMarginStreamer.subscribeToTradeMargin();
	}

	void unsubscribeFromTradeMargin()
	{
		tradeMarginStreamer.doUnsubscribeAll(true);
	}

	void subscribeToAccount()
	{
		getAccountStreamer().subscribeToAccount();
	}

	void unsubscribeFromAccount()
	{
		getAccountStreamer().doUnsubscribeAll(true);
	}

	void subscribeToSignals()
	{
		getSignalStreamer().subscribeToSignals();
	}

	void unsubscribeFromSignals()
	{
		getSignalStreamer().doUnsubscribeAll(true);
	}

	void subscribeToOrders()
	{
		orderStreamer.subscribeToOrders();
	}

	void subscribeToDmaOrders()
	{
		dmaOrderStreamer.subscribeToOrders();
	}

	void unsubscribeFromOrders()
	{
		orderStreamer.doUnsubscribeAll(true);
	}

	void unsubscribeFromDmaOrders()
	{
		dmaOrderStreamer.doUnsubscribeAll(true);
	}

	void subscribeToPriceAlerts()
	{
		priceAlertStreamer.subscribeToPriceAlerts();
	}

	void unsubscribeFromPriceAlerts()
	{
		priceAlertStreamer.doUnsubscribeAll(true);
	}

	void subscribeToQuotes()
	{
		quotesStreamer.subscribeToQuotes();
	}

	void unsubscribeFromQuotes()
	{
		quotesStreamer.doUnsubscribeAll(true);
	}

	public void requestMarketStreamingCache(MarketStreamingListener listener)
	{
		pricesStreamer.requestMarketStreamingCache(listener);
	}

	public void requestMarketStreamingCache(MarketStreamingListener listener,
			int[] marketIds)
	{
		pricesStreamer.requestMarketStreamingCache(listener, marketIds);
	}

	void requestMarketStreamingUpdate()
	{
		pricesStreamer.requestMarketStreamingUpdate();
	}

	void requestTradeMarginCache()
	{
		tradeMarginStreamer.requestCachedValues();
	}

	void requestTradeMarginCache(TradeMarginListener listener)
	{
		tradeMarginStreamer.requestCachedValues(listener);
	}

	/**
	 * Clears both account streamers, since either one may hold data depending on the
	 * multiple-account flag.
	 */
	void clearCaches()
	{
		pricesStreamer.clearCache();
		tradeMarginStreamer.clearCache();
		tradeAccountsStreamer.clearCache();
		accountStreamer.clearCache();
		signalStreamer.clearCache();
	}

	/**
	 * Unlike clearCaches, the single-account streamer cache is kept, and the price streamer is
	 * also cleaned after its cache is cleared.
	 */
	void clearCachesAfterStreamerUrlChanging()
	{
		pricesStreamer.clearCache();
		tradeMarginStreamer.clearCache();
		tradeAccountsStreamer.clearCache();
		signalStreamer.clearCache();
		cleanPriceStreamer();
	}

	/**
	 * Prices, account, signals, orders and quotes are always subscribed; trade margin only when
	 * Controller.calculateStreamingData is false or showMargin() is true; DMA orders only for DMA
	 * users; price alerts only when showAlerts() is true.
	 */
	public void doSubscribeAll()
	{
		pricesStreamer.doSubscribeAll();

		getAccountStreamer().doSubscribeAll();

		getSignalStreamer().doSubscribeAll();
		if (!Controller.calculateStreamingData || Controller.getInstance().showMargin())
		{
			tradeMarginStreamer.doSubscribeAll();
		}
		orderStreamer.doSubscribeAll();
		if (Controller.getInstance().isDmaUser)
		{
			dmaOrderStreamer.doSubscribeAll();
		}
		if (Controller.getInstance().showAlerts())
		{
			priceAlertStreamer.doSubscribeAll();
		}
		quotesStreamer.doSubscribeAll();

	}

	/**
	 * Chosen on each call: with multiple accounts the TradeAccountsStreamer subclass is used,
	 * otherwise the plain AccountStreamer, so subscribe, unsubscribe, listener and summary calls
	 * follow the flag at call time.
	 */
	private AccountStreamer getAccountStreamer()
	{
		if (Controller.getInstance().isMultipleAccount())
		{
			return tradeAccountsStreamer;
		}
		else
		{
			return accountStreamer;
		}
	}

	private SignalStreamer getSignalStreamer()
	{
		return signalStreamer;
	}

	void resetAccountStreaming()
	{
		tradeAccountsStreamer.resetStreaming();
	}

	void swapAccountStreamingCache()
	{
		tradeAccountsStreamer.swapCache();
	}

	/**
	 * Always goes to the single-account streamer, whatever the multiple-account flag says.
	 */
	void updateClientAccountMargin(ApiClientAccountMarginResponseDTO response)
	{
		accountStreamer.updateClientAccountMargin(response);
	}
	
	void updateSignal(SignalStateTransitionLightstreamerDTO response)
	{
		signalStreamer.updateSignal(response);
	}

	/**
	 * This controller is registered with both managers, so a connection from either one
	 * resubscribes every stream.
	 */
	@Override
	public void OnConnectionEstablished()
	{
		doSubscribeAll();
	}

}
