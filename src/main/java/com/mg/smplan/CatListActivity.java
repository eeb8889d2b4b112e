/*
 * Lists every category from the content provider in a grid and acts as the adapter's listener for
 * clicks, drags, edits, deletes and shares. Loader 0 queries the category table sorted by "_cd"
 * and hands the cursor to the adapter, while the category dialog reports back through
 * onCategoryAdded and onCategoryUpdated. A drag starts only when the adapter calls onStartDrag;
 * the touch callback tracks it and writes "_c_ord" values once it ends. Two statics,
 * MainActivity.selectedCategory and CatFragment.savedPosition, carry state to the main screen, and
 * mainNeedsRefresh decides whether going back reopens MainActivity.
 */
package com.mg.smplan;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Toast;

import com.qb.ad.sdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the categories in a grid fed by loader 0, lets the user drag items to change their stored
 * order, and handles deleting, opening and sharing a category on behalf of the adapter.
 */
public class CatListActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, ItemChangeListener, AddCategoryDialog.OnCategoryChangedListener {

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private CatAdapter adapter;
    /**
     * Set when a click or delete changes what the main screen should show; onBackPressed reads it
     * to decide whether to start MainActivity again.
     */
    private boolean mainNeedsRefresh = false;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Built in onCreate and consumed by the first onLoadFinished, then set to null so the slide-in
     * plays only once per activity.
     */
    private LayoutAnimationController layoutAnimation;

    /**
     * Records a deleted category in the delete log with its id, its sync id and the current time
     * in milliseconds. Nothing is logged when the sync id is null, empty or only whitespace.
     */
    private void addLogEntry(int catId, String syncId) {
        if (syncId == null || syncId.trim().length() == 0) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("_ll_id", catId);
        contentValues.put("_ls_id", syncId);
        contentValues.put("_ld_dt", System.currentTimeMillis());
        getContentResolver().insert(AppContProvider.DEL_LIST_LOG_URI, contentValues);
    }

    /**
     * Writes a single "_c_ord" value to the row at CAT_URI/<catId>; for catId 7 and order 2 the
     * update goes to CAT_URI/7 with _c_ord=2.
     */
    private void updateCategoryOrder(long catId, int catOrder) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_c_ord", catOrder);
        getContentResolver().update(Uri.withAppendedPath(AppContProvider.CAT_URI, "" + catId), contentValues, null, null);
    }

    /**
     * Reads the category's "_c_sync_id" first and deletes the row only inside the query callback,
     * so the sync id is still readable when the log entry is made. The toast and the savedPosition
     * reset run right after the query is issued, without waiting for the callback.
     */
    private void deleteCategory(final int position, final int catId) {
        DataQueryHandler dataQueryHandler = new DataQueryHandler(getApplicationContext(), new DataQueryHandler.QueryListener() {
            @Override
            public void onCursorLoaded(Cursor cursor) {
                String syncId = null;
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        // Column 0 is "_c_sync_id", the first entry of the projection passed to
                        // the query below.
                        syncId = cursor.getString(0);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                addLogEntry(catId, syncId);
                getContentResolver().delete(Uri.withAppendedPath(AppContProvider.CAT_URI, "" + catId), null, null);
            }
        });
        dataQueryHandler.query(Uri.withAppendedPath(AppContProvider.CAT_URI, "" + catId), new String[]{"_c_sync_id", "_n"}, null, null, null);
        PlannerUtils.showToast(getApplicationContext(), R.string.msg_list_deleted, R.drawable.ic_menu_delete, Toast.LENGTH_LONG);
        // If the main screen remembers the deleted position, it falls back to 0 so it does not
        // point at a removed item.
        if (CatFragment.savedPosition == position) {
            CatFragment.savedPosition = 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_activity_cat_list);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Three columns only in landscape on a large or extra-large screen; any portrait screen or
        // a smaller landscape screen gets two.
        boolean isLandscape = getResources().getBoolean(R.bool.my_is_land);
        int spanCount = (isLandscape && (PlannerUtils.isLargeScreen(getApplicationContext()) || PlannerUtils.isXLargeScreen(getApplicationContext()))) ? 3 : 2;
        layoutManager = new GridLayoutManager(CatListActivity.this, spanCount, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slid_in_up);
        // Each child starts its slide-in 0.4 of the animation's duration after the previous one.
        layoutAnimation = new LayoutAnimationController(animation, 0.4f);
        // Starts with no cursor; rows arrive when onLoadFinished swaps in the loader's result.
        adapter = new CatAdapter(null, null, null, this);
        // Stable ids make getItemId return the category id, which the drag callback and the edit,
        // delete, click and share handlers all rely on.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        getSupportLoaderManager().initLoader(0, null, this);

        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            // Drag state for one gesture; -1 means not yet set, and clearView resets all four
            // after each drag.
            private long draggedId = -1;
            private int draggedPosition = -1;
            private long targetId = -1;
            private int targetPosition = -1;

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only drag flags in four directions are returned and no swipe flags, so rows can
                // be moved but not dismissed.
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END); //drag drop enabled, dismiss disabled
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // A row whose id is 0 neither moves nor accepts a drop.
                if (viewHolder.getItemId() == 0 || target.getItemId() == 0) {
                    return false;
                }
                // The target is the last one passed; the dragged position stays where the drag
                // began.
                targetId = target.getItemId();
                targetPosition = target.getAdapterPosition();
                draggedId = viewHolder.getItemId();
                // Set only on the first step of a gesture; later steps find a value other than -1
                // and keep the start position.
                if (draggedPosition == -1) draggedPosition = viewHolder.getAdapterPosition();
                // Each step swaps the two current adapter positions, so a drag across three rows
                // calls this three times.
                adapter.swapItems(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Long press does not start a drag; only onStartDrag, called by the adapter, does.
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public long getAnimationDuration(RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
                // Drop and settle animations run for 100 ms.
                return 100L;
            }

            // Empty because swiping is disabled.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Order is written only for two distinct ids above 0 at different positions. Every
                // list stores its new position: dragging from position 1 onto position 3 moves the
                // dragged row to 3 and the rows between up by one.
                if (!(draggedId == targetId) && !(draggedPosition == targetPosition) && draggedId > 0 && targetId > 0) {
                    List<Long> ids = new ArrayList<>();
                    for (int i = 0; i < adapter.getItemCount(); i++) ids.add(adapter.getItemId(i));
                    ids.add(targetPosition, ids.remove(draggedPosition));
                    // Entries with id 0 or below stay in the list so later indexes still count
                    // them, but get no stored order; for ids [0, 5, 9], 5 gets order 1 and 9 gets
                    // order 2.
                    for (int i = 0; i < ids.size(); i++) if (ids.get(i) > 0) updateCategoryOrder(ids.get(i), i);
                }
                // Cleared so the next gesture's first onMove records a fresh start position.
                draggedId = -1;
                draggedPosition = -1;
                targetId = -1;
                targetPosition = -1;
                super.clearView(recyclerView, viewHolder);
            }
        };

        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cat_list_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (layoutAnimation != null) {
            // If no load finished before destroy, the unused layout animation is cleared here.
            recyclerView.clearAnimation();
            layoutAnimation = null;
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.new_cat) {
            // A null uri opens the dialog for a new category rather than an existing one.
            CategoryDialogs.showAddCategoryDialog(CatListActivity.this, null);
        } else if (itemId == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            onBackPressed();
        }
        // Both handled items still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection and selection load every column of every category, sorted by "_cd"
        // ascending.
        return new CursorLoader(getApplicationContext(), AppContProvider.CAT_URI, null, null, null, "_cd ASC");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter keeps no reference to it after the loader resets.
        adapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        if (layoutAnimation != null) {
            // Only the first load gets the animation; later reloads update the grid without it.
            recyclerView.setLayoutAnimation(layoutAnimation);
            layoutAnimation = null;
        }
        if (getSupportActionBar() != null) {
            // The title is followed by the row count, e.g. with 5 categories it reads the title
            // text, a space and 5.
            getSupportActionBar().setTitle(String.format(Locale.getDefault(), "%s %d", getString(R.string.title_activity_cat_list), data.getCount()));
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onEditClicked(int position) {
        // Opens the same dialog in edit mode for CAT_URI/<id of the clicked row>.
        CategoryDialogs.showAddCategoryDialog(CatListActivity.this, Uri.withAppendedPath(AppContProvider.CAT_URI, "" + adapter.getItemId(position)));
    }

    @Override
    public void onCategoryAdded(int catId) {
        Toast.makeText(getApplicationContext(), R.string.msg_List_added, Toast.LENGTH_LONG).show();
        // Jumps to the end of the grid; with 6 rows the target is position 5.
        layoutManager.scrollToPosition(adapter.getItemCount() - 1);
    }

    @Override
    public void onCategoryUpdated(int catId) {
        if (catId == 0) {
            // Only an update reported with id 0 restarts loader 0 for a fresh query; other ids are
            // not restarted here.
            getSupportLoaderManager().restartLoader(0, null, this);
        }
        Toast.makeText(getApplicationContext(), R.string.msg_List_updated, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDeleteClicked(final int position, final int count) {
        final int catId = (int) adapter.getItemId(position);
        if (catId == MainActivity.selectedCategory) {
            // If the main screen is showing this category, its selection becomes -2 and going back
            // will reopen the main screen.
            MainActivity.selectedCategory = -2;
            mainNeedsRefresh = true;
        }
        if (count == 0) {
            // Matches rows with _st=1 in this category, e.g. "_st=1 and category =12" for category
            // 12.
            new DataQueryHandler(getApplicationContext()).delete(AppContProvider.BASE_URI, "_st=1 and category =" + catId, null);
            deleteCategory(position, catId);
        } else {
            TaskAlarms.showConfirmDialog(this, new DoneCallback() {
                @Override
                public void onDone() {
                    deleteCategory(position, catId);
                }
            }, 0, null, getString(R.string.msg_list_task_will_deleted) + "(" + count + ")" + getString(R.string.tasks), "category =" + catId);
        }
    }

    @Override
    public void onBackPressed() {
        // Calling finish after super ends this activity even if the superclass did not;
        // MainActivity is started afterwards only when a change requires it.
        super.onBackPressed();
        finish();
        if (mainNeedsRefresh) {
            startActivity(new Intent(CatListActivity.this, MainActivity.class));
        }
    }

    @Override
    public void onItemClicked(int position, int taskCount, int doneCount) {
        // The chosen category id and its grid position go into the statics the main screen reads.
        MainActivity.selectedCategory = (int) adapter.getItemId(position);
        CatFragment.savedPosition = position;
        // A refresh is also needed when the main screen's filter index is not 0; an earlier true
        // stays true.
        mainNeedsRefresh = mainNeedsRefresh || MainActivity.filterIndex != 0;
        onBackPressed();
    }

    @Override
    public void onShareClicked(int position, String name, int taskCount) {
        // The summary is built for the selection "category=<id>" and shared once its text arrives
        // through the callback.
        TaskAlarms.buildListSummary(getApplicationContext(), "category=" + adapter.getItemId(position), name, taskCount, new TaskAlarms.TextCallback() {
            @Override
            public void onText(final String summaryText) {
                PlannerUtils.shareText(CatListActivity.this, summaryText);
            }
        });
    }
}
