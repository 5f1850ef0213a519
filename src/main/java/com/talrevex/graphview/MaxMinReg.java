package com.talrevex.graphview;

/**
 * Highest and lowest price in view and the screen point where each is labelled. A new instance
 * starts at Float.MIN_VALUE and Float.MAX_VALUE, so the first price compared replaces both.
 */
public class MaxMinReg {
    public float maxPrice = Float.MIN_VALUE;
    public float minPrice = Float.MAX_VALUE;
    public float maxPriceX;
    public float maxPriceY;
    public float minPriceX;
    public float minPriceY;
}
