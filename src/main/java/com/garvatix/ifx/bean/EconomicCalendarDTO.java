package com.garvatix.ifx.bean;

/**
 * The "data" part of the EconomicCalendar_Link setting: the page's title and address.
 */
public class EconomicCalendarDTO {

    private String title;
    private String link;

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }
}
