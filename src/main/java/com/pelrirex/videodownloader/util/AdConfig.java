/*
 * Static ad settings shared across the app: which ad kinds to show, their unit IDs, which network
 * serves each kind, and the newest live version code.
 */
package com.pelrirex.videodownloader.util;

/**
 * The ad settings in use. RemoteConfig.loadConfig fills these from stored values or defaults.
 */
public class AdConfig {

    /**
     * Kept at 5 until loadConfig runs; with nothing stored it stays 5.
     */
    public static int liveAppVersionCode = 5;

    public static boolean showAdmBanner;

    public static boolean showAdmFull;

    public static boolean showFbBanner;

    public static boolean showFbFull;

    public static boolean showFbNative;

    public static String admobBannerId;

    public static String admobFullId;

    public static String fbBanner;

    public static String fbFullId;

    public static String fbNativeId;

    /**
     * loadConfig sets each of the three networks to 1 when nothing is stored.
     */
    public static int fullAdNetwork;

    public static int bannerAdNetwork;

    public static int nativeAdNetwork;
}
