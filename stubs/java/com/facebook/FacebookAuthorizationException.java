/*
 * Stand-in for com.facebook.FacebookAuthorizationException of the Facebook Android SDK: a login
 * error the app answers by logging out.
 */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
