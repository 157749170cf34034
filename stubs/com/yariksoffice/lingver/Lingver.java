package com.yariksoffice.lingver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

/**
 * Stand-in for the Lingver library, which no registry here serves: keeps the app's language for
 * the next start and applies it to the app's resources and to each screen as it is created.
 */
public class Lingver {

    private static final String PREFERENCES_NAME = "lingver";
    private static final String KEY_LANGUAGE = "language";
    private static Lingver instance;

    private final SharedPreferences mPrefs;

    private Lingver(Application application) {
        mPrefs = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored language wins over the given default, which is stored when there is none.
     */
    public static Lingver init(Application application, String language) {
        instance = new Lingver(application);
        if (instance.getLanguage() == null) {
            instance.mPrefs.edit().putString(KEY_LANGUAGE, language).apply();
        }
        apply(application, instance.getLanguage());
        // Only screen creation re-applies the stored language in this stub, unlike the Lingver
        // library, which also registers component callbacks on the application to apply it again
        // after a configuration change.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                apply(activity, instance.getLanguage());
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
        });
        return instance;
    }

    public static Lingver getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Lingver should be initialized first");
        }
        return instance;
    }

    public String getLanguage() {
        return mPrefs.getString(KEY_LANGUAGE, null);
    }

    public void setLocale(Context context, String language) {
        mPrefs.edit().putString(KEY_LANGUAGE, language).apply();
        apply(context, language);
        apply(context.getApplicationContext(), language);
    }

    @SuppressWarnings("deprecation")
    private static void apply(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
