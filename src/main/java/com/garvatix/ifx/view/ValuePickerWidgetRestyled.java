/*
 * A compound input view that inflates a layout chosen by a styled attribute into itself and
 * forwards label, hint, error, enabled and focus settings to the inflated label and EditTextLayout
 * children. The constructor reads the layout, label and hint resources first, then inflates, then
 * create() looks up the children. Every setter after construction relies on create() having found
 * those children. Instance state is saved and restored for this view only, not for its children.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvatix.ifx.R;

import java.math.BigDecimal;

/**
 * Widget that combines an optional label with an {@link EditTextLayout} inflated from a
 * configurable layout.
 */
public class ValuePickerWidgetRestyled extends RelativeLayout{
    /**
     * Fallback passed to getResourceId when no layout attribute is given.
     */
    private final int DEFAULT_LAYOUT = 0;

    /**
     * The inflated layout must contain views with ids edit_text_layout and label, because create()
     * casts both without a null check.
     */
    private final int layout;
    private TextView labelTextView;
    private EditText editText;
    private EditTextLayout editTextLayout;

    /**
     * Both stay empty when their attributes are absent; create() reads them, so they must be set
     * before it runs.
     */
    private String hint = "";
    private String label = "";


    /**
     * Listener informed when the value changes.
     */
    public interface ChangeListener {
        public void onValueChange(ValuePickerWidgetRestyled valuePickerWidgetRestyled, BigDecimal currentValue);
    }

    public ValuePickerWidgetRestyled(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray themedAttributes = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.ValuePickerWidget, 0, 0);

        // Get values from attributes
        this.layout = themedAttributes.getResourceId(0, DEFAULT_LAYOUT);

        int labelResId = themedAttributes.getResourceId(2, 0);
        if (labelResId != 0) {
            this.label = context.getString(labelResId);
        }

        int hintResId = themedAttributes.getResourceId(3, 0);
        if (hintResId != 0) {
            this.hint = context.getString(hintResId);
        }
        themedAttributes.recycle();

        // Inflate the layout
        LayoutInflater.from(context)
                .inflate(this.layout, this, true);

        // Must follow inflate, since findViewById only searches children that are already
        // attached.
        create(context, attributeSet);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // Children are not frozen under their ids, so several instances with the same child ids do
        // not overwrite each other's saved entries.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }

    @Override
    public void setEnabled(boolean enabled) {
        editTextLayout.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    private void create(Context context, AttributeSet attributeSet) {

        editTextLayout = (EditTextLayout) findViewById(R.id.edit_text_layout);
        editTextLayout.setHint(hint);
        editText = editTextLayout.getEditText();
        TypedArray a = context.getTheme()
                .obtainStyledAttributes(attributeSet, R.styleable.ValuePickerWidget, 0, 0);

        a.getBoolean(1, false);
        a.recycle();

        labelTextView = (TextView) findViewById(R.id.label);

        labelTextView = (TextView) findViewById(R.id.label);




        // An empty label uses GONE, so it takes no space, whereas setLabel uses INVISIBLE, which
        // keeps its space.
        if (TextUtils.isEmpty(label)) {
            labelTextView.setVisibility(View.GONE);
        } else {
            labelTextView.setText(label);
        }



    }

    public void setLabel(String label) {

        if (TextUtils.isEmpty(label)) {

            labelTextView.setVisibility(View.INVISIBLE);
        } else {


            labelTextView.setVisibility(View.VISIBLE);

            labelTextView.setText(label);
        }
        invalidate();
    }

    public EditText getEditText() {
        return editText;
    }

    public void setError(String error){
        try {
            editTextLayout.setError(error);
        }catch (Throwable t){
        }
        // A null or empty error turns error display off; any other text turns it on.
        if(TextUtils.isEmpty(error)) {
            editTextLayout.setErrorEnabled(false);
        }else{
            editTextLayout.setErrorEnabled(true);
        }
        editTextLayout.invalidate();
        getEditText().invalidate();
    }

    public CharSequence getError(){
        return editTextLayout.getError();
    }

    public void setHint(CharSequence hint) {
        editTextLayout.setHint(hint);
    }

    public void bindErrorView(TextView errorView){
        editTextLayout.bindErrorView(errorView);
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener listener){
        // The listener goes to the inner layout, not to this widget itself.
        editTextLayout.setOnFocusChangeListener(listener);
    }
}
