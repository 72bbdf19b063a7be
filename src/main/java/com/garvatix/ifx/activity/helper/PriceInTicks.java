/*
 * Converts a price to a tick count and back, using a market's quantity conversion factor, betPer
 * and point factor. add and subtract return new instances whose ticks are shifted while the price
 * stays the same.
 */
package com.garvatix.ifx.activity.helper;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;

public class PriceInTicks {
    private final double _price;
    private double _ticks;
    private double _quantityConversionFactor; // convert size to price per ticks
    private final double _tscf;
    private final double _betPerFactor;

    final int _pointFactor;

    /**
     * A non-positive trailing-stop or betPer factor falls back to 1, and a point factor outside
     * 1..100 falls back to 100; ticks are taken as given.
     */
    private PriceInTicks(double price, double quantityConversionFactor, int pointFactor, double betPerFactor, double trailingStopConversionFactor, double ticks) {

        _quantityConversionFactor = quantityConversionFactor;

        _tscf = trailingStopConversionFactor > 0 ? trailingStopConversionFactor : 1;
        _betPerFactor = (betPerFactor > 0) ? betPerFactor : 1;

        _pointFactor = (pointFactor > 0) && (pointFactor <= 100) ? pointFactor : 100;

        _price = price;
        _ticks = ticks;
    }

    public PriceInTicks(double price, double quantityConversionFactor, int pointFactor, double betPerFactor, double trailingStopConversionFactor) {
        // Ticks are computed only after the private constructor has set the factors that ToTicks
        // reads.
        this(price, quantityConversionFactor, pointFactor, betPerFactor, trailingStopConversionFactor, 0);
        this._ticks = this.ToTicks();
    }

    public PriceInTicks(double price, ApiMarketInformationDTO market) {
        this(price, market.getQuantityConversionFactor(), market.getPointFactorDivisor(), (market.getBetPer() != null) ? market.getBetPer() : 1, market.getTrailingStopConversionFactor());
    }

    public double ToPrice(){
        if(_pointFactor == 100) {
            return _ticks * _betPerFactor * _quantityConversionFactor;
        }
        else {
            if(_price>0){
                // Ticks per whole price unit: with point factor 32, betPer 1 and conversion 0.01
                // this is 32, so 101 ticks split into 3 whole units and 5 ticks, giving 3 + 5 *
                // 0.01 = 3.05. The check above tests the stored price, not the ticks.
                double ticksize = _pointFactor/(100*_betPerFactor*_quantityConversionFactor);
                int bigticks = (int) (_ticks / ticksize);
                return bigticks + (_ticks -  bigticks * ticksize) * _betPerFactor * _quantityConversionFactor;
            }
            else{
                return 0;
            }
        }
    }

    private double ToTicks() {
        if (_price <= 0)
            return 0;

        if(_pointFactor == 100) {
            return (_price / _betPerFactor / _quantityConversionFactor);
        }
        else {
            // Inverse of ToPrice, where the whole part is weighted by pointFactor/100: 3.05 with
            // the factors above gives 96 + 5 = 101 ticks, up to floating-point error.
            int bigticks = (int)_price;
            return (bigticks / _betPerFactor/_quantityConversionFactor *  (_pointFactor /100.0)) + 
            ((_price-bigticks) / _betPerFactor / _quantityConversionFactor);
        }
    }

    public PriceInTicks add(double ticks) {
        return new PriceInTicks(_price, _quantityConversionFactor, _pointFactor, _betPerFactor, _tscf, _ticks + ticks);
    }

    public PriceInTicks subtract(double ticks) {
        return new PriceInTicks(_price, _quantityConversionFactor, _pointFactor, _betPerFactor, _tscf, _ticks - ticks);
    }

    public double getTicks() {
        return _ticks;
    }
}
