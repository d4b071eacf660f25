/*
 * Opens the SQLite database pwdbackup.db at schema version 1 through ORMLite and manages four
 * entity tables. onCreate builds the tables for PasswordBackup, PingHistory, IPAddress and
 * MacInfo. onUpgrade drops all four and then calls onCreate, so raising the version discards every
 * stored row. Errors are only printed.
 */
package com.dralario.passview.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.dralario.passview.entity.IPAddress;
import com.dralario.passview.entity.MacInfo;
import com.dralario.passview.entity.PingHistory;
import com.dralario.passview.entity.PasswordBackup;

import java.sql.SQLException;

/**
 * Class: DatabaseHelper
 * Description: 数据库帮助类
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /*
     * Method: DatabaseHelper() 
     * Description: 数据库帮助类，构造函数 
     * Param: @param context 上下文关系 
     */
    public DatabaseHelper(Context context) {
        // null selects the default cursor factory; an install created at a lower version number
        // gets onUpgrade the next time the database is opened.
        super(context, "pwdbackup.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource conSource) {
        try {
            // The tables are created in order, and an SQLException skips the remaining createTable
            // calls and is only printed.
            TableUtils.createTable(conSource, PasswordBackup.class);
            TableUtils.createTable(conSource, PingHistory.class);
            TableUtils.createTable(conSource, IPAddress.class);
            TableUtils.createTable(conSource, MacInfo.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors, so a table that is already missing does not stop the
            // later drops or the rebuild.
            TableUtils.dropTable(connectionSource, PasswordBackup.class, true);
            TableUtils.dropTable(connectionSource, PingHistory.class, true);
            TableUtils.dropTable(connectionSource, IPAddress.class, true);
            TableUtils.dropTable(connectionSource, MacInfo.class, true);
            // 删除所有表后重新创建
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
