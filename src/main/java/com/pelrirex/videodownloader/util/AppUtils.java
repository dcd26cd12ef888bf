/*
 * Shows the update popup only when the stored live version code is above 5, and opens the private
 * preferences file named after the app_name string resource.
 */
package com.pelrirex.videodownloader.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrirex.videodownloader.R;

public class AppUtils {

    public static void showUpdateIfNeeded(Context context)
    {
        if(AdConfig.liveAppVersionCode > 5)
        {
            UpdatePopup.showUpdatePopup(context);
        }
    }

    public static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences(context.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
    }
}
