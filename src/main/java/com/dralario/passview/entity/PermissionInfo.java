/*
 * Row data for the permission dialog with no setters: a drawable resource id, the short permission
 * name PermissionHelper cuts after the last dot, and its usage text.
 */
package com.dralario.passview.entity;

/**
 * One row of the permission dialog: icon, permission name and what it is used for.
 */
public class PermissionInfo {
    private int icon;
    private String permission;
    private String describe;

    public PermissionInfo(int icon, String permission, String describe) {
        this.icon = icon;
        this.permission = permission;
        this.describe = describe;
    }

    public int getIcon() {
        return icon;
    }

    public String getPermission() {
        return permission;
    }

    public String getDescribe() {
        return describe;
    }
}
