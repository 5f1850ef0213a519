package com.rensavia.rensavia.utils.pool;

import app.core.net.message.protocol.frame.model.request.Request;

import f.a.b0.f_2;

/**
 * Stateless mapper that returns each incoming value unchanged, cast to Request.
 */
public final class PassThroughFunction implements f_2 {
    public static final PassThroughFunction INSTANCE = new PassThroughFunction();

    private PassThroughFunction() {
    }

    @Override
    public final Object a(Object val) {
        // A value that is not a Request throws ClassCastException here.
        return (Request) val;
    }
}
