package com.rensavia.rensavia.utils.base;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The default bodies of FocusPageRecyclerView.PageListener's scroll methods, for listeners that
 * override them and still want the default behaviour: both defaults do nothing.
 */
public final class PageListeners {

    private PageListeners() {
    }

    public static void dispatchScrollState(FocusPageRecyclerView.PageListener listener, RecyclerView recyclerView, int newState) {
    }

    public static void dispatchScrolled(FocusPageRecyclerView.PageListener listener, RecyclerView recyclerView, int dx, int dy) {
    }
}
