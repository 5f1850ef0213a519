/*
 * Shows a news list under the inherited title bar, fetching all news on creation and on each
 * pull-to-refresh and replacing the list's adapter with a new PushAdapter built from the result.
 * The last successful result is kept, so a failed fetch shows the error in a dialog and rebuilds
 * the list from that earlier data, which is null if no fetch has succeeded yet.
 */
package com.rensavia.rensavia.object.page;

import android.content.Context;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.RefreshListener;
import com.talrevex.starwave_meta.params.RFOwlData;

import app.cache.ApiClient;
import app.cache.ApiObserver;
import app.rx.SchedulerTransformers;
import app.ui.DialogHelper;

/**
 * 新聞列表
 */
public class NewsPage extends TitledListView{
    /**
     * Last successfully fetched data; null until a fetch succeeds.
     */
    RFOwlData newsData;

    public NewsPage(Context context) {
        super(context);
        this.init();
    }

    private void initRefresh(){
        this.refreshLayout.setOnRefreshListener(new RefreshListener(this.refreshLayout) {
            @Override
            public void onPullRefresh() {
                // The spinner is stopped before the fetch starts, not when it completes.
                refreshLayout.setRefreshing(false);
                getNewsData();
            }
        });
    }

    private void getNewsData(){
        ApiClient.getInstance().getRepository().fetchNews("all", Integer.MAX_VALUE)
                .compose(SchedulerTransformers.ioToMain())
                .subscribe(new ApiObserver<RFOwlData>() {
                    @Override
                    public void reportError(String errorMessage) {
                        new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok),
                                null, null, null, errorMessage);
                        recyclerView.swapAdapter(new PushAdapter(context, newsData), true);
                    }

                    @Override
                    protected void handleResult(RFOwlData data) {
                        recyclerView.swapAdapter(new PushAdapter(context, (newsData = data)), true);
                    }
                });
    }



    private void init(){
        // The listener is installed before the first fetch; TitledListView's constructor has
        // already created refreshLayout and recyclerView when this runs.
        this.initRefresh();
        this.getNewsData();
    }


}
