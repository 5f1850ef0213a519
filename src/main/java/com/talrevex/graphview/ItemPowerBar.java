package com.talrevex.graphview;

import android.graphics.Bitmap;

/**
 * The battery and stopwatch icons drawn for one power point, each with its top-left position.
 */
public class ItemPowerBar {
    public Icon battery = new Icon();
    public Icon pointer = new Icon();

    public static class Icon {
        public Bitmap bitmap;
        public float x;
        public float y;
    }
}
