/*
 * Shows tasks in a RecyclerView grid fed by loader 0. That loader queries queryUri, filtered by
 * the selected category or, for a search URI, by text matching summary or description. When too
 * few rows come back, an empty view is inflated from a stub and loader 1 counts undone (_st=0) and
 * done (_st=1) tasks in the category to offer a link to them. A long press starts a contextual
 * action mode. Its menu deletes, shares or marks the selected tasks done or undone, all through an
 * "_id in(...)" selection built from adapter ids. The host activity must implement
 * TaskListListener, and the scroll position is kept in a static field.
 */
package com.mg.smplan;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;
import android.widget.Toast;

import com.qb.ad.sdk.R;

import java.util.List;
import java.util.Locale;

public class TaskListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        TaskCursorAdapter.OnItemActionListener {

    /**
     * Static, so the position carries over to a new instance of this fragment. A value of
     * RecyclerView.NO_POSITION (-1) means nothing is restored.
     */
    private static int scrollPosition;
    private final ActionModeCallback actionModeCallback = new ActionModeCallback();
    private TaskListListener listener;
    private TaskCursorAdapter adapter;
    private RecyclerView recyclerView;
    private View rootView;
    private Uri queryUri;
    private ViewGroup emptyView;
    private TextView emptyText;
    private TextView emptyCatText;
    private TextView emptyOtherTasksText;
    private NonScrollingGridLayoutManager layoutManager;
    private ActionMode actionMode;
    private LayoutAnimationController layoutAnimation;
    /**
     * Pixel distance between the first child's top and the list's top padding, restored together
     * with scrollPosition.
     */
    private int scrollOffset;
    /**
     * Search text from the last path segment of a search URI; null when the URI carries none.
     */
    private String searchQuery = null;
    private boolean isSearch;

    /**
     * Maps adapter positions to row ids and skips id 0. For example, selected rows with ids 3, 0
     * and 7 give "3,7," and then "_id in(3,7)". If no non-zero id is found, the unchanged, empty
     * builder is returned.
     */
    private String idsSelection(List<Integer> list) {
        StringBuilder ids = new StringBuilder();
        for (Integer position : list) {
            int id = (int) adapter.getItemId(position);
            if (id != 0) {
                ids.append(id);
                ids.append(",");
            }
        }


        if (ids.toString().replace(",", "") != null
                && !ids.toString().replace(",", "").isEmpty()) {
            // Drops the trailing comma left by the loop.
            String str = ids.substring(0, ids.length() - 1);
            StringBuilder strb = new StringBuilder(str);
            ids = new StringBuilder("_id"
                    + " in("
                    + strb + ")");
        }
        return ids.toString();
    }

    private void ensureEmptyView() {
        // The stub replaces itself when inflated, so the lookup succeeds only once; later calls
        // return early because emptyView is already set.
        if (emptyView == null) {
            ViewStub emptyViewStub = (ViewStub)
                    rootView.findViewById(R.id.empty_view_stub);

            if (emptyViewStub != null) {
                emptyView = (ViewGroup) emptyViewStub.inflate();
            }

            if (emptyView != null) {
                emptyText = (TextView) emptyView.findViewById(R.id.empty_tv);
                emptyCatText = (TextView) emptyView.findViewById(R.id.empty_cat_tv);
                emptyOtherTasksText = (TextView) emptyView.findViewById(R.id.empty_other_tasks_count_tv);
                emptyOtherTasksText.setPaintFlags(emptyOtherTasksText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                // The tag is set by the loader 1 branch of onLoadFinished, so the link reports the
                // filter index matching the tasks it counted.
                View.OnClickListener otherTasksClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 0 undone, 6 done
                        listener.onEmptyLinkClicked((Integer) v.getTag());
                    }
                };

                emptyOtherTasksText.setOnClickListener(otherTasksClickListener);
            }
        }


    }

    private void saveScrollState() {
        // Keeps only the first entry of the returned array and uses -1 when the array is null.
        int[] firstItem = layoutManager.findFirstCompletelyVisibleItemPositions(null);
        scrollPosition = firstItem != null ? firstItem[0] : -1;

        View v = recyclerView.getChildAt(0);
        // Uses child 0's top relative to the padding, or 0 when no child is laid out.
        scrollOffset = (v != null) ? v.getTop() - recyclerView.getPaddingTop() : 0;
    }

    /**
     * A URI starting with SEARCH_URI switches to search mode. Only a URI with exactly three path
     * segments carries search text, taken from its last segment. queryUri is then reset to the
     * bare SEARCH_URI, so the loader query itself never contains the text; the text is applied
     * through appendSearchFilter.
     */
    private void parseSearchUri() {
        isSearch = queryUri != null &&
                queryUri.toString().startsWith(AppContProvider.SEARCH_URI.toString());

        if (isSearch) {
            searchQuery = queryUri.getPathSegments().size() == 3 ? queryUri.getLastPathSegment() : null;
            queryUri = AppContProvider.SEARCH_URI;
        }
    }

    /**
     * Outside search the given filter is returned unchanged. In search mode it is replaced, so the
     * category filter is dropped: no text gives a null selection (all rows), and otherwise a LIKE
     * match on summary OR description is used.
     */
    private String appendSearchFilter(String where) {
        if (isSearch) {
            if (searchQuery == null || searchQuery.isEmpty())
                where = null;
            else {
                // Single quotes are doubled for the SQL literal, so "it's" becomes "it''s".
                String escaped = searchQuery.replace("'", "''");
                where = "summary LIKE '%" + escaped + "%'" +
                        " OR "
                        + "description LIKE '%" + escaped + "%'";
            }
        }

        return where;
    }

    private void createLayoutAnimation() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slid_in_up);
        // Each child starts its animation 30% of the animation's duration after the previous one.
        layoutAnimation = new LayoutAnimationController(anim,
                0.3f);
    }

    /**
     * A negative selectedCategory means no category filter, so null is returned.
     */
    private String categoryFilter() {
        if (MainActivity.selectedCategory >= 0)
            return "category" + "=" + MainActivity.selectedCategory;
        return null;
    }

    /**
     * Loader 1 counts tasks in the current category; any other id loads the task list itself.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Uri resultUri;
        String[] projection;
        String selection = null;
        String sortOrder = null;

        if (id != 1) { // task list query

            selection = appendSearchFilter(categoryFilter());

        } else {

            selection = categoryFilter();
            // Each count(case ...) counts only rows whose _st matches, because the null branch is
            // skipped by count. The result is a single row of (undone, done).
            projection = new String[]{"count(case when _st=0 then 0 else null end)", "count(case when _st=1 then 1 else null end)"};
            resultUri = AppContProvider.BASE_URI;
            return new CursorLoader(SmPlanApp.getInstance().getApplicationContext(),
                    resultUri,
                    projection,
                    selection,
                    null,
                    sortOrder);
        }

        // Null projection and sort order leave the columns and ordering to the provider for
        // queryUri.
        return new CursorLoader(SmPlanApp.getInstance().getApplicationContext(),
                queryUri,
                null,
                selection,
                null,
                sortOrder);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_task2, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // The column count is read once, when the view is created.
        int cols = AppSettings.columnCount;

        layoutManager = new NonScrollingGridLayoutManager(
                cols, 1);
        recyclerView.setLayoutManager(layoutManager);
        createLayoutAnimation();
        // Starts without a cursor; onLoadFinished hands it the rows together with the search text.
        adapter = new TaskCursorAdapter(getActivity(), null,
                this);
        // Stable ids let RecyclerView keep item identity across cursor swaps; getItemId also
        // supplies the ids for selections.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TaskListListener) {
            listener = (TaskListListener) context;
        } else {
            throw new RuntimeException(context + " must implement TaskListListener");
        }
    }


    /**
     * Re-parses the URI and builds a fresh animation so the next non-empty result animates in.
     * Restarting loader 0 discards the old query instead of reusing its cursor.
     */
    void setQueryUri(Uri queryUri) {
        this.queryUri = queryUri;
        parseSearchUri();
        createLayoutAnimation();
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            queryUri = getArguments().getParcelable("com.mg.smplan.QUERY_URI");
        }
        // Also runs when there are no arguments, so isSearch is always set before the first load.
        parseSearchUri();

    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The old cursor must not stay in the adapter after the loader releases it.
        layoutAnimation = null;
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Row threshold for the unfiltered list; the list counts as empty below it.
        int numItems = 6;

        switch (loader.getId()) {

            default:
                // The adapter gets the cursor even when the empty view is about to cover the list.
                adapter.setFilterAndCursor(cursor, searchQuery);
                // The empty view shows below 7 rows in search mode, below 1 row when a day filter
                // is active, and below 6 rows otherwise. For example, an unfiltered list with 5
                // rows shows the empty view.
                if (cursor.getCount() < (isSearch ? 7 : (MainActivity.filterIndex != 0 ? 1 : numItems))) {
                    ensureEmptyView();
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    String msg = getString(R.string.no_task);

                    // The pending animation is dropped while the list is hidden, so it does not
                    // play later on stale content.
                    layoutAnimation = null;
                    recyclerView.clearAnimation();

                    if (isSearch) {
                        emptyText.setTextColor(ContextCompat.getColor(SmPlanApp.getInstance(),
                                R.color.colorTextMuted));

                        // In search mode the message is combined with the search text.
                        emptyText.setText(PlannerUtils.buildCountLabel(msg, searchQuery));

                    } else if (MainActivity.filterIndex != 0) {

                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(
                                String.format("%s : %s",
                                        TodoQueries.getDayLabel(getContext(),
                                                MainActivity.filterIndex),
                                        msg)
                        );
                        // The text takes the color PlannerUtils gives for filterIndex, dimmed
                        // except in night mode.
                        emptyText.setTextColor(AppSettings.nightMode ?
                                PlannerUtils.getCategoryColor(getContext(), MainActivity.filterIndex) :
                                PlannerUtils.getDimmedColor(PlannerUtils.getCategoryColor(getContext(), MainActivity.filterIndex)));
                    } else {
                        emptyText.setTextColor(ContextCompat.getColor(SmPlanApp.getInstance(),
                                R.color.colorTextMuted));
                        emptyText.setText(msg);
                    }

                    if (!isSearch && !AppSettings.singleList) {
                        emptyCatText.setVisibility(View.VISIBLE);
                        // The list name arrives asynchronously through the callback and fills the
                        // label when it comes.
                        TaskAlarms.loadListName(getContext(),
                                MainActivity.selectedCategory,
                                new TaskAlarms.NameCallback() {
                                    @Override
                                    public void onResult(String result) {
                                        emptyCatText.setText(result);
                                    }
                                });
                    } else {
                        emptyCatText.setVisibility(View.GONE);
                    }

                    if (!isSearch) {
                        // Outside search, loader 1 is restarted on every empty result so the
                        // done/undone link reflects the latest data.
                        getLoaderManager().restartLoader(1, null, this);
                    } else {
                        emptyOtherTasksText.setVisibility(View.GONE);
                    }

                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }

                    if (layoutAnimation != null) {
                        // The animation runs once and is then cleared, so later reloads do not
                        // re-animate until setQueryUri builds a new one.
                        recyclerView.setLayoutAnimation(layoutAnimation);
                        layoutAnimation = null;
                    }
                }

                break;
            case 1:
                // Both counts are 0 → the link is hidden. Undone tasks take precedence over done
                // ones. For example, 3 undone and 5 done shows the undone label with 3 and tags
                // the link 0.
                if (cursor != null && cursor.moveToFirst()) {
                    int undone = cursor.getInt(0);
                    int done = cursor.getInt(1);
                    emptyOtherTasksText.setVisibility(undone + done == 0 ? View.GONE : View.VISIBLE);

                    if (undone > 0) {
                        // undone tasks exist
                        emptyOtherTasksText.setText(
                                String.format(Locale.getDefault(), "%s %d",
                                        getString(R.string._0),
                                        undone)
                        );

                        emptyOtherTasksText.setTag(0);
                    } else if (done > 0) {
                        // done tasks exist
                        emptyOtherTasksText.setText(
                                String.format(Locale.getDefault(), "%s %d",
                                        getString(R.string._5),
                                        done)
                        );

                        // Tag 6 makes the empty-view link pass the done filter index to the host.
                        emptyOtherTasksText.setTag(6);
                    }

                }
        }
    }


    @Override
    public void onViewCreated(View container, Bundle savedInstanceState) {
        super.onViewCreated(container, savedInstanceState);
        // Loader 0 starts only once the view exists, because onLoadFinished writes into the views.
        getLoaderManager().initLoader(0, null, this);
    }


    @Override
    public boolean onItemClicked(int pos, boolean isCard) {

        // In selection mode a click toggles the item and is consumed. Otherwise only a card tap on
        // an item with a nonzero id opens the task, passing the task id.
        if (actionMode != null) {
            updateActionMode(pos);

            return true;
        } else if (isCard) {
            int id = (int) adapter.getItemId(pos);
            if (id != 0)
                listener.onTaskOpened(id);
        }

        // Reached when no selection is active; false is returned even when the card opens a task.
        return false;
    }

    @Override
    public boolean onItemLongPressed(int pos) {
        // Long press starts the action mode only if none is running; the pressed item is toggled
        // in either case.
        if (actionMode == null && getActivity() != null) {

            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        }
        updateActionMode(pos);

        return true;
    }

    /**
     * Removing the last selected item finishes the mode, which runs onDestroyActionMode and clears
     * the selection. Otherwise the title shows the count, and invalidate reruns
     * onPrepareActionMode.
     */
    private void updateActionMode(int pos) {
        adapter.toggleSelection(pos);
        final int total = adapter.getSelectedCount();
        if (total == 0) {

            actionMode.finish();
        } else {

            actionMode.setTitle(String.valueOf(total));
            actionMode.invalidate();
        }
    }

    @Override
    public void onItemCompleted(int taskId) {
        listener.onTaskUpdated(taskId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the position and offset saved by the last onPause, possibly from another
        // instance.
        if (scrollPosition != RecyclerView.NO_POSITION)
            layoutManager.scrollToPositionWithOffset(scrollPosition, scrollOffset);
    }

    @Override
    public void onPause() {
        // Saved before super.onPause, while the layout manager still has its children.
        saveScrollState();
        recyclerView.clearAnimation();
        layoutAnimation = null;
        super.onPause();
    }

    public interface TaskListListener {
        void onTasksChanged();

        void onSelectionModeChanged(boolean isSelected);

        void onTaskUpdated(int taskId);

        void onTaskOpened(int taskId);

        void onEmptyLinkClicked(int filterIndex);
    }

    /**
     * Runs the contextual menu for selected tasks and tells the host when selection mode starts
     * and ends.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        private final String tag = ActionModeCallback.class.getSimpleName();

        // Called when the action mode is created
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.selected_menu, menu);
            listener.onSelectionModeChanged(true);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The delete and share icons are tinted white each time the menu is prepared.
            Drawable drawable = PlannerUtils.tintDrawable(SmPlanApp.getInstance().getApplicationContext(),
                    R.drawable.ic_menu_delete,
                    Color.WHITE);
            menu.findItem(R.id.delete_all).setIcon(drawable);

            drawable = PlannerUtils.tintDrawable(SmPlanApp.getInstance().getApplicationContext(),
                    R.drawable.ic_menu_share,
                    Color.WHITE);
            menu.findItem(R.id.share_all).setIcon(drawable);

            // In search mode every option is kept. Under the done filter (6) the two done options
            // are removed; otherwise the undone option is removed.
            if (!isSearch) {
                // list of done tasks: remove both done options
                if (MainActivity.filterIndex == 6) {
                    menu.removeItem(R.id.make_all_tasks_done_keep_rep);
                    menu.removeItem(R.id.make_all_tasks_done_not_keep_rep);

                } else
                    menu.removeItem(R.id.undone_all);
            }

            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

            // action codes: 0 delete, 6 done keeping repeat, 7 undone, 8 done without repeat
            int action = item.getItemId();
            String msgText = "";
            SpannableString done = null;
            int numDone = 0;

            switch (item.getItemId()) {

                case R.id.make_all_tasks_done_not_keep_rep:
                    action = 8;
                    msgText = getResources().getString(R.string.done);
                    break;
                case R.id.make_all_tasks_done_keep_rep:
                    action = 6;
                    msgText = getResources().getString(R.string.done);
                    break;
                case R.id.undone_all:
                    action = 7;
                    msgText = getResources().getString(R.string.undone);
                    break;

                case R.id.share_all: {
                    // Share returns at once without finishing the mode, so the selection stays
                    // active. The summary text is built asynchronously and then shared.
                    List<Integer> positions = adapter.getSelectedPositions();
                    String ids = idsSelection(positions);
                    TaskAlarms.buildListSummary(getContext(),
                            ids,
                            null,
                            0,
                            new TaskAlarms.TextCallback() {
                                @Override
                                public void onText(String str) {
                                    // Falls back to the application context if the fragment has
                                    // lost its context by the time the text arrives.
                                    PlannerUtils.shareText(getContext() != null ? getContext()
                                                    : SmPlanApp.getInstance(),
                                            str);
                                }
                            });
                }

                return true;

                case R.id.delete_all:
                    action = 0;
                    msgText = getResources().getString(R.string.delete);
                    break;

            }

            // Delete, done and undone all read the selection here, before the mode is finished.
            final List<Integer> arrayList = adapter.getSelectedPositions();
            String selection = idsSelection(arrayList);

            // Done keeping repeat: numDone counts selected undone tasks that have a repeat rule,
            // and the summary lists those against the rest. For example, 5 selected with 2
            // repeating gives 2 and 3.
            if (action == 6) {
                numDone = TodoQueries.countTodos(SmPlanApp.getInstance(),
                        selection + " and _st=0 and IFNULL(_rept,'')!='' ");
                done = PlannerUtils.buildHtmlList(
                        new String[]{getResources().getString(R.string.repeat) + " ",
                                msgText + " : "},
                        new String[]{numDone + " "
                                + getResources().getString(R.string.tasks),
                                Math.abs(arrayList.size() - numDone) + " "
                                        + getResources().getString(R.string.tasks)});
            }

            if (action == 7
                    || action == 8 ||
                    action == 6) {
                // The selection is narrowed to tasks the action would change: done tasks (_st=1)
                // for undone, undone tasks (_st=0) for both done variants.
                selection += (" and _st=" + (action == 7 ? 1 : 0));
                int diff = TodoQueries.countTodos(SmPlanApp.getInstance(),
                        selection);

                // No task would change, so a zero toast is shown, the mode closes and the host
                // refreshes without a confirm dialog.
                if (diff == 0) {
                    Toast.makeText(getContext(),
                            diff + " "
                                    + TaskListFragment.this.getString((action == 7 ? R.string.task_undone
                                    : R.string.task_done)), Toast.LENGTH_LONG)
                            .show();
                    mode.finish();
                    listener.onTasksChanged();
                    return true;
                } else {
                    // With 5 selected and 3 changeable, numDone is 2, so the label below shows 5 -
                    // 2 = 3 tasks.
                    numDone = Math.abs(arrayList.size() - diff);
                }

            }

            // A final copy is needed for use inside the anonymous callback.
            final int finalAction = action;
            // The confirm dialog receives the action code, the label and the narrowed selection.
            // The host is notified from onDone only for done and undone; delete does not trigger
            // this notification.
            TaskAlarms.showConfirmDialog(getActivity(), new DoneCallback() {
                @Override
                public void onDone() {
                    if (finalAction == 8 ||
                            finalAction == 6 ||
                            finalAction == 7)
                        listener.onTasksChanged();

                }
            }, action,
                    (done == null ? PlannerUtils.buildLabeledText(msgText + " : ", Math.abs(arrayList
                            .size() - numDone) + " " + getResources().getString(R.string.tasks))
                            : done),
                    null, selection);
            // The mode closes right after the dialog is requested, since the selection is already
            // captured in the string.
            mode.finish();
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            // Clears the adapter's selection and the actionMode reference, so the next long press
            // starts a new mode.
            adapter.clearSelection();
            actionMode = null;
            listener.onSelectionModeChanged(false);
        }

    }

}
