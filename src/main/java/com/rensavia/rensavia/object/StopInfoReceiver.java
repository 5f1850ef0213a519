package com.rensavia.rensavia.object;

/**
 * Receives stop-info strings from several KeyedStringCallbacks, told apart by the key each one
 * was made with.
 */
public interface StopInfoReceiver {

    void receive(String key, String info);
}
