/*
 * Shows one market's live bid and offer, daily change, high and low, spread and status icons, with
 * an embedded chart, and opens trade, dialling or full-chart screens on tap. constructFragment
 * puts a serialized price bean in the arguments. onResume registers the fragment with the
 * Controller singleton as a streaming and market-information listener, requests the market
 * information and starts streaming; onPause undoes this. Market information arriving in
 * updateMarketInformation fills in info, names and decimal places, and sets up or hides the chart.
 * Matching price updates are copied into the held bean and redrawn by update, which does nothing
 * unless the fragment is resumed and info is known.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.TradingViewChartHelper;
import com.garvatix.ifx.adapter.GridMarketStatusSelector;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.tooltip.Tooltip;
import com.garvatix.ifx.tooltip.TooltipPreferenceHelper;
import com.garvatix.ifx.tooltip.TooltipUtils;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.FlatPriceViewWrapper;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IconHolder;
import com.garvatix.ifx.view.TextViewEx;
import com.garvatix.ifx.view.TooltipStateListener;
import com.garvatix.ifx.view.tradingView.TradingView;
import com.garvatix.ifx.view.tradingView.TradingViewIntervalSpinner;

import java.util.List;

public class DetailedViewFragment extends Fragment
  implements MarketStreamingListener, MarketInformationListener, SharedPreferences.OnSharedPreferenceChangeListener
{

  /**
   * Also used as the key under which TooltipPreferenceHelper records that the tooltip was shown,
   * together with the client account user name.
   */
  private final String TAG = getClass().getSimpleName();

  /**
   * The same keys are used for both the creation arguments and the saved-instance bundle, so
   * loadState and onCreate read the bean under one name.
   */
  private static final String ARGUMENT_KEY_BEAN = "bean";
  private static final String ARGUMENT_KEY_INFO = "info";

  private static final String ARGUMENT_KEY_TRADING_VIEW_INTERVAL = "interval";

  public static final String PARAM_BEAN = "bean";

  private TextViewEx mSpreadTextView;
  private TextViewEx changeTextView;
  private TextViewEx changePercentsTextView;
  private FlatPriceView buyPriceTextView;
  private FlatPriceView sellPriceTextView;
  /**
   * Wrappers around the two price views; update passes these, not the raw views, to
   * GridMarketStatusSelector.applyPriceColor.
   */
  private ITextView buyPriceTextViewWrapper;
  private ITextView sellPriceTextViewWrapper;
  private TextView highPriceTextView;
  private TextView lowPriceTextView;
  private ImageView detailedChartButton;
  private View sellLabel;
  private View buyLabel;
  private View deltaLabel;
  private ImageView iconSell;
  private ImageView iconBuy;

  private LinearLayout marketLoadingIndicator;
  /**
   * Set while a delayed tooltip display is pending, so repeated update calls schedule at most one;
   * cleared after the delayed run and in onResume.
   */
  private boolean tooltipBeginInitializing;
  IconHolder holder;
  private LinearLayout tradeBuySell;

  /**
   * Streamed updates are copied into this object rather than replacing it, so names and decimal
   * places taken from info stay in place.
   */
  private StreamingPriceDTO bean;

  /**
   * Null until market information arrives or is restored from saved state; update, the price click
   * listeners and setupBuySellColors do nothing without it.
   */
  private ApiMarketInformationDTO info;

  /**
   * Main-thread handler handed out through getHandler to the listener interfaces.
   */
  protected final Handler handler = new Handler(Looper.getMainLooper());

  private TradingView tradingView;
  private TradingViewIntervalSpinner intervalSpinner;
  private TextView chartNoDataTextView;

  /**
   * Read from the theme in onCreateView; a colour is -1 when the attribute is missing.
   */
  private int valueDownColour;
  private int valueUpColour;
  private int valueSteadyColour;
  private static final int CHANGE_PERCENT_FRACTIONAL = 2;
  /**
   * Set from info; it shows the delta label and makes the delta, not the change, pick the change
   * colour.
   */
  boolean isOptionMarket = false;

  private Tooltip tooltip;
  GridMarketStatusSelector selector;
  private TooltipStateListener tooltipStateListener;

  /**
   * onCreate reads the bean back from these arguments, so a fragment created any other way has no
   * arguments and fails there.
   */
  public static DetailedViewFragment constructFragment(StreamingPriceDTO bean)
  {
    DetailedViewFragment fragment = new DetailedViewFragment();

    Bundle arguments = new Bundle(1);
    arguments.putSerializable(ARGUMENT_KEY_BEAN, bean);
    fragment.setArguments(arguments);

    return fragment;
  }

  @Override
  public void marketUpdated(StreamingPriceDTO bean)
  {
    // Updates for other markets or before the bean exists are ignored. Decimal places are not
    // copied either, so the values set in updateMarketInformation survive every tick.
    if (this.bean != null && bean.getMarketId() == this.bean.getMarketId())
    {
      // copy all fields except marketName and marketShortName
      this.bean.setBid(bean.getBid());
      this.bean.setOffer(bean.getOffer());
      this.bean.setHigh(bean.getHigh());
      this.bean.setLow(bean.getLow());
      this.bean.setDirection(bean.getDirection());
      this.bean.setBidDirection(bean.getBidDirection());
      this.bean.setOfferDirection(bean.getOfferDirection());
      this.bean.setChange(bean.getChange());
      this.bean.setPrice(bean.getPrice());
      this.bean.setStatusSummary(bean.getStatusSummary());
      this.bean.setDelta(bean.getDelta());
      this.bean.setImpliedVolatility(bean.getImpliedVolatility());

      update();
    }
  }

  /**
   * Prefers the id in info, falls back to the bean, and returns -1 when neither is set.
   */
  public int getMarketId()
  {
    int rv = -1;
    if (info != null)
    {
      rv = info.getMarketId();
    }
    else if (bean != null)
    {
      rv = bean.getMarketId();
    }
    return rv;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // the bean that contains the data about the price field.
    // info (which is metadata about the market) is streamed in later.
    bean = (StreamingPriceDTO) getArguments().getSerializable(ARGUMENT_KEY_BEAN);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
  {
    // Restored bean and info replace the ones from onCreate; a restored info lets the loading
    // indicator be hidden at once below.
    loadState(savedInstanceState);
    LinearLayout layout;
    layout = (LinearLayout) inflater.inflate(R.layout.section_detailed_view_item, null);

    selector = new GridMarketStatusSelector(getActivity());
    holder = new IconHolder((ImageView) layout.findViewById(R.id.market_status));

    tradeBuySell = (LinearLayout) layout.findViewById(R.id.trade_buy_sell);

    marketLoadingIndicator = (LinearLayout) layout.findViewById(R.id.detailed_view_indicator);
    deltaLabel = layout.findViewById(R.id.delta_label);

    // Without info the indicator stays visible until updateMarketInformation hides it.
    if (info != null)
    {
      marketLoadingIndicator.setVisibility(View.GONE);
      isOptionMarket = Common.isOptionMarket(info);
    }
    else
    {
      marketLoadingIndicator.setVisibility(View.VISIBLE);
    }

    // styleable indices: 11 = value up, 9 = value down, 10 = value steady
    TypedArray a  = getActivity().obtainStyledAttributes(R.styleable.MarketsListStyledAttrs);
    valueUpColour = a.getColor(11, -1);
    valueDownColour = a.getColor(9, -1);
    valueSteadyColour = a.getColor(10, -1);
    // The TypedArray must be recycled once the three colours are read.
    a.recycle();


    changeTextView = (TextViewEx) layout.findViewById(R.id.ChangeOnDay);
    changePercentsTextView = (TextViewEx) layout.findViewById(R.id.ChangeOnDayPercents);

    buyPriceTextView = (FlatPriceView) layout.findViewById(R.id.BuyPriceTextView);
    buyPriceTextViewWrapper = new FlatPriceViewWrapper(buyPriceTextView);
    ((FlatPriceViewWrapper) buyPriceTextViewWrapper).setKeepBackground(true);

    sellPriceTextView = (FlatPriceView) layout.findViewById(R.id.SellPriceTextView);
    sellPriceTextViewWrapper = new FlatPriceViewWrapper(sellPriceTextView);
    ((FlatPriceViewWrapper) sellPriceTextViewWrapper).setKeepBackground(true);

    highPriceTextView = (TextView) layout.findViewById(R.id.HighPrice);
    lowPriceTextView = (TextView) layout.findViewById(R.id.LowPrice);

    mSpreadTextView = (TextViewEx) layout.findViewById(R.id.market_spread);

    detailedChartButton = (ImageView) layout.findViewById(R.id.BtnDetailedChart);
    // Opens the full chart screen for this market, carrying the current chart interval so it
    // starts where the embedded chart is.
    detailedChartButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        AppAnalyzer.start(AppAnalyzer.KEY_CHART_LOAD);

        Intent i = new Intent(getActivity(), TradingViewActivity.class);
        i.putExtra("MarketName", bean.getShortNameIfAvailable());
        i.putExtra("MarketNumber", bean.getMarketId());
        i.putExtra("MarketPriceDecimalPlaces", bean.getPriceDecimalPlaces());
        i.putExtra("com.garvatix.ifx.intent_extra.market_info", info);
        i.putExtra("chart_interval", tradingView.getInterval());

        // The close button is shown for normal status, for phone-only status only when a support
        // phone number is set, and hidden for any other status; e.g. a closed market gives false.
        boolean isPositionCloseButtonEnabled = true;

        if (bean.getStatusSummary() != Common.MARKET_STATUS_NORMAL)
        {
          if (bean.getStatusSummary() == Common.MARKET_STATUS_PHONE_ONLY)
          {
            Controller.getInstance();
            isPositionCloseButtonEnabled = !TextUtils.isEmpty(Controller.getSupportPhone());
          }
          else
          {
            isPositionCloseButtonEnabled = false;
          }
        }

          i.putExtra("com.garvatix.ifx.intent_extra.position_close_button_visible", isPositionCloseButtonEnabled);

        startActivity(i);

        // Performance measurement for the chart starts only after the activity launch is
        // requested.
        Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.CHART);
      }
    });

    // Clickable now, but the click listeners are only attached by update once info is known.
    sellPriceTextView.setClickable(true);
    buyPriceTextView.setClickable(true);

    sellLabel = layout.findViewById(R.id.SellPriceLabel);
    sellLabel.setVisibility(View.VISIBLE);
    sellLabel.setClickable(true);
    buyLabel = layout.findViewById(R.id.BuyPriceLabel);
    buyLabel.setVisibility(View.VISIBLE);
    buyLabel.setClickable(true);

    iconSell = (ImageView) layout.findViewById(R.id.iconSell);
    iconBuy = (ImageView) layout.findViewById(R.id.iconBuy);

    tradingView = (TradingView) layout.findViewById(R.id.trading_view);
    intervalSpinner = (TradingViewIntervalSpinner) layout.findViewById(R.id.interval_spinner);

    chartNoDataTextView = (TextView) layout.findViewById(R.id.chart_no_data_text_view);

    return layout;
  }

  /**
   * Uses info.getName, so it needs info set; only updateMarketInformation calls it. Interval,
   * chart type and price type come from per-market values kept by TradingViewChartHelper, and the
   * spinner is then bound to the configured view.
   */
  private void setupChart()
  {
    tradingView.setUrl(Controller.getInstance().getSimpleTradingViewUrl());
    tradingView.setSessionId(Controller.getInstance().getSessionId());
    tradingView.setUserName(Controller.getInstance().getApplication().getSessionSettings().getUsername());
    tradingView.setTimeZone(Common.getSettingsTimeZone(getActivity()));
    tradingView.setMarketId(bean.getMarketId());
    tradingView.setInterval(TradingViewChartHelper.INSTANCE.getExtendedSimpleInterval(bean.getMarketId()));
    tradingView.setChartType(TradingViewChartHelper.INSTANCE.getExtendedSimpleChartType(bean.getMarketId()));
    tradingView.setPriceType(TradingViewChartHelper.INSTANCE.getExtendedPriceType(bean.getMarketId()));
    tradingView.setMarketName(info.getName());
    tradingView.setHideMarketName(true);
    tradingView.setLocale(((TradingApplication)getActivity().getApplication()).getApplicationLocale());
    tradingView.setDarkMode(Common.isDarkTheme(getActivity()));

    intervalSpinner.setupWithTradingView(tradingView, bean.getMarketId());
  }

  /**
   * Used for option markets: INVISIBLE keeps the chart button's space while the no-data text
   * replaces the chart.
   */
  private void hideChart()
  {
    tradingView.hide();
    intervalSpinner.hide();

    detailedChartButton.setVisibility(View.INVISIBLE);
    chartNoDataTextView.setVisibility(View.VISIBLE);
  }

  /**
   * Builds a new tooltip only if none is showing and the fragment is added, attached, visible and
   * user-visible, since the delayed call may run after the fragment went away. A dismissal by the
   * user records it as shown for this user, so it is not offered again.
   */
  private void showTooltip()
  {
    if (tooltip == null || !tooltip.isShowing())
    {
      boolean isFragmentFailuring = !isAdded() || isDetached() || !isVisible() || !getUserVisibleHint();
      if (isFragmentFailuring)
      {
        return;
      }

      tooltip = new Tooltip.Builder(getActivity())
            .anchorView(tradeBuySell)
            .contentView(new SpannableString(getString(R.string.tooltip_tap_to_sell)), getString(R.string.tooltip_got_it), TooltipUtils.DefaultType.CORNER)
            .showArrow(true)
            .gravity(Gravity.BOTTOM)
            .showOverlay(true)
            .padding(Common.dpToPx(10, getActivity()))
            .onDismissListener(
                  new Tooltip.OnDismissListener()
                  {
                    @Override
                    public void onDismiss(Tooltip tooltip, boolean dismissedByUser)
                    {
                      if (dismissedByUser)
                      {
                        TooltipPreferenceHelper.getInstance(getActivity()).setShown(TAG, Controller.getInstance().getClientAccountUserName());
                      }
                    }
                  })
            .build();

      // Shown only outside prelogin mode, when not yet recorded for this user, and when the host
      // activity implements TooltipStateListener and allows it.
      if (!Controller.getInstance().isPreloginMode() && !TooltipPreferenceHelper.getInstance(getActivity()).alreadyShown(TAG, Controller.getInstance().getClientAccountUserName()))
      {
        if (tooltipStateListener != null && tooltipStateListener.isShowTooltipAllowed()) // showing only if the listener allows it
        {
          tooltip.show();
        }
      }
    }
  }

  /**
   * A null bundle leaves the bean from the arguments and a null info.
   */
  public void loadState(Bundle savedInstanceState)
  {
    if (savedInstanceState != null)
    {
      bean = (StreamingPriceDTO) savedInstanceState.getSerializable(ARGUMENT_KEY_BEAN);
      info = (ApiMarketInformationDTO) savedInstanceState.getSerializable(ARGUMENT_KEY_INFO);
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // Stops streaming for this market and drops both listeners, matching the registrations in
    // onResume.
    Controller.getInstance().removeMarketStreamingListener(this);
    Controller.getInstance().streamMarket(bean.getMarketId(), false);
    Controller.getInstance().removeMarketInformationListener(this);

    if (tooltip != null && tooltip.isShowing())
    {
      tooltip.dismiss();
    }
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    prefs.registerOnSharedPreferenceChangeListener(this);

    // Without a TooltipStateListener host, showTooltip never displays the tooltip.
    if (activity instanceof TooltipStateListener)
    {
      tooltipStateListener = (TooltipStateListener) activity;
    }
  }

  @Override
  public void onDetach()
  {
    super.onDetach();

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    prefs.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume()
  {
    Log.d(TAG, "Resume fragment for market " + bean.getMarketId());

    super.onResume();

    // Listeners are added before the information request and the stream start, so the replies find
    // this fragment registered.
    Controller.getInstance().addMarketStreamingListener(this);
    Controller.getInstance().addMarketInformationListener(this);

    Controller.getInstance().requestMarketInformation(bean.getMarketId());
    Controller.getInstance().streamMarket(bean.getMarketId(), true);

    // Resets the price and change colours before the first redraw; update then picks the real
    // change colour.
    buyPriceTextView.setTextColor(valueDownColour);
    sellPriceTextView.setTextColor(valueDownColour);

    changeTextView.setTextColor(valueSteadyColour);
    changePercentsTextView.setTextColor(valueSteadyColour);

    // The previous tooltip was dismissed in onPause, so scheduling starts fresh.
    tooltipBeginInitializing = false;
    tooltip = null;
    update();
  }

  public void updateMarketInformation(ApiMarketInformationDTO info)
  {
    // Fields change only when the info is for this market; parseInt throws if the decimal places
    // string is not a number.
    if (bean != null && bean.getMarketId() == info.getMarketId())
    {
      this.info = info;

      marketLoadingIndicator.setVisibility(View.GONE);

      isOptionMarket = Common.isOptionMarket(info);
      bean.setMarketName(info.getName());
      bean.setShortName(info.getMobileShortName());
      bean.setPriceDecimalPlaces(Integer.parseInt(info.getPriceDecimalPlaces()));
    }
    // Asks for the cached stream prices of this market with this fragment as receiver, even when
    // the ids above did not match.
    Controller.getInstance().requestMarketStreamingCache(this, new int[]{bean.getMarketId()});

    if (!Common.isOptionMarket(info))
    {
      setupChart();
    }
    else
    {
      hideChart();
    }
  }

  /**
   * Called from every matching price update and from onResume. It returns early when not resumed
   * and changes nothing while info is null.
   */
  private void update()
  {
    if (!this.isResumed())
    {
      return;
    }

    if (info != null)
    {
      // Price texts, spread, high/low and change are written only if bid or offer is above
      // 0.00001; e.g. bid 0 and offer 0.00002 passes, while both at 0 keeps the previous texts.
      if ((this.bean.getBid() > 0.00001) || (bean.getOffer() > 0.00001))
      {
        int priceDecimalPlaces = Integer.parseInt(info.getPriceDecimalPlaces());
        // Zoomed price display is used only for FX markets that are not option markets.
        boolean useZoom = Common.isFXMarket(info) && !Common.isOptionMarket(info);

        sellPriceTextView.setUseZoom(useZoom);
        buyPriceTextView.setUseZoom(useZoom);

        Common.applyPriceToView(bean.getBid(), sellPriceTextView, priceDecimalPlaces);
        Common.applyPriceToView(bean.getOffer(), buyPriceTextView, priceDecimalPlaces);

        mSpreadTextView.setText(Common.calculateSpread(info, bean));

        highPriceTextView.setText(Common.roundPrice(bean.getHigh(), priceDecimalPlaces));
        lowPriceTextView.setText(Common.roundPrice(bean.getLow(), priceDecimalPlaces));

        if (isOptionMarket)
        {
          deltaLabel.setVisibility(View.VISIBLE);
        }
        else
        {
          deltaLabel.setVisibility(View.GONE);
        }
        changeTextView.setText(Common.calculateChange(bean, info));
        changePercentsTextView.setText(Common.calculatePercents(bean, info));
      }

      // Price colours, change colour, status icon, listeners and enabled states are applied even
      // when the price texts were skipped.
      selector.applyPriceColor(sellPriceTextViewWrapper, bean.getStatusSummary(), bean.getBidDirection(), 0, true);
      selector.applyPriceColor(buyPriceTextViewWrapper, bean.getStatusSummary(), bean.getOfferDirection(), 0, true);

      int textColor;
      double change = bean.getChange();

      // For option markets the delta drives the colour, and a missing delta counts as no change.
      if (isOptionMarket)
      {
        if (bean.getDelta() != null)
        {
          change = bean.getDelta();
        }
        else
        {
          change = 0;
        }
      }
      // The epsilon applies only to rises: 0.000005 gives the steady colour, while any negative
      // value, e.g. -0.000001, gives the down colour.
      if (change > 0.00001)
      { // Use an epsilon to compensate for floating point rounding errors
        textColor = valueUpColour;
      }
      else if (change < 0)
      {
        textColor = valueDownColour;
      }
      else
      {
        textColor = valueSteadyColour;
      }

      changeTextView.setTextColor(textColor);
      changePercentsTextView.setTextColor(textColor);

      selector.applyMarketStatusStyle(holder, bean.getStatusSummary(), bean.getDirection());

      // With phone-only status both sides dial customer service instead of opening a trade; new
      // listeners replace the old ones on every redraw.
      View.OnClickListener sellListener;
      if (Common.MARKET_STATUS_PHONE_ONLY == bean.getStatusSummary())
      {
        sellListener = new DialClickListener();
      }
      else
      {
        sellListener = new PriceClickListener("sell");
      }

      View.OnClickListener buyListener;
      if (Common.MARKET_STATUS_PHONE_ONLY == bean.getStatusSummary())
      {
        buyListener = new DialClickListener();
      }
      else
      {
        buyListener = new PriceClickListener("buy");
      }

      // Set the Prices areas to respond to clicks.
      sellLabel.setOnClickListener(sellListener);
      sellPriceTextView.setOnClickListener(sellListener);
      buyLabel.setOnClickListener(buyListener);
      buyPriceTextView.setOnClickListener(buyListener);

      initTooltipIfNeed();

      // Sell is disabled for knockout markets; buy is disabled only when the market is closed.
      sellLabel.setEnabled(!info.isKnockout());
      sellPriceTextView.setEnabled(!info.isKnockout());

      buyLabel.setEnabled(bean.getStatusSummary() != Common.MARKET_STATUS_CLOSED);
      buyPriceTextView.setEnabled(bean.getStatusSummary() != Common.MARKET_STATUS_CLOSED);

      setupBuySellColors();
    }
  }

  /**
   * Waits 500 ms on the main looper before showTooltip, which rechecks fragment state because it
   * may have paused meanwhile.
   */
  public void initTooltipIfNeed()
  {
    if (!tooltipBeginInitializing && info != null && isResumed())
    {
      tooltipBeginInitializing = true;

      new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          showTooltip();
          tooltipBeginInitializing = false;
        }
      }, 500);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    // Read back by loadState when the view is recreated.
    savedInstanceState.putSerializable(ARGUMENT_KEY_BEAN, bean);
    savedInstanceState.putSerializable(ARGUMENT_KEY_INFO, info);
  }

  @Override
  public Handler getHandler()
  {
    return handler;
  }

  @Override
  public void onError(Throwable e)
  {
    Log.e(TAG, "Error during update " + e.getMessage());
    e.printStackTrace();
  }

  @Override
  public void handleException(ApiException e, byte requestType)
  {
    // Only the message is logged; the request type is not used.
    Log.e(TAG, "Exception during update " + e.getMessage());
  }

  @Override
  public void marketUpdated(List<StreamingPriceDTO> prices)
  {
    // Each price goes through the single-price overload, which filters by market id.
    for (int cnt = 0; cnt < prices.size(); cnt++)
    {
      marketUpdated(prices.get(cnt));
    }
  }

  @Override
  public void showLatencyWarning()
  {
  }

  @Override
  public void logIn(final int operationIndex, final String errorMessage)
  {
    //do not handle
  }

  @Override
  public void updateMarketInformation(ApiMarketInformationDTO[] information)
  {
    // Ignored when the fragment is not attached; only the first entry matching the bean's market
    // id is applied.
    if (getActivity() != null)
    {
      for (ApiMarketInformationDTO market : information)
      {
        if (bean.getMarketId() == market.getMarketId())
        {
          updateMarketInformation(market);
          break;
        }
      }
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
  }

  // price button clicked
  @SuppressWarnings("hiding")
  private class PriceClickListener implements View.OnClickListener
  {
    private final String direction;

    PriceClickListener(String direction)
    {
      this.direction = direction;
    }

    @Override
    public void onClick(View view)
    {
      if ((bean == null) || (info == null))
      {
        return;
      }
      double price = 0;

      Common.requestTradeActivity(getContext(), info, direction, price, "DetailedView Activity", bean);
    }
  }

  /**
   * Used for phone-only markets; dials customer service only while the fragment is attached to an
   * activity.
   */
  private class DialClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View view)
    {
      FragmentActivity activity = getActivity();
      if (activity != null)
      {
        ActivityHelper.requestCustomerServiceDialing(activity);
      }
    }
  }

  /**
   * Sets the sell and buy indicators' colour and icon from the knockout flag and status; skipped
   * while info is null.
   */
  private void setupBuySellColors()
  {
    if (info != null)
    {
      setIndicatorBackground(iconSell, info.isKnockout(), bean.getStatusSummary(), true);
      iconSell.setImageResource(getMarketStatusIconId(info.isKnockout(), bean.getStatusSummary(), true));

      setIndicatorBackground(iconBuy, info.isKnockout(), bean.getStatusSummary(), false);
      iconBuy.setImageResource(getMarketStatusIconId(info.isKnockout(), bean.getStatusSummary(), false));
    }
  }

  /**
   * For knockout markets the sell indicator always gets the closed colour, and the buy indicator
   * only when the market is closed. Otherwise sell uses colorChangeDown and buy colorChangeUp. If
   * the theme does not resolve the attribute, the background is left unchanged.
   */
  private void setIndicatorBackground(View indicatorView, boolean isKnockout, int statusSummary, boolean isSell)
  {
    if (isKnockout && (statusSummary == Common.MARKET_STATUS_CLOSED || isSell))
    {
      indicatorView.setBackgroundColor(Common.getAttributeValue(indicatorView.getContext(), R.attr.colorChangeClosed));
    }
    else
    {
      TypedValue outValue = new TypedValue();
      int colorUpDownAttr = isSell ? R.attr.colorChangeDown : R.attr.colorChangeUp;

      if (indicatorView.getContext().getTheme().resolveAttribute(colorUpDownAttr, outValue, true))
      {
        indicatorView.setBackgroundColor(outValue.data);
      }
    }
  }

  /**
   * Uses the same condition as setIndicatorBackground, so each icon matches its indicator colour.
   */
  private @DrawableRes int getMarketStatusIconId(boolean isKnockout, int statusSummary, boolean isSell)
  {
    if (isKnockout && (statusSummary == Common.MARKET_STATUS_CLOSED || isSell))
    {
      return R.drawable.ic_closed_market_big;
    }
    else
    {
      return isSell ? R.drawable.ic_market_details_arrow_dowm : R.drawable.ic_market_details_arrow_up;
    }
  }
}
