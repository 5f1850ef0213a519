/*
 * Stand-in for com.facebook.CallbackManager of the Facebook Android SDK. The real one routes the
 * login screen's activity result to the registered FacebookCallback; the stand-in LoginManager opens
 * no screen and answers at once, so no result ever waits here.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Returns whether the result was one this manager was waiting for: never, here. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
