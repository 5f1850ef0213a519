/*
 * Hosts a WebView page for adding or editing a video and connects its file inputs to the system
 * content picker. onCreate loads the configured page address, adding the id from the intent or
 * saved state. The chrome client turns JavaScript alerts into native confirm dialogs. When the
 * page asks for a file, the client stores the callback and runs a permission check before an mp4
 * picker launches with request code 1000. onRequestPermissionsResult (code 2000) and
 * onActivityResult (code 1000) then give the stored callback a file URI or null and clear it.
 */
package com.rensavia.rensavia.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.FilePathUtils;

import app.ui.DialogHelper;
import app.ui.DeviceUtils;

import java.io.File;

public class ActivityUpLoad extends Activity
{
    private Context context;                   //context
    private String videoId;                        //影音Id
    private WebView webView;                   //顯示
    /**
     * Callback from the openFileChooser overloads; it waits for a single file URI or null.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Callback from onShowFileChooser; it is answered with a one-element array or null.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Result of the alert now shown, kept so the dialog button or onPause can confirm it and let
     * the page's script continue.
     */
    private JsResult pendingJsResult;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        int version = android.os.Build.VERSION.SDK_INT;
        super.onActivityResult(requestCode, resultCode, data);
        // Only the video picker's code is handled, and nothing is done when no callback is
        // waiting.
        if (requestCode == 1000) {
            if (null == uploadMessage && null == uploadMessageAboveL) return;
            // A cancel gives null even when data is present, for example RESULT_CANCELED with an
            // intent.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            if (result == null)
            {
                // The callback is chosen by API level rather than by which field is set: 21 and
                // later uses the array form.
                if (version >= Build.VERSION_CODES.LOLLIPOP)
                {
                    uploadMessageAboveL.onReceiveValue(null);
                    uploadMessageAboveL = null;
                }
                else
                {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                return;
            }
            Log.i("UPFILE", "onActivityResult" + result.toString());
            // The picked content URI is resolved to a filesystem path, and an empty path is
            // reported to the page as no file.
            String newUri = FilePathUtils.getPath(this, result);
            if (TextUtils.isEmpty(newUri))
            {
                if (version >= Build.VERSION_CODES.LOLLIPOP)
                {
                    uploadMessageAboveL.onReceiveValue(null);
                    uploadMessageAboveL = null;
                }
                else
                {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
                return;
            }
            result = Uri.fromFile(new File(newUri));
            Log.i("UPFILE", "onActivityResult after parser uri:" + result.toString());
            if (version >= Build.VERSION_CODES.LOLLIPOP)
            {
                uploadMessageAboveL.onReceiveValue(new Uri[]{result});
            }
            else
            {
                uploadMessage.onReceiveValue(result);
            }
            // Both fields are cleared so the next chooser request starts with nothing pending.
            uploadMessage = null;
            uploadMessageAboveL = null;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_up_load);
        context = this;
        // Saved state comes before the intent, so the id survives when the activity is recreated.
        videoId = savedInstanceState == null ? this.getIntent().getStringExtra("Video_Id") : savedInstanceState.getString("Video_Id");
        TitleView titleView = findViewById(R.id.upload_title_view);
        titleView.setTitle("新增影音");
        webView = findViewById(R.id.upload_web_view);
        webView.setWebChromeClient(new ActivityUpLoad.XHSWebChromeClient());
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        String url = context.getString(R.string.push_video_edit_domain);
        // With id "42" the page loads "<domain>?id=42"; an empty value loads the bare address.
        if (!LearnerUtils.isEmptyValue(videoId))
            url = url + "?id=" + videoId;
        webView.loadUrl(url);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (null != webView)
        {
            webView.onPause();
        }
        // Confirming here lets the page's script continue if the activity leaves while an alert is
        // open; the dialog itself is not dismissed.
        if (null != pendingJsResult)
        {
            pendingJsResult.confirm();
            pendingJsResult = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (null != webView)
        {
            webView.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated.
        outState.putString("Video_Id",videoId);
    }

    /**
     * Chrome client that shows page alerts as native dialogs and passes file requests to the
     * activity's picker flow.
     */
    public class XHSWebChromeClient extends WebChromeClient
    {
        @Override
        public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult)
        {
            // Stored before the dialog appears, so either the button or onPause can confirm it.
            pendingJsResult = jsResult;
            // A null or empty message returns false, which leaves WebView to handle the alert
            // itself.
            if (null != message && !"".equals(message)) {
                // For the save-success message, pressing the button also finishes the activity and
                // returns to the previous screen.
                if (message.contains("儲存資料成功")){
                    new DialogHelper().showConfirm(context, "確定", new DialogHelper.ButtonCallback()
                    {
                        @Override
                        public void onPressed(Dialog dialog)
                        {
                            dialog.dismiss();
                            if (null != pendingJsResult)
                            {
                                pendingJsResult.confirm();
                                pendingJsResult = null;
                            }
                            ActivityUpLoad.this.finish();
                        }
                    }, null, null, message);
                }else{
                    new DialogHelper().showConfirm(context, "確定", new DialogHelper.ButtonCallback()
                    {
                        @Override
                        public void onPressed(Dialog dialog)
                        {
                            dialog.dismiss();
                            if (null != pendingJsResult)
                            {
                                pendingJsResult.confirm();
                                pendingJsResult = null;
                            }
                        }
                    }, null, null, message);
                };
                // Returning true tells WebView the app will confirm the JsResult.
                return true;
            } else
                return false;
        }

        @SuppressLint("NewApi")
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
        {
            // An earlier callback that was never answered gets null first, since its request would
            // otherwise stay open.
            answerPendingChooser();
            Log.i("UPFILE", "file chooser params：" + fileChooserParams.toString());
            uploadMessageAboveL = filePathCallback;
            checkPermissionAndOpenChooser();
            return true;
        }


        public void openFileChooser(ValueCallback<Uri> valueCallback)
        {
            Log.i("UPFILE", "in openFile Uri Callback");

            if (null != uploadMessage)
            {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
            uploadMessage = valueCallback;
            checkPermissionAndOpenChooser();
        }

        /**
         * Raw ValueCallback type, so the assignment to uploadMessage is unchecked.
         */
        public void openFileChooser(ValueCallback valueCallback, String acceptType)
        {
            Log.i("UPFILE", "in openFile Uri Callback has accept Type" + acceptType);
            if (null != uploadMessage)
            {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
            uploadMessage = valueCallback;
            checkPermissionAndOpenChooser();
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture)
        {
            Log.i("UPFILE", "in openFile Uri Callback has accept Type" + acceptType + "has capture" + capture);
            if (null != uploadMessage)
            {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
            uploadMessage = valueCallback;
            checkPermissionAndOpenChooser();
        }
    }

    private void openVideoChooser()
    {
        // Only mp4 content is offered, and request code 1000 sends the pick to onActivityResult.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT, null);
        i.setType("video/mp4");
        ((Activity)context).startActivityForResult(i, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are ignored, as are results that arrive when no chooser is waiting.
        if (requestCode != 2000 || (null == uploadMessage && null == uploadMessageAboveL)) return;
        // An empty grantResults array, as from an interrupted request, counts as denied, and every
        // requested permission must be granted.
        boolean granted = grantResults.length > 0;
        for (int r : grantResults)
        {
            if (r != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        if (granted)
        {
            openVideoChooser();
            return;
        }
        // On denial the page receives null, so its file input does not stay waiting.
        answerPendingChooser();
    }

    /** Answers a chooser callback that is still waiting with null (no file), and forgets it. */
    private void answerPendingChooser()
    {
        // Both forms are checked because either field may hold a waiting callback.
        if (null != uploadMessage)
        {
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }
        if (null != uploadMessageAboveL)
        {
            uploadMessageAboveL.onReceiveValue(null);
            uploadMessageAboveL = null;
        }
    }

    void checkPermissionAndOpenChooser()
    {
        // Below API 23 the picker opens at once. Otherwise it opens only when
        // requestPermissionsIfNeeded returns true; if not, onRequestPermissionsResult with code
        // 2000 carries the flow on.
        if (Build.VERSION.SDK_INT < 23 || DeviceUtils.requestPermissionsIfNeeded((Activity) context, 2000,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ))
        {
            openVideoChooser();
        }
    }
}
