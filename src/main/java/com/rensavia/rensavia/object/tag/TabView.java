/*
 * A bottom tab bar whose set of tabs depends on the capital_order_enable preference: six tabs,
 * including 交易, when it is true and five otherwise. Construction registers the icons first, then
 * the click listener, then creates the tabs, because tab building reads both. A click either
 * launches ActivityShow for the 實境秀 tab or calls setCurrentPage. setCurrentPage repaints every
 * tab, highlights the chosen one and swaps the matching fragment into home_page_fragment_layout.
 */
package com.rensavia.rensavia.object.tag;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.screen.FavouriteFragment;
import com.rensavia.rensavia.screen.HomeFragment;
import com.rensavia.rensavia.screen.OrderFragment;
import com.rensavia.rensavia.screen.PoolFragment;
import com.rensavia.rensavia.screen.PushFragment;
import com.rensavia.rensavia.screen.SettingFragment;
import com.rensavia.rensavia.activity.ActivityShow;

import java.util.Arrays;

public class TabView extends BaseTabView {

    private String[] defaultTabs = {"自選", "股池", "實境秀", "會長", "設定"};
    private String[] tradeTabs = {"自選", "股池", "實境秀","交易", "會長", "設定"};

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initClickListener() {
        clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // This tab only opens ActivityShow. currentPage, the highlighted tab and the shown
                // fragment stay as they were.
                if ("實境秀".equals(view.getTag())) {
                    Intent intent = new Intent(context, ActivityShow.class);
                    context.startActivity(intent);
                } else {
                    TabView.this.setCurrentPage(view.getTag().toString());
                }
            }
        };
    }

    private void addTabViews() {
        boolean capitalOrderEnable = preferences.getBoolean("capital_order_enable", false);
        if (capitalOrderEnable) {
            tabList = Arrays.asList(tradeTabs);
        } else {
            tabList = Arrays.asList(defaultTabs);
        }
        for (int i = 0; i < tabList.size(); i++) {
            String page = tabList.get(i);
            // Only 實境秀 gets showText true, and only when trading is off. In the five-tab bar it
            // therefore shows the larger icon without a label, and every other tab passes false.
            View tabView = createTabView(page, "實境秀".equals(page) ? !capitalOrderEnable : false);
            root.addView(tabView);
        }
    }

    private void initIcons() {
        normalIcons.put("自選", R.mipmap.ico_nav_self);
        selectedIcons.put("自選", R.mipmap.ico_nav_self_on);
        normalIcons.put("股池", R.mipmap.ico_nav_stock);
        selectedIcons.put("股池", R.mipmap.ico_nav_stock_on);
        // Home maps to resource id 0, so its icon view would get no background. Home is in neither
        // tab list and is reached only by a direct setCurrentPage call.
        normalIcons.put("Home", 0);
        selectedIcons.put("Home", 0);
        normalIcons.put("會長", R.mipmap.btn_man);
        selectedIcons.put("會長", R.mipmap.btn_man_clicked);
        normalIcons.put("設定", R.mipmap.ico_nav_set);
        selectedIcons.put("設定", R.mipmap.ico_nav_set_on);
        normalIcons.put("交易", R.mipmap.ico_nav_sale);
        selectedIcons.put("交易", R.mipmap.ico_nav_sale_on);
        normalIcons.put("實境秀", R.mipmap.ico_nav_rob);
        // Both states use the same image, so selecting this tab changes only its label colour.
        selectedIcons.put("實境秀", R.mipmap.ico_nav_rob);
    }

    public String getCurrentPage() {
        return currentPage;
    }

    /**
     * A null page fails at the switch below, after the tabs have already been repainted.
     */
    public void setCurrentPage(String page) {
        currentPage = page;
        // 設定每一個 tab 初始化
        for (int i = 0; i < tabList.size(); i++) {
            // Assumes child i of this view is the tab built for tabList entry i, laid out as
            // RelativeLayout, then LinearLayout, then icon and label.
            RelativeLayout rl_tab = (RelativeLayout) getChildAt(i);
            LinearLayout ll_tab = (LinearLayout) rl_tab.getChildAt(0);
            View iv_img = ll_tab.getChildAt(0);
            iv_img.setBackgroundResource(normalIcons.get(tabList.get(i)));
            TextView tv_txt = (TextView) ll_tab.getChildAt(1);
            tv_txt.setTextColor(Color.WHITE);
        }
        // 設定目前正在瀏覽的 tab
        int index = tabList.indexOf(currentPage);
        // A page not in tabList, such as Home, leaves every tab in its normal state but still goes
        // on to the fragment switch.
        if (index >= 0) {
            RelativeLayout rl_tab = (RelativeLayout) getChildAt(index);
            LinearLayout ll_tab = (LinearLayout) rl_tab.getChildAt(0);
            View iv_img = ll_tab.getChildAt(0);
            iv_img.setBackgroundResource(selectedIcons.get(tabList.get(index)));
            TextView tv_txt = (TextView) ll_tab.getChildAt(1);
            tv_txt.setTextColor(Color.parseColor("#00B7EE"));
        }

        // context must be a FragmentActivity, or this cast throws.
        FragmentActivity activity = (FragmentActivity) context;
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction;

        // Each case replaces the container with a fresh fragment instance tagged with the page
        // name. The 會長 page reads pushType at this moment, so setPushType must be called first to
        // take effect.
        switch (currentPage) {
            case "自選":
                transaction = manager.beginTransaction();
                transaction.replace(R.id.home_page_fragment_layout, FavouriteFragment.newInstance(), "自選");
                break;
            case "股池":
                transaction = manager.beginTransaction();
                transaction.replace(R.id.home_page_fragment_layout, PoolFragment.newInstance(), "股池");
                break;
            case "Home":
                transaction = manager.beginTransaction();
                transaction.replace(R.id.home_page_fragment_layout, HomeFragment.newInstance(), "Home");
                break;
            case "會長":
                transaction = manager.beginTransaction();
                transaction.replace(R.id.home_page_fragment_layout, PushFragment.newInstance(pushType), "會長");
                break;
            case "設定":
                transaction = manager.beginTransaction();
                transaction.replace(R.id.home_page_fragment_layout, SettingFragment.newInstance(), "設定");
                break;
            case "交易":
                transaction = manager.beginTransaction();
                transaction.replace(R.id.home_page_fragment_layout, OrderFragment.newInstance(), "交易");
                break;
            // By this point the tabs have already been reset, so an unknown page leaves no tab
            // highlighted and the shown fragment unchanged.
            default:
                // 未知的頁面不切換 fragment
                return;
        }
        // commit schedules the replacement on the fragment manager rather than running it
        // immediately.
        transaction.commit();
    }

    public void setPushType(int pushType) {
        this.pushType = pushType;
    }

    public void initView() {
        // Order matters: createTabView reads normalIcons and attaches clickListener, so both must
        // be set before addTabViews runs.
        initIcons();
        initClickListener();
        addTabViews();
    }
}
