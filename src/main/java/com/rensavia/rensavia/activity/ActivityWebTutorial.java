/*
 * Shows the official tutorial web page full screen with a title bar labelled "使用說明"
 * (instructions), building both views in code rather than from a layout. The web view is 60dp
 * taller than the screen and moved up by 60dp, so its top 60dp is off screen and its bottom
 * reaches the screen edge. The title bar is added last, so it draws over the web view. The web
 * view is paused and resumed with the activity.
 */
package com.rensavia.rensavia.activity;

import com.rensavia.rensavia.utils.ScreenHelper;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.utils.base.BaseActivity2;
import com.project.util.web.EscapeWebView;

public class ActivityWebTutorial extends BaseActivity2 {

    // ---------- Variables ----------

    protected EscapeWebView webView;
    private TitleView titleView;

    // ---------- System ----------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout background = new RelativeLayout(context);
        background.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT
                )
        );

        setContentView(background);

        webView = new EscapeWebView(context);
        // Height is the screen height plus 60dp, for example 1920 + 180 = 2100px at density 3.
        RelativeLayout.LayoutParams webParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        (int) ScreenHelper.screenHeight() + ScreenHelper.dp(60f));

        // Together with the extra height, this hides the page's top 60dp above the screen.
        webView.setY(-ScreenHelper.dp(60f));
        webView.setProgressEnable(true);
        webView.setProgressLayout(R.layout.view_progress);
        webView.loadUrl(context.getString(R.string.official_website_learn));

        titleView = new TitleView(context);
        RelativeLayout.LayoutParams titleParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

        titleView.setTitle("使用說明");

        background.addView(webView, webParams);
        background.addView(titleView, titleParams);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

}
