/*
 * Shows news by setting a NewsPage, built with the base class's context, as the whole content
 * view.
 */
package com.rensavia.rensavia.activity;

import android.os.Bundle;

import com.rensavia.rensavia.object.page.NewsPage;
import com.rensavia.rensavia.utils.base.BaseActivity2;

public class ActivityNews extends BaseActivity2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 主要內容
        NewsPage pageView = new NewsPage(context);
        setContentView(pageView);
    }
}
