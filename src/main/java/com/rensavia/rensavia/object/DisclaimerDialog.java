/*
 * Builds, entirely in code, a full-screen dialog with a bold title, the disclaimer_info string
 * resource in a scrollable area, and an agree button below it. buildLayout runs once from the
 * constructor and reads the density-scaled sizes from screenUtil. The button, the back key and a
 * touch outside all end in cancel(), so the cancel path cannot tell agreement apart from
 * dismissal.
 */
package com.rensavia.rensavia.object;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.base.BaseDialog;
import com.rensavia.rensavia.utils.base.ChainableTextView;

public class DisclaimerDialog extends BaseDialog {

    public DisclaimerDialog(Context context) {

        super(context, R.style.dialogBgStyle);

        // Must follow super(...), since buildLayout reads context and screenUtil, which this class
        // does not declare and inherits from BaseDialog.
        buildLayout();

    }
    
    /**
     * Agreement is not recorded here; the click only cancels the dialog, the same outcome as
     * backing out.
     */
    private void onAgreeClicked(View view) {

        cancel();

    }

    void buildLayout() {

        // Both flags let the user dismiss the dialog without pressing the button.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        ViewGroup.LayoutParams backgroundParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout backgroundLayout = new LinearLayout(this.context);
        backgroundLayout.setOrientation(LinearLayout.VERTICAL);
        backgroundLayout.setLayoutParams(backgroundParams);
        // ARGB colour: the leading B0 alpha byte (176 of 255) gives a translucent black behind the
        // white text.
        backgroundLayout.setBackgroundColor(Color.parseColor("#B0000000"));

        ScrollView scrollView = new ScrollView(this.context);
        LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With weight 1 the scroll view takes whatever height the title and button leave over, so
        // a long disclaimer scrolls instead of pushing the button off screen.
        scrollViewParams.weight = 1.0f;

        ViewGroup.LayoutParams rootLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Wraps the body text because a ScrollView accepts only one direct child.
        LinearLayout rootLayout = new LinearLayout(this.context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        ViewGroup.LayoutParams disclaimerTitleLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ChainableTextView informationTitleView = new ChainableTextView(this.context);
        informationTitleView.withLayoutParams(disclaimerTitleLayoutParams);
        informationTitleView.withPadding(0, this.screenUtil.scaleByDensity(20), 0, this.screenUtil.scaleByDensity(5));
        informationTitleView.withGravity(Gravity.CENTER);
        informationTitleView.withTypeface(Typeface.DEFAULT_BOLD);
        informationTitleView.withTextSize(20.0f);
        informationTitleView.withTextColor(Color.WHITE);
        informationTitleView.withText("免責聲明");

        ViewGroup.LayoutParams disclaimerInfoLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ChainableTextView disclaimerInfoView = new ChainableTextView(this.context);
        disclaimerInfoView.withLayoutParams(disclaimerInfoLayoutParams);
        disclaimerInfoView.withPadding(this.screenUtil.scaleByDensity(15), this.screenUtil.scaleByDensity(15), this.screenUtil.scaleByDensity(15), this.screenUtil.scaleByDensity(15));
        disclaimerInfoView.withTextColor(Color.WHITE);
        disclaimerInfoView.withTextSize(16.0f);
        // The body comes from a string resource, while the title and button label are literal
        // strings.
        disclaimerInfoView.withText(this.context.getString(R.string.disclaimer_info));

        rootLayout.addView(disclaimerInfoView, disclaimerInfoLayoutParams);
        scrollView.addView(rootLayout, rootLayoutParams);

        LinearLayout.LayoutParams agreeButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        agreeButtonLayoutParams.setMargins(this.screenUtil.scaleByDensity(15), this.screenUtil.scaleByDensity(15), this.screenUtil.scaleByDensity(15), this.screenUtil.scaleByDensity(15));
        Button agreeBtn = new Button(this.context);
        agreeBtn.setBackgroundResource(R.drawable.bg_button_pink);
        agreeBtn.setTextColor(Color.WHITE);
        agreeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        agreeBtn.setText("同意並繼續");
        agreeBtn.setOnClickListener(view -> onAgreeClicked(view));

        // Children are added in display order: title at the top, scroll area in the middle, button
        // at the bottom.
        backgroundLayout.addView(informationTitleView, disclaimerTitleLayoutParams);
        backgroundLayout.addView(scrollView, scrollViewParams);
        backgroundLayout.addView(agreeBtn, agreeButtonLayoutParams);

        setContentView(backgroundLayout);

    }

}
