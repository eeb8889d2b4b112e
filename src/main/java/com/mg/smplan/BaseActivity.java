/*
 * Base activity that attaches the context returned by LocaleHelper.wrap instead of the raw one.
 */
package com.mg.smplan;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity

    {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }
}
