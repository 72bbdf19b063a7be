/*
 * Shows one watchlist's markets in an editable list whose rows can be dragged to reorder. The
 * watchlist comes from the constructor, or from saved state in onCreateView. While the fragment is
 * paused, updateWatchlist only stores it. onResume registers with the Controller and calls
 * updateWatchlist, which requests market information, a streaming cache and streaming for the
 * watchlist's market ids, then rebuilds the adapter, divider and touch helper. Controller
 * callbacks feed market information and prices to that adapter, and onStartDrag hands drags to the
 * touch helper it created.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.DividerItemDecoration;
import com.garvatix.ifx.activity.recycle.MarketsEditAdapter;
import com.garvatix.ifx.activity.recycle.OnStartDragListener;
import com.garvatix.ifx.activity.recycle.SimpleItemTouchHelperCallback;
import com.garvatix.ifx.activity.recycle.utils.IfxRecyclerView;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;

import java.util.List;

/**
 * The tab fragment which shows content of the watchlist it is paired with.
 */
public class WatchListEditFragment extends Fragment implements MarketStreamingListener, MarketInformationListener, OnStartDragListener {

  /**
   * Built from the runtime class, so a subclass logs under its own simple name.
   */
  private final String TAG = getClass().getSimpleName();
  /**
   * Host activity that supplies the Handler for Controller callbacks; it stays null after
   * re-creation through the default constructor until onCreateView fills it in.
   */
  private WatchListEditActivity mContext;
  /**
   * Source of the market ids shown; set by the constructor, by updateWatchlist while inactive, or
   * from saved state.
   */
  private ApiClientAccountWatchlistDTO watchlist;

  private MarketsEditAdapter mAdapter;

  /**
   * Bundle key under which onSaveInstanceState stores the watchlist and onCreateView reads it
   * back.
   */
  private static final String EXTRA_WATCHLIST = "EXTRA_WATCHLIST";
  
  protected IfxRecyclerView mList;

  /**
   * Replaced on every active updateWatchlist call, and null until the first one; onStartDrag
   * relies on it.
   */
  private ItemTouchHelper mItemTouchHelper;

  /**
   * Kept so the previous divider can be removed before a new one is added; otherwise each refresh
   * would stack another divider on the list.
   */
  private DividerItemDecoration mDividerItemDecoration;

  /**
   * True only between onResume and onPause; updateWatchlist checks it to choose between storing
   * and rebuilding.
   */
  private boolean active = false;
  private View loadingIndicator;

  /**
   * Default constructor.
   */
  public WatchListEditFragment() {
  }

  /**
   * Constructor to connect the controls.
   * 
   * @param context
   *          Context instance
   * @param watchList
   *          Watchlist to work with.
   */
  public WatchListEditFragment(WatchListEditActivity context, ApiClientAccountWatchlistDTO watchList) {
    // These fields are not put into fragment arguments, so when the framework re-creates the
    // fragment through the default constructor, onCreateView has to restore them.
    mContext = context;
    watchlist = watchList;
  }

  /**
   * Creates a fragment instance paired with a watchlist.
   */
  public static WatchListEditFragment newInstance(WatchListEditActivity watchListEditActivity, ApiClientAccountWatchlistDTO watchlist) {
    WatchListEditFragment watchListEditFragment = new WatchListEditFragment(watchListEditActivity, watchlist);
    return watchListEditFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.section_watchlist_edit_view, null);

    View emptyView = result.findViewById(android.R.id.empty);
    mList = (IfxRecyclerView) result.findViewById(android.R.id.list);
    mList.setEmptyView(emptyView);

    loadingIndicator = result.findViewById(com.dralevan.investforex.R.id.indicator);

    // On re-creation the host activity is cast; if it is not a WatchListEditActivity, the
    // ClassCastException is logged and mContext stays null.
    if (mContext == null) {
      try {
        mContext = (WatchListEditActivity) getActivity();
      } catch (Throwable e) {
        Log.e(TAG, "Can't restore WatchlistEditFragment", e);
      }
    }

    // A restored watchlist replaces whatever the constructor set, and this happens before onResume
    // reads the field.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey(EXTRA_WATCHLIST)) {
        try {
          watchlist = (ApiClientAccountWatchlistDTO) savedInstanceState.getSerializable(EXTRA_WATCHLIST);
        } catch (Throwable e) {
          Log.e(TAG, "Can't load stored state from WatchlistEditFragment", e);
        }
      }
    }

    return result;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Save the current WatchList
    super.onSaveInstanceState(outState);

    // Stored with putSerializable, so onCreateView can cast it back to the DTO after re-creation.
    outState.putSerializable(EXTRA_WATCHLIST, watchlist);
  }

  @Override
  public void onPause() {
    // Cleared first, so any updateWatchlist call after this point only stores its argument.
    active = false;
    super.onPause();

    Controller.getInstance().removeMarketInformationListener(this);
    Controller.getInstance().removeMarketStreamingListener(this);
  }

  @Override
  public void onResume() {

    super.onResume();
    // Set before updateWatchlist so that the call rebuilds the list rather than only storing the
    // field it is given.
    active = true;

    Controller.getInstance().addMarketStreamingListener(this);
    Controller.getInstance().addMarketInformationListener(this);

    updateWatchlist(watchlist);
  }

  /**
   * Returns ids in watchlist order, or an empty array when the watchlist is null or has no items.
   */
  private int[] getMarketIds() {
    if (watchlist == null || watchlist.getItems().length == 0) {
      return new int[0];
    }
    int[] marketIds = new int[watchlist.getItems().length];
    for (int i = 0; i < watchlist.getItems().length; i++) {
      marketIds[i] = watchlist.getItems()[i].getMarketId();
    }
    return marketIds;
  }

  /**
   * Provides title for this particular {@link WatchListEditFragment}.
   */
  public CharSequence getTitle() {
    return watchlist == null ? "" : watchlist.getWatchlistDescription();
  }

  /**
   * Stores the passed watchlist while the fragment is inactive; otherwise
   * reloads the list from the current watchlist.
   * 
   * @param watchlistDto
   *          {@link ApiClientAccountWatchlistDTO} watchList instance
   */
  public void updateWatchlist(final ApiClientAccountWatchlistDTO watchlistDto) {
    // While inactive, the view and listeners may not be ready, so the argument is only kept. When
    // active, the rebuild reads the stored field.
    if (!active) {
      this.watchlist = watchlistDto;
      return;
    }
    if (watchlist == null) {
      return;
    }
    // After the loop, the counter equals the item count; for example, 3 items give marketIds [a,
    // b, c] and a counter of 3.
    int currentWatchlistIndex = 0;
    final int[] marketIds = new int[watchlist.getItems().length];
    {
      ApiClientAccountWatchlistItemDTO[] items = watchlist.getItems();
      for (ApiClientAccountWatchlistItemDTO wlItem : items) {
        ApiMarketDTO marketItem = new ApiMarketDTO();

        marketIds[currentWatchlistIndex] = wlItem.getMarketId();
        marketItem.setMarketId(wlItem.getMarketId());
        currentWatchlistIndex++;
      }
    }

    // With items, the market-information reply later hides the indicator in
    // updateMarketInformation. With none, no request is sent, so the indicator is hidden here.
    if (currentWatchlistIndex > 0) {
      Controller.getInstance().requestMarketInformation(marketIds);
      int[] streamingIds = getMarketIds();
      Controller.getInstance().requestMarketStreamingCache(this, streamingIds);
      Controller.getInstance().streamMarket(streamingIds, true);
    } else {
      loadingIndicator.setVisibility(View.GONE);
    }

    mList.setItemAnimator(new DefaultItemAnimator());
    // A fresh adapter is built from the id array each time, with this fragment as its drag
    // listener.
    mAdapter = new MarketsEditAdapter<>(mContext, marketIds, this);
    mList.setAdapter(mAdapter);
    mList.setLayoutManager(new LinearLayoutManager(getContext()));
    if (mDividerItemDecoration != null) {
      mList.removeItemDecoration(mDividerItemDecoration);
    }
    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mList.getContext(), 1);
    mList.addItemDecoration(dividerItemDecoration);
    mDividerItemDecoration = dividerItemDecoration;
    
    // The old helper is detached so that only one helper handles touches on the list.
    if (mItemTouchHelper != null) {
      mItemTouchHelper.attachToRecyclerView(null);
    }
    // The callback wraps the new adapter, so drag moves are applied to the list currently shown.
    ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
    mItemTouchHelper = new ItemTouchHelper(callback);
    mItemTouchHelper.attachToRecyclerView(mList);
  }

  /**
   * Compares adapter order with the watchlist item order by market id. It returns false for null,
   * for a different length, or at the first mismatch; for example, adapter [5, 7] against
   * watchlist [7, 5] fails at index 0.
   */
  private boolean isWatchlistsEqual(ApiClientAccountWatchlistDTO wl) {
    if (wl == null) {
      return false;
    }
    if (mAdapter.getItemCount() != wl.getItems().length) {
      return false;
    }
    for (int i = 0; i < mAdapter.getItemCount(); i++) {
      ApiMarketInformationDTO apiMarketInformationDTO = (ApiMarketInformationDTO) mAdapter.getItem(i);
      if (apiMarketInformationDTO.getMarketId() != wl.getItems()[i].getMarketId()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void updateMarketInformation(ApiMarketInformationDTO[] marketInfos) {
    // Callbacks can arrive before the first active updateWatchlist call has created the adapter;
    // they are dropped.
    if (mAdapter == null) {
      return;
    }

    // The first market-information batch hides the indicator, whether or not every market is in
    // it.
    loadingIndicator.setVisibility(View.GONE);
    mAdapter.updateMarkets(marketInfos);

  }

  @Override
  public Handler getHandler() {
    return mContext.getHandler();
  }

  @Override
  public void logIn(int customerId, String userName) {

  }

  @Override
  public void onError(Throwable error) {
    Log.e(TAG, "Error during update " + error.getMessage());
  }

  @Override
  public void handleException(ApiException exception, byte pState) {
    Log.e(TAG, "Exception during update " + exception.getMessage());
  }

  @Override
  public void showLatencyWarning() {

  }

  @Override
  public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
    // Passes the row to the current helper to begin the drag.
    mItemTouchHelper.startDrag(viewHolder);

  }

  @Override
  public void marketUpdated(StreamingPriceDTO sp) {
    if (mAdapter != null) {
      mAdapter.updatePrice(sp);
    }
  }

  @Override
  public void marketUpdated(List<StreamingPriceDTO> prices) {
    if (mAdapter != null) {
      // The adapter takes an array, so the streamed list is copied into one of its exact size.
      StreamingPriceDTO[] pricesArray = prices.toArray(new StreamingPriceDTO[prices.size()]);
      mAdapter.updatePrices(pricesArray);
    }
  }

}
