/*
 * Subscription to price updates for one stock, whose payload is a JSON object holding a "content"
 * string that Gson turns into an RFStockPrice.
 */
package com.rensavia.rensavia.utils.gateway;

import com.google.gson.Gson;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.websocket.client.core.stomp.SocketMessage;
import com.talrevex.starwave_meta.params.RFStockPrice;

import app.ui.core.json.JsonArrayReader;

import org.json.JSONObject;

public class StockPriceSubscription extends TopicSubscription {

    public StockPriceSubscription(String stockNo) {
        // For stockNo "601" the topic is "/topic/stock0.601".
        super("/topic/stock0." + stockNo);
    }

    @Override
    Object decodePayload(SocketMessage message)  {
        RFStockPrice stockPrice;
        try{
            JsonArrayReader jar = new JsonArrayReader();
            // The payload must be a JSON object; its "content" field holds the JSON text of the
            // price.
            JSONObject object = new JSONObject(message.getPayload());
            String xml = jar.getString(object, "content");
            xml = xml.replaceAll("\"", "\"");
            stockPrice = new Gson().fromJson(xml, RFStockPrice.class);
        }catch (Exception e){
            return null;
        }
        // A failing validation check does not discard the parsed price
        try {
            if (!LearnerUtils.parseStockPrice(stockPrice)){
                return null;
            }
        } catch (Exception e) {
        }
        return stockPrice;
    }

    public void setCallback(ResultHandler<RFStockPrice> handler) {
        this.callback = handler;
    }
}
