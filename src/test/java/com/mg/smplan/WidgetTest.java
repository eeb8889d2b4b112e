/*
 * Tests the home-screen widget end to end under Robolectric. The configure screen saves the
 * widget's settings and redraws it, and the "+" button and row taps open the task editor. Saving a
 * task refreshes the widget's list, and removing a widget drops only its own saved settings.
 * Helpers place widgets through the shadow AppWidgetManager and get the list's RemoteViewsFactory
 * from the adapter intent the widget set. They also build rows the way a launcher would. Each test
 * starts from setUp, which clears the recorded refreshes and resets the two MainActivity statics.
 */
package com.mg.smplan;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow named in Config replaces Robolectric's default one, so every AppWidgetManager in
 * these tests records list reloads as well.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.RefreshRecorder.class)
public class WidgetTest {

    /** Records the lists the launcher is told to reload. */
    @Implements(AppWidgetManager.class)
    public static class RefreshRecorder extends ShadowAppWidgetManager {
        /**
         * Static and shared by every test, so setUp clears it before each one.
         */
        static final List<String> refreshed = new ArrayList<>();

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
            // One "widgetId/viewId" entry per id, so a test checks a single widget's list with
            // contains().
            for (int id : ids) refreshed.add(id + "/" + viewId);
        }
    }

    /**
     * Set anew in each setUp, so each test works on the current test application and its shadow
     * widget manager.
     */
    static Application app;
    static ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        RefreshRecorder.refreshed.clear();
        // These MainActivity fields are static, so they are given known values before each test
        // rather than keeping what an earlier test left.
        MainActivity.filterIndex = 0;
        MainActivity.selectedCategory = -2;
    }

    /**
     * Runs everything queued on the main looper, so work the app posts there has finished before
     * the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static long addTask(String summary, long alarm, int done) {
        ContentValues v = new ContentValues();
        v.put("summary", summary);
        v.put("category", 0);
        v.put("_alrm_t", alarm);
        v.put("_st", done);
        // The provider answers an insert with the new row's URI, and its last path segment is the
        // task id returned here.
        return Long.parseLong(app.getContentResolver().insert(AppContProvider.BASE_URI, v).getLastPathSegment());
    }

    static long tomorrowNoon() {
        // 12 * 3600000 ms is 12 hours past what CalendarUtils.endOfDay gives for now. The first
        // test expects a task at this time under its "Tomorrow" list and an hour-old task not.
        return CalendarUtils.endOfDay(System.currentTimeMillis()) + 12 * 3600000L;
    }

    /** Places a widget with this saved config (null: none saved). */
    static int placeWidget(String config) {
        int id = widgets.createWidget(NewAppWidget.class, R.layout.widget_layout);
        if (config != null) {
            // commit() writes synchronously, so the onUpdate below already reads the saved config.
            app.getSharedPreferences("com.mg.smplan.NewAppWidget", 0).edit().putString("appwidget_" + id, config).commit();
            new NewAppWidget().onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        }
        return id;
    }

    /** The factory the list service makes from the widget's adapter intent. */
    static RemoteViewsFactory factoryFor(int widgetId) {
        // The shadow keeps widget state in the private "widgetInfos" map, keyed by widget id. The
        // last RemoteViews sent to a widget is read from it by reflection.
        Object info = ((Map<?, ?>) ReflectionHelpers.getField(widgets, "widgetInfos")).get(widgetId);
        RemoteViews views = ReflectionHelpers.getField(info, "lastRemoteViews");
        Intent adapter = null;
        // The adapter intent is only kept inside the RemoteViews' action list, so the action that
        // setRemoteAdapter added is found by its class name. If several match, the last one wins.
        for (Object action : (List<?>) ReflectionHelpers.getField(views, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
                adapter = ReflectionHelpers.getField(action, "mIntent");
            }
        }
        // Builds the list service with that intent and asks it for the factory, as the launcher's
        // binding would.
        RemoteViewsFactory f = Robolectric.buildService(NewAppWidgetUpdateService.class, adapter)
                .create().get().onGetViewFactory(adapter);
        // onCreate and then onDataSetChanged follow the order a launcher uses, so the factory has
        // loaded its rows before getCount or getViewAt.
        f.onCreate();
        f.onDataSetChanged();
        return f;
    }

    /** A row as the launcher shows it inside the widget's list. */
    static View row(RemoteViewsFactory f, int position, ViewGroup parent) {
        RemoteViews rv = f.getViewAt(position);
        // Marks the row as a collection item, so fill-in click intents set on its views are
        // applied as they are inside a widget list.
        rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return rv.apply(app, parent);
    }

    /** Lays the rows out in the widget's list as the launcher's adapter does. */
    static ListView showRows(View widget, final RemoteViewsFactory f) {
        final ListView list = widget.findViewById(R.id.listViewWidget);
        // Only getCount, getItemId and getView are used by the ListView here. getItemId hands the
        // factory's row id to item clicks.
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return f.getCount(); }
            public Object getItem(int p) { return null; }
            public long getItemId(int p) { return f.getItemId(p); }
            public View getView(int p, View convert, ViewGroup parent) { return row(f, p, parent); }
        });
        // A fixed 480 x 3000 layout gives the list room to create a child view for each row, so
        // getChildAt(pos) is not null in the tests.
        widget.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 480, 3000);
        return list;
    }

    static String config(int id) {
        return app.getSharedPreferences("com.mg.smplan.NewAppWidget", 0).getString("appwidget_" + id, null);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void configureSavesTheChoicesAndUpdatesTheWidget() {
        addTask("Dentist", tomorrowNoon(), 0);
        addTask("Pay rent", System.currentTimeMillis() - 3600000L, 0);
        int id = placeWidget(null);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        NewAppWidgetConfigureActivity a = Robolectric.buildActivity(NewAppWidgetConfigureActivity.class, configure).setup().get();
        idle();
        a.findViewById(R.id.w_rb).performClick();
        ((SeekBar) a.findViewById(R.id.sk_widget_transparent)).setProgress(200);
        ((Spinner) a.findViewById(R.id.widget_spinner_tasks)).setSelection(3);
        ((CheckBox) a.findViewById(R.id.widget_show_list_color_chk)).performClick();
        // Lets the config screen apply the clicks and spinner change before its header text is
        // read.
        idle();
        assertEquals("Tomorrow", text(a.getWindow().getDecorView(), R.id.widget_sub_header_tv));
        a.findViewById(R.id.add_widget_btn).performClick();
        idle();

        // The SeekBar value 200 and spinner position 3 set above are part of this saved line.
        assertEquals("200 1 true false 3 false", config(id));
        // A configure activity must return RESULT_OK with the widget id, or the launcher drops the
        // new widget.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(a.isFinishing());

        View widget = widgets.getViewFor(id);
        assertEquals("Tomorrow", text(widget, R.id.widget_sub_header_tv));
        assertEquals("No task Tomorrow", text(widget, R.id.widget_empty_view));
        // 200 is 0xC8, so the transparency of 200 shows as alpha C8 over white.
        assertEquals(0xC8FFFFFF, ((ColorDrawable) widget.findViewById(R.id.widget_main_view).getBackground()).getColor());
        RemoteViewsFactory f = factoryFor(id);
        // Only "Dentist" matches the chosen list; "Pay rent" is an hour in the past.
        assertEquals(1, f.getCount());
        View dentist = row(f, 0, new ListView(app));
        assertEquals("Dentist", text(dentist, R.id.heading));
        assertEquals(0xFF0091EA, ((TextView) dentist.findViewById(R.id.content)).getCurrentTextColor());
    }

    @Test
    public void plusAddsATaskAndTheWidgetListReloads() {
        int id = placeWidget(null);
        RemoteViewsFactory f = factoryFor(id);
        assertEquals(0, f.getCount());

        // The "+" click fires the widget's pending intent; the shadow application queues the
        // started activity for getNextStartedActivity.
        widgets.getViewFor(id).findViewById(R.id.imgWidgetAddTask).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(NewTaskActivity.class.getName(), add.getComponent().getClassName());
        // No task extra means the editor opens for a new task.
        assertFalse(add.hasExtra(NewAppWidget.WID_TASK_EXTRA));
        NewTaskActivity editor = Robolectric.buildActivity(NewTaskActivity.class, add).setup().get();
        ((EditText) editor.findViewById(R.id.todo_edit_summary)).setText("Buy milk");
        shadowOf(editor).clickMenuItem(R.id.item_save);
        idle();

        // Saving must ask the launcher to reload this widget's list view.
        assertTrue(RefreshRecorder.refreshed.contains(id + "/" + R.id.listViewWidget));
        // The recording shadow does not pass the reload on to the factory, so the test runs
        // onDataSetChanged itself as a launcher would.
        f.onDataSetChanged();
        assertEquals("Buy milk", text(row(f, f.getCount() - 1, new ListView(app)), R.id.heading));
    }

    @Test
    public void rowTapEditsTheTaskAndTitleOpensTheApp() {
        long taskId = addTask("Pay rent", System.currentTimeMillis() - 3600000L, 0);
        int id = placeWidget(null);
        View widget = widgets.getViewFor(id);
        RemoteViewsFactory f = factoryFor(id);
        ListView list = showRows(widget, f);
        int pos = f.getCount() - 1;
        assertEquals(taskId, f.getItemId(pos));
        // The item click goes through the list's pending intent template and the row's fill-in
        // intent, as in a launcher.
        list.performItemClick(list.getChildAt(pos), pos, f.getItemId(pos));
        idle();

        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(NewTaskActivity.class.getName(), edit.getComponent().getClassName());
        // The fill-in carries the task's content URI, which the editor uses to load the row; the
        // summary check below confirms it.
        assertEquals(Uri.withAppendedPath(AppContProvider.BASE_URI, "" + taskId), edit.getParcelableExtra(NewAppWidget.WID_TASK_EXTRA));
        NewTaskActivity editor = Robolectric.buildActivity(NewTaskActivity.class, edit).setup().get();
        idle();
        assertEquals("Pay rent", text(editor.getWindow().getDecorView(), R.id.todo_edit_summary));

        // getNextStartedActivity removed the editor intent already, so the next one queued is the
        // title's.
        widget.findViewById(R.id.wid_bar_title_frm).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removingTheWidgetDeletesOnlyItsConfig() {
        int kept = placeWidget("125 1 true true 0 true");
        int removed = placeWidget("90 2 false false 4 false");
        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, NewAppWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, removed);
        // For ACTION_APPWIDGET_DELETED, AppWidgetProvider.onReceive reads the single
        // EXTRA_APPWIDGET_ID and calls onDeleted with that one id.
        new NewAppWidget().onReceive(app, deleted);
        idle();
        assertNull(config(removed));
        assertEquals("125 1 true true 0 true", config(kept));
    }
}
