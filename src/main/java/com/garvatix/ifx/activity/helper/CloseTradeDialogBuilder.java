package com.garvatix.ifx.activity.helper;

import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.KnockoutUtil;
import com.garvatix.ifx.view.ClickButton;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.ifx.view.ValuePickerWidget;

import java.math.BigDecimal;

/**
 * Close dialog of the position screen: current prices, the quantity to close, the P&L and, in
 * quote mode, the countdown of the dealer's quote. The window is as tall as the screen below the
 * action bar; the screen passes that height and updates it after a layout change.
 */
public class CloseTradeDialogBuilder extends BaseAnimatedAlertDialogBuilder {

    /**
     * Told when the dialog has been laid out again, e.g. after a rotation, so the screen can pass
     * the new height.
     */
    public interface CloseTradeDialogListener {
        void onDialogLayoutRefreshed();
    }

    private final ThemeLanguageAwareActivity context;
    private final boolean quoteMode;
    private final boolean nfaCloseTargetEnabled;
    private int dialogHeight;

    private final int textNormalColor;
    private final int textSelectedColor;

    private CloseTradeDialogListener closeTradeDialogListener;

    private ImageView statusIcon;
    private FlatPriceView sellPriceTextView;
    private FlatPriceView buyPriceTextView;
    private TextView spreadTextView;
    private ValuePickerWidget quantityPicker;
    private TextView pnlTextView;
    private View quoteSection;
    private TextView quoteExpiresTextView;
    private ProgressBar quoteProgress;
    private Button cancelButton;
    private ClickButton closeButton;

    /**
     * @param height                height of the dialog window in pixels
     * @param quoteMode             whether the dialog accepts a dealer's quote rather than closing at
     *                              the market price
     * @param nfaCloseTargetEnabled whether only the whole position may be closed (NFA target close)
     */
    public CloseTradeDialogBuilder(ThemeLanguageAwareActivity context, int height, boolean quoteMode,
                                   boolean nfaCloseTargetEnabled) {
        super(context, R.style.AnimatedDialogTheme);
        this.context = context;
        this.dialogHeight = height;
        this.quoteMode = quoteMode;
        this.nfaCloseTargetEnabled = nfaCloseTargetEnabled;

        // Colours of the price that is not and the one that is the closing side, white if the
        // theme lacks them.
        TypedArray typedArray = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        textNormalColor = typedArray.getColor(26, Color.WHITE);
        textSelectedColor = typedArray.getColor(28, Color.WHITE);
        typedArray.recycle();

        setLayout(R.layout.section_close_trade_dialog);
        setTitle(quoteMode ? R.string.accept_quote : R.string.close_trade);
    }

    @Override
    public BaseAnimatedAlertDialogBuilder setView(View view) {
        statusIcon = (ImageView) view.findViewById(R.id.close_trade_status_icon);
        sellPriceTextView = (FlatPriceView) view.findViewById(R.id.SellPriceTextView);
        buyPriceTextView = (FlatPriceView) view.findViewById(R.id.BuyPriceTextView);
        spreadTextView = (TextView) view.findViewById(R.id.spread_text_view);
        quantityPicker = (ValuePickerWidget) view.findViewById(R.id.close_trade_quantity_picker);
        pnlTextView = (TextView) view.findViewById(R.id.close_trade_pnl);
        quoteSection = view.findViewById(R.id.close_trade_quote_section);
        quoteExpiresTextView = (TextView) view.findViewById(R.id.close_trade_quote_expires_time);
        quoteProgress = (ProgressBar) view.findViewById(R.id.close_trade_quote_progress);
        closeButton = (ClickButton) view.findViewById(com.dralevan.investforex.R.id.dialogButtonOk);

        cancelButton = (Button) view.findViewById(R.id.CancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // A quote is accepted for the quantity it was given for.
        if (quoteMode) {
            quantityPicker.setEnabled(false);
        }
        return super.setView(view);
    }

    @Override
    public AlertDialog show() {
        dialog = super.show();
        applyDialogHeight();
        return dialog;
    }

    /**
     * Resizes the window and lets the screen know, so it can pass the height of the new layout.
     */
    @Override
    public void refresh() {
        super.refresh();
        applyDialogHeight();
        if (closeTradeDialogListener != null) {
            closeTradeDialogListener.onDialogLayoutRefreshed();
        }
    }

    public void updateDialogHeight(int height) {
        dialogHeight = height;
        applyDialogHeight();
    }

    private void applyDialogHeight() {
        if (dialog == null || dialog.getWindow() == null || dialogHeight <= 0) {
            return;
        }
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.height = dialogHeight;
        window.setAttributes(params);
    }

    /**
     * Public so the screen can wire the close button; a click runs the listener and then
     * dismisses the dialog.
     */
    @Override
    public void setButton(int id, View.OnClickListener listener, String customText) {
        super.setButton(id, listener, customText);
    }

    public void setCloseTradeDialogListener(CloseTradeDialogListener listener) {
        closeTradeDialogListener = listener;
    }

    public void setQuantityChangeListener(TextWatcher quantityChangeListener) {
        quantityPicker.getEditText().addTextChangedListener(quantityChangeListener);
    }

    /**
     * The position's quantity is both the starting and the largest value; with NFA target close
     * only the whole position can be closed.
     */
    public void setQuantity(BigDecimal quantity, BigDecimal min, BigDecimal step) {
        quantityPicker.setMin(min);
        quantityPicker.setMax(quantity);
        quantityPicker.setIncrementStep(step);
        quantityPicker.setInitValue(quantity);
        if (nfaCloseTargetEnabled) {
            quantityPicker.setEnabled(false);
        }
    }

    /**
     * A buy position closes at the sell price and a sell position at the buy price; the closing
     * side is highlighted.
     */
    public void setDirection(String direction, ApiMarketInformationDTO info) {
        Common.setQuantityFilters(quantityPicker.getEditText(), info);
        boolean closesAtSell = "buy".equalsIgnoreCase(direction);
        sellPriceTextView.setTextColor(closesAtSell ? textSelectedColor : textNormalColor);
        buyPriceTextView.setTextColor(closesAtSell ? textNormalColor : textSelectedColor);
    }

    /**
     * Knockout prices are shown as knockout prices, with one decimal place. The closing side
     * takes the colour of the price direction.
     */
    public void updatePrice(StreamingPriceDTO bean, Double koLevel, int decimalPlaces, int marketStatusIconId,
                            int currentPriceColor, String direction, ApiMarketInformationDTO info) {
        if (bean == null) {
            return;
        }
        double bid = bean.getBid();
        double offer = bean.getOffer();
        if (info.isKnockout()) {
            bid = KnockoutUtil.INSTANCE.calculateKnockoutPrice(bid, koLevel, info);
            offer = KnockoutUtil.INSTANCE.calculateKnockoutPrice(offer, koLevel, info);
            decimalPlaces = 1;
        }
        Common.applyPriceToView(bid, sellPriceTextView, decimalPlaces);
        Common.applyPriceToView(offer, buyPriceTextView, decimalPlaces);
        spreadTextView.setText(Common.calculateSpread(info, bean));
        statusIcon.setImageResource(marketStatusIconId);

        if ("buy".equalsIgnoreCase(direction)) {
            sellPriceTextView.setTextColor(currentPriceColor);
        } else {
            buyPriceTextView.setTextColor(currentPriceColor);
        }
    }

    /**
     * Coloured by sign as on the dashboard: loss index 0, zero index 1, profit index 2.
     */
    public void updatePnL(Common.PnLInfo pnlInfo) {
        if (pnlInfo == null || pnlInfo.Empty) {
            pnlTextView.setText(R.string.not_available);
            return;
        }
        pnlTextView.setText(Common.formatMoneyWithCurrencyCode(pnlInfo.PnlCurrency, pnlInfo.PnL));
        TypedArray typedArray = context.obtainStyledAttributes(R.styleable.DashboardAttrs);
        int index = pnlInfo.PnL > 0.00001 ? 2 : (pnlInfo.PnL < -0.00001 ? 0 : 1);
        pnlTextView.setTextColor(typedArray.getColor(index, Color.rgb(55, 55, 55)));
        typedArray.recycle();
    }

    /**
     * In quote mode shows the countdown, starting from the market's default quote length until
     * the first tick arrives.
     */
    public void setQuotes(ApiMarketInformationDTO info) {
        if (!quoteMode) {
            quoteSection.setVisibility(View.GONE);
            return;
        }
        quoteSection.setVisibility(View.VISIBLE);
        try {
            int quoteLength = Integer.parseInt(info.getDefaultQuoteLength()) * 1000;
            setProgress(quoteLength, quoteLength);
        } catch (NumberFormatException e) {
            quoteExpiresTextView.setText(null);
        }
    }

    /**
     * @param progress ms left to accept the quote
     * @param amount   ms the quote was given for
     */
    public void setProgress(int progress, int amount) {
        quoteProgress.setMax(amount);
        quoteProgress.setProgress(progress);
        quoteExpiresTextView.setText(Common.getQuoteExpiresTime(progress));
    }

    public boolean isQuoteMode() {
        return quoteMode;
    }

    public void setCancelButtonEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
    }

    public void setCloseBuySellButtonEnabled(boolean enabled) {
        closeButton.setEnabled(enabled);
    }
}
