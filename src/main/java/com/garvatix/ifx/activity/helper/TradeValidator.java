/*
 * Checks a stop or limit order's trigger price against the closest price the market allows,
 * returning a localized error string or null, and also computes profit or loss between two prices.
 * getSLOrderErrorMessage rounds the trigger to the market's decimal places and shifts the
 * reference price by minimum tick distances through PriceInTicks to get stop and limit bounds. It
 * then compares the trigger against getThresholdPrice, which uses a knockout-specific distance on
 * knockout markets. The first calculatePLFromPrice unpacks market fields for the second, which
 * does the arithmetic.
 */
package com.garvatix.ifx.activity.helper;

import android.content.Context;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;

import java.math.BigDecimal;

public class TradeValidator {

    private static final String TAG = TradeValidator.class.getSimpleName();

    /**
     * Calculates if the entered stop or Limit Order price is correct
     *
     * @param ctx        - context for strings
     * @param targetPrice      - bid or ask price for trigger
     * @param direction  - buy or sell
     * @param marketInfo - market
     * @param orderType  - type of the order
     * @param slOrder    - DTO for validation
     */
    public static String getSLOrderErrorMessage(Context ctx, double targetPrice, String direction,
                                                ApiMarketInformationDTO marketInfo, int orderType, ApiStopLimitOrderDTO slOrder) {

        // Any missing input returns null, the same value as a passing price, so a null result does
        // not prove the price was checked.
        if (ctx == null || marketInfo == null || slOrder == null) {
            Log.d(TAG, "Can't validate order price: incorrect input params");
            return null;
        }
        // A stop with a trailing distance above 0.00001 skips every price check and is accepted.
        if ((Common.STOP == orderType) && slOrder.getTrailingDistance() > 0.00001) {
            return null;
        }

        // decPoints stays 0 when the decimal places string fails to parse; knockout markets always
        // round to 1 place.
        int decPoints = 0;
        try {
            if (marketInfo.isKnockout()) {
                decPoints = 1;
            } else {
                decPoints = Integer.valueOf(marketInfo.getPriceDecimalPlaces());
            }
        } catch (NumberFormatException e) {
            Log.d(TAG, "Can't validate order price: incorrect decimal places value", e);
        }

        // new BigDecimal(double) carries the double's binary error, so the value is rounded
        // HALF_UP to decPoints before any comparison; e.g. 1.23456 at 4 places becomes 1.2346.
        BigDecimal triggerPrice = new BigDecimal(slOrder.getTriggerPrice().doubleValue());
        triggerPrice = triggerPrice.setScale(decPoints, BigDecimal.ROUND_HALF_UP);

        // Any negative trigger fails here, since it is below 0.00001 and not 0; a trigger of
        // exactly 0 passes and also skips the later checks, which need a positive price.
        if (triggerPrice.doubleValue() < 0.00001 && triggerPrice.doubleValue() != 0) {
            return ctx.getString(R.string.sl_price_error_greater, "0");
        }
        BigDecimal stopPrice;
        BigDecimal limitPrice;

        // The flag is true only for guaranteed stops on markets that define a guaranteed minimum
        // distance.
        double minDistance = OrderMinDistanceHelper.getMinDistanceInTicks(targetPrice,
                (Common.STOP == orderType && slOrder.isGuaranteed() && marketInfo.getGuaranteedOrderMinDistance() != null), marketInfo);

        // in any case here we need to find out the distance for opposite order
        double secMinDistance = OrderMinDistanceHelper.getMinDistanceInTicks(targetPrice, false,
                marketInfo);

            // For a sell the stop bound lies minDistance ticks below the reference price and the
            // limit bound secMinDistance ticks above; for any other direction the sides swap.
            PriceInTicks priceInTicks = new PriceInTicks(targetPrice, marketInfo);
            if ("sell".equals(direction)) {
                stopPrice = new BigDecimal(priceInTicks.subtract(minDistance).ToPrice());
                limitPrice = new BigDecimal(priceInTicks.add(secMinDistance).ToPrice());
            } else {
                stopPrice = new BigDecimal(priceInTicks.add(minDistance).ToPrice());
                limitPrice = new BigDecimal(priceInTicks.subtract(secMinDistance).ToPrice());
            }
        stopPrice = stopPrice.setScale(decPoints, BigDecimal.ROUND_HALF_UP);
        limitPrice = limitPrice.setScale(decPoints, BigDecimal.ROUND_HALF_UP);


        // Stop rule: a sell trigger must not exceed the threshold and a buy trigger must not fall
        // below it; the message shows the threshold rounded to decPoints.
        if (Common.STOP == orderType && triggerPrice.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal thresholdPrice = new BigDecimal(getThresholdPrice(marketInfo, targetPrice, stopPrice, true));
            thresholdPrice = thresholdPrice.setScale(decPoints, BigDecimal.ROUND_HALF_UP);
            if (triggerPrice.compareTo(thresholdPrice) > 0 && "sell".equals(direction)) {
                return ctx.getString(R.string.price_error_lower, Common.roundPrice(thresholdPrice.doubleValue(), decPoints));
            }
            if (triggerPrice.compareTo(thresholdPrice) < 0 && "buy".equals(direction)) {
                return ctx.getString(R.string.price_error_greater, Common.roundPrice(thresholdPrice.doubleValue(), decPoints));
            }
        }

        // The limit rule mirrors the stop rule: a sell trigger must not fall below the threshold
        // and a buy trigger must not exceed it.
        if (Common.LIMIT == orderType && triggerPrice.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal thresholdPrice = new BigDecimal(getThresholdPrice(marketInfo, targetPrice, limitPrice, false)); // secondary threshold
            thresholdPrice = thresholdPrice.setScale(decPoints, BigDecimal.ROUND_HALF_UP);
            if (triggerPrice.compareTo(thresholdPrice) < 0 && "sell".equals(direction)) {
                return ctx.getString(R.string.price_error_greater, Common.roundPrice(thresholdPrice.doubleValue(), decPoints));
            }
            if (triggerPrice.compareTo(thresholdPrice) > 0 && "buy".equals(direction)) {
                return ctx.getString(R.string.price_error_lower, Common.roundPrice(thresholdPrice.doubleValue(), decPoints));
            }
        }
        return null;
    }

    /**
     * Knockout markets ignore actualPrice and use the reference price minus the knockout minimum
     * distance for the primary (stop) threshold, or plus it for the secondary (limit) one; other
     * markets use actualPrice as given.
     */
    private static double getThresholdPrice(ApiMarketInformationDTO marketInfo, double refPrice, BigDecimal actualPrice, boolean primaryThreshold) {
        if (marketInfo.isKnockout()) {
            return primaryThreshold ? refPrice - getMinDistanceForKo(marketInfo) : refPrice + getMinDistanceForKo(marketInfo);
        } else {
            return actualPrice.doubleValue();
        }
    }

    /**
     * Divides the market minimum distance by betPer (1 when absent), the trailing stop conversion
     * factor and 100, then multiplies by the point factor divisor; e.g. 50 with all factors 1
     * gives 0.5.
     */
    private static double getMinDistanceForKo(ApiMarketInformationDTO marketInfo) {
        double betPer = marketInfo.getBetPer() != null ? marketInfo.getBetPer().doubleValue() : 1.0d;
        double min = marketInfo.getMinDistance();
        min = min / betPer;
        min = min / marketInfo.getTrailingStopConversionFactor();
        min = min / 100;
        min = min * marketInfo.getPointFactorDivisor();
        return min;
    }

    public static double calculatePLFromPrice(double currentPrice, double openPrice,
                                              ApiMarketInformationDTO marketInfo, double quantity, String direction, boolean isOrder) {

        if (marketInfo == null) return 0.0;
        double betPer = marketInfo.getBetPer() != null ? marketInfo.getBetPer().doubleValue() : 1.0;
        return calculatePLFromPrice(currentPrice, openPrice,
                // fields from marketInfo:
                marketInfo.getPointFactorDivisor(),
                betPer,
                quantity,
                marketInfo.getQuantityConversionFactor().doubleValue(),
                marketInfo.getTrailingStopConversionFactor(),
                direction, isOrder);
    }

    public static double calculatePLFromPrice(double currentPrice, double openPrice,
                                              double pfd, double betPer, double quantity, double qcf, double trailingStopConversionFactor, String direction, boolean isOrder) {


        // all comaparision in points (factor)

        int pClosePrice = (int) currentPrice;
        int pOpenPrice = (int) openPrice;
        // buy (open - close) , sell (close - open)
        int closeOpenDiff = 1;
        // The product closeOpenDiff * orderSign is -1 for sell and 1 for any other direction,
        // whether or not isOrder is set; e.g. a sell order gives -1 * 1 and a sell position 1 *
        // -1.
        int orderSign = -1;
        if ("sell".equals(direction)) {
            if (isOrder) {
                closeOpenDiff = -1;
                orderSign = 1;
            }
        } else if (!isOrder) {
            closeOpenDiff = -1;
        } else {
            orderSign = 1;
        }


        // Keeps the whole part and scales the fraction by 100 / pfd, and the cast to int truncates
        // toward zero; with pfd 1, price 1.2345 becomes 1 + 23.45 = 24.45.
        double ptClosePrice = pClosePrice + ((currentPrice - pClosePrice) / pfd * 100);
        double ptOpenPrice = pOpenPrice + ((openPrice - pOpenPrice) / pfd * 100);

        double ptDiff = ptClosePrice - ptOpenPrice;
        // Undoes that scaling on the difference: with open 1.2300 (24.00) and close 1.2345
        // (24.45), ptDiff 0.45 gives priceDiff 0.0045 for pfd 1.
        double priceDiff = ptDiff / 100 * pfd;
        // dealers use price factors and point factor
        priceDiff = priceDiff / betPer / trailingStopConversionFactor; // this is "1 for 1" amount, adjusted with fixed TSCF
        // The division by trailingStopConversionFactor above is cancelled here, so the net result
        // is priceDiff / betPer * -quantity / qcf times the direction sign.
        double pnl = priceDiff * (-quantity) / qcf * trailingStopConversionFactor * closeOpenDiff * orderSign;

        return pnl;
    }


}
