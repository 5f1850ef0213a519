package com.talrevex.starwave_meta.common.monitor.database;

/**
 * Writes one object; PacketDao fixes T to PacketInfo.
 */
public interface EntityWriter<T> {

    f.a.b_2 insert(T object);
}
