package com.solnodor.typeface.javabean;

/**
 * One entry of the live app list: the name shown, the package launched ("more" for the entry that
 * only moves the app to the background) and the drawable id of its icon.
 */
public class LiveAppBean {

    private String name;
    private String packageName;
    private int icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
