/*
 * Tests RemoteConfig against a local HTTP server started for each test on a free port. setUp
 * stores the server's /config and /ids URLs in RemoteConfig's preferences, so fetches go there.
 * The handler logs each request's path and form body and answers with the JSON held for that path.
 * Tests drive a fetch and pump the main looper until the requests settle. They then check what was
 * stored in preferences, AdConfig and ServiceFlags.
 */
package com.pelrirex.videodownloader.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;

import com.pelrirex.videodownloader.Launch;
import com.pelrirex.videodownloader.MainActivity;
import com.pelrirex.videodownloader.R;
import com.pelrirex.videodownloader.ServiceFlags;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = RemoteConfig.getPrefs(app);
    /** The answer for each path, and each request as its path and its form. */
    private final Map<String, JSONObject> answers = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Launch.sign(app, "0123456789abcdef");
        RemoteConfig.initialized = false;
        // Port 0 lets the system choose a free port, read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // Every path a test can request needs an entry in answers, since the body comes from
            // it.
            byte[] body = answers.get(path).toString().getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        // RemoteConfig reads its server URLs from these keys, so this points both fetches at the
        // local server.
        prefs.edit().putString(PrefKeys.configServerKey, address + "/config")
                .putString(PrefKeys.updateDataServerKey, address + "/ids").commit();
        // Update token 7, ad status token 3 and service error 5.
        answers.put("/config", config("7", "3", 5));
        answers.put("/ids", new JSONObject().put("response_code", "200").put(PrefKeys.admobBannerKey, "ab")
                .put(PrefKeys.admobFullKey, "af").put(PrefKeys.fbBannerKey, "fb")
                .put(PrefKeys.fbFullKey, "ff").put(PrefKeys.fbNativeKey, "fn"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds a 200 config answer with live version 9 and show flags as "1"/"0" strings: AdMob
     * banner on, AdMob full off, FB banner and full on, FB native off. The networks are full 2,
     * banner 3 and native 2.
     */
    private static JSONObject config(String updateData, String adStatus, int serviceError) throws Exception {
        return new JSONObject().put("response_code", "200").put(PrefKeys.updateDataKey, updateData)
                .put(PrefKeys.liveAppVersionCode, 9).put(PrefKeys.adStatusUpdateKey, adStatus)
                .put(PrefKeys.showAdmBanner, "1").put(PrefKeys.showAdmFull, "0").put(PrefKeys.showFbBanner, "1")
                .put(PrefKeys.showFbFull, "1").put(PrefKeys.showFbNative, "0")
                .put(PrefKeys.fullAdNetwork, 2).put(PrefKeys.bannerAdNetwork, 3).put(PrefKeys.nativeAdNetwork, 2)
                .put(PrefKeys.serviceErrorKey, serviceError);
    }

    /** Runs the main looper until the server has had the requests expected and a while has passed. */
    private void fetch(int requestsExpected) throws InterruptedException {
        RemoteConfig.fetchRemoteConfig(app);
        // Stops after 8 straight 50 ms rounds with at least the expected count, or after 100
        // rounds. For example, if both of 2 requests have arrived by the third round, the loop
        // ends after the tenth. The quiet rounds give any extra request time to show up, so the
        // count check can catch it.
        for (int quiet = 0, i = 0; quiet < 8 && i < 100; i++) {
            Thread.sleep(50);
            // Responses are handed to the main looper, and Robolectric runs them only when it is
            // idled.
            shadowOf(Looper.getMainLooper()).idle();
            quiet = requests.size() >= requestsExpected ? quiet + 1 : 0;
        }
        assertEquals(requestsExpected, requests.size());
    }

    /**
     * Counts live threads whose class comes from Volley, so a test can show that a fetch started
     * none.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    /**
     * With nothing stored, IDs come from string resources and every ad kind shows except FB full.
     * All networks are 1, the version is 5 and error mode is off.
     */
    @Test
    public void cachedConfigFallsBackToDefaultsAndPrefersStoredValues() {
        RemoteConfig.loadConfig(app);
        assertEquals(app.getString(R.string.admob_banner_ad_id), AdConfig.admobBannerId);
        assertEquals(app.getString(R.string.admob_full_ad_id), AdConfig.admobFullId);
        assertEquals(app.getString(R.string.fb_banner), AdConfig.fbBanner);
        assertEquals(app.getString(R.string.fb_full_ad_id), AdConfig.fbFullId);
        assertEquals(app.getString(R.string.fb_native_ad_id), AdConfig.fbNativeId);
        assertTrue(AdConfig.showAdmBanner && AdConfig.showAdmFull && AdConfig.showFbBanner && AdConfig.showFbNative);
        assertFalse(AdConfig.showFbFull);
        assertEquals(1, AdConfig.fullAdNetwork);
        assertEquals(1, AdConfig.bannerAdNetwork);
        assertEquals(1, AdConfig.nativeAdNetwork);
        assertEquals(5, AdConfig.liveAppVersionCode);
        assertFalse(ServiceFlags.errorMode);

        // Stored values then win over defaults; a stored service error of 2 turns error mode on.
        prefs.edit().putString(PrefKeys.fbFullKey, "stored").putBoolean(PrefKeys.showFbFull, true)
                .putInt(PrefKeys.bannerAdNetwork, 3).putInt(PrefKeys.serviceErrorKey, 2).commit();
        RemoteConfig.loadConfig(app);
        assertEquals("stored", AdConfig.fbFullId);
        assertTrue(AdConfig.showFbFull);
        assertEquals(3, AdConfig.bannerAdNetwork);
        assertTrue(ServiceFlags.errorMode);
    }

    @Test
    public void startFetchesConfigAndThenAdIds() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        fetch(2);
        assertTrue(requests.get(0).startsWith("/config ") && requests.get(1).startsWith("/ids "));
        // The config form carries the signature hash as a parameter value followed by another
        // parameter.
        assertTrue(requests.get(0).contains("=" + CryptoUtils.getSignatureHash(app) + "&"));

        // "1"/"0" show flags are stored as booleans, and numbers are stored as ints.
        assertEquals(9, prefs.getInt(PrefKeys.liveAppVersionCode, 0));
        assertTrue(prefs.getBoolean(PrefKeys.showAdmBanner, false));
        assertFalse(prefs.getBoolean(PrefKeys.showAdmFull, true));
        assertTrue(prefs.getBoolean(PrefKeys.showFbBanner, false));
        assertTrue(prefs.getBoolean(PrefKeys.showFbFull, false));
        assertFalse(prefs.getBoolean(PrefKeys.showFbNative, true));
        assertEquals(3, prefs.getInt(PrefKeys.bannerAdNetwork, 0));
        // The fetched service error 5 is stored as 1 and turns error mode on.
        assertEquals(1, prefs.getInt(PrefKeys.serviceErrorKey, 0));
        assertTrue(ServiceFlags.errorMode);

        assertEquals("ab", prefs.getString(PrefKeys.admobBannerKey, null));
        // The update token is saved together with the /ids values.
        assertEquals("7", prefs.getString(PrefKeys.updateDataKey, null));
        assertEquals("ab", AdConfig.admobBannerId);
        assertEquals("af", AdConfig.admobFullId);
        assertEquals("fb", AdConfig.fbBanner);
        assertEquals("ff", AdConfig.fbFullId);
        assertEquals("fn", AdConfig.fbNativeId);
        assertEquals(9, AdConfig.liveAppVersionCode);
        assertFalse(AdConfig.showFbNative);
        assertEquals(2, AdConfig.fullAdNetwork);
    }

    /**
     * A config answer whose response_code is not "200" is ignored: nothing is stored and no /ids
     * request follows.
     */
    @Test
    public void answerOtherThan200ChangesNothing() throws Exception {
        answers.get("/config").put("response_code", "500");
        fetch(1);
        assertFalse(prefs.contains(PrefKeys.liveAppVersionCode));
        assertFalse(prefs.contains(PrefKeys.showAdmBanner));
        assertFalse(prefs.contains(PrefKeys.serviceErrorKey));
        assertFalse(ServiceFlags.errorMode);
    }

    @Test
    public void repeatedFetchWithUnchangedTokensAppliesNothingAndStartsNoThreads() throws Exception {
        fetch(2);
        long volleyThreads = volleyThreads();
        // Same tokens 7 and 3 but changed flag values, which must not be applied.
        answers.put("/config", config("7", "3", 5).put(PrefKeys.showAdmFull, "1").put(PrefKeys.bannerAdNetwork, 1));
        // Without this reset the second fetch sends nothing at all.
        RemoteConfig.initialized = false;
        fetch(3);
        // No new Volley threads were started by the second fetch.
        assertEquals(volleyThreads, volleyThreads());
        // The first fetch's values are still stored.
        assertFalse(prefs.getBoolean(PrefKeys.showAdmFull, true));
        assertEquals(3, prefs.getInt(PrefKeys.bannerAdNetwork, 0));
    }

    @Test
    public void missingShowFieldSavesNoFlags() throws Exception {
        // Without one show field, none of the show flags or networks is saved, while the version
        // still is.
        answers.get("/config").remove(PrefKeys.showFbNative);
        fetch(2);
        assertFalse(prefs.contains(PrefKeys.showAdmBanner));
        assertFalse(prefs.contains(PrefKeys.fullAdNetwork));
        assertEquals(9, prefs.getInt(PrefKeys.liveAppVersionCode, 0));
    }

    /**
     * Update token "1" with service error 0: only config is requested. The stored error drops to 0
     * and error mode turns off. The off flags reach AdConfig in the same fetch.
     */
    @Test
    public void serverOffValuesTakeEffectAtOnce() throws Exception {
        prefs.edit().putInt(PrefKeys.serviceErrorKey, 1).commit();
        answers.put("/config", config("1", "3", 0));
        fetch(1);
        assertEquals(0, prefs.getInt(PrefKeys.serviceErrorKey, 1));
        assertFalse(ServiceFlags.errorMode);
        assertFalse(AdConfig.showAdmFull || AdConfig.showFbNative);
    }

    @Test
    public void failedAdIdAnswerIsAskedForAgainOnlyAtTheNextStart() throws Exception {
        // A failed /ids answer stores neither the update token nor the IDs.
        answers.get("/ids").put("response_code", "500");
        fetch(2);
        assertFalse(prefs.contains(PrefKeys.updateDataKey));
        assertFalse(prefs.contains(PrefKeys.admobBannerKey));

        // initialized stays set after the first fetch, so this call adds no requests.
        fetch(2);

        RemoteConfig.initialized = false;
        // After the reset, config is fetched again, and since no token was saved, /ids is
        // requested again too.
        fetch(4);
        assertTrue(requests.get(3).startsWith("/ids "));
    }
}
