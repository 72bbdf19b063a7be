/*
 * Extends a streamed price with display data: full and short market names, decimal places, bid and
 * offer direction hints, a status summary and a sort weighting. The copy constructor duplicates
 * both the parent's state and these fields. compareTo orders prices for listing by weighting and
 * then by name.
 */
package com.garvatix.ifx.bean;

import com.garvatix.ciapi.core.dto.PriceDTO;
import com.garvatix.ifx.util.Common;

import java.io.Serializable;

/**
 * Price bean which stores the decimal places value
 */
public class StreamingPriceDTO extends PriceDTO implements Serializable, Comparable<StreamingPriceDTO> {

    private String marketName;
    /**
     * Defaults to five decimals until the market's precision is supplied.
     */
    private int priceDecimalPlaces = 5;
    private int offerDirection, bidDirection;
    private int statusSummary = Common.MARKET_STATUS_UNDEFINE;
    private String shortName;
    private int Weighting;

    public StreamingPriceDTO() {
    }

    /*
     * copy constructor
     */
    public StreamingPriceDTO(StreamingPriceDTO zigote) {
        // The parent copy constructor handles the inherited price fields, and the fields below are
        // copied one by one, so a new field here needs a matching line.
        super(zigote);

        this.marketName = zigote.marketName;
        this.priceDecimalPlaces = zigote.priceDecimalPlaces;
        this.offerDirection = zigote.offerDirection;
        this.bidDirection = zigote.bidDirection;
        this.shortName = zigote.shortName;
        this.statusSummary = zigote.statusSummary;
        this.Weighting = zigote.Weighting;
    }

    public String getMarketName() {
        return marketName;
    }

    public void setMarketName(String marketName) {
        this.marketName = marketName;
    }

    public int getPriceDecimalPlaces() {
        return priceDecimalPlaces;
    }

    public void setPriceDecimalPlaces(int priceDecimalPlaces) {
        this.priceDecimalPlaces = priceDecimalPlaces;
    }

    public void setOfferDirection(int offerDirection) {
        this.offerDirection = offerDirection;
    }

    public void setBidDirection(int bidDirection) {
        this.bidDirection = bidDirection;
    }

    public int getOfferDirection() {
        return offerDirection;
    }

    public int getBidDirection() {
        return bidDirection;
    }

    public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getShortNameIfAvailable(){
		// Falls back to the full market name when no short name is set.
		return shortName == null ? marketName : shortName;
	}

    public void setStatusSummary(int StatusSummary){
    	this.statusSummary = StatusSummary;
    }
    
    public int getStatusSummary(){
    	return this.statusSummary;
    }

    public int getWeighting() {
		return Weighting;
	}

	public void setWeighting(int weighting) {
		Weighting = weighting;
	}

	@Override
	public int compareTo(StreamingPriceDTO another) {
		// Equal objects compare as 0 before weighting is checked.
		if( this.equals(another) )
			return 0;
		// With the same weighting, prices are ordered by market name; a null name comes first and
		// two null names are equal.
		if( this.getWeighting() == another.getWeighting() )
		{
			if( this.getMarketName() == null && another.getMarketName() == null )
				return 0;
			if( this.getMarketName() == null )
				return -1;
			if( another.getMarketName() == null )
				return 1;
			return this.getMarketName().compareTo(another.getMarketName());
		}
		// Higher weighting sorts first, so weighting 10 comes before weighting 2.
		return this.getWeighting() > another.getWeighting() ? -1 : 1;
	}

}
