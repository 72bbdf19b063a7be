package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvatix.ifx.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Numeric field with decrement and increment buttons. A step moves the value by the increment
 * step and keeps it within min and max; just before a step, the pre-change listener sees the
 * current value and may give an empty field its starting value through setInitValue.
 */
public class ValuePickerWidget extends LinearLayout {

    /**
     * Value of an empty or unparsable field, as EditTextLayout reports it.
     */
    public static final BigDecimal DEFAULT_VALUE = EditTextLayout.DEFAULT_VALUE;

    private static final String STATE_SUPER = "ValuePickerWidget_super";
    private static final String STATE_VALUE = "ValuePickerWidget_value";

    public static final int ACTION_DECREMENT = -1;
    public static final int ACTION_INCREMENT = 1;

    /**
     * Called before a step is applied, with the field's value (null or DEFAULT_VALUE when empty)
     * and the step action.
     */
    public interface PreChangeListener {
        void onValueChange(ValuePickerWidget widget, BigDecimal value, int action);
    }

    private final EditTextLayout editTextLayout;
    private final EditText editText;
    private final TextView labelView;
    private final View decrementButton;
    private final View incrementButton;

    private PreChangeListener preChangeListener;
    private OnFocusChangeListener focusChangeListener;
    private final List<OnFocusChangeListener> fieldFocusListeners = new ArrayList<>();

    private BigDecimal min;
    private BigDecimal max;
    private BigDecimal incrementStep;
    /**
     * Negative until set: values are then shown as they are, without rounding.
     */
    private int decimalPlaces = -1;
    private boolean needToFillTrailingZeroes;
    private boolean incrementNullValueProhibited;
    private boolean initValueApplied;

    public ValuePickerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ValuePickerWidget, 0, 0);
        int layout = a.getResourceId(R.styleable.ValuePickerWidget_pickerContentLayout, R.layout.section_value_picker_widget);
        int labelResId = a.getResourceId(R.styleable.ValuePickerWidget_pickerLabel, 0);
        int hintResId = a.getResourceId(R.styleable.ValuePickerWidget_pickerPlaceholder, 0);
        a.recycle();

        LayoutInflater.from(context).inflate(layout, this, true);

        editTextLayout = findViewById(R.id.edit_text_layout);
        editText = editTextLayout.getEditText();
        labelView = findViewById(R.id.label);
        decrementButton = findViewById(R.id.value_picker_decrement);
        incrementButton = findViewById(R.id.value_picker_increment);

        if (labelResId != 0) {
            setLabel(context.getString(labelResId));
        }
        if (hintResId != 0) {
            editTextLayout.setHint(context.getString(hintResId));
        }

        decrementButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(ACTION_DECREMENT);
            }
        });
        incrementButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                step(ACTION_INCREMENT);
            }
        });

        // The field's focus changes reach the widget's own listener as changes of the widget, and
        // the added listeners as changes of the field.
        editTextLayout.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (focusChangeListener != null) {
                    focusChangeListener.onFocusChange(ValuePickerWidget.this, hasFocus);
                }
                for (OnFocusChangeListener listener : fieldFocusListeners) {
                    listener.onFocusChange(v, hasFocus);
                }
            }
        });
    }

    private void step(int action) {
        if (!isEnabled()) {
            return;
        }
        initValueApplied = false;
        if (preChangeListener != null) {
            preChangeListener.onValueChange(this, editTextLayout.getValue(), action);
        }
        // With null increments prohibited, the starting value given to an empty field is the
        // step itself.
        if (initValueApplied && incrementNullValueProhibited) {
            return;
        }

        BigDecimal value = currentValue();
        if (value == null) {
            if (incrementNullValueProhibited) {
                return;
            }
            value = BigDecimal.ZERO;
        }
        BigDecimal next = action == ACTION_INCREMENT ? value.add(getIncrementStep()) : value.subtract(getIncrementStep());
        if (min != null && next.compareTo(min) < 0) {
            next = min;
        }
        if (max != null && next.compareTo(max) > 0) {
            next = max;
        }
        showValue(next);
    }

    /**
     * The field's value, or null when it is empty or not a number.
     */
    private BigDecimal currentValue() {
        try {
            return TextUtils.isEmpty(editText.getText()) ? null : new BigDecimal(editText.getText().toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Without a step set, one unit of the last decimal place, e.g. 0.0001 at 4 places.
     */
    private BigDecimal getIncrementStep() {
        if (incrementStep != null) {
            return incrementStep;
        }
        return decimalPlaces > 0 ? BigDecimal.ONE.movePointLeft(decimalPlaces) : BigDecimal.ONE;
    }

    private void showValue(BigDecimal value) {
        BigDecimal shown = value;
        if (decimalPlaces >= 0) {
            shown = shown.setScale(decimalPlaces, RoundingMode.HALF_UP);
        }
        if (!needToFillTrailingZeroes || decimalPlaces < 0) {
            shown = shown.stripTrailingZeros();
        }
        editText.setText(shown.toPlainString());
        editText.setSelection(editText.getText().length());
    }

    public void onPreValueChange(PreChangeListener listener) {
        preChangeListener = listener;
    }

    /**
     * Puts the value into the field, rounded to the decimal places.
     */
    public void setInitValue(BigDecimal value) {
        if (value == null) {
            return;
        }
        initValueApplied = true;
        showValue(value);
    }

    /**
     * A step on an empty field then only fills in the starting value instead of moving from zero.
     */
    public void prohibitIncrementNullValue() {
        incrementNullValueProhibited = true;
    }

    public void setMin(BigDecimal min) {
        this.min = min;
    }

    public void setMax(BigDecimal max) {
        this.max = max;
    }

    public void setIncrementStep(BigDecimal incrementStep) {
        this.incrementStep = incrementStep;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
        editTextLayout.setDecimalPlaces(decimalPlaces);
    }

    public void setNeedToFillTrailingZeroes(boolean needToFillTrailingZeroes) {
        this.needToFillTrailingZeroes = needToFillTrailingZeroes;
        editTextLayout.setNeedToFillTrailingZeroes(needToFillTrailingZeroes);
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * An empty label hides the label row.
     */
    public void setLabel(String label) {
        if (TextUtils.isEmpty(label)) {
            labelView.setVisibility(GONE);
        } else {
            labelView.setText(label);
            labelView.setVisibility(VISIBLE);
        }
    }

    /**
     * A null or empty message clears the error.
     */
    public void setError(String error) {
        editTextLayout.setError(error);
    }

    public void addOnFocusChangeListener(OnFocusChangeListener listener) {
        fieldFocusListeners.add(listener);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        focusChangeListener = listener;
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        // Keys go to the focused field, never to this container.
        editText.setOnKeyListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editTextLayout.setEnabled(enabled);
        decrementButton.setEnabled(enabled);
        incrementButton.setEnabled(enabled);
    }

    /**
     * Focusability belongs to the field; the container itself never takes focus.
     */
    @Override
    public void setFocusable(boolean focusable) {
        // Null while the View constructor runs.
        if (editText != null) {
            editText.setFocusable(focusable);
        }
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        if (editText != null) {
            editText.setFocusableInTouchMode(focusableInTouchMode);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        state.putString(STATE_VALUE, editText.getText().toString());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
            editText.setText(bundle.getString(STATE_VALUE));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Every picker holds children with the same ids, so only the picker's own state is kept;
        // otherwise pickers on one screen would restore each other's values.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }
}
