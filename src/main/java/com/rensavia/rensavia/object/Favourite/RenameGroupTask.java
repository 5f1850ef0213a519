/*
 * Opens a rename prompt on the UI thread, filled with the current name of the group at position
 * and limited by LearnerUtils.defaultPageSize. RenameGroupListener handles the result. position
 * must still be a valid index into owner.pools when run, since the pool is read at that moment.
 */
package com.rensavia.rensavia.object.Favourite;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemGroupPool;
import com.rensavia.rensavia.utils.LearnerUtils;

import app.ui.DialogHelper;

class RenameGroupTask implements Runnable {
  final FavouriteView owner;
  final int position;

  RenameGroupTask(FavouriteView owner, int position) {
    this.owner = owner;
    this.position = position;
  }

  @Override
  public void run() {
    ItemGroupPool pool = owner.pools.get(position);
    DialogHelper helper = new DialogHelper();
    helper.showInputLimited(owner.context, owner.context.getString(R.string.alert_button_ok), new RenameGroupListener(this, pool),
        owner.context.getString(R.string.alert_button_cancel), null, "請修改群組名稱", "", pool.groupName,
        LearnerUtils.defaultPageSize);
  }
}
