/*
 * Builds two lists of field ids from array resources: the full list, minus any id in the optional
 * exclusion array, and an "available" subset of it. fields() holds every kept id in resource
 * order. available() holds the kept ids also present in the available array, or all of them when
 * both arrays have equal length, or none when the available array is empty. View holders use
 * isExcept and contains to decide which views to hide or index.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

public class ChangeFieldHolder {
    public static final ChangeField STUB = new ChangeField(-1);

    private final ChangeField[] mFields;
    private ChangeField[] mAvailableFields;
    private final int[] mExceptIds;

    public ChangeFieldHolder(Context context, int allId, int availableId) {
        this(context, allId, availableId, null);
    }

    public ChangeFieldHolder(Context context, int allId, int availableId, int[] exceptIds) {
        Resources res = context.getResources();
        TypedArray all = res.obtainTypedArray(allId);
        TypedArray available = res.obtainTypedArray(availableId);

        final int fieldSize = all.length();
        final int exceptSize = exceptIds != null ? exceptIds.length : 0;
        final boolean isSameLength = all.length() == available.length();
        final boolean isEmptyAvailable = available.length() == 0;

        // Sized as the full count minus the excluded count, so each excluded id is expected to
        // appear exactly once in the full array.
        mFields = new ChangeField[fieldSize - exceptSize];
        mAvailableFields = new ChangeField[0];
        // Assigned before the loop because isExcept reads it for every field below.
        mExceptIds = exceptIds;

        int index = -1;
        int availableIndex = -1;
        for(int i = 0; i < fieldSize; i++) {
            ChangeField field = new ChangeField(all.getResourceId(i, -1));
            if(!isExcept(field.id())) {
                mFields[++index] = field;
                // Equal lengths skip the id comparison: with 5 ids in each array, every kept field
                // becomes available, whatever the available ids are.
                if(!isEmptyAvailable && (isSameLength || contains(available, field))) {
                    // The available array grows by one slot per match, so three matches produce
                    // arrays of length 1, 2 and 3 in turn.
                    ChangeField[] tmp = new ChangeField[mAvailableFields.length + 1];
                    System.arraycopy(mAvailableFields, 0, tmp, 0, mAvailableFields.length);
                    mAvailableFields = tmp;
                    mAvailableFields[++availableIndex] = field;
                }
            }
        }
        // Both typed arrays are recycled only after the loop, since contains() still reads the
        // available one inside it.
        all.recycle();
        available.recycle();
    }

    /**
     * Linear scan of the resource ids; an entry that is not a resource reads as -1.
     */
    private boolean contains(TypedArray available, ChangeField field) {
        for(int i = 0, len = available.length(); i < len; i++) {
            if (available.getResourceId(i, -1) == field.id())
                return true;
        }
        return false;
    }

    public final boolean isExcept(int id) {
        if(mExceptIds != null) {
            for (int i : mExceptIds)
                if (i == id)
                    return true;
        }
        return false;
    }

    public final boolean contains(int id) {
        for(ChangeField field : mFields)
            if(field.id() == id)
                return true;
        return false;
    }

    public final boolean haveAvailable() {
        return mAvailableFields != null && mAvailableFields.length > 0;
    }

    public final ChangeField[] available() {
        return mAvailableFields;
    }

    public final ChangeField[] fields() {
        return mFields;
    }
}
