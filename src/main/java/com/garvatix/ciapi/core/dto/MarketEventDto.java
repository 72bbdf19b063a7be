/*
 * Describes a market event as display text. The four flags stop, trailing, guaranteed and limit
 * are collapsed by defineLimits into an EventLimit, and defineOrderType joins that limit's label
 * to the EventType label to build orderType. combineForOcoOrder then merges two events that
 * already have their orderType into one entry for an OCO pair. eventType and the flags must be set
 * before defineOrderType runs. Realised profit or loss is exposed only as a sign word.
 */
package com.garvatix.ciapi.core.dto;

public class MarketEventDto {

    /**
     * Each label becomes the leading text of orderType; for example, ORDER gives "Entry Order".
     */
    public enum EventType {
        TRADE("Trade"),
        TRADE_AMENDED("Amended Trade"),
        NFA_TRADE("NFA Trade"),
        NFA_TRADE_AMENDED("Amended NFA Trade"),
        ORDER("Entry Order"),
        ORDER_AMENDED("Amended Order"),
        OCO_ORDER("OCO Order"),
        OCO_ORDER_AMENDED("Amended OCO Order");

        private String value;

        public String getValue() {
            return value;
        }

        EventType(String value) {
            this.value = value;
        }
    }

    /**
     * Labels are appended after " with ". NO_LIMITS has an empty label, and defineOrderType checks
     * for it to omit the suffix entirely.
     */
    public enum EventLimit {
        STOP("Stop"),
        STOP_TRAILING("Trailing Stop"),
        STOP_GUARANTEED("Guaranteed Stop"),
        STOP_AND_LIMIT("Stop & Limit"),
        STOP_TRAILING_AND_LIMIT("Trailing Stop and Limit"),
        STOP_GUARANTEED_AND_LIMIT("Guaranteed Stop and Limit"),
        LIMIT("Limit"),
        NO_LIMITS("");

        private String value;

        public String getValue() {
            return value;
        }

        EventLimit(String value) {
            this.value = value;
        }
    }

    private String source;
    private String type;
    private String orderType;
    private String direction;
    private String goodTill;
    private String marketUnderlyingType;
    /**
     * Stored as a number but read back only through getRealisedPL, as "positive" or "negative".
     */
    private double realisedPL;
    private boolean ocoAdded;
    private boolean stop;
    private boolean trailing;
    private boolean guaranteed;
    private boolean limit;

    private EventType eventType;
    private EventLimit eventLimit;

    /**
     * Joiners for the generated text. AND links the two halves of a combined OCO entry, and WITH
     * links an event label to its limit label.
     */
    private static final String AND = " and ";
    private static final String WITH = " with ";

    private static final String POSITIVE = "positive";
    private static final String NEGATIVE = "negative";

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public boolean isOcoAdded() {
        return ocoAdded;
    }

    public void setOcoAdded(boolean ocoAdded) {
        this.ocoAdded = ocoAdded;
    }

    public String getGoodTill() {
        return goodTill;
    }

    public void setGoodTill(String goodTill) {
        this.goodTill = goodTill;
    }

    public String getMarketUnderlyingType() {
        return marketUnderlyingType;
    }

    public void setMarketUnderlyingType(String marketUnderlyingType) {
        this.marketUnderlyingType = marketUnderlyingType;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public boolean isLimit() {
        return limit;
    }

    public void setLimit(boolean limit) {
        this.limit = limit;
    }

    public boolean isTrailing() {
        return trailing;
    }

    public void setTrailing(boolean trailing) {
        this.trailing = trailing;
    }

    public boolean isGuaranteed() {
        return guaranteed;
    }

    public void setGuaranteed(boolean guaranteed) {
        this.guaranteed = guaranteed;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getOrderType() {
        return orderType;
    }

    /**
     * Zero counts as positive: 0.0 and -0.0 both pass >= 0 and give "positive". -12.5 gives
     * "negative", and NaN fails the comparison and also gives "negative".
     */
    public String getRealisedPL() {
        return realisedPL >= 0 ? POSITIVE : NEGATIVE;
    }

    public void setRealisedPL(double realisedPL) {
        this.realisedPL = realisedPL;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public EventLimit getEventLimit() {
        return eventLimit;
    }

    public void setEventLimit(EventLimit eventLimit) {
        this.eventLimit = eventLimit;
    }

    /**
     * Defines order event type which include order type with limits
     */
    public void defineOrderType() {
        // Must run first because it sets eventLimit from the four flags. eventType must already be
        // set, or the getValue calls below throw a NullPointerException.
        defineLimits();
        if (getEventLimit() == EventLimit.NO_LIMITS) {
            this.orderType = getEventType().getValue();
        } else {
            // Example: ORDER with stop, trailing and limit set gives "Entry Order with Trailing
            // Stop and Limit".
            this.orderType = getEventType().getValue() +
                    WITH +
                    getEventLimit().getValue();
        }
    }

    /**
     * Defines OCO order type
     *
     * @param order order
     * @return OCO order
     */
    public MarketEventDto combineForOcoOrder(MarketEventDto order) {
        // The argument supplies the first half and this object the second. With "Entry Order with
        // Stop" in the argument and "Entry Order with Limit" here, orderType becomes "Entry Order
        // with Stop and Entry Order with Limit", and directions join the same way. Only this
        // object changes and it is returned; an unset side appears as the text "null".
        this.orderType = order.getOrderType() + AND + this.getOrderType();
        this.direction = order.getDirection() + AND + this.getDirection();
        return this;
    }

    /**
     * Every branch tests all four flags, so at most one matches. Combinations not listed, such as
     * trailing together with guaranteed, or trailing or guaranteed without stop, match none and
     * leave eventLimit at its previous value.
     */
    private void defineLimits() {
        if (stop && !trailing && !guaranteed && !limit) {
            this.setEventLimit(EventLimit.STOP);
        }
        if (stop && trailing && !guaranteed && !limit) {
            this.setEventLimit(EventLimit.STOP_TRAILING);
        }
        if (stop && !trailing && guaranteed && !limit) {
            this.setEventLimit(EventLimit.STOP_GUARANTEED);
        }
        if (stop && !trailing && !guaranteed && limit) {
            this.setEventLimit(EventLimit.STOP_AND_LIMIT);
        }
        if (stop && trailing && !guaranteed && limit) {
            this.setEventLimit(EventLimit.STOP_TRAILING_AND_LIMIT);
        }
        if (stop && !trailing && guaranteed && limit) {
            this.setEventLimit(EventLimit.STOP_GUARANTEED_AND_LIMIT);
        }
        if (!stop && !trailing && !guaranteed && limit) {
            this.setEventLimit(EventLimit.LIMIT);
        }
        if (!stop && !trailing && !guaranteed && !limit) {
            this.setEventLimit(EventLimit.NO_LIMITS);
        }
    }
}
