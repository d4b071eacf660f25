/*
 * ORMLite entity for the table pinghistory. Each row records one entered input string and its
 * creation time, with a generated _id key.
 */
package com.dralario.passview.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * @Package com.dralario.passview.entity
 * @Description: PingHistory实体
 */
@DatabaseTable(tableName = "pinghistory")
public class PingHistory {

    /* 字段 */
    @DatabaseField(generatedId = true)
    public long _id;

    @DatabaseField
    public String input;

    @DatabaseField
    public String creat_time;
}
