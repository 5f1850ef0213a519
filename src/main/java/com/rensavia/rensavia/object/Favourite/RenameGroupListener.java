/*
 * Validates the edited name for the group at task.position. An unchanged name, a blank name or a
 * name already used by any group each show an alert and leave the dialog open. An accepted name is
 * written into the pool object, becomes currentGroupName and is pushed to the tab header. Nothing
 * is sent to the server here; AddMenuClickListener's dirty check picks up the change later.
 */
package com.rensavia.rensavia.object.Favourite;

import android.app.Dialog;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemGroupPool;

import app.ui.DialogHelper;

class RenameGroupListener implements DialogHelper.InputCallback {
  final RenameGroupTask task;
  final ItemGroupPool pool;

  RenameGroupListener(RenameGroupTask task, ItemGroupPool pool) {
    this.task = task;
    this.pool = pool;
  }

  @Override
  public void onInput(Dialog dialog, String groupName) {
    // This check runs before trimming, so "abc " for a group named "abc" passes it. It then
    // matches the group itself in the duplicate check and shows the same-name alert.
    if (groupName.equals(pool.groupName)) {
      DialogHelper helper = new DialogHelper();
      helper.showConfirm(task.owner.context, task.owner.context.getString(R.string.alert_button_ok), null, null, null, "群組名稱相同");
      return;
    }
    if (("".equals(groupName.trim()))) {
      DialogHelper helper = new DialogHelper();
      helper.showConfirm(task.owner.context, task.owner.context.getString(R.string.alert_button_ok), null, null, null, "群組名稱不得為空 !");
      return;
    }
    // 判斷群組清單裡有沒有此群組名稱，如果沒有就可以儲存
    Boolean isSameName = false;
    if (task.owner.pools != null) {
      for (int i = 0; i < task.owner.pools.size(); i++) {
        ItemGroupPool listgroupName = task.owner.pools.get(i);
        if (listgroupName.groupName.equals(groupName.trim())) {
          isSameName = true;
        }
      }
    }
    if (isSameName) {
      DialogHelper helper = new DialogHelper();
      helper.showConfirm(task.owner.context, task.owner.context.getString(R.string.alert_button_ok), null, null, null, "已經有相同群組名稱 !");
    } else {
      dialog.cancel();
      pool.groupName = groupName;
      task.owner.currentGroupName = groupName;
      task.owner.subHeader.renameGroup(task.position, groupName);
    }
  }
}
