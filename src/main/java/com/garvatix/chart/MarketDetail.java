/*
 * Holds one candle: open, high, low and close as floats, a timestamp, and flags marking it as an
 * empty gap filler or a generated placeholder. The flag setters are package-private, so only chart
 * code can mark candles.
 */
package com.garvatix.chart;

import java.util.Date;

public class MarketDetail {
    /**
     * Prices stay -1 until set; the empty and generated candles built in this package never set
     * them.
     */
    private float high = -1;
    private float low = -1;
    private float open = -1;
    private float close = -1;
    private boolean isEmptyCandle = false;
    private boolean isGeneratedCandle = false;

    /**
     * Defaults to the time the object was created.
     */
    private Date timeStamp = new Date();

    public boolean getIsEmptyCandle() {
        return isEmptyCandle;
    }

    void setIsEmptyCandle(boolean val) {
        isEmptyCandle = val;
    }

    public boolean isGeneratedCandle() {
        return isGeneratedCandle;
    }

    void setIsGeneratedCandle(final boolean val) {
        isGeneratedCandle = val;
    }

    public void setHigh(float val) {
        high = val;
    }

    public void setLow(float val) {
        low = val;
    }

    public void setOpen(float val) {
        open = val;
    }

    public void setClose(float val) {
        close = val;
    }

    public void setTimeStamp(Date val) {
        timeStamp = val;
    }

    public float getHigh() {
        return high;
    }

    public float getLow() {
        return low;
    }

    public float getOpen() {
        return open;
    }

    public float getClose() {
        return close;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("H:");
        sb.append(high);
        sb.append(" L:");
        sb.append(low);
        sb.append(" O:");
        sb.append(open);
        sb.append(" C:");
        sb.append(close);
        sb.append("}");
        return sb.toString();
    }


}
