/*
 * Places a new price alert from a form that is checked against live prices for one market.
 * onResume subscribes the fragment to Controller for streaming prices and alert callbacks, and
 * onPause undoes this. Each streamed price for this market fills the bid and offer views and marks
 * the market as available. Every edit, toggle or price tick reruns validate(), whose result
 * enables or disables the place button. Placing an alert checks the connection and the alert
 * limit, shows a processing dialog, builds a SaveAlertRequestDTO from the form and sends it. The
 * outcome comes back through updateAlert(Integer), which shows a result dialog and, on success,
 * tells the host.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.MarketEventDto;
import com.garvatix.ciapi.core.dto.SaveAlertRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.SimpleDigitsKeyListener;
import com.garvatix.ifx.dialogs.DateTimePickerDialog;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.FlatPriceViewWrapper;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.ifx.view.IconHolder;
import com.garvatix.ifx.view.TextViewEx;
import com.garvatix.ifx.view.wheelscroller.DateTimePicker;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Alert tab of the market detail screen: places a new price alert on the market, with the same
 * form as PriceAlertDealTicketActivity (which also edits and deletes alerts). The hosting
 * activity is told through AlertPlaceListener once an alert was placed.
 */
public class PriceAlertDealTicketFragment extends Fragment implements AlertsListListener, MarketStreamingListener,
                                                                      DateTimePickerDialog.IPrepareDateTimeDialogListener {

    /**
     * Implemented by the hosting activity; onAttach keeps it only when the activity implements it,
     * otherwise a placed alert is reported to no one.
     */
    public interface AlertPlaceListener {
        void onAlertPlaced();
    }

    /**
     * Keys written by constructFragment and read back in onCreate; the state key below carries the
     * picked expiry date across recreation.
     */
    private static final String ARGUMENT_KEY_INFO = "info";
    private static final String ARGUMENT_KEY_DIRECTION = "direction";
    private static final String ARGUMENT_KEY_FROM_ALERT_SCREEN = "fromAlertScreen";
    private static final String STATE_KEY_GOOD_UNTIL_DATE = "alertGoodUntilDate";

    /**
     * A main-looper handler handed to Controller through getHandler().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Never null after onCreate: missing arguments are replaced by an empty DTO, so later
     * getMarketId() and getName() calls have an object to read.
     */
    private ApiMarketInformationDTO marketInfo;
    /**
     * "sell" starts the form on the sell side; any other value, null included, starts it on buy.
     */
    private String targetDirection;
    /**
     * When true, onResume checks the alert limit as soon as the screen shows.
     */
    private boolean isFromAlertScreen;
    private AlertPlaceListener alertPlaceListener;

    private TextView instrumentNameTextView;
    private FlatPriceView sellPriceTextView;
    private FlatPriceView buyPriceTextView;
    private ITextView sellPriceTextViewWrapper;
    private ITextView buyPriceTextViewWrapper;
    private TextViewEx mSpreadTextView;
    private ToggleButton toggleButtonBuy;
    private ToggleButton toggleButtonSell;
    private CompoundButton cancelledToggleButton;
    private CompoundButton timeToggleButton;
    private EditText priceEditText;
    private TextView selectedTimeTextView;
    private View selectedTimeLayout;
    private View buyBlister;
    private View sellBlister;
    private TextView alertPriceRelationTextView;
    private ClickButton placeAlertButton;
    private Drawable errorDrawable;
    /**
     * Theme colour given to both prices on each resume, before streamed updates recolour them.
     */
    private int valueDownColour;

    private PlaneMarketStatusSelector selector;
    private IconHolder holder;

    /**
     * Cleared on every resume and set by the first streamed price for this market; isValidPrice
     * refuses any price until then, so the comparison always uses a live quote.
     */
    private boolean isMarketsAvailable = false;
    /**
     * Re-read from the text field by fetchPriceValue; text that is not a number gives zero, which
     * then fails validation.
     */
    private BigDecimal alertPrice = BigDecimal.ZERO;
    /**
     * Null until a date is picked, and kept if the user switches back to "until cancelled"; the
     * request only uses it while the time option is checked.
     */
    private Date goodUntilDate;
    /**
     * Rebuilt by every placeAlert call.
     */
    private SaveAlertRequestDTO requestAlertBean;
    /**
     * Analytics data built together with the request and sent only once updateAlert reports
     * success.
     */
    private MarketEventDto localyticEvent;
    /**
     * The processing dialog; updateAlert or handleException cancels it.
     */
    private AlertDialog dialog;

    public static PriceAlertDealTicketFragment constructFragment(ApiMarketInformationDTO info, String targetDirection,
                                                                 boolean isFromAlertScreen) {
        // The market info must be Serializable to travel in the arguments bundle, which is sized
        // for the three values below.
        PriceAlertDealTicketFragment fragment = new PriceAlertDealTicketFragment();
        Bundle arguments = new Bundle(3);
        arguments.putSerializable(ARGUMENT_KEY_INFO, info);
        arguments.putString(ARGUMENT_KEY_DIRECTION, targetDirection);
        arguments.putBoolean(ARGUMENT_KEY_FROM_ALERT_SCREEN, isFromAlertScreen);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AlertPlaceListener) {
            alertPlaceListener = (AlertPlaceListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing info argument becomes an empty DTO instead of null.
        marketInfo = (ApiMarketInformationDTO) getArguments().getSerializable(ARGUMENT_KEY_INFO);
        if (marketInfo == null) marketInfo = new ApiMarketInformationDTO();
        targetDirection = getArguments().getString(ARGUMENT_KEY_DIRECTION);
        isFromAlertScreen = getArguments().getBoolean(ARGUMENT_KEY_FROM_ALERT_SCREEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.screen_price_alert_deal_ticket, container, false);
        prepareViews(layout);
        // A new alert starts on the side asked for, else on the buy side.
        if ("sell".equals(targetDirection)) {
            toggleButtonSell.setChecked(true);
        } else {
            toggleButtonBuy.setChecked(true);
        }
        // Runs after prepareViews because setDate writes into selectedTimeTextView; only the date
        // is restored, not which expiry option was checked.
        loadState(savedInstanceState);
        return layout;
    }

    /**
     * Restores the picked expiry date; the activity calls it with its own restored bundle.
     */
    public void loadState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Date date = (Date) savedInstanceState.getSerializable(STATE_KEY_GOOD_UNTIL_DATE);
            if (date != null) setDate(date);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // goodUntilDate may be null; loadState then finds nothing and skips setDate.
        outState.putSerializable(STATE_KEY_GOOD_UNTIL_DATE, goodUntilDate);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Prices seen before the pause no longer count, so the place button stays disabled until a
        // fresh price arrives.
        isMarketsAvailable = false;
        // Listeners are registered before the cache request and the stream are started; onPause
        // stops the stream and removes both listeners.
        Controller.getInstance().addMarketStreamingListener(this);
        Controller.getInstance().addAlertsListListener(this);
        Controller.getInstance().requestMarketStreamingCache(this, new int[] { marketInfo.getMarketId() });
        Controller.getInstance().streamMarket(marketInfo.getMarketId(), true);

        // Both prices start in the down colour until marketUpdated applies the streamed colours.
        buyPriceTextView.setTextColor(valueDownColour);
        sellPriceTextView.setTextColor(valueDownColour);
        // With isMarketsAvailable just cleared, this disables the place button.
        enableDisabledButtonsIfPossible();

        // Opened to add an alert: a reached limit closes the screen, as the alert ticket does.
        if (isFromAlertScreen) {
            Controller.getInstance().checkIfAlertsLimitReached(getHostActivity(), true, R.string.alert_limit_reached_dialog_now_message);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Controller.getInstance().streamMarket(marketInfo.getMarketId(), false);
        Controller.getInstance().removeMarketStreamingListener(this);
        Controller.getInstance().removeAlertsListListener(this);
    }

    /**
     * Assumes the host is a ThemeLanguageAwareActivity; any other host fails with a
     * ClassCastException here.
     */
    private ThemeLanguageAwareActivity getHostActivity() {
        return (ThemeLanguageAwareActivity) getActivity();
    }

    private void prepareViews(View layout) {
        errorDrawable = Common.getErrorDrawable(getActivity());
        TypedArray ta = getActivity().obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        valueDownColour = ta.getColor(32, Color.BLACK);
        ta.recycle();

        selector = new PlaneMarketStatusSelector(getActivity());
        holder = new IconHolder((ImageView) layout.findViewById(R.id.market_status));
        instrumentNameTextView = (TextView) layout.findViewById(R.id.InstrumentNameTextView);
        instrumentNameTextView.setText(marketInfo.getName());
        sellPriceTextView = (FlatPriceView) layout.findViewById(R.id.SellPriceTextView);
        buyPriceTextView = (FlatPriceView) layout.findViewById(R.id.BuyPriceTextView);
        mSpreadTextView = (TextViewEx) layout.findViewById(R.id.market_spread);
        // The wrappers let the status selector colour the FlatPriceViews through the ITextView
        // interface.
        sellPriceTextViewWrapper = new FlatPriceViewWrapper(sellPriceTextView);
        buyPriceTextViewWrapper = new FlatPriceViewWrapper(buyPriceTextView);

        toggleButtonBuy = (ToggleButton) layout.findViewById(R.id.RadioButtonBuy);
        toggleButtonSell = (ToggleButton) layout.findViewById(R.id.RadioButtonSell);
        // Buy and sell act as a radio pair: one side always stays checked.
        toggleButtonBuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Trace: tapping a checked buy unchecks it; sell is also unchecked, so buy is checked
            // again. Checking buy unchecks sell, whose listener then sees buy checked and does
            // nothing more.
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toggleButtonSell.setChecked(false);
                } else if (!toggleButtonSell.isChecked()) {
                    toggleButtonBuy.setChecked(true);
                }
                // Every change of side reruns validation, because the price is compared against
                // the side now chosen.
                enableDisabledButtonsIfPossible();
            }
        });
        toggleButtonSell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toggleButtonBuy.setChecked(false);
                } else if (!toggleButtonBuy.isChecked()) {
                    toggleButtonSell.setChecked(true);
                }
                enableDisabledButtonsIfPossible();
            }
        });

        buyBlister = layout.findViewById(R.id.buyBlister);
        sellBlister = layout.findViewById(R.id.sellBlister);
        // The blisters stay hidden until a disabled click finds neither side checked.
        ActivityHelper.hideBlisterViews(sellBlister, buyBlister);

        alertPriceRelationTextView = (TextView) layout.findViewById(R.id.alertPriceRelationTextView);
        preparePriceEditText(layout);
        prepareGoodUntilSection(layout);

        placeAlertButton = (ClickButton) layout.findViewById(R.id.placeAlertButton);
        placeAlertButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // In prelogin mode a login prompt is shown and nothing is sent.
                if (Controller.getInstance().isPreloginMode()) {
                    ActivityHelper.showLoginPrompt(getHostActivity(), R.string.login_prompt_place_alerts);
                    return;
                }
                placeAlert();
            }
        });
        // Runs only while the button is disabled, to show why: tagging the field makes
        // isValidPrice show its ">0" error, and validate() is called only for the error display it
        // updates.
        placeAlertButton.setOnDisabledClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The radio-pair listeners normally keep one side checked, so this animation plays
                // only if both sides end up unchecked.
                if (!toggleButtonBuy.isChecked() && !toggleButtonSell.isChecked())
                    ActivityHelper.startBlisterAnimation(getActivity(), sellBlister, buyBlister);
                priceEditText.setTag(Boolean.valueOf(true));
                validate();
            }
        });
        // Alerts are edited and deleted on their own ticket, not here.
        layout.findViewById(R.id.deleteAlertButton).setVisibility(View.GONE);
    }

    private void preparePriceEditText(View layout) {
        priceEditText = (EditText) layout.findViewById(R.id.priceEditText);
        priceEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each edit re-validates; the ">0" hint only shows once the field carries its tag,
            // after focus loss or a disabled click.
            public void afterTextChanged(Editable s) {
                enableDisabledButtonsIfPossible();
            }
        });
        priceEditText.setKeyListener(new SimpleDigitsKeyListener(false, true));
        try {
            // The decimal places arrive as text; a value that is not a number leaves the field
            // without price filters instead of failing.
            Common.setPriceFilters(priceEditText, Integer.parseInt(marketInfo.getPriceDecimalPlaces()));
        } catch (NumberFormatException e) {
        }
        // Leaving the field marks it as touched so that errors may show from then on.
        priceEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    priceEditText.setTag(Boolean.valueOf(true));
                    validate();
                }
            }
        });
    }

    /**
     * Until cancelled (the default) or until a picked time; day-end expiry is not offered.
     */
    private void prepareGoodUntilSection(View layout) {
        View goodUntilSection = layout.findViewById(R.id.goodUntilSection);
        // The day-end option can never be chosen here.
        layout.findViewById(R.id.DayEndRadioButton).setEnabled(false);
        cancelledToggleButton = (CompoundButton) layout.findViewById(R.id.CancelledRadioButton);
        timeToggleButton = (CompoundButton) layout.findViewById(R.id.TimeRadioButton);
        selectedTimeTextView = (TextView) layout.findViewById(R.id.SelectedTimeTextView);
        selectedTimeLayout = layout.findViewById(R.id.SelectedTimeLayout);

        // Checked before the listener is attached, so this default runs no validation.
        cancelledToggleButton.setChecked(true);
        cancelledToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same radio-pair rule as buy and sell. Trace: unchecking cancelled while time is
                // unchecked re-checks cancelled; that call fires this listener again with true,
                // which hides the time row and validates, so the outer call returns early.
                if (isChecked) {
                    timeToggleButton.setChecked(false);
                    selectedTimeLayout.setVisibility(View.INVISIBLE);
                } else if (!timeToggleButton.isChecked()) {
                    cancelledToggleButton.setChecked(true);
                    return;
                }
                enableDisabledButtonsIfPossible();
            }
        });
        timeToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    cancelledToggleButton.setChecked(false);
                    selectedTimeLayout.setVisibility(View.VISIBLE);
                } else if (!cancelledToggleButton.isChecked()) {
                    timeToggleButton.setChecked(true);
                    return;
                }
                enableDisabledButtonsIfPossible();
            }
        });

        // The date row shows only while the time option is checked.
        selectedTimeLayout.setVisibility(View.INVISIBLE);
        selectedTimeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The fragment is the dialog's listener, whose prepareDateTimePicker and
                // onDoneButtonClick fill and read the picker.
                new DateTimePickerDialog().showDateTimePickerDialog(getHostActivity(), PriceAlertDealTicketFragment.this);
            }
        });
        // Option markets hide the expiry section, so the time option stays unchecked and requests
        // get the "until cancelled" expiry.
        goodUntilSection.setVisibility(Common.isOptionMarket(marketInfo) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Needs the views from prepareViews; callers run after onCreateView.
     */
    private void setDate(Date date) {
        this.goodUntilDate = date;
        selectedTimeTextView.setText(Common.formatDateTime(date, getActivity()));
    }

    @Override
    public void prepareDateTimePicker(DateTimePicker dateTimePicker) {
        // A reopened picker starts at the last picked date, otherwise at the picker's own default.
        if (goodUntilDate != null) dateTimePicker.setDate(goodUntilDate);
    }

    @Override
    public void onDoneButtonClick(DateTimePicker dateTimePicker) {
        // The picked date is taken as is, then the form is re-validated because a time expiry
        // needs a date.
        setDate(dateTimePicker.getDate());
        enableDisabledButtonsIfPossible();
    }

    @Override
    public void marketUpdated(StreamingPriceDTO bean) {
        // Updates for other markets, and any that arrive after the view is gone, are dropped.
        if (bean == null || bean.getMarketId() != marketInfo.getMarketId() || getView() == null) return;

        isMarketsAvailable = true;
        // The bid is shown as the sell price and the offer as the buy price, each coloured by its
        // own direction.
        selector.applyPriceColor(sellPriceTextViewWrapper, bean.getStatusSummary(), bean.getBidDirection(), 0, true);
        selector.applyPriceColor(buyPriceTextViewWrapper, bean.getStatusSummary(), bean.getOfferDirection(), 0, true);
        selector.applyMarketStatusStyle(holder, bean.getStatusSummary(), bean.getDirection());

        // Decimal places are parsed again for each update, from the same text as in
        // preparePriceEditText.
        int decimals = Integer.parseInt(marketInfo.getPriceDecimalPlaces());
        // Zoomed digits are used only for FX markets that are not option markets.
        sellPriceTextView.setUseZoom(Common.isFXMarket(marketInfo) && !Common.isOptionMarket(marketInfo));
        buyPriceTextView.setUseZoom(Common.isFXMarket(marketInfo) && !Common.isOptionMarket(marketInfo));
        Common.applyPriceToView(bean.getBid(), sellPriceTextView, decimals);
        Common.applyPriceToView(bean.getOffer(), buyPriceTextView, decimals);
        mSpreadTextView.setText(Common.calculateSpread(marketInfo, bean));
        // The first price for this market is what lets validation pass.
        enableDisabledButtonsIfPossible();
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> beans) {
        // The list form just feeds each price through the single-price path above.
        for (StreamingPriceDTO bean : beans) {
            marketUpdated(bean);
        }
    }

    private void enableDisabledButtonsIfPossible() {
        // validate() also updates the price error and the higher/lower label as a side effect.
        placeAlertButton.setEnabled(validate());
    }

    /**
     * Valid with a positive price that differs from the chosen side's current price, a streamed
     * price, and a picked date when the alert expires at a time.
     */
    private boolean validate() {
        // The text is re-read on each call, so alertPrice always matches what is typed.
        fetchPriceValue();
        if (!isValidPrice()) {
            return false;
        }
        // Example: time chosen but no date picked yet gives false, whatever the price.
        if (timeToggleButton.isChecked() && goodUntilDate == null) {
            return false;
        }
        // Returns true only when one side is checked, which the radio-pair listeners ensure.
        return toggleButtonSell.isChecked() || toggleButtonBuy.isChecked();
    }

    private void fetchPriceValue() {
        try {
            alertPrice = new BigDecimal(priceEditText.getText().toString());
        } catch (NumberFormatException e) {
            alertPrice = BigDecimal.ZERO;
        }
    }

    private boolean isValidPrice() {
        if (alertPrice.compareTo(BigDecimal.ZERO) > 0 && isMarketsAvailable) {
            // Compares against the text the chosen side shows at this moment. Trace: sell shows
            // 1.2300 and 1.2345 is typed, so the relation is positive, "higher than" shows and the
            // price is valid. An equal price gives the "≠" error. An empty shown price returns
            // false and leaves the error as it was.
            String priceStr = toggleButtonSell.isChecked() ? sellPriceTextView.getText() : buyPriceTextView.getText();
            if (!TextUtils.isEmpty(priceStr)) {
                int relation = alertPrice.compareTo(new BigDecimal(priceStr));
                if (relation != 0) {
                    priceEditText.setError(null, null);
                    alertPriceRelationTextView.setText(relation > 0 ? R.string.alert_higher_than : R.string.alert_lower_than);
                    alertPriceRelationTextView.setVisibility(View.VISIBLE);
                    return true;
                }
                priceEditText.setError("\u2260 " + alertPrice, errorDrawable);
                alertPriceRelationTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            // Zero, an unreadable price or no streamed price yet: the error shows only once the
            // field was touched.
            if (priceEditText.getTag() != null) {
                priceEditText.setError(">0", errorDrawable);
            }
            alertPriceRelationTextView.setVisibility(View.INVISIBLE);
        }
        return false;
    }

    /**
     * Direction 1 watches the offer, 2 the bid; criterion 1 means above that price, 2 below.
     */
    private void completeFillAlertRequest() {
        // A fresh request each time, so nothing carries over from an earlier alert.
        requestAlertBean = new SaveAlertRequestDTO();
        requestAlertBean.setMarketId(marketInfo.getMarketId());

        String priceStr;
        if (toggleButtonBuy.isChecked()) {
            requestAlertBean.setDirection(Common.DIRECTION_BUY_CODE);
            priceStr = buyPriceTextView.getText();
        } else {
            requestAlertBean.setDirection(Common.DIRECTION_SELL_CODE);
            priceStr = sellPriceTextView.getText();
        }
        // Criterion from the shown price of the chosen side. Example: buy shows 1.10 and the alert
        // is 1.12, so CRITERION_AT_OR_ABOVE; at 1.08 it is CRITERION_AT_OR_BELOW. Equality cannot
        // reach here because validation rejects it.
        requestAlertBean.setCriterion(alertPrice.compareTo(new BigDecimal(priceStr)) > 0 ? Common.CRITERION_AT_OR_ABOVE : Common.CRITERION_AT_OR_BELOW);
        requestAlertBean.setFillRate(alertPrice.doubleValue());
        // The alert is tied to the client account's email address held by Controller.
        requestAlertBean.setEmailAddress(Controller.getInstance().getClientAccountEmailAddress());

        // A picked time sends expiry 2 with the date in JSON form; otherwise expiry 1 with an
        // empty date.
        if (timeToggleButton.isChecked() && goodUntilDate != null) {
            requestAlertBean.setExpiry(2);
            requestAlertBean.setExpiryDate(Common.dateToJSONString(goodUntilDate));
        } else {
            requestAlertBean.setExpiry(1);
            requestAlertBean.setExpiryDate("");
        }
        // The notification method code comes from ActivityHelper for this context.
        requestAlertBean.setNotificationMethod(ActivityHelper.getPriceAlertNotificationMethodCode(getActivity()));

        localyticEvent = new MarketEventDto();
        localyticEvent.setSource(LocalyticsUtils.getScreenNameForLocalytics(getActivity()));
        // The direction code set above decides the "Buy" or "Sell" label.
        localyticEvent.setDirection(requestAlertBean.getDirection() == Common.DIRECTION_BUY_CODE ? "Buy" : "Sell");
        localyticEvent.setType(marketInfo.getName());
        localyticEvent.setGoodTill(cancelledToggleButton.isChecked() ? "Cancelled" : "Date/Time");
        localyticEvent.setMarketUnderlyingType(marketInfo.getMarketUnderlyingType());
    }

    private void placeAlert() {
        // Offline: the host flashes its connection state and nothing is sent.
        if (!Controller.getInstance().isConnected()) {
            getHostActivity().flashConnectionState();
            return;
        }
        // When the limit is reached the check returns true and placement stops.
        if (Controller.getInstance().checkIfAlertsLimitReached(getHostActivity(), false, R.string.alert_limit_reached_dialog_now_message)) {
            return;
        }
        // The price is refreshed just before the request is built. The processing dialog can be
        // dismissed by the user while the request runs.
        fetchPriceValue();
        dialog = new CustomAlertDialogBuilder(getHostActivity()).setLayout(R.layout.section_alert_dialog_without_buttons)
                .setTitle(R.string.processing_request)
                .setMessage(R.string.your_request_is_being_processed)
                .setCancelable(true)
                .show();
        completeFillAlertRequest();
        // The reply comes later through updateAlert(Integer), or as an error through
        // handleException.
        Controller.getInstance().requestNewAlert(requestAlertBean, this);
        // Started here and stopped in updateAlert, timing one placement.
        AppAnalyzer.start(AppAnalyzer.KEY_ALERT_PLACE);
    }

    /**
     * A negative alert id means the alert was not saved. After a saved alert the host is told.
     */
    @Override
    public void updateAlert(Integer alertId) {
        // A detached fragment drops the result.
        if (getActivity() == null) return;
        final boolean error = alertId.intValue() < 0;
        if (!error) {
            // The analytics event built with the request is tagged only for saved alerts.
            LocalyticsUtils.tagAlertCreatedEvent(localyticEvent, marketInfo.isDma());
        }
        new TradeDialogBuilder(getHostActivity()).setLayout(R.layout.section_alert_dialog_ok)
                .setDialogReason(error ? 1 : 0)
                .setTitle(error ? R.string.error : R.string.success)
                .setMessage(getString(error ? R.string.alert_transaction_failed : R.string.alert_place_success))
                .setCanceledOnTouchOutside(true)
                .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                    public void onClick(View view) {
                        onResultDialogClosed(error);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        onResultDialogClosed(error);
                    }
                })
                .show();
        // The processing dialog is closed once the result dialog is up.
        if (dialog != null) dialog.cancel();
        // Ends the timing started in placeAlert.
        AppAnalyzer.stop(AppAnalyzer.KEY_ALERT_PLACE);
    }

    /**
     * Both the OK button and cancelling the dialog end here: the form is re-validated and the host
     * is told only of a saved alert.
     */
    private void onResultDialogClosed(boolean error) {
        enableDisabledButtonsIfPossible();
        if (!error && alertPlaceListener != null) {
            alertPlaceListener.onAlertPlaced();
        }
    }

    @Override
    public void updateAlert(AlertDTO alert) {
    }

    @Override
    public void updateAlerts(AlertDTO[] priceAlerts) {
    }

    @Override
    public void onDeleteAlert(boolean success) {
    }

    @Override
    public Handler getHandler() {
        // The main-looper handler made when the fragment was created.
        return handler;
    }

    @Override
    public void onError(Throwable e) {
        // Errors go to the host activity only while the fragment is attached.
        if (getActivity() != null) getHostActivity().onError(e);
    }

    @Override
    public void handleException(ApiException exception, byte errorType) {
        // An API error closes the processing dialog before the host handles the exception.
        if (dialog != null && dialog.isShowing()) dialog.cancel();
        if (getActivity() != null) getHostActivity().handleException(exception, errorType);
    }

    @Override
    public void logIn(int level, String value) {
        // Forwarded to the host while attached, like the other callbacks here.
        if (getActivity() != null) getHostActivity().logIn(level, value);
    }

    @Override
    public void showLatencyWarning() {
        if (getActivity() != null) getHostActivity().showLatencyWarning();
    }
}
