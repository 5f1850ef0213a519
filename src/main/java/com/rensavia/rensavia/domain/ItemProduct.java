/*
 * Describes a purchasable product with separate Android and iOS product ids.
 */
package com.rensavia.rensavia.domain;

public class ItemProduct {

    public String title;
    public String price;
    public String tag;
    public String android_product_id;
    public String ios_product_id;
}
