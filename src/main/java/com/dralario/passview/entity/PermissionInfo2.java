/*
 * Mutable holder for one ping reply, filled through setters; until set, sequence is 0, success is
 * false and host, address and delay are null.
 */
package com.dralario.passview.entity;

/**
 * One ping result: the sequence number, the host, the replying address, the delay ("12.3ms") or
 * "请求超时", and whether it succeeded.
 */
public class PermissionInfo2 {
    private int sequence;
    private String host;
    private String address;
    private String delay;
    /**
     * Tells a reply from a timeout, in which case delay holds the timeout text instead of a time.
     */
    private boolean success;

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDelay() {
        return delay;
    }

    public void setDelay(String delay) {
        this.delay = delay;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
