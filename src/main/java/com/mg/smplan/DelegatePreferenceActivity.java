package com.mg.smplan;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.a;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Forwards content-view, menu, title and lifecycle calls to a delegate from g.a(this, null).
 */
public abstract class DelegatePreferenceActivity extends PreferenceActivity {
    private android.support.v7.app.g delegate;

    /**
     * Created on first use, so any overridden callback may be the first caller.
     */
    private android.support.v7.app.g getDelegate() {
        if (this.delegate == null) {
            this.delegate = android.support.v7.app.g.a(this, null);
        }
        return this.delegate;
    }

    public a getSupportActionBar() {
        return getDelegate().a();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().b(view, layoutParams);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().f();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getDelegate().a(configuration);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Both delegate calls run before super.onCreate. Keep that order when adding steps.
        getDelegate().i();
        getDelegate().a(bundle);
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        // Here and in onStop, super runs first and the delegate after.
        super.onDestroy();
        getDelegate().g();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        getDelegate().b(bundle);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().e();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().d();
    }

    @Override
    protected void onTitleChanged(CharSequence charSequence, int i) {
        super.onTitleChanged(charSequence, i);
        getDelegate().a(charSequence);
    }

    /**
     * The setContentView overrides do not call super. Layouts reach the window only through the
     * delegate.
     */
    @Override
    public void setContentView(int i) {
        getDelegate().b(i);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        getDelegate().a(view, layoutParams);
    }
}
