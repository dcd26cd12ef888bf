/*
 * Starts the app: on creation it fetches remote ad settings and may show an update prompt, and
 * Back opens an exit dialog instead of closing at once.
 */
package com.pelrirex.videodownloader;

import android.app.Activity;
import android.os.Bundle;

import com.pelrirex.videodownloader.util.AppUtils;
import com.pelrirex.videodownloader.util.ExitDialog;
import com.pelrirex.videodownloader.util.RemoteConfig;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RemoteConfig.fetchRemoteConfig(this);
        AppUtils.showUpdateIfNeeded(this);
    }

    @Override
    public void onBackPressed() {
        // The activity finishes only when the dialog's yes button is pressed; no and close just
        // dismiss it.
        new ExitDialog().showExitDialog(this);
    }
}
