package com.pelrirex.videodownloader;

/**
 * Service state set by RemoteConfig from the stored or fetched service_error1 value.
 */
public class ServiceFlags {

    public static boolean errorMode = false;
}
