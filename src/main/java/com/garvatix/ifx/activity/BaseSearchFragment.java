/*
 * Base fragment for a market search screen that shows markets in a recycler list and reacts to
 * controller callbacks. updateMarketsList stores the markets and their ids. When the ids changed
 * or a reload is forced, it resets the adapter and requests market information.
 * updateMarketInformation then fills and sorts the adapter and asks for streaming prices, which
 * later arrive through marketUpdated. Listeners are registered in onResume and removed in onPause.
 * Row taps lead to an alert screen, a trade screen or a detail screen, and errors are forwarded to
 * the host activity.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.activity.helper.WatchlistCheckManager;
import com.garvatix.ifx.activity.helper.WatchlistManagerHolder;
import com.garvatix.ifx.activity.recycle.DividerItemDecoration;
import com.garvatix.ifx.activity.recycle.MarketAdapter;
import com.garvatix.ifx.activity.recycle.MarketSearchAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.activity.recycle.utils.IfxRecyclerView;
import com.garvatix.ifx.activity.recycle.utils.MarketSearchComparator;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.LookupListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.tooltip.Tooltip;
import com.garvatix.ifx.tooltip.TooltipPreferenceHelper;
import com.garvatix.ifx.tooltip.TooltipUtils;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.SessionSettings;
import com.garvatix.ifx.view.TooltipStateListener;

import java.util.Arrays;
import java.util.List;

/**
 * Subclasses supply the layout and the analytics key. The host activity must be a
 * ThemeLanguageAwareActivity, because onAttach throws otherwise and getMainActivity casts to it
 * without checking.
 */
public abstract class BaseSearchFragment extends Fragment implements
		MarketsListListener, MarketStreamingListener,
		MarketInformationListener,
		BaseMarketAdapter.OnSpreadButtonClickListener<ApiMarketInformationDTO>,
		LookupListener,
		BaseRecyclerAdapter.OnItemClickListener<ApiMarketInformationDTO>,
		BaseRecyclerAdapter.OnItemLongClickListener<ApiMarketInformationDTO> {
	/**
	 * Request code that openAddAlertScreen starts the detail screen with and that onActivityResult
	 * checks.
	 */
	private final int CREATE_ALERT_REQUEST_CODE = 101;
	protected IfxRecyclerView mList;
	/**
	 * Passed as the origin to every Common.requestTradeActivity call. It is protected, so
	 * subclasses can replace it.
	 */
	protected String TRADE_ORIGIN = "PopularMarkets Activity";
	protected TradeDialogBuilder searchDialog;
	protected TextView searchPlaceholder;
	protected String searchString = "";
	/**
	 * Both mode flags are saved under "addToWatchlist" and "addPriceAlert" and restored before the
	 * adapter is built. In createAdapter the watchlist mode is checked first, so it wins when both
	 * are set.
	 */
	protected boolean addToWatchlistMode = false;
	protected boolean addPriceAlertMode = false;
	private View loadingIndicator;
	/**
	 * Kept in step with mMarkets by collectMarketIds, in the same order. It stays null until
	 * setMarkets or clear runs.
	 */
	private int[] mMarketIds;
	private ApiMarketDTO[] mMarkets;
	private MarketSearchAdapter mAdapter;
	/**
	 * Volatile, and read or written inside showTooltip and hideTooltip, which both synchronize on
	 * the fragment.
	 */
	private volatile Tooltip tooltip;
	private IDataAvailableProvider mDataAvailableProvider;
	private TooltipStateListener tooltipStateListener;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//initialize markets list
		View rootView = buildLayout(inflater);
		// This view is handed to the list, which uses it when there are no items.
		final View emptyV = rootView.findViewById(android.R.id.empty);
		searchPlaceholder = (TextView) rootView.findViewById(R.id.emptyLabel);
		mList = (IfxRecyclerView) rootView.findViewById(android.R.id.list);
		DividerItemDecoration itemDecoration = new DividerItemDecoration(mList.getContext(), 1);
		mList.addItemDecoration(itemDecoration);
		mList.setLayoutManager(createLayoutManager());
		mList.setEmptyView(emptyV);
		loadingIndicator = rootView.findViewById(com.dralevan.investforex.R.id.indicator);
		// Starts hidden; onResume later shows it while no markets array has been set.
		setLoadingIndicatorVisible(false);
		// Saved state is preferred over the arguments, so a recreated fragment keeps its mode.
		// This must run before createAdapter, which chooses the adapter type from the mode flags.
		onRestoreFragment(savedInstanceState==null ? getArguments() : savedInstanceState);
		MarketSearchAdapter adapter = (MarketSearchAdapter) createAdapter();
		adapter.setMarketIds(getMarketIds());
		setListAdapter(adapter);
		updateSearchPlaceholder();
		return rootView;
	}

	abstract protected View buildLayout(LayoutInflater inflater);

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the ones onRestoreFragment reads, whether they come from saved state or
		// from arguments.
		outState.putBoolean("addToWatchlist", this.addToWatchlistMode);
		outState.putBoolean("addPriceAlert", this.addPriceAlertMode);
	}

	protected void onRestoreFragment(Bundle savedInstanceState) {
		if(savedInstanceState==null)
			return;
		this.addToWatchlistMode = savedInstanceState.getBoolean("addToWatchlist");
		this.addPriceAlertMode = savedInstanceState.getBoolean("addPriceAlert");
	}

	protected RecyclerView.LayoutManager createLayoutManager() {
		LinearLayoutManager lm = new LinearLayoutManager(getContext());
		lm.setAutoMeasureEnabled(true);
		return lm;
	}

	@Override
	public void onResume() {
		super.onResume();
		getController().addMarketsListListener(this);
		getController().addMarketStreamingListener(this);
		getController().addMarketInformationListener(this);
		// For example, after clear() sets mMarkets to null, the next resume shows the indicator
		// again.
		setLoadingIndicatorVisible(mMarkets == null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing all three listeners here stops controller callbacks from reaching the fragment
		// while it is not in the foreground.
		getController().removeMarketsListListener(this);
		getController().removeMarketInformationListener(this);
		getController().removeMarketStreamingListener(this);
	}

// STATUS

	@Override
	public void instructionStatusReasonLookupReceived(String status) {
	}

	@Override
	public void quantityStatusReasonLookupReceived(String status) {
	}

	@Override
	public void orderStatusReasonLookupReceived(String status) {
	}

	@Override
	public void currencyLookupReceived(String currency) {
	}

// CLEANUP

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The dialog and the tooltip are dismissed so neither stays on screen after the fragment's
		// view is gone.
		if(searchDialog!=null && searchDialog.getDialog().isShowing())
			searchDialog.getDialog().dismiss();
		if(tooltip!=null)
			tooltip.dismiss();
	}

// ATTACHING/DETACHING
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Rejecting other hosts here lets the later getMainActivity casts stand without checks.
		if(!(activity instanceof ThemeLanguageAwareActivity)) {
			throw new RuntimeException(activity.toString() + " must be instance of ThemeLanguageAwareActivity");
		}
		if(activity instanceof IDataAvailableProvider)
			mDataAvailableProvider = (IDataAvailableProvider) activity;
		if(activity instanceof TooltipStateListener) {
			tooltipStateListener = (TooltipStateListener)activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();		
		// Only the data provider is cleared here; tooltipStateListener keeps its reference.
		mDataAvailableProvider = null;
	}
	
// SETTERS/GETTERS/INITIALIZATION

	public void setListAdapter(MarketSearchAdapter adapter) {
		// Uses the same monitor as the synchronized tooltip methods.
		synchronized(this) {
			// The old adapter is unregistered so that its changes no longer toggle this list's
			// visibility.
			if(mAdapter!=null)
				mAdapter.unregisterAdapterDataObserver(mObserver);

			mAdapter = adapter;
			if(mAdapter!=null) {
				mAdapter.setOnItemClickListener(this);
				mAdapter.setOnItemLongClickListener(this);
				mAdapter.registerAdapterDataObserver(mObserver);
			}

			mList.setAdapter(adapter);
		}
	}

	protected void setLoadingIndicatorVisible(boolean visible) {
		if(loadingIndicator!=null)
			loadingIndicator.setVisibility( visible ? View.VISIBLE : View.GONE );
	}

	protected boolean isLoadingIndicatorVisible() {
		return loadingIndicator!=null && loadingIndicator.getVisibility() == View.VISIBLE;
	}

	protected ThemeLanguageAwareActivity getMainActivity() {
		return (ThemeLanguageAwareActivity) getActivity();
	}

	public MarketSearchAdapter getListAdapter() {
		return mAdapter;
	}
	
	/**
	 * Only onChanged is overridden, so item-range notifications leave visibility alone. The list
	 * is hidden when the adapter is empty, and the provider is told only when there is at least
	 * one item.
	 */
	private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onChanged() {
			RecyclerView.Adapter list = getListAdapter();
			if(mList!=null) {
				boolean hasData = list!=null && list.getItemCount() > 0;
				mList.setVisibility(hasData ? View.VISIBLE : View.GONE);
				IDataAvailableProvider provider = mDataAvailableProvider;
				if (provider!=null && hasData)
					provider.onDataAvailable(BaseSearchFragment.this);
			}
		}
	};

// PRICE UPDATE

	@Override
	public void marketUpdated(StreamingPriceDTO market) {
		// Assumes an adapter is set, which onCreateView ensures before any listener is registered
		// in onResume.
		getListAdapter().updatePrice(market);
	}

    @Override
    public void marketUpdated(List<StreamingPriceDTO> markets) {
        getListAdapter().updatePrices(markets);
    }
    
    @Override
	public void updateMarketInformation(
			ApiMarketInformationDTO[] marketInformationDTOs) {
		ThemeLanguageAwareActivity activity = getMainActivity();
		if(activity!=null)
			activity.updateMarketInformation(marketInformationDTOs);

		// Order matters: the new information is merged first, then sorted, and only then are
		// streaming prices requested for the ids now held by the adapter.
		getListAdapter().updateMarkets(marketInformationDTOs);  
		getListAdapter().sort(new MarketSearchComparator());
		Controller.getInstance().requestMarketStreamingCache(this, getListAdapter().getMarketIds());
	}

	/**
	 * Shows the tooltip anchored to the action button of the first list row.
	 */
	public void showTooltip() {
        View targetView = null;
        if(mList !=null ) {
			// getChildAt(0) is the first row currently laid out, which after scrolling may not be
			// the first market. No tooltip is shown when the list has no rows or the row has no
			// actionButton.
			if(mList.getChildCount()>0)
				targetView = mList.getChildAt(0).findViewById(R.id.actionButton);
			if(targetView!=null)
				showTooltip(targetView);
		}
	}

	/**
	 * Hides the tooltip if it is showing.
	 */
	public synchronized void hideTooltip() {
		if(tooltip!=null && tooltip.isShowing())
			tooltip.dismiss();
	}

	private synchronized void showTooltip( View targetView ) {
		// Returns early so that at most one tooltip is visible at a time.
		if(tooltip!=null && tooltip.isShowing())
			return;
			// The width is capped at 70% of the list, so a 1000 px wide list gives a tooltip at
			// most 700 px wide.
			tooltip = new Tooltip.Builder(getActivity())
					.anchorView(targetView)
					.contentView(new SpannableString(getString(R.string.tooltip_add_to_watchlist)), getString(R.string.tooltip_got_it),
								 TooltipUtils.DefaultType.DEFAULT )
					.showArrow(true)
					.gravity(Gravity.START)
					.isReversed(Common.isRightToLeftLayout())
					.maxWidth(mList.getWidth() * 0.7f)
					.onDismissListener(new Tooltip.OnDismissListener() {
						@Override public void onDismiss(Tooltip toolTip, boolean byUser) {
							// Only a dismissal by the user marks the tooltip as shown, keyed by
							// this class name and the current client account user name.
							if(byUser)
								TooltipPreferenceHelper.getInstance(getActivity()).setShown(BaseSearchFragment.class.getSimpleName(), Controller.getInstance().getClientAccountUserName());
						}
					})
					.showOverlay(true)
	                .build();
	    // When the listener forbids tooltips, the built tooltip is dropped instead of shown. The
	    // field is then null, so hideTooltip does nothing.
	    if(tooltipStateListener!=null && !tooltipStateListener.isShowTooltipAllowed())
	    	tooltip = null;
	    else
			tooltip.show();
	}

// ITEM CLICK

	@Override
	public void onSellClick(View view, ApiMarketInformationDTO market,
			int position, long id, StreamingPriceDTO streamingPrice) {
		// In price alert mode a sell tap opens the alert screen with the "sell" direction instead
		// of starting a trade.
		if (addPriceAlertMode) {
			openAddAlertScreen(market, "sell");
		} else {
			if(market != null) {
				Common.requestTradeActivity(getContext(), market, "sell", 0D, this.TRADE_ORIGIN, streamingPrice);
			}
        }
	}

	@Override
	public void onBuyClick(View view, ApiMarketInformationDTO market,
			int position, long id, StreamingPriceDTO streamingPrice) {
		if (addPriceAlertMode) {
			openAddAlertScreen(market, "buy");
		} else {
			if(market != null) {
				Common.requestTradeActivity(getContext(), market, "buy", 0D, this.TRADE_ORIGIN, streamingPrice);
			}
        }
	}

	@Override
	public void onTradeClick(View view, ApiMarketInformationDTO market,
			int position, long id, StreamingPriceDTO streamingPrice) {
        if(market != null) {
            // Unlike sell and buy, no direction is passed, and this path ignores price alert mode.
            Common.requestTradeActivity(getContext(), market, null, 0D, this.TRADE_ORIGIN, streamingPrice);
        }
	}

    private boolean needToDisableTradeTicketTypeChange(StreamingPriceDTO streamingPrice) {
        // True whenever the status summary differs from Common.MARKET_STATUS_NORMAL.
        return streamingPrice.getStatusSummary() != Common.MARKET_STATUS_NORMAL;
    }

    @Override
	public void onItemClick(final View view, final ApiMarketInformationDTO market, int position) {
		if(addPriceAlertMode) {
			// An empty direction makes openAddAlertScreen leave out the trade direction extra.
			openAddAlertScreen(market, "");
		} else {
            // In prelogin mode, tapping an LSE market shows a login prompt instead of the detail
            // screen.
            if (Controller.getInstance().isPreloginMode() && Common.isLSEMarket(market)) {
                ActivityHelper.showLoginPrompt(getMainActivity(), R.string.login_prompt_prices);
            } else {
                // The whole id list goes along with the chosen id, so the detail screen knows the
                // market's neighbours.
                DetailedViewActivity.intentActivity(getContext(), getListAdapter().getMarketIds(), market.getMarketId());
            }
		}
	}
	
	@Override
	public boolean onItemLongClick(View view, ApiMarketInformationDTO market, int position) {
		// Returning false leaves the long click unconsumed.
		return false;
	}
	
	private void openAddAlertScreen(ApiMarketInformationDTO market, String tradeDirectionType) {
		Intent detailedViewIntent = new Intent(getActivity(), DetailedViewActivity.class);
        detailedViewIntent.putExtra("com.garvatix.ifx.intent_extra.detailed_view_items", getListAdapter().getMarketIds());
        // The "position" extra carries the market id, not a list index, just as in the
        // intentActivity call on item click.
        detailedViewIntent.putExtra("com.garvatix.ifx.intent_extra.detailed_view_position", market.getMarketId());
		detailedViewIntent.putExtra("addPriceAlert", true);
		if (!TextUtils.isEmpty(tradeDirectionType)) {
			detailedViewIntent.putExtra("com.garvatix.ifx.intent_extra.trade_direction", tradeDirectionType);
		}
		startActivityForResult(detailedViewIntent, CREATE_ALERT_REQUEST_CODE);
	}

	
// ACTIVITY EVENTS

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successfully created alert closes the whole host activity, not just this fragment.
		if (requestCode == CREATE_ALERT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			getActivity().finish();
		}
	}
	
// ERROR HANDLING
    @Override
	public Handler getHandler() {
		// Returns null while the fragment is detached, because getActivity is null then.
		ThemeLanguageAwareActivity activity = getMainActivity();
		return activity!=null ? activity.getHandler() : null;
	}

	@Override
	public void onError(Throwable error) {
		ThemeLanguageAwareActivity activity = getMainActivity();
		if(activity!=null)
			activity.onError(error);
	}

	@Override
	public void handleException(ApiException exception, byte errorType) {
		ThemeLanguageAwareActivity activity = getMainActivity();
		if(activity!=null)
			activity.handleException(exception, errorType);		
	}
	
	@Override
	public void logIn(int loginReason, String message) {
		ThemeLanguageAwareActivity activity = getMainActivity();
		if(activity!=null)
			activity.logIn(loginReason, message);		
	}
	
	@Override
	public void showLatencyWarning() {
		ThemeLanguageAwareActivity activity = getMainActivity();
		if(activity!=null)
			activity.showLatencyWarning();		
	}
	
	public void tradingAccountSwitched(String tradingAccountID) {
		// Trading-account switches clear the screen only for multiple-account users.
		// Client-account switches, below, clear it only for single-account users.
		if(!isAdded())
			return;
		if(getController().isMultipleAccount()) {
			clearSearch();
			clear();
		}
    }

    public void clientAccountSwitched(String clientAccountID) {
        if(!isAdded())
            return;
        if(!getController().isMultipleAccount()) {
            clearSearch();
            clear();
        }
    }

// SEARCH MARKETS
	
	protected void updateSearchPlaceholder() {
		// The text changes only when the adapter holds no items at all. Null and "" both count as
		// an empty search, so after clearSearch the "new search" message is shown.
		if(getListAdapter()!=null && getListAdapter().getOriginCount()==0) {
			if(TextUtils.isEmpty(searchString))
				searchPlaceholder.setText(R.string.search_placeholder_new_mes);
			else
				searchPlaceholder.setText(R.string.search_empty_result_mes);
		}
	}

	protected void showEmptySearchDialog() {
		// A dialog that is already showing is refreshed instead of opening a second one.
		if(searchDialog!=null && searchDialog.getDialog().isShowing())
			searchDialog.refresh();
		else
		(searchDialog = new TradeDialogBuilder(getMainActivity()))
			.setLayout(R.layout.section_alert_dialog_ok)
				.setDialogReason(1)
				.setTitle(R.string.search_result)
				.setMessage(R.string.search_no_markets_found)
				.setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
					// The OK button does nothing beyond what the dialog builder does on a tap.
					@Override
					public void onClick(View v) {}
				})
				.show();
	 }

	 protected void clearSearch() {
       	 // Set to null rather than "". The only read shown, TextUtils.isEmpty, treats both the
       	 // same.
       	 searchString = null;
       	 MarketSearchAdapter adapter = getListAdapter();
       	 if(adapter != null)
       		 adapter.clear();
       	 // Drops pending controller requests so that no stale results come back after the search
       	 // is cleared.
       	 getController().clearRequestQueue();
       	 setLoadingIndicatorVisible(false);
       	 updateSearchPlaceholder();
    }

	/**
     * Gets the session settings.
     *
     * @return the session settings
     */
    protected SessionSettings getSessionSettings() {
        return Controller.getInstance().getApplication().getSessionSettings();
    }

// MARKETS LIST
    
	protected void clear() {
        // mMarkets becomes null while the ids become an empty array, not null. Adapter id
        // comparisons then see an empty list.
        mMarkets = null;
        mMarketIds = new int[0];
        if(getListAdapter()!=null)
            getListAdapter().clear();
        setLoadingIndicatorVisible(false);
    }
    
	protected Controller getController() {
		return Controller.getInstance();
	}
	
	public MarketAdapter createAdapter() {
		MarketSearchAdapter adapter = null;

		// Watchlist mode gets the check-manager adapter only if the host holds a watchlist to add
		// to. Otherwise adapter stays null and the default adapter below is used.
		if(addToWatchlistMode) {
			if(getMainActivity() instanceof WatchlistManagerHolder) {
				Object o = getMainActivity();
				WatchlistManagerHolder wholder = (WatchlistManagerHolder) o;
				if(wholder.isHoldWatchlistToAdd()){
					WatchlistCheckManager chManger = ((WatchlistManagerHolder) getMainActivity()).getCheckManager();
					adapter = new MarketSearchAdapter(getContext(), getMarketIds(), false, true, chManger);
				}
			}
		} else
		if(addPriceAlertMode)
			adapter = new MarketSearchAdapter(getContext(), getMarketIds(), false, false, null);

		// The default adapter casts the host to WatchlistManagerHolder to get its popup manager.
		if(adapter==null)
			adapter = new MarketSearchAdapter(getContext(), getMarketIds(), ((WatchlistManagerHolder)getMainActivity()).getPopupManager());
		adapter.setOnSpreadButtonClickListener(this);
		return adapter;
	}
	
	protected int getMaxResults() {
		// The limit is stored as a string resource and parsed as an int.
		return Integer.parseInt(getResources().getString(R.string.default_max_markets_size));
	}

	@Override
	public void updateMarketsList(ApiMarketDTO[] markets) {
	    updateMarketsList(markets, false);
	}

    /**
     * For example, receiving ids [5, 9] twice without forcing only re-streams the existing
     * subscriptions. Receiving [9, 5] or forcing triggers a full reset, because Arrays.equals also
     * compares order.
     */
    public void updateMarketsList(ApiMarketDTO[] markets, boolean forced) {

        MarketSearchAdapter adapter = getListAdapter();
		setMarkets(markets);
        // Stops the analytics timer under the subclass's key once the list response arrives.
        AppAnalyzer.stop(getKey());
        if(adapter!=null) {
	        if(!forced && Arrays.equals(getMarketIds(), adapter.getMarketIds())){
	        	getController().streamMarket(adapter.getSubscriptions(), true);
	        } else {
				adapter.clear();
	            // Old subscriptions and queued requests are dropped before the new ids go into the
	            // adapter. Stale prices or information then cannot fill the new list.
	            getController().unsubscribeFromAllMarkets();
	            getController().clearRequestQueue();
			    adapter.setMarketIds(getMarketIds());
	            
	            // For null markets nothing is requested, so the list stays empty.
	            if(markets != null){
			    	Controller.getInstance().requestMarketInformation(getListAdapter().getMarketIds());
	            }

	        }
        }
        // Hidden even when no adapter is set.
        setLoadingIndicatorVisible(false);
	}

	private void collectMarketIds(ApiMarketDTO[] markets) {
		// Null markets leave mMarketIds as an empty array. Ids keep the order of the markets
		// array.
		if(markets==null)
			mMarketIds = new int[0];
		if(markets!=null) {
			int len = markets.length;
			// The new array goes into both the local variable and the field, so the loop fills
			// mMarketIds directly.
			int[] marketIds = mMarketIds = new int[len];
			for(int i=0; i<len; i++)
				marketIds[i] = markets[i].getMarketId();
		}
		
	}

	public int[] getMarketIds() {
		return mMarketIds;		
	}

	public ApiMarketDTO[] getMarkets() {
		return mMarkets;		
	}

	/**
	 * The only place where mMarkets is set to a given array; it always rebuilds the ids at the
	 * same time.
	 */
	public void setMarkets(ApiMarketDTO[] markets) {
		mMarkets = markets;
		collectMarketIds(markets);
	}
	
	public String getPageTitle() {
		return getContext().getString(R.string.find_a_market);
	}

	public IfxRecyclerView getRecyclerView() {
		return mList;
	}

// BACK NAVIGATION

	/**
	 * Can go back.
	 *
	 * @return true, override if view can goBack
	 */
	public boolean canGoBack() {
		return false;
	}

	/**
	 * Go back.
	 * override this to implement your own back functionality
	 */
	public void goBack() {
	}

	/**
	 * Key that updateMarketsList passes to AppAnalyzer.stop.
	 */
	abstract protected AppAnalyzer.GroupKey getKey();

	/**
	 * Implemented by a host activity that wants to know when this fragment's list first has items.
	 * The adapter observer calls onDataAvailable.
	 */
	interface IDataAvailableProvider {
		public void onDataAvailable(BaseSearchFragment fragment);
	}
}
