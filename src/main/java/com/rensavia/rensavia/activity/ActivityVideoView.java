/*
 * Plays an HLS stream whose URL comes from the intent or from saved state, in an ExoPlayer view. A
 * progress dialog stays up until the player is ready, and an error dialog appears on failure.
 * onCreate builds the player and restores the stored playback speed from prefs. It also wires a
 * speed button that cycles through five fixed rates and saves each choice back to prefs. Once the
 * control bar's height has been measured after layout, the button's bottom margin follows the
 * controller's visibility so it sits above the controls. The player follows the activity
 * lifecycle: it plays on resume, pauses on pause and is released on destroy.
 */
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
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.base.BaseActivity2;

import app.ui.DialogHelper;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.PlaybackParameters;

import java.net.URL;
import java.net.URLEncoder;

/**
 * Registers itself as the player's event listener; only state changes and errors are acted on, and
 * the other callbacks are empty.
 */
public class ActivityVideoView extends BaseActivity2 implements Player.EventListener {

    PlayerView playerView;

    String videoUrl;
    String pageTitle;
    SimpleExoPlayer player;
    ProgressDialog progressDialog;

    /**
     * Playback rates the speed button steps through in order; cycleSpeed wraps from the last back
     * to the first.
     */
    float[] speeds = {1.0f, 1.25f, 1.5f, 1.75f, 2.0f};
    /**
     * Index into speeds of the current rate. It stays -1 when the stored rate matches no entry, so
     * the first tap then selects index 0 (1.0).
     */
    int speedIndex = -1;
    /**
     * Height in pixels of the player's control bar, or -1 until measureControls runs after layout;
     * adjustButtonMargin does nothing while it is -1.
     */
    int controlsHeight = -1;

    Button speedButton;

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onPositionDiscontinuity(int i) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int i) {
        // State 3 is Player.STATE_READY, so the loading dialog is dismissed once playback can
        // start; other states leave it as it is.
        if (i == 3) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onLoadingChanged(boolean b) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean b) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Stays empty if the error type is none of the three handled below.
        String strMsg = "";

        // ExoPlaybackException types 0, 1 and 2 are TYPE_SOURCE, TYPE_RENDERER and
        // TYPE_UNEXPECTED, and each reads the message from the matching wrapped cause.
        switch (error.type) {
            case 0:
                strMsg = error.getSourceException().getMessage();
                break;
            case 1:
                strMsg = error.getRendererException().getMessage();
                break;
            case 2:
                strMsg = error.getUnexpectedException().getMessage();
                break;
        }

        DialogHelper dialog = new DialogHelper();
        dialog.showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
            @Override
            public void onPressed(Dialog dialog) {
                dialog.cancel();
                // Cancelling the progress dialog fires its cancel listener, which finishes the
                // activity, so confirming an error closes the player screen.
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
        // On a fresh start the title and stream URL come from the intent; after recreation they
        // come from the saved bundle.
        if (savedInstanceState == null) {
            pageTitle = getIntent().getStringExtra("page_title");
            videoUrl = getIntent().getStringExtra("page_url");
        } else {
            pageTitle = savedInstanceState.getString("page_title");
            videoUrl = savedInstanceState.getString("page_url");
        }
        // The control bar is taken as the grandparent of the play button, so its height covers the
        // whole controller row the speed button must clear.
        View controls = (View) findViewById(R.id.exo_play).getParent().getParent();
        playerView = (PlayerView) findViewById(R.id.VideoView);
        player = new SimpleExoPlayer.Builder(context).build();
        playerView.setPlayer(player);
        // The listener is registered before prepare, so the ready-state callback that dismisses
        // the dialog is received.
        player.addListener(this);

        speedButton = findViewById(R.id.PlayBack);
        speedButton.setAlpha(1f);
        speedButton.setBackgroundResource(R.drawable.bg_round_black_blue);
        // Height is only known after layout, so the measurement is posted to run once the controls
        // have been laid out.
        controls.post(() -> measureControls(controls));

        // Exact float comparison finds the stored rate, because values written by cycleSpeed are
        // taken from this array.
        float savedSpeed = prefs.getFloat("play_speed", 1f);
        for (int i = 0; i < speeds.length; i++) {
            if (speeds[i] == savedSpeed) {
                speedIndex = i;
            }
        }
        // The stored rate is applied even when it matched no entry of speeds.
        applySpeed(prefs.getFloat("play_speed", 1f));

        speedButton.setOnClickListener((speedView) -> {
            cycleSpeed(speedView);
        });

        // Moves the speed button up or down whenever the controller shows or hides.
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                adjustButtonMargin(visibility);
            }
        });

        // The dialog can be cancelled with back but not by touching outside, and any cancel
        // finishes the activity.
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

        // For URLs with an "mp4:" ... ".mp4" part, the file name between them is percent-encoded
        // with spaces as %20; for example ".../mp4:my clip.mp4/..." becomes
        // ".../mp4:my%20clip.mp4/...". Any exception leaves the URL unchanged.
        String realUrl = videoUrl;
        try {
            if (videoUrl.contains("mp4:") && videoUrl.contains(".mp4")) {
                String fileName = videoUrl.substring(videoUrl.indexOf("mp4:") + 4, videoUrl.indexOf(".mp4"));
                String encodedFileName = URLEncoder.encode(fileName, "UTF-8");
                encodedFileName = encodedFileName.replace("+", "%20");
                realUrl = videoUrl.replace(fileName, encodedFileName);
                Log.d("KF","Html realUrl = " + realUrl);
                Log.d("KF","Html FileName = " + fileName);
            }
        } catch (Exception ex) {
        }

        // The user agent is built from the app package name and is used for the playlist and
        // segment requests.
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(
                        context,
                        Util.getUserAgent(context, "com.rensavia.rensavia"));
        try {
            // a malformed original url skips preparing the player
            new URL(videoUrl).getPath();
            HlsMediaSource mediaSource =
                    new HlsMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(Uri.parse(realUrl));
            // Playback begins once prepared, because onResume has set play-when-ready.
            player.prepare(mediaSource);
        } catch (Exception ex) {
            // Parse or prepare failures show their message; pressing OK cancels the progress
            // dialog and so closes the activity.
            new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                @Override
                public void onPressed(Dialog dialog) {
                    dialog.cancel();
                    progressDialog.cancel();
                }
            }, null, null, ex.getMessage());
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
            playerView.onResume();
        }
        if (player != null) {
            // Resumes playback each time the activity returns to the foreground, which also starts
            // it on first show.
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playerView != null) {
            playerView.onPause();
        }
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop then release frees the player; nulling both fields makes the lifecycle guards skip
        // them afterwards.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
            playerView = null;
        }
    }

    /**
     * Stores the control bar height and positions the button for the controller's current
     * visibility, and only then shows the button so it appears already placed.
     */
    private void measureControls(View controls) {
        controlsHeight = controls.getHeight();
        adjustButtonMargin(playerView.isControllerVisible() ? View.VISIBLE : View.GONE);
        speedButton.setVisibility(View.VISIBLE);
    }

    /**
     * Advances to the next rate, wrapping with modulo: from index 4 (2.0) the next tap gives 5 % 5
     * = 0, which is 1.0. The choice is committed to prefs synchronously.
     */
    private void cycleSpeed(View speedView) {
        speedIndex++;
        float newSpeed = speeds[speedIndex % speeds.length];
        prefs.edit().putFloat("play_speed", newSpeed).commit();
        applySpeed(newSpeed);
    }

    /**
     * The bottom margin is 5dp when the controller is hidden, and the control bar height plus 5dp
     * when it is shown; for example, 150px controls at density 3 give 150 + 15 = 165px.
     */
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
        // Pitch stays at 1, so faster rates do not raise the voice.
        PlaybackParameters newParams = new PlaybackParameters(newSpeed, 1f);

        player.setPlaybackParameters(newParams);
        // The label shows the float as is, for example "1.25 x" or "2.0 x".
        speedButton.setText("" + newSpeed + " x");
    }
}
