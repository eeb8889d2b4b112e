package com.mg.smplan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mg.smplan.model.Reminder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/** Shared setup of the Main* and Lists* tests: tasks as the editor saves them, and what the screen shows. */
final class MainFixtures {
    static final long HOUR = 3600_000L, DAY = 24 * HOUR;
    private static TimeZone savedZone;

    /** Resets the main screen's statics and picks a zone where it is about noon now, away from day ends. */
    static void setUp() {
        MainActivity.filterIndex = 0;
        MainActivity.selectedCategory = -2;
        savedZone = TimeZone.getDefault();
        int utcHour = (int) ((System.currentTimeMillis() / HOUR) % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        CalendarUtils.clearCache();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** A task with the values the editor writes (TaskAlarms.toContentValues); returns its id. */
    static int task(int list, String title, long alarmTime, int done, String repeat) {
        Reminder r = new Reminder(0, list, title, done, alarmTime != 0 ? 1 : 0, null, alarmTime, repeat,
                0, 0, System.currentTimeMillis(), null, 0, 0, 0, "note of " + title);
        Uri uri = ctx().getContentResolver().insert(AppContProvider.BASE_URI, TaskAlarms.toContentValues(r));
        return Integer.parseInt(uri.getLastPathSegment());
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /** One undone task per time filter 1..5 in the given list, plus a done one, named prefix+filter. */
    static void taskPerFilter(int list, String prefix) {
        task(list, prefix + "1", now() - 2 * HOUR, 0, null);
        task(list, prefix + "2", now() + 2 * HOUR, 0, null);
        task(list, prefix + "3", now() + DAY, 0, null);
        task(list, prefix + "4", now() + 3 * DAY, 0, null);
        task(list, prefix + "5", 0, 0, null);
        task(list, prefix + "6", now() - 5 * HOUR, 1, null);
    }

    static Cursor query(Uri uri, String selection) {
        return ctx().getContentResolver().query(uri, null, selection, null, null);
    }

    /** Integer column of the rows of a query, in order. */
    static List<Integer> ints(Uri uri, String selection, String column) {
        List<Integer> out = new ArrayList<>();
        try (Cursor c = query(uri, selection)) {
            while (c.moveToNext()) out.add(c.getInt(c.getColumnIndexOrThrow(column)));
        }
        return out;
    }

    /** Titles of the task rows (id above 0) of a list query, in order. */
    static List<String> titles(Uri uri, String selection) {
        List<String> out = new ArrayList<>();
        try (Cursor c = query(uri, selection)) {
            while (c.moveToNext()) {
                if (c.getInt(c.getColumnIndexOrThrow("_id")) > 0) out.add(c.getString(c.getColumnIndexOrThrow("summary")));
            }
        }
        return out;
    }

    static String column(Uri uri, String column) {
        try (Cursor c = ctx().getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Lets the loaders' background queries and the posted work finish, then lays the screen out at a phone size. */
    /** Starts the main screen through its launcher intent and lets it load. */
    static org.robolectric.android.controller.ActivityController<MainActivity> launchMain() {
        Intent launch = ctx().getPackageManager().getLaunchIntentForPackage(ctx().getPackageName());
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                org.robolectric.Robolectric.buildActivity(MainActivity.class, launch).setup();
        settle(c.get());
        return c;
    }

    static void settle(Activity a) {
        ThreadPoolExecutor pool;
        try {
            pool = (ThreadPoolExecutor) Class.forName("android.support.v4.content.ModernAsyncTask")
                    .getField("THREAD_POOL_EXECUTOR").get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (int quiet = 0, i = 0; quiet < 3 && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View root = a.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 3000);
            if (pool.getTaskCount() == pool.getCompletedTaskCount()) {
                quiet++;
            } else {
                quiet = 0;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Texts of the visible TextViews with the given id (any id if 0) under a view. */
    static List<String> shown(View v, int id) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && (id == 0 || v.getId() == id)) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(shown(((ViewGroup) v).getChildAt(i), id));
        }
        return out;
    }

    /** The visible TextView with this text under a view, or null. */
    static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The ancestor of v with the given id, or the child of the RecyclerView holding v if id is 0. */
    static View up(View v, int id) {
        while (id != 0 ? v.getId() != id : !(v.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }
}
