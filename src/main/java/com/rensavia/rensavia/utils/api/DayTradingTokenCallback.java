/*
 * Receives the auth token for DayTradingLoader and sends the GET for the non-day-trading path,
 * with the server chosen by OwlApiClient.selectServerUrl. Its fields are kept so
 * RetryDismissListener can run the fetch again.
 */
package com.rensavia.rensavia.utils.api;

import android.content.Context;

import com.rensavia.rensavia.R;

class DayTradingTokenCallback implements OwlAuthManager.TokenCallback {

    final DayTradingLoader loader;
    final Context context;

    DayTradingTokenCallback(DayTradingLoader loader, Context context) {
        this.loader = loader;
        this.context = context;
    }

    @Override
    public void onToken(String token) {
        OwlApiClient client = new OwlApiClient(context);
        String path = context.getString(R.string.owl_app_not_day_trading);

        client.sendGet(token, path, new TokenRetryHandler(this));
    }

}
