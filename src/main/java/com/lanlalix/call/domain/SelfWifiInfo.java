/*
 * Holds ssid, gateway and domain strings, filled either through setters or through a chained
 * Builder that wraps a single instance.
 */
package com.lanlalix.call.domain;

public class SelfWifiInfo {
    private String ssid;
    private String gateway;
    private String domain;

    public String getDomain() {
        return domain;
    }

    public String getGateway() {
        return gateway;
    }

    public String getSsid() {
        return ssid;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * The instance exists before any setter runs. build() hands back that same object, so a second
     * build() returns it again, and Builder calls made after build() still change it.
     */
    public static Builder builder(){
        SelfWifiInfo self = new SelfWifiInfo();
        Builder builder = new Builder();
        builder.info = self;
        return builder;
    }

    public static class Builder {
        private SelfWifiInfo info;
        public Builder setSsid(String ssid) {
            info.setSsid(ssid);
            return this;
        }

        public Builder setGateway(String gateway) {
            info.setGateway(gateway);
            return this;
        }

        public Builder domain(String domain) {
            info.setDomain(domain);
            return this;
        }

        public SelfWifiInfo build() {
            return info;
        }
    }
}
