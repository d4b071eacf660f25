/*
 * ORMLite entity for the table mac_info. It pairs a mac string with a com value and a creation
 * time String under a generated numeric _id.
 */
package com.dralario.passview.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * @Package com.dralario.passview.entity
 * @Description: MacInfo实体
 */
@DatabaseTable(tableName = "mac_info")
public class MacInfo {

    /* 字段 */
    @DatabaseField(generatedId = true)
    public long _id;

    @DatabaseField
    public String mac;

    @DatabaseField
    public String com;

    @DatabaseField
    public String creat_time;
}
