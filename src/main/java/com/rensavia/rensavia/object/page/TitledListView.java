/*
 * Base layout for a titled, pull-to-refreshable list: a dark background, a TitleView with fixed
 * text, and a RecyclerView wrapped in a SwipeRefreshLayout, all built in the constructor.
 * Subclasses such as NewsPage use title, refreshLayout and recyclerView directly and can touch
 * them in their own constructors, because these exist before super returns.
 */
package com.rensavia.rensavia.object.page;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;

class TitledListView extends BaseLinearLayout {
    TitleView title;
    SwipeRefreshLayout refreshLayout;
    BaseRecyclerView recyclerView;

    public TitledListView(Context context) {
        super(context);
        initViews();
    }

    private void initViews(){
        this.setBackgroundColor(Color.parseColor("#1D2228"));

        this.title = new TitleView(context);
        this.title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.title.setTitle("快訊");

        this.recyclerView = new BaseRecyclerView(context);
        this.recyclerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.recyclerView.setLayoutManager(new BaseLinearLayoutManager(context));
        this.recyclerView.showEmptyMessage = true;

        this.refreshLayout = new SwipeRefreshLayout(context);
        // The RecyclerView is the SwipeRefreshLayout's child, so the pull gesture is detected
        // against the list's scroll position.
        this.refreshLayout.addView(recyclerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.addViews(title, refreshLayout);
    }
}
