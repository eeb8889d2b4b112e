/*
 * Supplies the rows of a home-screen collection widget from the content provider. onDataSetChanged
 * empties the shared items list and refills it through loadItems, and getCount, getViewAt and
 * getItemId read from that list. A row with a negative id is drawn as a header, a positive id as a
 * task with time text and a click fill-in intent, and id 0 as the "+N" overflow line. Theme,
 * filter, row colouring and the three pixel text sizes are fixed for the factory's lifetime.
 */
package com.mg.smplan;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.mg.smplan.model.WidgetRow;
import com.qb.ad.sdk.R;

import java.util.ArrayList;
import java.util.List;

class TaskWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Filled only by loadItems, which appends and does not clear, so callers must empty the list
     * first.
     */
    private final List<WidgetRow> items = new ArrayList<>();

    /**
     * Index 0 sizes header rows, index 1 task headings and index 2 the time line.
     */
    private final int[] textSizes;

    private final Context context;
    private boolean darkTheme;
    private int filterId;
    private boolean colorRows;
    private boolean showTitles;

    TaskWidgetFactory(Context ctx, int textSizeIndex, boolean showTitles, boolean darkTheme, int filterId, boolean colorRows) {
        context = ctx;
        this.darkTheme = darkTheme;
        this.filterId = filterId;
        this.colorRows = colorRows;
        this.textSizes = NewAppWidgetConfigureActivity.textSizesFor(ctx, textSizeIndex);
        this.showTitles = showTitles;
    }

    private void loadItems() {
        Cursor cursor = null;
        try {
            // With no filter, showTitles picks positionUri(0) and otherwise positionUri(77). A
            // nonzero filterId is used as given.
            if (filterId == 0) {
                cursor = showTitles ? context.getContentResolver().query(AppContProvider.positionUri(0), null,
                        null, null, null) :
                        context.getContentResolver().query(AppContProvider.positionUri(77), null, null, null, null);
            } else {
                cursor = context.getContentResolver().query(AppContProvider.positionUri(filterId), null,
                        null, null, null);
            }
            if (cursor != null && cursor.moveToFirst()) {
                // Counts down the cursor rows read, capping them at 40. Skipped header rows still
                // use up one of the 40.
                int i = 40;
                while (!cursor.isAfterLast() && i != 0) {
                    String hCount = cursor.getInt(cursor.getColumnIndex("H_COUNT")) + "";
                    if (cursor.getInt(1) < 0 && (TextUtils.isEmpty(hCount) || TextUtils.equals(hCount, "0")))
                        hCount = "0";
                    // A row whose column 1 is negative is a header, and it is kept only while its
                    // H_COUNT is above zero. Rows with a nonnegative column 1 are always added.
                    if (!(cursor.getInt(1) < 0 && Integer.valueOf(hCount) <= 0)) {
                        // Headers get their label from formatSnoozeLabel, while tasks show their
                        // summary with newlines replaced.
                        items.add(new WidgetRow(cursor.getInt(1), cursor.getInt(1) < 0 ? PlannerUtils.formatSnoozeLabel(context,
                                cursor.getString(cursor.getColumnIndex("G")),
                                cursor.getString(cursor.getColumnIndex("summary")),
                                cursor.getInt(cursor.getColumnIndex("type"))) :
                                PlannerUtils.replaceNewlines(cursor.getString(cursor.getColumnIndex("summary"))),
                                cursor.getLong(cursor.getColumnIndex("_alrm_t")),
                                cursor.getInt(cursor.getColumnIndex("_is_ntime")) == 1,
                                cursor.getString(cursor.getColumnIndex("_c_clr"))));
                    }
                    i--;
                    cursor.moveToNext();
                }
                // Counts every cursor row past the first 40. For example, 45 rows add a "+5 tasks"
                // row with id 0 and time 0, which getViewAt shows with no time line and no click
                // intent.
                if (cursor.getCount() - 40 > 0)
                    items.add(new WidgetRow(0, "+" + (cursor.getCount() - 40) + " " +
                            context.getString(R.string.tasks), 0, true, "#fefefe"));
            }
        } finally {
            // Closing in finally releases the cursor even when a column read throws.
            if (cursor != null) cursor.close();
        }
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        if (items != null && items.size() > 0) items.clear();

        // Clearing the caller's identity runs the provider query as this app instead of the widget
        // host process.
        final long identityToken = Binder.clearCallingIdentity();

        loadItems();

        Binder.restoreCallingIdentity(identityToken);
    }

    @Override
    public void onDestroy() {
        items.clear();
    }


    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public RemoteViews getViewAt(int position) {
        try {
            // Header layouts, like task layouts, are chosen in a dark or light variant by
            // darkTheme.
            if (items.get(position).id < 0) {
                RemoteViews header = new RemoteViews(context.getPackageName(),
                        darkTheme ? R.layout.widget_item_header : R.layout.widget_item_header_w);
                header.setTextViewText(R.id.tv_header_row, items.get(position).text);
                // The size-with-unit call needs API 16. Older releases call
                // TextView.setTextSize(float) by reflection.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    header.setTextViewTextSize(R.id.tv_header_row, TypedValue.COMPLEX_UNIT_PX, textSizes[0]);
                else
                    header.setFloat(R.id.tv_header_row, "setTextSize", textSizes[0]);
                return header;
            }

            RemoteViews remoteView = new RemoteViews(context.getPackageName(),
                    darkTheme ? R.layout.widget_item : R.layout.widget_item_w);
            // An alpha of 125 out of 255 makes the card colour about half transparent.
            if (colorRows)
                remoteView.setInt(R.id.widget_row, "setBackgroundColor",
                        ColorUtils.setAlphaComponent(PlannerUtils.getCardColor(context, darkTheme,
                        items.get(position).color), 125));

            remoteView.setTextViewText(R.id.heading, items.get(position).text);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                remoteView.setTextViewTextSize(R.id.heading, TypedValue.COMPLEX_UNIT_PX, textSizes[1]);
                remoteView.setTextViewTextSize(R.id.content, TypedValue.COMPLEX_UNIT_PX, textSizes[2]);
            } else {
                remoteView.setFloat(R.id.heading, "setTextSize", textSizes[1]);
                remoteView.setFloat(R.id.content, "setTextSize", textSizes[2]);
            }

            // The time line shows only for real task rows that have an alarm time. The overflow
            // row and tasks with time 0 hide it with GONE.
            if (items.get(position).id != 0 && items.get(position).time != 0) {
                remoteView.setViewVisibility(R.id.content, View.VISIBLE);
                remoteView.setTextViewText(R.id.content, TaskAlarms.formatAlarmDateTime(context,
                        items.get(position).time,
                        items.get(position).allDay, false, false));
                // Past times are drawn red and future times blue, each with a shade for the dark
                // theme and one for the light theme.
                remoteView.setTextColor(R.id.content, Color.parseColor(items.get(position).time < System.currentTimeMillis() ?
                        (darkTheme ? "#ff4444" : "#cc0000") :
                        (darkTheme ? "#33b5e5" : "#0091ea")));
            } else remoteView.setViewVisibility(R.id.content, View.GONE);

            if (items.get(position).id != 0) {
                // Only the extra is set here; it is merged into the pending-intent template of the
                // widget's collection view.
                Intent fillInIntent = new Intent().putExtra("com.mg.smplan.EXTRA_ITEM", items.get(position).id);
                remoteView.setOnClickFillInIntent(R.id.widget_row, fillInIntent);
            }

            return remoteView;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts are used per factory, a header and a task row, because the theme is fixed at
        // construction.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        try {
            // Ids come from cursor column 1, so header rows have negative ids and the overflow row
            // has 0.
            return items.get(position).id;
        } catch (Exception ignored) {
        }
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
