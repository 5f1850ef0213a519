/*
 * In-memory store of product details and purchases, each kept in a hash map keyed by its product
 * identifier. The package-private add methods fill it, and the public getters read it. Each list
 * getter returns a new ArrayList, so callers can change the list without touching the maps; the
 * order follows the hash maps and is unspecified.
 */
package com.rensavia.rensavia.utils.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    Map<String, SkuDetails> skuDetailsMap = new HashMap();
    Map<String, Purchase> purchaseMap = new HashMap();

    Inventory() {
    }

    void addPurchase(Purchase purchase) {
        // Keyed by SKU, so a later purchase with the same SKU replaces the earlier one.
        this.purchaseMap.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails d) {
        this.skuDetailsMap.put(d.getProductId(), d);
    }

    public List<SkuDetails> getAllSkuDetails() {
        return new ArrayList(this.skuDetailsMap.values());
    }

    public List<String> getAllPurchaseSkus() {
        return new ArrayList(this.purchaseMap.keySet());
    }

    /**
     * Matches item types by exact string equality; it returns an empty list when nothing matches.
     */
    public List<String> getPurchaseSkus(String itemType) {
        List<String> result = new ArrayList();
        for (Purchase purchase : this.purchaseMap.values()) {
            if (purchase.getItemType().equals(itemType)) {
                result.add(purchase.getSku());
            }
        }
        return result;
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList(this.purchaseMap.values());
    }

    public List<String> getAllSkus() {
        return new ArrayList(this.skuDetailsMap.keySet());
    }

    public Purchase getPurchase(String sku) {
        // Returns null for an unknown SKU; the same holds for getSkuDetails.
        return (Purchase) this.purchaseMap.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return (SkuDetails) this.skuDetailsMap.get(sku);
    }
}
