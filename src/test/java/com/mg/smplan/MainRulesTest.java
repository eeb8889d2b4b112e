/*
 * Checks the provider queries that the main screen and the list manager read, with no activity
 * running. MainFixtures.setUp picks a zone where it is about noon. taskPerFilter then inserts one
 * task per time filter in a list: overdue, today, tomorrow, later, no time, plus one done. Each
 * test runs positionUri, FILTERS_URI, TIME_CAT_URI, CAT_URI, SBD_URI or SEARCH_URI and compares
 * titles, ids or count columns. Rows with a negative _id are section or panel headers rather than
 * tasks. The sort test sets the static AppSettings.sortBy and sortOrder, which the queries read.
 */
package com.mg.smplan;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.mg.smplan.MainFixtures.*;
import static org.junit.Assert.*;

/** The rules the main screen and the list manager rest on: list queries, counts, dashboard, sort order. */
@RunWith(RobolectricTestRunner.class)
public class MainRulesTest {

    @Before
    public void setUp() {
        MainFixtures.setUp();
    }

    @After
    public void tearDown() {
        MainFixtures.tearDown();
    }

    /**
     * Sorts in place. Only the set of titles matters in these checks, not the provider's order.
     */
    private static List<String> sorted(List<String> l) {
        Collections.sort(l);
        return l;
    }

    @Test
    public void listQueriesPutEachTaskInItsFilterAndSection() {
        taskPerFilter(0, "d");
        taskPerFilter(1, "f");
        for (int f = 1; f <= 6; f++) {
            assertEquals("filter " + f, Arrays.asList("d" + f, "f" + f), sorted(titles(AppContProvider.positionUri(f), null)));
            assertEquals("filter " + f, Collections.singletonList("f" + f), titles(AppContProvider.positionUri(f), "category=1"));
        }
        // "All" (filter 0) leaves out the done task f6, so Family gives f1 to f5.
        assertEquals(Arrays.asList("f1", "f2", "f3", "f4", "f5"), sorted(titles(AppContProvider.positionUri(0), "category=1")));

        // "All" is sectioned by filter: a header (id below 0) counting its tasks, then the tasks.
        try (Cursor c = query(AppContProvider.positionUri(0), null)) {
            // The header variable holds the current section's type, and left holds how many of its
            // rows remain. left must reach 0 before the next header starts, so each H_COUNT
            // matches the rows that follow it.
            int header = 0, left = 0;
            while (c.moveToNext()) {
                int type = c.getInt(c.getColumnIndexOrThrow("type"));
                if (c.getInt(c.getColumnIndexOrThrow("_id")) < 0) {
                    assertEquals("section " + type + " before", 0, left);
                    header = type;
                    left = c.getInt(c.getColumnIndexOrThrow("H_COUNT"));
                    // Sections 1 to 5 each hold one d task and one f task. Any header above 5 must
                    // count 0, since "All" has no done tasks.
                    assertEquals("section " + type, type <= 5 ? 2 : 0, left);
                } else {
                    assertEquals(header, type);
                    // Titles are a prefix letter plus the filter number, so for example "f3" must
                    // sit under the type 3 section.
                    assertEquals("" + type, c.getString(c.getColumnIndexOrThrow("summary")).substring(1));
                    left--;
                }
            }
            // The last header seen is no time (5), so no done section comes after it.
            assertEquals(5, header);
        }
        // Overdue, later and done have date sections whose counts add up to their tasks.
        for (int f : new int[]{1, 4, 6}) {
            int inHeaders = 0, tasks = 0;
            try (Cursor c = query(AppContProvider.positionUri(f), null)) {
                while (c.moveToNext()) {
                    if (c.getInt(c.getColumnIndexOrThrow("_id")) < 0) inHeaders += c.getInt(c.getColumnIndexOrThrow("H_COUNT"));
                    else tasks++;
                }
            }
            assertEquals("filter " + f, tasks, inHeaders);
        }
        // Search looks in titles and notes of every list, done tasks included.
        assertEquals(Arrays.asList("d6", "f6"), sorted(titles(AppContProvider.SEARCH_URI,
                "summary LIKE '%6%' OR description LIKE '%6%'")));
    }

    /**
     * Thirteen tasks in total: d1 to d6, f1 to f6 and f7, which is due later today.
     */
    @Test
    public void countsPerFilterPerListAndDashboard() {
        taskPerFilter(0, "d");
        taskPerFilter(1, "f");
        task(1, "f7", now() + 3 * HOUR, 0, null);
        Uri filters = Uri.withAppendedPath(AppContProvider.FILTERS_URI, "7");
        // One row per filter, 0 to 6. For example, today counts 3 (d2, f2, f7) and All counts the
        // 11 undone tasks.
        assertEquals(Arrays.asList(11, 2, 3, 2, 2, 2, 2), ints(filters, null, "count(*)"));
        assertEquals(Arrays.asList(6, 1, 2, 1, 1, 1, 1), ints(filters, "category=1", "count(*)"));

        // The panel: a header row, all lists, the default list, then each list with its count.
        Uri todayPanel = Uri.withAppendedPath(AppContProvider.TIME_CAT_URI, "2");
        // The Work list (id 3) comes after Wish list (id 4) in this order. The counts below are
        // today's: 3 in all lists, 1 in the default list (d2), 2 in Family (f2, f7).
        assertEquals(Arrays.asList(-1, -2, 0, 1, 2, 4, 3), ints(todayPanel, null, "_id"));
        assertEquals(Arrays.asList(-1, 3, 1, 2, 0, 0, 0), ints(todayPanel, null, "tasks_count"));
        assertEquals(Arrays.asList(-1, 11, 5, 6, 0, 0, 0), ints(Uri.withAppendedPath(AppContProvider.TIME_CAT_URI, "0"), null, "tasks_count"));

        // The list manager: undone and done counts of every list.
        assertEquals(Arrays.asList(0, 1, 2, 4, 3), ints(AppContProvider.CAT_URI, null, "_id"));
        assertEquals(Arrays.asList(5, 6, 0, 0, 0), ints(AppContProvider.CAT_URI, null, "tasks_count"));
        assertEquals(Arrays.asList(1, 1, 0, 0, 0), ints(AppContProvider.CAT_URI, null, "cnt_dn"));

        // Dashboard: overdue count, today count, the first alarm today and the first one after today.
        List<Long> dash = new ArrayList<>();
        // Column 1 of each dashboard row holds the value; the expected values come from ids 2 (d2,
        // due in 2 hours) and 3 (d3, due in a day), read back below.
        try (Cursor c = query(AppContProvider.SBD_URI, null)) {
            while (c.moveToNext()) dash.add(c.getLong(1));
        }
        long firstToday = Long.parseLong(column(AppContProvider.BASE_URI.buildUpon().appendPath("2").build(), "_alrm_t"));
        long tomorrow = Long.parseLong(column(AppContProvider.BASE_URI.buildUpon().appendPath("3").build(), "_alrm_t"));
        assertEquals(Arrays.asList(2L, 3L, firstToday, tomorrow), dash);
    }

    /**
     * Overwrites the created text (_dt) and the updated number (_upd_dt) of one task, so the sort
     * test can control both.
     */
    private static void stamp(int id, String created, long updated) {
        ContentValues v = new ContentValues();
        v.put("_dt", created);
        v.put("_upd_dt", updated);
        ctx().getContentResolver().update(AppContProvider.BASE_URI, v, "_id=?", new String[]{"" + id});
    }

    /**
     * The tasks have no time, so they show in the no-time filter (5). sortBy 0 orders by name, 1
     * by _dt (b, a, c) and 2 by _upd_dt (c 1000, a 2000, b 3000); sortOrder 1 reverses each order.
     */
    @Test
    public void sortOrderFollowsFieldAndDirection() {
        stamp(task(0, "b", 0, 0, null), "2024-01-01 10:00:00", 3000);
        stamp(task(0, "c", 0, 0, null), "2024-01-03 10:00:00", 1000);
        stamp(task(0, "a", 0, 0, null), "2024-01-02 10:00:00", 2000);
        String[][] expected = {{"a", "b", "c"}, {"b", "a", "c"}, {"c", "a", "b"}};
        for (int field = 0; field < 3; field++) {
            AppSettings.sortBy = field;
            AppSettings.sortOrder = 0;
            assertEquals("field " + field, Arrays.asList(expected[field]), titles(AppContProvider.positionUri(5), null));
            AppSettings.sortOrder = 1;
            List<String> desc = new ArrayList<>(Arrays.asList(expected[field]));
            Collections.reverse(desc);
            assertEquals("field " + field + " desc", desc, titles(AppContProvider.positionUri(5), null));
        }
        // Timed tasks go by time first; the done list shows the latest first.
        task(0, "late", now() + 5 * DAY, 0, null);
        task(0, "soon", now() + 4 * DAY, 0, null);
        assertEquals(Arrays.asList("soon", "late"), titles(AppContProvider.positionUri(4), null));
        task(0, "done long ago", now() - 5 * DAY, 1, null);
        task(0, "done lately", now() - DAY, 1, null);
        assertEquals(Arrays.asList("done lately", "done long ago"), titles(AppContProvider.positionUri(6), null));
    }
}
