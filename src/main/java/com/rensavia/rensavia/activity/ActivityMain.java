/*
 * Starts ActivityLogin and finishes at once in onCreate. Activity results, resume and destroy are
 * passed on to mainView only when it is non-null.
 */
package com.rensavia.rensavia.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.rensavia.rensavia.object.main.MainView;

/**
 * Forwards straight to the login screen.
 */
public class ActivityMain extends FragmentActivity {
    private MainView mainView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null != mainView) mainView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, ActivityLogin.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mainView) mainView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != mainView) mainView.onResume();
    }
}
