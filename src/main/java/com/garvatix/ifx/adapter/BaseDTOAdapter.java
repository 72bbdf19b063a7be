/*
 * Array adapter for rows tied to markets that keeps an id-to-row index and a cache of market
 * information by market id. Subclasses supply each item's id and market id and apply market info
 * to an item; the base uses these to keep indexMap current on add, insert and remove. Adding a
 * list starts market information requests and streaming for every market shown, and addMarketInfo
 * stores replies and applies them to matching rows. notifyDataSetChanged is gated by an update
 * flag and a time threshold.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.widget.ArrayAdapter;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseDTOAdapter<DataDTO> extends ArrayAdapter<DataDTO> {

    protected Context context;

    /**
     * Maps an item's id, narrowed to int, to its row index; -1 is returned by getItemPosition for
     * ids not present.
     */
    final Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>();
    /**
     * Market information by market id, filled by addMarketInfo and emptied by clear.
     */
    protected final Map<Integer, ApiMarketInformationDTO> infoMap = new HashMap<Integer, ApiMarketInformationDTO>();
    protected boolean isUpdateEnabled = true;
    /**
     * Set only while updates are disabled; used as the start of the refresh throttle window.
     */
    private long lastUpdated;

    BaseDTOAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        setContext(context);
    }

    BaseDTOAdapter(Context context, int textViewResourceId, List<DataDTO> objects) {
        super(context, textViewResourceId, objects);
        setContext(context);
    }

    protected Controller getController() {
        return Controller.getInstance();
    }

    public abstract void marketUpdated(StreamingPriceDTO data);

    public abstract int getMarketId(int position);

    public int getItemPosition(int id) {
        final Integer position = indexMap.get(id);
        return position != null ? position : -1;
    }


    public boolean isMarketInfoExist(int id) {
        return infoMap.containsKey(id);
    }

    public boolean addMarketInfo(ApiMarketInformationDTO[] infoArray) {

        boolean result = false;

        // Every info entry is compared with every row, so each row with that market id is updated;
        // the result is true if at least one entry matched any row.
        for (ApiMarketInformationDTO info : infoArray) {

            final int marketId = info.getMarketId();

            for (int i = 0; i < getCount(); i++) {
                if (info.getMarketId() == getMarketId(i)) {
                    infoMap.put(marketId, info);
                    applyMarketInfo(info, getItem(i));
                    result = true;
                }
            }
        }

        // Refreshes once after all entries are applied, even when nothing matched.
        notifyDataSetChanged();

        return result;

    }

    protected abstract void applyMarketInfo(ApiMarketInformationDTO info, DataDTO data);

    public ApiMarketInformationDTO getMarketInfo(int id) {
        return infoMap.get(id);
    }

    @Override
    public Context getContext() {
        return context;
    }

    protected void setContext(Context context) {
        this.context = context;
    }

    /**
     * One id per row in row order; duplicates are kept when two rows share a market.
     */
    public int[] getMarketIds() {
        List<Integer> ids = new ArrayList<Integer>();

        for (int i = 0; i < getCount(); i++)
            ids.add(getMarketId(i));

        int result[] = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++)
            result[i] = ids.get(i);

        return result;

    }

    public abstract long getItemId(int position);

    @Override
    public void clear() {
        super.clear();

        indexMap.clear();
        infoMap.clear();

    }


    @Override
    public void add(final DataDTO object) {
        super.add(object);

        int id = (int) getItemId(object);

        // The new item is always last, so its index is count minus one; a second item with the
        // same id overwrites the earlier entry.
        indexMap.put(id, getCount() - 1);

    }

    public abstract long getItemId(DataDTO object);


    public void addAll(List<DataDTO> object) {

        // Null or empty lists return early, so no requests or refresh happen.
        if (object == null || object.size() == 0) return;

        for (int i = 0; i < object.size(); i++)
            add(object.get(i));

        // Items are all added first so one request covers every market id.
        requestData();
        notifyDataSetChanged();

    }

    public void requestData() {
        int[] ids = getMarketIds();

        // With no rows nothing is requested or streamed.
        if (ids.length == 0) return;

        getController().requestMarketInformation(ids);
        getController().streamMarket(ids, true);

    }

    @Override
    public void remove(DataDTO object) {
        super.remove(object);

        // Removal shifts later rows, so the whole index is rebuilt.
        indexMap.clear();

        for (int i = 0; i < getCount(); i++)
            indexMap.put((int) getItemId(i), i);
    }


    @Override
    public void insert(DataDTO object, int index) {
        super.insert(object, index);

        indexMap.clear();

        // Insertion shifts later rows, so the whole index is rebuilt.
        for (int i = 0; i < getCount(); i++)
            indexMap.put((int) getItemId(i), i);
    }

    public boolean isListsEqual(final ApiMarketDTO[] newList) {
        // True only when the index is non-empty, has the same size as the new list and contains
        // every new market id; an empty adapter always returns false.
        if (indexMap != null && !indexMap.isEmpty() && indexMap.size() == newList.length) {
            for (ApiMarketDTO market : newList) {
                if (!indexMap.containsKey(market.getMarketId()))
                    return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        // While disabled, the call is dropped and its time recorded.
        if (!isUpdateEnabled) {
            lastUpdated = SystemClock.elapsedRealtime();
            return;
        }

        final long now = SystemClock.elapsedRealtime();
        final int updateThreshold = getContext().getResources().getInteger(R.integer.list_update_threshold);
        // If the threshold were 500 ms and a call arrived at 1000 ms while disabled, an enabled
        // call at 1300 ms is dropped and one at 1600 ms refreshes.
        if(now - lastUpdated < updateThreshold){
            return;
        }
        super.notifyDataSetChanged();
    }

    public void enableUpdate() {
        isUpdateEnabled = true;
    }

    public void disableUpdate() {
        isUpdateEnabled = false;
    }
}
