/*
 * Custom permission string that push broadcasts to HomeActivity require.
 */
package com.alderen.mobile.android.buga;

/**
 * 应用的权限定义，包括推送权限
 */
public final class Manifest {
    public final static class permission {
        public static final String JPUSH_MESSAGE ="com.alderen.mobile.android.buga.permission.JPUSH_MESSAGE";
    }
}
