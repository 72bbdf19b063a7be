/*
 * Adapts an array of values, with an optional parallel array of int IDs, for a toolbar spinner.
 * The closed spinner view uses a selected layout coloured from the theme's action bar text
 * attribute and shows a tinted arrow, while drop-down rows use a plain layout. Both go through
 * instantiateItem, which reuses views through a holder stored as the view tag, and subclasses
 * supply setText to put each value into the row's text view.
 */
package com.garvatix.ifx.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.garvatix.ifx.R;

public abstract class ToolbarSpinnerAdapter<T> extends BaseAdapter {

    private final T[] mValues;
    private final int[] mIds;
    private final LayoutInflater mInflater;
    private final int mSelectedColor;
    private final Drawable mArrow;

    public ToolbarSpinnerAdapter(Context context, final T[] values, final int[] ids) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mValues = values;
        mIds = ids;

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.actionBarTextColour, typedValue, true);
        // The resolved attribute's data is used directly as a colour for both the text and the
        // arrow tint.
        mSelectedColor = typedValue.data;

        mArrow = DrawableCompat.wrap(context.getResources().getDrawable(R.drawable.abc_spinner_mtrl_am_alpha));
        DrawableCompat.setTint(mArrow, mSelectedColor);
    }

    @Override
    public int getCount() {
        // A null values array gives an empty spinner.
        return mValues != null ?
               mValues.length :
               0;
    }

    @Override
    public T getItem(int position) {
        return mValues[position];
    }

    @Override
    public long getItemId(int position) {
        // The ID is 0 when there are no IDs or the IDs array is shorter than the values.
        long id = 0;
        if (mIds != null && position < mIds.length) {
            id = mIds[position];
        }
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Selected-layout rows are recoloured on every call, reused views included.
        final View view = instantiateItem(position, convertView, R.layout.toolbar_spinner_item_selected);
        final Holder holder = (Holder) view.getTag();
        holder.Text.setTextColor(mSelectedColor);
        holder.Text.setCompoundDrawablesWithIntrinsicBounds(null, null, mArrow, null);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return instantiateItem(position, convertView, R.layout.toolbar_spinner_item);
    }

    private View instantiateItem(int position, View convertView, int layout) {

        Holder holder;
        View view = convertView;

        // A new view gets a Holder that stores itself as the tag, and a reused view's Holder is
        // read back from it; each layout needs a TextView with android.R.id.text1.
        if (view == null) {
            view = mInflater.inflate(layout, null);
            holder = new Holder(view);
        } else {
            holder = (Holder) view.getTag();
        }

        setText(holder.Text, getItem(position));

        return view;
    }

    public abstract void setText(TextView textView, final T value);

    /**
     * Linear search returning the first index whose ID matches, or -1 when none matches or there
     * are no IDs.
     */
    public int getItemPosition(int id) {
        if (mIds != null && mIds.length > 0) {
            for (int i = 0, count = mIds.length; i < count; i++) {
                if (mIds[i] == id) {
                    return i;
                }
            }
        }

        return -1;
    }

    private class Holder {
        final TextView Text;

        Holder(View view) {
            Text = (TextView) view.findViewById(android.R.id.text1);
            view.setTag(this);
        }
    }
}
