package com.talrevex.starwave_meta.common.monitor.database;

import java.util.List;

/**
 * insert comes from EntityWriter; PacketDaoImpl implements both methods.
 */
public interface PacketDao extends EntityWriter<PacketInfo>{
    // All stored packets, newest first.
    io.reactivex.Flowable<List<PacketInfo>> getAllPackets();
}
