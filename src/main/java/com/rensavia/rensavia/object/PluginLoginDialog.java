/*
 * Login dialog bound to one plugin and activity. The entered id and password go to plugin.login
 * together with a LoginResultHandler, which later reaches the plugin, activity and preferences
 * through this dialog.
 */
package com.rensavia.rensavia.object;

import android.app.Activity;
import android.content.Context;

class PluginLoginDialog extends com.rensavia.rensavia.object.order.LoginDialog {
    final CapitalOrderPlugin plugin;
    final Activity activity;

    PluginLoginDialog(CapitalOrderPlugin plugin, Context context, Activity activity) {
        super(context);
        this.plugin = plugin;
        this.activity = activity;
    }

    @Override
    public void login(String accountId, String password) {
        plugin.login(activity, accountId, password,
                new com.rensavia.rensavia.object.LoginResultHandler(this, accountId, password));
    }
}
