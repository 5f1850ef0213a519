package com.talrevex.starwave_meta.common.monitor.database;

import java.util.List;

/**
 * insert comes from EntityWriter; PacketDaoImpl implements both methods.
 */
public interface PacketDao extends EntityWriter<PacketInfo>{
    // All stored packets, newest first.
    f.a.f_2<List<PacketInfo>> getAllPackets();
}
