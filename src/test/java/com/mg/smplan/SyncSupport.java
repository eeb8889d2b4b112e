package com.mg.smplan;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.gson.JsonObject;
import com.mg.smplan.stubs.TasksServer;
import com.qb.ad.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the sync tests: a replacement Tasks server on a free loopback port, the app
 * pointed at it for the account "me@example.com", rows put in and read back through the app's
 * provider, and syncs started from the main screen.
 */
abstract class SyncSupport {
    TasksServer server;
    ContentResolver resolver;
    private MainActivity main;

    @Before
    public void startServer() throws IOException {
        MainActivity.filterIndex = 0;
        MainActivity.selectedCategory = -2;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new TasksServer().start(0);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sync_account", "me@example.com")
                .putString("tasks_root_url", server.rootUrl()).commit();
    }

    @After
    public void stopServer() throws Exception {
        settle();
        server.stop();
    }

    /** Lets the main screen's loaders, which query on their own threads, finish within the test. */
    /** Today plus days, at hour:minute, in the default zone. */
    static java.util.Calendar at(int days, int hour, int minute) {
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.add(java.util.Calendar.DATE, days);
        at.set(java.util.Calendar.HOUR_OF_DAY, hour);
        at.set(java.util.Calendar.MINUTE, minute);
        at.set(java.util.Calendar.SECOND, 0);
        at.set(java.util.Calendar.MILLISECOND, 0);
        return at;
    }

    static void settle() throws Exception {
        ThreadPoolExecutor loaders = (ThreadPoolExecutor) Class.forName("android.support.v4.content.ModernAsyncTask")
                .getField("THREAD_POOL_EXECUTOR").get(null);
        for (int quiet = 0, i = 0; quiet < 3 && i < 1000; i++) {
            idle();
            quiet = loaders.getTaskCount() == loaders.getCompletedTaskCount() ? quiet + 1 : 0;
            Thread.sleep(5);
        }
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks "Sync" in the main screen's menu, starting the main screen first. */
    MainActivity syncFromMenu() throws Exception {
        Thread.sleep(3); // changes made before are older than the sync's start time
        if (main == null)
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        shadowOf(main).clickMenuItem(R.id.action_sync);
        settle();
        Thread.sleep(3); // changes made after are newer than it
        return main;
    }

    /** Starts the main screen with the SYNC intent the editor sends after a save. */
    MainActivity syncFromEditor() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction("android.intent.action.SYNC");
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        return main;
    }

    /** A local list, as the list screen adds it; returns its _id. */
    int addList(String name) {
        ContentValues v = new ContentValues();
        v.put("_n", name);
        v.put("_c_upd_dt", System.currentTimeMillis());
        return Integer.parseInt(resolver.insert(AppContProvider.CAT_URI, v).getLastPathSegment());
    }

    /** Renames a list as the list dialog does. */
    void renameList(int id, String name) {
        ContentValues v = new ContentValues();
        v.put("_n", name);
        v.put("_c_upd_dt", System.currentTimeMillis());
        resolver.update(Uri.withAppendedPath(AppContProvider.CAT_URI, "" + id), v, null, null);
    }

    /** A local task without a time, stored as the editor stores it; returns its _id. */
    int addTask(int list, String summary, String notes) {
        ContentValues v = new ContentValues();
        v.put("category", list);
        v.put("summary", summary);
        v.put("description", notes == null ? "" : notes);
        v.put("_upd_dt", System.currentTimeMillis());
        return Integer.parseInt(resolver.insert(AppContProvider.BASE_URI, v).getLastPathSegment());
    }

    /** Changes a task as the editor does (the provider stamps _upd_dt). */
    void editTask(int id, String column, Object value) {
        ContentValues v = new ContentValues();
        v.put(column, String.valueOf(value));
        resolver.update(Uri.withAppendedPath(AppContProvider.BASE_URI, "" + id), v, null, null);
    }

    /** One column of the first row matching where, null when there is none. */
    String value(Uri uri, String column, String where) {
        try (Cursor c = resolver.query(uri, new String[]{column}, where, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    String task(String summary, String column) {
        return value(AppContProvider.BASE_URI, column, "summary='" + summary + "'");
    }

    String list(String name, String column) {
        return value(AppContProvider.REAL_CAT_URI, column, "_n='" + name + "'");
    }

    int count(Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** A second client of the same account, as another device or Google's own app would be. */
    Tasks otherDevice() {
        return new Tasks.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                GoogleAccountCredential.usingOAuth2(null, null).setSelectedAccountName("me@example.com"))
                .setRootUrl(server.rootUrl()).build();
    }

    /** The server's list with that title, null if none. */
    JsonObject serverList(String title) {
        for (JsonObject l : server.lists())
            if (l.get("title").getAsString().equals(title))
                return l;
        return null;
    }

    /** The server's task with that title in a list, deleted ones included; null if none. */
    JsonObject serverTask(String listId, String title) {
        for (JsonObject t : server.tasks(listId))
            if (t.has("title") && t.get("title").getAsString().equals(title))
                return t;
        return null;
    }
}
