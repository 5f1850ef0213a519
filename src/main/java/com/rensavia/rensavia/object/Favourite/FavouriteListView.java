/*
 * Builds a full-size layout with two stacked children: a scroll view holding an empty-state view,
 * and a recycler view. Both start hidden. The constructors only reset the scrolling and editing
 * flags, so nothing is on screen until initViews has been called.
 */
package com.rensavia.rensavia.object.Favourite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;

import com.rensavia.rensavia.object.popup.EmptyStateBuilder;
import com.rensavia.rensavia.utils.base.BaseGridLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;
import com.rensavia.rensavia.utils.base.BaseRelativeLayout;
import com.talrevex.graphview.CrossLayoutManager;

public class FavouriteListView extends BaseRelativeLayout {
  Boolean scrolling;
  BaseGridLayoutManager gridLayoutManager;
  CrossLayoutManager crossLayoutManager;
  Boolean sortLocked;
  NestedScrollView scrollView;
  BaseRecyclerView recyclerView;
  public int spanCount = 1;
  Boolean editingmode;

  public void initViews() {

    scrollView = new NestedScrollView(context);
    LayoutParams p0 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    // With fillViewport set, the empty-state view is stretched to the scroll view's full height
    // even when its own content is shorter.
    scrollView.setFillViewport(true);
    super.addView(scrollView, p0);
    View emptyView = new EmptyStateBuilder().createEmptyView(context, preferences);
    scrollView.addView(emptyView, new ViewGroup.LayoutParams(-1, -1));
    scrollView.setVisibility(GONE);


    recyclerView = new BaseRecyclerView(context);
    LayoutParams p27 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    // Two layout managers are created, but only the cross layout manager is attached here. The
    // two-column grid manager is kept in its field.
    this.crossLayoutManager = new CrossLayoutManager(context);
    this.gridLayoutManager = new BaseGridLayoutManager(context, 2);

    recyclerView.setLayoutManager(crossLayoutManager);
    recyclerView.setNestedScrollingEnabled(true);
    // Fixed size matches the MATCH_PARENT parameters: the recycler's bounds do not depend on how
    // many items the adapter holds.
    recyclerView.setHasFixedSize(true);
    super.addView(recyclerView, p27);
    recyclerView.setVisibility(View.GONE);
  }


  public FavouriteListView(Context context) {
    super(context);


    this.scrolling = false;

    this.editingmode = false;
  }

  public FavouriteListView(Context context, AttributeSet attrs) {
    super(context, attrs);


    this.scrolling = false;

    this.editingmode = false;
  }
}
