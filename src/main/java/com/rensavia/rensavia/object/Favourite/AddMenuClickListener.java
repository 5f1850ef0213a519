/*
 * Reacts to the view's add button by first checking for unsaved group edits. It compares a fresh
 * Gson serialization of owner.pools with owner.savedPoolsJson. If they differ, the user must save
 * (SaveChangesListener) or discard (DiscardChangesListener) before the menu appears; otherwise the
 * menu opens at once. showAddMenu builds a cancelable dialog whose stock, group and close buttons
 * lead to the other listeners in this package, and both prompt listeners call it back when they
 * finish.
 */
package com.rensavia.rensavia.object.Favourite;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.rensavia.rensavia.R;

import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.ui.prefs.PreferenceKeys;

class AddMenuClickListener implements View.OnClickListener {
  final FavouriteView owner;

  AddMenuClickListener(FavouriteView owner) {
    this.owner = owner;
  }

  public void showAddMenu() {
    final Dialog dialog = new Dialog(owner.context, R.style.dialogBgStyle);
    dialog.setCancelable(true);
    dialog.setContentView(R.layout.favourite_add);
    dialog.findViewById(R.id.favourite_add_stock).setOnClickListener(new AddStockClickListener(this, dialog));
    dialog.findViewById(R.id.favourite_add_group).setOnClickListener(new AddGroupClickListener(this));
    // Button size and bottom margin are scaled by the screen density stored in preferences. For
    // example, at density 2 the button is 100 px square and its bottom margin is 70 + 24 +
    // dpToPx(10) px.
    LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams((int) (50 * owner.preferences.getFloat(PreferenceKeys.SCREEN_DENSITY, 0)),
        (int) (50 * owner.preferences.getFloat(PreferenceKeys.SCREEN_DENSITY, 0)));
    dp.setMargins(0, 0, 0, (int) (35 * owner.preferences.getFloat(PreferenceKeys.SCREEN_DENSITY, 0)) + 24 + DeviceUtils.dpToPx(10, owner.context));
    dialog.findViewById(R.id.favourite_add_btndelete).setLayoutParams(dp);
    dialog.findViewById(R.id.favourite_add_btndelete).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (dialog.isShowing())
          dialog.cancel();
      }
    });
    dialog.show();
  }

  @Override
  public void onClick(View v) {
    Gson gson = new Gson();
    if (!owner.savedPoolsJson.equals(gson.toJson(owner.pools))) {
      DialogHelper helper = new DialogHelper();
      helper.showConfirm(owner.context, owner.context.getString(R.string.alert_button_ok), new SaveChangesListener(this),
          owner.context.getString(R.string.alert_button_cancel), new DiscardChangesListener(this),
          "是否儲存修改之內容 ?");
    } else {
      // 顯示功能選單
      showAddMenu();
    }
  }
}
