/*
 * Walks an item's view tree once at construction, hiding text views whose ids the
 * ChangeFieldHolder excludes and indexing the remaining listed text views by id so the adapter can
 * fill them later. The sparse array is created only on the first match, so it stays null when
 * nothing matched; the getters and clearAdditionalViewsText guard for that.
 */
package com.garvatix.ifx.adapter;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.garvatix.ifx.view.ITextView;

class ChangeFieldAdapterHolder extends BaseMarketViewHolder {
    private SparseArray<ITextView> mAdditionalViews;

    ChangeFieldAdapterHolder(View itemView, ChangeFieldHolder changeFieldHolder) {
        super();
        collectAdditionalViews(itemView, changeFieldHolder);
    }

    /**
     * Depth-first recursion: groups are never indexed themselves, only leaf ITextViews, and
     * exclusion is tested before membership, so an id in both lists is hidden rather than kept.
     */
    private void collectAdditionalViews(View view, ChangeFieldHolder changeFieldHolder) {
        if(view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for(int i=0, len = viewGroup.getChildCount(); i < len; i++)
                collectAdditionalViews(viewGroup.getChildAt(i), changeFieldHolder);
        } else if (view instanceof ITextView) {
            if(changeFieldHolder.isExcept(view.getId())) {
                view.setVisibility(View.GONE);
            } else if (changeFieldHolder.contains(view.getId())) {
                if(mAdditionalViews == null)
                    mAdditionalViews = new SparseArray<>();
                // Two views with the same id keep only the last one visited.
                mAdditionalViews.put(view.getId(), (ITextView) view);
            }
        }
    }

    final ITextView getAdditionalView(int fieldId) {
        return mAdditionalViews != null ? mAdditionalViews.get(fieldId) : null;
    }

    void clearAdditionalViewsText() {
        if(getChangeView() != null)
            getChangeView().setText("");
        if(haveAdditionalViews()) {
            for(int i = 0; i < mAdditionalViews.size(); i++)
                mAdditionalViews.valueAt(i).setText("");
        }
    }

    final boolean haveAdditionalViews() {
        return mAdditionalViews != null && mAdditionalViews.size() > 0;
    }
}
