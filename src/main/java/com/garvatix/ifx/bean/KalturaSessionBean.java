package com.garvatix.ifx.bean;

/**
 * The Kaltura sign-in: the widget session id, the hash made from it, and the app session key the
 * video list is asked with.
 */
public class KalturaSessionBean {

    private String sessionId;
    private String tokenHash;
    private String appKey;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setTokenHash(String tokenHash) {
        this.tokenHash = tokenHash;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
