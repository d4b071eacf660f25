/*
 * Holds one installed application's details: name, package, path, size, label, version, signature,
 * hash, icon and install time. It has plain getters and setters and no logic. It carries no
 * ORMLite annotations and is not Serializable, so instances live in memory only.
 */
package com.dralario.passview.entity;

import android.graphics.drawable.Drawable;

public class AppInfo {

    private String name;

    private String hash;

    private String signature;

    private String packageName;

    private String path;

    /**
     * Declared as boxed Long, as installTime is, so getSize returns null until a size is set.
     */
    private Long size;

    private String label;

    private String version;

    /**
     * Kept by reference; the getter returns the same Drawable instance.
     */
    private Drawable icon;

    private Long installTime;

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Long getInstallTime() {
        return installTime;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getPath() {
        return path;
    }

    public String getHash() {
        return hash;
    }

    public Long getSize() {
        return size;
    }

    public String getLabel() {
        return label;
    }

    public String getVersion() {
        return version;
    }

    public String getSignature() {
        return signature;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Takes a primitive long that is autoboxed, so this setter never stores null; getInstallTime
     * is null only before the first call.
     */
    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
