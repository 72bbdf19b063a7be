/*
 * A numeric text field built from an inflated layout that holds a TextInputLayout with its
 * EditText, an error text view and an underline view. Typing keeps value in sync as a BigDecimal,
 * using DEFAULT_VALUE for empty or unparsable text. On focus loss the value can be rewritten with
 * trailing zeros to decimalPlaces. Error, enabled, focus and empty states drive the underline
 * color and the unfocused hint color, which is pushed into the TextInputLayout through reflection.
 * The view saves and restores its own text and decimal places and keeps its children out of state
 * saving.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;

public class EditTextLayout extends FrameLayout {
    /**
     * Sentinel for an empty or unparsable entry; checks use compareTo, so scale differences such
     * as -1 versus -1.0 still match.
     */
    public static final BigDecimal DEFAULT_VALUE = new BigDecimal(-1d);
    public static final double DEFAULT_DOUBLE_VALUE = -1d;
    private static final String STATE_VALUE = "EditTextLayout_value";
    private static final String STATE_DECIMAL_PLACES = "EditTextLayout_decimal_places";
    private EditText editTextView;
    private TextView errorView;
    private TextInputLayout textInputLayout;
    private boolean isErrorEnabled = false;
    private boolean isInputEnabled = true;
    private View.OnFocusChangeListener editTextFocusChangeListener;
    private boolean isNeedToFillTrailingZeroes = false;
    /**
     * Null until the first text change, then non-null.
     */
    private BigDecimal value;
    private int decimalPlaces;
    private boolean useFloatingHint = true;
    private View inputUnderlineView;

    public EditTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EditTextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(final Context context, AttributeSet attrs) {
        View view = inflate(getContext(), R.layout.edit_text_layout, this);
        errorView = view.findViewById(R.id.error_view);
        inputUnderlineView = view.findViewById(R.id.underline_view);
        textInputLayout = view.findViewById(R.id.text_input_layout);

        editTextView = view.findViewById(R.id.text_input_edit_text);
        editTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus has already changed when this runs, so both colors are recomputed from the
                // new focus state before the outer listener is told.
                inputUnderlineView.setBackgroundColor(getUnderlineBackgroundRes());
                updateHintUnfocusedColor();

                if (editTextFocusChangeListener != null) {
                    editTextFocusChangeListener.onFocusChange(v, hasFocus);
                }
                // The sentinel is reformatted too, but the text is only rewritten when the result
                // differs from -1. setText then sends the new text back through the watcher, which
                // reparses value.
                if (isNeedToFillTrailingZeroes && !hasFocus) {
                    if(value != null) {
                        value = fillValueByTrailingZeros();
                        if(value.compareTo(DEFAULT_VALUE) != 0) {
                            editTextView.setText(value.toString());
                        }
                    }
                }
            }
        });

        editTextView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Any parse failure, such as a lone "-" or ".", falls back to the sentinel
                    // instead of throwing from the watcher.
                    value = TextUtils.isEmpty(editable) ? DEFAULT_VALUE : new BigDecimal(editable.toString());
                } catch (Exception e) {
                    value = DEFAULT_VALUE;
                }
            }
        });

        decimalPlaces = 0;

        // Runs before the attributes are read, so the hint color reflects the initial empty,
        // enabled state.
        updateHintUnfocusedColor();

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditTextLayout, 0, 0);
        boolean hideErrorView = typedArray.getBoolean(R.styleable.EditTextLayout_hideErrorView, false);
        useFloatingHint = typedArray.getBoolean(R.styleable.EditTextLayout_useFloatingHint, useFloatingHint);

        // GONE frees the error row's space entirely; INVISIBLE keeps it reserved so that showing
        // an error later does not shift the layout.
        errorView.setVisibility(hideErrorView ? GONE : INVISIBLE); // hide error view on init

        // Must follow the read of useFloatingHint, since setHint branches on it.
        setHint(typedArray.getString(R.styleable.EditTextLayout_hint));
        typedArray.recycle();
    }

    public void setHint(CharSequence hint) {
        // With a floating hint the text goes to the TextInputLayout. Without one it becomes the
        // EditText's plain hint, and the EditText's left, top and right padding are zeroed,
        // keeping only the bottom.
        textInputLayout.setHintEnabled(useFloatingHint);
        textInputLayout.setHint(useFloatingHint ? hint : "");
        editTextView.setHint(useFloatingHint ? "" : hint);

        if (!useFloatingHint) {
            editTextView.setPadding(0, 0, 0, editTextView.getPaddingBottom());
        }
    }
    public void addTextChangedListener(TextWatcher watcher) {
        editTextView.addTextChangedListener(watcher);
    }

    public Editable getText() {
        return editTextView.getText();
    }

    public void setText(CharSequence text) {
        editTextView.setText(text);
    }

    public EditText getEditText() {
        return editTextView;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Input disabled through setInputEnabled(false) wins, e.g. a later setEnabled(true) still
        // leaves the view disabled.
        enabled = enabled && isInputEnabled;

        super.setEnabled(enabled);
        textInputLayout.setEnabled(enabled);
        editTextView.setCursorVisible(enabled);
        editTextView.setFocusableInTouchMode(enabled);
        // input underline color should be recalculated after setting enabled
        inputUnderlineView.setBackgroundColor(getUnderlineBackgroundRes());
        // Also reads isEnabled(), so it too must follow super.setEnabled.
        updateHintUnfocusedColor();
    }

    public void setErrorEnabled(boolean enabled) {
        isErrorEnabled = enabled;
        // input underline color should be recalculated after setting error state
        inputUnderlineView.setBackgroundColor(getUnderlineBackgroundRes());
        textInputLayout.setHintTextAppearance(enabled ? R.style.EditTextLayoutErrorHintAppearance : R.style.EditTextLayoutHintAppearance);
        // INVISIBLE rather than GONE keeps the row's space when the error clears.
        errorView.setVisibility(enabled ? VISIBLE : INVISIBLE);

        /* hint text color should be recalculated after setting error state
           because error hint text has always unfocused style */
        updateHintUnfocusedColor();
    }

    /**
     * Precedence is error, then disabled, then focused, then unfocused. The returned int is passed
     * straight to setBackgroundColor, so it is used as a color.
     */
    private int getUnderlineBackgroundRes() {
        if (isErrorEnabled) {
            return Common.getAttributeValue(getContext(), R.attr.textInputErrorColor);
        } else if (!isEnabled()) {
            return Common.getAttributeValue(getContext(), R.attr.textInputUnderlineDisabledColor);
        } else if (editTextView.hasFocus()) {
            return Common.getAttributeValue(getContext(), R.attr.textInputUnderlineFocusedColor);
        } else {
            return Common.getAttributeValue(getContext(), R.attr.textInputUnderlineUnfocusedColor);
        }
    }

    public boolean isEmpty() {
        return editTextView.getText().toString().isEmpty();
    }

    public void setError(String error) {
        errorView.setText(error);
        // A null or empty message clears the error state.
        isErrorEnabled = !TextUtils.isEmpty(error);
        setErrorEnabled(isErrorEnabled);
    }

    public void bindErrorView(TextView errorView) {
        // Hides the built-in error view; later error text and visibility changes go to the given
        // view instead.
        this.errorView.setVisibility(GONE);
        this.errorView = errorView;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        // Kept so that the EditText's own focus listener can forward to it, rather than being
        // attached to this frame.
        editTextFocusChangeListener = onFocusChangeListener;
    }

    @Override
    public OnFocusChangeListener getOnFocusChangeListener() {
        return editTextFocusChangeListener;
    }

    /**
    * Sets the defaultHintTextColor field of the textInputLayout through reflection
    * and refreshes its label state.
    */
    private void updateHintUnfocusedColor() {
        try {
            // Relies on private member names of TextInputLayout; if either is missing, the
            // exception is caught and printed and the hint keeps its previous color.
            Field f = textInputLayout.getClass().getDeclaredField("defaultHintTextColor");
            f.setAccessible(true);
            // A single empty state set matches every state, so the hint shows this one color in
            // all its states.
            ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{}}, new int[]{getHintUnfocusedColor()});
            f.set(textInputLayout, colorStateList);
            Method m = textInputLayout.getClass().getDeclaredMethod("updateLabelState", boolean.class);
            m.setAccessible(true);
            m.invoke(textInputLayout, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getHintUnfocusedColor() {
        // Precedence is error, then disabled, then empty text, then filled text.
        if (isErrorEnabled) {
            return Common.getAttributeValue(getContext(), R.attr.textInputErrorColor);
        } else if (!isEnabled()) {
            return Common.getAttributeValue(getContext(), R.attr.textInputHintDisabledColor);
        } else if (TextUtils.isEmpty(editTextView.getText().toString())) {
            return Common.getAttributeValue(getContext(), R.attr.textInputHintEmptyUnfocusedColor);
        } else {
            return Common.getAttributeValue(getContext(), R.attr.textInputHintFilledUnfocusedColor);
        }
    }

    public CharSequence getError() {
        return errorView.getText().toString();
    }

    public void setSelection(int position) {
        // Clamped to the text length, e.g. position 10 on a 4-character text places the cursor at
        // 4.
        editTextView.setSelection(Math.min(position, editTextView.getText().length()));
    }

    public void setInputEnabled(boolean isEnabled) {
        // Stored first because setEnabled reads it.
        this.isInputEnabled = isEnabled;
        setEnabled(isEnabled);
    }

    /**
     * Formats value with trailing zeros up to decimalPlaces.
     */
    private BigDecimal fillValueByTrailingZeros() {
        String formattedValue;
        if(value == null) {
            formattedValue = Common.format(0d, decimalPlaces, decimalPlaces);
        } else {
            formattedValue = Common.format(value.doubleValue(), decimalPlaces, decimalPlaces);
        }
        return new BigDecimal(formattedValue);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass result is discarded, but the call is still needed because View checks
        // that it was made during state saving.
        super.onSaveInstanceState();
        Bundle state = new Bundle();

        state.putString(STATE_VALUE, editTextView.getText().toString());
        state.putInt(STATE_DECIMAL_PLACES, decimalPlaces);

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Null goes to the superclass because View rejects saved state that is not an
        // AbsSavedState, and this Bundle is not one.
        super.onRestoreInstanceState(null);
        if (state instanceof Bundle) {
            Bundle savedState = (Bundle) state;
            // setText runs the text watcher, so value is reparsed from the restored text.
            editTextView.setText(savedState.getString(STATE_VALUE));
            decimalPlaces = savedState.getInt(STATE_DECIMAL_PLACES, 0);
        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Children save no state of their own. Several instances share the same inflated child
        // ids, so their EditText states would otherwise overwrite one another.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    public void setNeedToFillTrailingZeroes(boolean isNeedToFillTrailingZeroes) {
        this.isNeedToFillTrailingZeroes = isNeedToFillTrailingZeroes;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setDecimalPlaces(int decimalPlaces) {
        // Only affects later focus-loss formatting and state saving; the current text is not
        // reformatted.
        this.decimalPlaces = decimalPlaces;
    }
}
