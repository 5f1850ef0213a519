/*
 * Exercises the StarwaveGateway socket client with a single stock price subscription for code
 * "2330". Each RFStockPrice result is logged as JSON, and open, close and message events are
 * logged as well. onCreate only builds the client, subscription, logging and listener. The
 * connection follows the screen's visibility, opening in onResume and closing in onPause, so
 * everything set up in onCreate is in place before the first connect.
 */
package com.rensavia.rensavia.activity;

import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.base.BaseActivity2;
import com.rensavia.rensavia.utils.gateway.ResultHandler;
import com.rensavia.rensavia.utils.gateway.StarwaveGateway;
import com.rensavia.rensavia.utils.gateway.StockPriceSubscription;
import com.talrevex.starwave_meta.params.RFStockPrice;

public class TestGatewayActivity extends BaseActivity2 {

    private StarwaveGateway socketClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_test_gateway);

        // The endpoint is the web_socket_domain string resource.
        socketClient = new StarwaveGateway(this, context.getString(R.string.web_socket_domain));
        StockPriceSubscription subscription = new StockPriceSubscription("2330");
        subscription.setCallback(new ResultHandler<RFStockPrice>() {

            @Override
            public void onResult(RFStockPrice result) {
                Log.e("KF", "onNext: " + new Gson().toJson(result));
            }
        });
        // The subscription is registered before any connect call; onResume is what first opens the
        // socket.
        socketClient.subscribe(subscription);
        socketClient.setLogging(true);
        socketClient.setListener(new StarwaveGateway.ConnectionListener() {

            @Override
            public void onMessage() {
                Log.e("KF", "PAYLOAD: ...");
            }

            @Override
            public void onDisconnected() {
                Log.e("KF", "CLOSED: ...");
            }

            @Override
            public void onConnected() {
                Log.e("KF", "OPENED: ...");
            }
        });
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Each return to the screen reconnects through onResume, so the socket is never left open
        // while the screen is paused.
        socketClient.disconnect();
    }

    @Override
    protected void onResume() {

        super.onResume();
        socketClient.connect();
    }
}
