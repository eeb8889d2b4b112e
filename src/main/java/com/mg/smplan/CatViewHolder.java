/*
 * Binds one category row's views and sends its menu, row-click and drag-handle events to an
 * ItemChangeListener. Every menu and click handler first reads the holder's current adapter
 * position and does nothing when it is NO_POSITION. Integers stored elsewhere as tags on itemView
 * and doneCountText are read back at event time, so they must be set before the user taps. Text
 * sizes come from TextSizes in pixels, already scaled by AppSettings.textScale.
 */
package com.mg.smplan;

import android.app.Activity;
import android.graphics.Paint;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.qb.ad.sdk.R;

/**
 * ViewHolder for a category list item
 */
class CatViewHolder extends RecyclerView.ViewHolder {

    final TextView nameText;
    final TextView descText;
    final TextView doneCountText;
    final ActionMenuView menuView;
    final AppCompatImageView dragHandle;

    CatViewHolder(View itemView, final ItemChangeListener listener) {
        super(itemView);

        // The row's Context is cast to Activity to reach a MenuInflater, so this holder works only
        // inside an Activity. Inflating only into an empty menu keeps the items from being added
        // twice.
        menuView = (ActionMenuView) itemView.findViewById(R.id.cat_menu_view);
        menuView.setPopupTheme(android.R.style.Widget_PopupMenu);
        if (menuView.getMenu().size() == 0) {
            ((Activity) itemView.getContext()).getMenuInflater().inflate(R.menu.cat_item_menu, menuView.getMenu());
        }
        menuView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_edit_cat:
                        // getAdapterPosition gives NO_POSITION while the row is being removed or
                        // re-laid out, so the event is dropped rather than applied to a stale row.
                        int adapterPosition = getAdapterPosition();
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            listener.onEditClicked(adapterPosition);
                        }
                        break;
                    case R.id.action_delete_cat:
                        adapterPosition = getAdapterPosition();
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            // Passes the sum of the two tags, e.g. 3 and 2 give 5, or 3 when
                            // doneCountText has no tag. The itemView tag is unboxed with no null
                            // check, so it must hold an Integer here.
                            listener.onDeleteClicked(adapterPosition, ((int) CatViewHolder.this.itemView.getTag()) + (doneCountText.getTag() == null ? 0 :
                                    ((int) doneCountText.getTag())));
                        }
                        break;
                    case R.id.action_share_cat:
                        adapterPosition = getAdapterPosition();
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            listener.onShareClicked(adapterPosition, nameText.getText().toString(), (int) CatViewHolder.this.itemView.getTag());
                        }
                        break;
                }
                // Returning false reports the menu click as not consumed.
                return false;
            }
        });

        // These fields are assigned after the listener above is built, which works because the
        // listener reads them only when a click happens.
        nameText = (TextView) itemView.findViewById(R.id.cat_name_tv);
        descText = (TextView) itemView.findViewById(R.id.cat_desc_tv);
        doneCountText = (TextView) itemView.findViewById(R.id.cat_done_count_tv);
        // Strike-through is OR'd into the existing paint flags, so the other flags stay set.
        doneCountText.setPaintFlags(doneCountText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        dragHandle = (AppCompatImageView) itemView.findViewById(R.id.drag_iv);

        float nameSize = TextSizes.getLargeTextSize(itemView.getContext().getApplicationContext());
        // Description text is 1.05 times the tiny size, e.g. a tiny size of 20 px gives 21 px.
        float descriptionSize = TextSizes.getTinyTextSize(itemView.getContext().getApplicationContext()) * 1.05f;

        // The unit is PX because TextSizes already returns pixels.
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize);
        descText.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionSize);
        doneCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionSize);


        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int itemPosition = getAdapterPosition();
                if (itemPosition != RecyclerView.NO_POSITION)
                    listener.onItemClicked(itemPosition,
                            (CatViewHolder.this.itemView.getTag() == null ? 0 : ((int) CatViewHolder.this.itemView.getTag())),
                            doneCountText.getTag() != null ? ((int)doneCountText.getTag()) : 0);
            }
        });

        dragHandle.setTag(false);
        dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Dragging starts on the first touch-down, with no long-press needed.
                    case MotionEvent.ACTION_DOWN:
                        listener.onStartDrag(CatViewHolder.this);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Reporting the lift as a click keeps accessibility click handling working
                        // for a view with a custom touch listener.
                        v.performClick();
                        return true;
                }
                // Every other touch action is consumed as well, so the handle never passes touches
                // on.
                return true;
            }
        });
    }
}
