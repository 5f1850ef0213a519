/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInApi of Google Play services
 * (play-services-auth). There is no Google sign-in here. The sign-in intent names an action that
 * nothing on the device handles, and carries what was asked for (server client id, scopes). A
 * result intent gives a successful GoogleSignInResult only when it carries a GoogleSignInAccount
 * under EXTRA_SIGN_IN_ACCOUNT (a test's own result); anything else is a cancelled sign-in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

public interface GoogleSignInApi {

    String EXTRA_SIGN_IN_ACCOUNT = "signInAccount";

    String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    /** The one implementation, behind Auth.GoogleSignInApi. */
    final class Local implements GoogleSignInApi {

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            Intent intent = new Intent(ACTION_SIGN_IN);
            intent.setPackage(client.getContext().getPackageName());
            GoogleSignInOptions options = (GoogleSignInOptions) client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
            if (options != null) {
                intent.putExtra("serverClientId", options.getServerClientId());
                intent.putStringArrayListExtra("scopes", new ArrayList<>(options.getScopes()));
            }
            return intent;
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            GoogleSignInAccount account = data == null ? null
                    : (GoogleSignInAccount) data.getParcelableExtra(EXTRA_SIGN_IN_ACCOUNT);
            if (account == null) {
                return new GoogleSignInResult(null, Status.RESULT_CANCELED);
            }
            return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
        }
    }
}
