/*
 * ORMLite entity for the table ipaddress. It stores an ip with its address and isp text, a
 * creation time kept as a String, and a generated _id key.
 */
package com.dralario.passview.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * @Package com.dralario.passview.entity
 * @Description: IPAddress实体
 */
@DatabaseTable(tableName = "ipaddress")
public class IPAddress {

    /* 字段 */
    @DatabaseField(generatedId = true)
    public long _id;

    @DatabaseField
    public String ip;

    @DatabaseField
    public String address;

    @DatabaseField
    public String isp;

    @DatabaseField
    public String creat_time;
}
