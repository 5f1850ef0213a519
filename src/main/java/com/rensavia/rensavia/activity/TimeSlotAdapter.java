/*
 * Shows a tab strip of three trading time slots. The constructor builds one HTML label per index
 * by joining an image tag for a peoNameById key, a space, that key's name, a line break and the
 * time range. bindTab renders the label for the position with Html.fromHtml, loading images at 20
 * by 20 dp. A focused tab gets a light blue frame, and an unfocused tab has its background
 * removed.
 */
package com.rensavia.rensavia.activity;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.StaticTables;

class TimeSlotAdapter extends FocusTabRecyclerView {

    private SparseArray<String> timeSlotLabels = new SparseArray<>();

    public TimeSlotAdapter(Context context, boolean focusable) {
        super(context, focusable);

        setBackgroundColor(Color.parseColor("#1D2226"));

        String[] timeSlots = { "09:00-09:59", "10:00-12:14", "12:15-13:30" };
        // Index i pairs the i-th time range with the i-th entry of peoNameById through keyAt and
        // valueAt, so that table needs at least three entries.
        for (int i = 0; i < timeSlots.length; ++i) {
            String imgTagHtml = HtmlUtils.imageTag(StaticTables.peoNameById.keyAt(i));
            // For i = 1 this yields the image tag, a space, the name, <BR> and 10:00-12:14, which
            // renders as two lines.
            String timeSlotHtml = imgTagHtml + HtmlUtils.space() + StaticTables.peoNameById.valueAt(i) + "<BR>" + timeSlots[i];
            timeSlotLabels.put(i, timeSlotHtml);
        }
    }

    @Override
    public void styleFocusedTab(TextView tab) {

        tab.setBackgroundResource(R.drawable.bg_frame_light_blue);
    }

    @Override
    public void styleUnfocusedTab(TextView tab) {

        // A resource id of 0 clears the background, undoing the frame set for focus.
        tab.setBackgroundResource(0);
    }

    @Override
    public void bindTab(TabAdapter.TabViewHolder holder, int positon, Object sub) {

        holder.label.setTextColor(Color.WHITE);
        holder.label.setPadding(densityUtils.dpToPx(3), densityUtils.dpToPx(3), densityUtils.dpToPx(3), densityUtils.dpToPx(3));
        holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // Only positions 0 to 2 have labels. The image getter is given a 20 dp width and height,
        // so every icon renders at the same size.
        CharSequence html = Html.fromHtml(timeSlotLabels.get(positon),
            HtmlUtils.imageGetter(context,0,0, densityUtils.dpToPx(20), densityUtils.dpToPx(20)), null);
        holder.label.setText(html);
    }
}
