/*
 * Describes one network device and maps it to the ORMLite table device_info, keyed by the string
 * deviceId. Fields marked @DatabaseField are persisted; displayName, comment, bssid, description
 * and aliases are kept in memory only. Every String field starts as an empty string, so the
 * getters return null only after a setter has stored null. Tags live in one semicolon-separated
 * string that appendTags extends without adding duplicates.
 */
package com.dralario.passview.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;

@DatabaseTable(tableName = "device_info")
public class DeviceInfo implements Serializable {

    /**
     * A single stored alias string, separate from the in-memory aliases set.
     */
    @DatabaseField
    private String alias = "";

    /**
     * 设备型号
     */
    @DatabaseField
    private String model = "";

    /**
     * id = true makes deviceId the primary key, supplied by the caller rather than generated. Each
     * instance starts with the same default, so it must be set before saving, and two objects with
     * the same deviceId map to one row.
     */
    @DatabaseField(id = true)
    private String deviceId = "";

    /**
     * 设备厂商
     */
    @DatabaseField
    private String vendor = "";

    /**
     * 端口
     */
    @DatabaseField
    private int port = -1;

    /**
     * 设备操作系统类型
     */
    @DatabaseField
    private String osName = "";

    /**
     * 设备的计算机名称
     */
    @DatabaseField
    private String hostname = "";

    /**
     * 设备ip
     */
    @DatabaseField
    private String ipAddress = "";

    /**
     * 设备ip6
     */
    @DatabaseField
    private String ipv6 = "";

    /**
     * 设备mac地址
     */
    @DatabaseField
    private String mac = "";

    /**
     * 子网掩码
     */
    @DatabaseField
    private String netmask = "";

    /**
     * 设备固件版本
     */
    @DatabaseField
    private String firmware = "";

    /**
     * 设备序列号
     */
    @DatabaseField
    private String serial = "";

    /**
     * 标签(用;分割)
     */
    @DatabaseField
    private String tags = "";

    /**
     * 备忘录
     */
    @DatabaseField
    private String notes = "";

    /**
     * 服务端口返回的banner信息
     */
    @DatabaseField
    private String banner = "";

    /**
     * 服务类型
     */
    @DatabaseField
    private String service = "";

    /**
     * 服务网络协议
     */
    @DatabaseField
    private String protocol = "";

    /**
     * Persisted free text with no format check; it is stored exactly as setLocation receives it.
     */
    @DatabaseField
    private String location = "";

    /**
     * 设备品牌
     */
    @DatabaseField
    private String brand = "";

    /**
     * CPU 参数
     */
    @DatabaseField
    private String cpu = "";

    /**
     * Kept as a String, so the format is whatever the caller passes to setLastSeen, and
     * comparisons are textual.
     */
    @DatabaseField
    private String lastSeen = "";

    @DatabaseField
    private long uptime = 0;

    /**
     * Not annotated, so it is never written to device_info.
     */
    private String displayName = "";

    /**
     * A primitive int with no initializer, so it is stored as 0 until setCategory is called.
     */
    @DatabaseField
    private int category;

    private String comment = "";

    /**
     * In memory only and not part of the device_info row.
     */
    private String bssid = "";

    private String description = "";

    /**
     * Unlike the String fields it starts as null, and setAliases stores the caller's set by
     * reference.
     */
    private Set<String> aliases;

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Accepts any int; the default of -1 lies outside the 0–65535 range of TCP and UDP ports, so
     * it reads as no port known.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setAliases(Set<String> aliases) {
        this.aliases = aliases;
    }

    /**
     * Merges each tag of the set into the semicolon-joined string and skips any tag that is
     * already present. For example, "a;b" with {b, c} becomes "a;b;c", and an empty string with
     * {x} becomes "x" with no leading separator. A null set changes nothing.
     */
    public void appendTags(Set<String> tags) {
        if (tags != null) {
            for (String tag : tags) {
                // The split is rebuilt for every tag, so a tag added earlier in the same call also
                // counts as present.
                if (!Arrays.asList(this.tags.split(";")).contains(tag))
                    this.tags += (this.tags.isEmpty() ? "" : ";") + tag;
            }
        }
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getHostname() {
        return hostname;
    }

    public String getMac() {
        return mac;
    }

    public String getIpv6() {
        return ipv6;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getBanner() {
        return banner;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getAlias() {
        return alias;
    }

    public int getPort() {
        return port;
    }

    public String getBrand() {
        return brand;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public String getVendor() {
        return vendor;
    }

    public String getModel() {
        return model;
    }

    public String getBssid() {
        return bssid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getService() {
        return service;
    }

    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    public String getCpu() {
        return cpu;
    }

    public String getOsName() {
        return osName;
    }

    public String getNetmask() {
        return netmask;
    }

    public String getFirmware() {
        return firmware;
    }

    public String getSerial() {
        return serial;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    /**
     * Returns the raw joined string, for example "a;b;c"; callers split it on ';' themselves.
     */
    public String getTags() {
        return tags;
    }

    public String getNotes() {
        return notes;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

}
