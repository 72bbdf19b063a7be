/*
 * Base for runnable requests that carry a priority, a run counter, and cancelled and clearable
 * flags. compareTo orders requests by priority alone, lowest first.
 */
package com.garvatix.ifx.controller;

public abstract class BaseRequest implements Runnable, Comparable {

    /**
     * Priorities run 1, 2 and 3; new requests start at normal.
     */
    public final static int PRIORITY_MIN     = 1;
    public final static int PRIORITY_NORMAL  = PRIORITY_MIN + 1;
    public final static int PRIORITY_MAX     = PRIORITY_NORMAL + 1;

    private int             priority         = PRIORITY_NORMAL;

    private int             count            = 0;

    private boolean         cancelled        = false;

    private boolean         clearable        = true;

    boolean                 executed         = false;

    public BaseRequest() {

    }

    /**
     * Increments first and returns the new value, so the first call returns 1.
     */
    public int increaseExecutedCount() {
        return ++count;
    }

    public int getExecutedCount() {
        return count;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setClearable(boolean clearable) {
        this.clearable = clearable;
    }

    public boolean isClearable() {
        return clearable;
    }

    /**
     * Only priority is compared, so equal priorities give 0. MIN against MAX gives -1 and MAX
     * against MIN gives 1. The argument must be a BaseRequest or the cast throws.
     */
    @Override
    public int compareTo(Object another) {
        BaseRequest request = (BaseRequest) another;
        if (request.priority == priority) {
            return 0;
        } else if (priority < request.priority) {
            return -1;
        } else {
            return 1;
        }
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
