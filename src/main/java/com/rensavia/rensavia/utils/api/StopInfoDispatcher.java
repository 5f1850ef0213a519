/*
 * Casts the untyped result to String and hands it to the callback's onStopInfo.
 */
package com.rensavia.rensavia.utils.api;

public final class StopInfoDispatcher {

    public static void dispatchStopInfo(StopInfoLoader.StopInfoCallback callback, Object onStopInfo) {
        callback.onStopInfo((String)onStopInfo);
    }

}
