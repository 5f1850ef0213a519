/*
 * Stand-in for com.facebook.AccessToken of the Facebook Android SDK. There is no Facebook login
 * here, so no token exists until a caller (a test) sets one with setCurrentAccessToken; LoginManager
 * then answers a login with it, and logOut clears it.
 */
package com.facebook;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
