/*
 * Fills the dialog built by LoginDialog2 with rootLayout and handles the login button. A tap reads
 * and trims both text fields and shows an OK-only alert when either is blank; otherwise it passes
 * both strings to login.
 */
package com.rensavia.rensavia.object.order;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.ui.DialogHelper;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;

public class LoginDialog extends LoginDialog2 {


    public LoginDialog(Context context) {
        super(context);
        // Runs after super(context), so rootLayout, loginButton and the input fields made by the
        // parent already exist when they are wired here.
        bindEvents();
    }

    public void bindEvents() {
        dialog.setContentView(rootLayout, new ViewGroup.LayoutParams(-1, -1));
        loginButton.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                final String account = accountInput.getText().toString().trim();
                final String password = passwordInput.getText().toString().trim();
                // The test runs on the trimmed text, so a field holding only spaces counts as
                // empty.
                if ("".equals(account) || "".equals(password)) {
                    // show error
                    DialogHelper dialogHelper = new DialogHelper();
                    // The OK button's callback only dismisses the alert, so the user stays in this
                    // dialog to fix the input.
                    dialogHelper.showConfirm(context, context.getString(R.string.alert_button_ok), (obj) -> {
                        obj.dismiss();
                    }, null, null, context.getString(R.string.alert_login_empty));
                } else {
                    login(account, password);
                }
            }
        });
    }

    public void login(String account, String password) {
        throw null;
    }
}
