/*
 * Stores a packet without waiting: the insert runs on RxJava's io scheduler and its completion is
 * not observed.
 */
package com.talrevex.starwave_meta.common.monitor.database;

import app.core.AppContext;

public class PacketRecorder {
    public static void savePacket(PacketInfo packet){
        AppContext.packetDatabase.packetDao().insert(packet)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe();
    }
}
