/*
 * OrmLite entity for one saved network's password in password_backup; _id is filled by the
 * database on insert, and the other public fields are plain columns, with time kept as a string.
 */
package com.dralario.passview.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * @Package com.dralario.passview.entity
 * @Description: PasswordBackup实体, 备份的WiFi密码
 */
@DatabaseTable(tableName = "password_backup")
public class PasswordBackup implements Serializable {

    /* 字段 */
    @DatabaseField(generatedId = true)
    public long _id;

    @DatabaseField
    public String ssid;

    @DatabaseField
    public String password;

    @DatabaseField
    public String encryptType;

    @DatabaseField
    public String time;
}
