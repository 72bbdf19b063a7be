/*
 * Map from long keys to values kept in two parallel arrays in insertion order, so an entry can be
 * reached by key, by value or by position. mKeys[i] and mValues[i] always belong together, and
 * mSize equals both array lengths because every insertion and removal reallocates both arrays to
 * exactly the new size. Lookups are linear scans. Position-taking methods treat -1, the not-found
 * index from indexOfKey and indexOfValue, as a no-op, so removing a missing key or value returns
 * null and changes nothing.
 */
package com.garvatix.ifx.activity.recycle.utils;

import java.util.Comparator;

public class ForceArray<V> {
    private static final int NOT_EXIST = -1;
    private long[] mKeys;
    private Object[] mValues;
    private int mSize;

    public ForceArray() {
        mKeys = new long[0];
        mValues = new Object[0];
        mSize = 0;
    }

    /**
     * An existing key keeps its position and only its value is replaced; a new key grows both
     * arrays by one and goes at the end, so each new key costs a copy of the whole store.
     */
    public void add(long key, V value) {
        int k = indexOfKey(key);
        if (k != NOT_EXIST) {
            mValues[k] = value;
        } else {
            //就是添加到列尾
            long[] ks = new long[mSize + 1];
            System.arraycopy(mKeys, 0, ks, 0, mSize);
            mKeys = ks;
            Object[] ms = new Object[mSize + 1];
            System.arraycopy(mValues, 0, ms, 0, mSize);
            mValues = ms;

            mKeys[mSize] = key;
            ms[mSize] = value;
            mSize++;
        }
    }

    public V remove(long key) {
        int k = indexOfKey(key);
        return removeAtPosition(k);
    }

    public V remove(V v) {
        int k = indexOfValue(v);
        return removeAtPosition(k);
    }

    /**
     * Key and value move together so the pairing survives the exchange.
     */
    public void swap(int fromPosition, int toPosition) {
        V tmp = getValueByPosition(fromPosition);
        long tmpK = getKeyByPosition(fromPosition);

        setAtPosition(fromPosition, getKeyByPosition(toPosition), getValueByPosition(toPosition));
        setAtPosition(toPosition, tmpK, tmp);
    }

    public V getValueByPosition(int fromPosition) {
        if (fromPosition != NOT_EXIST)
            return (V) mValues[fromPosition];
        else
            return null;
    }

    public long getKeyByPosition(int fromPosition) {
        if (fromPosition != NOT_EXIST)
            return mKeys[fromPosition];
        else
            return 0;
    }

    public V setAtPosition(int position, long key, V v) {
        if (position != NOT_EXIST) {
            mValues[position] = v;
            mKeys[position] = key;
            return null;
        } else {
            return null;
        }
    }

    public V removeAtPosition(int position) {
        if (position != NOT_EXIST) {
            V ret = (V) mValues[position];

            // Both arrays shrink by one: the part before position is copied unchanged and the tail
            // shifts left, e.g. removing position 1 from size 4 copies 1 element, then the
            // remaining 2.
            long[] ks = new long[mSize - 1];
            System.arraycopy(mKeys, 0, ks, 0, position);
            System.arraycopy(mKeys, position + 1, ks, position, mSize - position - 1);
            mKeys = ks;

            Object[] ms = new Object[mSize - 1];
            System.arraycopy(mValues, 0, ms, 0, position);
            System.arraycopy(mValues, position + 1, ms, position, mSize - position - 1);
            mValues = ms;

            mSize--;
            return ret;
        } else {
            return null;
        }
    }

    /**
     * @return NOT_EXIST if not found
     */
    public int indexOfKey(long key) {
        int k = NOT_EXIST;
        for (int i = 0; i < mSize; i++) {
            if (mKeys[i] == key) {
                k = i;
                break;
            }
        }
        return k;
    }

    /**
     * @return NOT_EXIST if not found
     */
    public int indexOfValue(V value) {
        int k = NOT_EXIST;
        // A null probe matches null entries without calling equals, which would throw; otherwise
        // value.equals decides, and the first equal entry wins.
        if (value == null) {
            for (int i = 0; i < mSize; i++) {
                if (mValues[i] == null) {
                    k = i;
                    break;
                }
            }
        } else {
            for (int i = 0; i < mSize; i++) {
                if (value.equals(mValues[i])) {
                    k = i;
                    break;
                }
            }
        }
        return k;
    }

    public boolean containsKey(long key) {
        return indexOfKey(key) != NOT_EXIST;
    }

    /**
     * @return null if not exist
     */
    public V get(long id) {
        int k = indexOfKey(id);
        if (k != NOT_EXIST) {
            V v = (V) mValues[k];
            return v;
        } else {
            return null;
        }
    }

    /**
     * Linear scan returning the first value the comparator accepts against base, or null when none
     * matches or the store is empty.
     */
    public V get(Object base, ObjectEqualComparator comparator) {
        V v = null;
        for (int i = 0; i < mSize; i++) {
            V target = (V) mValues[i];
            if (comparator.isSame(base, target)) {
                v = (V) mValues[i];
                break;
            }
        }
        return v;
    }

    /**
     * Positions outside 0 to mSize - 1 return -1 here instead of throwing.
     */
    public long keyAtPosition(int position) {
        if (position < 0 || position >= mSize)
            return -1;
        return mKeys[position];
    }

    public V valueAtPosition(int position) {
        if (position < 0 || position >= mSize)
            return null;
        return (V) mValues[position];
    }

    public void clear() {
        mKeys = new long[0];
        mValues = new Object[0];
        mSize = 0;
    }

    public int size() {
        return mSize;
    }

    /**
     * Each pass takes item m and inserts it into the already sorted prefix 0 to m - 1.
     */
    public void sort(Comparator<V> comparator) {
        // stable binary insertion sort, keys move together with their values
        for (int m = 0; m < mSize; m++) {
            Object value = mValues[m];
            long key = mKeys[m];

            // find the insert position among the already sorted items
            int low = 0;
            // The search ends at the first item that compares greater than value, so equal items
            // keep their order: inserting 5 into 3, 5, 7 leaves low at 2, after the existing 5.
            int high = m;
            while (low < high) {
                int mid = (low + high) >>> 1;
                if (comparator.compare((V) value, (V) mValues[mid]) < 0) {
                    high = mid;
                } else {
                    low = mid + 1;
                }
            }

            // shift the greater items one step to the right
            int count = m - low;
            // Counts 1 and 2 are moved by hand, case 2 falling through so the nearer item moves
            // too; other counts, including 0 when the item is already in place, use arraycopy,
            // which handles the overlapping ranges.
            switch (count) {
                case 2:
                    mKeys[low + 2] = mKeys[low + 1];
                    mValues[low + 2] = mValues[low + 1];
                case 1:
                    mKeys[low + 1] = mKeys[low];
                    mValues[low + 1] = mValues[low];
                    break;
                default:
                    System.arraycopy(mKeys, low, mKeys, low + 1, count);
                    System.arraycopy(mValues, low, mValues, low + 1, count);
            }
            mKeys[low] = key;
            mValues[low] = value;
        }
    }

    /**
     * Callback for get(Object, ObjectEqualComparator) that decides whether a stored value matches
     * a probe.
     */
    interface ObjectEqualComparator<V> {
        boolean isSame(V buddy, V target);
    }

    public static class SwapEqualComparator implements ObjectEqualComparator {
        @Override
        public boolean isSame(Object buddy, Object target) {
            // Two nulls match and a null target never matches a non-null probe; otherwise
            // target.equals(buddy) decides.
            if (buddy == null && target == null) {
                return true;
            } else if (target == null) {
                return false;
            }
            return target.equals(buddy);
        }
    }
}
