/*
 * Sets the locale stored in preferences on the application's resources in onCreate, and again on
 * each activity's resources as it is created. Reading the preference every time means a language
 * saved later reaches every activity created afterwards. The other lifecycle callbacks do nothing.
 */
package com.taltevik.sale;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

/**
 * Applies the language that SettingsActivity stores (CommonPrefs "Language": "zh_CN" by default,
 * or "en") to the app and to every screen as it is created.
 */
public class SaleApplication extends Application implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onCreate() {
        super.onCreate();
        applyLanguage(getResources());
        registerActivityLifecycleCallbacks(this);
    }

    private void applyLanguage(Resources resources) {
        // Only exactly "en" selects English; any other value, such as "en_US", falls back to
        // Simplified Chinese.
        String language = getSharedPreferences("CommonPrefs", MODE_PRIVATE).getString("Language", "zh_CN");
        Locale locale = language.equals("en") ? Locale.ENGLISH : Locale.SIMPLIFIED_CHINESE;
        Locale.setDefault(locale);
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Called from within the activity's super.onCreate, before the subclass inflates its
        // layout, so its strings resolve in the chosen locale.
        applyLanguage(activity.getResources());
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
