/*
 * Computes profit and loss for open positions and converts between prices, points and PnL for stop
 * and limit orders. Every formula uses the market's point factor divisor, bet-per and conversion
 * factors. Prices are split into whole and fractional parts and rescaled by the divisor over 100
 * before differences are taken. Grouped positions are summed recursively over their members.
 */
package com.garvatix.ifx.util;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;

public class PNLCalculations {

    /**
     * setupDirection compares a raw string against each value's string. NONE has an empty string;
     * it takes the BUY formula in calculatePNLFromStopLimitPrice and counts as an ask side in
     * calculatePointsFromPnl.
     */
    public enum Direction {
        BUY("buy"),
        SELL("sell"),
        NONE("");
        private String value;

        public String getValue() {
            return value;
        }

        private Direction(String value) {
            this.value = value;
        }
    }

    public enum StopLimitType {
        STOP("Stop"),
        LIMIT("Limit"),
        NONE("");
        private String value;

        public String getValue() {
            return value;
        }

        private StopLimitType(String value) {
            this.value = value;
        }
    }

    /**
     * A group is summed over its members, recursing through nested groups; an empty group gives 0.
     * A single position's per-unit spread is multiplied by its quantity.
     */
    public static double calculatePnLForPosition(OpenPositionsAdapterDTO position, ApiMarketInformationDTO marketInfo) {

        if (position instanceof OpenPositionsAdapterAmalgamatedDTO) {
            double accum = 0d;
            for (OpenPositionsAdapterDTO dto : ((OpenPositionsAdapterAmalgamatedDTO) position).getPositionsList()) {
                accum += calculatePnLForPosition(dto, marketInfo);
            }
            return accum;
        }

        double pnlPt = computePnlPt(position, marketInfo, marketInfo.getPointFactorDivisor());
        return pnlPt * position.getQuantity();

    }

    private static double computePnlPt(OpenPositionsAdapterDTO position, ApiMarketInformationDTO marketInfo, int pointFactor) {

        double betPer;
        double qcf;

        betPer = marketInfo.getBetPer() != null ? marketInfo.getBetPer() : 1.0;
        // A missing conversion factor defaults to 0 here, so the guard below returns 0 instead of
        // dividing by zero.
        qcf = marketInfo.getQuantityConversionFactor() != null ? marketInfo.getQuantityConversionFactor() : 0.0;

        if (qcf == 0.0) {
            return 0;
        }

        // Only BUY measures current minus open price; every other direction string measures open
        // minus current.
        if (setupDirection(position.getDirection()) == Direction.BUY) {
            return calculateSpreadPt(position.getCurrentPrice(), position.getPriceDouble(), betPer, qcf, pointFactor);
        } else {
            return calculateSpreadPt(position.getPriceDouble(), position.getCurrentPrice(), betPer, qcf, pointFactor);
        }
    }


    /**
     * Example: with pointFactor 10000, betPer 1 and qcf 1, val1 1.21 and val2 1.20 become 100.21
     * and 100.20 through toPt, giving about 0.01.
     */
    private static double calculateSpreadPt(double val1, double val2, double betPer, double qcf, int pointFactor) {
        return (toPt(val1, pointFactor) - toPt(val2, pointFactor)) / (betPer * qcf);
    }

    /**
     * SELL measures entry price minus stopLimitPrice and any other direction the reverse, scaled
     * by quantity. Unlike computePnlPt, a missing conversion factor defaults to 1.0, so the result
     * is not forced to zero.
     */
    public static double calculatePNLFromStopLimitPrice(ApiMarketInformationDTO marketInfo, Direction direction, double stopLimitPrice, double price, double quantity) {
        double pnl = 0;
        double betPer = 0;
        double qcf = 0;
        double pointFactor = 0;

        betPer = marketInfo.getBetPer() != null ? marketInfo.getBetPer() : 1.0;
        qcf = marketInfo.getQuantityConversionFactor() != null ? marketInfo.getQuantityConversionFactor() : 1.0;
        pointFactor = marketInfo.getPointFactorDivisor();

        if(direction==Direction.SELL) {
            pnl = calculateSpreadPt(price, stopLimitPrice, betPer, qcf, (int)pointFactor);
        } else {
            pnl = calculateSpreadPt(stopLimitPrice, price, betPer, qcf, (int)pointFactor);
        }

        return pnl * quantity;
    }

    /**
     * Computes PnL per unit times qcf over the trailing stop factor, signed by side and order
     * type. Example: BUY LIMIT, pnl 50, quantity 10, qcf 2, twc 1 gives sign -1 times -1, so 5
     * times 2 over 1 is 10. A missing qcf or zero quantity gives 0.
     */
    public static double calculatePointsFromPnl(double pnl, double quantity, ApiMarketInformationDTO marketInfo, StopLimitType stopLimitType, Direction direction) {

        boolean isAsk = false;
        boolean isStop = false;
        double qcf = 0;
        double twc = 0;
        double points;

        isAsk = direction != Direction.BUY ? true : false;

        // The stop pairing here is LIMIT with BUY or STOP with SELL. calculatePriceFromPoints uses
        // the same pairing; calculatePointsFromPrice uses the opposite one.
        isStop = (stopLimitType == StopLimitType.LIMIT && direction == Direction.BUY) ||
                (stopLimitType == StopLimitType.STOP && direction == Direction.SELL) ?
                true : false;


        qcf = marketInfo.getQuantityConversionFactor() != null ? marketInfo.getQuantityConversionFactor() : 0;
        twc = marketInfo.getTrailingStopConversionFactor();

        if (!(qcf == 0 || quantity == 0)) {
            points = (isAsk ? 1 : -1) * (isStop ? -1 : 1) * ((pnl / quantity) * qcf) / twc;
        } else {
            points = 0;
        }
        return points;
    }

    /**
     * Each price's fraction is rescaled by 100 over the divisor. The difference is flipped for
     * stop pairings, scaled by the divisor over 100, and divided by betPer and twc. A zero divisor
     * returns 0.
     */
    public static double calculatePointsFromPrice(double price1, double price2, ApiMarketInformationDTO marketInfo, StopLimitType stopLimitType, Direction direction) {

        boolean isStop = false;
        double pointFactor = 0;
        double betPer = 0;
        double twc = 0;

        isStop = (stopLimitType == StopLimitType.LIMIT && direction == Direction.SELL) ||
                (stopLimitType == StopLimitType.STOP && direction == Direction.BUY) ?
                true : false;

        pointFactor = marketInfo.getPointFactorDivisor();
        if (pointFactor == 0) {
            return 0;
        }

        betPer = marketInfo.getBetPer() != null ? marketInfo.getBetPer() : 1.0;
        twc = marketInfo.getTrailingStopConversionFactor();

        price1 = (int) price1 + (price1 - (int) price1) * 100.0 / pointFactor;
        price2 = (int) price2 + (price2 - (int) price2) * 100.0 / pointFactor;
        double spread = ((price1 - price2) * (isStop ? -1 : 1)) / 100.0 * pointFactor;
        return spread / betPer / twc;
    }

    /**
     * Reverses calculatePointsFromPrice's scaling: the point distance times betPer and twc is
     * subtracted from the rescaled price, or added for stop pairings, and the fraction is scaled
     * back.
     */
    public static double calculatePriceFromPoints(double fillPrice, double points, ApiMarketInformationDTO marketInfo, StopLimitType stopLimitType, Direction direction) {

        boolean isStop = false;
        double pointFactor = 0;
        double betPer = 0;
        double twc = 0;
        double sum;
        double fraction;
        int greaterPart;

        pointFactor = marketInfo.getPointFactorDivisor();
        if (pointFactor == 0) {
            return 0;
        }

        betPer = marketInfo.getBetPer() != null ? marketInfo.getBetPer() : 1.0;
        twc = marketInfo.getTrailingStopConversionFactor();

        isStop = (stopLimitType == StopLimitType.LIMIT && direction == Direction.BUY) ||
                (stopLimitType == StopLimitType.STOP && direction == Direction.SELL) ?
                true : false;

        fillPrice = (int) fillPrice + (fillPrice - (int) fillPrice) * 100.0 / pointFactor;
        // Example: with divisor 10000, betPer 1, twc 1 and no stop, 1.2345 rescales to 1.002345.
        // Subtracting 0.0045 * 100 / 10000 leaves 1.0023, whose fraction scales back to 0.23, so
        // the result is 1.23.
        sum = fillPrice - (isStop ? -1 : 1) * points * betPer * twc * 100.0 / pointFactor;
        greaterPart = (int) sum;
        fraction = (sum - greaterPart) * pointFactor / 100.0;
        return greaterPart + fraction;
    }


    /**
     * Only an exact "buy" maps to BUY; any other string, including empty, maps to SELL. A null
     * string throws NullPointerException.
     */
    public static PNLCalculations.Direction setupDirection(String direction) {
        if (direction.equals(PNLCalculations.Direction.BUY.getValue())) {
            return Direction.BUY;
        } else {
            return Direction.SELL;
        }
    }

    public static PNLCalculations.Direction setupOppositeDirection(String direction) {
        if (direction.equals(PNLCalculations.Direction.BUY.getValue())) {
            return Direction.SELL;
        } else {
            return Direction.BUY;
        }
    }

    public static PNLCalculations.StopLimitType setupStopLimitType(boolean isStop) {
        if (isStop) {
            return StopLimitType.STOP;
        } else {
            return StopLimitType.LIMIT;
        }
    }

    /**
     * The whole part is scaled by pointFactor over 100 while the fraction is kept as is. For
     * example, 1.2345 with pointFactor 10000 gives 100 + 0.2345 = 100.2345.
     */
    private static double toPt(double val1, int pointFactor) {
        int big = (int) val1;
        return pointFactor * big / 100.0 + (val1 - big);
    }

}
