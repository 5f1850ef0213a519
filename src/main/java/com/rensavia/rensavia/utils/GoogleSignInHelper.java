package com.rensavia.rensavia.utils;

import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.b_2;
import com.google.android.gms.common.api.f_2;

/**
 * Request code 9001 is used by both startSignIn and resolveConnectionFailure. onActivityResult
 * handles every result with that code as a sign-in result.
 */
public class GoogleSignInHelper {

    private c.k.a.e_2 activity;
    private f_2 client;
    private SignInCallback callback;
    private String webClientId;

    /**
     * webClientId must be assigned before initClient runs, because the options builder reads it.
     */
    public GoogleSignInHelper(c.k.a.e_2 activity, String webClientId,
                              SignInCallback callback,
                              f_2.c_2 connectionCallback) {
        this.activity = activity;
        this.webClientId = webClientId;
        this.callback = callback;
        initClient(activity, connectionCallback);
    }

    public void initClient(c.k.a.e_2 activity, f_2.c_2 callback) {
        GoogleSignInOptions gso = new GoogleSignInOptions.a_2(GoogleSignInOptions.v)
                .b()
                .e()
                .d(webClientId)
                .a();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        f_2.a_2 builder = new f_2.a_2(activity);
        builder.h(activity, callback);
        builder.b(e.b.a.c.b.a.a_2.e_3, gso);

        client = builder.e();
    }

    /**
     * The callback is called only when result.b() is true, and the status string it gets is always
     * "0".
     */
    public void handleSignInResult(b_2 result) {
        if (result.b()) {
            if (callback != null)
                callback.onSignedIn(result, "0");
        }
    }

    public void startSignIn() {
        Intent signInIntent = e.b.a.c.b.a.a_2.f.a(client);
        activity.startActivityForResult(signInIntent, 9001);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored.
        if (requestCode == 9001) {
            b_2 result = e.b.a.c.b.a.a_2.f.b(data);
            handleSignInResult(result);
        }
    }

    /**
     * Nothing happens when result.o() is false. If sending the intent fails, client.f() is called
     * instead.
     */
    public void resolveConnectionFailure(e.b.a.c.d.b_2 result) {
        if (result.o()) {
            try {
                result.q(activity, 9001);
            } catch (IntentSender.SendIntentException e) {
                client.f();
            }
        }
    }

    public interface SignInCallback {

        void onSignedIn(b_2 result, String stat);
    }
}
