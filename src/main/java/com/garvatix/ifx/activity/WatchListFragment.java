/*
 * Shows a watchlist's markets as a list or grid of live prices, with buy, sell and trade actions.
 * The watchlist comes from fragment arguments set by makeInstance and read in onCreate. onResume
 * registers the fragment with the Controller and the WatchListActivity, then applyListMode builds
 * a MarketAdapter from the market ids and requests information, a streaming cache and streaming
 * for them. onPause undoes the registrations and stops streaming those same ids. The change column
 * header follows the adapter's ChangeField, which the header tap cycles in list mode and which is
 * reported to the activity. onInvalidateRequired switches the layout when the list/grid preference
 * changes.
 */
package com.garvatix.ifx.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.recycle.DividerItemDecoration;
import com.garvatix.ifx.activity.recycle.MarketAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.activity.recycle.utils.AutoFitGridLayoutManager;
import com.garvatix.ifx.activity.recycle.utils.IfxRecyclerView;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;

import java.util.Comparator;
import java.util.List;

/**
 * The tab fragment which shows content of the watchlist it is paired with.
 */
public class WatchListFragment extends Fragment implements MarketStreamingListener, MarketInformationListener, BaseMarketAdapter.OnChangeFieldChangedListener, WatchListActivity.WatchListFragmentCallback, BaseRecyclerAdapter.OnItemClickListener<ApiMarketInformationDTO>, BaseMarketAdapter.OnSpreadButtonClickListener<ApiMarketInformationDTO>, View.OnClickListener {

  /**
   * Built from the runtime class, so subclasses such as PopularMarketsFragment log under their own
   * name.
   */
  private final String TAG = getClass().getSimpleName();

  /**
   * Passed as the origin to every trade request made from this fragment.
   */
  private static final String TRADE_ORIGIN = "Watchlist Activity";

  private TextView changeColumnHeader;
  /**
   * Holds the ChangeField last applied; onChangeFieldChanged compares against it to drop repeats.
   */
  private ChangeField currentChangeFieldIndex;

  public static final String ARG_WATCHLIST = "mWatchlist";

  protected MarketAdapter mAdapter;

  protected IfxRecyclerView mList;

  protected ApiClientAccountWatchlistDTO mWatchlist;

  private View loadingIndicator;
  /**
   * Static and bound to the main looper, so it is shared by every instance and returned from
   * getHandler.
   */
  private static final Handler mHandler = new Handler(Looper.getMainLooper());

  /**
   * Keeping the watchlist in arguments lets the framework restore it when it re-creates the
   * fragment.
   */
  public static WatchListFragment makeInstance(ApiClientAccountWatchlistDTO watchlist) {
    final WatchListFragment instance = new WatchListFragment();
    Bundle args = new Bundle(1);
    args.putSerializable(ARG_WATCHLIST, watchlist);
    instance.setArguments(args);
    return instance;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // Without arguments, mWatchlist stays null; applyListMode then returns early and
      // getMarketIds returns an empty array.
      mWatchlist = (ApiClientAccountWatchlistDTO) getArguments().getSerializable(ARG_WATCHLIST);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.section_watchlist_view, null);

    mList = (IfxRecyclerView) result.findViewById(android.R.id.list);
    mList = (IfxRecyclerView) result.findViewById(android.R.id.list);
    // Added once per view creation; applyListMode only swaps adapters, so the divider is not
    // duplicated.
    dividerItemDecoration = new DividerItemDecoration(getContext(), 1);
    mList.addItemDecoration(dividerItemDecoration);

    changeColumnHeader = (TextView) result.findViewById(R.id.changeColumnHeader);
    loadingIndicator = result.findViewById(com.dralevan.investforex.R.id.indicator);
    // Hidden until onResume shows it for the loading phase.
    setLoadingIndicatorVisible(false);
    mList.setEmptyView(result.findViewById(android.R.id.empty));

    View changeView = result.findViewById(R.id.changeContainer);
    if (changeView != null) {
      // Tapping the header container cycles the change field through onClick.
      changeView.setOnClickListener(this);
    }

    return result;
  }

  @Override
  public void onResume() {
    super.onResume();

    // The screen name depends on whether this instance is the PopularMarketsFragment subclass.
    Controller.getInstance().setCurrentScreen((this instanceof PopularMarketsFragment) ? "screenPopularMarket" : "screenWatchlist");
    if (getActivity() instanceof WatchListActivity) {
      ((WatchListActivity) getActivity()).addWatchListFragmentCallback(this);
    }

    Controller.getInstance().addMarketStreamingListener(this);
    Controller.getInstance().addMarketInformationListener(this);

    // Stays visible until updateMarketInformation finds that every watchlist market has been
    // updated.
    setLoadingIndicatorVisible(true);
    // Rebuilds the adapter and requests data again on every resume.
    applyListMode();
  }

  @Override
  public void onPause() {
    super.onPause();

    if (getActivity() instanceof WatchListActivity) {
      ((WatchListActivity) getActivity()).removeWatchListFragmentCallback(this);
    }

    Controller.getInstance().removeMarketStreamingListener(this);
    Controller.getInstance().removeMarketInformationListener(this);

    // Stops streaming the same ids applyListMode started; with a null watchlist nothing was
    // started.
    if (mWatchlist != null) {
      int[] marketIds = getMarketIds();
      Controller.getInstance().streamMarket(marketIds, false);
    }
  }

  @Override
  public void onChangeFieldChanged(BaseMarketAdapter baseMarketAdapter, ChangeField changeField) {
    // A null or unchanged field is ignored, so the same value arriving again, for example through
    // onChangeFieldChanged(ChangeField), is not reported to the activity a second time.
    if (changeField == null || changeField.equals(currentChangeFieldIndex)) {
      return;
    }
    currentChangeFieldIndex = changeField;
    onChangeColumnChanged(currentChangeFieldIndex);
    if (getActivity() instanceof WatchListActivity) {
      ((WatchListActivity) getActivity()).notifyChangeFieldChanged(this, changeField);
    }
  }

  public IfxRecyclerView getListView() {
    return mList;
  }

  /**
   * The value is stored even when there is no header view. The adapter is updated first, then the
   * header text.
   */
  private void onChangeColumnChanged(ChangeField newValue) {
    this.currentChangeFieldIndex = newValue;
    if (changeColumnHeader == null) {
      return;
    }

    if (mAdapter != null) {
      mAdapter.setChangeField(newValue);
    }

    switch (newValue.id()) {
      case R.id.ChangeField_spread:
        changeColumnHeader.setText(R.string.spread);
        break;
      case R.id.ChangeField_change:
        changeColumnHeader.setText(R.string.change);
        break;
      // The text is the change label followed by a literal percent sign; "%%" in the format string
      // produces the single "%".
      case R.id.ChangeField_change_percent:
        changeColumnHeader.setText(String.format("%s%%", getString(R.string.change)));
        break;
      case R.id.ChangeField_update:
        changeColumnHeader.setText(R.string.updated);
        break;
      case R.id.ChangeField_high:
        changeColumnHeader.setText(R.string.high);
        break;
      case R.id.ChangeField_low:
        changeColumnHeader.setText(R.string.low);
        break;
      default:
        // Any unrecognised field id leaves the header blank.
        changeColumnHeader.setText("");
        break;
    }
  }

  /**
   * Ids in watchlist order; an empty array when the watchlist is null or has no items.
   */
  protected int[] getMarketIds() {
    if (mWatchlist == null || mWatchlist.getItems().length == 0) {
      return new int[0];
    }
    int[] ret = new int[mWatchlist.getItems().length];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = mWatchlist.getItems()[i].getMarketId();
    }
    return ret;
  }

  /**
   * Same preference key and default that onInvalidateRequired reads.
   */
  protected boolean getListViewMode() {
    return PreferenceManager
            .getDefaultSharedPreferences(getContext())
            .getBoolean("preference_alternative_markets_view", Controller.defaultAlternativeMarketsView);
  }

  protected void applyListMode() {
    if (mWatchlist == null) {
      return;
    }

    int[] marketIds = getMarketIds();

    boolean alternativeMarketsView = getListViewMode();

    // Both the adapter and ensureMode receive the negated preference. With the preference false
    // they get true and the layout is AutoFitGridLayoutManager; with it true they get false and
    // the layout is LinearLayoutManager.
    mAdapter = new MarketAdapter(getContext(), getMarketIds(), !alternativeMarketsView, getWatchlistItemsComparator());
    mAdapter.setOnChangeFieldChangeListener(this);
    // Seeded from the new adapter so the header matches what the adapter shows.
    currentChangeFieldIndex = mAdapter.getCurrentChangeField();

    ensureMode(!alternativeMarketsView);
    mAdapter.setOnItemClickListener(this);
    mAdapter.setOnSpreadButtonClickListener(this);
    mAdapter.setFooterAlwaysVisible(false);
    mList.setAdapter(mAdapter);

    // The replies arrive through updateMarketInformation and the marketUpdated callbacks.
    Controller.getInstance().requestMarketInformation(marketIds);
    Controller.getInstance().requestMarketStreamingCache(this, marketIds);
    Controller.getInstance().streamMarket(marketIds, true);

  }

  /**
   * Refreshes the header first, then picks a linear layout or a grid whose minimum column width
   * comes from a dimension resource.
   */
  private void ensureMode(boolean bAlternative) {
    onChangeColumnChanged(currentChangeFieldIndex);
    if (!bAlternative) {
      mList.setLayoutManager(new LinearLayoutManager(getContext()));
    } else {

      AutoFitGridLayoutManager layoutManager = new AutoFitGridLayoutManager(getContext());
      layoutManager.setMinColumnWidthId(R.dimen.grid_column_width);

      mList.setLayoutManager(layoutManager);

    }
  }

  @Override
  public Handler getHandler() {
    return mHandler;
  }

  @Override
  public void updateMarketInformation(ApiMarketInformationDTO[] data) {
    // Replies that come before applyListMode has built an adapter are dropped.
    if (mAdapter == null) {
      return;
    }
    mAdapter.updateMarkets(data);

    int[] updatedMarkets = mAdapter.getUpdatedMarketIds();
    // For example, with 4 watchlist ids the indicator stays visible while getUpdatedMarketIds
    // returns 3 entries and hides once it returns 4.
    if (getMarketIds().length == updatedMarkets.length) {
      setLoadingIndicatorVisible(false);
    }
  }

  @Override
  public void marketUpdated(StreamingPriceDTO sp) {
    if (mAdapter != null) {
      mAdapter.updatePrice(sp);
    }
  }

  @Override
  public void marketUpdated(List<StreamingPriceDTO> sp) {
    if (mAdapter != null) {
      StreamingPriceDTO[] prices = sp.toArray(new StreamingPriceDTO[sp.size()]);
      mAdapter.updatePrices(prices);
    }
  }

  /**
   * Set in onCreateView each time the view is created.
   */
  DividerItemDecoration dividerItemDecoration;
  @Override
  public void onItemClick(View view, ApiMarketInformationDTO marketInfo, int position) {
    if (marketInfo != null) {
      AppAnalyzer.start(AppAnalyzer.KEY_MARKET_DETAIL_LOAD);
      // Starts the analytics timer, then opens the detail screen with all watchlist ids and the
      // tapped market's id.
      DetailedViewActivity.intentActivity(getContext(), getMarketIds(), marketInfo.getMarketId());
    }
  }


  @Override
  public void logIn(int customerId, String userName) {

  }

  @Override
  public void showLatencyWarning() {

  }

  @Override
  public void onInvalidateRequired() {
    // invalidate view mode, in case settings were changed.
    if (mAdapter != null) {
      boolean preferencesBasedView = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("preference_alternative_markets_view",
              Controller.defaultAlternativeMarketsView);

      // The adapter's grid flag is the negation of the preference when the two agree. Equality
      // therefore means the layout is stale, and both the layout manager and the adapter's view
      // type are switched.
      if (preferencesBasedView == mAdapter.isGrid()) {
        ensureMode(!preferencesBasedView);
        mAdapter.changeViewType(getListView(), !preferencesBasedView);
      }
    }
  }

  @Override
  public void onChangeFieldChanged(ChangeField changeField) {
    // A change that comes from the activity is routed through the same path, using the current
    // adapter.
    onChangeFieldChanged(mAdapter, changeField);
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.changeContainer) {
      // Cycling is only allowed in list mode; taps are ignored while the grid is shown.
      if (mAdapter != null && !mAdapter.isGrid()) {
        mAdapter.nextChangeField();
      }
    }
  }

  @Override
  public void onError(Throwable error) {
    Log.e(TAG, "Error during update " + error.getMessage());
  }

  @Override
  public void handleException(ApiException exception, byte pState) {
    Log.e(TAG, "Exception during update " + exception.getMessage());
  }

  /**
   * Sets the origin and current screen according to whether this is the PopularMarketsFragment
   * subclass, before a trade screen is opened.
   */
  protected void setOrigin() {
    if (this instanceof PopularMarketsFragment) {
      Controller.getInstance().setOrigin("origin18");
    } else {
      Controller.getInstance().setOrigin("origin19");
    }

    // Set screen to a new one
    if (this instanceof PopularMarketsFragment) {
      Controller.getInstance().setCurrentScreen("screenPopularMarket");
    } else {
      Controller.getInstance().setCurrentScreen("screenWatchlist");
    }
  }

  @Override
  public void onSellClick(View view, ApiMarketInformationDTO data, int position, long streamingId, StreamingPriceDTO price) {
    if (data != null) {
      setOrigin();
      // Requests a sell with a zero amount and the streamed price of the row that was clicked.
      Common.requestTradeActivity(getContext(), data, "sell", 0.0, TRADE_ORIGIN, price);
    }
  }

  @Override
  public void onBuyClick(View view, ApiMarketInformationDTO data, int position, long streamingId, StreamingPriceDTO price) {
    if (data != null) {
      setOrigin();
      Common.requestTradeActivity(getContext(), data, "buy", 0.0, TRADE_ORIGIN, price);
    }
  }

  @Override
  public void onTradeClick(View view, ApiMarketInformationDTO data, int position, long streamingId, StreamingPriceDTO price) {
    if (data != null) {
      setOrigin();
      // The trade button opens a buy, passing the result of needToOpenTradeInOrderMode instead of
      // the raw price.
      Common.requestTradeActivity(getContext(), data, "buy", 0.0, TRADE_ORIGIN, Common.needToOpenTradeInOrderMode(data, price));
    }
  }

  /**
   * Null-checked because the indicator exists only after onCreateView.
   */
  protected void setLoadingIndicatorVisible(boolean visible) {
    if (loadingIndicator != null) {
      loadingIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  protected Comparator<ApiMarketInformationDTO> getWatchlistItemsComparator() {
    // The comparator is built from the watchlist ids and passed to the adapter when applyListMode
    // creates it.
    return new MarketAdapter.TargetComporator(getMarketIds());
  }

  /**
   * Adds the given spacing to the right and bottom of each item only, with no offset on the left
   * or top.
   */
  public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public SpacesItemDecoration(int space) {
      this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
      outRect.right = space;
      outRect.bottom = space;
    }
  }

}
