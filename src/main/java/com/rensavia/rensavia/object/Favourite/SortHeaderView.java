/*
 * A tab strip, with auto-resize and focus styling switched off, that shows a fixed four-item sort
 * row. Each item stores its sort direction as its last character. Tapping the sort-field item
 * cycles that character and reports the bare key and new direction to an optional listener. While
 * sorting is disabled, the strip is dimmed to 25% opacity, taps only show a toast, and the field
 * is reset to no direction.
 */
package com.rensavia.rensavia.object.Favourite;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;
import android.graphics.Color;
import android.util.TypedValue;

import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.utils.LearnerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SortHeaderView extends FocusTabRecyclerView {
  private List<String> sortItems;
  private SortStatusListener statusListener;
  private boolean sortEnable;

  public SortHeaderView(Context context) {
    super(context);
    this.sortEnable = false;
    // Four items: two empty ones, a label containing 排序, and the sort field, whose trailing space
    // means no direction.
    this.sortItems = new ArrayList<>(Arrays.asList("", "", "排序方式 : ", "漲跌幅 "));
    this.autoResize = false;
    this.focusEnabled = false;
    this.setSortEnable(this.sortEnable);
    this.setShowType(2);
    this.setItems(this.sortItems, new OnTabEventListener() {
      @Override
      public void onItemEvent(TextView view, int index, MotionEvent event, int action) {
        // A Toast duration of 1 is LENGTH_LONG.
        if (!SortHeaderView.this.sortEnable) {
          Toast.makeText(SortHeaderView.this.context2, "排序功能暫時不開放", 1).show();
        } else {
          String item = (String) SortHeaderView.this.sortItems.get(index);
          // The label item containing 排序 and the empty items are skipped, so only the sort field
          // reacts.
          if (!item.contains("排序")) {
            if (!LearnerUtils.isEmptyValue(item)) {
              // the last character holds the sort direction: " " -> ⬇ -> ⬆ -> " "
              String suffix = item.substring(item.length() - 1);
              // replace removes every occurrence of the suffix, not just the last one. For
              // example, "漲跌幅⬇" becomes the bare key "漲跌幅", the new direction is ⬆, "漲跌幅⬆" is
              // stored, and the listener receives the key without the mark.
              item = item.replace(suffix, "");
              String direction = " ";
              if (" ".equals(suffix)) {
                direction = "⬇";
              } else if ("⬇".equals(suffix)) {
                direction = "⬆";
              }

              SortHeaderView.this.sortItems.set(index, item + direction);
              SortHeaderView.this.setFocusIndex(index);
              if (SortHeaderView.this.statusListener != null) {
                SortHeaderView.this.statusListener.onSortStatusChanged(item, direction);
              }
            }
          }
        }
      }
    }, 250);
  }

  @Override
  public void styleUnfocusedTab(TextView view) {
  }

  @Override
  public void bindTab(TabAdapter.TabViewHolder holder, int position, Object item) {
    holder.label.getLayoutParams().height = -1;
    holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
    holder.label.setTextColor(Color.WHITE);
  }

  @Override
  public void styleFocusedTab(TextView view) {
  }

  /**
   * Returns the last character of the first item containing the key, or "UnKnown" if no item
   * contains it.
   */
  public String getSortDirection(String key) {
    Iterator<String> iterator = this.sortItems.iterator();

    String item;
    do {
      if (!iterator.hasNext()) {
        return "UnKnown";
      }

      item = iterator.next();
    } while (!item.contains(key));

    return item.substring(item.length() - 1);
  }

  /**
   * A linear search finds the first item containing the key. If there is none, nothing changes and
   * the listener is not called. The whole item is replaced by key plus dir, so dir should be a
   * single character for getSortDirection to read it back.
   */
  public void updateSortItem(String key, String dir) {
    int i = 0;

    int index;
    while (true) {
      if (i >= this.sortItems.size()) {
        index = -1;
        break;
      }

      if (((String) this.sortItems.get(i)).contains(key)) {
        index = i;
        break;
      }

      ++i;
    }

    if (index != -1) {
      String item = key + dir;
      this.sortItems.set(index, item);
      this.setFocusIndex(index);
      if (this.statusListener != null) {
        this.statusListener.onSortStatusChanged(key, dir);
      }
    }

  }

  public boolean getSortEnable() {
    return sortEnable;
  }

  public void setOnSortStatusListener(SortStatusListener listener) {
    this.statusListener = listener;
  }

  public void setSortEnable(boolean enable) {
    this.sortEnable = enable;
    this.setAlpha(enable ? 1.0F : 0.25F);
    if (!this.sortEnable) {
      // Turning sorting off resets the field to the blank direction, and that reset also notifies
      // the listener.
      this.updateSortItem("漲跌幅", " ");
    }

  }

  interface SortStatusListener {
    void onSortStatusChanged(String key, String direction);
  }
}
