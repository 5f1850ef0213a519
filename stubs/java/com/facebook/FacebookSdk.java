/*
 * Stand-in for com.facebook.FacebookSdk of the Facebook Android SDK (not rebuilt here: its login and
 * Graph services are Facebook's servers). Only getApplicationSignature, which the app calls at start.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * The SHA-1 of the app's first signing certificate, URL-safe Base64; null when the package has
     * no signature.
     */
    public static String getApplicationSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(info.signatures[0].toByteArray());
            return Base64.encodeToString(digest.digest(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
