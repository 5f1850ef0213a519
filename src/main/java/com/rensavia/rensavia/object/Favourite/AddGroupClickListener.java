/*
 * Handles the add-group entry of the add menu. When the owning view already has
 * LearnerUtils.maxWarnCount groups or more, it shows a group-full alert and stops. Otherwise it
 * opens a name prompt, limited by LearnerUtils.defaultPageSize, whose result goes to
 * NewGroupNameListener.
 */
package com.rensavia.rensavia.object.Favourite;

import android.view.View;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.LearnerUtils;

import app.ui.DialogHelper;

class AddGroupClickListener implements View.OnClickListener {
  final AddMenuClickListener menu;

  AddGroupClickListener(AddMenuClickListener menu) {
    this.menu = menu;
  }

  @Override
  public void onClick(View v) {
    // The test uses >=, so with a limit of N the prompt only opens while fewer than N groups
    // exist.
    if (menu.owner.pools.size() >= LearnerUtils.maxWarnCount) {
      DialogHelper helper = new DialogHelper();
      helper.showConfirm(menu.owner.context, menu.owner.context.getString(R.string.alert_button_ok), null, null, null, menu.owner.context.getString(R.string.alert_group_full));
      return;
    }
    DialogHelper helper = new DialogHelper();
    helper.showInputLimited(menu.owner.context, menu.owner.context.getString(R.string.alert_button_ok), new NewGroupNameListener(this),
        menu.owner.context.getString(R.string.alert_button_cancel), null, "新增群組", "請輸入群組名稱", "",
        LearnerUtils.defaultPageSize);
  }
}
