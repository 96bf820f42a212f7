/*
 * Holds one Bluetooth device found by a scan: its name, address, signal strength and a bond value,
 * read through getters.
 */
package com.alderen.mobile.android.buga.entity;

/**
 * 扫描到的蓝牙设备
 */
public class ScanInfo {
    private String name;
    private String address;
    private int rssi;
    private int isBound;

    public ScanInfo() {
    }

    /**
     * rssi has no setter, so only this constructor sets it; isBound stays 0 until setIsBound is
     * called.
     */
    public ScanInfo(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getRssi() {
        return rssi;
    }

    public int getIsBound() {
        return isBound;
    }

    public void setIsBound(int isBound) {
        this.isBound = isBound;
    }
}
