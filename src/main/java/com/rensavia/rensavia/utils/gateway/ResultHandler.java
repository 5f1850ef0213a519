/*
 * Callback for parsed topic messages; the gateway stores each parsed result in value just before
 * it calls onResult with that same object.
 */
package com.rensavia.rensavia.utils.gateway;

public abstract class ResultHandler<T> {
    public abstract void onResult(T result);

    public T value;
}
