package com.rensavia.rensavia;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/** What Android does for the app's process that Robolectric, its host here, leaves undone. */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Creates the manifest's content providers, as Android does when the app's process starts
     * (Robolectric leaves them until first use): FirebaseInitProvider starts FirebaseApp from the
     * values in res/values/firebase.xml.
     */
    public static void installProviders(Application app) throws Exception {
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        if (providers == null) return;
        for (ProviderInfo provider : providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

}
