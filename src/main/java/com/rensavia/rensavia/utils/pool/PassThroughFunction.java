/*
 * Singleton mapper that returns each stream value unchanged as a Request, used for raw topic
 * subscriptions.
 */
package com.rensavia.rensavia.utils.pool;

import app.core.network.socket.client.model.Request;

import io.reactivex.functions.Function;

public final class PassThroughFunction implements Function {
    public static final PassThroughFunction INSTANCE = new PassThroughFunction();

    private PassThroughFunction() {
    }

    @Override
    public final Object apply(Object val) {
        // A non-null value that is not a Request throws ClassCastException here.
        return (Request) val;
    }
}
