/*
 * Describes a chart bar interval as a unit plus a count, together with the equivalent length in
 * milliseconds. It can be built from a unit and count, converting through getTimeInMilliSeconds,
 * or from a raw millisecond length. In the second case it picks the largest unit that fits and
 * rounds down to whole units. Intervals compare equal by millisecond length alone, and two string
 * forms give a short label and an upper-case unit name.
 */
package com.garvatix.ifx.bean;

public class PriceBarsInterval {

	public enum PriceInterval { MINUTE, HOUR, DAILY, WEEKLY, MONTHLY, YEAR };

	private final PriceInterval priceInterval;
	private final int priceSpan;
	private final long intervalMillisec;

	public PriceBarsInterval()
	{
		// Zero milliseconds yields MINUTE with span 0 and length 0.
		this(0L);
	}

	public PriceBarsInterval( int priceSpan, PriceInterval priceInterval)
	{
		this.priceInterval = priceInterval;
		this.priceSpan = priceSpan;
		this.intervalMillisec = getTimeInMilliSeconds(priceInterval, priceSpan);
	}

	public PriceBarsInterval( long milliseconds )
	{
		// Integer division rounds down to whole minutes, and each later branch divides further and
		// keeps only whole units. Example: 90 minutes becomes HOUR with span 1 and length
		// 3,600,000 ms, dropping the extra half hour.
		long temp = milliseconds/1000/60; // convert to minutes
		if ( temp < 60 ) // minutes
		{
			this.priceInterval = PriceBarsInterval.PriceInterval.MINUTE;
			this.priceSpan = (int)temp;
			this.intervalMillisec = temp*1000*60;
		}
		else if ( (temp=temp/60) < 24 )
		{
			this.priceInterval = PriceBarsInterval.PriceInterval.HOUR;
			this.priceSpan = (int)temp;
			this.intervalMillisec = temp*1000*60*60;
		}
		else if ( (temp=temp/24) < 7 )
		{
			this.priceInterval = PriceBarsInterval.PriceInterval.DAILY;
			this.priceSpan = (int)temp;
			this.intervalMillisec = temp*1000*60*60*24;
		}
		else if ( temp < 30 )
		{
			// Days from 7 to 29 become whole weeks, so 10 days gives WEEKLY with span 1, which is
			// 7 days.
			temp = temp/7;
			this.priceInterval = PriceBarsInterval.PriceInterval.WEEKLY;
			this.priceSpan = (int)temp;
			this.intervalMillisec = temp*1000*60*60*24*7;
		}
		else if ( temp < 365 )
		{
			// Days from 30 to 364 become whole 30-day months, so 45 days gives MONTHLY with span
			// 1.
			temp = temp/30;
			this.priceInterval = PriceBarsInterval.PriceInterval.MONTHLY;
			this.priceSpan = (int)temp;
			this.intervalMillisec = temp*1000*60*60*24*30;
		}
		else
		{
			// Lengths of 365 days or more become whole 365-day years.
			temp = temp/365;
			this.priceInterval = PriceBarsInterval.PriceInterval.YEAR;
			this.priceSpan = (int)temp;
			this.intervalMillisec = temp*1000*60*60*24*365;
		}
	}
	
	public long getIntervalMillisec()
	{
		return this.intervalMillisec;
	}

	public boolean equal( PriceBarsInterval pi )
	{
		// Only lengths are compared, so 60 MINUTE equals 1 HOUR; the argument must not be null.
		return getIntervalMillisec() == pi.getIntervalMillisec();
	}
	
	public PriceInterval getPriceInterval()
	{
		return this.priceInterval;
	}

	public int getPriceSpan()
	{
		return this.priceSpan;
	}

	private long getTimeInMilliSeconds( PriceInterval priceInterval, int priceSpan )
	{
		// Converts the span to minutes for its unit, then to milliseconds. Example: 4 HOUR gives
		// 240 minutes and 14,400,000 ms.
		long period = priceSpan;
		switch( priceInterval )
		{
		case MINUTE:
			break;
		case HOUR:
			period *= 60; // minutes
			break;
		case DAILY:
			period *= 24; // hours
			period *= 60; // minutes
			break;
		case WEEKLY:
			period *= 7; // days
			period *= 24; // hours
			period *= 60; // minutes
			break;
		case MONTHLY:
			period *= 30; // days (not correct yet!)
			period *= 24; // hours
			period *= 60; // minutes
			break;
		case YEAR:
			period *= 365; // days
			period *= 24; // hours
			period *= 60; // minutes
			break;
		}

		period *= 60; // seconds
		period *= 1000; // milliseconds

		return period;
	}

	@Override
	public String toString()
	{
		// Example: span 5 with MINUTE gives "5min", and span 1 with HOUR gives "1hr".
		return this.priceSpan + getPriceIntervalStringShort();
	}

	private String getPriceIntervalStringShort()
	{
		switch( this.priceInterval )
		{
		case HOUR:
			return "hr";
		case DAILY:
			return "d";
		case WEEKLY:
			return "w";
		case MONTHLY:
			return "m";
		case YEAR:
			return "y";
		case MINUTE:
		default:
			return "min";
		}
	}
	
	public String getPriceIntervalString()
	{
		switch( this.priceInterval )
		{
		case HOUR:
			return "HOUR";
		case DAILY:
			return "DAY";
		case WEEKLY:
			return "WEEK";
		case MONTHLY:
			return "MONTH";
		case YEAR:
			return "YEAR";
		case MINUTE:
		default:
			return "MINUTE";
		}
	}

}
