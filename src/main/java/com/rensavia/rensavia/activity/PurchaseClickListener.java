/*
 * First step of the purchase chain: a debounced click on a lock button takes the ItemVideo from
 * the button's tag. It asks the user to confirm, and OK passes the item to a new
 * PurchaseConfirmListener.
 */
package com.rensavia.rensavia.activity;

import android.view.View;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemVideo;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;

import app.ui.DialogHelper;

class PurchaseClickListener extends ThrottledClickListener {
    /**
     * The whole chain reaches the activity's context, and its loadVideos method, through this
     * field.
     */
    final ActivityVideo activity;

    PurchaseClickListener(ActivityVideo activity, int debounceMillis) {
        super(debounceMillis);
        this.activity = activity;
    }

    @Override
    public void onDebouncedClick(View v) {
        // The adapter sets this tag to the row's ItemVideo; an untagged click does nothing.
        ItemVideo item = (ItemVideo) v.getTag();
        if (item == null) {
            return;
        }

        new DialogHelper().showConfirm(activity.context, activity.context.getString(R.string.alert_button_ok), new PurchaseConfirmListener(this, item), activity.context.getString(R.string.alert_button_cancel), null, "是否確定購買？");
    }
}
