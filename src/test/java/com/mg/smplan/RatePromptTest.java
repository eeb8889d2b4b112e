/*
 * Checks when the main screen shows the rate prompt and what each of its buttons stores. Every
 * case starts on wifi with a first-run time three days back, written to preferences and reloaded
 * through AppPreferences. prompt() builds a fresh MainActivity, runs queued main-looper work and
 * returns the newest showing AlertDialog. Between calls, the tests change the network type,
 * first-run time, last ask time or rated flag and check whether a dialog appears.
 */
package com.mg.smplan;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qb.ad.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    /**
     * One day in milliseconds, used to age stored timestamps.
     */
    private static final long DAY = 86400000L;
    private Application app;
    private SharedPreferences prefs;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // These MainActivity fields are static, so they are set explicitly before each test to
        // give every test the same starting screen.
        MainActivity.filterIndex = 0;
        MainActivity.selectedCategory = -2;
        network(ConnectivityManager.TYPE_WIFI);
        installedDaysAgo(3);
    }

    private void network(int type) {
        // Marks the shadow connectivity manager's active network as connected with the given type;
        // the tests switch between wifi and mobile.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The first-run time as the app stores it, loaded as at app start. */
    private void installedDaysAgo(int days) {
        // DAY is a long, so days * DAY is computed in long without int overflow; loadSettings runs
        // after commit so the app's settings read the new value rather than it only being stored.
        prefs.edit().putLong(app.getString(R.string.pref_app_age), System.currentTimeMillis() - days * DAY).commit();
        new AppPreferences(app).loadSettings();
    }

    /** Opens the main screen and returns the rate prompt it shows, or null. */
    private AlertDialog prompt() {
        // After the reset, getLatestDialog returns null unless this new activity shows a dialog,
        // so a prompt from an earlier call is not mistaken for a new one.
        ShadowDialog.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted main-thread work, so a dialog shown after setup is already up when it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Every button must close the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void promptShownOnWifiAfterTwoDaysAndLaterWaitsADayLonger() {
        AlertDialog dialog = prompt();
        assertFalse(shadowOf(dialog).isCancelable());
        ViewGroup stars = dialog.findViewById(R.id.str_view);
        assertEquals(10, stars.getChildCount());
        assertTrue(stars.getChildAt(8) instanceof ImageView);

        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // After the negative button the wait is 7 days, counted from now; the checks below put the
        // last ask 6 days 1 hour ago (no prompt) and then 7 days 1 hour ago (prompt).
        assertEquals(7, prefs.getInt("next_ask_interval", 0));
        assertTrue(System.currentTimeMillis() - prefs.getLong("last_rate_ask", 0) < 60000);
        assertNull(prompt());
        prefs.edit().putLong("last_rate_ask", System.currentTimeMillis() - 6 * DAY - 3600000L).commit();
        assertNull(prompt());
        prefs.edit().putLong("last_rate_ask", System.currentTimeMillis() - 7 * DAY - 3600000L).commit();
        assertTrue(prompt() != null);
    }

    @Test
    public void rateNowOpensTheStoreAndNeverStopsThePrompt() {
        press(prompt(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.mg.smplan", store.getDataString());
        assertTrue(prefs.getBoolean("canceled_or_rated", false));
        assertNull(prompt());

        // Clearing also removes the first-run time, so installedDaysAgo reseeds it. The neutral
        // button then sets the same stop flag but starts no store activity.
        prefs.edit().clear().commit();
        installedDaysAgo(3);
        press(prompt(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs.getBoolean("canceled_or_rated", false));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(prompt());
    }

    @Test
    public void noPromptTooEarlyOrOffWifi() {
        // With wifi, one day since install gives no prompt while three days does; at three days,
        // mobile data alone blocks it.
        installedDaysAgo(1);
        assertNull(prompt());
        installedDaysAgo(3);
        network(ConnectivityManager.TYPE_MOBILE);
        assertNull(prompt());
        network(ConnectivityManager.TYPE_WIFI);
        assertTrue(prompt() != null);
    }
}
