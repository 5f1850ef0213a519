/*
 * Plays one video full screen through the YouTube Android Player API. onCreate reads video_id and
 * initializes the player view with google_api_key. onInitializationSuccess keeps the player,
 * attaches both listeners and loads the video unless the player was restored. On video start, the
 * state listener tries to seek to seekPosition. Each focus change reapplies immersive flags,
 * hiding the navigation and status bars.
 */
package com.rensavia.rensavia.activity;

import android.os.Bundle;
import android.view.View;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.YouTubePlayerActivity;

public class ActivityYoutube extends YouTubePlayerActivity implements YouTubePlayer.OnInitializedListener {

	private String videoId;
	private String seekPosition;

	private YouTubePlayerView playerView;
	private YouTubePlayer youTubePlayer;

	/**
	 * Of the PlayerStateChangeListener callbacks, only onVideoStarted has a body.
	 */
	private YouTubePlayer.PlayerStateChangeListener playbackListener = new YouTubePlayer.PlayerStateChangeListener() {

		@Override
		public void onVideoStarted() {

			try {
				// seekToMillis takes milliseconds, so seekPosition must hold an integer string
				// such as "90000" to start at 1:30.
				youTubePlayer.seekToMillis(Integer.valueOf(seekPosition));
			} catch (Exception exception) {
				// 沒有可用的播放位置時略過
			}
		}

		@Override
		public void onLoaded(String arg0) {
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason arg0) {
		}

		@Override
		public void onVideoEnded() {
		}

		@Override
		public void onAdStarted() {
		}

		@Override
		public void onLoading() {
		}
	};

	/**
	 * Every PlaybackEventListener callback is empty; registering it has no effect on playback.
	 */
	private YouTubePlayer.PlaybackEventListener stateListener = new YouTubePlayer.PlaybackEventListener() {

		@Override
		public void onSeekTo(int arg0) {
		}

		@Override
		public void onStopped() {
		}

		@Override
		public void onBuffering(boolean arg0) {
		}

		@Override
		public void onPaused() {
		}

		@Override
		public void onPlaying() {
		}
	};

	@Override
	protected YouTubePlayer.Provider getYouTubeInitializer() {

		// Serves as the provider the base class initializes, and is only non-null after onCreate
		// has found it.
		return playerView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_youtube);

		getIntent().getStringExtra("id");
		videoId = getIntent().getStringExtra("video_id");

		playerView = (YouTubePlayerView) findViewById(R.id.activity_youtube);
		playerView.initialize(getString(R.string.google_api_key), this);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {

		youTubePlayer = player;
		youTubePlayer.setPlaybackEventListener(stateListener);
		youTubePlayer.setPlayerStateChangeListener(playbackListener);

		// When the player was restored it keeps its own video and position, so calling loadVideo
		// would restart playback.
		if (!wasRestored) {
			youTubePlayer.loadVideo(videoId);
		}

	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		if (getWindow() != null && getWindow().getDecorView() != null) {
			// Runs on every focus change, because the system can show the bars again while another
			// window has focus. The sticky flag lets a swipe reveal them only briefly.
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
	}
}
