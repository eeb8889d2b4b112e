/*
 * Holds the views of one task card and wires its touch handlers to the adapter's listener and to
 * TaskAlarms. When the adapter binds a card, it puts the row id in the cardView tag and the snooze
 * count in the whenText tag, and the check-frame handler unboxes both tags. A tag of "1" on
 * expandIcon marks a note toggle that came from the icon, so the note expands or collapses without
 * asking the listener. Any other note toggle goes to listener.onItemClicked first, and the note
 * changes state only if that call returns false.
 */
package com.mg.smplan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qb.ad.sdk.R;

class TaskViewHolder extends RecyclerView.ViewHolder {
    
    final CardView cardView;
    final CheckBox doneCheck;
    final ImageView repeatIcon;
    final ImageView notifIcon;
    final LinearLayout notifContainer;
    final TextView whenText;
    final TextView relativeDateText;
    final View categoryColorView;
    final TextView categoryText;
    final TextView labelText;
    final CheckBox noteCheck;
    final LinearLayout noteContainer;
    final ImageView listIcon;
    final TextView nextSnoozeText;
    private final ImageView expandIcon;
    final ViewGroup checkFrame;

    TaskViewHolder(final Context context, final View view, final TaskCursorAdapter.OnItemActionListener listener) {
        super(view);

        // The top padding is multiplied by the column count, so 8 px with 2 columns becomes 16 px.
        // Start and end padding are used on API 17 and later, and left and right padding before
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.setPadding(view.getPaddingStart(), view.getPaddingTop() * AppSettings.columnCount,
                    view.getPaddingEnd(), view.getPaddingBottom());
        } else {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() * AppSettings.columnCount,
                    view.getPaddingRight(), view.getPaddingBottom());
        }

        cardView = (CardView) view.findViewById(R.id.row_card_view);
        doneCheck = (CheckBox) view.findViewById(R.id.done_check);
        repeatIcon = (ImageView) view.findViewById(R.id.rep_chk);
        notifIcon = (ImageView) view.findViewById(R.id.notif_chk);
        // notifContainer and noteContainer are the direct parents, so the layout must keep both as
        // LinearLayouts for these casts.
        notifContainer = (LinearLayout) notifIcon.getParent();
        whenText = (TextView) view.findViewById(R.id.tv_when);
        relativeDateText = (TextView) view.findViewById(R.id.relv_date_tv);
        categoryColorView = view.findViewById(R.id.v_cat);
        categoryText = (TextView) view.findViewById(R.id.task_cat_tv);
        labelText = (TextView) view.findViewById(R.id.label);
        noteCheck = (CheckBox) view.findViewById(R.id.note_tv);
        noteContainer = (LinearLayout) noteCheck.getParent();
        expandIcon = (ImageView) view.findViewById(R.id.expand_img);

        expandIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == expandIcon.getId()) {
                    // Marks the toggle as coming from the icon; the change handler clears the mark
                    // again.
                    expandIcon.setTag("1");
                    noteCheck.setChecked(!noteCheck.isChecked());
                }
            }
        });
        noteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                int position = TaskViewHolder.this.getAdapterPosition();

                //if not selection clicked.
                if (expandIcon.getTag() != null || !listener.onItemClicked(position, false)) {

                    expandIcon.setTag(null);

                    if (isChecked) {
                        expandIcon.setImageResource(R.drawable.ic_expand_less);
                        // 200 lines effectively shows the whole note, and the collapsed state
                        // shows one line.
                        noteCheck.setMaxLines(200);
                    } else {
                        expandIcon.setImageResource(R.drawable.ic_expand_more);
                        noteCheck.setMaxLines(1);
                    }
                }
            }
        });
        listIcon = (ImageView) view.findViewById(R.id.list_img);
        nextSnoozeText = (TextView) view.findViewById(R.id.next_snz_tv);

        checkFrame = (ViewGroup) view.findViewById(R.id.check_frm);

        //set desired text sizes
        float mediumTextSize = TextSizes.getMediumTextSize(context.getApplicationContext());
        // The field called small takes the tiny text size.
        float smallTextSize = TextSizes.getTinyTextSize(context.getApplicationContext());

        labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize);
        // The note is set to 95% of the medium size.
        noteCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumTextSize * 0.95f);
        relativeDateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        categoryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        whenText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        nextSnoozeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);

        PlannerUtils.setStartDrawable(nextSnoozeText, R.drawable.ic_snooze_small);

        //general listener for checkbox
        checkFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check is toggled first, and the branch below acts on its new state.
                doneCheck.setChecked(!doneCheck.isChecked());

                if (doneCheck.isChecked()) {
                    // A card with both the notification and the repeat icon visible is refreshed
                    // and not reported as completed. Otherwise the task is marked done with its
                    // snooze count and reported through onItemCompleted.
                    if (notifContainer.getVisibility() == View.VISIBLE
                            && repeatIcon.getVisibility() == View.VISIBLE) {
                        TaskAlarms.refreshTask(context, (Integer) cardView.getTag());
                    } else {
                        TaskAlarms.markTaskDone(context, (Integer) cardView.getTag(), (Integer) whenText.getTag());

                        listener.onItemCompleted((Integer) cardView.getTag());
                    }
                } else {
                    // Unchecking marks the task undone and shows a toast.
                    TaskAlarms.markTaskUndone(context, (Integer) cardView.getTag());
                    PlannerUtils.showToast(context, R.string.task_undone, R.drawable.ic_check_box_outline_blank_black_24dp, 0);
                }
            }
        });
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = TaskViewHolder.this.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // This listener is set only on cardView, so isCard is true here.
                    listener.onItemClicked(position, (view instanceof CardView));
                }
            }
        });

        // One handler serves both the card and the note. It returns false, so the long press is
        // not consumed, when the holder is unbound or the listener declines.
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int position = TaskViewHolder.this.getAdapterPosition();
                return position != RecyclerView.NO_POSITION && listener.onItemLongPressed(position);
            }
        };

        cardView.setOnLongClickListener(longClickListener);
        noteCheck.setOnLongClickListener(longClickListener);
    }
}
