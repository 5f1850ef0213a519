/*
 * Wraps Google Sign-In on a GoogleApiClient. The constructor stores the activity, web client id
 * and callback, then builds a client that asks for email, profile and a server auth code and is
 * auto-managed by the activity. startSignIn launches the sign-in screen with request code 9001,
 * and the host activity must forward its onActivityResult here so that a successful result reaches
 * the SignInCallback. Connection failures go to the listener passed to the constructor, which can
 * hand them to resolveConnectionFailure.
 */
package com.rensavia.rensavia.utils;

import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInHelper {

    private androidx.fragment.app.FragmentActivity activity;
    private GoogleApiClient client;
    private SignInCallback callback;
    private String webClientId;

    public GoogleSignInHelper(androidx.fragment.app.FragmentActivity activity, String webClientId,
                              SignInCallback callback,
                              GoogleApiClient.OnConnectionFailedListener connectionCallback) {
        this.activity = activity;
        this.webClientId = webClientId;
        this.callback = callback;
        // webClientId has to be set before this call, because requestServerAuthCode reads the
        // field while building the options.
        initClient(activity, connectionCallback);
    }

    public void initClient(androidx.fragment.app.FragmentActivity activity, GoogleApiClient.OnConnectionFailedListener callback) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestServerAuthCode(webClientId)
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
        // enableAutoManage ties connect and disconnect to the activity's lifecycle and sends
        // unresolved connection failures to the given listener.
        builder.enableAutoManage(activity, callback);
        builder.addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso);

        // Replaces any earlier client; startSignIn and resolveConnectionFailure always use the
        // latest one.
        client = builder.build();
    }

    /**
     * The callback is called only when result.isSuccess() is true, and the status string it gets is always
     * "0".
     */
    public void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            if (callback != null)
                callback.onSignedIn(result, "0");
        }
    }

    public void startSignIn() {
        Intent signInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(client);
        // The same code 9001 is used by resolveConnectionFailure, so both kinds of result arrive
        // through onActivityResult with this code.
        activity.startActivityForResult(signInIntent, 9001);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored, and a 9001 result is always parsed as a
        // sign-in result, including one that returns from a connection resolution.
        if (requestCode == 9001) {
            GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null)
                handleSignInResult(result);
        }
    }

    /**
     * Nothing happens when result.hasResolution() is false. If sending the intent fails, client.connect() is called
     * instead.
     */
    public void resolveConnectionFailure(com.google.android.gms.common.ConnectionResult result) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, 9001);
            } catch (IntentSender.SendIntentException e) {
                client.connect();
            }
        }
    }

    /**
     * Implemented by the caller to receive successful sign-ins; failures never reach it.
     */
    public interface SignInCallback {

        void onSignedIn(GoogleSignInResult result, String stat);
    }
}
