/*
 * Robolectric tests of MainActivity's start and Back behaviour. Setup signs the package and clears
 * the static RemoteConfig.initialized and UpdatePopup.updateShown flags. Each test then starts
 * from those flags cleared, whatever an earlier test left behind.
 */
package com.pelrirex.videodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.pelrirex.videodownloader.util.PrefKeys;
import com.pelrirex.videodownloader.util.RemoteConfig;
import com.pelrirex.videodownloader.util.UpdatePopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Launch.sign(app, "0123456789abcdef");
        RemoteConfig.initialized = false;
        UpdatePopup.updateShown = false;
    }

    @Test
    public void newerLiveVersionPromptsForUpdate() {
        // A stored live version of 9 makes startup show the update dialog; with nothing stored, as
        // in the next test, none appears.
        RemoteConfig.getPrefs(app).edit().putInt(PrefKeys.liveAppVersionCode, 9).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The first click starts a view intent on the market link for the app's own package.
        dialog.findViewById(R.id.updatebtn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.pelrirex.videodownloader", intent.getDataString());

        // With activity checking on, starting an activity that nothing resolves fails, so this
        // second click takes the path that shows the toast.
        shadowOf(app).checkActivities(true);
        dialog.findViewById(R.id.updatebtn).performClick();
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());

        // The image control closes the dialog without starting anything.
        dialog.findViewById(R.id.image).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void currentLiveVersionShowsNoPrompt() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backAsksBeforeExiting() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each round presses Back again and dismisses with one control; both no and the close icon
        // must leave the activity running.
        for (int control : new int[] { R.id.btn_no, R.id.iv_close }) {
            activity.onBackPressed();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(control).performClick();
            assertFalse(dialog.isShowing());
            assertFalse(activity.isFinishing());
        }

        // Set true only so the checks below can show that confirming exit clears it.
        UpdatePopup.updateShown = true;
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_yes).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        // Exit clears both flags, so a later start fetches config again and may prompt for an
        // update again.
        assertFalse(RemoteConfig.initialized);
        assertFalse(UpdatePopup.updateShown);
    }
}
