/*
 * Discard branch of the unsaved-changes prompt: it closes the prompt and reloads pools from the
 * server, replacing local edits, then reopens the add menu.
 */
package com.rensavia.rensavia.object.Favourite;

import android.app.Dialog;

import app.ui.DialogHelper;

class DiscardChangesListener implements DialogHelper.ButtonCallback {
  final AddMenuClickListener menu;

  DiscardChangesListener(AddMenuClickListener menu) {
    this.menu = menu;
  }

  @Override
  public void onPressed(Dialog dialog) {
    dialog.dismiss();
    menu.owner.reloadPools();
    menu.showAddMenu();
  }
}
