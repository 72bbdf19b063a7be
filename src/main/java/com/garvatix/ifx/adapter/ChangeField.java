/*
 * Wraps an integer id and treats two fields as equal when their ids match.
 */
package com.garvatix.ifx.adapter;

public final class ChangeField {
    private final int mId;

    public ChangeField(final int id) {
        mId = id;
    }

    public final int id() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        // For any other object it falls back to identity equality.
        return o instanceof ChangeField ? ((ChangeField)o).id() == id() : super.equals(o);
    }
}
