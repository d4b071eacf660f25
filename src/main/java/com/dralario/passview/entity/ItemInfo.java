/*
 * Serializable holder for one item: title, URL, type, note, count, code, name, timestamp and
 * status, all filled through setters. Only title, url and type can be read back through getters.
 */
package com.dralario.passview.entity;

import java.io.Serializable;

public class ItemInfo implements Serializable {
    private String title;
    private String url;
    private int type;
    private String note;
    private int count;
    /**
     * Starts at -1 rather than 0, so a code that was never set differs from a real code of 0.
     */
    private int code = -1;
    private String name;
    private long timestamp;
    /**
     * A primitive int, so it is 0 until setStatus is called; the same holds for count and type.
     */
    private int status;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getType() {
        return type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
