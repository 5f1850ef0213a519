/*
 * Composes a new post, or edits an existing one passed as JSON in the "PUSH_INFO" intent extra,
 * and uploads it as a multipart form. onCreate builds and fills the views, then bindListeners
 * wires the close and done buttons. Two parallel lists, attachments and bitmaps, hold each image
 * (a Uri from the picker or the existing post, or a Bitmap from the trend dialog) together with
 * its decoded, scaled bitmap; PreviewAdapter fills that slot when it binds the thumbnail, and only
 * non-null slots are uploaded. A YouTube link replaces all image attachments and is kept as the
 * tag of previewImage, which also decides which endpoint startSubmit uses. The upload runs on a
 * worker thread and hands the JSON reply back to the main thread through handler.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemPush;
import com.rensavia.rensavia.object.PriceAutoCompleteView;
import com.rensavia.rensavia.object.StockAutoCompleteView;
import com.rensavia.rensavia.object.page.StockTrendDialog;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.base.BaseActivity2;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.YouTubeUrls;
import com.rensavia.rensavia.utils.api.StockListLoader;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.MultipartUploader;

import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.ui.core.json.JsonArrayReader;
import app.ui.prefs.PreferenceKeys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inherited context and prefs fields are assigned at the start of onCreate, before any init
 * method or listener reads them.
 */
public class ActivityPushEdit extends BaseActivity2 {
    /**
     * Created in onCreate and then only shown or cancelled through showProgress.
     */
    private Dialog progressDialog;

    /**
     * The post being edited, or null when composing a new one; it decides the screen title, how
     * hasUnsavedContent compares the text, and whether an "id" field is sent.
     */
    private ItemPush.ItemData pushItem;

    /**
     * Built while the activity is being constructed, so runnables posted here run on the main
     * thread; the upload thread and image decode callbacks use it to get back there.
     */
    private Handler handler = new Handler();
    /**
     * Each entry is either a Uri or a Bitmap, and its position is its upload slot; the picker code
     * keeps at most three entries.
     */
    private List<Object> attachments = new ArrayList<>();
    /**
     * Parallel to attachments and kept the same size: every add, remove and clear on one is paired
     * with the other; a slot stays null until its image is decoded.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();

    private SimpleDraweeView closeButton;
    private TextView doneButton;
    private TextView autoButton, manualButton;
    private TextView masterButton, josephButton, catButton;
    private StockAutoCompleteView stockInput;
    private EditText contentInput;
    private PriceAutoCompleteView pointInput;
    private LinearLayout addImageButton;
    private TextView youtubeButton;
    private TextView aiRatingButton;
    private TextView dateView;
    private RecyclerView previewRecycler;
    private PreviewAdapter previewAdapter;
    private RelativeLayout previewLayout;
    private SimpleDraweeView previewImage;
    private SimpleDraweeView removePreviewButton;
    private LinearLayout tagBar;

    /**
     * 1-based index into the children of tagBar as text ("1" to "3" for the three tabs); it
     * selects the highlighted tab, the "type" form field and the label sent as "name".
     */
    private String type = "1";
    /**
     * Read from the "push_editer" preference (default "1") and compared against the tags of the
     * three category buttons; sent as "rebot_type".
     */
    private String rebotType;
    /**
     * Set by the stock auto-complete selection or from the edited post; the done button checks
     * this value, not the typed text, before submitting.
     */
    private String stockCode;
    /**
     * Written on the upload thread and read by submitResultRunnable after it has been posted to
     * handler.
     */
    private String responseJson;

    /**
     * The form sent as show_time; text in the slash form is accepted on submit and rewritten into
     * this form.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat slashDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * One method reference shared by all three category buttons.
     */
    private View.OnClickListener tagClickListener =
            this::onTagClick;

    /**
     * When editing, the form is dirty if the raw text differs from the original content or any
     * slot has a decoded bitmap; when new, it is dirty if the trimmed text is non-empty or any
     * bitmap exists. Attachments whose decode has not finished yet hold null slots and do not
     * count.
     */
    private Boolean hasUnsavedContent() {
        boolean dirty = true;
        if (pushItem != null) {
            if (!pushItem.content.equals(contentInput.getText().toString()) || hasAnyBitmap()) {
                return dirty;
            }
        } else if (!"".equals(contentInput.getText().toString().trim()) || hasAnyBitmap()) {
            return dirty;
        }

        return !dirty;
    }

    /**
     * Runs last in onCreate because the listeners reference views that the init methods create.
     */
    private void bindListeners() {
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving with changes asks for confirmation first; the callback finishes the
                // activity only on the confirm button, while cancel passes no callback.
                if (ActivityPushEdit.this.hasUnsavedContent()) {
                    new DialogHelper().showConfirm(ActivityPushEdit.this.context, ActivityPushEdit.this.context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                        @Override
                        public void onPressed(Dialog dialog) {
                            ((Activity) ActivityPushEdit.this.context).finish();
                        }
                    }, ActivityPushEdit.this.context.getString(R.string.alert_button_cancel), null, "是否取消該則貼文？");
                } else {
                    ((Activity) ActivityPushEdit.this.context).finish();
                }
            }
        });

        // Validates in this order: price format, something to post, date format, then the stock,
        // and submits only when each check passes.
        this.doneButton.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                DialogHelper dialogHelper;
                Context dialogContext;
                String okText;
                String message;
                // The price passes when it is an integer, "免費" ("free"), "無" ("none") or empty;
                // submitPush later sends any non-integer as "0".
                if (LearnerUtils.isInteger(ActivityPushEdit.this.pointInput.getText().toString().trim()) || "免費".equals(ActivityPushEdit.this.pointInput.getText().toString().trim()) || "無".equals(ActivityPushEdit.this.pointInput.getText().toString().trim()) || "".equals(ActivityPushEdit.this.pointInput.getText().toString().trim())) {
                    // A post needs text, at least one attachment slot or a YouTube tag;
                    // bitmaps.size() counts slots, so a picked image that is still decoding
                    // already satisfies this.
                    if ("".equals(ActivityPushEdit.this.contentInput.getText().toString().trim()) && ActivityPushEdit.this.bitmaps.size() == 0 && ActivityPushEdit.this.previewImage.getTag() == null) {
                        dialogHelper = new DialogHelper();
                        dialogContext = ActivityPushEdit.this.context;
                        okText = ActivityPushEdit.this.context.getString(R.string.alert_button_ok);
                        message = "請選擇圖片或填寫內容";
                    } else {
                        // The date is checked only in scheduled mode, when dateView is shown.
                        if (ActivityPushEdit.this.dateView.getVisibility() == View.VISIBLE) {
                            try {
                                // Text already in the dash form is left as it is.
                                ActivityPushEdit.this.dateFormat.parse(ActivityPushEdit.this.dateView.getText().toString().trim());
                            } catch (ParseException e) {
                                try {
                                    // The slash form is parsed and written back in the dash form,
                                    // so the submit methods read show_time in one format.
                                    ActivityPushEdit.this.dateView.setText(ActivityPushEdit.this.dateFormat.format(ActivityPushEdit.this.slashDateFormat.parse(ActivityPushEdit.this.dateView.getText().toString().trim())));
                                } catch (Exception e1) {
                                    // Neither format parsed: show the error and stop before the
                                    // stock check.
                                    dialogHelper = new DialogHelper();
                                    dialogContext = ActivityPushEdit.this.context;
                                    okText = ActivityPushEdit.this.context.getString(R.string.alert_button_ok);
                                    message = "請確認日期格式";
                                    dialogHelper.showConfirm(dialogContext, okText, null, null, null, message);
                                    return;
                                }
                            }
                        }
                        // An empty stock or "無" skips the server check and submits at once.
                        if (LearnerUtils.isEmptyValue(ActivityPushEdit.this.stockInput.getText().toString().trim()) || "無".equals(ActivityPushEdit.this.stockInput.getText().toString().trim())) {
                            ActivityPushEdit.this.submit();
                            return;
                        } else {
                            // The check runs against stockCode asynchronously, and the submit
                            // happens only from the callback when the stock is valid.
                            AppApplication.stockListLoader.checkStock(ActivityPushEdit.this.context, ActivityPushEdit.this.stockCode, new StockListLoader.StockListCheckListener() {
                                @Override
                                public void onChecked(String stockNo, boolean valid) {
                                    if (valid) {
                                        ActivityPushEdit.this.submit();
                                    } else {
                                        new DialogHelper().showConfirm(ActivityPushEdit.this.context, ActivityPushEdit.this.context.getString(R.string.alert_button_ok), null, null, null, "請確認該標的是否存在");
                                    }
                                }
                            });
                            // Returns so the shared dialog call below, whose variables this path
                            // never assigns, is not reached.
                            return;
                        }
                    }
                } else {
                    dialogHelper = new DialogHelper();
                    dialogContext = ActivityPushEdit.this.context;
                    okText = ActivityPushEdit.this.context.getString(R.string.alert_button_ok);
                    message = "請確認定價格式";
                }
                // Reached only from the "nothing to post" and "bad price" branches, which both set
                // the dialog variables.
                dialogHelper.showConfirm(dialogContext, okText, null, null, null, message);
            }
        });
        this.addImageButton.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                // Runtime permission is checked first; the picker opens either here or from
                // onRequestPermissionsResult.
                ActivityPushEdit.this.checkPermissionAndPick();
            }
        });
        this.removePreviewButton.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                // Clearing the tag removes the video from the post: startSubmit then takes the
                // image path and the done check no longer counts it.
                ActivityPushEdit.this.previewLayout.setVisibility(View.GONE);
                ActivityPushEdit.this.previewImage.setTag(null);
            }
        });
        this.youtubeButton.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View v) {
                new DialogHelper().showInput(ActivityPushEdit.this.context, ActivityPushEdit.this.context.getString(R.string.alert_button_ok), new DialogHelper.InputCallback() {
                    @Override
                    public void onInput(Dialog dialog, String text) {
                        dialog.cancel();
                        // The id is taken from whatever the user typed and a link is rebuilt from
                        // the youtube_link resource plus that id; an empty id means no id could be
                        // extracted.
                        String id = YouTubeUrls.videoIdFromUrl(text.trim());
                        if (!"".equals(id)) {
                            ActivityPushEdit.this.setYoutubeLink(Uri.parse(ActivityPushEdit.this.context.getString(R.string.youtube_link) + id));
                        } else {
                            new DialogHelper().showConfirm(ActivityPushEdit.this.context, ActivityPushEdit.this.context.getString(R.string.alert_button_ok), null, null, null, "Youtube連結格式有誤");
                        }
                    }
                }, ActivityPushEdit.this.context.getString(R.string.alert_button_cancel), null, "新增Youtube連結", "請輸入連結", "");
            }
        });
    }

    /**
     * The tapped button's tag becomes the saved selection; commit writes it synchronously, so the
     * re-read in initCategoryButtons already sees the new value.
     */
    private void onTagClick(View v) {
        this.prefs.edit().putString("push_editer", String.valueOf(v.getTag())).commit();

        // Re-reads the preference and restyles all three buttons, so exactly the button whose tag
        // matches shows the checked icon.
        initCategoryButtons();
    }

    /**
     * Posts to handler so the upload thread can call it; nothing happens when the activity is
     * finishing or the dialog was never created.
     */
    private void showProgress(final boolean show) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (!((Activity) ActivityPushEdit.this.context).isFinishing() && ActivityPushEdit.this.progressDialog != null) {
                    if (show) {
                        ActivityPushEdit.this.progressDialog.show();
                    } else {
                        ActivityPushEdit.this.progressDialog.cancel();
                    }
                }
            }
        });
    }

    /**
     * The views are looked up again on each call, so it can be re-run on every category tap to
     * refresh the icons.
     */
    private void initCategoryButtons() {

        this.rebotType = this.prefs.getString("push_editer", "1");

        this.masterButton = findViewById(R.id.push_edit_btn_master);
        this.josephButton = findViewById(R.id.push_edit_btn_joseph);
        this.catButton = findViewById(R.id.push_edit_btn_cat);

        ViewGroup viewGroup = (ViewGroup) masterButton.getParent();

        // The checked icon goes to the button whose layout tag string equals the stored selection;
        // the other buttons get the unchecked icon.
        this.setTabStyle(this.masterButton, masterButton.getTag().equals(rebotType)?R.mipmap.ico_checkok:R.mipmap.ico_checkok_no, "會長");
        this.setTabStyle(this.josephButton, josephButton.getTag().equals(rebotType)?R.mipmap.ico_checkok:R.mipmap.ico_checkok_no, "喬巴");
        this.setTabStyle(this.catButton, catButton.getTag().equals(rebotType)?R.mipmap.ico_checkok:R.mipmap.ico_checkok_no, "婕瑞貓");

        this.masterButton.setOnClickListener(this.tagClickListener);
        this.josephButton.setOnClickListener(this.tagClickListener);
        this.catButton.setOnClickListener(this.tagClickListener);
    }

    /**
     * Builds the close and done buttons in code; their sizes are base values times the SCALE
     * preference, e.g. SCALE 2.0 gives a 90 px close button with 24 px padding, and the default 0
     * gives size 0.
     */
    private void initToolbarButtons()
    {
        RelativeLayout btnLayout = (RelativeLayout) findViewById(R.id.push_edit_btn_layout);

        closeButton = new SimpleDraweeView(context);
        RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(
                (int)(45*prefs.getFloat(PreferenceKeys.SCALE, 0)), (int)(45*prefs.getFloat(PreferenceKeys.SCALE, 0)));
        closeLp.addRule(RelativeLayout.CENTER_VERTICAL);
        closeButton.setPadding((int)(12*prefs.getFloat(PreferenceKeys.SCALE, 0)),(int)(12*prefs.getFloat(PreferenceKeys.SCALE, 0)),(int)(12*prefs.getFloat(PreferenceKeys.SCALE, 0)),(int)(12*prefs.getFloat(PreferenceKeys.SCALE, 0)));
        closeButton.setImageResource(R.mipmap.icon_cross);
        btnLayout.addView(closeButton, closeLp);

        doneButton = new TextView(context);
        RelativeLayout.LayoutParams doneLp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        doneLp.addRule(RelativeLayout.CENTER_VERTICAL);
        doneLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        doneButton.setPadding((int)(15*prefs.getFloat(PreferenceKeys.SCALE, 0)),(int)(5*prefs.getFloat(PreferenceKeys.SCALE, 0)),(int)(15*prefs.getFloat(PreferenceKeys.SCALE, 0)),(int)(5*prefs.getFloat(PreferenceKeys.SCALE, 0)));
        doneButton.setTextColor(Color.WHITE);
        doneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        doneButton.setText("完成");
        btnLayout.addView(doneButton, doneLp);

        addImageButton = (LinearLayout) findViewById(R.id.push_edit_btn_add_image);
        // The layout's first child is the icon and its second child is the label.
        SimpleDraweeView icon = (SimpleDraweeView)addImageButton.getChildAt(0);
        ((LinearLayout.LayoutParams)icon.getLayoutParams()).setMargins(0, 0, DeviceUtils.dpToPx(5, context), 0);
        icon.getLayoutParams().width = (int)(prefs.getFloat(PreferenceKeys.SCALE, 0)*20);
        icon.getLayoutParams().height = (int)(prefs.getFloat(PreferenceKeys.SCALE, 0)*15);
        icon.setImageResource(R.mipmap.icon_picture);
        TextView text = (TextView) addImageButton.getChildAt(1);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        text.setTextColor(Color.WHITE);
        text.setText("新增圖片");

        youtubeButton = (TextView) findViewById(R.id.push_edit_btn_add_youtube);
        youtubeButton.setPadding(0, 0, 0, 0);
        youtubeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        youtubeButton.setTextColor(Color.WHITE);
        youtubeButton.setText("Youtube連結");

        // Hidden until a stock is selected; the stock listener in onCreate toggles it.
        aiRatingButton = (TextView) findViewById(R.id.push_edit_btn_add_stock);
        aiRatingButton.setPadding(0, 0, 0, 0);
        aiRatingButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        aiRatingButton.setTextColor(Color.WHITE);
        aiRatingButton.setText("AI點評");
        aiRatingButton.setVisibility(View.GONE);
        aiRatingButton.setOnClickListener(new ThrottledClickListener(context, 1500) {
            @Override
            public void onDebouncedClick(View v) {
                // When the trend dialog is cancelled, its bitmap is added both as the attachment
                // and as its own bitmaps slot, so it is uploaded without going through the decode
                // path.
                StockTrendDialog dialog = new StockTrendDialog(ActivityPushEdit.this.context);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Bitmap bitmap = dialog.getBitmap();
                        if(bitmap != null){
                            attachments.add(bitmap);
                            bitmaps.add(dialog.getBitmap());
                            if (previewAdapter != null) previewAdapter.notifyDataSetChanged();
                            // Empty post text is filled with the stock field's text so the post is
                            // not blank.
                            if(LearnerUtils.isEmptyValue(contentInput.getText().toString().trim())){
                                contentInput.setText(stockInput.getText().toString());
                            }
                        }
                    }
                });
                // Only the first space-separated token is passed, e.g. "1234 Name" gives "1234".
                dialog.showStock(stockInput.getText().toString().split(" ")[0]);
            }
        });

        // The screen starts in publish-now mode.
        autoButton = (TextView) findViewById(R.id.push_edit_btn_auto);
        manualButton = (TextView) findViewById(R.id.push_edit_btn_manual);
        setTabStyle(autoButton, R.mipmap.ico_checkok, "即時");
        setTabStyle(manualButton, R.mipmap.ico_checkok_no, "預編");
        // switches between publishing now and a scheduled release time
        ThrottledClickListener releaseModeListener = new ThrottledClickListener(0) {
            @Override
            public void onDebouncedClick(View v) {
                // A tap acts only when it changes mode, so tapping the tab that is already active
                // does nothing; switching to scheduled mode opens the picker at the time dateView
                // currently holds.
                if (autoButton == v && dateView.getVisibility() == View.VISIBLE) {
                    dateView.setVisibility(View.GONE);
                    setTabStyle(autoButton, R.mipmap.ico_checkok, "即時");
                    setTabStyle(manualButton, R.mipmap.ico_checkok_no, "預編");
                } else if (manualButton == v && dateView.getVisibility() == View.GONE) {
                    dateView.setVisibility(View.VISIBLE);
                    showDateTimePicker(dateView.getText().toString());
                    setTabStyle(autoButton, R.mipmap.ico_checkok_no, "即時");
                    setTabStyle(manualButton, R.mipmap.ico_checkok, "預編");
                }
            }
        };
        autoButton.setOnClickListener(releaseModeListener);
        manualButton.setOnClickListener(releaseModeListener);
    }

    /**
     * dateView starts hidden and holds the current time in dash form, so switching to scheduled
     * mode without an edited post opens the picker at now.
     */
    private void initDateAndContentViews() {
        Calendar calendar = Calendar.getInstance();
        // create edit view date
        this.dateView = (TextView) findViewById(R.id.push_edit_edit_view_date);
        this.dateView.setHintTextColor(ContextCompat.getColor(this.context, R.color.text_hint));
        this.dateView.setHint("輸入時間");
        this.dateView.setTextColor(Color.BLACK);
        this.dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        this.dateView.setLineSpacing(1.5f, 1.5f);
        this.dateView.setMaxLines(1);
        this.dateView.setText(this.dateFormat.format(new Date()));
        this.dateView.setVisibility(View.GONE);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityPushEdit.this.showDateTimePicker(ActivityPushEdit.this.dateView.getText().toString());
            }
        });

        this.pointInput = (PriceAutoCompleteView) findViewById(R.id.push_edit_edt_point);
        this.pointInput.setTextSize(18);

        //create edit view content
        this.contentInput = (EditText) findViewById(R.id.push_edit_edit_view);
        this.contentInput.setGravity(Gravity.TOP);
        this.contentInput.setHintTextColor(ContextCompat.getColor(this.context, R.color.text_hint));
        this.contentInput.setHint("有什麼新消息分享給大家吧！");
        this.contentInput.setTextColor(Color.BLACK);
        this.contentInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        this.contentInput.setLineSpacing(1.5f, 1.5f);
        // Auto-linking plus LinkMovementMethod makes URLs, phone numbers and similar text in the
        // post tappable.
        this.contentInput.setAutoLinkMask(Linkify.ALL);
        this.contentInput.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Relies on onCreate having assigned previewLayout; its first child is the video thumbnail and
     * its second child is the remove button.
     */
    private void initPreviewArea()
    {
        previewImage = (SimpleDraweeView) previewLayout.getChildAt(0);
        previewImage.getLayoutParams().height = (int)(prefs.getFloat(PreferenceKeys.SCALE, 0)*200);
        previewImage.getHierarchy().setActualImageScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_CENTER);
        removePreviewButton = (SimpleDraweeView) previewLayout.getChildAt(1);
        removePreviewButton.getLayoutParams().width = (int)(prefs.getFloat(PreferenceKeys.SCALE, 0)*35);
        removePreviewButton.getLayoutParams().height = (int)(prefs.getFloat(PreferenceKeys.SCALE, 0)*35);
        removePreviewButton.setPadding(DeviceUtils.dpToPx(12, context), DeviceUtils.dpToPx(12, context), DeviceUtils.dpToPx(12, context), DeviceUtils.dpToPx(12, context));
        removePreviewButton.setImageResource(R.mipmap.icon_cross);

        previewRecycler = (RecyclerView) findViewById(R.id.push_edit_recycler_view);
        // Shows the image thumbnails in a single horizontal row.
        LinearLayoutManager recyclerLayoutManager = new BaseLinearLayoutManager(context);
        recyclerLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        previewRecycler.setLayoutManager(recyclerLayoutManager);
        // Must be assigned before any PreviewHolder is built, because the holder constructor reads
        // previewAdapter.deleteListener.
        previewAdapter = new PreviewAdapter();
        previewRecycler.setAdapter(previewAdapter);
    }

    /**
     * Runs after onCreate has applied the edited post's type, so the first highlight matches it.
     */
    private void initTypeTabs()
    {
        tagBar = (LinearLayout)findViewById(R.id.push_edit_tag_bar);

        ThrottledClickListener onClickListener = new ThrottledClickListener(0) {

            @Override
            public void onDebouncedClick(View v) {
                // Tab i maps to type i+1; the selected tab gets page-coloured text and a
                // position-specific background (left frame, plain white, right frame), and the
                // others get white text with the background cleared, except the middle tab (index
                // 1), which keeps a white button background.
                for(int i=0; i<tagBar.getChildCount(); i++){
                    TextView tag = (TextView)tagBar.getChildAt(i);
                    if(tag == v){
                        tag.setTextColor(ContextCompat.getColor(ActivityPushEdit.this.context, R.color.bg_page));
                        type = String.valueOf(i+1);
                        int drawableRes = -1;
                        switch(type){
                            case "1":
                                drawableRes = R.drawable.bg_frame_white_left;
                                break;
                            case "2":
                                drawableRes = R.color.white;
                                break;
                            case "3":
                                drawableRes = R.drawable.bg_frame_white_right;
                                break;
                        }
                        // A fourth or later child would map to a type with no case, leaving -1 and
                        // its background unchanged.
                        if(drawableRes != -1) {
                            tag.setBackgroundResource(drawableRes);
                        }
                    }else{
                        tag.setTextColor(Color.WHITE);
                        if(i != 1){
                            tag.setBackgroundResource(0);
                        }else{
                            tag.setBackgroundResource(R.drawable.bg_button_white);
                        }
                    }
                }
            }
        };
        // The first pass only attaches listeners and styles the selected tab; the others keep
        // their layout styling.
        for(int i=0; i<tagBar.getChildCount(); i++){
            TextView tag = (TextView)tagBar.getChildAt(i);
            tag.setOnClickListener(onClickListener);
            if(String.valueOf(i+1).equals(type)){
                tag.setTextColor(ContextCompat.getColor(context, R.color.bg_page));
                int drawableRes = -1;
                switch(type){
                    case "1":
                        drawableRes = R.drawable.bg_frame_white_left;
                        break;
                    case "2":
                        drawableRes = R.color.white;
                        break;
                    case "3":
                        drawableRes = R.drawable.bg_frame_white_right;
                        break;
                }
                if(drawableRes != -1) {
                    tag.setBackgroundResource(drawableRes);
                }
            }
        }
    }

    /**
     * Puts an icon before the title by writing the resource id as decimal text in an img src; the
     * ImageGetter parses it back into an id and sizes the drawable to a 20 dp square.
     */
    private void setTabStyle(TextView textView, final int resId, String title)
    {
        textView.setText(Html.fromHtml("<img src='"+resId+"'>&nbsp;"+title, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                int resId = Integer.parseInt(source);
                Drawable drawable;
                // From API 21 on, the drawable is loaded with the current theme applied.
                if(Build.VERSION.SDK_INT >= 21){
                    drawable = context.getResources().getDrawable(resId, context.getTheme());
                }else{
                    drawable = context.getResources().getDrawable(resId);
                }
                drawable.setBounds(0, 0, DeviceUtils.dpToPx(20, context), DeviceUtils.dpToPx(20, context));
                return drawable;
            }
        }, null));
    }

    /**
     * Accepts "yyyy-MM-dd HH:mm:ss" or the slash form; the separator is chosen by whether "/"
     * appears. The month in the text is 1-based and the picker's is 0-based, so text month 7 opens
     * the picker at 6 and is written back as 07. Missing parts or non-numbers throw, are logged,
     * and no picker opens.
     */
    private void showDateTimePicker(String time) {
        try {
            String splitter = time.contains("/")?"/":"-";
            String[] dateTime = time.split(" ");
            final String[] date = dateTime[0].split(splitter);
            final String[] timeParts = dateTime[1].split(":");

            int year = Integer.valueOf(date[0]).intValue();
            int month = Integer.valueOf(date[1]).intValue();
            int day = Integer.valueOf(date[2]).intValue();

            new DatePickerDialog(this.context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {

                    // The time picker starts at the previous hour and minute from the text.
                    int hour = Integer.valueOf(timeParts[0]).intValue();
                    int minute = Integer.valueOf(timeParts[1]).intValue();

                    // The new date is written before the time picker opens, keeping the old time
                    // part, so cancelling the time step still keeps the chosen date.
                    dateView.setText(String.format("%d-%02d-%02d %s", year, month+1, day, dateTime[1]));

                    new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // Seconds are always written as 00.
                            dateView.setText(String.format("%d-%02d-%02d %02d:%02d:00", year, month+1, day, hourOfDay, minute));
                        }
                    }, hour, minute, true).show();

                }
            }, year, month-1, day).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The steps below must run in this order: views first, then the edited post's values, then
        // the tabs and listeners that read those values.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_edit);
        // Set before the init methods, which all read context and prefs.
        this.context = this;
        this.prefs = AppApplication.preferences;
        // The loading dialog is created here but only shown while an upload is running.
        this.progressDialog = LearnerUtils.showLoadingDialog(this, 0);

        TitleView titleView = (TitleView) findViewById(R.id.push_edit_title_view);
        titleView.setFocusableInTouchMode(true);
        titleView.setFocusable(true);
        RelativeLayout functionLayout = (RelativeLayout) findViewById(R.id.push_edit_function_layout);
        previewLayout = (RelativeLayout) findViewById(R.id.push_edit_preview_layout);

        titleView.setBackBtnBackground(0);
        titleView.setbackListener(null);
        titleView.setTitle("新增貼文");

        initDateAndContentViews();
        initToolbarButtons();
        initPreviewArea();

        this.stockInput = (StockAutoCompleteView) findViewById(R.id.push_edit_edt_stock);
        this.stockInput.setTextSize(18);
        // Picking a stock stores its code and shows the AI button only when the code is non-empty.
        this.stockInput.setOnFocusStockListener(new StockAutoCompleteView.StockSelectListener() {
            @Override
            public void onSelected(String code, String name) {
                stockCode = code;
                aiRatingButton.setVisibility(LearnerUtils.isEmptyValue(code)?View.GONE:View.VISIBLE);
            }
        });

        try {
            Intent intent = getIntent();
            // The post comes from the intent's PUSH_INFO extra when an intent exists, otherwise
            // from saved state; a missing extra gives null from Gson, bad JSON throws and is
            // caught, and either way the screen works as a new post.
            pushItem = intent!=null?new Gson().fromJson(getIntent().getStringExtra("PUSH_INFO"), ItemPush.ItemData.class):new Gson().fromJson(savedInstanceState.getString("PUSH_INFO"), ItemPush.ItemData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.pushItem != null) {
            titleView.setTitle("編輯貼文");
            contentInput.setText(this.pushItem.content);
            // Up to three stored image URLs become Uri attachments; PreviewAdapter decodes them
            // into bitmaps, which are uploaded again as files.
            if (!LearnerUtils.isEmptyValue(pushItem.images)) {
                attachments.add(Uri.parse(pushItem.images));
            }
            if (!LearnerUtils.isEmptyValue(pushItem.images1)) {
                attachments.add(Uri.parse(pushItem.images1));
            }
            if (!LearnerUtils.isEmptyValue(pushItem.images2)) {
                attachments.add(Uri.parse(pushItem.images2));
            }
            // Adds one empty slot per attachment to keep the two lists parallel.
            for (int i=0; i<attachments.size(); i++)
                bitmaps.add(null);
            if (attachments.size() > 0) {
                if (this.previewAdapter != null) this.previewAdapter.notifyDataSetChanged();
            }
            // setYoutubeLink clears both lists, so an edited post that has both images and a video
            // keeps only the video.
            if(!LearnerUtils.isEmptyValue(this.pushItem.youtube)){
                this.setYoutubeLink(Uri.parse(pushItem.youtube));
            }
            if(!LearnerUtils.isEmptyValue(this.pushItem.point)){
                this.pointInput.setText(pushItem.point);
            }
            // A stored release time switches the screen to scheduled mode showing that time.
            if(!LearnerUtils.isEmptyValue(this.pushItem.releaseTime)){
                this.dateView.setText(pushItem.releaseTime);
                this.dateView.setVisibility(View.VISIBLE);
                this.setTabStyle(this.autoButton, R.mipmap.ico_checkok_no, "即時");
                this.setTabStyle(this.manualButton, R.mipmap.ico_checkok, "預編");
            }
            if(!LearnerUtils.isEmptyValue(this.pushItem.type)){
                this.type = pushItem.type;
            }
            // stockCode is set directly so the done-button check works even if the user never
            // reselects the stock.
            if(!LearnerUtils.isEmptyValue(this.pushItem.stock)){
                this.stockCode = this.pushItem.stock;
                this.stockInput.setStockNo(this.pushItem.stock);
            }
        }
        // Called after pushItem is applied, because initTypeTabs reads type.
        this.initCategoryButtons();
        this.initTypeTabs();
        this.bindListeners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves only the original post JSON; edits made on this screen are not part of the saved
        // state.
        outState.putString("PUSH_INFO", new Gson().toJson(pushItem));
    }

    /**
     * Below API 23 the picker opens directly; from API 23 it opens here only when the helper
     * returns true, otherwise onRequestPermissionsResult handles request code 2000.
     */
    void checkPermissionAndPick()
    {
        boolean ready = true;
        if (Build.VERSION.SDK_INT >= 23) {
            ready = false;
            if (DeviceUtils.requestPermissionsIfNeeded((Activity) this.context, 2000, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")) {
                ready = true;
            }
        }
        if (ready) {
            this.openImagePicker();
        }
    }

    /**
     * The network upload runs on a new thread; the YouTube tag on previewImage selects the
     * endpoint, and an exception hides the progress dialog.
     */
    void startSubmit(){

        new Thread() {
            @Override
            public void run() {
                showProgress(true);
                try {
                    // With no tag the image endpoint is used; otherwise the tag holds the video
                    // URL.
                    if (previewImage.getTag() == null) {
                        submitPush();
                    } else {
                        submitYoutubePush(previewImage.getTag().toString());
                    }
                } catch (Exception ignore) {
                    showProgress(false);
                }
            }
        }.start();
    }

    void submit()
    {
        // The single entry point used by both done-button paths.
        startSubmit();
    }

    /**
     * Returns true as soon as any slot holds a decoded bitmap; an empty list gives false.
     */
    private Boolean hasAnyBitmap()
    {
        for(int i=0; i<this.bitmaps.size(); i++) {
            if(this.bitmaps.get(i) != null) return true;
        }
        return false;
    }

    /**
     * Compares by identity, so it finds the same object at its current position after deletions
     * have shifted the list, and returns -1 once that attachment has been removed.
     */
    private int attachmentIndex(Object attachment)
    {
        for (int i = 0; i < this.attachments.size(); i++) {
            if (this.attachments.get(i) == attachment) return i;
        }
        return -1;
    }

    /**
     * Shrinks both sides by sqrt(limit / pixels) when the pixel count is over the limit. For
     * 2000x1500: 3,000,000 pixels gives a rate of about 0.2424 and a factor of about 0.4923, so
     * the output is about 985x738. At or under the limit the factor is 1 and the bitmap still
     * passes through createBitmap.
     */
    private Bitmap scaleBitmap(Bitmap bitmap)
    {
        float pixelSize = (bitmap.getWidth() * bitmap.getHeight());
        float imageSizeLimit = 727040;
        float rate = imageSizeLimit/pixelSize;
        float resizeFactor = 1f;
        Log.d("KF", "Input Bitmap Size = "+(float)bitmap.getWidth()+","+(float)bitmap.getHeight());
        if(pixelSize > imageSizeLimit){
            resizeFactor = (float)Math.sqrt(rate);
        }
        Matrix matrix = new Matrix();
        matrix.postScale(resizeFactor, resizeFactor);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        Log.d("KF", "Output Bitmap Size = "+resizedBitmap.getWidth()+","+resizedBitmap.getHeight());
        return resizedBitmap;
    }

    /**
     * Scales, then encodes as JPEG at quality 100 into an in-memory buffer that the uploader reads
     * as the file body.
     */
    private InputStream bitmapToStream(Bitmap bitmap)
    {
        Bitmap targetBitmap = scaleBitmap(bitmap);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        targetBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        InputStream inputStream = new ByteArrayInputStream(byteArray);
        return inputStream;
    }

    /**
     * Runs on the upload thread. An empty member token returns before anything is sent; otherwise
     * it sends the form fields plus one file part for each decoded slot.
     */
    private void submitPush() throws IOException {
        String memberToken = LearnerUtils.getMemberTokenOrLogin(this.context);
        String name = "標題";
        // An integer price is sent as typed; anything else that passed validation ("免費", "無" or
        // empty) is sent as "0".
        String point = LearnerUtils.isInteger(this.pointInput.getText().toString().trim())?this.pointInput.getText().toString().trim():"0";
        MultipartUploader multipartUploader;

        if("".equals(memberToken)) return;

        multipartUploader = new MultipartUploader(this.context.getString(R.string.push_edit_domain), "UTF-8");
        if (pushItem != null) {
            // The id is sent only when editing, which ties the upload to the existing post.
            multipartUploader.addFormField("id", pushItem.id);
        }
        try{
            // The selected tab's label becomes "name"; if the lookup fails, the default "標題" set
            // above is kept.
            name = ((TextView)this.tagBar.getChildAt(Integer.valueOf(this.type)-1)).getText().toString();
        }catch(Exception e){
            e.printStackTrace();
        }

        // Scheduled mode sends dateView's text, which the done button has normalised to the dash
        // form; otherwise it sends the current time.
        multipartUploader.addFormField("show_time", this.dateView.getVisibility()==View.VISIBLE?this.dateView.getText().toString():this.dateFormat.format(new Date()));
        multipartUploader.addFormField("memberToken", memberToken);
        multipartUploader.addFormField("name", name);
        multipartUploader.addFormField("content", contentInput.getText().toString());
        multipartUploader.addFormField("status", "1");
        multipartUploader.addFormField("type", this.type);
        multipartUploader.addFormField("point", point);
        multipartUploader.addFormField("rebot_type", this.rebotType);
        if(!LearnerUtils.isEmptyValue(this.stockCode)){
            multipartUploader.addFormField("stock", this.stockCode);
        }

        // Form names follow slot index. Only slots that have a name in this array are sent.
        String[] fileName = new String[]{"file", "file1", "file2"};

        // Slot i is sent under fileName[i], so null slots leave gaps: with slots 0 and 2 decoded,
        // the parts are "file" and "file2". At most three parts are sent.
        for(int i=0; i<this.bitmaps.size() && i<fileName.length; i++){
            Bitmap bitmap = this.bitmaps.get(i);
            if(bitmap != null) {
                multipartUploader.addFilePart(fileName[i], this.bitmapToStream(bitmap));
            }
        }

        // The reply is used only when exactly one line comes back, and that line is taken as the
        // JSON body; any other reply returns quietly after hiding the progress dialog.
        List<String> response = multipartUploader.finish();
        showProgress(false);
        if (response != null && response.size() == 1) this.responseJson = response.get(0);
        else return;

        // The result is parsed and shown on the main thread.
        handler.post(submitResultRunnable);
    }

    /**
     * Sends the same fields as submitPush plus "youtube", with no file parts, to the YouTube
     * endpoint.
     */
    private void submitYoutubePush(String url) throws IOException {
        String memberToken = LearnerUtils.getMemberTokenOrLogin(this.context);
        String name = "標題";
        String point = LearnerUtils.isInteger(this.pointInput.getText().toString().trim())?this.pointInput.getText().toString().trim():"0";
        MultipartUploader multipartUploader = null;

        if("".equals(memberToken)) return;

        multipartUploader = new MultipartUploader(this.context.getString(R.string.push_youtube_domain), "UTF-8");

        if (pushItem != null) {
            multipartUploader.addFormField("id", pushItem.id);
        }

        try{
            name = ((TextView)this.tagBar.getChildAt(Integer.valueOf(this.type)-1)).getText().toString();
        }catch(Exception e){
            e.printStackTrace();
        }

        multipartUploader.addFormField("show_time", this.dateView.getVisibility()==View.VISIBLE?this.dateView.getText().toString():this.dateFormat.format(new Date()));
        multipartUploader.addFormField("memberToken", memberToken);
        multipartUploader.addFormField("name", name);
        multipartUploader.addFormField("content", contentInput.getText().toString());
        multipartUploader.addFormField("status", "1");
        multipartUploader.addFormField("type", this.type);
        multipartUploader.addFormField("point", point);
        multipartUploader.addFormField("rebot_type", this.rebotType);
        multipartUploader.addFormField("youtube", url);
        if(!LearnerUtils.isEmptyValue(this.stockCode)){
            multipartUploader.addFormField("stock", this.stockCode);
        }

        Log.d("KF", "youtube = "+url);

        List<String> response = multipartUploader.finish();
        showProgress(false);
        if (response != null && response.size() == 1) this.responseJson = response.get(0);
        else return;

        handler.post(submitResultRunnable);
    }

    /**
     * A "result" of "0" shows a toast and closes the screen; any other value shows the server's
     * "message" in a dialog and keeps the form. JSON that cannot be parsed is only logged.
     */
    private Runnable submitResultRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("KF", "MultiPartFile = " + ActivityPushEdit.this.responseJson);
            try {
                JsonArrayReader jsonArrayReader = new JsonArrayReader();
                JSONObject jObj = new JSONObject(ActivityPushEdit.this.responseJson);
                if (!"0".equals(jsonArrayReader.getString(jObj, "result"))) {
                    new DialogHelper().showConfirm(ActivityPushEdit.this.context, ActivityPushEdit.this.context.getString(R.string.alert_button_ok), null, null, null, jsonArrayReader.getString(jObj, "message"));
                    return;
                }
                Toast.makeText(ActivityPushEdit.this.context, "執行完成！", Toast.LENGTH_LONG).show();
                ActivityPushEdit.this.finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Asks for image content with multiple selection allowed; request code 1000 is matched in
     * onActivityResult.
     */
    private void openImagePicker() {
        Intent imageIntent = new Intent("android.intent.action.GET_CONTENT", null);
        imageIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        imageIntent.setType("image/*");
        ((Activity) this.context).startActivityForResult(imageIntent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // -1 is RESULT_OK; cancelled or failed results are ignored.
        switch (resultCode) {
            case -1:
                switch (requestCode) {
                    case 1000:
                        // Picking images removes any YouTube link, just as setYoutubeLink removes
                        // images, so a post has either images or a video.
                        this.previewLayout.setVisibility(View.GONE);
                        this.previewImage.setTag(null);
                        // With three attachments already present, the lists start over; otherwise
                        // picked items are appended until there are three, e.g. two existing
                        // images plus two picked keeps only the first picked one.
                        if (this.attachments.size() >= 3) {
                            this.attachments.clear();
                            this.bitmaps.clear();
                        }
                        // Multiple selections arrive as ClipData (API 16 and up) and return here;
                        // a single selection arrives through getData below.
                        if (Build.VERSION.SDK_INT >= 16) {
                            ClipData clipData = data.getClipData();
                            if (clipData != null) {
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    this.attachments.add(clipData.getItemAt(i).getUri());
                                    this.bitmaps.add(null);
                                    if (this.attachments.size() >= 3) {
                                        break;
                                    }
                                }
                                if (this.previewAdapter != null) this.previewAdapter.notifyDataSetChanged();
                                return;
                            }
                        }
                        if (data.getData() != null) {
                            this.attachments.add(data.getData());
                            this.bitmaps.add(null);
                            if (this.previewAdapter != null) this.previewAdapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Clears all image attachments and shows the video preview; the URL stored as previewImage's
     * tag marks the post as a video post. If no id can be extracted, the layout is still shown,
     * but no tag, click handler or thumbnail is set.
     */
    public void setYoutubeLink(Uri uri)
    {
        ActivityPushEdit activityPushEdit = this;
        activityPushEdit.bitmaps.clear();
        activityPushEdit.attachments.clear();
        if (activityPushEdit.previewAdapter != null) {
            activityPushEdit.previewAdapter.notifyDataSetChanged();
        }
        activityPushEdit.previewLayout.setVisibility(View.VISIBLE);
        String videoId = YouTubeUrls.videoIdFromUrl(uri.toString());
        if (!"".equals(videoId)) {
            activityPushEdit.previewImage.setTag(uri.toString());
            activityPushEdit.previewImage.setOnClickListener(new ThrottledClickListener(1500) {
                @Override
                public void onDebouncedClick(View v) {
                    Intent youtubeIntent = new Intent(activityPushEdit.context, ActivityYoutube.class);
                    youtubeIntent.putExtra("id", "");
                    // The video id is extracted again from the same URL when the thumbnail is
                    // tapped.
                    youtubeIntent.putExtra("video_id", YouTubeUrls.videoIdFromUrl(uri.toString()));
                    activityPushEdit.context.startActivity(youtubeIntent);
                }
            });
            // The thumbnail URL comes from a format resource filled in with the video id.
            activityPushEdit.previewImage.setImageURI(Uri.parse(String.format(activityPushEdit.context.getString(R.string.youtube_image_sddefault), new Object[]{videoId})));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        String permissionWord;
        // 2000 is the request code used in checkPermissionAndPick.
        if (requestCode == 2000) {
            String permissionDeclined = "";
            for (int i = 0; i < grantResults.length; i++) {
                // -1 is PERMISSION_DENIED; each denied permission is added on its own line.
                if (grantResults[i] == -1) {
                    permissionDeclined = permissionDeclined + permissions[i] + "\n";
                }
            }
            if (!"".equals(permissionDeclined)) {
                // The "android.permission." prefix is stripped from the names shown to the user.
                permissionWord = "未開啟以下權限： " + "\n" + permissionDeclined.replaceAll("android.permission.", "");
                DialogHelper dialogHelper = new DialogHelper();
                Context context = this.context;
                dialogHelper.showConfirm(context, context.getString(R.string.alert_button_ok), new DialogHelper.ButtonCallback() {
                    @Override
                    public void onPressed(Dialog dialog) {
                        dialog.dismiss();
                        // Confirming opens this app's system settings page so the permissions can
                        // be granted there.
                        ActivityPushEdit.this.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + ActivityPushEdit.this.getPackageName())));
                    }
                }, this.context.getString(R.string.alert_button_cancel), null, "是否前往開啟權限？" + "\n\n" + permissionWord);
            } else if (grantResults.length > 0) {
                this.openImagePicker();
            }
        }
    }

    /**
     * Shows one thumbnail per attachment and decodes Uri attachments into their bitmaps slots; all
     * holders share one delete listener that reads the position from the button's tag.
     */
    private class PreviewAdapter extends RecyclerView.Adapter {
        public ThrottledClickListener deleteListener = new ThrottledClickListener(0) {
            @Override
            public void onDebouncedClick(View v) {
                // The tag is the bound position; the same index is removed from both lists to keep
                // them parallel, and the full rebind renumbers the remaining tags.
                int position = Integer.valueOf(v.getTag().toString()).intValue();
                ActivityPushEdit.this.attachments.remove(position);
                ActivityPushEdit.this.bitmaps.remove(position);
                PreviewAdapter.this.notifyDataSetChanged();
            }
        };

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PreviewHolder(LayoutInflater.from(ActivityPushEdit.this.context).inflate(R.layout.adapter_push_edit_preview, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final PreviewHolder holder = (PreviewHolder) viewHolder;
            // Uri attachments are decoded through the image pipeline; Bitmap attachments already
            // have their slot filled.
            Object attachment = ActivityPushEdit.this.attachments.get(position);
            // Uri attachments are fetched and decoded asynchronously. The scaled result is stored
            // in `bitmaps` at the attachment's current index, and that stored bitmap is what gets uploaded.
            if (attachment instanceof Uri) {

                // autoRotate applies the image's stored orientation, so the uploaded bitmap is
                // upright.
                com.facebook.imagepipeline.request.ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource((Uri) attachment).setRotationOptions(RotationOptions.autoRotate()).build();

                final DataSource dataSource =
                        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline()
                                .fetchDecodedImage(imageRequest, this);
                dataSource.subscribe(new com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber() {
                    @Override
                    public void onNewResultImpl(Bitmap bitmapReference) {
                        // Only a finished result with a bitmap is used.
                        if (dataSource.isFinished() && bitmapReference != null) {
                            // Scaled once here, so the bitmap stored for upload is already limited
                            // in size.
                            final Bitmap bitmap = ActivityPushEdit.this.scaleBitmap(bitmapReference);
                            // The callback is not guaranteed to run on the main thread, so the
                            // slot is written on the main thread and the view update below is
                            // posted to the view.
                            ActivityPushEdit.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The index is looked up when the runnable runs, because
                                    // deletions may have shifted or removed the attachment since
                                    // the request started; a removed one is ignored.
                                    int index = ActivityPushEdit.this.attachmentIndex(attachment);
                                    if (index >= 0) ActivityPushEdit.this.bitmaps.set(index, bitmap);
                                }
                            });
                            holder.previewImage.post(new Runnable() {
                                @Override
                                public void run() {
                                    holder.previewImage.setBackground(new ScaleTypeDrawable(new BitmapDrawable(ActivityPushEdit.this.context.getResources(), bitmap), com.facebook.drawee.drawable.ScalingUtils.ScaleType.CENTER));
                                }
                            });
                            // The data source is closed once its result has been used.
                            dataSource.close();
                        }
                    }

                    @Override
                    public void onFailureImpl(DataSource dataSource) {
                        ActivityPushEdit.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                int index = ActivityPushEdit.this.attachmentIndex(attachment);
                                // A failed decode leaves the slot empty, so that image is not
                                // uploaded.
                                if (index >= 0) ActivityPushEdit.this.bitmaps.set(index, null);
                            }
                        });
                        if (dataSource != null) {
                            dataSource.close();
                        }
                    }
                }, com.facebook.common.executors.CallerThreadExecutor.getInstance());

            } else if (attachment instanceof Bitmap) {
                // Bitmap attachments are scaled again for display on every bind.
                holder.previewImage.setBackground(new ScaleTypeDrawable(new BitmapDrawable(ActivityPushEdit.this.context.getResources(), ActivityPushEdit.this.scaleBitmap((Bitmap) attachment)), com.facebook.drawee.drawable.ScalingUtils.ScaleType.CENTER));
            }
            // Lets deleteListener know which index to remove.
            holder.deleteButton.setTag(position);
        }

        @Override
        public int getItemCount() {
            // One item per attachment.
            return ActivityPushEdit.this.attachments.size();
        }
    }

    /**
     * Holds one thumbnail and its delete button. The side is (screen width − 20 dp − 30 dp) / 3,
     * e.g. 1080 px at density 3 gives (1080 − 60 − 90) / 3 = 310 px, so three squares fit in one
     * row.
     */
    private class PreviewHolder extends RecyclerView.ViewHolder {
        RelativeLayout itemRoot;
        SimpleDraweeView deleteButton;
        SimpleDraweeView previewImage;

        public PreviewHolder(View itemView) {
            super(itemView);
            itemRoot = (RelativeLayout) itemView;
            previewImage = (SimpleDraweeView) itemRoot.findViewById(R.id.adapter_push_edit_preview);
            deleteButton = (SimpleDraweeView) itemRoot.findViewById(R.id.adapter_push_edit_btn_del);
            int width = ((int) (ActivityPushEdit.this.prefs.getFloat(PreferenceKeys.SCREEN_WIDTH, 0) - DeviceUtils.dpToPx(20, ActivityPushEdit.this.context) - DeviceUtils.dpToPx(30, ActivityPushEdit.this.context))/3);
            previewImage.getLayoutParams().width = width;
            previewImage.getLayoutParams().height = width;
            previewImage.getHierarchy().setActualImageScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.CENTER_CROP);
            deleteButton.getLayoutParams().width = (int)(ActivityPushEdit.this.prefs.getFloat(PreferenceKeys.SCALE, 0)*35);
            deleteButton.getLayoutParams().height = (int)(ActivityPushEdit.this.prefs.getFloat(PreferenceKeys.SCALE, 0)*35);
            deleteButton.setPadding(DeviceUtils.dpToPx(12, ActivityPushEdit.this.context), DeviceUtils.dpToPx(12, ActivityPushEdit.this.context), DeviceUtils.dpToPx(12, ActivityPushEdit.this.context), DeviceUtils.dpToPx(12, ActivityPushEdit.this.context));
            deleteButton.setImageResource(R.mipmap.icon_cross);
            // Reads previewAdapter, which initPreviewArea assigns before the RecyclerView creates
            // any holder.
            deleteButton.setOnClickListener(ActivityPushEdit.this.previewAdapter.deleteListener);
        }
    }
}
