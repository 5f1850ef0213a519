/*
 * Collects a zone code and forwards it to the web purchase screen. onCreate wires the send button
 * from the layout, then buildViews appends a pen icon, a bold title and a single-line EditText to
 * xflashcode_layout. codeInput is assigned only inside buildViews, so the send listener relies on
 * onCreate having run it first. On send, an empty code brings up a dialog asking for input.
 * Otherwise ActivityXFlashWeb starts with the xflash URL, the code as item_id and check_login set,
 * and this screen finishes.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.title.TitleView;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.LearnerUtils;

import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.ui.prefs.PreferenceKeys;

public class ActivityXFlashCode extends Activity {

    private Context context;
    private SharedPreferences preferences;

    private LinearLayout itemLayout;
    private EditText codeInput;
    private TextView sendButton;

    /**
     * The 1500 passed to the listener throttles repeated presses, so quick double taps do not
     * start the web screen twice.
     */
    private ThrottledClickListener sendClickListener = new ThrottledClickListener(1500){

        @Override
        public void onDebouncedClick(View v) {
            // Emptiness is decided by LearnerUtils.isEmptyValue on the raw text. Nothing is
            // trimmed here, and the same raw text is sent as item_id below.
            if (LearnerUtils.isEmptyValue(codeInput.getText().toString())) {
                DialogHelper helper = new DialogHelper();
                // Only the OK button is given, with a null callback, so the dialog just closes and
                // the user stays on this screen.
                helper.showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "請輸入代碼");
            }
            else {
                Intent intent = new Intent(context, ActivityXFlashWeb.class);
                intent.putExtra("url_string", context.getString(R.string.xflash_url));
                intent.putExtra("item_id", codeInput.getText().toString());
                intent.putExtra("check_login", true);
                context.startActivity(intent);
                // Finishing removes this screen from the back stack, so backing out of the web
                // page skips the code entry.
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_xflash_code);

        context = this;
        preferences = AppApplication.preferences;

        TitleView titleBar = (TitleView) findViewById(R.id.xflashcode_title_view);
        titleBar.setTitle("輸入代碼");

        itemLayout = (LinearLayout) findViewById(R.id.xflashcode_layout);
        // Lets the container itself take focus in touch mode, so the EditText is not the only
        // focus target on the screen.
        itemLayout.setFocusableInTouchMode(true);
        itemLayout.setFocusable(true);

        sendButton = (TextView) findViewById(R.id.xflashcode_btn_send);
        sendButton.setOnClickListener(sendClickListener);

        buildViews();
    }

    private void buildViews(){
        SimpleDraweeView drawee = new SimpleDraweeView(context);
        // The pen icon is 32 by 32 scaled units, e.g. 64 by 64 px at scale 2.0.
        LinearLayout.LayoutParams draweeParams = new LinearLayout.LayoutParams((int)(32 * preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0)), (int)(32 * preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0)));
        drawee.setImageResource(R.mipmap.icon_edit_bigpen);
        itemLayout.addView(drawee, draweeParams);

        TextView title = new TextView(context);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
        title.setPadding(0, (int) (27 * preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0)), 0, (int) (48 * preferences.getFloat(PreferenceKeys.SCREEN_SCALE, 0)));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        title.setText("請輸入專區代碼");
        itemLayout.addView(title, titleParams);

        codeInput = new EditText(context);
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(-1, -2);
        // Unlike the SCREEN_SCALE sizes above, the input margins and padding are 10 dp converted
        // through DeviceUtils.dpToPx.
        editParams.setMargins(DeviceUtils.dpToPx(10, context), 0, DeviceUtils.dpToPx(10, context), 0);
        codeInput.setPadding(DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(10, context));
        codeInput.setBackgroundResource(R.drawable.bg_button_white2);
        codeInput.setFocusable(false);
        codeInput.setFocusableInTouchMode(true);
        // setLines(1) fixes the box height at one line of text.
        codeInput.setLines(1);
        codeInput.setHint("輸入代碼");
        codeInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        codeInput.setHintTextColor(Color.GRAY);
        codeInput.setTextColor(Color.BLACK);
        itemLayout.addView(codeInput, editParams);
    }
}
