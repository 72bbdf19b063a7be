/*
 * An abstract RecyclerView adapter base that watches a set of market ids, caches market
 * information and streaming prices by market id, and pushes each update straight into the view
 * holders currently showing that market. Holders are recorded when created and bound from the
 * cached market and price. Incoming updates find their holders through getMarketId(position) and
 * force-set the new values, then pass to the delegates in the order they were added. A selected
 * change field is stored in default shared preferences under a key that subclasses supply, and the
 * adapter redraws when the stored value changes while it is attached. The change-field methods
 * dereference mFieldHolder, which only initialize() assigns, and only when getChangeFieldKey() is
 * non-null.
 */
package com.garvatix.ifx.activity.recycle.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.activity.recycle.delegates.BaseDelegate;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.ChangeFieldHolder;
import com.garvatix.ifx.adapter.GridMarketStatusSelector;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.HFGridView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMarketAdapter<DataType, VH extends BaseMarketViewHolder> extends BaseRecyclerAdapter<DataType, VH> implements SharedPreferences.OnSharedPreferenceChangeListener, HFGridView.StateAdapter {

    public static final String TAG = "BaseMarketAdapter";

    private final SharedPreferences mPreferences;
    private final SharedPreferences.Editor mEditor;

    /**
     * Replaced by a new array on every add or remove, never edited in place; starting empty makes
     * every delegate loop a no-op until a delegate is added.
     */
    private BaseDelegate[] mDelegates = new BaseDelegate[0];

    /**
     * Keyed by market id and filled only for ids accepted by haveMarketId, like mPrices below.
     */
    private final SparseArray<ApiMarketInformationDTO> mMarkets = new SparseArray<>();
    private final SparseArray<StreamingPriceDTO> mPrices = new SparseArray<>();
    /**
     * Holders created since the last clear; pushed updates reach only these, and the list is
     * emptied on detach and in forceInitialize.
     */
    private final ArrayList<VH> mHolders = new ArrayList<>();

    /**
     * Market ids this adapter accepts; market and price updates for any other id are ignored.
     */
    private int[] mIds = new int[0];
    /**
     * Ids that have received market information at least once, each recorded once thanks to the
     * contains check in updateMarkets.
     */
    private int[] mUpdatedMarketsIds = new int[0];
    /**
     * Last field applied, compared against the stored preference so that an unchanged value causes
     * no redraw.
     */
    private ChangeField mCurrentField;

    private GridMarketStatusSelector mMarketStatusSelector;
    private OnSpreadButtonClickListener mSpreadClickListener;

    private ChangeFieldHolder mFieldHolder;
    private OnChangeFieldChangedListener mListener;

    /**
     * A null marketIds keeps the empty array, so haveMarketId simply returns false; one editor is
     * created here and reused for every write.
     */
    public BaseMarketAdapter(Context context, int[] marketIds) {
        super(context);

        if (marketIds != null) {
            mIds = marketIds;
        }

        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mPreferences.edit();
    }

    public SparseArray<StreamingPriceDTO> getPrices() {
        return mPrices;
    }

    public BaseDelegate[] getDelegates() {
        return mDelegates;
    }

    /**
     * The status selector is rebuilt on every call, but the field holder and current field are
     * only set when a preference key exists; otherwise they keep their previous values.
     */
    protected void initialize() {
        mMarketStatusSelector = createStatusSelector();
        if (getChangeFieldKey() != null) {
            mFieldHolder = createChangeFieldHolder();
            mCurrentField = getChangeField();
        }
    }

    /**
     * Rebuilds the adapter so that a new view type or mode takes effect. Detaching first releases
     * the preference listener and the delegates; clearing the holders and the recycled pool stops
     * old holders from being reused with a stale layout. Delegates added earlier are discarded and
     * do not get onAttach again, and reattaching happens only if the adapter was attached before.
     */
    protected void forceInitialize(RecyclerView list) {
        final boolean attached = isAttached();
        if (attached) {
            onDetach();
        }

        mHolders.clear();
        list.getRecycledViewPool().clear();

        mDelegates = new BaseDelegate[0];

        initialize();

        if (attached) {
            onAttach();
        }

        notifyDataSetChanged();
    }

    @Override
    protected VH createItemHolder(ViewGroup parent, int viewType) {
        // The holder is registered in mHolders so that later market and price pushes can reach it
        // without a rebind.
        final VH holder = createHolder(parent, viewType);
        holder.setChangeFieldHolder(mFieldHolder);
        mHolders.add(holder);

        for (BaseDelegate delegate : mDelegates) {
            delegate.onHolderCreate(holder, viewType);
        }

        return holder;
    }

    @Override
    protected void bindItemHolder(VH viewHolder, DataType data, int getDataPosition, int getAdapterPosition) {
        // The price is looked up only when market info is cached, so a price that arrives before
        // its market info is stored but not shown on bind. All setters run before any apply call,
        // so each apply step sees the complete state.
        final ApiMarketInformationDTO market = mMarkets.get(getMarketId(getDataPosition));
        final StreamingPriceDTO price = (market != null) ? mPrices.get(market.getMarketId()) : null;

        viewHolder.setMarket(market);
        viewHolder.setPrice(price);
        viewHolder.setData(data);

        viewHolder.applyMarket(market);
        viewHolder.applyData(data);
        viewHolder.applyPrice(price);

        for (BaseDelegate delegate : mDelegates) {
            delegate.onHolderBind(viewHolder, data, getDataPosition, getAdapterPosition);
        }
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences,
            String key
    ) {
        // Also fires after setChangeField's own write; mCurrentField already equals the stored
        // field then, so no second redraw happens. Delegates receive every key, not just this one.
        if (key.equals(getChangeFieldKey())) {
            final ChangeField field = getChangeField();
            if (field != null && !field.equals(mCurrentField)) {
                mCurrentField = field;
                notifyDataSetChanged();
            }
        }

        for (BaseDelegate delegate : mDelegates) {
            delegate.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }

    @Override
    public void onAttach() {
        super.onAttach();

        if (mPreferences != null) {
            // Registered here and unregistered in onDetach, so the adapter reacts to preference
            // changes only while attached.
            mPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        for (BaseDelegate delegate : mDelegates) {
            delegate.onAttach();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mPreferences != null) {
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        mHolders.clear();

        for (BaseDelegate delegate : mDelegates) {
            delegate.onDetach();
        }
    }

    /**
     * For each watched market it caches the market, calls the hook, pushes to the holders showing
     * it, records the id and notifies the delegates one market at a time. After the loop the
     * delegates get the whole array, including unwatched markets and a null array.
     */
    public void updateMarkets(final ApiMarketInformationDTO[] markets) {
        final int length = markets != null ? markets.length : 0;
        for (int i = 0; i < length; i++) {
            final ApiMarketInformationDTO market = markets[i];
            final int marketId = market.getMarketId();

            if (haveMarketId(marketId)) {
                mMarkets.put(marketId, market);
                onMarketUpdate(market);

                final List<VH> marketHolders = holdersForMarketId(market.getMarketId());
                for (VH vh : marketHolders) {
                    vh.forceSetMarket(market);
                }

                if (!Common.contains(mUpdatedMarketsIds, marketId)) {
                    mUpdatedMarketsIds = Common.add(mUpdatedMarketsIds, marketId);
                }
                for (BaseDelegate delegate : mDelegates) {
                    delegate.updateMarket(market);
                }
            }
        }
        for (BaseDelegate delegate : mDelegates) {
            delegate.updateMarkets(markets);
        }
    }

    /**
     * Hook for subclasses, called after the market is cached and before any holder sees it.
     */
    public void onMarketUpdate(final ApiMarketInformationDTO market) {
        // No Implementation
    }

    public void updatePrices(final List<StreamingPriceDTO> prices) {
        // A null or empty list returns early, so delegates' updatePrices is not called; the array
        // overload passes null or empty input on to them.
        if (prices != null && prices.size() > 0) {
            updatePrices(prices.toArray(new StreamingPriceDTO[prices.size()]));
        }
    }

    public void updatePrices(final StreamingPriceDTO[] prices) {
        final int length = prices != null ? prices.length : 0;
        for (int i = 0; i < length; i++) {
            final StreamingPriceDTO price = prices[i];
            updatePrice(price);
        }
        for (BaseDelegate delegate : mDelegates) {
            delegate.updatePrices(prices);
        }
    }

    /**
     * The same order as a market update: cache, hook, matching holders, then delegates; ids that
     * are not watched are dropped.
     */
    public void updatePrice(final StreamingPriceDTO price) {
        final int marketId = price.getMarketId();

        if (haveMarketId(marketId)) {
            mPrices.put(marketId, price);
            onPriceUpdate(price);

            final List<VH> marketHolders = holdersForMarketId(marketId);
            for (VH vh : marketHolders) {
                vh.forceSetPrice(price);
            }

            for (BaseDelegate delegate : mDelegates) {
                delegate.updatePrice(price);
            }
        }
    }

    public void onPriceUpdate(final StreamingPriceDTO price) {
        //No Implementation
    }

    /**
     * Returns the first tracked holder whose id matches and which still has an adapter position
     * (-1 means it is not bound), or null.
     */
    VH holderForId(int itemId) {
        final int length = mHolders.size();
        for (int i = 0; i < length; i++) {
            final BaseMarketViewHolder holder = mHolders.get(i);
            if ((holder.getId() == itemId) && (holder.getAdapterPosition() > -1)) {
                return (VH) holder;
            }
        }

        return null;
    }

    /**
     * Several holders can show one market, so all matches are collected into a new list; holders
     * with no position are skipped before getMarketId is asked.
     */
    public ArrayList<VH> holdersForMarketId(int marketId) {
        final int length = mHolders.size();
        final ArrayList<VH> holders = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            final BaseMarketViewHolder holder = mHolders.get(i);
            if ((holder.getPosition() > -1) && (getMarketId(holder.getPosition()) == marketId)) {
                holders.add((VH) holder);
            }
        }

        return holders;
    }

    public ArrayList<VH> getHolders() {
        return mHolders;
    }

    public boolean haveMarketId(int marketId) {
        for (int id : mIds) {
            if (id == marketId) {
                return true;
            }
        }

        return false;
    }

    /**
     * A linear scan over the cached keys; true only once updateMarkets has stored info for this
     * id.
     */
    public boolean haveMarketInfo(int marketId) {
        final int length = mMarkets.size();
        for (int i = 0; i < length; i++) {
            final int currId = mMarkets.keyAt(i);
            if (currId == marketId) {
                return true;
            }
        }

        return false;
    }

    public ApiMarketInformationDTO getMarketInfo(int marketId) {
        return mMarkets.get(marketId);
    }

    public int[] getMarketIds() {
        return mIds;
    }

    public int[] getUpdatedMarketIds() {
        return mUpdatedMarketsIds;
    }

    public void addMarketId(int marketId) {
        // Unlike mUpdatedMarketsIds, there is no contains check before adding.
        mIds = Common.add(mIds, marketId);
    }

    public void setMarketIds(int[] marketIds) {
        // The caller's array is kept by reference, so changes the caller later makes to it change
        // the watched ids.
        mIds = (marketIds == null) ? new int[0] : marketIds;
    }

    public void removeMarketId(int marketId) {
        mIds = Common.remove(mIds, marketId);
    }

    /**
     * Only the id lists are reset; cached markets and prices stay in place.
     */
    public void clearMarketIds() {
        mIds = new int[0];
        mUpdatedMarketsIds = new int[0];
    }

    /**
     * Grows the array by one and copies the old delegates across; a delegate added while attached
     * gets onAttach at once, since it missed the adapter's own call.
     */
    public void addDelegate(BaseDelegate delegate) {
        final BaseDelegate[] holder = mDelegates;
        final int length = holder.length;
        mDelegates = new BaseDelegate[length + 1];
        System.arraycopy(holder, 0, mDelegates, 0, length);
        mDelegates[length] = delegate;

        if (isAttached()) {
            delegate.onAttach();
        }
    }

    /**
     * Removes only the first delegate that is an instance of clazz (subclasses match too). Example
     * with [A, B, C] and B at i = 1: A is copied to index 0, then one element (3 - 1 - 1) starting
     * at C is copied to index 1. The removed delegate is detached before the array is swapped.
     */
    public void removeDelegate(Class<?> clazz) {
        final int length = mDelegates.length;
        for (int i = 0; i < length; i++) {
            if (clazz.isInstance(mDelegates[i])) {
                final int newLength = length - 1;
                final BaseDelegate[] replacement = (newLength == 0) ? new BaseDelegate[0] : new BaseDelegate[newLength];

                // If we aren't removing the first delegate, copy all before elements into the replacement array
                if (i != 0) {
                    System.arraycopy(mDelegates, 0, replacement, 0, i);
                }
                // Copy the rest
                System.arraycopy(mDelegates, i + 1, replacement, i, length - i - 1);

                // Remove delegate from starting array
                if (isAttached()) {
                    mDelegates[i].onDetach();
                }

                mDelegates = replacement;
                break;
            }
        }
    }

    /**
     * The default maps a position to a market id by narrowing the item's stable id to int;
     * subclasses can override this.
     */
    public int getMarketId(int position) {
        return (int) getItemId(position);
    }

    public GridMarketStatusSelector getStatusSelector() {
        return mMarketStatusSelector;
    }

    protected GridMarketStatusSelector createStatusSelector() {
        return null;
    }

    public abstract VH createHolder(
            ViewGroup parent,
            int viewType
    );

    /**
     * Returning null disables the change-field feature in initialize().
     */
    protected String getChangeFieldKey() {
        return null;
    }

    protected ChangeFieldHolder createChangeFieldHolder() {
        return null;
    }

    public void setOnSpreadButtonClickListener(OnSpreadButtonClickListener listener) {
        mSpreadClickListener = listener;
    }

    public OnSpreadButtonClickListener getOnSpreadButtonClickListener() {
        return mSpreadClickListener;
    }

    /**
     * A null or unchanged field is ignored. The new id is saved asynchronously with apply(), and
     * each tracked holder re-applies its price so the shown figure changes without a full rebind.
     * Each delegate then sees each holder, and the listener is told last.
     */
    public void setChangeField(ChangeField field) {
        if (field != null && !field.equals(mCurrentField)) {
            mCurrentField = field;
            mEditor.putInt(getChangeFieldKey(), field.id()).apply();

            for (VH holder : mHolders) {
                holder.forceApplyPrice();

                for (BaseDelegate delegate : mDelegates) {
                    delegate.onApplyPrice(holder);
                }
            }

            if (mListener != null) {
                mListener.onChangeFieldChanged(this, field);
            }
        }
    }

    public ChangeField getChangeField() {
        // If no id is stored, -1 is used; an unknown id resolves to the first available field.
        int id = mPreferences.getInt(getChangeFieldKey(), -1);
        return getAvailableChangeFieldForId(id);
    }

    public ChangeField getCurrentChangeField() {
        if (mCurrentField == null) {
            mCurrentField = getChangeField();
        }

        return mCurrentField;
    }

    /**
     * Example: with available ids [3, 5] a request for -1 returns the field with id 3. When
     * nothing is available, the stub is returned.
     */
    public ChangeField getAvailableChangeFieldForId(int id) {
        if (mFieldHolder.haveAvailable()) {
            for (ChangeField field : mFieldHolder.available()) {
                if (field.id() == id) {
                    return field;
                }
            }

            return mFieldHolder.available()[0];
        }

        return ChangeFieldHolder.STUB;
    }

    /**
     * Cycles through the available fields and wraps around. Example: for ids [3, 5, 7] and current
     * id 7, index is 2, which equals --length (2), so index becomes 0 and id 3 is chosen; an
     * unknown current id also restarts at 0. mCurrentField must be non-null here.
     */
    public void nextChangeField() {
        if (!mFieldHolder.haveAvailable()) {
            return;
        }

        ChangeField[] fields = mFieldHolder.available();
        int length = fields.length;
        int index = -1;
        int id = mCurrentField.id();

        // Find our current index
        for (int i = 0; i < length; i++) {
            if (id == fields[i].id()) {
                index = i;
                break;
            }
        }

        // Compute the next index
        index = ((index == -1) /* Our current field wasn't found */
                || (index == --length) /* We are at the end of the array */) ? 0 : index + 1;

        this.setChangeField(fields[index]);
    }

    public void setOnChangeFieldChangeListener(OnChangeFieldChangedListener listener) {
        mListener = listener;
    }

    /**
     * Returns the first delegate of the given type, or null.
     */
    public BaseDelegate getDelegate(Class<?> clazz) {
        for (BaseDelegate delegate : mDelegates) {
            if (clazz.isInstance(delegate)) {
                return delegate;
            }
        }

        return null;
    }

    public interface OnChangeFieldChangedListener {
        void onChangeFieldChanged(BaseMarketAdapter adapter, ChangeField newField);
    }

    public interface OnSpreadButtonClickListener<DataType> {
        void onBuyClick(View view, DataType data, int position, long id, StreamingPriceDTO price);

        void onSellClick(View view, DataType data, int position, long id, StreamingPriceDTO price);

        void onTradeClick(View view, DataType data, int position, long id, StreamingPriceDTO price);
    }

}
