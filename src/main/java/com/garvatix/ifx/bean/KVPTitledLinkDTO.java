/*
 * Holds a title and a link, optionally parsed from one string in which the title ends at the first
 * "]," and the link runs to the last "]".
 */
package com.garvatix.ifx.bean;

public class KVPTitledLinkDTO {
    private String title;
    private String link;
    private boolean available = false;
    /*
     * constructors
     */
    public KVPTitledLinkDTO() {
    }
    public KVPTitledLinkDTO(String value) {
        // convert string into a kvptl bean

        if (value.contains("title:") && value.contains("],")) {
            // Example: "[title:Home],[link:/home]" gives title "Home" and link "/home"; value must
            // not be null.
            title = value.substring(value.indexOf("title:") + 6, value.indexOf("],"));
        }
        if (value.contains("link:") && value.lastIndexOf("]") != -1) {
            link = value.substring(value.indexOf("link:") + 5, value.lastIndexOf("]"));
        }

        // The bean is marked available only when both parts were found.
        if (title != null && link != null) {
            available = true;
        }
    }
    /*
     * getters & setters
     */
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getLink() {
        return link;
    }
    public void setLink(String link) {
        this.link = link;
    }
    public boolean isAvailable() {
        return available;
    }
}
