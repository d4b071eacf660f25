/*
 * Holds the current network's SSID, DNS, gateway and subnet as plain strings, with no parsing and
 * no persistence. Every field stays null until its setter runs, so callers must check before using
 * a value.
 */
package com.dralario.passview.entity;

public class NetInfo {
    private String ssid;
    private String dns;
    private String gateway;
    private String subnet;

    public String getSsid() {
        return ssid;
    }

    public String getDns() {
        return dns;
    }

    public String getGateway() {
        return gateway;
    }

    public String getSubnet() {
        return subnet;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }
}
