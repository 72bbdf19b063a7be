/*
 * Edits the stop or limit orders attached to one trade, with one row per order, and turns them
 * back into order DTOs. Each row is an SLOrderViewHolder that binds an ApiStopLimitOrderDTO to a
 * quantity picker and a price picker and, in a stop editor, to three stop-type toggles of which
 * one is checked at a time. Text and toggle listeners write straight into the row's DTO, then call
 * validate() and onSLValuesChanged(). validate() checks every row against the target price and the
 * total quantity, and recomputes the stop and limit threshold prices that later price editors use
 * as bounds. setOrders sorts incoming if-done orders and rebuilds the rows through initOrders, and
 * getOrders copies the rows back out and appends removed placed orders with zero quantity.
 */
package com.garvatix.ifx.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.OrderMinDistanceHelper;
import com.garvatix.ifx.activity.helper.PriceInTicks;
import com.garvatix.ifx.activity.helper.TradeValidator;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.google.android.material.snackbar.Snackbar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fields used here but not declared here, such as mInfo, mQuantity, mDirection, mTargetPrice,
 * mDecimalPlaces, mQuoteMode, mIsValidationForced and mIsValid, are inherited from BaseSLEditor.
 */
public class AdvancedSLEditor extends BaseSLEditor {

    /**
     * Bundle keys for onSaveInstanceState; the class-name prefix keeps them apart from any other
     * keys the superclass puts in the same Bundle.
     */
    protected final String STATE_ORDER_TYPE = "AdvancedSLEditor_order_type";
    protected final String STATE_ORDERS = "AdvancedSLEditor_orders";
    protected final String STATE_DELETED_ORDERS = "AdvancedSLEditor_deleted_orders";
    protected final String STATE_INITIAL_QUANTITIES = "AdvancedSLEditor_initial_quantities";
    protected final String STATE_STOP_THRESHOLD =  "AdvancedSLEditor_stop_threshold";
    protected final String STATE_LIMIT_THRESHOLD = "AdvancedSLEditor_limit_threshold";
    protected final String STATE_GUARANTEED_DISABLED = "AdvancedSLEditor_guaranteed_disabled";

    /**
     * One editor row. It owns the views of one inflated row layout and the DTO they edit. Rows are
     * added to a LinearLayout by hand rather than through a RecyclerView adapter.
     */
    private class SLOrderViewHolder extends RecyclerView.ViewHolder {

        /**
         * The DTO this row edits. Listeners write into it in place, so validate() and getOrders
         * always see the current values; bindItem replaces it.
         */
        ApiStopLimitOrderDTO lastOrder;

        private View mView;

        private TextView orderEst;
        private ValuePickerWidget quantityEditLayout;
        private ValuePickerWidget priceEditLayout;
        private ToggleButtonEx stopTypeNormal;
        private ToggleButtonEx stopTypeGuaranteed;
        private ToggleButtonEx stopTypeTrailing;

        private View trailingInfoSection;
        private ImageView trailingInfo;

        private EditText quantityEditText;
        private EditText priceEditText;


        /**
         * Raised while code itself changes text or toggles, so the listeners, which would
         * otherwise write back into lastOrder and revalidate, return early. Each handler and
         * bindItem that sets it to true resets it to false before leaving.
         */
        private boolean onBind = false;

        /**
         * orderType chooses the quantity label and the first price bounds; later switches between
         * stop types use the outer mOrderType instead.
         */
        public SLOrderViewHolder(final View itemView, final ApiStopLimitOrderDTO order, final int orderType) {
            super(itemView);
            mView = itemView;
            this.lastOrder = order;
            trailingInfoSection = itemView.findViewById(R.id.StopTypeInfoSection);
            trailingInfo = itemView.findViewById(R.id.stopTypeInfoButton);
            orderEst = itemView.findViewById(R.id.order_est);
            quantityEditLayout = itemView.findViewById(R.id.input_layout_quantity_edit);
            quantityEditLayout.prohibitIncrementNullValue();
            // Quantity bounds: at least the market's low quantity threshold, at most the editor's
            // total quantity mQuantity, stepping by an amount derived from that threshold.
            quantityEditLayout.setMin(Common.formatQuantityLowThresholdPure(mInfo));
            quantityEditLayout.setMax(new BigDecimal(mQuantity));
            quantityEditLayout.setDecimalPlaces(mDecimalPlaces);
            quantityEditLayout.setIncrementStep(Common.calculateQuantityIncrementStep(Common.formatQuantityLowThresholdPure(mInfo)));
            quantityEditLayout.setInitValue(new BigDecimal(initialQuantity));

            // Before a step from an empty or default value, the picker is seeded with
            // initialQuantity, so the first increment starts from the quantity computed for the
            // first row.
            quantityEditLayout.onPreValueChange(new ValuePickerWidget.PreChangeListener() {
                @Override
                public void onValueChange(ValuePickerWidget fpw, BigDecimal value, int Action) {
                    if (value == null || value.compareTo(ValuePickerWidget.DEFAULT_VALUE) == 0) {
                        fpw.setInitValue(new BigDecimal(initialQuantity));
                    }
                }
            });

            priceEditLayout = itemView.findViewById(R.id.input_layout_price_edit);
            initPriceEditorForNormalType(priceEditLayout,orderType);

            quantityEditText = quantityEditLayout.getEditText();
            priceEditText = priceEditLayout.getEditText();
            stopTypeNormal = itemView.findViewById(R.id.StopOrderNormal);
            stopTypeGuaranteed = itemView.findViewById(R.id.StopOrderGuaranteed);
            stopTypeTrailing = itemView.findViewById(R.id.StopOrderTrailing);


            // Quantity is editable only when neither associated orders nor an MT4 account apply;
            // in those modes setQuantity drives it from the trade quantity.
            quantityEditLayout.setEnabled(!Controller.getInstance().isAssociatedOrdersAllowed() && !Controller.getInstance().isMT4Account());

            // Stop rows get no quantity label because createViewHolder shows a separate stop type
            // label; limit rows show the associated or plain limit label.
            if(orderType == Common.STOP)
                quantityEditLayout.setLabel(null);
            else
                quantityEditLayout.setLabel(getContext()
                        .getString((Controller.getInstance().isAssociatedOrdersAllowed() && requiredAssociatedSLLabels)
                                ? R.string.associated_br_limit : R.string.limit));


            Common.setQuantityFilters(quantityEditText, mInfo);


            quantityEditText.addTextChangedListener(new SimpleTextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    if (onBind)// Do not update views, rebinding is in progress.
                        return;
                    try {
                        // The tag marks the field as touched, so setQuantityError shows an error
                        // only after the user has typed here.
                        quantityEditText.setTag(true);
                        // Empty or unparsable text such as "" or "." throws NumberFormatException
                        // and sets the quantity to 0.0, which getOrders skips for new orders.
                        BigDecimal dec = new BigDecimal(quantityEditText.getText().toString());
                        lastOrder.setQuantity(dec.doubleValue());
                    }
                    catch (NumberFormatException e) {
                        lastOrder.setQuantity(0.0);
                    }
                    notifyValidationResult(validate());
                    onSLValuesChanged();
                }
            });



            priceEditText.addTextChangedListener(new SimpleTextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    if (onBind)// Do not update views, rebinding is in progress.
                        return;
                    try {
                        BigDecimal dec = new BigDecimal(priceEditText.getText().toString());
                        // The same text field means a trailing distance in points when the
                        // trailing toggle is checked, and a trigger price otherwise.
                        if (stopTypeTrailing.isChecked()) {
                            lastOrder.setTrailingDistance(dec.doubleValue());
                        } else {
                            lastOrder.setTriggerPrice(dec.doubleValue());
                        }
                        notifyValidationResult(validate());
                    } catch (NumberFormatException e) {
                        if (stopTypeTrailing.isChecked()) {
                            lastOrder.setTrailingDistance(0.0);
                        } else {
                            lastOrder.setTriggerPrice(0.0);
                        }
                    }
                    onSLValuesChanged();
                }
            });


            trailingInfo.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    trailingPopUp.showAsDropDown(v);

                }

            });

            // If a click leaves a toggle unchecked, it is checked again, so a stop type can only
            // be left by choosing another one.
            OnClickListener onButtonCheckedLisitener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ToggleButtonEx tb = (ToggleButtonEx) v;
                    if (!tb.isChecked())
                        tb.setChecked(true);
                }
            };

            stopTypeNormal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (onBind)// Do not update views, rebinding is in progress.
                        return;
                    // onBind is raised so that unchecking the other two toggles does not run their
                    // handlers. Normal clears the guaranteed flag and trailing distance and
                    // switches the price field back to price bounds and price text.
                    if (isChecked) {
                        onBind = true;
                        stopTypeGuaranteed.setChecked(false);
                        stopTypeTrailing.setChecked(false);
                        lastOrder.setGuaranteed(false);
                        lastOrder.setTrailingDistance(0.0);
                        trailingInfoSection.setVisibility(View.GONE);
                        initPriceEditorForNormalType(priceEditLayout, mOrderType);
                        onBind = false;
                        notifyValidationResult(validate());
                        onSLValuesChanged();
                    }
                }
            });

            stopTypeNormal.setOnClickListener(onButtonCheckedLisitener);

            stopTypeGuaranteed
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (onBind)// Do not update views, rebinding is in progress.
                                return;
                            // Guaranteed leaves the trailing distance in the DTO as it is;
                            // getOrders zeroes it for every row that is not trailing.
                            if (isChecked) {
                                onBind = true;
                                stopTypeNormal.setChecked(false);
                                stopTypeTrailing.setChecked(false);
                                lastOrder.setGuaranteed(true);
                                trailingInfoSection.setVisibility(View.GONE);
                                initPriceEditorForNormalType(priceEditLayout, mOrderType);
                                onBind = false;
                                notifyValidationResult(validate());
                                onSLValuesChanged();
                            }
                        }
                    });
            stopTypeGuaranteed.setOnClickListener(onButtonCheckedLisitener);
            stopTypeTrailing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (onBind)// Do not update views, rebinding is in progress.
                        return;
                    // Trailing keeps the trigger price in the DTO; getOrders zeroes it. The EST
                    // text is hidden because showEST never shows it for trailing rows.
                    if (isChecked) {
                        onBind = true;
                        stopTypeGuaranteed.setChecked(false);
                        stopTypeNormal.setChecked(false);
                        lastOrder.setGuaranteed(false);
                        trailingInfoSection.setVisibility(View.VISIBLE);
                        orderEst.setVisibility(View.INVISIBLE);
                        initPriceEditorForTrailingType(priceEditLayout);
                        onBind = false;
                        notifyValidationResult(validate());
                        onSLValuesChanged();
                    }
                }
            });
            stopTypeTrailing.setOnClickListener(onButtonCheckedLisitener);

            FocusListener listener = new FocusListener();
            quantityEditLayout.addOnFocusChangeListener(listener);
            priceEditLayout.addOnFocusChangeListener(listener);


        }

        /**
         * Writes the DTO into the views with onBind raised so none of the listeners fire back. All
         * toggles are unchecked first, then one is checked by priority: guaranteed, then a
         * trailing distance above zero, then normal. For a placed order (orderId > 0) the other
         * types are disabled and the checked toggle becomes read-only, so its stop type cannot be
         * changed.
         */
        protected void bindItem(ApiStopLimitOrderDTO order) {
            onBind = true;
            lastOrder = order;

            stopTypeNormal.setChecked(false);
            stopTypeGuaranteed.setChecked(false);
            stopTypeTrailing.setChecked(false);

            // Re-evaluated on every bind; the placed-order branches below may disable it again.
            stopTypeGuaranteed.setEnabled(isGuaranteedEnabled());


            if (order.isGuaranteed()) {
                if (order.getOrderId()>0) {
                    stopTypeNormal.setEnabled(false);
                    stopTypeTrailing.setEnabled(false);
                    stopTypeGuaranteed.setReadOnly(true);
                }
                stopTypeGuaranteed.setChecked(true);
                initPriceEditorForNormalType(priceEditLayout, mOrderType);
            } else if (order.getTrailingDistance() > 0) {
                stopTypeTrailing.setChecked(true);
                if (order.getOrderId()>0) {
                    stopTypeTrailing.setReadOnly(true);
                    stopTypeNormal.setEnabled(false);
                    stopTypeGuaranteed.setEnabled(false);
                }
                trailingInfoSection.setVisibility(View.VISIBLE);
                initPriceEditorForTrailingType(priceEditLayout);

            } else {
                stopTypeNormal.setChecked(true);
                if (order.getOrderId()>0){
                    stopTypeNormal.setReadOnly(true);
                    stopTypeTrailing.setEnabled(false);
                    stopTypeGuaranteed.setEnabled(false);
                }
                initPriceEditorForNormalType(priceEditLayout, mOrderType);
            }
            // Quantities at or below 1e-05 count as zero. A negative quantity with associated
            // orders shows "0"; otherwise the field is blank, e.g. a new DTO with quantity 0.
            if (order.getQuantity() > 1e-05) {
                Common.setText(quantityEditText, Common.decimalFormat(order.getQuantity()));
            } else if (Controller.getInstance().isAssociatedOrdersAllowed() && order.getQuantity() < 0)
                quantityEditText.setText("0");
            else {
                quantityEditText.setText("");
            }

            onBind = false;
        }

        public boolean isEmpty(){
            return isOrderEmpty(lastOrder);
        }

        public ApiStopLimitOrderDTO getOrder() {
            return lastOrder;
        }

        public void refresh() {
            bindItem(lastOrder);
        }

        public View getView(){
            return mView;
        }

        /**
         * Shown only once the quantity field carries the touched tag, so untouched rows stay free
         * of errors.
         */
        public void setQuantityError(String error) {
            if (quantityEditText.getTag() != null)
                quantityEditLayout.setError(error);
        }

        public void setPriceError(String error) {
            // The price error is shown when the price field has a tag or validation is forced; the
            // EST line is updated in either case.
            if (priceEditText.getTag() != null || mIsValidationForced)
                priceEditLayout.setError(error);
            showEST(error);
        }

        /**
         * EST shows only outside quote mode, with no price error, a positive trigger price, a
         * non-trailing row and the controller's EST setting on. Otherwise it is cleared and
         * hidden, skipping the work when it is already invisible.
         */
        private void showEST(String error) {
            // Show order EST
            if (! mQuoteMode
                    && TextUtils.isEmpty(error)
                    && getOrder().getTriggerPrice() > 1e-05
                    && !stopTypeTrailing.isChecked()
                    && Controller.getInstance().isShowESTcalculation()) {
                orderEst.setVisibility(View.VISIBLE);
                orderEst.setText(getEstValue(calculateEst(getOrder().getTriggerPrice(), getOrder().getQuantity())));
            } else if (orderEst.getVisibility() != View.INVISIBLE) {
                orderEst.setText("");
                orderEst.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Bounds depend on direction and order type. A sell stop must lie at or below
         * stopThresholdPrice and a buy stop at or above it; a sell limit must lie at or above
         * limitThresholdPrice and a buy limit at or below it. Integer.MAX_VALUE serves as the open
         * upper end and zero as the open lower end, e.g. a sell stop with threshold 99.5 gets the
         * range 0 to 99.5.
         */
        private void initPriceEditorForNormalType(ValuePickerWidget priceEditLayout, final int orderType) {
            priceEditLayout.prohibitIncrementNullValue();
            priceEditLayout.setDecimalPlaces(mDecimalPlaces);
            priceEditLayout.setNeedToFillTrailingZeroes(true);
            int label = (orderType == Common.STOP)
                        ? R.string.hint_enter_stop
                        : R.string.hint_enter_limit ;
            priceEditLayout.getEditText().setHint(label);
            Common.setPriceFilters(priceEditLayout.getEditText(),mDecimalPlaces);
            if (orderType == Common.STOP) {
                if ("sell".equals(mDirection)) {
                    priceEditLayout.setMax(stopThresholdPrice);
                    priceEditLayout.setMin(new BigDecimal(0));
                } else {
                    priceEditLayout.setMax(new BigDecimal(Integer.MAX_VALUE));
                    priceEditLayout.setMin(stopThresholdPrice);
                }
            } else {
                if ("sell".equals(mDirection)) {
                    priceEditLayout.setMax(new BigDecimal(Integer.MAX_VALUE));
                    priceEditLayout.setMin(limitThresholdPrice);
                } else {
                    priceEditLayout.setMax(limitThresholdPrice);
                    priceEditLayout.setMin(new BigDecimal(0));
                }
            }

            // Setting this text fires the price watcher unless onBind is raised; bindItem and the
            // toggle handlers raise it around this call.
            if (lastOrder.getTriggerPrice() > 1e-05) {
                String value = Common.roundPrice(lastOrder.getTriggerPrice(), mDecimalPlaces);
                priceEditLayout.getEditText().setText(value);
            } else {
                priceEditLayout.getEditText().setText("");
            }

            // Replaces the earlier pre-change listener; stepping from an empty field starts at the
            // relevant threshold, the nearest price the bounds allow.
            priceEditLayout.onPreValueChange(new ValuePickerWidget.PreChangeListener() {
                @Override
                public void onValueChange(ValuePickerWidget fpw, BigDecimal value, int Action) {
                    if (value == null || value.compareTo(ValuePickerWidget.DEFAULT_VALUE) == 0) {
                        fpw.setInitValue((orderType == Common.STOP)
                                ?stopThresholdPrice:limitThresholdPrice);
                    }
                }
            });
        }

        /**
         * The trailing distance is in points: step 1, one decimal place, range 0 to
         * Integer.MAX_VALUE. The double is shown through string concatenation, so 5 appears as
         * "5.0".
         */
        private void initPriceEditorForTrailingType(ValuePickerWidget priceEditLayout) {
            priceEditLayout.setIncrementStep(new BigDecimal("1"));
            priceEditLayout.getEditText().setHint(R.string.points_away);
            Common.setPriceFilters(priceEditLayout.getEditText(),1);
            priceEditLayout.setMax(new BigDecimal(Integer.MAX_VALUE));
            priceEditLayout.setMin(new BigDecimal(0));
            if (lastOrder.getTrailingDistance() > 1e-05)
                priceEditLayout.getEditText().setText(lastOrder.getTrailingDistance() + "");
            else
                priceEditLayout.getEditText().setText("");

            priceEditLayout.onPreValueChange(new ValuePickerWidget.PreChangeListener() {
                @Override
                public void onValueChange(ValuePickerWidget fpw, BigDecimal value, int Action) {
                    if (value == null || value.compareTo(ValuePickerWidget.DEFAULT_VALUE) == 0) {
                        fpw.setInitValue(BigDecimal.ZERO);
                    }
                }
            });

        }

        /**
         * Only stop editors have trailing rows; in a limit editor the stop type section is hidden
         * and this is always false.
         */
        public boolean isTrailingOrder(){
            return mOrderType == Common.STOP && stopTypeTrailing.isChecked();
        }
    }

    /**
     * Read from the view's XML attributes in init and compared with Common.STOP and Common.LIMIT
     * throughout.
     */
    private int mOrderType;
    private PopupWindow trailingPopUp;
    private LinearLayout mList;
    private FrameLayout mAddOrderSection;
    private ViewGroup mDeleteOrderSection;
    private TextView addOrderTextView;

    /**
     * The last removed row, kept for the snackbar undo. There is one slot, so a second removal
     * replaces the first.
     */
    private SLOrderViewHolder mDeletedOrder;
    private ArrayList<SLOrderViewHolder> mOrders = new ArrayList<>();
    /**
     * Placed orders (orderId > 0) the user removed; getOrders sends them with quantity 0.
     */
    private CopyOnWriteArrayList<ApiStopLimitOrderDTO> mDeletedOrders = new CopyOnWriteArrayList<>();

    /**
     * Recomputed on every validate() from the target price; they start at zero until then.
     */
    private BigDecimal stopThresholdPrice = new BigDecimal(0);
    private BigDecimal limitThresholdPrice = new BigDecimal(0);
    /**
     * Quantity that the quantity pickers seed from when stepped from empty; createViewHolder sets
     * it when a stop editor builds its first row.
     */
    private double initialQuantity;
    private boolean guaranteedOrderDisabled;
    private boolean requiredAssociatedSLLabels = true;

    public AdvancedSLEditor(Context context) {
        super(context);
    }

    public AdvancedSLEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedSLEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Saves the rows' DTOs rather than their view state, because child view state is not saved
     * (see dispatchSaveInstanceState) and restore rebuilds rows from these DTOs.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle out = (Bundle) super.onSaveInstanceState();
        out.putInt(STATE_ORDER_TYPE, mOrderType);
        // The array keeps row order, so rows are rebuilt in the same order on restore.
        ApiStopLimitOrderDTO[] max = new ApiStopLimitOrderDTO[mOrders.size()];
        for (int i = 0; i < mOrders.size(); i++) {
            SLOrderViewHolder h = mOrders.get(i);
            max[i] = h.getOrder();
        }
        out.putSerializable(STATE_ORDERS, max);

        max = new ApiStopLimitOrderDTO[mDeletedOrders.size()];
        mDeletedOrders.toArray(max);
        out.putSerializable(STATE_DELETED_ORDERS, max);
        out.putDouble(STATE_INITIAL_QUANTITIES, initialQuantity);
        // Thresholds are stored as plain strings to keep the exact BigDecimal value; restore reads
        // an empty string as zero.
        out.putString(STATE_STOP_THRESHOLD, stopThresholdPrice.toPlainString());
        out.putString(STATE_LIMIT_THRESHOLD, limitThresholdPrice.toPlainString());
        out.putBoolean(STATE_GUARANTEED_DISABLED, guaranteedOrderDisabled);
        return out;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // Thresholds are restored before initOrders because each new row's price editor reads them
        // for its bounds.
        if (state instanceof Bundle) {
            Bundle in = (Bundle) state;
            mOrderType = in.getInt(STATE_ORDER_TYPE);
            ApiStopLimitOrderDTO[] deleted = (ApiStopLimitOrderDTO[]) in.getSerializable(STATE_DELETED_ORDERS);
            if (deleted != null) {
                // Restored deleted orders are added to the current list, which is not cleared
                // first.
                mDeletedOrders.addAll(Arrays.asList(deleted));
            }
            initialQuantity = in.getDouble(STATE_INITIAL_QUANTITIES);
            String pricePlainString = in.getString(STATE_STOP_THRESHOLD);
            stopThresholdPrice = TextUtils.isEmpty(pricePlainString) ? BigDecimal.ZERO : new BigDecimal(pricePlainString);
            pricePlainString = in.getString(STATE_LIMIT_THRESHOLD);
            limitThresholdPrice = TextUtils.isEmpty(pricePlainString) ? BigDecimal.ZERO : new BigDecimal(pricePlainString);
            guaranteedOrderDisabled = in.getBoolean(STATE_GUARANTEED_DISABLED);
            ApiStopLimitOrderDTO[] orders = (ApiStopLimitOrderDTO[]) in.getSerializable(STATE_ORDERS);
            // An empty or absent array becomes one blank row through initOrders(null).
            if (orders != null && orders.length > 0)
                initOrders(Arrays.asList(orders));
            else
                initOrders(null);
        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        if (attrs == null)
            return;
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdvancedSLEditor, 0, 0);

        try {
            // Reads index 0 of the AdvancedSLEditor styleable, with 2 as the default when the
            // attribute is absent. recycle() in the finally block releases the TypedArray even if
            // reading throws.
            mOrderType = a.getInt(0, 2);
        } finally {
            a.recycle();
        }

        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addOrderTextView = findViewById(R.id.add_order_label);
        addOrderTextView.setText(getContext().getString(mOrderType == Common.STOP ? R.string.add_stop : R.string.add_limit));
        mAddOrderSection = findViewById(R.id.add_order_section);
        if (Controller.getInstance().isAssociatedOrdersAllowed() || Controller.getInstance().isMT4Account() )
            mAddOrderSection.setVisibility(View.GONE);
        else
            mAddOrderSection.setOnClickListener(this);

        mDeleteOrderSection = findViewById(R.id.delete_order_section);
        mDeleteOrderSection.setOnClickListener(this);
        mList = (LinearLayout) findViewById(android.R.id.list);
        // One popup is created here and shared by every row's info button; a background drawable
        // must be set for outside touches to dismiss a PopupWindow.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.section_trailing_stop_popup, null);
        trailingPopUp = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        trailingPopUp.setFocusable(true);
        trailingPopUp.setOutsideTouchable(true);
        trailingPopUp.setBackgroundDrawable(new ColorDrawable(0));

        // First draw order EST.
        updateEst();
    }

    @Override
    public void setOrders(ApiIfDoneDTO... orders) {
        if (orders != null) {
            List<ApiStopLimitOrderDTO> result = new ArrayList<ApiStopLimitOrderDTO>(orders.length);

            ApiIfDoneDTO[] ordersCopy=new ApiIfDoneDTO[orders.length];
            System.arraycopy(orders, 0, ordersCopy, 0, orders.length);

            Arrays.sort(ordersCopy, mOrderComparator);

            for (ApiIfDoneDTO dto : ordersCopy) {
                if (mOrderType == Common.STOP && dto.getStop() != null)
                    result.add(dto.getStop());
                if (mOrderType == Common.LIMIT && dto.getLimit() != null)
                    result.add(dto.getLimit());
            }
            initOrders(result);
        } else {
            initOrders(null);
        }
    }


    @Override
    public void setDirection(String direction) {
        // The direction changes the price bounds and the validation errors, so rows are
        // revalidated at once.
        super.setDirection(direction);
        updateEst();
    }

    @Override
    public List<ApiStopLimitOrderDTO> getOrders() {
        List<ApiStopLimitOrderDTO> result = new ArrayList<ApiStopLimitOrderDTO>(mOrders.size());
        for (SLOrderViewHolder h : mOrders) {
            ApiStopLimitOrderDTO orderDTO = Common.cloneSl(h.getOrder());
            if (orderDTO.getQuantity() < 1e-05 && orderDTO.getOrderId() == 0)
                continue; // Skip empty order
            if (h.isTrailingOrder()) {
                orderDTO.setTriggerPrice(0.0);
                orderDTO.setGuaranteed(false);
            }else  // For regular orders reset trailing step
                orderDTO.setTrailingDistance(0.0);
            orderDTO.setDirection(mDirection);
            orderDTO.setApplicability("GTC");
            result.add(orderDTO);
        }

        for (ApiStopLimitOrderDTO deleted : mDeletedOrders) {
            deleted.setQuantity(0.0);
            result.add(deleted);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        if (mAddOrderSection == v) {
            addOrder();
        }
        if (mDeleteOrderSection == v) {
            removeOrder();
            if (getContext() instanceof Activity && mDeletedOrder != null) {
                try {
                   Snackbar snackbar = Snackbar.make(((Activity) getContext()).getWindow().getDecorView(), (mOrderType == Common.STOP) ? R.string.stop_removed : R.string.limit_removed, Snackbar.LENGTH_LONG)
                            .setAction(R.string.undo, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    restoreOrder();
                                }
                            });
                   ActivityHelper.applySnackbarStyle(getContext(), snackbar);
                   snackbar.show();
                } catch(Exception e){
                    // Ignored: the undo snackbar is optional.
                }
            }
        }
    }

    protected boolean isGuaranteedEnabled() {
        // Guaranteed stops need all of: not disabled by setGuaranteedOrderDisabled, market info
        // present and allowing them, and associated orders off.
        return !guaranteedOrderDisabled && mInfo != null && mInfo.isAllowGuaranteedOrders() && !Controller.getInstance().isAssociatedOrdersAllowed();
    }

    @Override
    protected String isValidPrice(ApiStopLimitOrderDTO so) {
        return isValidPrice(mInfo, mDirection, mTargetPrice, mOrderType, so);
    }

    protected String isValidPrice(ApiMarketInformationDTO info, String direction, double targetPrice, int type, ApiStopLimitOrderDTO so) {
        // Rows with quantity below 1e-05 count as empty and get no price error, so a blank extra
        // row does not fail validation.
        if (so.getQuantity() < 1e-05)
            return null; // Empty stop, should not report error.
        return TradeValidator.getSLOrderErrorMessage(getContext(), targetPrice, direction, info, type, so);
    }

    @Override
    protected boolean isValidQuantity(ApiStopLimitOrderDTO so) {
        // The argument is not used; the sum over all rows is compared with mQuantity, so every row
        // fails together. E.g. mQuantity 10 with rows 6 and 5 gives 11 > 10 for both rows.
        return ! (getTotalQuantity() > mQuantity);
    }

    protected double getTotalQuantity() {
        double sum = 0;
        for (SLOrderViewHolder holder : mOrders) {
            sum += holder.getOrder().getQuantity();
        }
        return sum;
    }

    public int getItemCount() {
        return mOrders.size();
    }

    /**
     * Inflates a row and gives a new DTO the quantity still free. For any row after the first
     * whose quantity is 0, quantity = mQuantity minus the sum of existing rows, or mQuantity if
     * that sum is 0; e.g. 10 with one row of 4 gives 6. The row being built is not in mOrders yet,
     * so it is not part of the sum.
     */
    public SLOrderViewHolder createViewHolder(ApiStopLimitOrderDTO so) {
        View itemLayoutView = LayoutInflater.from(getContext()).inflate(R.layout.section_advanced_sl_orders_row, null);

        double qty = getTotalQuantity();
        if (mOrderType == Common.STOP) {
            itemLayoutView.findViewById(R.id.StopOrderTypeLabel).setVisibility(View.VISIBLE);
            ((TextView)itemLayoutView.findViewById(R.id.StopOrderTypeLabel)).setText(
                    ( Controller.getInstance().isAssociatedOrdersAllowed() && requiredAssociatedSLLabels) ? R.string.associated_br_stop : R.string.stop);
            if (mOrders.size() > 0) {
                if (so.getQuantity() == 0) {
                    so.setQuantity(qty > 0.0 ? this.mQuantity - qty : this.mQuantity);
                }
            } else {
                // For the first row of a stop editor the free quantity becomes initialQuantity
                // instead, used to seed the quantity picker; with no rows yet this is mQuantity.
                initialQuantity = qty > 0.0 ? this.mQuantity - qty : this.mQuantity;
            }
            // The literal passed here is compared with Common.STOP in the row constructor to pick
            // the label and the price bounds.
            return new SLOrderViewHolder(itemLayoutView, so, 2);
        } else { // remove unused stop components
            itemLayoutView.findViewById(R.id.StopHeader).setVisibility(View.GONE);
            itemLayoutView.findViewById(R.id.StopTypeSection).setVisibility(View.GONE);
            if (mOrders.size() > 0 && so.getQuantity() == 0) {
                so.setQuantity(qty > 0.0 ? this.mQuantity - qty : this.mQuantity);
            }
            return new SLOrderViewHolder(itemLayoutView, so, 3);
        }
    }



    /**
     * Discards all rows and rebuilds them from the list; a null or empty list gives one blank row,
     * so there is always at least one. The delete section shows only with more than one row,
     * because removeOrder never removes the first.
     */
    protected void initOrders(List<ApiStopLimitOrderDTO> slOrders) {
        mList.removeAllViews();
        mOrders.clear();

        if (slOrders == null)
            slOrders = new ArrayList<ApiStopLimitOrderDTO>(1);

        if (slOrders.size() == 0) {
            // Adding to the list passed in changes the caller's list when it is empty.
            slOrders.add(new ApiStopLimitOrderDTO());
        }

        for (ApiStopLimitOrderDTO i : slOrders) {
            SLOrderViewHolder holder = createViewHolder(i);
            mOrders.add(holder);
            holder.refresh();
            mList.addView(holder.getView());
        }
        validate();
        mDeleteOrderSection.setVisibility(getItemCount() > 1 ? View.VISIBLE : View.GONE);
    }



    @Override
    public void setQuantity(double qty) {
        super.setQuantity(qty);
        for (int i=mOrders.size()-1; i>=0; i--){
            SLOrderViewHolder h = mOrders.get(i);
            // Do not update empty orders.
            if(h.isEmpty())
                continue;

            // refresh quantity setting only for mt4accounts or associated orders. For other users just set new max quantity
            h.quantityEditLayout.setMax(new BigDecimal(qty));
            if(Controller.getInstance().isMT4Account() || Controller.getInstance().isAssociatedOrdersAllowed()) {
                h.getOrder().setQuantity(qty);
                h.refresh();
            }


        }

    }

    /**
     * The new row receives the free quantity through createViewHolder; validate() then updates
     * errors and the add section state.
     */
    protected void addOrder() {
        SLOrderViewHolder holder = createViewHolder(new ApiStopLimitOrderDTO());
        mOrders.add(holder);
        holder.refresh();
        mList.addView(holder.getView());

        validate();
        mDeleteOrderSection.setVisibility(getItemCount() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes only the last row and never the only one. Only placed orders are recorded for
     * deletion in getOrders; an unsent row is just dropped, though it can still be restored.
     */
    protected void removeOrder() {
        int lastIndex = mOrders.size() - 1;
        if (lastIndex > 0) {
            SLOrderViewHolder holder = mOrders.get(lastIndex);
            mOrders.remove(holder);
            mList.removeView(holder.getView());

            mDeletedOrder = holder;
            if (mDeletedOrder.getOrder().getOrderId() > 0)
                mDeletedOrders.add(mDeletedOrder.getOrder());
        }

        mDeleteOrderSection.setVisibility(getItemCount() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * The restored row goes back at the end of the list and leaves the deletion list. Clearing
     * mDeletedOrder makes undo work once per removal.
     */
    protected void restoreOrder() {
        if (mDeletedOrder != null) {
            mOrders.add(mDeletedOrder);
            mDeletedOrder.refresh();
            mList.addView(mDeletedOrder.getView());

            mDeletedOrders.remove(mDeletedOrder.getOrder());
            validate();
            mDeletedOrder = null;
        }

        mDeleteOrderSection.setVisibility(getItemCount() > 1 ? View.VISIBLE : View.GONE);
    }

    protected ApiStopLimitOrderDTO getItem(int position) {
        return position >= 0 && position < mOrders.size() ? mOrders.get(position).getOrder() : null;
    }

    @Override
    public boolean validate() {
        if (mTargetPrice < 1e-05)
            return false;
        boolean result = true;
        for (SLOrderViewHolder holder : mOrders) {
            String error = isValidPrice(holder.getOrder());
            if (!TextUtils.isEmpty(error)) {
                holder.setPriceError(error);
                result = false;
            } else
                holder.setPriceError(null);

            if (!isValidQuantity(holder.getOrder())) {
                holder.setQuantityError(getContext().getString(R.string.quantity_reached));
                result = false;
            }
            else if (holder.getOrder().getQuantity() > 0 && holder.getOrder().getQuantity() < Common.getQuantityLowThreshold(mInfo)) {
                holder.setQuantityError(getContext().getString(R.string.min_quantity_error, Common.getQuantityLowThresholdAsString(mInfo)));
                result = false;
            }
            else
                holder.setQuantityError(null);
        }

        // The thresholds sit the minimum distance in ticks away from the target price: for a sell,
        // stops below and limits above; for a buy, the reverse. Rows that bind or switch type
        // afterwards use them as price bounds.
        double spread = OrderMinDistanceHelper.getMinDistanceInTicks(mTargetPrice, false, mInfo);
        double maxRange = OrderMinDistanceHelper.getMinDistanceInTicks(mTargetPrice, false, mInfo);
        PriceInTicks priceInTicks = new PriceInTicks(mTargetPrice, mInfo);

        if ("sell".equals(mDirection)) {
            stopThresholdPrice = new BigDecimal(priceInTicks.subtract(spread).ToPrice());
            limitThresholdPrice = new BigDecimal(priceInTicks.add(maxRange).ToPrice());
        } else {
            stopThresholdPrice = new BigDecimal(priceInTicks.add(spread).ToPrice());
            limitThresholdPrice = new BigDecimal(priceInTicks.subtract(maxRange).ToPrice());
        }

        // Another row can be added only when some quantity is both assigned and still free: with
        // mQuantity 10, totals of 0 or 10 disable the section and a total of 4 enables it.
        boolean toEnableAddSection = mQuantity - getTotalQuantity() > 1e-05 && getTotalQuantity() > 0;
        mAddOrderSection.setEnabled(toEnableAddSection);
        mAddOrderSection.setAlpha(toEnableAddSection ? 1f : 0.5f);

        mIsValid = result;
        return result;
    }

    @Override
    public boolean areSLValuesEmpty() {
        for(SLOrderViewHolder orderView : mOrders){
            // For associated orders the quantity field is disabled and empty
            if (orderView.quantityEditText.isEnabled()&& !orderView.quantityEditText.getText().toString().isEmpty() || !orderView.priceEditText.getText().toString().isEmpty())
                return false;
        }
        return true;
    }

    @Override
    public void clearSLValues(){
        for(SLOrderViewHolder orderView : mOrders){
            orderView.quantityEditText.setText("");
            orderView.priceEditText.setText("");
            orderView.refresh();
        }
    }

    /**
     * Dismisses the shared trailing info popup if onFinishInflate has created it.
     */
    public void hidePopUps(){
        if(trailingPopUp!=null)
            trailingPopUp.dismiss();
    }

    /**
     * Read through isGuaranteedEnabled when rows bind, so it takes effect on the next bind or
     * refresh.
     */
    public void setGuaranteedOrderDisabled(boolean value) {
        guaranteedOrderDisabled = value;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (SLOrderViewHolder holder : mOrders)
            holder.refresh();
    }

    @Override
    protected void updateEst() {
        validate();
    }

    /**
     * Sorts null entries last, then if-dones holding both a stop and a limit first, then by the
     * last-changed time of the stop, or of the limit if there is no stop, oldest first. If either
     * time is missing the two compare equal.
     */
    private Comparator<? super ApiIfDoneDTO> mOrderComparator = new Comparator<ApiIfDoneDTO>() {

        @Override
        public int compare(ApiIfDoneDTO arg0, ApiIfDoneDTO arg1) {
            // First - push all null orders to the very bottom
            if (arg0 == null && arg1 == null)
                return 0;
            if (arg0 == null) return 1;
            if (arg1 == null) return -1;

            // Second - push all full stoplimit (a pair of stop and limit at one ApiIfDone) to the top.
            boolean isFullChain0 = (arg0.getStop() != null && arg0.getLimit() != null);
            boolean isFullChain1 = (arg1.getStop() != null && arg1.getLimit() != null);
            if (isFullChain0 && !isFullChain1)
                return -1;
            if (isFullChain1 && !isFullChain0)
                return 1;

            // Third - compare orders by last modified datetime
            Calendar time0 = null;
            if (arg0.getStop() != null)
                time0 = arg0.getStop().getLastChangedDateTimeUTC();
            else if (arg0.getLimit() != null)
                time0 = arg0.getLimit().getLastChangedDateTimeUTC();

            Calendar time1 = null;
            if (arg1.getStop() != null)
                time1 = arg1.getStop().getLastChangedDateTimeUTC();
            else if (arg1.getLimit() != null)
                time1 = arg1.getLimit().getLastChangedDateTimeUTC();

            if (time0 == null || time1 == null)
                return 0;

            return time0.compareTo(time1);
        }
    };

    /**
     * Chooses whether row labels use the associated wording when associated orders are allowed.
     * Labels are set when rows are built, so this must be called before setOrders or initOrders to
     * affect them.
     */
    public void requireAssociatedLabels(boolean required) {
        this.requiredAssociatedSLLabels = required;
    }
}
