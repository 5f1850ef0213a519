/*
 * Posted to the pager after its adapter is installed, and picks the first page to show. That is
 * the 基本 page when a stock code is set and the hosting activity's intent carries
 * AUTO_JUMP_CONVERT_PAGE as true, otherwise the tab named by klineTitle.
 */
package com.rensavia.rensavia.object.stock.panel;

import com.rensavia.rensavia.activity.ActivityStockInfo;
import com.rensavia.rensavia.utils.LearnerUtils;

class ConvertPageJumper implements Runnable {
    final StockDepthPanel panel;

    ConvertPageJumper(StockDepthPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        // The context is cast to ActivityStockInfo without a check; a missing intent or extra
        // counts as false.
        boolean isFromConvertPage = (((ActivityStockInfo) panel.context).getIntent() != null) &&
                ((ActivityStockInfo) panel.context).getIntent().getBooleanExtra("AUTO_JUMP_CONVERT_PAGE", false);
        if (!LearnerUtils.isEmptyValue(panel.stockCode) && isFromConvertPage) {
            // indexOfPage returns -1 when no tab has the title, and that value is passed on
            // unchanged.
            panel.pagerView.scrollToPosition(panel.indexOfPage("基本"));
        } else {
            if (panel.tabStrip != null)
                panel.tabStrip.selectTab(panel.indexOfPage(panel.klineTitle));
        }
    }
}
