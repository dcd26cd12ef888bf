/*
 * Holds the SharedPreferences key names. Many of them also serve as the JSON field names
 * RemoteConfig reads from server replies, so renaming one changes both the stored key and the
 * field the code expects from the server.
 */
package com.pelrirex.videodownloader.util;

public class PrefKeys {

    public static String liveAppVersionCode = "live_app_v_code";

    public static String updateDataKey = "update_data";

    public static String fbNativeKey = "fbnative";

    public static String fbFullKey = "fbfull";

    public static String fbBannerKey = "fbbanner";

    public static String admobNativeKey = "admobnative";

    public static String admobFullKey = "admobfull";

    public static String admobBannerKey = "admobbanner";

    public static String showAdmFull = "showAdmfull";

    public static String showAdmBanner = "showadmBanner";

    public static String showFbFull = "showFbFull";

    public static String showFbNative = "showFbNative";

    public static String showFbBanner = "showFbBanner";

    /**
     * Version token that is compared with the server's value. A differing value makes RemoteConfig
     * apply the ad show flags and network choices again.
     */
    public static String adStatusUpdateKey = "ad_status_update";

    /**
     * Stored as an int. RemoteConfig writes only 0 or 1 here and mirrors the value into
     * ServiceFlags.errorMode.
     */
    public static String serviceErrorKey = "service_error1";

    public static String fullAdNetwork = "full_ad_network";

    public static String bannerAdNetwork = "banner_ad_network";

    public static String nativeAdNetwork = "native_ad_network";

    public static String currentLang = "current_lang";

    public static String langAlert = "langalert";

    // Addresses that replace the built-in config and ad-ID servers when stored.
    public static String configServerKey = "config_server";

    public static String updateDataServerKey = "update_data_server";
}
