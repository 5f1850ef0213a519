package com.rensavia.rensavia.object;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityStockAdd;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.base.BaseDialog;

import app.ui.DeviceUtils;

import java.util.List;

/**
 * Lists stocks as tags of the form "number name" for adding them to the favourites: a tapped tag
 * opens ActivityStockAdd with that text as its Stock_Info and closes the list. Built once with
 * initViews; setTags replaces the tags before each show.
 */
public class StockTagAlertDialog extends BaseDialog {

    private LinearLayout tagsLayout;

    private ThrottledClickListener tagClickListener = new ThrottledClickListener(1500) {
        @Override
        public void onDebouncedClick(View v) {
            Intent intent = new Intent(context, ActivityStockAdd.class);
            intent.putExtra("Stock_Info", ((TextView) v).getText().toString());
            context.startActivity(intent);
            dismiss();
        }
    };

    public StockTagAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void initViews() {
        setCanceledOnTouchOutside(true);

        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundResource(R.color.bg_page);
        rootLayout.setPadding(DeviceUtils.dpToPx(10, context), 0, DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(10, context));

        RelativeLayout titleLayout = new RelativeLayout(context);
        rootLayout.addView(titleLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(45, context)));

        TextView titleText = new TextView(context);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setTextColor(Color.WHITE);
        titleText.setText("加入自選股");
        titleLayout.addView(titleText, titleParams);

        ImageView closeButton = new ImageView(context);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(DeviceUtils.dpToPx(30, context), DeviceUtils.dpToPx(30, context));
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
        closeButton.setPadding(DeviceUtils.dpToPx(5, context), DeviceUtils.dpToPx(5, context), DeviceUtils.dpToPx(5, context), DeviceUtils.dpToPx(5, context));
        closeButton.setImageResource(R.mipmap.btn_close);
        closeButton.setOnClickListener(v -> dismiss());
        titleLayout.addView(closeButton, closeParams);

        // A long list scrolls; the dialog itself stays as high as the window allows.
        ScrollView scrollView = new ScrollView(context);
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tagsLayout = new LinearLayout(context);
        tagsLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(tagsLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(rootLayout, new ViewGroup.LayoutParams(DeviceUtils.dpToPx(280, context), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * One tag per entry, in the list's order; the entries are shown as given.
     */
    public void setTags(List<String> tags) {
        tagsLayout.removeAllViews();
        for (String tag : tags) {
            TextView tagText = new TextView(context);
            LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tagParams.setMargins(0, DeviceUtils.dpToPx(5, context), 0, 0);
            tagText.setPadding(DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(8, context), DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(8, context));
            tagText.setGravity(Gravity.CENTER);
            tagText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tagText.setTextColor(Color.WHITE);
            tagText.setBackgroundResource(R.drawable.bg_tag_blue);
            tagText.setText(tag);
            tagText.setOnClickListener(tagClickListener);
            tagsLayout.addView(tagText, tagParams);
        }
    }
}
