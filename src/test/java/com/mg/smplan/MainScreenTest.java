/*
 * Drives MainActivity the way a user would, starting it through the launcher intent with tasks
 * prepared by MainFixtures. Small helpers find a task card or a panel row by its visible text,
 * pick a time filter in the spinner, and run a contextual action-mode item by finding the
 * ActionMenuView inside the ActionBarContextView. A settle call follows each action so loaders and
 * posted work have finished before the screen is read. The tests check what the screen shows, what
 * the provider stores (_st, _alrm_t), the shared preferences, and the MainActivity.filterIndex and
 * selectedCategory statics, which MainFixtures.setUp resets before each test.
 */
package com.mg.smplan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.qb.ad.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.mg.smplan.MainFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen as a user drives it from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set by start() or by a test that needs the controller, as sortByNameAndOrderIsKept does.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        MainFixtures.setUp();
    }

    @After
    public void tearDown() {
        MainFixtures.tearDown();
    }

    private void start() {
        main = launchMain().get();
    }

    /** Task titles the list shows, in order. */
    private List<String> listed() {
        settle(main);
        return shown(main.findViewById(R.id.task_container), R.id.label);
    }

    /**
     * setSelection fires the spinner's selection listener, which switches the list and sets
     * MainActivity.filterIndex.
     */
    private void pickFilter(int i) {
        ((Spinner) main.findViewById(R.id.filter_spinner)).setSelection(i);
        settle(main);
    }

    private void clickPanelRow(String name) {
        up(find(main.findViewById(R.id.cat_container), name), 0).performClick();
        settle(main);
    }

    /**
     * Climbs from the title to its row_card_view, which holds the check frame and takes the
     * long-press and the taps.
     */
    private View card(String title) {
        return up(find(main.findViewById(R.id.task_container), title), R.id.row_card_view);
    }

    /**
     * The _st column: the tests expect 1 after marking a task done and 0 when it is undone.
     */
    private int state(int id) {
        return Integer.parseInt(column(AppContProvider.BASE_URI.buildUpon().appendPath("" + id).build(), "_st"));
    }

    /**
     * Starting clears first_Run and leaves two columns at the phone-size layout. The done task
     * "Old thing" is left out of the list and of the counts, so All lists shows 2 and Family shows
     * 1.
     */
    @Test
    public void startShowsSettingsTasksPanelAndCounts() {
        task(0, "Buy milk", now() + 2 * HOUR, 0, null);
        task(1, "Call mum", 0, 0, null);
        task(1, "Old thing", now() - HOUR, 1, null);
        start();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("first_Run", true));
        assertEquals(2, AppSettings.columnCount);
        assertEquals(Arrays.asList("Buy milk", "Call mum"), listed());
        List<String> panel = shown(main.findViewById(R.id.cat_container), 0);
        assertTrue(panel.toString(), panel.containsAll(Arrays.asList("All lists", "Default list", "Family", "Work")));
        assertEquals("2", panel.get(panel.indexOf("All lists") + 1));
        assertEquals("1", panel.get(panel.indexOf("Family") + 1));
        List<String> spinner = shown(main.findViewById(R.id.filter_spinner), 0);
        // The spinner's first two texts are the current filter's label and its task count.
        assertEquals(Arrays.asList("All", "2"), spinner.subList(0, 2));
    }

    /**
     * Each filter index matches a label in this array. t6 is done, so it only appears under Done
     * and is missing from All.
     */
    @Test
    public void filterByTimeShowsEachBucket() {
        taskPerFilter(0, "t");
        start();
        String[] labels = {"All", "Overdue", "Today", "Tomorrow", "Later", "No time", "Done"};
        for (int f = 1; f <= 6; f++) {
            pickFilter(f);
            assertEquals(f, MainActivity.filterIndex);
            assertEquals("filter " + f, Collections.singletonList("t" + f), listed());
            assertEquals(Arrays.asList(labels[f], "1"), shown(main.findViewById(R.id.filter_spinner), 0).subList(0, 2));
        }
        pickFilter(0);
        assertEquals(Arrays.asList("t1", "t2", "t3", "t4", "t5"), listed());
    }

    /**
     * Picking a list from the panel sets selectedCategory, puts the list's name in the title bar
     * and counts only that list in the spinner. "All lists" brings back all three tasks.
     */
    @Test
    public void filterByListFromThePanel() {
        task(0, "Default one", 0, 0, null);
        task(1, "Family one", 0, 0, null);
        task(2, "Personal one", 0, 0, null);
        start();
        clickPanelRow("Family");
        assertEquals(1, MainActivity.selectedCategory);
        assertEquals(Collections.singletonList("Family one"), listed());
        assertEquals("Family", main.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("All", "1"), shown(main.findViewById(R.id.filter_spinner), 0).subList(0, 2));
        clickPanelRow("Default list");
        assertEquals(Collections.singletonList("Default one"), listed());
        clickPanelRow("All lists");
        assertEquals(3, listed().size());
    }

    /**
     * setQuery with submit true runs the search. It matches regardless of case and includes the
     * done "Milkshake", while "Bread" does not match.
     */
    @Test
    public void searchShowsMatchesHighlighted() {
        task(0, "Buy milk", 0, 0, null);
        task(1, "Bread", now() + DAY, 0, null);
        task(1, "Milkshake", now() - DAY, 1, null);
        start();
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery("milk", true);
        assertEquals("[buy milk, milkshake]", listed().toString().toLowerCase());
        TextView label = find(main.findViewById(R.id.task_container), listed().get(0));
        Spanned text = (Spanned) label.getText();
        // The first bold span on the label must cover exactly the matched text.
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals("milk", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());
        // Collapsing the search returns to the All filter, where the done "Milkshake" is left out
        // again.
        item.collapseActionView();
        assertEquals(Arrays.asList("Bread", "Buy milk"), listed());
    }

    /**
     * The radio buttons re-sort the list at once, while the sort dialog is still open.
     */
    @Test
    public void sortByNameAndOrderIsKept() {
        task(0, "b", 0, 0, null);
        task(0, "c", 0, 0, null);
        task(0, "a", 0, 0, null);
        org.robolectric.android.controller.ActivityController<MainActivity> controller = launchMain();
        main = controller.get();
        shadowOf(main).clickMenuItem(R.id.action_sort);
        settle(main);
        Dialog sort = ShadowDialog.getLatestDialog();
        sort.findViewById(R.id.rb_alpha_order).performClick();
        sort.findViewById(R.id.rb_desc_order).performClick();
        assertEquals(Arrays.asList("c", "b", "a"), listed());
        sort.findViewById(R.id.rb_asc_order).performClick();
        assertEquals(Arrays.asList("a", "b", "c"), listed());
        // Leaving the app with the dialog open stores the choice so far; a later change is stored too.
        controller.pause().resume();
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_sort", null));
        // Choosing creation time and then cancelling still stores it as "1"; the order stays "0"
        // from the ascending choice.
        sort.findViewById(R.id.rb_cr_time_order).performClick();
        sort.cancel();
        settle(main);
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_sort", null));
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(main).getString("pref_order", null));
    }

    /**
     * A plain task marked done is stored as done (1), shows a toast and leaves the list.
     */
    @Test
    public void tickDoneUndoneAndRepeatingAsks() {
        int once = task(0, "Once", now() + 2 * HOUR, 0, null);
        long due = now() + 2 * HOUR;
        int daily = task(0, "Daily", due, 0, "1234567");
        start();
        card("Once").findViewById(R.id.check_frm).performClick();
        settle(main);
        assertEquals(1, state(once));
        assertEquals(main.getString(R.string.task_done), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Daily"), listed());

        // A repeating task asks whether to keep the repeat. Keeping it leaves the task undone and
        // moves its alarm later than the old due time.
        card("Daily").findViewById(R.id.check_frm).performClick();
        settle(main);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getTitle().toString().contains(main.getString(R.string.keep_repeat)));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(main);
        assertEquals(0, state(daily));
        assertTrue(Long.parseLong(column(AppContProvider.BASE_URI.buildUpon().appendPath("" + daily).build(), "_alrm_t")) > due);

        // After writing the preference, loadSettings reloads the in-memory settings so that the
        // next tick reads the new value and asks nothing.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(main.getString(R.string.pref_confirm_repeat), false).commit();
        new AppPreferences(main).loadSettings();
        long next = Long.parseLong(column(AppContProvider.BASE_URI.buildUpon().appendPath("" + daily).build(), "_alrm_t"));
        ShadowAlertDialog.reset();
        card("Daily").findViewById(R.id.check_frm).performClick();
        settle(main);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Long.parseLong(column(AppContProvider.BASE_URI.buildUpon().appendPath("" + daily).build(), "_alrm_t")) > next);

        // In the Done filter, ticking "Once" again makes it undone (0) and shows the undone toast.
        pickFilter(6);
        card("Once").findViewById(R.id.check_frm).performClick();
        settle(main);
        assertEquals(0, state(once));
        assertEquals(main.getString(R.string.task_undone), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A list added from the panel card becomes the selected list; with ids 0 to 4 already taken,
     * it gets id 5.
     */
    @Test
    public void panelCardsAddListToggleLayoutAndOpenTheManager() {
        start();
        main.findViewById(R.id.add_cat_cv).performClick();
        settle(main);
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.cat_name_et)).setText("Trip");
        ((android.support.v7.app.AlertDialog) add).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(main);
        assertEquals(5, MainActivity.selectedCategory);
        assertNotNull(find(main.findViewById(R.id.cat_container), "Trip"));
        // This card toggles the panel layout and stores false for the vertical flag; the new list
        // must still show after the switch.
        main.findViewById(R.id.cat_list_mod_cv).performClick();
        settle(main);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(main.getString(R.string.prf_is_cat_list_mod_vertical), true));
        assertNotNull(find(main.findViewById(R.id.cat_container), "Trip"));
        main.findViewById(R.id.show_cat_list_cv).performClick();
        assertEquals(CatListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Long-presses the first title, taps the others, then picks the action-mode item. */
    private void select(int menuId, String... titles) {
        card(titles[0]).performLongClick();
        for (int i = 1; i < titles.length; i++) card(titles[i]).performClick();
        pick(menuId);
    }

    private void pick(int menuId) {
        settle(main);
        // The contextual bar is found by walking the view tree, as it is not reachable by id from
        // the activity.
        ActionMenuView bar = findMenuBar(main.getWindow().getDecorView());
        ((MenuBuilder) bar.getMenu()).performIdentifierAction(menuId, 0);
        settle(main);
    }

    private static ActionMenuView findMenuBar(View v) {
        // The ActionMenuView is matched by its parent's class name, so the toolbar's own menu view
        // is skipped; the search is depth-first and returns null if nothing matches.
        if (v instanceof ActionMenuView && v.getParent().getClass().getSimpleName().equals("ActionBarContextView")) {
            return (ActionMenuView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ActionMenuView m = findMenuBar(((ViewGroup) v).getChildAt(i));
                if (m != null) return m;
            }
        }
        return null;
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(main);
    }

    @Test
    public void selectSeveralDeleteAndShare() {
        task(0, "A", 0, 0, null);
        task(0, "B", 0, 0, null);
        task(0, "C", now() + DAY, 0, null);
        start();
        // The share goes out as a chooser, and the selected task texts are in its EXTRA_INTENT.
        // The selection survives the share, so delete is picked with no new selection.
        select(R.id.share_all, "A", "C");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("A") && text.contains("C") && !text.contains("B"));
        pick(R.id.delete_all);
        confirm();
        // Only B is left under the All query; the spinner count drops to 1.
        assertEquals(Collections.singletonList("B"), titles(AppContProvider.BASE_URI.buildUpon().appendPath("pos").appendPath("0").build(), null));
        assertEquals(Collections.singletonList("B"), listed());
        assertEquals(Arrays.asList("All", "1"), shown(main.findViewById(R.id.filter_spinner), 0).subList(0, 2));
    }

    @Test
    public void selectSeveralDoneKeepingOrNotRepeatAndUndone() {
        long due = now() + 2 * HOUR;
        int rep = task(0, "Rep", due, 0, "1234567");
        int plain = task(0, "Plain", due, 0, null);
        start();
        // "Keep repeat" makes Rep stay undone with a later alarm and marks Plain done, so only Rep
        // is still listed.
        select(R.id.make_all_tasks_done_keep_rep, "Rep", "Plain");
        confirm();
        assertEquals(0, state(rep));
        assertTrue(Long.parseLong(column(AppContProvider.BASE_URI.buildUpon().appendPath("" + rep).build(), "_alrm_t")) > due);
        assertEquals(1, state(plain));
        assertEquals(Collections.singletonList("Rep"), listed());

        // "Not keep repeat" marks even a repeating task done.
        select(R.id.make_all_tasks_done_not_keep_rep, "Rep");
        confirm();
        assertEquals(1, state(rep));

        // From the Done filter, undoing both sets their state back to 0.
        pickFilter(6);
        select(R.id.undone_all, "Rep", "Plain");
        confirm();
        assertEquals(0, state(rep));
        assertEquals(0, state(plain));
    }

    @Test
    public void emptyViewLinksToAnotherFilter() {
        // The task is due in three days, so Tomorrow (3) is empty. The empty view names the filter
        // and the list, and offers a link to All with a count of 1.
        task(0, "Later task", now() + 3 * DAY, 0, null);
        start();
        pickFilter(3);
        View empty = main.findViewById(R.id.empty_tv);
        assertEquals("Tomorrow : No task", ((TextView) empty).getText().toString());
        assertEquals("All lists", ((TextView) main.findViewById(R.id.empty_cat_tv)).getText().toString());
        TextView link = main.findViewById(R.id.empty_other_tasks_count_tv);
        assertEquals("All 1", link.getText().toString());
        // Tapping the link switches to All (filterIndex 0), where the task shows.
        link.performClick();
        settle(main);
        assertEquals(0, MainActivity.filterIndex);
        assertEquals(Collections.singletonList("Later task"), listed());
    }
}
