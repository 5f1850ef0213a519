/*
 * Builds the order dialog's views in code. A dimmed full-screen root cancels the dialog when
 * tapped. A centered content column holds the action tabs, a two-column info grid, a hidden input
 * view and a confirm button, with a close icon placed above it. The views are public fields so the
 * subclass can fill them and attach listeners.
 */
package com.rensavia.rensavia.object.order;

import com.rensavia.rensavia.utils.ScreenHelper;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.utils.base.BaseDialog;
import com.rensavia.rensavia.utils.base.BaseGridLayoutManager;

class OrderDialogBase extends BaseDialog {

    /**
     * Assigned in buildLayout, which the constructor runs, so a subclass can use them right after
     * super(context).
     */
    public ImageView closeButton;
    public FocusTabRecyclerView optionList;
    public FocusTabRecyclerView infoList;
    public PriceStepperView priceInputView;
    public TextView confirmButton;

    public OrderDialogBase(Context context) {
        super(context, R.style.dialogStyle);
        buildLayout();
    }

    private void buildLayout() {
        RelativeLayout rootLayout = new RelativeLayout(this.context);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(-1, -1);
        rootLayout.setPadding(ScreenHelper.dp( 10.0F), 0, ScreenHelper.dp(10.0F), 0);
        // Semi-transparent backdrop; a tap on it reaches onCloseClick and cancels the dialog.
        rootLayout.setBackgroundColor(Color.parseColor("#80000000"));
        rootLayout.setOnClickListener(OrderDialogBase.this::onCloseClick);
        LinearLayout contentLayout = new LinearLayout(this.context);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(-1, -2);
        // 13 is CENTER_IN_PARENT, centering the content both ways.
        contentParams.addRule(13);
        contentLayout.setBackgroundColor(Color.parseColor("#FF4B637A"));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // The id lets the close icon be placed above this layout.
        contentLayout.setId(R.id.order_dialog_content_layout);
        // 攔截點擊，避免觸發外層的關閉
        contentLayout.setOnClickListener(view -> {});
        rootLayout.addView(contentLayout, contentParams);

        optionList = new FocusTabRecyclerView(this.context, false) {
            @Override
            public void styleFocusedTab(TextView label) {
                label.setBackgroundColor(Color.parseColor("#FF6C849B"));
                label.setTextColor(Color.WHITE);
            }

            @Override
            public void styleUnfocusedTab(TextView label) {
                // 0 gives unfocused tabs a transparent background.
                label.setBackgroundColor(0);
                label.setTextColor(Color.parseColor("#FFB5C1CD"));
            }

            @Override
            public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int index, Object item) {
                holder.label.setPadding(0, ScreenHelper.dp(10.0F), 0, ScreenHelper.dp(10.0F));
                holder.label.setTextSize(18);
            }
        };
        LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(-1, -2);
        optionList.setShowType(2);
        contentLayout.addView(optionList, optionParams);


        infoList = new FocusTabRecyclerView(this.context, false) {
            @Override
            public void styleFocusedTab(TextView label) {}

            @Override
            public void styleUnfocusedTab(TextView label) {}

            @Override
            public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder holder, int index, Object item) {
                holder.label.getLayoutParams().width = -1;
                holder.label.setPadding(0, ScreenHelper.dp(5f), 0, ScreenHelper.dp(5f));
                holder.label.setTextColor(Color.WHITE);
                holder.label.setTextSize(18);
                // Item text is parsed as HTML, so markup in row values is rendered.
                holder.label.setText(Html.fromHtml(item.toString()));
                // Even indexes are labels aligned left and odd indexes are values aligned right,
                // so rows must come as label-value pairs.
                int row = index % 2;
                holder.label.setGravity(row == 0 ? Gravity.LEFT : Gravity.RIGHT);
            }
        };

        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(-1, -2);
        infoList.setPadding(ScreenHelper.dp(15.0F), ScreenHelper.dp(10.0F),
                ScreenHelper.dp(15.0F), ScreenHelper.dp(10.0F));
        // Two columns put each label beside its value.
        infoList.setLayoutManager(new BaseGridLayoutManager(context, 2));
        // Info rows are display only and take no focus.
        infoList.focusEnabled = false;
        contentLayout.addView(infoList, infoParams);

        priceInputView = new PriceStepperView(context);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(-1, ScreenHelper.dp(30.0F));
        inputParams.setMargins(ScreenHelper.dp(10F), ScreenHelper.dp(10.0F), ScreenHelper.dp(10.0F), ScreenHelper.dp(20.0F));
        // Hidden until the subclass shows it for a tab that takes input.
        priceInputView.setVisibility(View.GONE);
        contentLayout.addView(priceInputView, inputParams);

        this.confirmButton = new TextView(this.context);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(-1, -2);
        this.confirmButton.setPadding(0, ScreenHelper.dp(10.0F), 0, ScreenHelper.dp(10.0F));
        this.confirmButton.setBackgroundResource(R.color.pink);
        this.confirmButton.setTextColor(Color.WHITE);
        this.confirmButton.setGravity(Gravity.CENTER);
        this.confirmButton.setTextSize(16);
        this.confirmButton.setText("確認");
        contentLayout.addView(this.confirmButton, confirmParams);
        closeButton = new ImageView(this.context);
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(ScreenHelper.dp(30.0F), ScreenHelper.dp(30.0F));
        closeParams.setMargins(0, 0, ScreenHelper.dp(10.0F), 0);
        closeParams.addRule(2, R.id.order_dialog_content_layout); //RelativeLayout.ABOVE
        closeParams.addRule(11); //RelativeLayout.ALIGN_PARENT_RIGHT
        closeButton.setPadding(ScreenHelper.dp(7F), ScreenHelper.dp(7.0F), ScreenHelper.dp(7F), ScreenHelper.dp(7.0F));
        closeButton.setImageResource(R.mipmap.btn_close);
        rootLayout.addView(closeButton, closeParams);

        this.dialog.setContentView(rootLayout, rootParams);
        // Back press and touches outside both cancel, the same as tapping the backdrop.
        this.dialog.setCancelable(true);
        this.dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Uses cancel rather than dismiss, so cancel listeners run.
     */
    private void onCloseClick(View view) {
        this.dialog.cancel();
    }

}
