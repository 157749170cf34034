package com.caldetra;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;

import backend.BackendStub;

/**
 * The host's part of the app's start under Robolectric, done as Android does it before
 * Caldetra.onCreate: the VM names itself as Android's, the content providers that the manifest
 * declares are started, and the app is pointed at the backend stand-in on this machine, for its
 * API and its beach maps' pictures (started here unless the setting caldetra.api.url already names
 * a backend).
 */
public class HostCaldetra extends Caldetra {

    public static BackendStub backend;

    @Override
    public void onCreate() {
        // Android's VM name: Retrofit answers on the main thread by it, as on a device.
        System.setProperty("java.vm.name", "Dalvik");
        // Each Robolectric sandbox (one per graphics mode, say) loads the app's classes anew, as a
        // new process: it gets its own stand-in, unless the setting named a backend beforehand.
        if (backend == null && (System.getProperty("caldetra.api.url") == null || Boolean.getBoolean("caldetra.stub"))) {
            try {
                backend = BackendStub.start(0);
            } catch (Exception e) {
                throw new IllegalStateException("The backend stand-in did not start", e);
            }
            System.setProperty("caldetra.stub", "true");
            // Set before super.onCreate runs, so the app starts with these URLs.
            System.setProperty("caldetra.api.url", backend.apiUrl());
            System.setProperty("caldetra.images.url", backend.imagesUrl());
        }
        // Providers start before super.onCreate, as on Android, where they run before
        // Application.onCreate.
        startProviders();
        super.onCreate();
    }

    private void startProviders() {
        // Each Robolectric application is a new process start, which knows no earlier FirebaseApp.
        FirebaseApp.clearInstancesForTest();
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers) {
                // Each provider needs a public no-argument constructor. Any failure aborts the
                // start.
                ContentProvider provider = (ContentProvider) Class.forName(info.name).newInstance();
                // attachInfo also calls the provider's onCreate.
                provider.attachInfo(this, info);
            }
        } catch (Exception e) {
            throw new IllegalStateException("A provider of the manifest did not start", e);
        }
    }
}
