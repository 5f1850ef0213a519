/*
 * Binds a fixed key to a StopInfoReceiver, so a string delivered through onStopInfo reaches the
 * receiver tagged with that key, while onResult hands the raw value to StopInfoDispatcher together
 * with this callback.
 */
package com.rensavia.rensavia.object;

import com.rensavia.rensavia.utils.api.StopInfoDispatcher;
import com.rensavia.rensavia.utils.api.StopInfoLoader;

public final class KeyedStringCallback implements StopInfoLoader.StopInfoCallback {
   public final String key;
   public final StopInfoReceiver target;

   public KeyedStringCallback(StopInfoReceiver target, String key) {
      this.target = target;
      this.key = key;
   }

   @Override
   public final void onStopInfo(String info) {
      this.target.receive(this.key, info);
   }

   @Override
   public void onResult(String value) {
      StopInfoDispatcher.dispatchStopInfo(this, value);
   }
}
