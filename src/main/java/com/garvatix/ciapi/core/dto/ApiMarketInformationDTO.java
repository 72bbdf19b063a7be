/*
 * Holds one market's trading settings as a mutable bean that is filled through setters and read
 * through getters, and most getters return their field unchanged. Three accessors add behaviour:
 * price decimal places read "0" when unset, the trailing stop factor reads 1 when unset, and the
 * price tolerance can be cut down to an Integer. No field is transient, so every field takes part
 * in default Java serialization. No method checks its input or needs calls in a set order.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Calendar;

public class ApiMarketInformationDTO implements Serializable {

	/**
	 * Starts false, the same as the Java default, so isDisabled() returns false until
	 * setDisabled(true) is called.
	 */
	private boolean disabled = false;
	private int MarketId;
	private String Name;
	private double MinDistance;
	private int MinDistanceUnits;
	private double WebMinSize;
	private double MaxSize;
	private double MaxLongSize;
	private double MaxShortSize;
	private boolean Market24H;
	/**
	 * Price decimal places and default quote length are kept as text, not numbers, so callers that
	 * need a count must parse them.
	 */
	private String PriceDecimalPlaces;
	private String DefaultQuoteLength;
	private boolean LimitUp;
	private boolean LimitDown;
	private boolean LongPositionOnly;
	private boolean CloseOnly;
	/**
	 * The boxed Double fields (this one, GuaranteedOrderMinDistance, BetPer,
	 * QuantityConversionFactor, StrikePrice, TrailingStopConversionFactor, PriceTolerance) can
	 * hold null where the primitive fields would default to 0. Their getters, apart from the
	 * trailing stop one, return null unchanged, so unboxing into a double throws
	 * NullPointerException.
	 */
	private Double GuaranteedOrderPremium;
	private int GuaranteedOrderPremiumUnits;
	private Double GuaranteedOrderMinDistance;
	private int GuaranteedOrderMinDistanceUnits;
	private int MarketSettingsTypeId;
	private String MarketSettingsType;
	private String MobileShortName;
	private Double BetPer;
	private boolean AllowRollover;
	private int MarketUnderlyingTypeId;
	private String MarketUnderlyingType;
	private boolean AllowGuaranteedOrders;
	private int MarketTypeId;
	private Double QuantityConversionFactor;
	private int PointFactorDivisor;
	/**
	 * The Calendar is stored and returned by reference, so a caller that changes the instance it
	 * passed in or got back also changes this object's expiry.
	 */
	private Calendar ExpiryUtc;
	private String OptionType;
	private Double StrikePrice;
	private int Weighting;
	private String UnderlyingRicCode;
	private String NewsUnderlyingOverrideType;
	private String NewsUnderlyingOverrideCode;
	private int MarketCurrencyId;
	/**
	 * Boxed so that "never set" can be told apart from a set value. The getter turns the unset
	 * case into 1.
	 */
	private Double TrailingStopConversionFactor;
	private boolean IsDMA = false;
	private boolean IsKnockout = false;
	/**
	 * Nothing links this object to the IsKnockout flag, so each must be set on its own through the
	 * two setKnockout overloads.
	 */
	private ApiKnockoutDTO Knockout;
	private Double PriceTolerance;

	/**
	 * Leaves every field at its initializer or Java default: numbers 0, booleans false except
	 * where set above, and object references null.
	 */
	public ApiMarketInformationDTO() {
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public int getMarketId() {
		return MarketId;
	}

	public void setMarketId(int marketId) {
		MarketId = marketId;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public double getMinDistance() {
		return MinDistance;
	}

	public void setMinDistance(double minDistance) {
		MinDistance = minDistance;
	}

	public int getMinDistanceUnits() {
		return MinDistanceUnits;
	}

	public void setMinDistanceUnits(int minDistanceUnits) {
		MinDistanceUnits = minDistanceUnits;
	}

	public double getWebMinSize() {
		return WebMinSize;
	}

	public void setWebMinSize(double webMinSize) {
		WebMinSize = webMinSize;
	}

	public double getMaxSize() {
		return MaxSize;
	}

	public void setMaxSize(double maxSize) {
		MaxSize = maxSize;
	}

	public double getMaxLongSize() {
		return MaxLongSize;
	}

	public void setMaxLongSize(double maxLongSize) {
		MaxLongSize = maxLongSize;
	}

	public double getMaxShortSize() {
		return MaxShortSize;
	}

	public void setMaxShortSize(double maxShortSize) {
		MaxShortSize = maxShortSize;
	}

	public boolean getMarket24H() {
		return Market24H;
	}

	public void setMarket24H(boolean market24H) {
		Market24H = market24H;
	}

	/**
	 * Only null is replaced. Unset gives "0" and a stored "2" gives "2", while an empty string is
	 * returned as it is rather than turned into "0".
	 */
	public String getPriceDecimalPlaces() {
		return PriceDecimalPlaces == null ? "0" : PriceDecimalPlaces;
	}

	public void setPriceDecimalPlaces(String priceDecimalPlaces) {
		PriceDecimalPlaces = priceDecimalPlaces;
	}

	public String getDefaultQuoteLength() {
		return DefaultQuoteLength;
	}

	public void setDefaultQuoteLength(String defaultQuoteLength) {
		DefaultQuoteLength = defaultQuoteLength;
	}

	public boolean getLimitUp() {
		return LimitUp;
	}

	public void setLimitUp(boolean limitUp) {
		LimitUp = limitUp;
	}

	public boolean getLimitDown() {
		return LimitDown;
	}

	public void setLimitDown(boolean limitDown) {
		LimitDown = limitDown;
	}

	public boolean getLongPositionOnly() {
		return LongPositionOnly;
	}

	public void setLongPositionOnly(boolean longPositionOnly) {
		LongPositionOnly = longPositionOnly;
	}

	public boolean getCloseOnly() {
		return CloseOnly;
	}

	public void setCloseOnly(boolean closeOnly) {
		CloseOnly = closeOnly;
	}

	public Double getGuaranteedOrderPremium() {
		return GuaranteedOrderPremium;
	}

	public void setGuaranteedOrderPremium(Double guaranteedOrderPremium) {
		GuaranteedOrderPremium = guaranteedOrderPremium;
	}

	public int getGuaranteedOrderPremiumUnits() {
		return GuaranteedOrderPremiumUnits;
	}

	public void setGuaranteedOrderPremiumUnits(int guaranteedOrderPremiumUnits) {
		GuaranteedOrderPremiumUnits = guaranteedOrderPremiumUnits;
	}

	public Double getGuaranteedOrderMinDistance() {
		return GuaranteedOrderMinDistance;
	}

	public void setGuaranteedOrderMinDistance(Double guaranteedOrderMinDistance) {
		GuaranteedOrderMinDistance = guaranteedOrderMinDistance;
	}

	public int getGuaranteedOrderMinDistanceUnits() {
		return GuaranteedOrderMinDistanceUnits;
	}

	public void setGuaranteedOrderMinDistanceUnits(
			int guaranteedOrderMinDistanceUnits) {
		GuaranteedOrderMinDistanceUnits = guaranteedOrderMinDistanceUnits;
	}

	public void setMarketSettingsTypeId(int marketSettingsTypeId) {
		MarketSettingsTypeId = marketSettingsTypeId;
	}

	public int getMarketSettingsTypeId() {
		return MarketSettingsTypeId;
	}

	public void setMarketSettingsType(String marketSettingsType) {
		MarketSettingsType = marketSettingsType;
	}

	public String getMarketSettingsType() {
		return MarketSettingsType;
	}

	public void setMobileShortName(String mobileShortName) {
		MobileShortName = mobileShortName;
	}

	public String getMobileShortName() {
		return MobileShortName;
	}

	public Double getBetPer() {
		return BetPer;
	}

	public void setBetPer(Double betPer) {
		BetPer = betPer;
	}

	/**
	 * The parameter named autoRollover is the value stored in AllowRollover and read back by
	 * isAllowRollover().
	 */
	public void setAllowRollover(boolean autoRollover) {
		AllowRollover = autoRollover;
	}

	public boolean isAllowRollover() {
		return AllowRollover;
	}

	public void setMarketUnderlyingTypeId(int marketUnderlyingTypeId) {
		MarketUnderlyingTypeId = marketUnderlyingTypeId;
	}

	public int getMarketUnderlyingTypeId() {
		return MarketUnderlyingTypeId;
	}

	public void setMarketUnderlyingType(String marketUnderlyingType) {
		MarketUnderlyingType = marketUnderlyingType;
	}

	public String getMarketUnderlyingType() {
		return MarketUnderlyingType;
	}

	public boolean isAllowGuaranteedOrders() {
		return AllowGuaranteedOrders;
	}

	public void setAllowGuaranteedOrders(boolean allowGuaranteedOrders) {
		AllowGuaranteedOrders = allowGuaranteedOrders;
	}

	public int getMarketTypeId() {
		return MarketTypeId;
	}

	public void setMarketTypeId(int marketTypeId) {
		MarketTypeId = marketTypeId;
	}

	public Double getQuantityConversionFactor() {
		return QuantityConversionFactor;
	}

	public void setQuantityConversionFactor(Double quantityConversionFactor) {
		QuantityConversionFactor = quantityConversionFactor;
	}

	public int getPointFactorDivisor() {
		return PointFactorDivisor;
	}

	public void setPointFactorDivisor(int pointFactorDivisor) {
		PointFactorDivisor = pointFactorDivisor;
	}

	public Calendar getExpiryUtc() {
		return ExpiryUtc;
	}

	public void setExpiryUtc(Calendar expiryUtc) {
		ExpiryUtc = expiryUtc;
	}

	public String getOptionType() {
		return OptionType;
	}

	public void setOptionType(String optionType) {
		OptionType = optionType;
	}

	public Double getStrikePrice() {
		return StrikePrice;
	}

	public void setStrikePrice(Double strikePrice) {
		StrikePrice = strikePrice;
	}

	public int getWeighting() {
		return Weighting;
	}

	public void setWeighting(int weighting) {
		Weighting = weighting;
	}

	public String getUnderlyingRicCode() {
		return UnderlyingRicCode;
	}

	public void setUnderlyingRicCode(String underlyingRicCode) {
		UnderlyingRicCode = underlyingRicCode;
	}

	public String getNewsUnderlyingOverrideType() {
		return NewsUnderlyingOverrideType;
	}

	public void setNewsUnderlyingOverrideType(String newsUnderlyingOverrideType) {
		NewsUnderlyingOverrideType = newsUnderlyingOverrideType;
	}

	public String getNewsUnderlyingOverrideCode() {
		return NewsUnderlyingOverrideCode;
	}

	public void setNewsUnderlyingOverrideCode(String newsUnderlyingOverrideCode) {
		NewsUnderlyingOverrideCode = newsUnderlyingOverrideCode;
	}

	public int getMarketCurrencyId() {
		return MarketCurrencyId;
	}

	public void setMarketCurrencyId(int marketCurrencyId) {
		MarketCurrencyId = marketCurrencyId;
	}

	/**
	 * Returns a primitive, so callers never unbox null. With nothing set it returns 1.0, and after
	 * setTrailingStopConversionFactor(0.5) it returns 0.5.
	 */
	public double getTrailingStopConversionFactor() {
		return TrailingStopConversionFactor == null ? 1
				: TrailingStopConversionFactor;
	}

	/**
	 * Takes a primitive double that is autoboxed, so this setter can never put the field back to
	 * null. Only a fresh instance has the null state that the getter maps to 1.
	 */
	public void setTrailingStopConversionFactor(
			double trailingStopConversionFactor) {
		TrailingStopConversionFactor = trailingStopConversionFactor;
	}

	public boolean isDma() {
		return IsDMA;
	}

	public void setDMA(boolean dma) {
		IsDMA = dma;
	}

	public boolean isKnockout() {
		return IsKnockout;
	}

	/**
	 * Overloaded with the ApiKnockoutDTO setter below. A literal setKnockout(null) binds to that
	 * overload, because a primitive boolean cannot be null.
	 */
	public void setKnockout(boolean knockout) {
		IsKnockout = knockout;
	}

	public ApiKnockoutDTO getKnockout() {
		return Knockout;
	}

	public void setKnockout(ApiKnockoutDTO knockout) {
		Knockout = knockout;
	}

	public Double getPriceTolerance() {
		return PriceTolerance;
	}

	public void setPriceTolerance(Double priceTolerance) {
		PriceTolerance = priceTolerance;
	}

	/**
	 * intValue() truncates toward zero: a tolerance of 2.9 gives 2 and -1.5 gives -1. Values
	 * beyond int range saturate at Integer.MAX_VALUE or MIN_VALUE, and NaN gives 0. An unset
	 * tolerance stays null instead of becoming 0.
	 */
	public Integer getPriceToleranceForTradeRequest() {
		Integer result = null;
		if (PriceTolerance != null) {
			result = PriceTolerance.intValue();
		}
		return result;
	}

}
