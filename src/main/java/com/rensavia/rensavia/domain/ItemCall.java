package com.rensavia.rensavia.domain;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Pairs an adapter with a row position so one item can be addressed.
 */
public class ItemCall {
    public RecyclerView.Adapter adapter;
    public int position;
}
