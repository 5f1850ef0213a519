/*
 * Base activity for YouTube players that handles a failed player initialization. Recoverable
 * failures show the library's error dialog with request code 1, and other failures show a toast
 * built from the error_player string. When a result for request code 1 comes back, the player is
 * initialized again with the google_api_key resource through the provider that subclasses return
 * from getYouTubeInitializer.
 */
package com.rensavia.rensavia.utils;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.rensavia.rensavia.R;

public abstract class YouTubePlayerActivity extends YouTubeBaseActivity
        implements YouTubePlayer.OnInitializedListener {

    /**
     * 錯誤的路徑
     */
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                        YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            // If the error is recoverable, let the end-user try again to
            // perform the recovering.
            errorReason.getErrorDialog(this, 1).show();
        } else {
            // Show an error message to the user.
            String errorMessage = String.format(getString(R.string.error_player), errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 重新執行Player的路徑
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        // Request code 1 matches the one passed to getErrorDialog, so only a return from that
        // recovery dialog triggers the retry.
        if (requestCode == 1) {
            // Retry the initialization.
            getYouTubeInitializer().initialize(getString(R.string.google_api_key), this);
        }
    }

    /**
     * @return 影片播放對象
     */
    protected abstract YouTubePlayer.Provider getYouTubeInitializer();
}
