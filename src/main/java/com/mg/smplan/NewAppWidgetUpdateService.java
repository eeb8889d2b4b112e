/*
 * Builds the list factory that fills a task widget's rows. Text size, title visibility, dark mode,
 * filter position and row colouring come from intent extras, and each has a default when absent.
 */
package com.mg.smplan;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class NewAppWidgetUpdateService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TaskWidgetFactory(
            this.getApplicationContext(),
            intent.getIntExtra("com.mg.smplan.wid_t_size", 1),
            intent.getBooleanExtra("com.mg.smplan.wid_show_tit", true),
            intent.getBooleanExtra("com.mg.smplan.wid_drk", true),
            intent.getIntExtra("com.mg.smplan.wid_filter", 0),
            intent.getBooleanExtra("com.mg.smplan.wid_row_clr", false));
    }
}
