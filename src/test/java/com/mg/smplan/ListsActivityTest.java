/*
 * Drives the list manager through Robolectric. open() launches the main screen, taps its lists
 * menu item and builds CatListActivity from the intent that tap starts, while the main activity is
 * paused and stopped so a test can bring it back later. The helpers find a grid row by its visible
 * name, run an item of that row's own menu, fill in the add or edit dialog, and drag a row by
 * sending touch events. After every step settle() lets the loaders and posted work finish. The
 * tests then check what the grid shows, what the provider stores (colours, deletion logs) and the
 * shared MainActivity.selectedCategory static.
 */
package com.mg.smplan;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.qb.ad.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.mg.smplan.MainFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The list manager (CatListActivity), opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ListsActivityTest {
    /**
     * Kept after open() so a test can restart the main screen once the manager finishes.
     */
    private ActivityController<MainActivity> mainController;
    private CatListActivity lists;

    @Before
    public void setUp() {
        MainFixtures.setUp();
    }

    @After
    public void tearDown() {
        MainFixtures.tearDown();
    }

    /**
     * The main activity is paused and stopped before the manager is built, as happens when one
     * activity starts another; shareListAndOpenItInTheMainScreen relies on this to restart it.
     */
    private void open() {
        mainController = launchMain();
        shadowOf(mainController.get()).clickMenuItem(R.id.action_lists);
        Intent intent = shadowOf(mainController.get()).getNextStartedActivity();
        mainController.pause().stop();
        // setup() runs create, start and resume; the settle call then waits for the grid's loader
        // query before any row is looked up.
        lists = Robolectric.buildActivity(CatListActivity.class, intent).setup().get();
        settle(lists);
    }

    /** List names the grid shows, in order. */
    private List<String> names() {
        // Settles first so the names reflect the latest provider state after a dialog, drag or
        // delete.
        settle(lists);
        return shown(lists.findViewById(R.id.recycler_view), R.id.cat_name_tv);
    }

    /**
     * find() returns the TextView whose text equals the name; up(..., 0) climbs to the
     * RecyclerView's direct child, the whole row. A name that is not shown gives null here and the
     * callers fail.
     */
    private View row(String name) {
        return up(find(lists.findViewById(R.id.recycler_view), name), 0);
    }

    /**
     * performIdentifierAction runs the same handler as tapping the item, without opening the row's
     * overflow popup.
     */
    private void rowMenu(String name, int itemId) {
        ActionMenuView menu = row(name).findViewById(R.id.cat_menu_view);
        menu.getMenu().performIdentifierAction(itemId, 0);
        settle(lists);
    }

    /**
     * Fills the latest dialog and presses its positive button. A null name leaves the name field
     * untouched, which the default-list edit needs. Colour index i is picked by checking the radio
     * id i + 1.
     */
    private AlertDialog listDialog(String name, int color) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (name != null) ((EditText) dialog.findViewById(R.id.cat_name_et)).setText(name);
        ((RadioGroup) dialog.findViewById(R.id.cat_color_grp)).check(color + 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(lists);
        return dialog;
    }

    /**
     * The five seeded lists have ids 0 to 4, so the first added list gets id 5. Family is id 1,
     * which the rename and recolour checks read back.
     */
    @Test
    public void addRenameAndRecolourLists() {
        open();
        assertEquals(Arrays.asList("Default list", "Family", "Personal", "Wish list", "Work"), names());
        shadowOf(lists).clickMenuItem(R.id.new_cat);
        settle(lists);
        listDialog("Shopping", 2);
        assertEquals(lists.getString(R.string.msg_List_added), ShadowToast.getTextOfLatestToast());
        assertEquals("#f48fb1", column(AppContProvider.CAT_URI.buildUpon().appendPath("5").build(), "_c_clr"));
        assertTrue(names().contains("Shopping"));

        rowMenu("Family", R.id.action_edit_cat);
        assertEquals("Family", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.cat_name_et)).getText().toString());
        listDialog("Kin", 3);
        assertEquals("Kin", column(AppContProvider.CAT_URI.buildUpon().appendPath("1").build(), "_n"));
        assertEquals("#ce93d8", column(AppContProvider.CAT_URI.buildUpon().appendPath("1").build(), "_c_clr"));
        assertTrue(names().contains("Kin"));

        rowMenu("Default list", R.id.action_edit_cat);
        listDialog(null, 5);
        // The default list's colour is stored in the shared preferences under def_l_clr, not in a
        // provider row.
        assertEquals("#90caf9", PreferenceManager.getDefaultSharedPreferences(lists).getString("def_l_clr", null));
    }

    /**
     * Family gets a sync id so that deleting it writes a deletion-log entry carrying that id. Its
     * undone and its done task are both removed, and Personal's task stays. Because Family (1) was
     * the selected list, the selection falls back to -2, the all-lists value used by
     * MainFixtures.setUp.
     */
    @Test
    public void deleteListWithItsTasksLogsSyncedAndResetsSelection() {
        ContentValues synced = new ContentValues();
        synced.put("_c_sync_id", "server-family");
        ctx().getContentResolver().update(AppContProvider.CAT_URI.buildUpon().appendPath("1").build(), synced, null, null);
        task(1, "Family task", now() + DAY, 0, null);
        task(1, "Family done", 0, 1, null);
        task(2, "Personal task", 0, 0, null);
        MainActivity.selectedCategory = 1;
        open();
        rowMenu("Family", R.id.action_delete_cat);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(lists);
        assertEquals(Collections.singletonList("Personal task"), titles(AppContProvider.BASE_URI, null));
        assertEquals(Arrays.asList("Default list", "Personal", "Wish list", "Work"), names());
        assertEquals("server-family", column(AppContProvider.DEL_LIST_LOG_URI, "_ls_id"));
        assertEquals(-2, MainActivity.selectedCategory);

        // Reset so the null check below shows that this delete opened no dialog, not a dialog left
        // over from the Family delete.
        ShadowAlertDialog.reset();
        rowMenu("Work", R.id.action_delete_cat);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("Default list", "Personal", "Wish list"), names());
        // Work had no sync id, and the log still holds just Family's entry, with _ll_id 1.
        assertEquals(Collections.singletonList(1), ints(AppContProvider.DEL_LIST_LOG_URI, null, "_ll_id"));
    }

    @Test
    public void shareListAndOpenItInTheMainScreen() {
        task(2, "Personal task", 0, 0, null);
        task(0, "Default task", 0, 0, null);
        open();
        rowMenu("Personal", R.id.action_share_cat);
        // The share goes out as a chooser intent; the send intent, with the list text, is its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(lists).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The text must hold the list name and its task, and must not hold the default list's
        // task.
        assertTrue(text, text.contains("Personal") && text.contains("Personal task") && !text.contains("Default task"));

        // Tapping a row finishes the manager and leaves the tapped list's id (2) in
        // MainActivity.selectedCategory for the main screen to read when it comes back.
        row("Personal").performClick();
        assertTrue(lists.isFinishing());
        assertEquals(2, MainActivity.selectedCategory);
        MainActivity main = mainController.restart().start().resume().get();
        settle(main);
        assertEquals(Collections.singletonList("Personal task"), shown(main.findViewById(R.id.task_container), R.id.label));
    }

    /** Touches the drag handle of a row and moves it onto another row, as a finger would. */
    private void drag(String from, String onto) {
        RecyclerView grid = lists.findViewById(R.id.recycler_view);
        View handle = row(from).findViewById(R.id.drag_iv);
        float x = handle.getWidth() / 2f, y = handle.getHeight() / 2f;
        for (View v = handle; v != grid; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        View target = row(onto);
        // A little past the target, as the drop needs the row to cross the target's edges.
        float dx = (target.getLeft() - row(from).getLeft()) * 1.1f, dy = (target.getTop() - row(from).getTop()) * 1.1f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four steps, each followed by a settle, so the grid's drag handling sees a gradual move
        // rather than a jump.
        for (int i = 1; i <= 4; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
            settle(lists);
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Moves the main looper clock forward 500 ms so that delayed work after the drop, such as
        // the settle animation, runs before the grid is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle(lists);
    }

    /**
     * Family dropped on Personal swaps the two. Work dropped on Family then lands in Family's
     * slot, pushing Family and Wish list down one place each.
     */
    @Test
    public void reorderByDragIsStored() {
        open();
        drag("Family", "Personal");
        assertEquals(Arrays.asList("Default list", "Personal", "Family", "Wish list", "Work"), names());
        drag("Work", "Family");
        assertEquals(Arrays.asList("Default list", "Personal", "Work", "Family", "Wish list"), names());
    }

    /**
     * These are direct provider calls with no screen. Family's _c_min_upd is set so that the task
     * delete can be seen to clear it.
     */
    @Test
    public void providerDeletesReachTheRowsTheirUriNames() {
        Uri family = AppContProvider.CAT_URI.buildUpon().appendPath("1").build();
        ContentValues synced = new ContentValues();
        synced.put("_c_min_upd", "1");
        ctx().getContentResolver().update(family, synced, null, null);
        int gone = task(1, "Family task", 0, 0, null);
        int kept = task(2, "Personal task", 0, 0, null);
        // A task deleted by its URI marks its list as changed.
        ctx().getContentResolver().delete(AppContProvider.BASE_URI.buildUpon().appendPath("" + gone).build(), null, null);
        assertNull(column(family, "_c_min_upd"));

        // A deletion-log entry deleted by its id leaves the task of the same id alone.
        ContentValues log = new ContentValues();
        log.put("_tl_id", kept);
        log.put("_ts_id", "server-task");
        ctx().getContentResolver().insert(AppContProvider.DEL_TASK_LOG_URI, log);
        ctx().getContentResolver().delete(AppContProvider.DEL_TASK_LOG_URI.buildUpon().appendPath("" + kept).build(), null, null);
        assertNull(column(AppContProvider.DEL_TASK_LOG_URI, "_ts_id"));
        assertEquals(Collections.singletonList("Personal task"), titles(AppContProvider.BASE_URI, null));

        // Lists are deleted through the list URIs.
        ctx().getContentResolver().delete(AppContProvider.CAT_URI, "_n=?", new String[]{"Work"});
        ctx().getContentResolver().delete(AppContProvider.LIST_SYNC_URI, "_n=?", new String[]{"Wish list"});
        assertEquals(Arrays.asList(1, 2), ints(AppContProvider.REAL_CAT_URI, null, "_id"));
    }
}
