package com.rensavia.rensavia.object.pool;

import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.popup.EmptyStateBuilder;
import com.rensavia.rensavia.utils.StaticTables;
import com.rensavia.rensavia.utils.base.BaseGridLayoutManager;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;

import app.ui.DeviceUtils;
import app.ui.prefs.PreferenceKeys;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the three session rows of the pool list. Each row fills one slot in each of the parallel
 * lists on PoolState, so index i in every list refers to the same row.
 */
public class PoolRowBuilder {

    /**
     * Rebuilt for every row by createRowView. createTimelineView and createItemView assume it has
     * already been set.
     */
    private List<View> views;

    /**
     * Builds one row's right-hand side: the session header with info and portrait icons, then a
     * box with the empty state or pool grid, a stock count, and an add button.
     */
    private View createItemView(PoolController.PoolState state, int iconRes, String sessionLabel, String timeText, String statusText) {
        LinearLayout root = new LinearLayout(state.context);
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(-1, -2);
        root.setPadding(0, 0, DeviceUtils.dpToPx(10, state.context), 0);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(rootParams);

        // header: session name, time range, status and the icons
        RelativeLayout peoLayout = new RelativeLayout(state.context);
        LinearLayout.LayoutParams peoLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        root.addView(peoLayout, peoLayoutParams);

        LinearLayout textLayout = new LinearLayout(state.context);
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(-1, -2);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        peoLayout.addView(textLayout, textLayoutParams);

        TextView peoName = new TextView(state.context);
        peoName.setTextColor(Color.WHITE);
        peoName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        peoName.setText(sessionLabel);
        textLayout.addView(peoName);

        TextView peoTime = new TextView(state.context);
        LinearLayout.LayoutParams peoTimeParams = new LinearLayout.LayoutParams(-2, -2);
        peoTime.setTextColor(Color.WHITE);
        peoTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        peoTime.setText(timeText);
        textLayout.addView(peoTime, peoTimeParams);

        LinearLayout statusLayout = new LinearLayout(state.context);
        LinearLayout.LayoutParams statusLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        statusLayout.setOrientation(LinearLayout.HORIZONTAL);
        textLayout.addView(statusLayout, statusLayoutParams);

        TextView statusName = new TextView(state.context);
        LinearLayout.LayoutParams statusNameParams = new LinearLayout.LayoutParams(-2, -2);
        statusNameParams.weight = 1;
        statusName.setPadding(0, 0, 0, DeviceUtils.dpToPx(5, state.context));
        // 修改字色
        statusName.setTextColor(Color.parseColor("#FFFF00"));
        statusName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        statusName.setText(statusText);
        statusLayout.addView(statusName, statusNameParams);
        // Adds to the current row's view list. The final index order is root, timeMan, statusName,
        // web, taskLayout, stockQty, because the timeline is built before this method runs.
        // Reordering the calls changes these indices.
        views.add(statusName);

        TextView statusNumber = new TextView(state.context);
        statusNumber.setPadding(0, 0, 0, DeviceUtils.dpToPx(5, state.context));
        // 修改字色
        statusNumber.setTextColor(Color.parseColor("#FFFFFF"));
        statusNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        statusLayout.addView(statusNumber);
        state.countLabels.add(statusNumber);

        View peoInfo = new View(state.context);
        RelativeLayout.LayoutParams peoInfoParams = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(20, state.context),
                DeviceUtils.dpToPx(20, state.context));
        // 位置右中對齊
        peoInfoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        peoInfoParams.addRule(RelativeLayout.CENTER_VERTICAL);
        peoInfo.setBackgroundResource(R.mipmap.ico_info);
        peoInfo.setOnClickListener(state.tagClickListener);
        peoLayout.addView(peoInfo, peoInfoParams);

        Object realmResults;
        // The tag is chosen by matching the label against sessionLabels[0..2]. A label matching
        // none of them leaves peoInfo untagged.
        if(sessionLabel.equals(state.sessionLabels[0])){
            realmResults = StaticTables.peoNameById.valueAt(0);
            peoInfo.setTag(realmResults);
        }else if(sessionLabel.equals(state.sessionLabels[1])){
            realmResults = StaticTables.peoNameById.valueAt(1);
            peoInfo.setTag(realmResults);
        }else if(sessionLabel.equals(state.sessionLabels[2])){
            realmResults = StaticTables.peoNameById.valueAt(2);
            peoInfo.setTag(realmResults);
        }

        ImageView peoImg = new ImageView(state.context);
        RelativeLayout.LayoutParams peoImgParams = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(45, state.context), DeviceUtils.dpToPx(45, state.context));
        peoImgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        peoImg.setPadding(0, 0, DeviceUtils.dpToPx(5, state.context), 0);
        // 角色圖片
        peoImg.setImageResource(iconRes);
        peoImg.setOnClickListener(state.pageClickListener);
        peoLayout.addView(peoImg, peoImgParams);

        // Tags 0–2 mark the session for the shared pageClickListener. A label matching no session
        // leaves the image untagged.
        if (sessionLabel.equals(state.sessionLabels[0])){
            peoImg.setTag(0);
        }else if (sessionLabel.equals(state.sessionLabels[1])){
            peoImg.setTag(1);
        }else if (sessionLabel.equals(state.sessionLabels[2])){
            peoImg.setTag(2);
        }

        // detached image view, only kept in the row's view list
        ImageView web = new ImageView(state.context);
        // Never added to the layout; it only sits in the row's view list. Tag 3 keeps it apart
        // from the session tags 0–2 on the same listener.
        web.setTag(3);
        web.setOnClickListener(state.pageClickListener);
        views.add(web);

        // content box: empty state / pool list, then count and add button
        LinearLayout taskLayout = new LinearLayout(state.context);
        LinearLayout.LayoutParams taskLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        taskLayoutParams.setMargins(0, 0, DeviceUtils.dpToPx(5, state.context), 0);
        taskLayout.setPadding(DeviceUtils.dpToPx(2, state.context), DeviceUtils.dpToPx(2, state.context),
                DeviceUtils.dpToPx(2, state.context), DeviceUtils.dpToPx(2, state.context));
        taskLayout.setOrientation(LinearLayout.VERTICAL);
        taskLayout.setBackgroundResource(R.drawable.bg_black_80);
        root.addView(taskLayout, taskLayoutParams);
        views.add(taskLayout);

        RelativeLayout badgeLayout = new RelativeLayout(state.context);
        LinearLayout.LayoutParams badgeLayoutParams = new LinearLayout.LayoutParams(-1,
                (int) (state.preferences.getFloat(PreferenceKeys.SCALE_KEY, 0) * 201));

        taskLayout.addView(badgeLayout, badgeLayoutParams);

        EmptyStateBuilder emptyView = new EmptyStateBuilder();
        RelativeLayout empty = emptyView.createEmptyView(state.context, state.preferences);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-1, -1);

        // 設定成透明
        empty.setBackgroundColor(Color.TRANSPARENT);
        // Relies on EmptyStateBuilder placing an image view at child 0 and a TextView at child 1.
        // Any other layout there makes the cast or the sizing fail.
        View printerImage = empty.getChildAt(0);
        TextView printerText = (TextView) empty.getChildAt(1);
        printerText.setText("機器人尚未啟動");
        printerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        printerText.setPadding(0, 0, 0, 0);
        printerImage.getLayoutParams().width = (int) (70 * state.preferences.getFloat(PreferenceKeys.SCALE_KEY, 0));
        printerImage.getLayoutParams().height = (int) (70 * state.preferences.getFloat(PreferenceKeys.SCALE_KEY, 0));

        badgeLayout.addView(empty, params2);
        state.emptyLayouts.add(empty);

        // The grid starts hidden so the empty state shows first. It starts with the 2-column grid
        // manager; the linear manager is created but not attached, and is kept in state alongside
        // it.
        BaseRecyclerView recycler = new BaseRecyclerView(state.context);
        ViewGroup.LayoutParams params4 = new ViewGroup.LayoutParams(-1, -1);
        BaseLinearLayoutManager linearLayoutManager = new BaseLinearLayoutManager(state.context);
        BaseGridLayoutManager gridLayoutManager = new BaseGridLayoutManager(state.context, 2);
        recycler.setTouchInterceptEnabled(true);
        recycler.setLayoutManager(gridLayoutManager);
        recycler.setVisibility(View.GONE);
        badgeLayout.addView(recycler, params4);

        state.recyclerViews.add(recycler);
        state.linearLayoutManagers.add(linearLayoutManager);
        state.gridLayoutManagers.add(gridLayoutManager);

        RelativeLayout statusBottomLayout = new RelativeLayout(state.context);
        LinearLayout.LayoutParams statusBottomLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        taskLayout.addView(statusBottomLayout, statusBottomLayoutParams);

        TextView stockQty = new TextView(state.context);
        stockQty.setPadding(DeviceUtils.dpToPx(5, state.context), DeviceUtils.dpToPx(5, state.context),
                0, DeviceUtils.dpToPx(5, state.context));
        stockQty.setTextColor(Color.WHITE);
        stockQty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The count starts at 0 until the list is filled.
        stockQty.setText(Html.fromHtml("共<font color='#CDCD00'>" + 0 + "</font>檔"));
        statusBottomLayout.addView(stockQty);
        views.add(stockQty);

        // Adds this row's view list after its last entry, stockQty, so the stored list is
        // complete.
        state.rowViews.add(views);

        ImageView addImg = new ImageView(state.context);
        RelativeLayout.LayoutParams addImgParams = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(30, state.context),
                DeviceUtils.dpToPx(30, state.context));
        addImgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addImg.setPadding(DeviceUtils.dpToPx(5, state.context), DeviceUtils.dpToPx(5, state.context),
                0, DeviceUtils.dpToPx(5, state.context));
        addImg.setImageResource(R.mipmap.icon_add);
        addImg.setOnClickListener(state.addPoolClickListener);
        statusBottomLayout.addView(addImg, addImgParams);

        // 紀錄 iconViews
        state.iconViews.add(addImg);

        return root;
    }

    /**
     * Starts a fresh view list for this row. Timeline on the left, content on the right, in that
     * order.
     */
    private View createRowView(PoolController.PoolState state, int iconRes, String sessionLabel, String timeText, String statusText) {
        views = new ArrayList<>();

        LinearLayout root = new LinearLayout(state.context);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setLayoutParams(rootLayoutParams);
        views.add(root);
        root.addView(createTimelineView(state, sessionLabel));
        root.addView(createItemView(state, iconRes, sessionLabel, timeText, statusText));

        return root;
    }

    /**
     * Builds the vertical line with seven ticks, a clock icon chosen per session, and a marker
     * dot.
     */
    private View createTimelineView(PoolController.PoolState state, String sessionLabel) {
        // 第一層
        RelativeLayout root = new RelativeLayout(state.context);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(-2, -2);
        root.setPadding(DeviceUtils.dpToPx(10, state.context), 0,
                DeviceUtils.dpToPx(5, state.context), 0);
        root.setLayoutParams(rootLayoutParams);

        View timeLine = new View(state.context);
        RelativeLayout.LayoutParams timeLineParams = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(3, state.context),
                (int) (state.preferences.getFloat(PreferenceKeys.SCALE_KEY, 0) * 330));
        timeLineParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // 修改線的顏色
        timeLine.setBackgroundColor(Color.parseColor("#FF80CAC4"));
        root.addView(timeLine, timeLineParams);

        // tick marks along the timeline
        for (int i = 1; i <= 7; i++){
            View timePoint = new View(state.context);
            RelativeLayout.LayoutParams timePointParams = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(15, state.context),
                    DeviceUtils.dpToPx(3, state.context));
            timePointParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Each term is truncated on its own. At scale 1 the ticks sit at 85, 120 … 295 px,
            // inside the 330 px line. At scale 1.5 the offsets are 75 + 52·i, not a truncated
            // 127.5·i.
            timePointParams.setMargins(0, (int) (50 * state.preferences.getFloat(PreferenceKeys.SCALE_KEY, 0)) +
                    (int) (35 * state.preferences.getFloat(PreferenceKeys.SCALE_KEY, 0)) * i, 0, 0);
            // 修改線的顏色
            timePoint.setBackgroundColor(Color.parseColor("#FF80CAC4"));
            root.addView(timePoint,timePointParams);
        }

        ImageView timeImg = new ImageView(state.context);
        RelativeLayout.LayoutParams timeImgParams = new RelativeLayout.LayoutParams((int) (45 * state.preferences.getFloat(PreferenceKeys.SCALE_KEY, 0)),
                (int) (45 * state.preferences.getFloat(PreferenceKeys.SCALE_KEY, 0)));
        root.addView(timeImg, timeImgParams);
        // A label matching none of the three sessions leaves the clock with no background.
        if (sessionLabel.equals(state.sessionLabels[0])){
            timeImg.setBackgroundResource(R.mipmap.ico_time);
        }else if (sessionLabel.equals(state.sessionLabels[1])){
            timeImg.setBackgroundResource(R.mipmap.ico_time_ten);
        }else if (sessionLabel.equals(state.sessionLabels[2])){
            timeImg.setBackgroundResource(R.mipmap.ico_time_twelve);
        }

        View timeMan = new View(state.context);
        RelativeLayout.LayoutParams timeManParams = new RelativeLayout.LayoutParams((int) (15 * state.preferences.getFloat(PreferenceKeys.SCALE_KEY, 0)),
                (int) (15 * state.preferences.getFloat(PreferenceKeys.SCALE_KEY, 0)));
        // The dot sits at 60 × scale px, above the first tick at 85 × scale px.
        timeManParams.setMargins(0, (int) (50 * state.preferences.getFloat(PreferenceKeys.SCALE_KEY, 0)) +
                (int) (10 * state.preferences.getFloat(PreferenceKeys.SCALE_KEY, 0)), 0, 0);
        timeManParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        timeMan.setBackgroundResource(R.mipmap.ico_time_point);
        root.addView(timeMan, timeManParams);
        views.add(timeMan);

        return root;
    }

    /**
     * Adds a vertical container to the pool view and three rows in session order 0, 1, 2. That
     * order fixes the index of every per-row list in state.
     */
    public void buildPoolList(PoolController.PoolState state) {
        state.listContainer = new LinearLayout(state.context);
        ViewGroup.LayoutParams listContainerParams = new ViewGroup.LayoutParams(-1, -1);
        // 左上右下
        state.listContainer.setPadding(0, DeviceUtils.dpToPx(10, state.context), 0, 0);
        state.listContainer.setOrientation(LinearLayout.VERTICAL);
        state.poolView.addView(state.listContainer, listContainerParams);

        state.listContainer.addView(this.createRowView(state, R.mipmap.ico_b_peo_1, state.sessionLabels[0], "09:00 - 09:59", ""));

        state.listContainer.addView(this.createRowView(state, R.mipmap.ico_b_peo_2, state.sessionLabels[1], "10:00 - 12:14", ""));

        state.listContainer.addView(this.createRowView(state, R.mipmap.ico_b_peo_3, state.sessionLabels[2], "12:15 - 13:24", ""));
    }
}
