/*
 * Validates a new group name from the add-group prompt and, if it passes, asks the owning view to
 * add and commit it. The membertoken parameter carries the typed group name, not a token.
 */
package com.rensavia.rensavia.object.Favourite;

import android.app.Dialog;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemGroupPool;
import com.rensavia.rensavia.utils.LearnerUtils;

import app.ui.DialogHelper;

class NewGroupNameListener implements DialogHelper.InputCallback {
  final AddGroupClickListener group;

  NewGroupNameListener(AddGroupClickListener group) {
    this.group = group;
  }

  @Override
  public void onInput(Dialog dialog, String membertoken) {
    // Whitespace-only input is rejected with an alert; no branch here closes the input dialog.
    if ("".equals(membertoken.trim())) {
      DialogHelper helper = new DialogHelper();
      helper.showConfirm(group.menu.owner.context, group.menu.owner.context.getString(R.string.alert_button_ok), null, null, null, "群組名稱不得為空 !");
      return;
    }
    // 判斷群組清單裡有沒有此群組名稱，如果沒有就可以儲存
    Boolean isSameName = false;
    if (group.menu.owner.pools != null) {
      for (int i = 0; i < group.menu.owner.pools.size(); i++) {
        ItemGroupPool listgroupName = group.menu.owner.pools.get(i);
        // The input is trimmed but stored names are not, so "A " matches an existing "A", while a
        // stored "A " does not match "A".
        if (listgroupName.groupName.equals(membertoken.trim())) {
          isSameName = true;

        }
      }
    }

    if (isSameName) {
      DialogHelper helper = new DialogHelper();
      helper.showConfirm(group.menu.owner.context, group.menu.owner.context.getString(R.string.alert_button_ok), null, null, null, "已經有相同群組名稱 !");
    } else {
      // An empty member token skips the request. addGroup receives the untrimmed input.
      String thumbToken = LearnerUtils.getMemberTokenOrLogin(group.menu.owner.context);
      if (!"".equals(thumbToken))
        group.menu.owner.addGroup(thumbToken, membertoken, "");
    }
  }
}
