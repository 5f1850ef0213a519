/*
 * Save branch of the unsaved-changes prompt. It uploads the current pools for the member, reopens
 * the add menu and then records the pools as the saved baseline. The upload gets no result
 * listener, so the baseline does not depend on its reply.
 */
package com.rensavia.rensavia.object.Favourite;

import android.app.Dialog;

import com.google.gson.Gson;
import com.rensavia.rensavia.utils.LearnerUtils;

import app.ui.DialogHelper;

class SaveChangesListener implements DialogHelper.ButtonCallback {
  final AddMenuClickListener menu;

  SaveChangesListener(AddMenuClickListener menu) {
    this.menu = menu;
  }

  @Override
  public void onPressed(Dialog dialog) {
    dialog.dismiss();
    String memberToken = LearnerUtils.getMemberTokenOrLogin(menu.owner.context);
    LearnerUtils.uploadFavouritePools(menu.owner.context, memberToken, null);
    menu.showAddMenu();
    menu.owner.savedPoolsJson = new Gson().toJson(menu.owner.pools);
  }
}
