/*
 * Runs whole sync flows through the main screen against the replacement server. It covers a first
 * sync started by the editor's SYNC intent, a menu sync that first asks for an account, deletions
 * carried by the logs across a failed network, and alarms for a task that arrives with a time.
 * Each test prepares rows with the SyncSupport helpers, triggers a sync, and then checks the
 * server's JSON and the provider's rows. The network failure is simulated by swapping the main
 * screen's tasksService for a client that throws on DELETE.
 */
package com.mg.smplan;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.client.util.DateTime;
import com.google.gson.JsonObject;
import com.mg.smplan.model.Reminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.ConnectException;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Two-way Google Tasks sync, started from the main screen, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends SyncSupport {

    /**
     * A local list, a task in the default list and a task in that list must all be created on the
     * server by the very first sync.
     */
    @Test
    public void firstSyncFromTheEditorsIntentPushesLocalListsAndTasks() throws Exception {
        int garden = addList("Garden");
        addTask(0, "Milk", "2 litres");
        addTask(garden, "Rake", null);

        // Builds a fresh main screen with the SYNC action, so the sync runs as the activity starts
        // and no menu is used.
        syncFromEditor();

        JsonObject milkOnServer = serverTask(server.defaultListId(), "Milk");
        assertEquals("2 litres", milkOnServer.get("notes").getAsString());
        JsonObject gardenOnServer = serverList("Garden");
        assertNotNull(gardenOnServer);
        assertNotNull(serverTask(gardenOnServer.get("id").getAsString(), "Rake"));
        // the app keeps the server's ids and counts this as its last sync
        assertEquals(milkOnServer.get("id").getAsString(), task("Milk", "_sync_id"));
        assertEquals(gardenOnServer.get("id").getAsString(), list("Garden", "_c_sync_id"));
        // A stored last sync time above zero marks the next sync as one that follows an earlier
        // sync.
        assertTrue(new AppPreferences(RuntimeEnvironment.getApplication()).getLastSyncTime() > 0);
    }

    /**
     * With no account stored, the menu's sync first opens the account chooser. Once an account is
     * picked, edits from each side reach the other.
     */
    @Test
    public void theMenusSyncAsksForTheAccountThenChangesCrossBothWays() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove("sync_account").commit();
        int garden = addList("Garden");
        int shop = addList("Shop");
        addTask(0, "Milk", null);
        int bread = addTask(0, "Bread", null);
        addTask(garden, "Rake", null);
        MainActivity main = syncFromMenu();
        // no account yet: the account chooser is asked first, and nothing is sent
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // Request code 2 identifies the chooser's result. The server stays empty until an account
        // comes back.
        assertEquals(2, chooser.requestCode);
        assertEquals(0, server.tasks("@default").size());
        // Returning RESULT_OK with an account name lets the waiting sync run. settle() lets it
        // finish before the server is checked.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        settle();
        assertNotNull(serverTask(server.defaultListId(), "Milk"));

        // Google's side changes a task and renames a list; the app changes another task and list
        Tasks google = otherDevice();
        // Garden's server id is kept so the rename can be checked against it. The local list must
        // follow by id, not by name.
        String gardenId = serverList("Garden").get("id").getAsString();
        Task milk = google.tasks().get("@default", task("Milk", "_sync_id")).execute();
        google.tasks().update("@default", milk.getId(), milk.setTitle("Milk and eggs")).execute();
        google.tasklists().update(gardenId, new TaskList().setId(gardenId).setTitle("Yard")).execute();
        // Local edits made after the first sync carry newer update stamps, so they are pushed.
        editTask(bread, "summary", "Brown bread");
        renameList(shop, "Shopping");
        syncFromMenu();

        // Milk keeps its server id under the new title, and no row titled Milk is left.
        assertEquals(milk.getId(), task("Milk and eggs", "_sync_id"));
        assertNull(task("Milk", "_id"));
        assertEquals(gardenId, list("Yard", "_c_sync_id"));
        // Shop renamed on the phone must rename the same server list, not create another.
        assertEquals(list("Shopping", "_c_sync_id"), serverList("Shopping").get("id").getAsString());
        assertNotNull(serverTask(server.defaultListId(), "Brown bread"));
        // Two tasks: Milk and eggs, and Brown bread. Rake is in the renamed Yard list.
        assertEquals(2, server.tasks("@default").size());
    }

    /**
     * Deletions logged on the phone survive a sync whose DELETE requests fail, and are sent and
     * cleared on the next sync.
     */
    @Test
    public void deletionsReachTheServerAndTheLogsAreEmptied() throws Exception {
        int old = addList("Old");
        int milk = addTask(0, "Milk", null);
        addTask(0, "Bread", null);
        syncFromMenu();
        // A second sync with no changes, whose main screen is reused below.
        MainActivity main = syncFromMenu(); // a sync with nothing new
        String oldId = list("Old", "_c_sync_id");
        String milkId = task("Milk", "_sync_id");

        // the editor deletes Milk and tells the main screen; the list screen deletes Old and logs it
        Reminder gone = TaskAlarms.getTask(main, milk);
        resolver.delete(Uri.withAppendedPath(AppContProvider.TASK_SYNC_URI, "" + milk), null, null);
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("com.mg.smplan.deleted_task", gone));
        // A list deletion is logged by hand with the local id, the server id and the time, before
        // the list row itself is removed.
        ContentValues log = new ContentValues();
        log.put("_ll_id", old);
        log.put("_ls_id", oldId);
        log.put("_ld_dt", System.currentTimeMillis());
        resolver.insert(AppContProvider.DEL_LIST_LOG_URI, log);
        resolver.delete(Uri.withAppendedPath(AppContProvider.CAT_URI, "" + old), null, null);
        // The task delete through TASK_SYNC_URI left exactly one log entry.
        assertEquals(1, count(AppContProvider.DEL_TASK_LOG_URI));
        // the network drops on the way to the deletes: both stay logged for the next sync
        main.tasksService = new Tasks.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), request -> {
            request.getHeaders().setAuthorization("Bearer me@example.com");
            request.setInterceptor(r -> {
                if (r.getRequestMethod().equals("DELETE"))
                    throw new ConnectException("Network is unreachable");
            });
        }).setRootUrl(server.rootUrl()).build();
        syncFromMenu();
        // The failed DELETE leaves Old on the server and one entry in each log for the next try.
        assertNotNull(serverList("Old"));
        assertEquals(1, count(AppContProvider.DEL_TASK_LOG_URI));
        assertEquals(1, count(AppContProvider.DEL_LIST_LOG_URI));
        // With the field cleared, the following sync reaches the server normally again.
        main.tasksService = null;
        syncFromMenu();

        // Milk is kept on the server marked deleted, under the same id, while Bread is untouched.
        // The Old list disappears from the server altogether.
        assertTrue(serverTask(server.defaultListId(), "Milk").get("deleted").getAsBoolean());
        assertFalse(serverTask(server.defaultListId(), "Bread").get("deleted").getAsBoolean());
        assertNull(serverList("Old"));
        assertEquals(0, count(AppContProvider.DEL_TASK_LOG_URI));
        assertEquals(0, count(AppContProvider.DEL_LIST_LOG_URI));
        assertEquals(milkId, serverTask(server.defaultListId(), "Milk").get("id").getAsString());
    }

    /**
     * The app on another phone writes a task with a "#smplan" notes marker and a due day. Arriving
     * in Tokyo time, it must get that local time and an armed alarm.
     */
    @Test
    public void aTaskArrivingWithATimeGetsItsAlarm() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            // Two days ahead at 09:30 Tokyo time. Midnight UTC of that day is 09:00 in Tokyo, so
            // the 30 minutes can only come from the marker.
            Calendar at = at(2, 9, 30);
            // as the app on another phone writes a task at 09:30 with its alarm on
            String day = String.format("%tF", at);
            otherDevice().tasks().insert("@default", new Task().setTitle("Dentist")
                    .setNotes("#smplan 9 30 1 0 0 0 0 0 0 0 Bring the card")
                    .setDue(new DateTime(day + "T00:00:00.000Z"))).execute();
            MainActivity main = syncFromMenu();

            assertEquals(String.valueOf(at.getTimeInMillis()), task("Dentist", "_alrm_t"));
            assertEquals("1", task("Dentist", "_alarm"));
            // the app's alarms are armed through the main screen that ran the sync
            long wake = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE))
                    .getNextScheduledAlarm().triggerAtTime;
            // The next alarm is at or before 09:30 and no more than 600000 ms (10 minutes)
            // earlier.
            assertTrue(wake <= at.getTimeInMillis() && wake > at.getTimeInMillis() - 10 * 60000);

            // a later change there, stamped in UTC, is newer than this sync and reaches the phone
            Task there = otherDevice().tasks().get("@default", task("Dentist", "_sync_id")).execute();
            otherDevice().tasks().update("@default", there.getId(), there.setTitle("Dentist at 9:30")).execute();
            syncFromMenu();
            // A title change alone must keep the alarm time read from the marker.
            assertEquals(String.valueOf(at.getTimeInMillis()), task("Dentist at 9:30", "_alrm_t"));
        } finally {
            // Restores the zone so that later tests do not run in Tokyo time.
            TimeZone.setDefault(zone);
        }
    }
}
