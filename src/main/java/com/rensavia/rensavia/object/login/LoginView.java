package com.rensavia.rensavia.object.login;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Account login form of ActivityLogin and ActivityDPLogin, declared in activity_login.xml. The
 * form is built by its LoginPresenter once setLoginMode says which login it is.
 */
public class LoginView extends RelativeLayout {
    private LoginPresenter presenter;

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        presenter = new LoginPresenter();
        presenter.init(context, this);
    }

    /**
     * 1 is the DreamPlayer login (ActivityDPLogin), 2 the member account login (ActivityLogin).
     */
    public void setLoginMode(int mode) {
        presenter.setLoginMode(mode);
    }

    /**
     * Returns true when the result belonged to the billing flow of an expired membership and was
     * handled there.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return presenter.handleActivityResult(requestCode, resultCode, data);
    }

    public void release() {
        presenter.release();
    }
}
