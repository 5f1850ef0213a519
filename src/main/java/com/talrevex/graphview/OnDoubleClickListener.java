package com.talrevex.graphview;

public interface OnDoubleClickListener {
    void onDouble();
}
