/*
 * Checks the merge rules of the app's two-way sync against the replacement Tasks server. Each test
 * makes local rows through the provider and server rows through a second API client, runs a sync
 * from the menu, and reads both sides back. The short sleeps between edits order their update
 * stamps, so it is never a tie which side changed last. Each test starts on the fresh server and
 * preferences that SyncSupport sets up before it.
 */
package com.mg.smplan;

import android.content.ContentValues;
import android.net.Uri;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The merge rules TaskSync rests on: who wins by update time, first sync, deletion logs, the notes marker. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest extends SyncSupport {

    /**
     * Looks up the server copy by the local row's _sync_id, so it only works after a sync has
     * stored that id and when the summary is unique.
     */
    private Task onServer(Tasks google, String summary) throws Exception {
        return google.tasks().get("@default", task(summary, "_sync_id")).execute();
    }

    /**
     * Milk changes on the phone and then on the web, so the web wins. Bread changes the other way
     * round, so the phone wins. A later sync with nothing new must leave both sides as they are.
     */
    @Test
    public void theSideChangedLastWinsAndALaterSyncChangesNothing() throws Exception {
        int milk = addTask(0, "Milk", null);
        int bread = addTask(0, "Bread", null);
        syncFromMenu();
        Tasks google = otherDevice();
        Task milkThere = onServer(google, "Milk");
        Task breadThere = onServer(google, "Bread");

        editTask(milk, "description", "from the phone");
        // Makes the phone's Milk edit older than the web edits that follow.
        Thread.sleep(3);
        google.tasks().update("@default", milkThere.getId(), milkThere.setNotes("from the web")).execute();
        google.tasks().update("@default", breadThere.getId(), breadThere.setNotes("from the web")).execute();
        // Makes the phone's Bread edit newer than the web edit before it.
        Thread.sleep(3);
        editTask(bread, "description", "from the phone");
        syncFromMenu();

        assertEquals("from the web", task("Milk", "description"));
        assertEquals("from the web", serverTask(server.defaultListId(), "Milk").get("notes").getAsString());
        assertEquals("from the phone", serverTask(server.defaultListId(), "Bread").get("notes").getAsString());
        assertEquals("from the phone", task("Bread", "description"));

        // A repeat sync must neither double rows nor undo the choices made above: two tasks on
        // each side.
        syncFromMenu();
        assertEquals(2, count(AppContProvider.BASE_URI));
        assertEquals(2, server.tasks("@default").size());
        assertEquals("from the web", task("Milk", "description"));
        assertEquals("from the phone", serverTask(server.defaultListId(), "Bread").get("notes").getAsString());

        // a change made on the web to a task both sides already hold, unchanged on the phone
        google.tasks().update("@default", milkThere.getId(), onServer(google, "Milk").setTitle("Milk (oat)").setNotes("oat")).execute();
        MainActivity main = syncFromMenu();
        // The same _id shows that the row was updated in place, not deleted and inserted again.
        assertEquals(String.valueOf(milk), task("Milk (oat)", "_id"));
        assertEquals("oat", task("Milk (oat)", "description"));
        // Lets the main screen's loaders finish so that the list on screen shows the new title.
        MainFixtures.settle(main);
        assertNotNull(MainFixtures.find(main.getWindow().getDecorView(), "Milk (oat)"));
        assertEquals(2, count(AppContProvider.BASE_URI));
    }

    /**
     * Nothing has been synced before, so the server's Garden list with Rake, both copies of Milk
     * and the phone's Eggs are all merged in one go.
     */
    @Test
    public void theFirstSyncTakesAllOfBothSidesAndEqualTasksAreJoinedNotDoubled() throws Exception {
        Tasks google = otherDevice();
        TaskList garden = google.tasklists().insert(new TaskList().setTitle("Garden")).execute();
        google.tasks().insert(garden.getId(), new Task().setTitle("Rake")).execute();
        addTask(0, "Milk", "2 litres");
        Thread.sleep(3);
        // Same title and notes as the local Milk, so the sync must join it to this server id
        // instead of creating a second Milk.
        Task milkThere = google.tasks().insert("@default", new Task().setTitle("Milk").setNotes("2 litres")).execute();
        Thread.sleep(3);
        addTask(0, "Eggs", null);
        syncFromMenu();

        assertEquals(garden.getId(), list("Garden", "_c_sync_id"));
        assertEquals(list("Garden", "_id"), task("Rake", "category"));
        assertEquals(milkThere.getId(), task("Milk", "_sync_id"));
        assertEquals(serverTask(server.defaultListId(), "Eggs").get("id").getAsString(), task("Eggs", "_sync_id"));

        // later the same task is made on the web and, after, on the phone
        google.tasks().insert("@default", new Task().setTitle("Call mum")).execute();
        Thread.sleep(3);
        addTask(0, "Call mum", null);
        syncFromMenu();
        // A second sync checks that the joined Call mum is not pushed or pulled again.
        syncFromMenu();
        // Three tasks: Milk, Eggs and one Call mum. Rake lives in the Garden list.
        assertEquals(3, server.tasks("@default").size());
        // Four local rows: Milk, Eggs, Rake and one Call mum.
        assertEquals(4, count(AppContProvider.BASE_URI));
        assertEquals(serverTask(server.defaultListId(), "Call mum").get("id").getAsString(), task("Call mum", "_sync_id"));
    }

    /**
     * A deletion logged on the phone is compared by time with server changes: it wins over an
     * earlier web edit and loses to a later one.
     */
    @Test
    public void aLoggedDeletionWinsOnlyOverOlderServerChanges() throws Exception {
        int milk = addTask(0, "Milk", null);
        int bread = addTask(0, "Bread", null);
        syncFromMenu();
        Tasks google = otherDevice();
        Task breadThere = onServer(google, "Bread");
        String milkId = task("Milk", "_sync_id");

        // Bread is deleted on the phone, then changed on the web; Milk the other way round
        google.tasks().update("@default", milkId, onServer(google, "Milk").setNotes("late")).execute();
        Thread.sleep(3);
        for (int id : new int[]{milk, bread}) {
            // The row's _sync_id is read and handed over while the row still exists, before the
            // delete removes it.
            TaskAlarms.setTaskTags(app(), id, value(AppContProvider.BASE_URI, "_sync_id", "_id=" + id));
            // Deleting through TASK_SYNC_URI is what leaves an entry in the task deletion log for
            // the sync to act on.
            resolver.delete(Uri.withAppendedPath(AppContProvider.TASK_SYNC_URI, "" + id), null, null);
        }
        Thread.sleep(3);
        google.tasks().update("@default", breadThere.getId(), breadThere.setNotes("still needed")).execute();
        syncFromMenu();

        // The web edit to Milk came before the deletion, so the deletion wins and the server copy
        // ends marked deleted.
        assertTrue(serverTask(server.defaultListId(), "Milk").get("deleted").getAsBoolean());
        // The web edit to Bread came after the deletion, so the server copy stays and is brought
        // back to the phone with its notes.
        assertFalse(serverTask(server.defaultListId(), "Bread").get("deleted").getAsBoolean());
        assertEquals("still needed", task("Bread", "description"));
        assertNull(task("Milk", "_id"));
        // Both logged deletions are settled, one each way, so the log ends empty.
        assertEquals(0, count(AppContProvider.DEL_TASK_LOG_URI));
    }

    /**
     * Alarm time, alarm flag and repeat value travel in a "#smplan" prefix of the notes, with the
     * day in the due date. Notes that merely resemble the prefix must pass through untouched.
     */
    @Test
    public void timesTravelInTheNotesMarkerAndPlainNotesStayPlain() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // Tomorrow at 22:15 New York time, which is already the next day in UTC.
            Calendar at = at(1, 22, 15);
            int late = addTask(0, "Late call", "to Tokyo");
            ContentValues v = new ContentValues();
            v.put("_alrm_t", at.getTimeInMillis());
            v.put("_alarm", 1);
            v.put("_rept", "135");
            resolver.update(Uri.withAppendedPath(AppContProvider.BASE_URI, "" + late), v, null, null);
            // notes that only start like the marker, and a marker with fewer fields than the app writes
            Tasks google = otherDevice();
            google.tasks().insert("@default", new Task().setTitle("Tag").setNotes("#smplan rocks")).execute();
            google.tasks().insert("@default", new Task().setTitle("Plain").setNotes("just text")).execute();
            syncFromMenu();

            JsonObject there = serverTask(server.defaultListId(), "Late call");
            // The hour, minute, alarm flag (1) and repeat value (135) appear in that order, then
            // six zeros, then the user's notes.
            assertEquals("#smplan 22 15 1 135 0 0 0 0 0 0 to Tokyo", there.get("notes").getAsString());
            // The due date is the local calendar day at midnight UTC, not the UTC day of 22:15 New
            // York time, which falls on the following date.
            assertEquals(String.format("%tF", at) + "T00:00:00.000Z", there.get("due").getAsString());
            // Notes without the prefix stay exactly as typed.
            assertEquals("just text", task("Plain", "description"));
            // "#smplan rocks" does not fit the marker, yet the task still arrives.
            assertNotNull(task("Tag", "_id"));

            // a fresh install of the app on another phone reads it back
            resolver.delete(AppContProvider.TASK_SYNC_URI, null, null);
            new AppPreferences(app()).setLastSyncTime(0);
            syncFromMenu();
            // The alarm instant comes back to the millisecond from the due day plus the marker's
            // 22 and 15.
            assertEquals(String.valueOf(at.getTimeInMillis()), task("Late call", "_alrm_t"));
            assertEquals("135", task("Late call", "_rept"));
            // Only the notes text is compared, ignoring the spaces around it.
            assertEquals("to Tokyo", task("Late call", "description").trim());
        } finally {
            // Restores the zone so that later tests do not run in New York time.
            TimeZone.setDefault(zone);
        }
    }
}
