/*
 * Describes a market by id, name and weighting, and orders markets by weighting, heaviest first,
 * then by name.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class ApiMarketDTO implements Serializable, Comparable<ApiMarketDTO> {
    private int MarketId;
    private String Name;
    private int Weighting;

    public int getMarketId() {
        return MarketId;
    }

    public void setMarketId(int marketId) {
        this.MarketId = marketId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public int getWeighting() {
        return Weighting;
    }

    public void setWeighting(int weighting) {
        this.Weighting = weighting;
    }


    @Override
    public int compareTo(ApiMarketDTO another) {
        // equals is not overridden, so this shortcut fires only for the very same instance; a null
        // argument passes it and then throws NullPointerException on getWeighting below.
        if (this.equals(another)) {
            return 0;
        }
        if (getWeighting() == another.getWeighting()) {
            // Two null names compare as 0, and a single null name sorts first.
            if (getName() == null && another.getName() == null) {
                return 0;
            } else if (getName() == null || another.getName() == null) {
                return getName() == null ? -1 : 1;
            } else {
                return getName().compareTo(another.getName());
            }
        } else if (getWeighting() > another.getWeighting()) {
            // Higher weighting sorts first: weightings 5 and 3 give -1 here, so the 5 comes before
            // the 3.
            return -1;
        } else {
            return 1;
        }

    }

}
