/*
 * Throttled click handler for one row's download button: it keeps that row's data and shows a
 * confirm dialog whose accept action is a DownloadConfirmCallback built from this listener.
 */
package com.rensavia.rensavia.object.page;

import android.view.View;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemPush;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;

import app.ui.DialogHelper;

class ImageDownloadListener extends ThrottledClickListener {

    final PushListView listView;
    /**
     * PushListView creates a new listener for each bound row, so this always refers to that row.
     */
    final ItemPush.ItemData data;

    ImageDownloadListener(PushListView listView, int interval, ItemPush.ItemData data) {
        super(interval);
        this.listView = listView;
        this.data = data;
    }

    @Override
    public void onDebouncedClick(View view) {
        new DialogHelper().showConfirm(listView.context, listView.context.getString(R.string.alert_button_ok),
                new DownloadConfirmCallback(ImageDownloadListener.this), "open", null, "是否確定要下載 ?");
    }
}
