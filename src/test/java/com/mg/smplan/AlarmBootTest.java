package com.mg.smplan;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.qb.ad.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.mg.smplan.AlarmKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** After a reboot BootReceiver re-arms the alarms and posts the overdue summary. */
@RunWith(RobolectricTestRunner.class)
public class AlarmBootTest {

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void bootRearmsAlarmsMovesRepeatsOnAndPostsTheOverdueSummary() {
        long future = now() + 60 * MIN;
        int coming = task("Dentist", future, null, 0, 0, null);
        long past = now() - 60 * MIN;
        int daily = task("Pills", past, "_41", 0, 0, null);
        task("Missed call", now() - 30 * MIN, null, 0, 0, null);
        for (int i = 0; i < 6; i++)
            task("Missed " + i, now() - 40 * MIN, null, 0, 0, null);
        // A snooze still inside its window: 10 minutes ago, every 5 minutes, 3 times.
        int snoozing = task("Tea", now() - 10 * MIN, null, 5, 3, null);
        int ended = task("Coffee", now() - 20 * MIN, null, 5, 3, null); // its window closed 5 minutes ago
        app().getContentResolver().insert(AppContProvider.T_WI_URI, wakeRow(99, 1, 2)); // left over from before

        // Android delivers BOOT_COMPLETED to the receiver the manifest declares.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        idle();

        assertEquals(future, ringsAt(coming));
        assertEquals(nextDay(past), ringsAt(daily));
        assertEquals(now() - 10 * MIN + 15 * MIN, ringsAt(-snoozing), 60000);
        assertEquals(-1, ringsAt(-ended));
        assertEquals(2, wakeRows()); // the stale row is gone; coming and daily have theirs
        assertNotNull(notification(7701));

        Notification summary = null;
        for (Notification n : org.robolectric.Shadows.shadowOf(app().getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            if (n.actions == null && n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES) != null) {
                summary = n;
            }
        }
        assertNotNull(summary);
        CharSequence[] lines = summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertTrue(Arrays.asList(lines).toString(), Arrays.asList(lines).toString().contains("Missed call"));
        // seven missed, Tea, Coffee and the daily Pills, whose stored time is still past
        assertEquals(app().getString(R.string._1) + " : 10", summary.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app(), BootReceiver.class)));
    }

    private static android.content.ContentValues wakeRow(int id, long due, long wake) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("_w_id", id);
        v.put("_t_tm", due);
        v.put("_w_tm", wake);
        return v;
    }
}
