/*
 * Binds category rows from a cursor to a RecyclerView in one of two modes. With a menu listener
 * every row uses the list-management card layout (CatViewHolder); without one, rows whose third
 * column is negative become headers (CatListViewHolder) and the rest become selectable rows
 * (CatRowHolder), whose selected look is decided through CatSelectionController. swapCursor
 * replaces the data and closes the cursor it replaced.
 */
package com.mg.smplan;

import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qb.ad.sdk.R;

import java.util.Locale;

class CatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Cursor cursor;
	/**
	 * False whenever the current cursor is null; getItemCount then reports 0, so no binding is
	 * attempted.
	 */
	private boolean dataValid;
	private final CatSelectionController selectionController;
	private final ListCallback headerListener;
	private final ItemChangeListener menuListener;
	/**
	 * Fixed at construction: true makes onCreateViewHolder return CatViewHolder for every view
	 * type, including header rows.
	 */
	private final boolean showMenu;

	CatAdapter(Cursor cursor, CatSelectionController selectionController,
			ListCallback headerListener, ItemChangeListener menuListener) {
		boolean cursorPresent = cursor != null;
		this.cursor = cursor;
		this.dataValid = cursorPresent;
		this.selectionController = selectionController;
		this.headerListener = headerListener;
		this.menuListener = menuListener;
		this.showMenu = menuListener != null;
	}

	/**
	 * Returns null when the same cursor is passed again, so swapCursor does not close the cursor
	 * still in use; otherwise returns the previous cursor, possibly null, for the caller to close.
	 */
	private Cursor replaceCursor(Cursor newCursor) {
		if (cursor != null && cursor.equals(newCursor)) {
			return null;
		}
		final Cursor oldCursor = cursor;
		cursor = newCursor;
		if (newCursor != null) {
			dataValid = true;
			notifyDataSetChanged();
			return oldCursor;
		}
		dataValid = false;
		notifyDataSetChanged();
		return oldCursor;
	}

	// item count
	@Override
	public int getItemCount() {
		if (dataValid && cursor != null) {
			return cursor.getCount();
		} else {
			return 0;
		}
	}

	// view type: 0 for header rows, 1 for list rows
	@Override
	public int getItemViewType(int position) {
		if (dataValid) {
			if (cursor.moveToPosition(position)) {
				if(cursor.getInt(2)<0)
					return 0;
				else
					return 1;
			}
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}
		throw new IllegalStateException("this should only be called when the cursor is valid");
	}

	// creates the view holder for the given view type
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The menu-mode check comes before the view-type check, so in menu mode header positions
		// also get a CatViewHolder.
		if (showMenu) {
			return new CatViewHolder(LayoutInflater.from(parent.getContext()).
					inflate(R.layout.cat_list_row, parent, false), menuListener);
		}else if (viewType != 0) {
			View v = LayoutInflater.from(parent.getContext()).
					inflate(AppSettings.isCatListVertical ? R.layout.cat_row:
							R.layout.cat_row_horz, parent, false);
			return new CatRowHolder(v, selectionController);
		} else {
			View v = LayoutInflater.from(parent.getContext()).
					inflate(AppSettings.isCatListVertical ? R.layout.cat_header_row :
							R.layout.cat_header_horz_row, parent, false);
			return new CatListViewHolder(v,headerListener);
		}
	}

	// stable item id from the "_id" column
	@Override
	public long getItemId(int position) {
		// Ids come from the _id column; with setHasStableIds(true) on the adapter they identify
		// rows across cursor swaps, and 0 is returned when the position cannot be read.
		if (dataValid && cursor != null && cursor.moveToPosition(position)) {
			return cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
		} else {
			return 0;
		}
	}

	/**
	 * Closes the cursor that was replaced, so callers must not use it after passing in a new one.
	 */
	public void swapCursor(Cursor cursor) {
		Cursor oldCursor = replaceCursor(cursor);
		if (oldCursor != null) {
			oldCursor.close();
		}
	}

	/**
	 * Moves the row on screen only. The new order is written by the drag callback in clearView.
	 */
	void swapItems(int fromPosition, int toPosition) {
		notifyItemMoved(fromPosition, toPosition);
	}

	// binds the cursor row at the given position
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int id;
		if(!dataValid)
			return;
		if(cursor == null)
			return;
		// Besides skipping headers, this call moves the cursor to the position, and every read
		// below depends on it; removing it would bind data from whatever row the cursor last
		// pointed at.
		if(getItemViewType(position)==0)
			return;
		if (holder instanceof CatViewHolder) {
			CatViewHolder catViewHolder = (CatViewHolder) holder;
			((CardView) catViewHolder.itemView).setCardBackgroundColor(
					PlannerUtils.getStoredCardColor(catViewHolder.itemView.getContext(), cursor.getString(cursor.getColumnIndex("_c_clr"))));
			// The item view tag carries tasks_count and doneCountText's tag carries cnt_dn, so
			// other code can read the counts from the views.
			catViewHolder.itemView.setTag(cursor.getInt(cursor.getColumnIndex("tasks_count")));
			catViewHolder.descText.setText(PlannerUtils.
					capitalize(
							cursor.getInt(cursor.getColumnIndex("tasks_count"))==0 ?
							catViewHolder.itemView.getContext().getString(R.string.no_task) :
							catViewHolder.itemView.getContext().getString(R.string.tasks)
							+ " : " + cursor.getInt(cursor.getColumnIndex("tasks_count"))));
			catViewHolder.doneCountText.setTag(cursor.getInt(cursor.getColumnIndex("cnt_dn")));
			catViewHolder.doneCountText.setVisibility(cursor.getInt(cursor.getColumnIndex("cnt_dn"))>0 ? View.VISIBLE : View.INVISIBLE);
			catViewHolder.doneCountText.setText(PlannerUtils.
					capitalize(String.format(Locale.getDefault(),"%s : %d",
							catViewHolder.itemView.getContext().getString(R.string._5), cursor.getInt(cursor.getColumnIndex("cnt_dn")))));
			catViewHolder.descText.setTextColor(
					ContextCompat.getColor(catViewHolder.itemView.getContext(),
							cursor.getInt(cursor.getColumnIndex("tasks_count"))
									== 0 ? R.color.colorSecondaryText : R.color.colorAccent));
			id=cursor.getInt(cursor.getColumnIndex("_id"));
			// Id -2 is labelled as all lists and id 0 as the default list, which also hides menu
			// item 1 and disables the drag handle; any other id shows its _n name with an active
			// handle.
			switch(id) {
				case -2:
					catViewHolder.nameText.setText(holder.itemView.getContext().getString(R.string.name_all_lists));
					break;
				default:
					if(id!=0) {
						catViewHolder.dragHandle.setVisibility(View.VISIBLE);
						catViewHolder.dragHandle.setFocusable(true);
						catViewHolder.dragHandle.setClickable(true);
						catViewHolder.nameText.setText(cursor.getString(cursor.getColumnIndex("_n")));
					}else {
						catViewHolder.nameText.setText(holder.itemView.getContext().getString(R.string.name_default_list));
						catViewHolder.menuView.getMenu().getItem(1).setVisible(false);
						catViewHolder.dragHandle.setVisibility(View.INVISIBLE);
						catViewHolder.dragHandle.setFocusable(false);
						catViewHolder.dragHandle.setClickable(false);
					}
					break;
			}
			// Holders are recycled, so menu item 1, hidden when a holder showed the default list,
			// is turned back on for every other id.
			if(id != 0)
				catViewHolder.menuView.getMenu().getItem(1).setVisible(true);
		} else {
			CatRowHolder catRowHolder = (CatRowHolder) holder;
			int count = cursor.getInt(cursor.getColumnIndex("tasks_count"));
			catRowHolder.countView.setText(String.valueOf(count));
			id=cursor.getInt(cursor.getColumnIndex("_id"));
			switch(id) {
				case -2:
					catRowHolder.nameView.setText(holder.itemView.getContext().getString(R.string.name_all_lists));
					break;
				default:
					if(id!=0)
						catRowHolder.nameView.setText(cursor.getString(cursor.getColumnIndex("_n")));
					else
						catRowHolder.nameView.setText(holder.itemView.getContext().getString(R.string.name_default_list));
					break;
			}
			// The tag keeps the row's stored color string, which CatFragment reads when restyling
			// the row as unselected.
			catRowHolder.itemView.setTag(cursor.getString(cursor.getColumnIndex("_c_clr")));
			// The third argument is true only for the currently selected id, telling the
			// controller to apply the selected look; false restores the normal look.
			if (selectionController.getSelectedCatId() == id)
				selectionController.onCatSelected(catRowHolder,false,true);
			else
				selectionController.onCatSelected(catRowHolder,false,false);
		}
	}
}
