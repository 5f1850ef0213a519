/*
 * Handles the add-stock entry of the add menu. It sets the owner's favouriteDefault flag, passes
 * the owner to the title bar, starts ActivityStockAdd and then cancels the menu dialog if it is
 * still showing.
 */
package com.rensavia.rensavia.object.Favourite;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.rensavia.rensavia.activity.ActivityStockAdd;

class AddStockClickListener implements View.OnClickListener {
  final AddMenuClickListener menu;
  final Dialog dialog;

  AddStockClickListener(AddMenuClickListener menu, Dialog dialog) {
    this.menu = menu;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    menu.owner.favouriteDefault = true;
    menu.owner.getTitleView().setFavouriteDefault(menu.owner);
    Intent i = new Intent(menu.owner.context, ActivityStockAdd.class);
    menu.owner.context.startActivity(i);
    if (dialog.isShowing())
      dialog.cancel();
  }
}
