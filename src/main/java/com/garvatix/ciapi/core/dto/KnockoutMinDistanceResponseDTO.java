/*
 * Serializable response holding a minimum knockout distance and an int code for its units. A new
 * instance reads 0.0 and 0.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class KnockoutMinDistanceResponseDTO implements Serializable {

    /**
     * The distance is a bare double whose unit comes from the int beside it. This class never
     * interprets that code, so callers must read the two values together.
     */
    private double KnockoutMinDistance;
    
    private int KnockoutMinDistanceUnits;

    public KnockoutMinDistanceResponseDTO() {
    }

    /**
     * @return the KnockoutMinDistance
     */
    public double getKnockoutMinDistance() {
        return KnockoutMinDistance;
    }

    /**
     * @param KnockoutMinDistance the KnockoutMinDistance to set
     */
    public void setKnockoutMinDistance(double KnockoutMinDistance) {
        this.KnockoutMinDistance = KnockoutMinDistance;
    }

    /**
     * @return the KnockoutMinDistanceUnits
     */
    public int getKnockoutMinDistanceUnits() {
        return KnockoutMinDistanceUnits;
    }

    /**
     * @param KnockoutMinDistanceUnits the KnockoutMinDistanceUnits to set
     */
    public void setKnockoutMinDistanceUnits(int KnockoutMinDistanceUnits) {
        this.KnockoutMinDistanceUnits = KnockoutMinDistanceUnits;
    }

}
