package com.pelrirex.videodownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;

import com.pelrirex.videodownloader.util.AdConfig;
import com.pelrirex.videodownloader.util.PrefKeys;
import com.pelrirex.videodownloader.util.RemoteConfig;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, the host here: `mvn -q test -Dtest=Launch -Dserver=URL`.
 * It signs the package, points the app at the server given, starts MainActivity, lets the
 * network answers arrive and prints the ad settings in use.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        sign(app, "0123456789abcdef");
        String server = System.getProperty("server");
        if (server != null) {
            RemoteConfig.getPrefs(app).edit()
                    .putString(PrefKeys.configServerKey, server + "/config.json")
                    .putString(PrefKeys.updateDataServerKey, server + "/update_data.json")
                    .apply();
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Field field : AdConfig.class.getFields()) {
            System.out.println(field.getName() + "=" + field.get(null));
        }
        System.out.println("errorMode=" + ServiceFlags.errorMode);
    }

    /** Gives the package the signature that a signed install has; the tests use it too. */
    public static void sign(Application app, String signature) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(signature) };
    }
}
