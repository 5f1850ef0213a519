/*
 * Adapter in which each list item is a vertical LinearLayout holding two FocusTabRecyclerView
 * tables. The upper table shows leftRows at that position; the lower table comes from
 * createCellTable and shows rightRows at that position, or nothing if that list is missing or too
 * short. Each cell string is rendered as HTML, and cells whose whole text is a known image tag get
 * a sized image. Subclasses can change cell styling, the lower table and row sizing through
 * onCellBound, createCellTable and onRowMeasured. Click listeners must be set before rows are
 * bound to take effect.
 */
package com.rensavia.rensavia.object.order;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.NullSafeConcurrentMap;
import com.rensavia.rensavia.utils.ScreenHelper;
import com.rensavia.rensavia.utils.base.CollapsibleViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OrderRowAdapter extends RecyclerView.Adapter {
    private Context context;
    private ScreenHelper sizeHelper;
    private List<List<String>> leftRows;
    private List<List<String>> rightRows;
    private FocusTabRecyclerView.OnTabEventListener leftClickListener, rightClickListener;
    /**
     * Keyed by the exact image-tag string, so a getter is used only when a cell's entire text
     * equals one of these tags. The edit image is 45×30 dp, and both arrows are 14×14 dp.
     */
    private Map<String, Html.ImageGetter> imageGetters = new NullSafeConcurrentMap<>();

    public OrderRowAdapter(Context context, ScreenHelper sizeHelper, List<List<String>> leftRows, List<List<String>> rightRows) {
        this.context = context;
        this.sizeHelper = sizeHelper;
        this.leftRows = leftRows;
        this.rightRows = rightRows;

        // settings for HTML renderer
        imageGetters.put(HtmlUtils.imageTag(R.mipmap.btn_edit), HtmlUtils.imageGetter(this.context, 0, 0, sizeHelper.dpToPx(45), sizeHelper.dpToPx(30)));
        imageGetters.put(HtmlUtils.imageTag(R.mipmap.ico_btn_arrow_down), HtmlUtils.imageGetter(this.context, sizeHelper.dpToPx(0), sizeHelper.dpToPx(0), sizeHelper.dpToPx(14), sizeHelper.dpToPx(14)));
        imageGetters.put(HtmlUtils.imageTag(R.mipmap.ico_btn_arrow_up_y), HtmlUtils.imageGetter(this.context, sizeHelper.dpToPx(0), sizeHelper.dpToPx(0), sizeHelper.dpToPx(14), sizeHelper.dpToPx(14)));
    }

    /**
     * Hook called after a lower-table cell gets its default styling; the default does nothing.
     */
    protected void onCellBound(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int position, Object title) {
    }

    protected FocusTabRecyclerView createCellTable() {
        final FocusTabRecyclerView rightTable = new FocusTabRecyclerView(context, false) {
            @Override
            public void styleFocusedTab(TextView label) {
            }

            @Override
            public void styleUnfocusedTab(TextView label) {
            }

            @Override
            public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int position, Object title) {
                // A width of -1 (MATCH_PARENT) makes each cell fill its grid column.
                holder.label.getLayoutParams().width = -1;
                holder.label.setPadding(0, screenHelper.dpToPx(5), 0, screenHelper.dpToPx(5));
                holder.label.setTextColor(Color.WHITE);
                holder.label.setTextSize(12);
                holder.label.setGravity(Gravity.CENTER);
                // Cells without a registered tag are parsed with a null ImageGetter.
                holder.label.setText(Html.fromHtml(String.valueOf(title), imageGetters.containsKey(title) ? imageGetters.get(title) : null, null));
                onCellBound(holder, position, title);
            }
        };
        // With focus turned off, cells keep the styling set in bindTab instead of focus styling;
        // both styling hooks above are empty.
        rightTable.focusEnabled = false;
        return rightTable;
    }

    /**
     * Hook receiving each upper-table cell's position, its table's measured width and its layout
     * params; the default does nothing.
     */
    protected void onRowMeasured(int position, int width, RecyclerView.LayoutParams params) {
    }

    public void setLeftClickListener(FocusTabRecyclerView.OnTabEventListener leftClickListener) {
        this.leftClickListener = leftClickListener;
    }

    public void setRightClickListener(FocusTabRecyclerView.OnTabEventListener rightClickListener) {
        this.rightClickListener = rightClickListener;
    }

    @Override
    public int getItemCount() {
        // A null row list shows no rows; only leftRows sets the row count.
        if (leftRows == null) return 0;
        return leftRows.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RowViewHolder holde = (RowViewHolder) holder;
        List<String> leftData = leftRows.get(position), rightData = null;
        // Detail data is optional per row. When it is missing, the lower table is given an empty
        // list, so it never shows cells from a recycled row.
        if (!LearnerUtils.isEmptyValue(rightRows) && rightRows.size() > position) {
            rightData = rightRows.get(position);
        }

        // Both tables are tagged with the row position.
        holde.leftTable.setTag(position);
        holde.rightTable.setTag(position);
        holde.leftTable.setItems(leftData, leftClickListener, 0);
        holde.rightTable.setItems(rightData == null ? new ArrayList() : rightData, rightClickListener, 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view holder gets a new LinearLayout; RowViewHolder lays out its contents.
        return new RowViewHolder(new LinearLayout(context));
    }

    public class RowViewHolder extends CollapsibleViewHolder {
        LinearLayout container;
        FocusTabRecyclerView leftTable, rightTable;

        public RowViewHolder(View view) {
            super(view);

            container = (LinearLayout) view;
            container.setOrientation(LinearLayout.VERTICAL);
            container.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));

            // init left table
            leftTable = new FocusTabRecyclerView(context, false) {
                @Override
                public void styleFocusedTab(TextView label) {

                }

                @Override
                public void styleUnfocusedTab(TextView label) {

                }

                @Override
                public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int position, Object title) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.label.getLayoutParams();
                    // A height of -1 (MATCH_PARENT) makes each summary cell fill the row's height.
                    holder.label.getLayoutParams().height = -1;

                    // When the adapter has no detail data at all, cells use 5 dp padding and 12 sp
                    // text; otherwise they use 10 dp padding and 14 sp text.
                    if(LearnerUtils.isEmptyValue(rightRows)) {
                        holder.label.setPadding(0, screenHelper.dpToPx(5), 0, screenHelper.dpToPx(5));
                        holder.label.setTextColor(Color.WHITE);
                        holder.label.setTextSize(12);
                        holder.label.setGravity(Gravity.CENTER);
                        holder.label.setText(Html.fromHtml(String.valueOf(title), imageGetters.containsKey(title) ? imageGetters.get(title) : null, null));
                    }else {
                        holder.label.setPadding(0, screenHelper.dpToPx(10), 0, screenHelper.dpToPx(10));
                        holder.label.setTextColor(Color.WHITE);
                        holder.label.setTextSize(14);
                        holder.label.setGravity(Gravity.CENTER);
                        holder.label.setText(Html.fromHtml(String.valueOf(title), imageGetters.containsKey(title) ? imageGetters.get(title) : null, null));
                    }
                    // Called on every bind so a subclass can resize the cell, using the table's
                    // width at that moment.
                    onRowMeasured(position, getMeasuredWidth(), (RecyclerView.LayoutParams) holder.label.getLayoutParams());
                }
            };
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(-1, -2);
            leftTable.focusEnabled = false;
            leftTable.setShowType(2);
            container.addView(leftTable, layoutParam);

            // init right table
            rightTable = createCellTable();
            layoutParam = new LinearLayout.LayoutParams(-1, -2);
            // Turned off so the inner detail grid does not take part in nested scrolling with the
            // outer list.
            rightTable.setNestedScrollingEnabled(false);
            container.addView(rightTable, layoutParam);
        }
    }
}
