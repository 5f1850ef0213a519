/*
 * Declares an insert of one object, reported through an RxJava Completable.
 */
package com.talrevex.starwave_meta.common.monitor.database;

public interface EntityWriter<T> {

    io.reactivex.Completable insert(T object);
}
