package com.dralario.passview.entity;

/**
 * One ping result: iconRes is the sequence number, permissionName the host, description the
 * replying address, title the delay ("12.3ms") or "请求超时", and granted whether it succeeded.
 */
public class PermissionInfo2 {
    private int iconRes;
    private String permissionName;
    private String description;
    private String title;
    private boolean granted;

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isGranted() {
        return granted;
    }

    public void setGranted(boolean granted) {
        this.granted = granted;
    }
}
