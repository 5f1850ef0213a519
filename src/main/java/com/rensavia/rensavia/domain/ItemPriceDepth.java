/*
 * Holds one order book snapshot for a symbol, with buy and sell levels in parallel string lists
 * and the depth counts also kept as strings.
 */
package com.rensavia.rensavia.domain;

import java.util.List;

public class ItemPriceDepth {

    /**
     * symbol : /NBP
     * amountsBuy : ["443","88","21","8","17"]
     * tradingSession : 2
     * amountsSell : ["399","53","26","13","14"]
     * depthBuy : 5
     * pricesBuy : ["9176","9175","9174","9173","9172"]
     * depthSell : 5
     * pricesSell : ["9177","9178","9179","9180","9181"]
     * type : Q
     */

    public String symbol;
    public String tradingSession;
    public String depthBuy;
    public String depthSell;
    public String type;
    /**
     * Entry i here pairs with entry i of pricesBuy, and the same pairing holds for amountsSell and
     * pricesSell.
     */
    public List<String> amountsBuy;
    public List<String> amountsSell;
    public List<String> pricesBuy;
    public List<String> pricesSell;
}
