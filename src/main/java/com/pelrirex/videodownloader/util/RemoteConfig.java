/*
 * Fetches ad and app settings from a remote server once per process and stores them in the app's
 * SharedPreferences. It copies them into the static AdConfig fields and ServiceFlags.errorMode.
 * fetchRemoteConfig first loads the stored values, so those fields hold usable data before any
 * reply arrives, and then posts to the config server. That reply carries tokens. A changed
 * update_data token starts a second request for ad unit IDs, and a changed ad_status_update token
 * applies the show flags and network choices. The live version code and service error flag are
 * saved when they differ. Both requests share one Volley queue, and Volley delivers their results
 * on the Android main thread.
 */
package com.pelrirex.videodownloader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelrirex.videodownloader.R;
import com.pelrirex.videodownloader.ServiceFlags;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {

    /**
     * Set to true before the request is sent, so a failed fetch is not retried until ExitDialog
     * clears the flag.
     */
    public static boolean initialized = false;

    private static RequestQueue requestQueue;

    /** One queue serves every fetch, so its dispatcher threads are started only once. */
    private static synchronized RequestQueue getQueue(Context context)
    {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    /**
     * Opens the same preferences file as AppUtils.getPrefs, because both use the app_name string
     * as the file name.
     */
    public static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    public static void fetchRemoteConfig(final Context context)
    {

        if (initialized)
            return;

        initialized = true;

        // Loading first means AdConfig holds stored or default values even if the request below
        // never succeeds.
        loadConfig(context);

        // A stored config_server value replaces the built-in address. The built-in address is
        // decrypted with the signature-derived key.
        final String serverAddress = getPrefs(context).getString(PrefKeys.configServerKey, CryptoUtils.decrypt("LI0EYhC/7mIx3e7HMPxAdOP0zAxwt7WoROM6EZKgl+ZdSxQAjomM+hNyHpBayxSnC2uAvmrDad87\nqEtGdbxRxIHFSqyVQeNccQQ9y9idXk7QGh2MrbPBBPD/lv4Y07Bh", context));

        final String signatureHash = CryptoUtils.getSignatureHash(context) + "";

        RequestQueue queue = getQueue(context);
        StringRequest postRequest = new StringRequest(Request.Method.POST, serverAddress,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jo = new JSONObject(response);
                            // getString turns a numeric field into text, so a numeric 200 also
                            // passes this check. Any other code leaves everything as it was.
                            if (jo.getString("response_code").equals("200")) {

                                SharedPreferences prefs = getPrefs(context);

                                // The default "1" counts as already fetched. On a fresh install, a
                                // server token of "1" therefore never starts the ID request.
                                String updateData = prefs.getString(PrefKeys.updateDataKey, "1");

                                String remoteUpdateData = jo.getString(PrefKeys.updateDataKey);

                                if(!updateData.equals(remoteUpdateData))
                                {
                                    // The new token is not saved here. fetchUpdateData saves it
                                    // only after a successful reply, so a failed fetch is tried
                                    // again on the next run.
                                    fetchUpdateData(context, remoteUpdateData);
                                }

                                // Only the preference is written in this block.
                                // AdConfig.liveAppVersionCode picks up the new value at the next
                                // loadConfig call, and storeConfig also makes that call.
                                int currentVersionCode = prefs.getInt(PrefKeys.liveAppVersionCode, 5);

                                // getInt throws if the field is missing. The catch then skips
                                // every later step, including the ad-status and service-error
                                // updates.
                                int latestVersionCode = jo.getInt(PrefKeys.liveAppVersionCode);

                                if(currentVersionCode != latestVersionCode)
                                {
                                    prefs.edit().putInt(PrefKeys.liveAppVersionCode, latestVersionCode).apply();
                                }

                                String adStatus = prefs.getString(PrefKeys.adStatusUpdateKey, "1");

                                String remoteAdStatus = jo.getString(PrefKeys.adStatusUpdateKey);

                                // Defaults to "1" here as well, so the flags are applied only once
                                // the server reports a different token.
                                if(!adStatus.equals(remoteAdStatus))
                                {
                                    applyAdFlags(jo, prefs);
                                }

                                int serviceError = prefs.getInt(PrefKeys.serviceErrorKey, 0);

                                int remoteServiceError = jo.getInt(PrefKeys.serviceErrorKey);

                                // Any nonzero remote value is stored as 1. For example, a remote
                                // value of 2 stores 1, and because 1 differs from 2 the next reply
                                // writes it again with the same result.
                                if(serviceError != remoteServiceError)
                                {
                                    if(remoteServiceError == 0)
                                    {
                                        prefs.edit().putInt(PrefKeys.serviceErrorKey, 0).apply();
                                        ServiceFlags.errorMode = false;
                                    }
                                    else
                                    {
                                        prefs.edit().putInt(PrefKeys.serviceErrorKey, 1).apply();
                                        ServiceFlags.errorMode = true;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure is only logged. Nothing is stored, and initialized
                        // stays true.
                        Log.d("Error.Response", "" + error.networkResponse);
                    }
                }
        ) {
             @Override
             protected Map<String, String> getParams() {
                 Map<String, String> params = new HashMap<String, String>();
                 // The parameter name that carries the signature hash is decrypted with the same
                 // signature-derived key each time the parameters are built.
                 params.put(CryptoUtils.decrypt("iDM0Qg1r3kQX5OuIP1yS2w==", context), signatureHash);
                 params.put("oG4P6CDwkkXWEJmq/wFw2YsJn4f5QhYSP6D4BfRud79/UZbD90AzQO0FbKVI6QQ2tzqyXj4i3l7t\nZVeegEHvQwFmg0e4sLdlYPJ33coGOVMhE8QEr1p7uimgzmmcqr/5",
                         "GKOJ3t8HNikojTlt9jbHeEpdi");
                 params.put("a45Zxy12b", "mix");

                 return params;
             }
         };
        queue.add(postRequest);

    }

    /**
     * Fetches the ad unit IDs for latestUpdateToken. The token is stored only after those IDs are
     * saved.
     */
    private static void fetchUpdateData(Context context, final String latestUpdateToken){

        // This server has its own stored override key, separate from the config server's.
        final String serverAddress = getPrefs(context).getString(PrefKeys.updateDataServerKey, CryptoUtils.decrypt("LI0EYhC/7mIx3e7HMPxAdOP0zAxwt7WoROM6EZKgl+ZdSxQAjomM+hNyHpBayxSnC2uAvmrDad87\nqEtGdbxRxIHFSqyVQeNccQQ9y9idXk7CokHsZUlMh2DzFKZl3wvc", context));

        final String signatureHash = CryptoUtils.getSignatureHash(context) + "";

        RequestQueue queue = getQueue(context);
        StringRequest postRequest = new StringRequest(Request.Method.POST, serverAddress,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jo = new JSONObject(response);
                            if(jo.getString("response_code").equals("200"))
                            {

                                // Each missing ID field is skipped on its own, so a partial reply
                                // still moves the token forward.
                                storeConfig(context, jo);

                                getPrefs(context).edit().putString(PrefKeys.updateDataKey, latestUpdateToken).apply();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error.Response", "" + error.networkResponse);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(CryptoUtils.decrypt("iDM0Qg1r3kQX5OuIP1yS2w==", context), signatureHash);
                params.put("oG4P6CDwkkXWEJmq/wFw2YsJn4f5QhYSP6D4BfRud79/UZbD90AzQO0FbKVI6QQ2tzqyXj4i3l7t\nZVeegEHvQwFmg0e4sLdlYPJ33coGOVMhE8QEr1p7uimgzmmcqr/5",
                        "GKOJ3t8HNikojTlt9jbHeEpdi");
                params.put("a45Zxy12b", "mix");

                return params;
            }
        };
        queue.add(postRequest);
    }

    /**
     * Writes the five ad IDs in one editor and then reloads AdConfig. apply() updates the
     * in-memory preferences at once, so loadConfig already sees the new IDs.
     */
    private static void storeConfig(Context context, JSONObject jo){

        SharedPreferences sp = getPrefs(context);

        SharedPreferences.Editor spe = sp.edit();

        putStringFromJson(context, spe, jo, PrefKeys.fbBannerKey);

        putStringFromJson(context, spe, jo, PrefKeys.fbFullKey);

        putStringFromJson(context, spe, jo, PrefKeys.fbNativeKey);

        putStringFromJson(context, spe, jo, PrefKeys.admobBannerKey);

        putStringFromJson(context, spe, jo, PrefKeys.admobFullKey);

        spe.apply();

        loadConfig(context);

    }

    /**
     * A missing field leaves the previously stored value in place.
     */
    private static void putStringFromJson(Context context, SharedPreferences.Editor spe, JSONObject jo, String key)
    {
        try {
            spe.putString(key, jo.getString(key));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the five show flags as booleans, with "1" meaning true, and stores the three network
     * ints. A missing show field throws before flags.apply(), so nothing from this batch is saved.
     * A missing network int is just skipped. Each flag also sets its AdConfig field at once. The
     * ad_status_update token is saved with the flags, so an unchanged token does not apply them
     * again.
     */
    private static void applyAdFlags(JSONObject jo, SharedPreferences prefs)
    {
        try {

            SharedPreferences.Editor flags = prefs.edit();

            // Any value other than exactly "1", such as "0" or "true", counts as false.
            if(jo.getString(PrefKeys.showAdmBanner).equals("1"))
            {
                AdConfig.showAdmBanner = true;
                flags.putBoolean(PrefKeys.showAdmBanner, true);
            }
            else
            {
                AdConfig.showAdmBanner = false;
                flags.putBoolean(PrefKeys.showAdmBanner, false);
            }

            if(jo.getString(PrefKeys.showAdmFull).equals("1"))
            {
                AdConfig.showAdmFull = true;
                flags.putBoolean(PrefKeys.showAdmFull, true);
            }
            else
            {
                AdConfig.showAdmFull = false;
                flags.putBoolean(PrefKeys.showAdmFull, false);
            }

            if(jo.getString(PrefKeys.showFbBanner).equals("1"))
            {
                AdConfig.showFbBanner = true;
                flags.putBoolean(PrefKeys.showFbBanner, true);
            }
            else
            {
                AdConfig.showFbBanner = false;
                flags.putBoolean(PrefKeys.showFbBanner, false);
            }

            if(jo.getString(PrefKeys.showFbFull).equals("1"))
            {
                AdConfig.showFbFull = true;
                flags.putBoolean(PrefKeys.showFbFull, true);
            }
            else
            {
                AdConfig.showFbFull = false;
                flags.putBoolean(PrefKeys.showFbFull, false);
            }

            if(jo.getString(PrefKeys.showFbNative).equals("1"))
            {
                AdConfig.showFbNative = true;
                flags.putBoolean(PrefKeys.showFbNative, true);
            }
            else
            {
                AdConfig.showFbNative = false;
                flags.putBoolean(PrefKeys.showFbNative, false);
            }

            putIntFromJson(flags, jo, PrefKeys.fullAdNetwork);

            putIntFromJson(flags, jo, PrefKeys.bannerAdNetwork);

            putIntFromJson(flags, jo, PrefKeys.nativeAdNetwork);

            flags.putString(PrefKeys.adStatusUpdateKey, jo.getString(PrefKeys.adStatusUpdateKey));

            flags.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * getInt also accepts numeric strings, so a field sent as "2" is stored as 2.
     */
    private static void putIntFromJson(SharedPreferences.Editor spe, JSONObject jo, String key){

        try {
            spe.putInt(key, jo.getInt(key));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies every stored setting into AdConfig, falling back to defaults when a value is absent.
     * All show flags default to true except showFbFull, which defaults to false. The IDs come from
     * string resources, the version code defaults to 5, and each network choice defaults to 1.
     */
    public static void loadConfig(Context context)
    {
        SharedPreferences prefs = getPrefs(context);

                AdConfig.showAdmBanner = prefs.getBoolean(PrefKeys.showAdmBanner, true);
                AdConfig.showAdmFull = prefs.getBoolean(PrefKeys.showAdmFull, true);
                AdConfig.showFbBanner = prefs.getBoolean(PrefKeys.showFbBanner, true);
                AdConfig.showFbFull = prefs.getBoolean(PrefKeys.showFbFull, false);
                AdConfig.showFbNative = prefs.getBoolean(PrefKeys.showFbNative, true);


                AdConfig.admobBannerId = prefs.getString(PrefKeys.admobBannerKey, context.getString(R.string.admob_banner_ad_id));

                AdConfig.admobFullId = prefs.getString(PrefKeys.admobFullKey, context.getString(R.string.admob_full_ad_id));


                AdConfig.fbBanner = prefs.getString(PrefKeys.fbBannerKey, context.getString(R.string.fb_banner));

                AdConfig.fbFullId = prefs.getString(PrefKeys.fbFullKey, context.getString(R.string.fb_full_ad_id));


                AdConfig.fbNativeId = prefs.getString(PrefKeys.fbNativeKey, context.getString(R.string.fb_native_ad_id));

                AdConfig.liveAppVersionCode = prefs.getInt(PrefKeys.liveAppVersionCode, 5);

                AdConfig.fullAdNetwork = prefs.getInt(PrefKeys.fullAdNetwork, 1);

                AdConfig.bannerAdNetwork = prefs.getInt(PrefKeys.bannerAdNetwork, 1);

                AdConfig.nativeAdNetwork = prefs.getInt(PrefKeys.nativeAdNetwork, 1);

                // Any stored value other than 0 turns error mode on.
                int errorFlag = prefs.getInt(PrefKeys.serviceErrorKey, 0);

                if(errorFlag == 0)
                {
                    ServiceFlags.errorMode = false;
                }
                else
                {
                    ServiceFlags.errorMode = true;
                }
    }
}
