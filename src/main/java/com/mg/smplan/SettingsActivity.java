package com.mg.smplan;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.qb.ad.sdk.R;

/**
 * The settings screen. PlannerUtils.openSettings starts it with MainPreferenceFragment and no
 * headers.
 */
public class SettingsActivity extends DelegatePreferenceActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return MainPreferenceFragment.class.getName().equals(fragmentName);
    }

    public static class MainPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        /**
         * Reloads every setting (which also applies night mode), applies the language, and posts
         * or removes the status-bar summary with its refresh alarm.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Context context = getActivity().getApplicationContext();
            new AppPreferences(context).loadSettings();
            SmPlanApp.getInstance().applyLocale();
            if (AppSettings.statusBarEnabled) {
                SmPlanApp.getInstance().refreshStatusBar(false);
            } else {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(7701);
                new MyStatusBarNotifReceiver().cancelAlarm(context);
            }
        }
    }
}
