/*
 * Serializable data holder for one app record: an id, token, name, numeric version code, version
 * name, logo, URL, description, plugin string, an int visibility value and a sync tag. Each field
 * has a plain getter and setter with no checks. A public string constant spells each field name in
 * snake_case for use as a key outside this class.
 */
package com.alderen.mobile.android.buga.entity;

import java.io.Serializable;

public class AppEntity implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it makes instances serialized earlier fail
     * to deserialize.
     */
    private static final long serialVersionUID = 8350439510917444924L;
    /**
     * Key constants, one per field. Nothing in this class reads them, and the getters and setters
     * do not depend on them.
     */
    public final static String ID = "id";
    public final static String APP_TOKEN = "app_token";
    public final static String APP_NAME = "app_name";
    public final static String APP_VER_CODE = "app_ver_code";
    public final static String APP_VER_NAME = "app_ver_name";
    public final static String APP_LOGO = "app_logo";
    public final static String APP_URL = "app_url";
    public final static String APP_DESCRIPTION = "app_description";
    public final static String APP_PLUGINS = "app_plugins";
    public final static String VISIABLE = "visiable";
    public final static String SYNC_TAG = "sync_tag";

    private int id;
    private String appToken;
    private String appName;
    private int appVerCode;
    private String appVerName;
    private String appLogo;
    private String appUrl;
    private String appDescription;
    private String appPlugins;
    /**
     * Stored as an int rather than a boolean, and the class puts no limit on its range.
     */
    private int visiable;
    private String syncTag;

    /**
     * Leaves the ints at 0 and the strings at null; AppAddPlugin builds entities this way and sets
     * only name, URL, logo and token.
     */
    public AppEntity() {}

    /**
     * Arguments follow the field declaration order, so two adjacent String or int parameters can
     * be swapped without a compile error.
     */
    public AppEntity(int id, String appToken, String appName, int appVerCode, String appVerName, String appLogo, String appUrl, String appDescription, String appPlugins, int visiable, String syncTag) {
        this.id = id;
        this.appToken = appToken;
        this.appName = appName;
        this.appVerCode = appVerCode;
        this.appVerName = appVerName;
        this.appLogo = appLogo;
        this.appUrl = appUrl;
        this.appDescription = appDescription;
        this.appPlugins = appPlugins;
        this.visiable = visiable;
        this.syncTag = syncTag;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getAppVerCode() {
        return appVerCode;
    }

    public void setAppVerCode(int appVerCode) {
        this.appVerCode = appVerCode;
    }

    public String getAppVerName() {
        return appVerName;
    }

    public void setAppVerName(String appVerName) {
        this.appVerName = appVerName;
    }

    public String getAppLogo() {
        return appLogo;
    }

    public void setAppLogo(String appLogo) {
        this.appLogo = appLogo;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public String getAppPlugins() {
        return appPlugins;
    }

    public void setAppPlugins(String appPlugins) {
        this.appPlugins = appPlugins;
    }

    public int getVisiable() {
        return visiable;
    }

    public void setVisiable(int visiable) {
        this.visiable = visiable;
    }

    public String getSyncTag() {
        return syncTag;
    }

    public void setSyncTag(String syncTag) {
        this.syncTag = syncTag;
    }
}
