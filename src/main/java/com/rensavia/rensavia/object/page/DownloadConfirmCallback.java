/*
 * Runs when a download confirmation is accepted. Without write-storage permission it only requests
 * that permission; with it, it logs an analytics event and passes the row's three image URLs to
 * PushListView.downloadImages.
 */
package com.rensavia.rensavia.object.page;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rensavia.rensavia.utils.AnalyticsReporter;

import app.ui.DialogHelper;

class DownloadConfirmCallback implements DialogHelper.ButtonCallback {

    final ImageDownloadListener imageListener;

    DownloadConfirmCallback(ImageDownloadListener imageListener) {
        this.imageListener = imageListener;
    }

    @Override
    public void onPressed(Dialog dialog) {
        if (ContextCompat.checkSelfPermission(imageListener.listView.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The context is cast to Activity, so the list must be hosted in one. When permission
            // is missing nothing is downloaded on this press, and the user must tap again after
            // granting it.
            ActivityCompat.requestPermissions((Activity) imageListener.listView.context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2000);
        } else {
            AnalyticsReporter reporter = new AnalyticsReporter(imageListener.listView.context);
            reporter.sendEvent("click", "newsImageDownload", "主筆室圖片下載",
                    imageListener.data.releaseTime);
            imageListener.listView.downloadImages(imageListener.data.images, imageListener.data.images1, imageListener.data.images2);
        }
        // The dialog is dismissed on both paths.
        dialog.dismiss();


    }
}
