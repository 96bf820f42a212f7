package com.alderen.mobile.android.buga.util;

public class LameUtil {

    static {
        // Loaded once when the class initializes. A missing library fails on first use.
        System.loadLibrary("lameutil");
    }

    public native void convertAudio(String wavePath,String mp3Path);

    public native String getLameVersion();

    public String getVersion() {
        return getLameVersion();
    }
}
