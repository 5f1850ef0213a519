/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInResult of Google Play services
 * (play-services-auth): the outcome of a sign-in, with its Status (the real Status, from
 * play-services-basement) and the account when it succeeded.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {

    private final GoogleSignInAccount account;
    private final Status status;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
