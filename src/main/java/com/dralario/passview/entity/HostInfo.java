/*
 * Serializable holder for one host's hostname, port, IP, MAC and vendor. The values are set
 * through setters without checks, and the class has no database mapping.
 */
package com.dralario.passview.entity;

import java.io.Serializable;

public class HostInfo implements Serializable {
    private String hostname;
    /**
     * A primitive int, so getPort returns 0 until setPort is called.
     */
    private int port;
    private String ip;
    private String mac;
    private String vendor;

    public int getPort() {
        return port;
    }

    public String getHostname() {
        return hostname;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
