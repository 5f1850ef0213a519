/*
 * Builds a horizontal bar of equal-width tabs. Each tab is a RelativeLayout holding a vertical
 * column with the icon above the label, and its tag is the page name that a shared click listener
 * uses to tell tabs apart. Subclasses must fill normalIcons and assign clickListener before
 * calling createTabView, because both are read while each tab is built. The constructor styles the
 * bar through initLayout.
 */
package com.rensavia.rensavia.object.tag;

import com.rensavia.rensavia.utils.ScreenHelper;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseTabView extends BaseLinearLayout {
    /**
     * Page names in tab order. Subclasses assign it, and the child views are expected to follow
     * the same order.
     */
    List<String> tabList;

    Map<String, Integer> normalIcons = new HashMap<>();
    Map<String, Integer> selectedIcons = new HashMap<>();
    String currentPage;
    int pushType = 1;
    OnClickListener clickListener;

    public BaseTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public View createTabView(final String page, boolean showText) {
        RelativeLayout rlTab = new RelativeLayout(context);
        LinearLayout.LayoutParams paramsRlTab = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Weight 1 on every tab splits the bar evenly, so five tabs each get one fifth of the
        // width and six tabs each get one sixth.
        paramsRlTab.weight = 1.0f;
        rlTab.setTag(page);
        // The tag carries the page name. clickListener is read here, so a listener assigned later
        // does not reach tabs that are already built.
        rlTab.setOnClickListener(clickListener);
        rlTab.setGravity(Gravity.CENTER);
        rlTab.setLayoutParams(paramsRlTab);

        LinearLayout llTab = new LinearLayout(context);
        RelativeLayout.LayoutParams paramsTab = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llTab.setOrientation(LinearLayout.VERTICAL);
        llTab.setGravity(Gravity.CENTER_HORIZONTAL);
        rlTab.addView(llTab, paramsTab);

        ImageView ivTab = new ImageView(context);
        int imageSize = ScreenHelper.scaleSize(22);
        // When showText is true, the icon grows from a scaled 22 to a scaled 30 and the label
        // below is hidden. When it is false, the small icon keeps its label.
        if (showText) {
            imageSize = ScreenHelper.scaleSize(30);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
        // Unboxing the map value throws if page has no entry in normalIcons, so every page must be
        // registered before its tab is created.
        ivTab.setBackgroundResource(normalIcons.get(page));
        llTab.addView(ivTab, params);

        TextView tvTab = new TextView(context);
        LinearLayout.LayoutParams paramsTv = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tvTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tvTab.setTextColor(Color.WHITE);
        tvTab.setText(page);
        if (showText) {
            tvTab.setVisibility(View.GONE);
        }
        llTab.addView(tvTab, paramsTv);

        return rlTab;
    }

    public void initLayout() {
        this.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.setPadding(ScreenHelper.scaleSize(5), ScreenHelper.scaleSize(8), ScreenHelper.scaleSize(5), ScreenHelper.scaleSize(5));
        this.setBackgroundResource(R.drawable.bg_tag_background);
        this.setLayoutParams(params);
    }
}
