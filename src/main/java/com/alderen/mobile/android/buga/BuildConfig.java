package com.alderen.mobile.android.buga;

public final class BuildConfig {

  public static final boolean DEBUG = true;

}
