/*
 * Builds and refreshes the home-screen widget: each instance's stored configuration becomes extras
 * on the intent for NewAppWidgetUpdateService, which feeds the list, and also shapes a header with
 * theme, title, day label and text sizes. onUpdate rebuilds every given instance and onDeleted
 * removes the stored configuration. onReceive handles two custom actions: the list's click
 * template sends WID_ITM_CLK_ACT back here to open the task whose id is in WID_ITM_EXTRA, and
 * WID_MYUPDATE_ACT tells every instance's list that its data changed.
 */
package com.mg.smplan;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.qb.ad.sdk.R;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

public class NewAppWidget extends AppWidgetProvider {

    private RemoteViews buildWidget(Context context, int appWidgetId) {
        Intent svcIntent = new Intent(context, NewAppWidgetUpdateService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        //read parms; values not read before a failure keep their defaults
        String[] sPref = NewAppWidgetConfigureActivity.loadWidgetConfigParts(context, appWidgetId);
        int alpha = Integer.valueOf(sPref[0]);
        int textSize = 1;
        boolean darkTheme = true;
        int ilIndex = 0;
        boolean colorRows = false;
        try {
            // Time of this build, sent to the service with the other options.
            svcIntent.putExtra(WID_UPD_BRD, System.currentTimeMillis());
            textSize = Integer.valueOf(sPref[1]);
            svcIntent.putExtra(WID_T_SIZE_BRD, textSize);
            boolean showTit = Boolean.valueOf(sPref[2]);
            svcIntent.putExtra(WID_SHOW_TIT_BRD, showTit);
            darkTheme = Boolean.valueOf(sPref[3]);
            svcIntent.putExtra(WID_DRK_BRD, darkTheme);
            ilIndex = Integer.valueOf(sPref[4]);
            svcIntent.putExtra(WID_FILTER_BRD, ilIndex);
            colorRows = Boolean.valueOf(sPref[5]);
            svcIntent.putExtra(WID_ROW_CLR_BRD, colorRows);
        } catch (Exception e) {
            // If parsing fails, the text size extra is reset to 1; extras put before the failure
            // stay on the intent.
            svcIntent.putExtra(WID_T_SIZE_BRD, 1);
        }
        // A random part plus the widget id goes into the intent's data; id 12 and a random value
        // of 0.5 give 512 and data "content:512". Data takes part in intent equality and extras do
        // not, so each build's intent compares unequal to earlier ones.
        int rcode = (int) (Math.random() * 1000) + appWidgetId;
        Uri data = Uri.fromParts(ContentResolver.SCHEME_CONTENT, String.valueOf(rcode), null);
        svcIntent.setData(data);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        views.setRemoteAdapter(appWidgetId, R.id.listViewWidget, svcIntent);
        views.setEmptyView(R.id.listViewWidget, R.id.widget_empty_view);
        // With filter index 0 the layout's own empty text is kept; any other index shows the
        // no-task text followed by that filter's day label.
        if (ilIndex != 0) {
            views.setTextViewText(R.id.widget_empty_view, context.getString(R.string.no_task) + " " + TodoQueries.getDayLabel(context, ilIndex));
        }
        Intent clickIntent = new Intent(context, NewAppWidget.class);
        clickIntent.setAction(WID_ITM_CLK_ACT);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Every instance shares request code 15000, so FLAG_UPDATE_CURRENT replaces the widget id
        // extra with the one from the latest build.
        PendingIntent clickPI = PendingIntent.getBroadcast(context, 15000, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.listViewWidget, clickPI);
        // create header view
        RemoteViews headerV = buildHeader(context, darkTheme, ilIndex, textSize, colorRows);
        // replace
        views.removeAllViews(R.id.widget_header_container);
        // Added after the container was cleared, so each build leaves exactly one header.
        views.addView(R.id.widget_header_container, headerV);
        if (darkTheme) {
            views.setViewVisibility(R.id.header_sep, View.VISIBLE);
            views.setViewVisibility(R.id.header_sep_w, View.GONE);
            // The stored alpha becomes the background's alpha over black, or over white in the
            // light theme; setAlphaComponent accepts 0 to 255.
            views.setInt(R.id.widget_main_view, "setBackgroundColor", ColorUtils.setAlphaComponent(Color.BLACK, alpha));
        } else {
            views.setViewVisibility(R.id.header_sep, View.GONE);
            views.setViewVisibility(R.id.header_sep_w, View.VISIBLE);
            views.setInt(R.id.widget_main_view, "setBackgroundColor", ColorUtils.setAlphaComponent(Color.WHITE, alpha));
        }
        return views;
    }

    /**
     * Picks the dark or light bar layout, tints the bar only when rows are colored, and wires the
     * add button to NewTaskActivity and the title area to MainActivity.
     */
    private RemoteViews buildHeader(Context context, boolean darkTheme, int ilIndex, int sizeIndex, boolean colorRows) {
        RemoteViews headerV = new RemoteViews(context.getPackageName(), darkTheme ? R.layout.widget_bar : R.layout.widget_bar_w);
        // if row colored then update bar
        if (colorRows) {
            int selColor = NewAppWidgetConfigureActivity.resolveSampleColor(context, darkTheme, ilIndex);
            headerV.setInt(R.id.wid_bar_view, "setBackgroundColor", selColor);
        }
        // Create an Intent to launch NewTaskActivity
        Intent newTaskIntent = new Intent(context, NewTaskActivity.class);
        newTaskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both header pending intents use request code 0 but target different activities, so they
        // stay separate.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newTaskIntent, 0);
        // get app property
        String appName = context.getString(R.string.my_app_name);
        String subHeaderStr = TodoQueries.getDayLabel(context, ilIndex);
        // set texts
        headerV.setTextViewText(R.id.widget_header_tv, appName);
        headerV.setTextViewText(R.id.widget_sub_header_tv, subHeaderStr);
        // click add
        headerV.setOnClickPendingIntent(R.id.imgWidgetAddTask, pendingIntent);
        // Only the first entry of the size array is used: header 1.2 times it and sub-header 0.8
        // times, e.g. 30 gives 36 and 24 pixels.
        int[] szs = NewAppWidgetConfigureActivity.textSizesFor(context, sizeIndex);
        // header and subHeader sizes
        float subHTextSize = 0.8F * szs[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            headerV.setTextViewTextSize(R.id.widget_header_tv, COMPLEX_UNIT_PX, 1.2F * szs[0]);
            headerV.setTextViewTextSize(R.id.widget_sub_header_tv, COMPLEX_UNIT_PX, subHTextSize);
        } else {
            // Before Jelly Bean there is no setTextViewTextSize, so TextView.setTextSize is called
            // by name with the same numbers, which it reads as sp rather than pixels.
            headerV.setFloat(R.id.widget_header_tv, "setTextSize", 1.2F * szs[0]);
            headerV.setFloat(R.id.widget_sub_header_tv, "setTextSize", subHTextSize);
        }
        Intent mainActivityIntent = new Intent(context, MainActivity.class);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent barActivityPIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, 0);
        // click title box
        headerV.setOnClickPendingIntent(R.id.wid_bar_title_frm, barActivityPIntent);
        return headerV;
    }


    // this is our own action (since we defined receiver)
    public final static String WID_ITM_CLK_ACT = "com.mg.smplan.WD_ITM_CLK";
    /**
     * Custom broadcast actions and extra keys; the keys ending in _BRD carry the widget options to
     * the update service.
     */
    public final static String WID_MYUPDATE_ACT = "com.mg.smplan.MY_APPWIDGET_UPD";
    public final static String WID_UPD_BRD = "com.mg.smplan.wid_upd";
    public final static String WID_T_SIZE_BRD = "com.mg.smplan.wid_t_size";
    public final static String WID_SHOW_TIT_BRD = "com.mg.smplan.wid_show_tit";
    public final static String WID_DRK_BRD = "com.mg.smplan.wid_drk";
    public final static String WID_FILTER_BRD = "com.mg.smplan.wid_filter";
    public final static String WID_ROW_CLR_BRD = "com.mg.smplan.wid_row_clr";
    public static final String WID_ITM_EXTRA = "com.mg.smplan.EXTRA_ITEM";
    public static final String WID_TASK_EXTRA = "com.mg.smplan.TASK_URI";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        //when app widget is placed
        if (appWidgetIds != null) {
            for (int appWidgetId : appWidgetIds) {
                // updating each app widget
                appWidgetManager.updateAppWidget(appWidgetId, buildWidget(context, appWidgetId));
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        //delete the app widget`s preferences
        for (int wi : appWidgetIds) {
            // Drops the saved options of each removed instance.
            NewAppWidgetConfigureActivity.removeWidgetConfig(context, wi);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), WID_ITM_CLK_ACT)) {
            //handle intent here
            int _id = intent.getIntExtra(WID_ITM_EXTRA, 0);
            // Opens NewTaskActivity with the task uri BASE_URI/<id>; with no id extra this becomes
            // BASE_URI/0. NEW_TASK is needed because a receiver's context is not an activity.
            context.startActivity(new Intent(context, NewTaskActivity.class).putExtra(WID_TASK_EXTRA, Uri.withAppendedPath(AppContProvider.BASE_URI, "" + _id))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (TextUtils.equals(intent.getAction(), WID_MYUPDATE_ACT)) {
            // Marks the list data of every placed instance as changed so the lists reload without
            // rebuilding the views; with no instances nothing happens.
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, NewAppWidget.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            if (ids != null && ids.length > 0) {
                mgr.notifyAppWidgetViewDataChanged(ids, R.id.listViewWidget);
            }
        }
        // Always passed on, so the standard widget broadcasts still reach onUpdate and onDeleted.
        super.onReceive(context, intent);
    }
}
