package com.rensavia.rensavia.utils.base;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * 基礎GridLayoutManager
 */
public class BaseGridLayoutManager extends GridLayoutManager {

    public BaseGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
