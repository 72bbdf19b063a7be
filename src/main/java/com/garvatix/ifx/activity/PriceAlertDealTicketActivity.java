/*
 * Runs a screen for creating, editing or deleting a price alert on one market. buildLayout reads
 * the market and an optional existing alert from the intent, wires the widgets, and either fills
 * the form from that alert or defaults to buy. onResume subscribes to streaming prices and alert
 * callbacks, and onPause reverses this. Each price tick and each widget change runs
 * enableDisabledButtonsIfPossible, which checks the entered price against the live bid or offer.
 * placeAlert builds a SaveAlertRequestDTO and sends a create or update request;
 * updateAlert(Integer) and onDeleteAlert receive the results, replace the processing dialog with a
 * result dialog, and close the screen on success.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.MarketEventDto;
import com.garvatix.ciapi.core.dto.PriceAlertDTO;
import com.garvatix.ciapi.core.dto.SaveAlertRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.SimpleDigitsKeyListener;
import com.garvatix.ifx.dialogs.DateTimePickerDialog;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.PreLoginHelper;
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
 * Implements the listener interfaces so the controller can deliver price ticks and alert results,
 * and so the date picker dialog can call back for the expiry date.
 */
public class PriceAlertDealTicketActivity extends ThemeLanguageAwareActivity implements AlertsListListener, MarketStreamingListener,
                                                                                        DateTimePickerDialog.IPrepareDateTimeDialogListener,
                                                                                        PreLoginHelper.OnMarketInformationCheckedListener {

    /**
     * Only the expiry date is saved across recreation; the other fields are rebuilt from the
     * intent and the views.
     */
    private static final String STATE_KEY_GOOD_UNTIL_DATE = "goodUntilDate";

    private TextView instrumentNameTextView;
    private FlatPriceView sellPriceTextView;
    private FlatPriceView buyPriceTextView;
    /**
     * Wrappers around the two price views; they are the form that selector.applyPriceColor
     * accepts.
     */
    private ITextView sellPriceTextViewWrapper;
    private ITextView buyPriceTextViewWrapper;
    private TextViewEx mSpreadTextView;

    private ToggleButton toggleButtonBuy;
    private ToggleButton toggleButtonSell;

    /**
     * Cancelled and time act as a mutually exclusive pair; in requests they map to expiry codes 1
     * and 2.
     */
    private CompoundButton cancelledToggleButton;
    private CompoundButton timeToggleButton;

    private ApiMarketInformationDTO marketInfo;

    private EditText priceEditText;

    /**
     * Expiry date chosen in the picker or restored from state; it stays null until one is set, and
     * validate fails while the time toggle is checked and this is null.
     */
    private Date goodUntilDate;
    private TextView selectedTimeTextView;

    /**
     * Created in buildLayout for a new alert; in edit mode it is created lazily by
     * completeFillAlertRequest.
     */
    private SaveAlertRequestDTO requestAlertBean;

    private View buyBlister;
    private View sellBlister;
    private View selectedTimeLayout;

    private TradeDialogBuilder tradeDialog;

    // state indicators section
    private boolean isMarketsAvailable = false;

    // helper
    private PlaneMarketStatusSelector selector;
    private IconHolder holder;

    /**
     * Parsed from the price field by fetchPriceValue; it is zero when the text is not a number.
     */
    private BigDecimal alertPrice = BigDecimal.ZERO;

    private int valueDownColour;

    /**
     * Processing dialog for a pending request; result callbacks, handleException and connection
     * loss close it.
     */
    private AlertDialog dialog;

    private ClickButton placeAlertButton;
    private Button deleteAlertButton;

    /**
     * A non-null value puts the screen in edit mode.
     */
    private AlertDTO initialAlertBean;

    private TextView alertPriceRelationTextView;
    private MarketEventDto localyticEvent;
    private Drawable errorDrawable;

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_price_alert_deal_ticket);
        LocalyticsUtils.tagPageViewedEvent("Edit Price Alert");

        // Falls back to an empty DTO so later getMarketId and getName calls have an object to use.
        marketInfo = (ApiMarketInformationDTO) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.market_info");
        if (marketInfo == null) marketInfo = new ApiMarketInformationDTO();

        // Must run before the branch below, because that branch uses placeAlertButton,
        // deleteAlertButton and the toggles that this call assigns.
        prepareViews();

        // The alert extra selects edit mode: the button reads as update and delete becomes
        // visible.
        if (getIntent().hasExtra("com.garvatix.ifx.intent_extra.alert_bean")) {
            initialAlertBean = (AlertDTO) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.alert_bean");
            setText(placeAlertButton, R.string.alert_update);
            deleteAlertButton.setVisibility(View.VISIBLE);
        } else {
            requestAlertBean = new SaveAlertRequestDTO();
        }

        if (initialAlertBean != null) {
            fillOrderFields();
            setTitle(R.string.alert_screen_title_edit);
        } else {
            // Checking buy fires its change listener, which runs the first validation.
            toggleButtonBuy.setChecked(true);
            setTitle(R.string.alert_screen_title);
        }
    }

    @Override
    protected void prepareOptionsMenu(final Menu menu) {
        super.prepareOptionsMenu(menu);
        ActivityHelper.showMenuItem(R.id.menu_email, menu, getController().isSupportEmailSet());
    }

    protected boolean shouldClearQueueInOnPause() {
        return false;
    }

    public void onResume() {
        super.onResume();

        // Cleared so that a price from before the pause cannot validate the form until a fresh
        // tick arrives.
        isMarketsAvailable = false;

        getController().addMarketStreamingListener(this);
        getController().addAlertsListListener(this);

        // Asks for this market's cached streaming data and then turns streaming on, so
        // marketUpdated can fill the prices.
        getController().requestMarketStreamingCache(this, new int[] { marketInfo.getMarketId() });

        getController().streamMarket(marketInfo.getMarketId(), true);

        // Prices start in the themed colour read in prepareViews; marketUpdated later applies the
        // status colours.
        buyPriceTextView.setTextColor(valueDownColour);
        sellPriceTextView.setTextColor(valueDownColour);

        enableDisabledButtonsIfPossible();
        
        // The alert limit is checked only when creating, because editing does not add an alert.
        if (initialAlertBean == null) {
            Controller.getInstance().checkIfAlertsLimitReached(this, true, R.string.alert_limit_reached_dialog_now_message);
        }
        AppAnalyzer.stop(AppAnalyzer.KEY_ALERT_LOAD);

    }

    public void onPause() {
        super.onPause();

        // Undoes the subscriptions made in onResume so no ticks or alert results reach a paused
        // screen.
        getController().streamMarket(marketInfo.getMarketId(), false);
        getController().removeMarketStreamingListener(this);
        getController().removeAlertsListListener(this);

    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_KEY_GOOD_UNTIL_DATE, goodUntilDate);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Date goodUntilDate = (Date) savedInstanceState.getSerializable(STATE_KEY_GOOD_UNTIL_DATE);
        this.goodUntilDate = goodUntilDate;
        // setDate also updates the label; a null date leaves the label as it was.
        if (goodUntilDate != null) setDate(goodUntilDate);
    }

    @Override
    public void handleException(ApiException exception, byte errorType) {
        // Closes the processing dialog first so it does not stay on screen behind the base error
        // handling.
        if (dialog != null && dialog.isShowing()) dialog.cancel();

        // common handling
        super.handleException(exception, errorType);
    }

    // market streaming

    public void marketUpdated(StreamingPriceDTO bean) {
        // The listener may receive ticks for other markets, so only this market's ticks are used.
        if (bean == null) return;
        if (bean.getMarketId() != marketInfo.getMarketId()) return;

        isMarketsAvailable = true;

        instrumentNameTextView.setText(marketInfo.getName());

        selector.applyPriceColor(sellPriceTextViewWrapper, bean.getStatusSummary(), bean.getBidDirection(), 0, true);
        selector.applyPriceColor(buyPriceTextViewWrapper, bean.getStatusSummary(), bean.getOfferDirection(), 0, true);

        selector.applyMarketStatusStyle(holder, bean.getStatusSummary(), bean.getDirection());

        int decimals = Integer.parseInt(marketInfo.getPriceDecimalPlaces());
        // Zoomed price display is used only for FX markets that are not option markets.
        sellPriceTextView.setUseZoom(Common.isFXMarket(marketInfo) && !Common.isOptionMarket(marketInfo));
        buyPriceTextView.setUseZoom(Common.isFXMarket(marketInfo) && !Common.isOptionMarket(marketInfo));
        Common.applyPriceToView(bean.getBid(), sellPriceTextView, decimals);
        Common.applyPriceToView(bean.getOffer(), buyPriceTextView, decimals);
        mSpreadTextView.setText(Common.calculateSpread(marketInfo, bean));
        // Validation runs again because the comparison price changed; an entered 1.2000 can switch
        // from higher to lower when the offer moves from 1.1990 to 1.2010.
        enableDisabledButtonsIfPossible();
    }

    /**
     * Sends each element of the batch through the single-tick handler.
     */
    public void marketUpdated(List<StreamingPriceDTO> bean) {
        for (int i = 0; i < bean.size(); i++) {
            marketUpdated(bean.get(i));
        }
    }

    /**
     * No-op; this screen reacts to results through updateAlert(Integer) and onDeleteAlert instead.
     */
    public void updateAlert(AlertDTO alert) {
    }

    public void updateAlerts(AlertDTO[] priceAlerts) {
    }

    /**
     * Opens the picker at the current expiry date when one is set.
     */
    public void prepareDateTimePicker(DateTimePicker dateTimePicker) {
        if (goodUntilDate != null) dateTimePicker.setDate(goodUntilDate);
    }

    /**
     * Stores the picked date and validates again, since a date may be what was blocking the place
     * button.
     */
    public void onDoneButtonClick(DateTimePicker dateTimePicker) {
        setDate(dateTimePicker.getDate());
        enableDisabledButtonsIfPossible();
    }

    public void updateAlert(Integer alertId) {
        // A negative id means the request failed; for example, -1 gives the failure message, while
        // 42 gives the place or update success message depending on edit mode.
        final boolean error = alertId.intValue() < 0;

        Resources res = getResources();
        String dialogMessage;

        tradeDialog = new TradeDialogBuilder(this).setLayout(R.layout.section_alert_dialog_ok);

        if (error) {
            dialogMessage = res.getString(R.string.alert_transaction_failed);
            // Failure results use dialog reason 1 and success results use reason 0.
            tradeDialog.setDialogReason(1);
        } else {
            dialogMessage = this.initialAlertBean == null ? res.getString(R.string.alert_place_success) : res.getString(R.string.alert_update_success);
            tradeDialog.setDialogReason(0);
        }

        tradeDialog.setTitle(error ? R.string.error : R.string.success)
                .setMessage(dialogMessage)
                .setCanceledOnTouchOutside(true)
                .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                    public void onClick(View view) {
                        enableDisabledButtonsIfPossible();
                        if (!error) {
                            // After a new alert succeeds, the limit is checked again; when the
                            // check returns true, the screen stays open, otherwise it finishes.
                            if (initialAlertBean == null && Controller.getInstance().checkIfAlertsLimitReached(
                                    PriceAlertDealTicketActivity.this,
                                    true,
                                    R.string.alert_limit_reached_dialog_now_message)) 
                                return;
                            finish();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling, for example by touching outside, does the same as the OK button,
                    // so every way of dismissing the dialog gives the same result.
                    public void onCancel(DialogInterface dialog) {
                        enableDisabledButtonsIfPossible();
                        if (!error) {
                            if (initialAlertBean == null && Controller.getInstance().checkIfAlertsLimitReached(
                                    PriceAlertDealTicketActivity.this,
                                    true,
                                    R.string.alert_limit_reached_dialog_now_message)) 
                                return;
                            finish();
                        }
                    }
                });
        tradeDialog.show();
        // The processing dialog is closed only after the result dialog is shown.
        dialog.cancel();
        AppAnalyzer.stop(AppAnalyzer.KEY_ALERT_PLACE);
    }

    @Override
    public void onDeleteAlert(boolean success) {
        final boolean error = !success;
        String dialogMessage;

        tradeDialog = new TradeDialogBuilder(PriceAlertDealTicketActivity.this).setLayout(R.layout.section_alert_dialog_ok);

        if (error) {
            dialogMessage = getResources().getString(R.string.alert_delete_failed);
            tradeDialog.setDialogReason(1);
        } else {
            dialogMessage = getResources().getString(R.string.alert_delete_success);
            tradeDialog.setDialogReason(0);
        }
        tradeDialog.setTitle(error ? R.string.error : R.string.success)
                .setMessage(dialogMessage)
                .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                    public void onClick(View view) {
                        // Only a successful delete closes the screen; after a failure the user
                        // stays on the form and can try again.
                        if (!error) {
                            finish();
                        }
                    }
                })
                .show();
        dialog.cancel();
        AppAnalyzer.stop(AppAnalyzer.KEY_ALERT_DELETE);
    }

    @Override
    public void priceAlertUpdated(PriceAlertDTO priceAlert) {
        if (priceAlert == null) return;
        // Updates to the alert being edited here are not passed to the base handling.
        if (this.initialAlertBean != null && initialAlertBean.getAlertId() == priceAlert.getAlertId()) return;
        super.priceAlertUpdated(priceAlert);
    }

    @Override
    public void connectionStatusChanged(byte oldStatus, byte newStatus) {
        // Any status other than logged in closes the processing dialog before the base class
        // handles the change.
        if (this.dialog != null && newStatus != CommonController.STATE_CONNECTION_LOGGED_IN) {
            dialog.dismiss();
        }
        super.connectionStatusChanged(oldStatus, newStatus);
    }

    /**
     * Prepare views
     */
    private void prepareViews() {
        errorDrawable = Common.getErrorDrawable(this);
        // Reads a themed colour, with black as the default; the TypedArray is recycled straight
        // after.
        TypedArray ta = obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        valueDownColour = ta.getColor(32, Color.BLACK);
        ta.recycle();

        selector = new PlaneMarketStatusSelector(this);
        holder = new IconHolder((ImageView) findViewById(R.id.market_status));
        instrumentNameTextView = (TextView) findViewById(R.id.InstrumentNameTextView);
        sellPriceTextView = (FlatPriceView) findViewById(R.id.SellPriceTextView);
        buyPriceTextView = (FlatPriceView) findViewById(R.id.BuyPriceTextView);
        mSpreadTextView = (TextViewEx)findViewById(R.id.market_spread);
        sellPriceTextViewWrapper = new FlatPriceViewWrapper(sellPriceTextView);
        buyPriceTextViewWrapper = new FlatPriceViewWrapper(buyPriceTextView);

        prepareToggleCellButtons();

        buyBlister = findViewById(R.id.buyBlister);
        sellBlister = findViewById(R.id.sellBlister);

        // The blister views start hidden; the disabled-click handler animates them when no
        // direction is chosen.
        ActivityHelper.hideBlisterViews(sellBlister, buyBlister);

        alertPriceRelationTextView = (TextView) findViewById(R.id.alertPriceRelationTextView);
        preparePriceEditText();

        prepareGoodUntilSection();

        placeAlertButton = (ClickButton) findViewById(R.id.placeAlertButton);
        placeAlertButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // In prelogin mode a login prompt is shown instead of sending a request.
                if (Controller.getInstance().isPreloginMode()) {
                    ActivityHelper.showLoginPrompt(PriceAlertDealTicketActivity.this, R.string.login_prompt_place_alerts);
                    return;
                }

                placeAlert();
            }
        });
        // Runs when the user taps the button while it is disabled, so the user can see why it is
        // disabled.
        placeAlertButton.setOnDisabledClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!toggleButtonBuy.isChecked() && !toggleButtonSell.isChecked())
                    ActivityHelper.startBlisterAnimation(PriceAlertDealTicketActivity.this, sellBlister, buyBlister);
                // Tagging the field marks it as touched, so isValidPrice shows its error text even
                // if the field never lost focus.
                priceEditText.setTag(Boolean.valueOf(true));
                validate();
            }
        });

        deleteAlertButton = (Button) findViewById(R.id.deleteAlertButton);
        deleteAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is shown only in edit mode, where initialAlertBean is set.
                deleteAlert(initialAlertBean.getAlertId());
            }
        });
    }

    private void fillOrderFields() {
        if (this.initialAlertBean != null) {
            // Setting the text fires afterTextChanged, which validates with the stored price.
            Common.setText(priceEditText, Common.decimalFormat(initialAlertBean.getFillRate()));
            if (this.initialAlertBean.getDirection() == Common.DIRECTION_BUY_CODE) {
                toggleButtonBuy.setChecked(true);
            } else if (this.initialAlertBean.getDirection() == Common.DIRECTION_SELL_CODE) {
                toggleButtonSell.setChecked(true);
            }
        }

        // Expiry 1 checks cancelled; expiry 2 checks time and restores the date. Any other value
        // keeps cancelled checked, the default set in prepareGoodUntilSection.
        switch (initialAlertBean.getExpiry()) {
            case 1:
                cancelledToggleButton.setChecked(true);
                break;
            case 2:
                timeToggleButton.setChecked(true);
                if (initialAlertBean.getExpiryDate() != null) {
                    setDate(initialAlertBean.getExpiryDate());
                }
                break;
        }
    }

    /**
     * Prepare toggle cell buttons
     */
    private void prepareToggleCellButtons() {
        toggleButtonBuy = (ToggleButton) findViewById(R.id.RadioButtonBuy);
        toggleButtonSell = (ToggleButton) findViewById(R.id.RadioButtonSell);

        // Buy and sell act as a radio pair: checking one unchecks the other, and unchecking the
        // only checked one checks it again, so a tap cannot leave both unchecked.
        toggleButtonBuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toggleButtonSell.setChecked(false);
                } else {
                    if (!isChecked && !toggleButtonSell.isChecked()) toggleButtonBuy.setChecked(true);
                }

                enableDisabledButtonsIfPossible();
            }
        });
        toggleButtonSell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toggleButtonBuy.setChecked(false);
                } else {
                    if (!isChecked && !toggleButtonBuy.isChecked()) toggleButtonSell.setChecked(true);
                }

                enableDisabledButtonsIfPossible();
            }
        });
    }

    /**
     * Prepare Good Until ... part of the form
     */
    private void prepareGoodUntilSection() {
        View goodUntilSection = findViewById(R.id.goodUntilSection);
        CompoundButton dayEndToggleButton = (CompoundButton) findViewById(R.id.DayEndRadioButton);
        // The day-end option is shown but cannot be selected.
        dayEndToggleButton.setEnabled(false);

        cancelledToggleButton = (CompoundButton) findViewById(R.id.CancelledRadioButton);
        timeToggleButton = (CompoundButton) findViewById(R.id.TimeRadioButton);

        selectedTimeTextView = (TextView) findViewById(R.id.SelectedTimeTextView);
        selectedTimeLayout = findViewById(R.id.SelectedTimeLayout);

        // Cancelled is checked before the listeners are attached, so no listener runs for this
        // default.
        cancelledToggleButton.setChecked(true);

        cancelledToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    timeToggleButton.setChecked(false);
                    selectedTimeLayout.setVisibility(View.INVISIBLE);
                } else {
                    // Unchecking cancelled while time is unchecked checks cancelled again; the
                    // nested call runs validation, so this call returns early.
                    if (!timeToggleButton.isChecked()) {
                        cancelledToggleButton.setChecked(true);
                        return;
                    }
                }

                enableDisabledButtonsIfPossible();
            }
        });

        timeToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    cancelledToggleButton.setChecked(false);
                    selectedTimeLayout.setVisibility(View.VISIBLE);
                } else {
                    if (!cancelledToggleButton.isChecked()) {
                        timeToggleButton.setChecked(true);
                        return;
                    }
                }

                enableDisabledButtonsIfPossible();
            }
        });

        // The date row stays hidden until the time option is chosen.
        selectedTimeLayout.setVisibility(View.INVISIBLE);
        selectedTimeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog();
                dateTimePickerDialog.showDateTimePickerDialog(PriceAlertDealTicketActivity.this, PriceAlertDealTicketActivity.this);
            }
        });


        // Option markets hide the whole expiry section, but the toggles keep their values and
        // completeFillAlertRequest still reads them.
        goodUntilSection.setVisibility(Common.isOptionMarket(marketInfo) ? View.INVISIBLE : View.VISIBLE);
    }

    private void setDate(Date date) {
        this.goodUntilDate = date;
        // Stores the date that validate, isAlertAmended and the request use, and shows it
        // formatted for this context.
        selectedTimeTextView.setText(Common.formatDateTime(date, this));
    }

    private void preparePriceEditText() {
        priceEditText = (EditText) findViewById(R.id.priceEditText);

        priceEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                enableDisabledButtonsIfPossible();
            }
        });

        priceEditText.setKeyListener(new SimpleDigitsKeyListener(false, true));

        // Limits the typed decimals to the market's precision; if that precision is not numeric,
        // no filter is applied.
        try {
            int priceDecimals = Integer.parseInt(marketInfo.getPriceDecimalPlaces());
            Common.setPriceFilters(priceEditText, priceDecimals);
        } catch (NumberFormatException e) {
        }

        priceEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus marks the field as touched and validates it, so the error shows
                // only after the user leaves the field.
                if (!hasFocus) {
                    if (v.equals(priceEditText)) {
                        priceEditText.setTag(Boolean.valueOf(true));
                        validate();
                    }
                }
            }
        });
    }

    /**
     * Enable disabled buttons if possible
     */
    private void enableDisabledButtonsIfPossible() {
        // The button is enabled only when the form is valid and the alert is new or differs from
        // the stored one.
        if (validate()) {
            if (isAlertAmended()) placeAlertButton.setEnabled(true);
            else placeAlertButton.setEnabled(false);
        } else {
            placeAlertButton.setEnabled(false);
        }
    }

    private boolean validate() {
        // The current text is parsed first so every check below uses it.
        fetchPriceValue();
        if (!isValidPrice()) {
            return false;
        }

        if (timeToggleButton.isChecked()) {
            if (this.goodUntilDate == null) return false;
        }

        // A direction must be chosen; the toggle listeners make sure one is checked after
        // buildLayout.
        return marketInfo != null && (toggleButtonSell.isChecked() || toggleButtonBuy.isChecked());
    }

    private void fetchPriceValue() {
        try {
            // Text such as "", "." or "abc" throws NumberFormatException and gives zero, which
            // isValidPrice then rejects.
            alertPrice = new BigDecimal(priceEditText.getText().toString());
        } catch (NumberFormatException e) {
            alertPrice = BigDecimal.ZERO;
        }
    }

    private boolean isValidPrice() {
        // Compares the entered price with the live offer when buy is checked, otherwise with the
        // bid. For example, with an offer of 1.2345, an entry of 1.3000 shows the higher label and
        // is valid, while 1.2345 sets an error and is invalid.
        if (alertPrice.compareTo(BigDecimal.ZERO) > 0 && isMarketsAvailable) {
            String priceStr = null;
            if (toggleButtonSell.isChecked()) priceStr = sellPriceTextView.getText();
            if (toggleButtonBuy.isChecked()) priceStr = buyPriceTextView.getText();
            // An empty live price gives false without showing any error.
            if (!TextUtils.isEmpty(priceStr)) {
                BigDecimal price = new BigDecimal(priceStr);
                if (alertPrice.doubleValue() > price.doubleValue()) {
                    priceEditText.setError(null, null);
                    alertPriceRelationTextView.setText(R.string.alert_higher_than);
                    alertPriceRelationTextView.setVisibility(View.VISIBLE);
                    return true;
                } else if (alertPrice.doubleValue() < price.doubleValue()) {
                    priceEditText.setError(null, null);
                    alertPriceRelationTextView.setText(R.string.alert_lower_than);
                    alertPriceRelationTextView.setVisibility(View.VISIBLE);
                    return true;
                } else {
                    priceEditText.setError("\u2260 " + alertPrice, errorDrawable);
                    alertPriceRelationTextView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // A null tag means the user has not yet left the field or tapped the disabled button,
            // so no error is shown yet.
            if (priceEditText.getTag() != null) {
                priceEditText.setError(">0", errorDrawable);
            }
            alertPriceRelationTextView.setVisibility(View.INVISIBLE);
        }
        return false;
    }
    
    private boolean isAlertAmended() {
        // A new alert always counts as changed.
        if (initialAlertBean == null){ 
            return true;
        }
        
        // Fill rates are compared with a tolerance of 0.00001: 1.23450 against 1.234504 counts as
        // unchanged, but 1.2345 against 1.2346 counts as changed.
        if (Math.abs(alertPrice.doubleValue()-initialAlertBean.getFillRate()) > 0.00001){
            return true;
        }
        
        if ((toggleButtonBuy.isChecked() && initialAlertBean.getDirection() != Common.DIRECTION_BUY_CODE) ||
            (toggleButtonSell.isChecked() && initialAlertBean.getDirection() != Common.DIRECTION_SELL_CODE)){
            return true;
        }
        
        // An alert stored with expiry 1 is changed when cancelled is no longer checked.
        if (1 == initialAlertBean.getExpiry() && !cancelledToggleButton.isChecked()){
            return true;
        }
        
        if (2 == initialAlertBean.getExpiry()){
            // An alert stored with expiry 2 is changed unless time is still checked and the date
            // matches to the millisecond.
            if (!(timeToggleButton.isChecked() && initialAlertBean.getExpiryDate() != null && initialAlertBean.getExpiryDate().getTime() == goodUntilDate.getTime())){
                return true;
            }
        }
        
        return false;
    }

    /**
     * Complete all alert request fields
     */
    private void completeFillAlertRequest() {
        // In edit mode no bean was made in buildLayout, so it is created here on first use.
        if (requestAlertBean == null) {
            requestAlertBean = new SaveAlertRequestDTO();
        }

        requestAlertBean.setMarketId(marketInfo.getMarketId());

        String priceStr = "";

        // The direction and the live price come from the checked toggle; sell is read last, so it
        // would win if both were checked.
        if (toggleButtonBuy.isChecked()) {
            requestAlertBean.setDirection(Common.DIRECTION_BUY_CODE);
            priceStr = buyPriceTextView.getText();
        }
        if (toggleButtonSell.isChecked()) {
            requestAlertBean.setDirection(Common.DIRECTION_SELL_CODE);
            priceStr = sellPriceTextView.getText();
        }

        BigDecimal price = new BigDecimal(priceStr);

        // A price above the live one sets at-or-above, and one below it sets at-or-below; an equal
        // price sets no criterion.
        if (alertPrice.doubleValue() > price.doubleValue()) {
            requestAlertBean.setCriterion(Common.CRITERION_AT_OR_ABOVE);
        } else if (alertPrice.doubleValue() < price.doubleValue()) {
            requestAlertBean.setCriterion(Common.CRITERION_AT_OR_BELOW);
        }

        // The fill rate is set only for a positive price.
        if (alertPrice.compareTo(BigDecimal.ZERO) > 0) requestAlertBean.setFillRate(alertPrice.doubleValue());

        requestAlertBean.setEmailAddress(getController().getClientAccountEmailAddress());

        // Cancelled sends expiry 1 with an empty date; time with a date sends expiry 2 and the
        // date as a JSON string.
        if (cancelledToggleButton.isChecked()) {
            requestAlertBean.setExpiry(1);
            requestAlertBean.setExpiryDate("");
        }
        if (timeToggleButton.isChecked() && this.goodUntilDate != null) {
            requestAlertBean.setExpiry(2);
            requestAlertBean.setExpiryDate(Common.dateToJSONString(this.goodUntilDate));
        }

        requestAlertBean.setNotificationMethod(ActivityHelper.getPriceAlertNotificationMethodCode(this));

        // Builds an analytics event that describes this request: its direction, market name,
        // expiry kind and underlying type.
        localyticEvent = new MarketEventDto();
        localyticEvent.setSource(LocalyticsUtils.getScreenNameForLocalytics(this));
        localyticEvent.setDirection(requestAlertBean.getDirection() == Common.DIRECTION_BUY_CODE ? "Buy" : "Sell");
        localyticEvent.setType(marketInfo.getName());
        localyticEvent.setGoodTill(cancelledToggleButton.isChecked()?"Cancelled":"Date/Time");
        localyticEvent.setMarketUnderlyingType(marketInfo.getMarketUnderlyingType());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets a shown result dialog refresh itself after a configuration change.
        if (tradeDialog != null) {
            tradeDialog.refresh();
        }
    }

    private void placeAlert() {
        // Without a connection, only the connection state is flashed; no dialog is shown and no
        // request is sent.
        if (!getController().isConnected()) {
            flashConnectionState();
            return;
        }

        // Validates and parses again so the request uses the latest text.
        enableDisabledButtonsIfPossible();
        fetchPriceValue();

        // Stored in dialog so the result callbacks, handleException and connectionStatusChanged
        // can close it.
        dialog = new CustomAlertDialogBuilder(this).setLayout(R.layout.section_alert_dialog_without_buttons)
                .setTitle(R.string.processing_request)
                .setMessage(R.string.your_request_is_being_processed)
                .setCancelable(true)
                .show();

        completeFillAlertRequest();

        // Edit mode copies the alert id and sends an update; otherwise a new alert is created.
        // Both results come back through updateAlert(Integer).
        if (this.initialAlertBean != null) {
            requestAlertBean.setAlertId(initialAlertBean.getAlertId());
            getController().requestUpdateAlert(requestAlertBean, PriceAlertDealTicketActivity.this);
        } else {
            getController().requestNewAlert(requestAlertBean, PriceAlertDealTicketActivity.this);
        }
        AppAnalyzer.start(AppAnalyzer.KEY_ALERT_PLACE);
    }

    public void deleteAlert(int alertId) {
        // Shows the processing dialog and sends the delete; the result comes back through
        // onDeleteAlert.
        dialog = new CustomAlertDialogBuilder(this).setLayout(R.layout.section_alert_dialog_without_buttons)
                .setTitle(R.string.processing_request)
                .setMessage(R.string.your_request_is_being_processed)
                .setCancelable(true)
                .show();
        getController().requestDeleteAlert(alertId, PriceAlertDealTicketActivity.this);
        AppAnalyzer.start(AppAnalyzer.KEY_ALERT_DELETE);
    }

    public void setMarketInformation(ApiMarketInformationDTO marketInfo) {
        // Replaces the market used by later ticks and requests; views already on screen are not
        // rebuilt here.
        this.marketInfo = marketInfo;
    }

    public int getMarketId() {
        return this.marketInfo.getMarketId();
    }
}
