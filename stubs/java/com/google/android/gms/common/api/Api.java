/*
 * Stand-in for com.google.android.gms.common.api.Api of Google Play services (play-services-base),
 * part of the Google sign-in stand-in: a named API that GoogleApiClient.Builder.addApi takes.
 */
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
