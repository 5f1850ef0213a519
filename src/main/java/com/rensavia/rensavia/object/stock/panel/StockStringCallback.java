/*
 * Adapts the StopInfoLoader callback so that each string the loader delivers goes straight to the
 * owning StockDepthPanel through onSuspendedNotice.
 */
package com.rensavia.rensavia.object.stock.panel;

import com.rensavia.rensavia.utils.api.StopInfoLoader;

/**
 * Forwards string results to the owning panel.
 */
public final class StockStringCallback implements StopInfoLoader.StopInfoCallback {
    public final StockDepthPanel owner;

    public StockStringCallback(StockDepthPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void onStopInfo(String value) {
        owner.onSuspendedNotice(value);
    }
}
