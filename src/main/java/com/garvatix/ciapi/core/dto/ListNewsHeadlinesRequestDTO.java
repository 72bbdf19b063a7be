/*
 * Request holder for listing news headlines, with optional filters for source, category, market id
 * or name, RIC code and culture, a result limit and an underlying override type and code. Fields
 * are declared next to their accessors, and the constructor gives only MaxResults a value.
 */
package com.garvatix.ciapi.core.dto;

public class ListNewsHeadlinesRequestDTO {

    /// <summary>DTO property</summary>
    private String Source;

    public String getSource() {
        return Source;
    }

    public void setSource(String source) {
        Source = source;
    }

    private String Category;

    public String getCategory() {
        return Category;
    }

    public void setCategory(String category) {
        Category = category;
    }

    /**
     * MarketId, MaxResults and CultureId are boxed Integers, so they can be null when not set,
     * unlike int fields, which default to 0.
     */
    private Integer MarketId;

    public Integer getMarketId() {
        return MarketId;
    }

    public void setMarketId(Integer marketId) {
        MarketId = marketId;
    }

    private String MarketName;

    public String getMarketName() {
        return MarketName;
    }

    public void setMarketName(String marketName) {
        MarketName = marketName;
    }

    private String RicCode;

    public String getRicCode() {
        return RicCode;
    }

    public void setRicCode(String ricCode) {
        RicCode = ricCode;
    }

    private Integer MaxResults;

    public Integer getMaxResults() {
        return MaxResults;
    }

    public void setMaxResults(Integer maxResults) {
        MaxResults = maxResults;
    }

    private Integer CultureId;

    public Integer getCultureId() {
        return CultureId;
    }

    public void setCultureId(Integer cultureId) {
        CultureId = cultureId;
    }

    /**
     * The override type and code are two plain strings set independently. Nothing requires one
     * when the other is set.
     */
    private String newsUnderlayingOverrideType;

    public void setNewsUnderlayingOverrideType(String newsUnderlayingOverrideType) {
        this.newsUnderlayingOverrideType = newsUnderlayingOverrideType;
    }

    public String getNewsUnderlayingOverrideType() {
        return this.newsUnderlayingOverrideType;
    }

    private String newsUnderlayingOverrideCode;

    public void setNewsUnderlayingOverrideCode(String newsUnderlayingOverrideCode) {
        this.newsUnderlayingOverrideCode = newsUnderlayingOverrideCode;
    }

    public String getNewsUnderlayingOverrideCode() {
        return this.newsUnderlayingOverrideCode;
    }

    /**
     * Only MaxResults gets a default, 20. Every other field starts null, so a fresh request
     * carries MaxResults 20 and nulls elsewhere unless changed.
     */
    public ListNewsHeadlinesRequestDTO() {
        MaxResults = 20;
    }

}
