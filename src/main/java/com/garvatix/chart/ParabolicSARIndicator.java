/*
 * Computes a Parabolic SAR value and trend direction for each bar of a market's price list,
 * storing one ParabolicSAR per bar in mList. Both recalculateAll and update go through init. init
 * reads the step and maximum from settings and resizes the list. It then either scans for the
 * first bar that sets the starting trend, or resumes from the state that SaveLastReverse stored.
 * The main loop moves the SAR toward the extreme price by the acceleration factor, clamps it
 * against the two prior bars, and flips the trend when price crosses it. The first_lunch flag is
 * static and so is shared by every instance of the class.
 */
package com.garvatix.chart;

import java.util.ArrayList;
import java.util.List;

public class ParabolicSARIndicator extends Indicators {

    public static class ParabolicSAR{

        /**
         * True while the bar is in an up trend, with the SAR below price.
         */
        private boolean up;
        private float value = 0.0f;
        public ParabolicSAR() {

        }

        public float value(){return value;}
        public boolean isUpTrend(){return up;}

    }

    /**
     * Acceleration increment and its cap; init replaces both from settings whenever they parse as
     * floats.
     */
    private float Step = 0.02f;
    private float Maximum = 0.2f;
    private ArrayList<ParabolicSAR> mList = new ArrayList<ParabolicSAR>();
    
    @Override
	protected void recalculateAll(Market mkt) {
		// Forces init to rescan from the start instead of resuming from saved state.
		first_lunch = true;
		init(mkt);
	}

    private void init(Market mkt) {
		
    	final ChartSettings settings = ChartSettings.getInstance();
        try {
			Step = Float.valueOf(settings.getParabolicSARStep());
	        Maximum = Float.valueOf(settings.getParabolicSARMaximum());
		} catch (NumberFormatException e) {
			// keep the previous values on invalid settings
		}

		// Read before resizeList, so it holds the list size from the previous pass; zero means
		// nothing has been computed yet.
		int countedPrices = getCountedPrices();
		Market.PriceList price = mkt.getPriceList();
		int total = price.size();
		resizeList(total);
		
		// The seed scan starts at bar 2 and compares it with bar 1, so with fewer than three bars
		// every entry keeps its default.
		if(total < 3) return ; // Not enough Forming min 3 Price

		double current_start;
		boolean _now_up_trend;
		double _now_high;
		double _now_low;
		double _now_extreme;
		double _now_sar = 0;
		int reverse_index = 0;
		float temp = 0;
		if ((countedPrices == 0) || first_lunch) {
			first_lunch = false;
			
			current_start = Step;
			// Start values that the first real high and low replace.
			_now_high = Integer.MIN_VALUE;
			_now_low = Integer.MAX_VALUE;
			
			//'''''''''''Calculating Reverse Point and UpDown Trend'''''''''''
			boolean lessThanMaxCount = true;
			// Looks for the first bar whose high and low both exceed the previous bar's (up trend)
			// or both fall below them (down trend). If no such bar exists, the loop ends at
			// total-1 and the up-trend branch is taken.
			for (reverse_index = 2 ; reverse_index < total - 1 ; reverse_index++){
				current_reverse_index = reverse_index;
				
				double l = price.get(reverse_index).getLow();
				if(_now_low > l ) 
					_now_low = l ; 
				
				double h = price.get(reverse_index).getHigh();
				if(_now_high < h )
					_now_high = h;
				
				if(h > price.get(reverse_index - 1).getHigh() && l > price.get(reverse_index - 1).getLow()){ // When HH,HL Occur
					lessThanMaxCount = true;
					break ;
				} else if ( h < price.get(reverse_index - 1).getHigh() && l < price.get(reverse_index - 1).getLow()){ // When LH,LL Occur									
					lessThanMaxCount = false;
					break ;
				}
			}
			if(lessThanMaxCount){ //Forming Up Trend 
				// An up trend seeds the SAR at the previous bar's low and takes this bar's high as
				// the extreme point. The down branch mirrors this with the high and the low.
				temp =  price.get(reverse_index - 1).getLow();
				setValue(temp,lessThanMaxCount,reverse_index);
				_now_extreme = price.get(reverse_index).getHigh();
			}else{ //Forming Down Trend
				temp =  price.get(reverse_index - 1).getHigh();
				setValue(temp,lessThanMaxCount,reverse_index);
				_now_extreme = price.get(reverse_index).getLow();
			}
			_now_sar = 0;
			_now_up_trend = lessThanMaxCount;
			reverse_index++; // SAR calculation starts after the reverse point
			// Stores the bar after the seed as the restart point for incremental passes; a later
			// reversal overwrites it.
			SaveLastReverse(reverse_index, _now_up_trend, current_start, _now_low, _now_high, _now_extreme, _now_sar);
			
		} else {/*''''''''''Recalculating Last Reverse'''''''''''*/
			// Incremental pass: resume from the saved bar (the last reversal, or the bar after the
			// seed) with the state saved for that bar.
			reverse_index = current_reverse_index;
			_now_up_trend = current_up_trend;
			current_start = this.current_start;
			_now_high = current_high;
			_now_low = current_low;
			_now_extreme = current_extreme;
			_now_sar = current_sar;
		}
		//'''''''''''Calculating SAR for Other Bars''''''''''''''
		for (int i = reverse_index ; i < total - 1 ; i++){
			double low = price.get(i).getLow();
			double high = price.get(i).getHigh();
			// A low below the previous SAR reverses an up trend at once. The SAR jumps to the
			// tracked high, the extreme becomes this low, and acceleration resets to Step. State
			// is saved before the flip, so a resumed pass re-evaluates this bar with the old trend
			// and reaches the same reversal.
			if (_now_up_trend && low < getVaue(i - 1)){ // Changing  Reverse Point UP to Down
				_now_low = low;
				SaveLastReverse(i, _now_up_trend, current_start, _now_low, _now_high, _now_extreme, _now_sar);
				current_start = Step;
				setValue( _now_high,false,i);
				_now_extreme = _now_low;
				_now_up_trend = false;
			}else if( !_now_up_trend && high > getVaue(i - 1)){ // Changing  Reverse Point Down to UP
				_now_high = high;
				SaveLastReverse(i, _now_up_trend, current_start, _now_low, _now_high, _now_extreme,_now_sar);
				current_start = Step;
				setValue( _now_low,true,i);
				_now_extreme = _now_high;
				_now_up_trend = true;
			}else{ // Others Calculate 
				// Moves the SAR by the acceleration factor times its distance to the extreme; e.g.
				// SAR 100, extreme 110 and factor 0.02 give 100.2.
				_now_sar = getVaue(i - 1) + (_now_extreme - getVaue(i - 1)) * current_start;
				if( _now_up_trend ){
					if (_now_extreme < high){ // Increasing of Step Coff.
						// Each new extreme high raises the factor by Step, and the factor stops
						// once another Step would exceed Maximum.
						if (current_start + Step <= Maximum)
							current_start += Step;
					}
					// On the third bar a lower high keeps the previous SAR
					  if (high < price.get(i - 1).getHigh())
						  if(i == 2) {
							  _now_sar = getVaue(i - 1);
						  }
					// In an up trend the SAR may not sit above the low of either of the two
					// previous bars.
					if (_now_sar > price.get(i - 1).getLow())
						 _now_sar = price.get(i - 1).getLow();
					
					if (_now_sar > price.get(i - 2).getLow())
						_now_sar = price.get(i - 2).getLow();
										
					// If the clamped SAR is still above this bar's low, the trend reverses here in
					// the same way as the check at the top of the loop.
					if (_now_sar > low){  // Forming New Down Reversing
						_now_low = low;
						SaveLastReverse(i, _now_up_trend, current_start, _now_low, _now_high, _now_extreme,_now_sar);
						current_start = Step;
						setValue( _now_high,false,i);
						_now_extreme = _now_low;
						_now_up_trend = !_now_up_trend;
					}else {
						// A new high becomes the extreme point that the next bar's SAR is pulled
						// toward.
						if (_now_extreme < high) { // Rewriting Upper Extreme
							_now_high = high;
							_now_extreme = high;
						}
						setValue( _now_sar,_now_up_trend,i);
					}
				}else { // Calculating for down trend
					// Mirrors the up-trend step: a new extreme low raises the factor, up to
					// Maximum.
					if (_now_extreme > low ){ // Increasing of Step Coff.
						if( current_start + Step <= Maximum)
						   current_start += Step;
					}
					// On the third bar a lower low keeps the previous SAR
					if (low < price.get(i - 1).getLow()){

						if(i == 2){
							_now_sar = getVaue( i - 1);
						}
					}
					// In a down trend the SAR may not sit below the high of either of the two
					// previous bars.
					if (_now_sar < price.get(i - 1).getHigh())
						_now_sar = price.get(i - 1).getHigh();

					if (_now_sar < price.get(i - 2).getHigh())
						_now_sar =price.get(i - 2).getHigh();
					
					if (_now_sar < high){ // Forming New Up Reversing
						_now_high = high;
						SaveLastReverse(i, _now_up_trend, current_start, _now_low, _now_high, _now_extreme,_now_sar);
						current_start = Step;
						setValue( _now_low,true,i);
						_now_extreme = _now_high;
						_now_up_trend = !_now_up_trend;
					}else{
						// A new low becomes the extreme point for the next bar.
						if (_now_extreme > low) { // Rewriting Lower Extreme
							_now_low = low;
							_now_extreme = low;
						}
						setValue( _now_sar,_now_up_trend,i);
					}
				}
			}
		}	 // end  Calculating SAR for Other Bars
	}  // End  Calculating
    
    @Override
    protected void update(Market mkt, int index) {
        init(mkt);
    }

    public List<ParabolicSAR> getList() {
        return mList;
    }

    /**
     * Replaces the entry with a new object rather than changing it, narrowing the double value to
     * float.
     */
    private void setValue(final double val, final boolean up, final int index) {
        final ParabolicSAR psar = new ParabolicSAR();
        psar.value = Double.valueOf(val).floatValue();
        psar.up = up;
        mList.set(index, psar);
    }

    /**
     * Indices beyond the list read as 0.
     */
    private double getVaue(final int index) {
        return (mList.size() > index) ? mList.get(index).value : 0;
    }
    
    private int getCountedPrices() {
        return  mList.size();
    }

    /**
     * Shrinking keeps only the first mktSize-1 entries, and the loop then appends a default entry,
     * so the last kept bar is reset too. For example, 100 entries cut to 80 keep bars 0..78 and
     * add a fresh bar 79.
     */
    private void resizeList(int mktSize) {
        if (mList.size() == mktSize)
            return;
        if (mList.size() > mktSize) {
        	mList = new ArrayList<ParabolicSAR>(mList.subList(0, Math.max(0, mktSize - 1)));
        }
        for (int i = mList.size(); i < mktSize ; i++) {
        	mList.add(new ParabolicSAR());
        }
    }
    
    
    /*
     * State of the last reverse point
     */
    
    static boolean first_lunch = true;
    /**
     * State at the last reversal or seed; the incremental branch of init restores all of it and
     * restarts the loop at current_reverse_index.
     */
    int    current_reverse_index;
    boolean current_up_trend;
    double current_start;
    double current_high;
    double current_low;
    double current_extreme;
    double current_sar;
	
	/**
	 * The Step parameter here carries the current acceleration factor and shadows the field of the
	 * same name.
	 */
	void SaveLastReverse(
		int    Reverse,
		boolean UpDownTrend,
		double    Step,
		double    Low,
		double        High,
		double      extreme,
		double      SAR 
		){
			current_reverse_index = Reverse;
			current_up_trend = UpDownTrend;
			current_start = Step;
			current_low = Low;
			current_high = High;
			current_extreme = extreme;
			current_sar = SAR;
	}
	
}
