/*
 * Works out the minimal allowed order distance in ticks for a market, and formats its guaranteed
 * order premium, from the market DTO's unit codes and values.
 */
package com.garvatix.ifx.activity.helper;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;

public class OrderMinDistanceHelper {
    private static final int PERCENTS_COUNT = 100;

    /**
     * Returns minimal allowed distance in ticks
     *
     * @param price The price
     * @param isGuaranteed Price type - guaranteed or not
     * @param market api market DTO
     * @return distance in ticks
     */
    public static double getMinDistanceInTicks(double price, boolean isGuaranteed, ApiMarketInformationDTO market) {
        int minDistance;
        double value = 0;

        // Guaranteed orders use their own units and value; a null guaranteed distance leaves the
        // value at 0.
        if (!isGuaranteed) {
            minDistance = market.getMinDistanceUnits();
            value = market.getMinDistance();
        } else {
            minDistance = market.getGuaranteedOrderMinDistanceUnits();
            if (market.getGuaranteedOrderMinDistance() != null) {
                value = market.getGuaranteedOrderMinDistance();
            }
        }

        PriceInTicks priceInTicks = new PriceInTicks(price, market);

        if (minDistance == 26) { // PERCENT
            // The percent case takes a share of the price expressed in ticks, e.g. 5000 ticks at
            // value 2 gives 5000 * 2 / 100 = 100 ticks; a units code other than the two handled
            // returns 0.
            return priceInTicks.getTicks() * value / PERCENTS_COUNT;
        } else if (minDistance == 27) { // TICKS
            return value;
        }

        return 0; // no min distance
    }

    public static boolean isGuaranteedOrderPremiumInPercent(ApiMarketInformationDTO marketInformationDTO) {
        return marketInformationDTO.getGuaranteedOrderPremiumUnits() == 2;
    }

    public static String getGuaranteedOrderPremium(ApiMarketInformationDTO marketInformationDTO) {
        String res;
        // Units code 2 scales the premium by 100 before formatting, e.g. 0.25 becomes "25.0";
        // otherwise the Double is formatted as it is.
        if (isGuaranteedOrderPremiumInPercent(marketInformationDTO)) {
            res = Double.valueOf(marketInformationDTO.getGuaranteedOrderPremium()*100).toString();
        } else {
            res = marketInformationDTO.getGuaranteedOrderPremium().toString();
        }
        return res;
    }
}
