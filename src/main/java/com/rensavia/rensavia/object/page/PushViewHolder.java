/*
 * Holds the views of one adapter_push_view item and sets their fixed state once per created
 * holder. The download label is hidden, stockText shows the fixed read-more label, and links in
 * the content text become clickable spans. The header icon and paddings are scaled by the stored
 * scale factor. The fields are filled per row by the adapter; the remaining views are looked up
 * only as locals.
 */
package com.rensavia.rensavia.object.page;

import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;

import app.ui.prefs.PreferenceKeys;

class PushViewHolder extends RecyclerView.ViewHolder {
    ImageView headerImage;
    TextView nameText;

    TextView timeText;

    TextView downloadText;
    TextView contentText;

    SimpleDraweeView cover1;
    SimpleDraweeView cover2;
    SimpleDraweeView cover3;

    RelativeLayout lockLayout;

    TextView stockText;

    TextView lockMaskButton;

    View itemView;

    public PushViewHolder(@NonNull View itemView) {
        super(itemView);
        this.headerImage = (ImageView) itemView.findViewById(R.id.adapter_push_view_header);

        this.nameText = (TextView) itemView.findViewById(R.id.adapter_push_view_name);


        this.contentText = (TextView) itemView.findViewById(R.id.adapter_push_view_content);

        this.cover1 = (SimpleDraweeView) itemView.findViewById(R.id.adapter_push_view_kk);
        this.cover2 = (SimpleDraweeView) itemView.findViewById(R.id.adapter_push_view_kk2);
        this.cover3 = (SimpleDraweeView) itemView.findViewById(R.id.adapter_push_view_kk3);

        ImageView playButton = (ImageView) itemView.findViewById(R.id.adapter_push_view_btn_play);

        this.timeText = (TextView) itemView.findViewById(R.id.adapter_push_view_time);

        this.downloadText = (TextView) itemView.findViewById(R.id.adapter_push_view_download);
        TextView shareText = (TextView) itemView.findViewById(R.id.adapter_push_view_share);

        LinearLayout contentLayout = (LinearLayout) itemView.findViewById(R.id.adapter_push_view_contentlayout);
        this.lockLayout = (RelativeLayout) itemView.findViewById(R.id.adapter_push_view_lock_layout);
        LinearLayout btnLayout = (LinearLayout) itemView.findViewById(R.id.adapter_push_view_btnlayout);
        LinearLayout editLayout = (LinearLayout) itemView.findViewById(R.id.adapter_push_view_edit);
        LinearLayout deleteLayout = (LinearLayout) itemView.findViewById(R.id.adapter_push_view_delete);

        this.stockText = (TextView) itemView.findViewById(R.id.adapter_push_view_stock);

        this.lockMaskButton = (TextView) lockLayout.findViewById(R.id.view_lock_mask_btn);
        LinearLayout fakeLayout = (LinearLayout) itemView.findViewById(R.id.view_lock_mask_fake_layout);
        TextView fakeText = (TextView) itemView.findViewById(R.id.view_lock_mask_fake_txt);
        // Click listeners start cleared; PushAdapter sets stockText's listener per row when it
        // binds a link.
        this.lockMaskButton.setOnClickListener(null);
        this.stockText.setOnClickListener(null);
        this.downloadText.setVisibility(View.GONE);
        this.stockText.setVisibility(View.VISIBLE);
        // The text is fixed here; the adapter changes only the tag and the click listener.
        this.stockText.setText("→ 詳讀全文");

        // Refers to the same view as the base class's itemView, which super(itemView) set.
        this.itemView = itemView;

        // Sizes in px are the factor times a base value, and SCALE_FACTOR defaults to 0, so with
        // no stored factor the icon is 0×0. With a factor of 2 the icon is 70×70 and the item gets
        // 30 px top and 20 px bottom padding.
        this.headerImage.getLayoutParams().width
                = (int) (AppApplication.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0)*(float)35);
        this.headerImage.getLayoutParams().height
                = (int) (AppApplication.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0)*(float)35);

        // Full width and content height; PushAdapter inflates with no parent, so no params came
        // from the XML.
        this.itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        this.itemView.setPadding(0, (int) (AppApplication.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0)*(float)15), 0, (int) (AppApplication.preferences.getFloat(PreferenceKeys.SCALE_FACTOR, 0)*(float)10));

        // Linkify.ALL turns web, email, phone and map addresses in later-set text into link spans;
        // LinkMovementMethod is needed for taps on those spans to be handled.
        this.contentText.setAutoLinkMask(Linkify.ALL);
        this.contentText.setMovementMethod(LinkMovementMethod.getInstance());
        this.contentText.setLinkTextColor(Color.parseColor("#74C8FC"));
        // 10 base units on every side, e.g. 20 px with a factor of 2.
        this.contentText.setPadding(
                (int)(10* AppApplication.preferences.getFloat(PreferenceKeys.SCALE_FACTOR,0)),
                (int)(10* AppApplication.preferences.getFloat(PreferenceKeys.SCALE_FACTOR,0)),
                (int)(10* AppApplication.preferences.getFloat(PreferenceKeys.SCALE_FACTOR,0)),
                (int)(10* AppApplication.preferences.getFloat(PreferenceKeys.SCALE_FACTOR,0))
        );

        // FIT_XY stretches each cover to fill its view, ignoring aspect ratio.
        this.cover1.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
        this.cover2.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
        this.cover3.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);

        this.cover1.setTag("1");
        this.cover2.setTag("2");
        this.cover3.setTag("3");

    }
}
