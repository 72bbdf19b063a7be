/*
 * Orders market search results: non-option markets come first, sorted by descending weighting and
 * then by name, followed by option markets sorted by formatted name, expiry, option type and
 * strike price. Null markets sort before all others, and at each tie-break a null field sorts
 * before a non-null one.
 */
package com.garvatix.ifx.activity.recycle.utils;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.util.Common;

import java.util.Comparator;

public class MarketSearchComparator implements Comparator<ApiMarketInformationDTO>{

    @Override
    public int compare(ApiMarketInformationDTO lhs, ApiMarketInformationDTO rhs) {
        if (lhs == null && rhs == null) {
            return 0;
        }
        if (lhs == null) {
            return -1;
        }
        if (rhs == null) {
            return 1;
        }

        // Past this point at least one side is an option market.
        if (!Common.isOptionMarket(lhs) && !Common.isOptionMarket(rhs)) {
            return compareTo(lhs, rhs);
        }

        // put options market after the other markets
        if (Common.isOptionMarket(lhs) && !Common.isOptionMarket(rhs)) {
            return 1;
        }
        if (!Common.isOptionMarket(lhs) && Common.isOptionMarket(rhs)) {
            return -1;
        }

        // both are option markets
        String lhsName = Common.isOptionMarket(lhs)
                ? Common.formatOptionMarketName(lhs.getName(),lhs)
                : lhs.getName();
        // Both sides are option markets here, so each name is passed through
        // formatOptionMarketName before comparing.
        String rhsName = Common.isOptionMarket(rhs)
                ? Common.formatOptionMarketName(rhs.getName(),rhs)
                : rhs.getName();
        // Names are compared ignoring case. For example, "Abc" and "ABC" go on to be ordered by
        // expiry, option type and strike price.
        if (!lhsName.toUpperCase().equals(rhsName.toUpperCase())) {
            // sort by market name A-Z
            return lhsName.toUpperCase().compareTo(rhsName.toUpperCase());
        } else {
            // A null expiry, option type or strike price sorts before a non-null one.
            if (lhs.getExpiryUtc() == null
                    ? rhs.getExpiryUtc() != null
                    : !lhs.getExpiryUtc().equals(rhs.getExpiryUtc())) {
                // sort by expiry
                if (lhs.getExpiryUtc() == null || rhs.getExpiryUtc() == null) {
                    // Only one side can be null here, because two null expiries count as equal in
                    // the test above and fall through to option type.
                    return lhs.getExpiryUtc() == null ? -1 : 1;
                }
                return lhs.getExpiryUtc().compareTo(rhs.getExpiryUtc());
            } else {
                //if same expiry
                if (lhs.getOptionType() == null
                        ? rhs.getOptionType() != null
                        : !lhs.getOptionType().equals(rhs.getOptionType())) {
                    //sort by option type
                    if (lhs.getOptionType() == null || rhs.getOptionType() == null) {
                        return lhs.getOptionType() == null ? -1 : 1;
                    }
                    return lhs.getOptionType().compareTo(rhs.getOptionType());
                } else {
                    //if same option type
                    if (lhs.getStrikePrice() == null
                            ? rhs.getStrikePrice() != null
                            : !lhs.getStrikePrice().equals(rhs.getStrikePrice())) {
                        // sort by strike price
                        if (lhs.getStrikePrice() == null || rhs.getStrikePrice() == null) {
                            return lhs.getStrikePrice() == null ? -1 : 1;
                        }
                        return lhs.getStrikePrice().compareTo(rhs.getStrikePrice());
                    } else {
                        // Markets that match in formatted name, expiry, option type and strike
                        // compare equal, so a stable sort keeps their input order.
                        return 0;
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when lhs has the larger weighting, so heavier markets come first: weightings 5
     * and 3 give -1 and the weight 5 market leads. Equal weightings fall back to a case-sensitive
     * name comparison with null names first.
     */
    private int compareTo(ApiMarketInformationDTO lhs, ApiMarketInformationDTO rhs) {
        if (lhs.equals(rhs)) {
            return 0;
        } else if (lhs.getWeighting() > rhs.getWeighting()) {
            return -1;
        } else if (lhs.getWeighting() == rhs.getWeighting()) {
            if (lhs.getName() == null && rhs.getName() == null) {
                return 0;
            }
            if (lhs.getName() == null || rhs.getName() == null) {
                return lhs.getName() == null ? -1 : 1;
            }
            return lhs.getName().compareTo(rhs.getName());
        } else {
            return 1;
        }
    }
}
