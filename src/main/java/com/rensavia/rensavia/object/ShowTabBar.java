/*
 * Tab strip of five labels, 5, 15, 30, 60 and 日, each with a second line holding a small coloured
 * dot or placeholder space. setItemSocket compares the item's price with a value derived from each
 * entry of item.ma and picks a red, green or white dot. Null or invalid input falls back to
 * resetData, which puts HtmlUtils.space() where the dots go. Each refresh builds labels with
 * buildLabels and passes them to setItems, which replaces the adapter with a new TabAdapter.
 */
package com.rensavia.rensavia.object;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.rensavia.rensavia.domain.ItemSocket;
import com.rensavia.rensavia.object.listener.TouchGestureListener;
import com.rensavia.rensavia.utils.HtmlUtils;
import com.rensavia.rensavia.utils.LearnerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShowTabBar extends FocusTabRecyclerView {

    /**
     * The three dots differ only in colour; each is the ● glyph wrapped by wrapSmall and
     * wrapColor, and bindTab later renders it through Html.fromHtml.
     */
    private final String whiteDot = HtmlUtils.wrapColor("#FFFFFF",
            HtmlUtils.wrapSmall("●", 3));
    private final String redDot = HtmlUtils.wrapColor("#FF0000",
            HtmlUtils.wrapSmall("●", 3));
    private final String greenDot = HtmlUtils.wrapColor("#00FF00",
            HtmlUtils.wrapSmall("●", 3));

    public ShowTabBar(Context context) {
        super(context);

        initLayout();
    }

    public ShowTabBar(Context context, AttributeSet attrs) {

        super(context, attrs);

        initLayout();

    }

    private void initLayout() {

        setShowType(2);
        this.autoResize = false;
        resetData();

    }

    /**
     * Five texts are expected, one per %s. The result is split on commas, so a text that contains
     * a comma would break into extra tabs.
     */
    private List<String> buildLabels(String... texts) {

        final String s = String.format(
                "5<BR>%s,15<BR>%s,30<BR>%s,60<BR>%s,日<BR>%s",
                (Object[]) texts);
        return new ArrayList<>(
                Arrays.asList(s.split(",")));

    }

    /**
     * Both overrides are empty, so focus changes add no styling of their own; bindTab alone sets
     * the look.
     */
    @Override
    public void styleUnfocusedTab(TextView view) {
    }

    @Override
    public void styleFocusedTab(TextView view) {
    }

    @Override
    public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int position, Object item) {

        holder.label.setPadding(this.screenHelper.dpToPx(0.0F), this.screenHelper.dpToPx(2.0F), this.screenHelper.dpToPx(0.0F), this.screenHelper.dpToPx(2.0F));
        holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        holder.label.setTypeface(Typeface.DEFAULT_BOLD);
        holder.label.setTextColor(Color.WHITE);
        // Labels hold HTML such as "5<BR>" plus a dot, so they are parsed rather than set as plain
        // text.
        holder.label.setText(Html.fromHtml(item + ""));

    }

    @Override
    public void setItems(List<?> items, final OnTabEventListener clickListener, int defIndex) {

        this.items = items;

        this.clickListener = clickListener;
        if(this.clickListener != null) {
            // A gesture listener is created only when a click listener is given; every call in
            // this class passes null.
            this.touchListener = new TouchGestureListener(this.context2, defIndex) {
                @Override
                public void onGestureEvent(View view, MotionEvent e, int index) {

                    try {

                        Object item = view.getTag();
                        String tag = item.toString();
                        // The view's tag must be its position as a decimal string; a missing or
                        // non-numeric tag ends in the catch below and the event is dropped.
                        int tagIndex = Integer.valueOf(tag);

                        if (focusEnabled) setFocusIndex(tagIndex);

                        OnTabEventListener listener = ShowTabBar.this.clickListener;

                        if (listener != null) {

                            final TextView textView = (TextView) view;
                            listener.onItemEvent(textView, tagIndex, e, index);

                        }

                    } catch (Exception e1) {

                        e1.printStackTrace();

                    }

                }

            };

        }

        // A null or empty list, as setDataOrClear(true) passes, removes the adapter instead of
        // building tabs.
        if (LearnerUtils.isEmptyValue(this.items)) {

            setTabAdapter(null, true);

            return;

        }

        this.adapter = null;
        this.adapter = new TabAdapter();
        setTabAdapter(this.adapter, true);

    }

    public void resetData() {

        setDataOrClear(false);

    }

    public void setDataOrClear(boolean clear) {

        List<String> labels = null;

        if(clear == false) {

            labels = buildLabels(
                    HtmlUtils.space(),
                    HtmlUtils.space(),
                    HtmlUtils.space(),
                    HtmlUtils.space(),
                    HtmlUtils.space());

        }

        setItems(labels, null, 0);

    }

    public void setItemSocket(ItemSocket item) {

        if (item == null ||
                !LearnerUtils.isFloat(item.price) ||
                item.ma == null) {

            resetData();

            return;

        }

        String[] ma = new String[5];
        Float f = Float.valueOf(item.price);

        for(int i = 0; i < item.ma.size(); i++) {

            Float[] floats = item.ma.valueAt(i);

            // The price is added to floats[0] and 1 to floats[1] before dividing. Example: floats
            // {95, 9} and price 11 give (95 + 11) / 10 = 10.6; since 11 > 10.6 the red dot is
            // chosen, a lower price picks green and an equal one white.
            float a = (float) (floats[0] + Float.valueOf(item.price)) / (float) (floats[1] + 1);

            ma[i] = (f.floatValue() > a) ? this.redDot : (f.floatValue() < a ? this.greenDot : this.whiteDot);

        }

        List labels = buildLabels(ma);

        setItems(labels, null, 0);

    }

}
