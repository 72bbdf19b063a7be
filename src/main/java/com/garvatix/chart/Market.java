/*
 * Holds one market's candles in a Vector-based PriceList, together with its id, bar period, price
 * type and a non-empty candle count. addPriceAndEmptyCandles appends a candle and, for intraday
 * periods, first inserts empty filler candles for any whole intervals skipped since the previous
 * candle. Callers receive the list itself from getPriceList and change it directly.
 */
package com.garvatix.chart;

import com.garvatix.ifx.bean.PriceBarsInterval;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class Market {
    //each market should have unique identifier
    private int marketId = -1;
    //number of nonEmpty candles in market
    private int numNonEmptyCandles = 0;

    private final PriceList priceList;
    private PriceBarsInterval period;
    private String marketPriceType;


    public Market() {
        priceList = new PriceList();
        period = new PriceBarsInterval();
    }

    public void setMarketId(int mId) {
        marketId = mId;
    }

    public int getMarketId() {
        return marketId;
    }

    public PriceList getPriceList() {
        return priceList;
    }

    /**
     * The count is only stored here; addPriceAndEmptyCandles does not update it.
     */
    public void setNumNonEmptyCandles(int num) {
        numNonEmptyCandles = num;
    }

    public int getNumNonEmptyCandles() {
        return numNonEmptyCandles;
    }

    public String getMarketPriceType() {
        return marketPriceType;
    }

    public void setMarketPriceType(String marketPriceType) {
        this.marketPriceType = marketPriceType;
    }

    /**
     * Add price & empty candles to market data to get consistent
     * market with appropriate number of empty candles.
     *
     * @param mktDetail
     */
    public void addPriceAndEmptyCandles(MarketDetail mktDetail){

        if (getPriceList().size() == 0){
            getPriceList().add(mktDetail);
            return;
        }

        final MarketDetail tempPrevCandleDetail = getPriceList().get(getPriceList().size() - 1);
        final Date prevDate = tempPrevCandleDetail.getTimeStamp();

        final boolean isNextDayCandle = isNextDayCandle(prevDate, mktDetail.getTimeStamp());

        // Gaps are filled only when both candles fall on the same day of year and the period is at
        // most one day (86,400,000 ms); gaps across days are left as they are.
        if (!isNextDayCandle && getPeriod().getIntervalMillisec() <= (86400 * 1000)){

            final long diff = mktDetail.getTimeStamp().getTime() - prevDate.getTime();
            final long interval = getPeriod().getIntervalMillisec();
            // Subtracting 1 keeps a candle exactly one interval later from producing filler.
            // Example: interval 60000 and diff 180000 give 179999/60000 = 2 empty candles; diff
            // 60000 gives 0.
            final int noOfMissingCandles =  (int) (( diff -  1) / interval);


            if(noOfMissingCandles > 0){

                final Calendar cal = Calendar.getInstance();
                cal.setTime(prevDate);

                for (int i = 0; i < noOfMissingCandles; i++){
                    final MarketDetail mdNewEmpty = new MarketDetail();
                    // Each filler candle advances by the interval in whole seconds from the
                    // previous candle's time.
                    cal.add(Calendar.SECOND, (int) (interval / 1000));
                    mdNewEmpty.setIsEmptyCandle(true);
                    mdNewEmpty.setTimeStamp(cal.getTime());
                    getPriceList().add(mdNewEmpty);
                }
            }
        }

        getPriceList().add(mktDetail);

    }

    /**
     * Only DAY_OF_YEAR is compared, in the default calendar's time zone, so the same day in
     * different years counts as the same day.
     */
    private boolean isNextDayCandle(Date pCandleDate, Date nCandleDate){
        final Calendar cal1 = Calendar.getInstance();
        cal1.setTime(pCandleDate);
        final Calendar cal2 = Calendar.getInstance();
        cal2.setTime(nCandleDate);
        try {
            final int prevDay =cal1.get(Calendar.DAY_OF_YEAR);
            final int nextDay =cal2.get(Calendar.DAY_OF_YEAR);
            if (prevDay != nextDay){
                return true;
            }else {
                return false;
            }
        }catch(Exception ex){
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Market:");
        builder.append(marketId);
        builder.append(" Period:");
        builder.append(getPeriod().toString());
        builder.append(" No of non-Empty candles:");
        builder.append(numNonEmptyCandles);
        builder.append(" Data:");
        // Prints at most the first and last five candles, with "..." when any are skipped.
        // Example: 12 candles print 0..4, "...", 7..11; 8 candles print all eight with no
        // ellipsis.
        final int limit = 5;
        int i = 0;
        int pSize = priceList.size();
        final int limitNearTheBound = Math.min(pSize, limit);
        for (; i < limitNearTheBound; ++i) {
            builder.append(priceList.elementAt(i).toString());
        }
        final int index2 = Math.max(i, priceList.size() - limit);
        if (index2 > i) {
            builder.append("...");
        }
        for (i = index2; i < priceList.size(); ++i) {
            builder.append(priceList.elementAt(i).toString());
        }
        return builder.toString();
    }

    public class PriceList extends Vector<MarketDetail> {
        private static final long serialVersionUID = -1674821231778251789L;
    }

    public void setPeriod(PriceBarsInterval pPeriod) {
        period = pPeriod;
    }

    public PriceBarsInterval getPeriod() {
        return period;
    }
}
