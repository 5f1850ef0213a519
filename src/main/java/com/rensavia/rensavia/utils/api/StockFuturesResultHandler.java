/*
 * Token callback: once a token arrives, it sends a GET to the futures endpoint through
 * OwlApiClient and passes the response to StockFuturesDialogHandler, which keeps this handler for
 * retries.
 */
package com.rensavia.rensavia.utils.api;

import android.content.Context;

import com.rensavia.rensavia.R;

class StockFuturesResultHandler implements OwlAuthManager.TokenCallback {

    final StockFuturesLoader loader;
    final Context context;

    StockFuturesResultHandler(StockFuturesLoader loader, Context context) {
        this.loader = loader;
        this.context = context;
    }

    @Override
    public void onToken(String token) {
        OwlApiClient client = new OwlApiClient(context);
        client.sendGet(token, context.getString(R.string.owl_app_stock_futures), new StockFuturesDialogHandler(this));
    }
}
