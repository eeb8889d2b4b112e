/*
 * Checks the rules behind the widget's list and its settings. These cover which rows each filter
 * shows, section titles, date colours, the 40-row cap, parsing of the saved config string, and the
 * configure screen. The WidgetTest helpers place a widget with a config string, fetch its
 * RemoteViewsFactory and render rows, which rows() flattens into comparable strings. The config
 * holds six space-separated fields, for example "125 1 true true 0 false". In these tests that is
 * alpha, text size index, titles on, dark background, filter index and a final flag.
 */
package com.mg.smplan;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.qb.ad.sdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.mg.smplan.WidgetTest.addTask;
import static com.mg.smplan.WidgetTest.app;
import static com.mg.smplan.WidgetTest.factoryFor;
import static com.mg.smplan.WidgetTest.idle;
import static com.mg.smplan.WidgetTest.placeWidget;
import static com.mg.smplan.WidgetTest.row;
import static com.mg.smplan.WidgetTest.showRows;
import static com.mg.smplan.WidgetTest.widgets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.RefreshRecorder.class)
public class WidgetRulesTest {

    @Before
    public void setUp() {
        // Runs WidgetTest's setup on a fresh instance, so these tests start from the same prepared
        // state.
        new WidgetTest().setUp();
    }

    /**
     * Works only on a plain colour background; any other drawable type fails the cast.
     */
    private static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Each row as "heading|date colour" ("-" when the date line is hidden), headers as "# title". */
    private static List<String> rows(RemoteViewsFactory f) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < f.getCount(); i++) {
            View v = row(f, i, new ListView(app));
            TextView header = v.findViewById(R.id.tv_header_row);
            if (header != null) {
                // Section headers have negative item ids. A header row with any other id is marked
                // "? " so that it shows up in comparisons.
                out.add((f.getItemId(i) < 0 ? "# " : "? ") + header.getText());
                continue;
            }
            TextView content = v.findViewById(R.id.content);
            // Colours are in ARGB hex, for example ffff4444 for the red used for past dates.
            out.add(((TextView) v.findViewById(R.id.heading)).getText() + "|" + (content.getVisibility() == View.VISIBLE
                    ? Integer.toHexString(content.getCurrentTextColor()) : "-"));
        }
        return out;
    }

    private static float headingSize(String config) {
        // Places a new widget for each call and returns the pixel size of the first row's heading.
        return ((TextView) row(factoryFor(placeWidget(config)), 0, new ListView(app)).findViewById(R.id.heading)).getTextSize();
    }

    private static List<String> rows(String config) {
        return rows(factoryFor(placeWidget(config)));
    }

    @Test
    public void rowsFollowFilterTitlesAndTheme() {
        long now = System.currentTimeMillis();
        // Two hours ago, so it is overdue. "Old done" is overdue too, but done, so it must not
        // appear.
        addTask("Pay rent", now - 2 * 3600000L, 0);
        addTask("Dentist", WidgetTest.tomorrowNoon(), 0);
        addTask("Holiday", now + 5 * 24 * 3600000L, 0);
        addTask("Someday", 0, 0);
        addTask("Old done", now - 3600000L, 1);

        // All, with titles: empty sections and done tasks left out; past dates red, future blue.
        assertEquals(Arrays.asList("# Overdue 1", "Pay rent|ffff4444", "# Tomorrow 1", "Dentist|ff33b5e5",
                "# Later 1", "Holiday|ff33b5e5", "# No time 1", "Someday|-"), rows("125 1 true true 0 false"));
        // The third field false drops the headers and keeps the same order.
        assertEquals(Arrays.asList("Pay rent|ffff4444", "Dentist|ff33b5e5", "Holiday|ff33b5e5", "Someday|-"),
                rows("125 1 false true 0 false"));
        // Overdue on a light background: its summary header, then the task in the light red.
        List<String> overdue = rows("125 1 true false 1 false");
        assertEquals(2, overdue.size());
        assertTrue(overdue.get(0).startsWith("# "));
        assertEquals("Pay rent|ffcc0000", overdue.get(1));
        // Filter 3 shows only tomorrow's task, and filter 5 only the task without a time, both
        // without a header.
        assertEquals(Arrays.asList("Dentist|ff33b5e5"), rows("125 1 true true 3 false"));
        assertEquals(Arrays.asList("Someday|-"), rows("125 1 true true 5 false"));
    }

    @Test
    public void fortyRowsThenAnOverflowRowThatOpensNothing() {
        for (int i = 0; i < 45; i++) addTask("Task " + i, 0, 0);
        int id = placeWidget("125 1 true true 5 false");
        RemoteViewsFactory f = factoryFor(id);
        // 45 tasks give 40 task rows plus one overflow row. 45 − 40 = 5, hence "+5 tasks".
        assertEquals(41, f.getCount());
        assertEquals("+5 tasks|-", rows(f).get(40));
        // The overflow row has item id 0, and clicking it starts no activity.
        assertEquals(0, f.getItemId(40));
        ListView list = showRows(widgets.getViewFor(id), f);
        list.performItemClick(list.getChildAt(40), 40, 0);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // With titles, the empty section headers read also count toward the 40.
        List<String> titled = rows("125 1 true true 0 false");
        // Four hidden empty sections, one "No time" header and 35 tasks fill the 40 rows. 45 − 35
        // = 10 tasks are left for the overflow row.
        assertEquals(37, titled.size());
        assertEquals("# No time 45", titled.get(0));
        assertEquals("+10 tasks|-", titled.get(36));
    }

    @Test
    public void savedConfigIsParsedWithDefaults() {
        addTask("Pay rent", System.currentTimeMillis() - 3600000L, 0);
        // No config saved: dark at alpha 125, titles on, the bar in the all-lists colour.
        int plain = placeWidget(null);
        View widget = widgets.getViewFor(plain);
        // No config: 0x7D is alpha 125 over black.
        assertEquals(0x7D000000, color(widget.findViewById(R.id.widget_main_view)));
        assertEquals(NewAppWidgetConfigureActivity.resolveSampleColor(app, true, 0), color(widget.findViewById(R.id.wid_bar_view)));
        assertEquals("# Overdue 1", rows(factoryFor(plain)).get(0));

        // A bad text size keeps the alpha read before it; the fields after it take their defaults.
        int bad = placeWidget("60 big false false 3 false");
        widget = widgets.getViewFor(bad);
        assertEquals(0x3C000000, color(widget.findViewById(R.id.widget_main_view)));
        assertEquals("All", ((TextView) widget.findViewById(R.id.widget_sub_header_tv)).getText().toString());
        assertEquals(Arrays.asList("# Overdue 1", "Pay rent|ffff4444"), rows(factoryFor(bad)));

        // Size index 0 must render smaller headings than index 2.
        assertTrue(headingSize("125 0 false true 0 false") < headingSize("125 2 false true 0 false"));
    }

    @Test
    public void configureScreenSnapsTextSizeAndHidesTitlesOffAll() {
        int id = placeWidget(null);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        NewAppWidgetConfigureActivity a = Robolectric.buildActivity(NewAppWidgetConfigureActivity.class, configure).setup().get();
        idle();
        // A drag from 30 to 37 snaps up to 60, the largest size.
        SeekBar size = a.findViewById(R.id.sk_widget_text_size);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(size).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(size);
        // Progress 37 on release snaps to 60, which is saved as size index 2.
        size.setProgress(37);
        drag.onProgressChanged(size, 37, true);
        drag.onStopTrackingTouch(size);
        assertEquals(60, size.getProgress());
        ((Spinner) a.findViewById(R.id.widget_spinner_tasks)).setSelection(4);
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.widget_show_title_chk).getVisibility());
        a.findViewById(R.id.iv_wid_save).performClick();
        assertEquals("125 2 true true 4 true", WidgetTest.config(id));

        // Backing out, or no widget id, places nothing.
        NewAppWidgetConfigureActivity back = Robolectric.buildActivity(NewAppWidgetConfigureActivity.class, configure).setup().get();
        // Backing out sets RESULT_CANCELED. Starting without a widget id finishes at once, also
        // cancelled.
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        NewAppWidgetConfigureActivity none = Robolectric.buildActivity(NewAppWidgetConfigureActivity.class).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
    }
}
