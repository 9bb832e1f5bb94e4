/*
 * Holds the settings for a cloud app session as a plain mutable bean: each field is read and
 * written only through its getter and setter, with no checks on the values. The no-argument
 * constructor leaves every int at 0 and every String at null, and the two-argument one sets only
 * the address and port.
 */
package com.huawei.cloudapp.models;

/**
 * Cloud app configuration
 */
public class CaConfig {
    /**
     * Nothing in this class stores this constant, so it reaches extraFlags only through a caller's
     * setExtraFlags.
     */
    public static final int EXTRA_FLAG_GAME_MODE = 4132;

    private String ip;

    private int port;

    private String token;

    private String deviceID;

    private int auth;

    /**
     * Stored as a raw int; the DecodeMode codes (AUTO 0, CPU 1) can be kept here, but any int is
     * accepted.
     */
    private int decodeMode;

    /**
     * The debug, cursor, mouse and key settings are ints rather than booleans; the cursor field's
     * own comment gives 1 and 0 as its two states.
     */
    private int enabledDebugMode;

    private int disableDrawRemoteCursor;  // draw remote cursor(disable:1, enable:0)

    private int mouseInputFormLocal;

    private int keyInputFormLocal;

    private int lockMouseInView;

    private int renderType;

    /**
     * setExtraFlags replaces the whole value rather than adding to what is already stored.
     */
    private int extraFlags;

    public CaConfig() {
    }

    public CaConfig(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getAuth() {
        return auth;
    }

    public void setAuth(int auth) {
        this.auth = auth;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getDecodeMode() {
        return decodeMode;
    }

    public void setDecodeMode(int decodeMode) {
        this.decodeMode = decodeMode;
    }

    public int getEnabledDebugMode() {
        return enabledDebugMode;
    }

    public void setEnabledDebugMode(int enabledDebugMode) {
        this.enabledDebugMode = enabledDebugMode;
    }

    public int getDisableDrawRemoteCursor() {
        return disableDrawRemoteCursor;
    }

    public void setDisableDrawRemoteCursor(int disableDrawRemoteCursor) {
        this.disableDrawRemoteCursor = disableDrawRemoteCursor;
    }

    public int getMouseInputFormLocal() {
        return mouseInputFormLocal;
    }

    public void setMouseInputFormLocal(int mouseInputFormLocal) {
        this.mouseInputFormLocal = mouseInputFormLocal;
    }

    public int getKeyInputFormLocal() {
        return keyInputFormLocal;
    }

    public void setKeyInputFormLocal(int keyInputFormLocal) {
        this.keyInputFormLocal = keyInputFormLocal;
    }

    public int getLockMouseInView() {
        return lockMouseInView;
    }

    public void setLockMouseInView(int lockMouseInView) {
        this.lockMouseInView = lockMouseInView;
    }

    public int getRenderType() {
        return renderType;
    }

    public void setRenderType(int renderType) {
        this.renderType = renderType;
    }

    public int getExtraFlags() {
        return extraFlags;
    }

    public void setExtraFlags(int extraFlags) {
        this.extraFlags = extraFlags;
    }
}
