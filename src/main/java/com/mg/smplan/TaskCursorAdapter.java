/*
 * Binds the rows of a database cursor to a RecyclerView and mixes header rows with task cards.
 * getItemViewType moves the cursor to the position and derives the view type. onCreateViewHolder
 * builds a header for types of 0 or less and a task card for any other type. onBindViewHolder then
 * reads every column from the cursor row that getItemViewType moved to. The selection state kept
 * by SelectableAdapter changes each card's elevation, color and check box. setFilterAndCursor
 * replaces the cursor, closes the old one and keeps the text that is highlighted in summaries and
 * notes.
 */
package com.mg.smplan;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qb.ad.sdk.R;

/**
 * {@link RecyclerView.Adapter} that can display a variety of card items in a {@link RecyclerView}.
 */
class TaskCursorAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {
    /**
     * Read from the first bound task card; 0 means it has not been read yet.
     */
    private float baseCardElevation = 0f;
    private final Context context;
    private Cursor cursor;
    /**
     * False while there is no cursor. The item count is then 0 and binding does nothing.
     */
    private boolean cursorValid;
    /**
     * Holds -1 while there is no cursor.
     */
    private int idColumnIndex;
    private final OnItemActionListener listener;
    /**
     * Null means no highlighting.
     */
    private String filterText;
    private final int selectedColor;
    private final int normalColor;

    public interface OnItemActionListener {
        boolean onItemClicked(int position, boolean isCard);

        boolean onItemLongPressed(int position);

        void onItemCompleted(int rowId);
    }

    TaskCursorAdapter(Context context, Cursor cursor, OnItemActionListener listener) {
        boolean isValidCursor = cursor != null;

        this.cursor = cursor;
        this.cursorValid = isValidCursor;
        this.context = context;
        this.listener = listener;
        // getColumnIndexOrThrow throws if the cursor has no _id column.
        this.idColumnIndex = isValidCursor ? cursor.getColumnIndexOrThrow(BaseColumns._ID) : -1;
        selectedColor = ContextCompat.getColor(context, R.color.colorSelector);
        // The plain card color used in single-list mode. The night-mode choice is fixed when the
        // adapter is built.
        normalColor = ContextCompat.getColor(context, AppSettings.nightMode ?
                R.color.cardview_dark_background : R.color.cardview_light_background);
    }

    @Override
    public int getItemCount() {
        if (this.cursorValid && this.cursor != null) {
            return this.cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (!this.cursorValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        } else if (!this.cursor.moveToPosition(position)) {
            // moveToPosition returns false for a position outside 0..count-1.
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        /*
         * The Cursor is now set to the right position
         */
        int group = this.cursor.getInt(this.cursor.getColumnIndex("H_COUNT"));

        // A row whose _id is 0 or more, or whose H_COUNT is nonzero, takes its type from column 1.
        // A row with a negative _id and an H_COUNT of 0 gets type 0, and HeaderViewHolder hides
        // that header's text. For example, _id -1 with H_COUNT 0 gives 0, while _id 5 gives the
        // value in column 1.
        return (this.cursor.getInt(idColumnIndex) >= 0 || group != 0) ? this.cursor.getInt(1) : 0;
    }

    /**
     * Returns the previous cursor for the caller to close. It returns null when the same cursor is
     * passed again, and in that case nothing is notified. The CalendarUtils cache is cleared on
     * every call, even when the cursor does not change.
     */
    public Cursor swapCursor(Cursor cursor) {
        CalendarUtils.clearCache();
        if (this.cursor != null && this.cursor.equals(cursor)) {
            // nothing to swap
            return null;
        } else {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            if (cursor != null) {
                // Throws if the new cursor has no _id column.
                this.idColumnIndex = cursor.getColumnIndexOrThrow(BaseColumns._ID);
                this.cursorValid = true;
                // notify the observers about the new cursor
                this.notifyDataSetChanged();
            } else {
                this.idColumnIndex = -1;
                this.cursorValid = false;
                this.notifyDataSetChanged();
            }
            return oldCursor;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
        // item types <= 0 are headers.
        if (itemType <= 0) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_todo_header, viewGroup, false);
            // The type is passed on, so a header of type 0 shows no text.
            return new HeaderViewHolder(view, itemType);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_item, viewGroup, false);
            return new TaskViewHolder(viewGroup.getContext(), view, listener);
        }
    }

    /**
     * The filter is stored before the swap so the rebind that notifyDataSetChanged triggers
     * already uses it. The old cursor is closed only when swapCursor returns it, so passing the
     * same cursor again never closes it.
     */
    public void setFilterAndCursor(Cursor newCursor, String filterText) {
        this.filterText = filterText;
        Cursor oldCursor = swapCursor(newCursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (!this.cursorValid) return;

        if (this.cursor == null) return;

        // This call both classifies the row and moves the cursor to the position. Every cursor
        // read below depends on that move.
        int group = getItemViewType(position);

        if (group <= 0) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            headerViewHolder.headerText.setText(
                    PlannerUtils.formatSnoozeLabel(context,
                    this.cursor.getString(this.cursor.getColumnIndex("G")),
                    this.cursor.getString(this.cursor.getColumnIndex("summary")),
                    this.cursor.getInt(this.cursor.getColumnIndex("type"))));
            // Rows with a nonzero _st use color index 6 instead of the value in column 0.
            headerViewHolder.headerText.setTextColor(
                    PlannerUtils.getPriorityColor(context, this.cursor.getInt(this.cursor.getColumnIndex("_st")) == 0 ?
                            this.cursor.getInt(0) : 6));

            ViewGroup.LayoutParams layoutParam = viewHolder.itemView.getLayoutParams();

            if (layoutParam instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) layoutParam;
                // Headers span every column of a staggered grid.
                p.setFullSpan(true);
                viewHolder.itemView.setLayoutParams(p);
            }
        } else {
            TaskViewHolder holder = (TaskViewHolder) viewHolder;
            // getItemId moves the cursor to the same position and returns _id. TaskViewHolder's
            // check handler reads this tag as the row id.
            holder.cardView.setTag((int) getItemId(position));

            // TaskViewHolder passes this snooze count to markTaskDone.
            holder.whenText.setTag(this.cursor.getInt(this.cursor.getColumnIndex("_sn_cnt")));

            if (AppSettings.columnCount > 1) { //multi column mode: long texts take the full span
                ViewGroup.LayoutParams layoutParam = viewHolder.itemView.getLayoutParams();

                if (layoutParam instanceof StaggeredGridLayoutManager.LayoutParams) {
                    StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) layoutParam;
                    String summaryText = this.cursor.getString(this.cursor.getColumnIndex("summary"));
                    String description = this.cursor.getString(this.cursor.getColumnIndex("description"));
                    // For example, a summary of 71 characters spans the full width, while a
                    // summary of 70 with a description of 170 stays in one column.
                    boolean fullSpan = (summaryText != null && summaryText.length() > 70) ||
                            (description != null && description.length() > 170);
                    p.setFullSpan(fullSpan);
                    viewHolder.itemView.setLayoutParams(p);
                }
            }

            // The elevation is read once; later cards are set to either this value or half of it.
            if (baseCardElevation == 0f) {
                baseCardElevation = holder.cardView.getCardElevation();
            }

            // In single-list mode every card uses normalColor. Otherwise each card uses the stored
            // list color named by _c_clr.
            int bgColor = !AppSettings.singleList ?
                    PlannerUtils.getStoredCardColor(holder.itemView.getContext(), this.cursor.getString(this.cursor.getColumnIndex("_c_clr")))
                    : normalColor;

            boolean isSelected = isSelected(position);

            // A selected card has half the elevation, and its check box is invisible but still
            // takes up space. Its check frame ignores clicks, the list color moves to listIcon and
            // the card turns selectedColor.
            if (isSelected) {
                holder.cardView.setCardElevation(baseCardElevation / 2f);
                holder.doneCheck.setVisibility(View.INVISIBLE); //so views remain in their places.
                holder.checkFrame.setClickable(false);
                holder.checkFrame.setFocusable(false);

                //Show attention to list color indicator
                if (!AppSettings.singleList) {
                    holder.listIcon.setVisibility(View.VISIBLE);
                    holder.listIcon.setColorFilter(bgColor);
                }

                // This is assigned after listIcon has taken the list color.
                bgColor = selectedColor;
            } else {
                holder.cardView.setCardElevation(baseCardElevation);
                holder.doneCheck.setVisibility(View.VISIBLE);
                holder.checkFrame.setClickable(true);
                holder.checkFrame.setFocusable(true);

                //Hide attention to list color indicator
                holder.listIcon.setVisibility(View.GONE);
            }
            holder.cardView.setCardBackgroundColor(bgColor);

            // A color of 0 leaves the text shadow layers unchanged.
            if (bgColor != 0) { //specifying the chosen color as shadow.
                holder.labelText.setShadowLayer(1f, 0f, 1f, bgColor);
                holder.noteCheck.setShadowLayer(1f, 0f, 1f, bgColor);
            }

            holder.doneCheck.setChecked(this.cursor.getInt(this.cursor.getColumnIndex("_st")) != 0);
            String description = this.cursor.getString(this.cursor.getColumnIndex("description"));
            // A null or blank description counts as none and hides the note container.
            description = (description == null) ? "" : description.trim();
            boolean descriptionAvailable = !description.isEmpty();

            if (descriptionAvailable) {
                holder.noteContainer.setVisibility(View.VISIBLE);
            } else {
                holder.noteContainer.setVisibility(View.GONE);
            }

            // With a filter, the note text is set only when a description exists. Without a filter
            // it is always set, possibly to an empty string.
            if (filterText != null) {
                holder.labelText.setText(PlannerUtils.highlightMatch(this.cursor.getString(this.cursor.getColumnIndex("summary")), filterText));
                if (descriptionAvailable) {
                    holder.noteCheck.setText(PlannerUtils.highlightMatch(description, filterText));
                }
            } else {
                holder.labelText.setText(this.cursor.getString(this.cursor.getColumnIndex("summary")));
                holder.noteCheck.setText(description);
            }

            // The first argument follows the same color index rule as the header: 6 for rows with
            // a nonzero _st.
            PlannerUtils.bindAlarmItem(context, holder, this.cursor.getInt(this.cursor.getColumnIndex("_st")) == 0 ?
                            this.cursor.getInt(0) : 6,
                    this.cursor.getLong(this.cursor.getColumnIndex("_alrm_t")),
                    this.cursor.getInt(this.cursor.getColumnIndex("_is_ntime")) == 1,
                    this.cursor.getInt(this.cursor.getColumnIndex("_alarm")) == 1,
                    this.cursor.getString(this.cursor.getColumnIndex("_rept")),
                    this.cursor.getLong(this.cursor.getColumnIndex("SNZ_TIME")),
                    this.cursor.getInt(this.cursor.getColumnIndex("_sn_pr")),
                    this.cursor.getInt(this.cursor.getColumnIndex("_sn_cnt")),
                    this.cursor.getInt(this.cursor.getColumnIndex("_sn_tacked")));

            int cat = this.cursor.getInt(this.cursor.getColumnIndex("category"));

            // The category label is hidden in single-list mode or when the category is 0.
            if (!AppSettings.singleList && cat != 0) {
                holder.categoryText.setVisibility(View.VISIBLE);
                holder.categoryText.setText(this.cursor.getString(this.cursor.getColumnIndex("cat_name")));
            } else {
                holder.categoryText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns _id as an int, or 0 when there is no cursor or the position is out of range.
        // This call also moves the cursor.
        if (this.cursorValid && this.cursor != null && this.cursor.moveToPosition(position)) {
            return this.cursor.getInt(this.idColumnIndex);
        } else {
            return 0;
        }
    }
}
