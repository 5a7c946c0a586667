package br.com.lordetia.esmeralda.rest.models;

/**
 * The app release in production. timeToExpireOlderVersions is in seconds; 0 makes older versions
 * expire at once.
 */
public class MobileProductionReleaseEntity {
    private String url;
    private String appVersionName;
    private int appVersionCode;
    private long timeToExpireOlderVersions;

    public String getUrl() {
        return url;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public long getTimeToExpireOlderVersions() {
        return timeToExpireOlderVersions;
    }
}
