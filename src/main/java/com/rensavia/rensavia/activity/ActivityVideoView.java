package com.rensavia.rensavia.activity;

import com.rensavia.rensavia.utils.ScreenHelper;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.e_2;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.base.BaseActivity2;

import app.ui.DialogHelper;
import e.b.a.b.a0;
import e.b.a.b.i0;
import e.b.a.b.i_2;
import e.b.a.b.j0;
import e.b.a.b.k_2;
import e.b.a.b.s0.c0.l;
import e.b.a.b.s0.y;
import e.b.a.b.u0.h_2;
import e.b.a.b.v0.r;
import e.b.a.b.w0.f0;
import e.b.a.b.w0.m;
import e.b.a.b.x;

import java.net.URL;
import java.net.URLEncoder;

public class ActivityVideoView extends BaseActivity2 implements a0.a_2 {

    PlayerView playerView;

    String videoUrl;
    String pageTitle;
    i0 player;
    ProgressDialog progressDialog;

    float[] speeds = {1.0f, 1.25f, 1.5f, 1.75f, 2.0f};
    int speedIndex = -1;
    int controlsHeight = -1;

    Button speedButton;

    @Override
    public void u() {

    }

    @Override
    public void p(j0 timeline, Object manifest, int reason) {

    }

    @Override
    public void n(int repeatMode) {
    }

    @Override
    public void h(int i) {

    }

    @Override
    public void c(x playbackParameters) {

    }

    @Override
    public void d(boolean playWhenReady, int i) {
        if (i == 3) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void f(boolean b) {

    }

    @Override
    public void D(y trackGroups, h_2 trackSelections) {

    }

    @Override
    public void G(boolean b) {

    }

    @Override
    public void s(i_2 error) {
        String strMsg = "";

        switch (error.h) {
            case 0:
                strMsg = error.e().getMessage();
                break;
            case 1:
                strMsg = error.d().getMessage();
                break;
            case 2:
                strMsg = error.f().getMessage();
                break;
        }

        DialogHelper dialog = new DialogHelper();
        dialog.showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
            @Override
            public void onPressed(Dialog dialog) {
                dialog.cancel();
                progressDialog.cancel();
            }
        }, null, null, strMsg);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        if (savedInstanceState == null) {
            pageTitle = getIntent().getStringExtra("page_title");
            videoUrl = getIntent().getStringExtra(pageUrl);
        } else {
            pageTitle = savedInstanceState.getString("page_title");
            videoUrl = savedInstanceState.getString(pageUrl);
        }
        View controls = (View) findViewById(R.id.exo_play).getParent().getParent();
        playerView = (PlayerView) findViewById(R.id.VideoView);
        player = k_2.b(context);
        playerView.setPlayer(player);
        player.w(this);

        speedButton = findViewById(R.id.PlayBack);
        speedButton.setAlpha(1f);
        speedButton.setBackgroundResource(R.drawable.bg_round_black_blue);
        controls.post(() -> measureControls(controls));

        if (prefs.getFloat("play_speed", 1f) == 1f) {
            speedIndex = 0;
        }
        applySpeed(prefs.getFloat("play_speed", 1f));

        speedButton.setOnClickListener((speedView) -> {
            cycleSpeed(speedView);
        });

        playerView.setControllerVisibilityListener(new e_2.c_2() {
            @Override
            public void a(int visibility) {
                adjustButtonMargin(visibility);
            }
        });

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("正在處理中...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        progressDialog.show();

        String realUrl = videoUrl;
        try {
            if (videoUrl.contains("mp4:") && videoUrl.contains(".mp4")) {
                String fileName = videoUrl.substring(videoUrl.indexOf("mp4:") + 4, videoUrl.indexOf(".mp4"));
                String encodedFileName = URLEncoder.encode(fileName, "UTF-8");
                encodedFileName = encodedFileName.replace("+", "%20");
                realUrl = videoUrl.replace(fileName, encodedFileName);
                m.b("KF","Html realUrl = " + realUrl);
                m.b("KF","Html FileName = " + fileName);
            }
        } catch (Exception ex) {
        }

        r dataSourceFactory =
                new r(
                        context,
                        f0.C(context, "com.rensavia.rensavia"));
        try {
            // a malformed original url skips preparing the player
            new URL(videoUrl).getPath();
            l mediaSource =
                    new l.b_2(dataSourceFactory)
                            .a(Uri.parse(realUrl));
            player.n0(mediaSource);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("page_title", pageTitle);
        outState.putString(pageUrl, videoUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playerView != null) {
            playerView.B();
        }
        if (player != null) {
            player.e(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playerView != null) {
            playerView.A();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.v0();
            player.p0();
            player = null;
            playerView = null;
        }
    }

    private void measureControls(View controls) {
        controlsHeight = controls.getHeight();
        adjustButtonMargin(playerView.w() ? View.VISIBLE : View.GONE);
        speedButton.setVisibility(View.VISIBLE);
    }

    private void cycleSpeed(View speedView) {
        speedIndex++;
        float newSpeed = speeds[speedIndex % speeds.length];
        prefs.edit().putFloat("play_speed", newSpeed).commit();
        applySpeed(newSpeed);
    }

    private void adjustButtonMargin(int visibility) {
        if (controlsHeight == -1) {
            return;
        }
        if (visibility != View.VISIBLE) {
            ((RelativeLayout.LayoutParams) speedButton.getLayoutParams()).setMargins(0, 0, 0, ScreenHelper.dp(5f));
        } else {
            ((RelativeLayout.LayoutParams) speedButton.getLayoutParams()).setMargins(0, 0, 0, controlsHeight + ScreenHelper.dp(5f));
        }
    }

    private void applySpeed(float newSpeed) {
        x newParams = new x(newSpeed, 1f);

        player.s0(newParams);
        speedButton.setText("" + newSpeed + " x");
    }
}
