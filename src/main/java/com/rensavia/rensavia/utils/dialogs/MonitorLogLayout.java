/*
 * Builds a single shared panel that lists stored network packets and lets the user email them.
 * initLayout adds three buttons and a list, then loads all packets from the packet database on an
 * I/O thread. Results arrive on the main thread in bindLogs, which stores them in logs, fills the
 * list and only then wires the buttons. The buttons open the asset-based log viewer, email the raw
 * packets as JSON, or email a per-category timestamp summary. Both email paths end in sendEmail,
 * which appends device details, and tapping a row shows the full packet text.
 */
package com.rensavia.rensavia.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;
import com.rensavia.rensavia.utils.base.ChainableTextView;
import com.talrevex.starwave_meta.common.monitor.database.PacketInfo;

import app.core.AppContext;
import app.ui.DeviceUtils;
import app.ui.DialogHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MonitorLogLayout extends BaseLinearLayout{
    public static MonitorLogLayout instance;

    /**
     * Every row and the summary share these formatters; SimpleDateFormat is not thread-safe, and
     * here they are only used from main-thread callbacks.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Null until the first database result arrives; the share buttons get their listeners only
     * after it is set.
     */
    public List<PacketInfo> logs;

    public class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {
        List<PacketInfo> items = new ArrayList<>();

        /**
         * One listener serves every row: the row's tag holds the PacketInfo set in
         * onBindViewHolder, and the dialog shows its full timestamp and the untruncated packet.
         */
        OnClickListener clickListener = view -> {
            PacketInfo item = (PacketInfo) view.getTag();
            new AlertDialog.Builder(context)
                    .setTitle(dateTimeFormat.format(item.date))
                    .setMessage(item.packet)
                    .show();
        };

        @NonNull
        @Override
        public LogAdapter.LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new LogViewHolder(new BaseLinearLayout(context));
        }

        @Override
        public void onBindViewHolder(@NonNull LogAdapter.LogViewHolder holder, int position) {
            PacketInfo packetInfo = items.get(position);
            holder.rowLayout.setTag(packetInfo);
            holder.timeView.setText(dateTimeFormat.format(packetInfo.date));

            // A packet containing '[' is shortened to the text before the first '[' followed by
            // the full packet length, e.g. "SEND[ab]" becomes "SEND8"; other packets are shown
            // whole.
            if (packetInfo.packet.contains("[")) {
                int index = packetInfo.packet.indexOf("[");
                String packet0 = packetInfo.packet.substring(0, index);
                String text = packet0 + packetInfo.packet.length();
                holder.contentView.setText(text);
            } else {
                String text = packetInfo.packet;
                holder.contentView.setText(text);
            }
        }

        /**
         * Copies the given list into the adapter's own list and redraws every row, so later
         * changes to the passed list only show once it is set again.
         */
        public void setItems(List<PacketInfo> messages) {
            items.clear();
            items.addAll(messages);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class LogViewHolder extends RecyclerView.ViewHolder {
            BaseLinearLayout rowLayout;
            ChainableTextView timeView;
            ChainableTextView contentView;

            public LogViewHolder(@NonNull View itemView) {
                super(itemView);
                timeView = new ChainableTextView(context)
                        .withPadding(helper.dpToPx(0.0F), 0, helper.dpToPx(10.0F), 0);
                contentView = new ChainableTextView(context)
                        .withLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                // itemView must be the BaseLinearLayout made in onCreateViewHolder; the two text
                // views are added to it once per holder and reused on every rebind.
                rowLayout =  (BaseLinearLayout) itemView;
                rowLayout.setOnClickListener(clickListener);
                rowLayout.setPadding(helper.dpToPx(10.0F), helper.dpToPx(10.0F), helper.dpToPx(10.0F), helper.dpToPx(10.0F));
                rowLayout.addViews(timeView, contentView);
            }
        }
    }

    /**
     * Created once with the first context passed and never rebuilt, so later contexts are ignored
     * and the buttons, dialogs and email intent keep using that first context.
     */
    public static synchronized MonitorLogLayout getInstance(Context context) {
        if (instance == null) {
            instance = new MonitorLogLayout(context);
        }
        return instance;
    }

    private MonitorLogLayout(Context context) {
        super(context);
        initLayout();
    }

    private void initLayout() {
        Button button1 = new Button(context);
        button1.setText("寄信1");

        Button button2 = new Button(context);
        button2.setText("寄信2");
        Button button3 = new Button(context);
        button3.setText("research log");

        LogAdapter adapter = new LogAdapter();
        BaseRecyclerView recyclerView = new BaseRecyclerView(context);
        recyclerView.setLayoutManager(new BaseLinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));

        setBackgroundColor(Color.parseColor("#CD000000"));
        setOrientation(VERTICAL);
        addViews(button1, button2, button3, recyclerView);

        // The query runs on the I/O scheduler, and each result is delivered on the main thread,
        // where the adapter and buttons may be touched.
        AppContext.packetDatabase.packetDao().getAllPackets()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(it -> bindLogs(adapter,
                        button3,
                        button2,
                        button1,
                        it));

    }

    /**
     * Listeners are attached here rather than in initLayout, so no button can read logs before it
     * holds a list.
     */
    private void bindLogs(LogAdapter adapter, Button button3, Button button2, Button button1, List<PacketInfo> list) {
        logs = list;
        adapter.setItems(list);
        button3.setOnClickListener(this::showLogDialog);
        button2.setOnClickListener(this::shareLogJson);
        button1.setOnClickListener(this::shareFormattedLog);
    }

    private void showLogDialog(View v) {
        StompLogDialog dialog = new StompLogDialog(context);
        dialog.show();
    }

    private void shareLogJson(View v) {
        String logJson = new Gson().toJson(logs);
        sendEmail(logJson);
    }

    private void shareFormattedLog(View v) {
        List<PacketInfo> levels = new ArrayList<>(logs);

        List<String> stomp_connect = new ArrayList<>();
        List<String> stomp_opened = new ArrayList<>();
        List<String> stomp_closed = new ArrayList<>();
        List<String> stomp_request = new ArrayList<>();
        List<String> stomp_response = new ArrayList<>();
        List<String> stomp_subscribe = new ArrayList<>();
        List<String> stomp_message = new ArrayList<>();
        List<String> fakes = new ArrayList<>();

        // Each packet goes into the first category whose check matches, and packets that match
        // none are dropped. "CONNECTED" is tested before "CONNECT" because it contains it;
        // swapped, every CONNECTED frame would count as a connect. Any exception ends the loop,
        // and the lists gathered so far are still sent.
        try {
            for (PacketInfo packetInfo : levels) {
                // Only the time of day is kept, so entries from different days can show the same
                // time.
                String time = timeFormat.format(packetInfo.date);
                if (packetInfo.packet.contains("CONNECTED")) {
                    stomp_opened.add(time);
                } else if (packetInfo.packet.contains("CONNECT")) {
                    stomp_connect.add(time);
                } else if (packetInfo.packet.contains("Response")){
                    stomp_response.add(time);
                } else if (packetInfo.packet.contains("Request")) {
                    stomp_request.add(time);
                } else if (packetInfo.packet.contains("\"\n\"")) {
                    fakes.add(time);
                } else if (packetInfo.packet.contains("onClosed") || packetInfo.packet.contains("onClosing") || packetInfo.packet.contains("onFailure")) {
                    stomp_closed.add(time + " " + packetInfo.packet);
                } else if (packetInfo.packet.contains("MESSAGE")) {
                    // Message and subscribe entries record the packet length instead of its text,
                    // while closed entries keep the full text.
                    stomp_message.add(time + " " + packetInfo.packet.length());
                } else if (packetInfo.packet.contains("SUBSCRIBE")) {
                    stomp_subscribe.add(time + " " + packetInfo.packet.length());
                }
            }
        } catch (Exception e) {
        }

        String json;

        // The body is eight "name : [json array]" sections separated by blank lines, e.g.
        // stomp_connect : ["10:00:00.123"].
        json = "stomp_connect : " + new Gson().toJson(stomp_connect) + "\n\n";
        json += "stomp_opened : " + new Gson().toJson(stomp_opened) + "\n\n";
        json += "stomp_closed : " + new Gson().toJson(stomp_closed) + "\n\n";
        json += "stomp_request : " + new Gson().toJson(stomp_request) + "\n\n";
        json += "stomp_response : " + new Gson().toJson(stomp_response) + "\n\n";
        json += "stomp_subscribe : " + new Gson().toJson(stomp_subscribe) + "\n\n";
        json += "stomp_message : " + new Gson().toJson(stomp_message) + "\n\n";
        json += "fakes : " + new Gson().toJson(fakes) + "\n\n";

        sendEmail(json);
    }

    /**
     * Sends the given text, followed by a block of device and account details, through an email
     * app. If building the details fails, the block is left empty and the mail is still sent.
     */
    private void sendEmail(String logJson) {
        int api_ver = Build.VERSION.SDK_INT;
        String debugInfo = "";
        SharedPreferences pref = AppApplication.preferences;
        try {
            // Falls back to just the API level if building the release text throws.
            debugInfo = Build.VERSION.RELEASE + " (" + api_ver + ")";
        } catch (Exception e) {
            debugInfo = String.valueOf(api_ver);
        }
        try {
            String deviceInfo = Build.MODEL + " (Android)";
            // Fills the mail_info string resource with the model, fixed version values, OS text,
            // stored member account, device id and Firebase token; any exception clears the whole
            // block.
            debugInfo = String.format(context.getString(R.string.mail_info),
                    deviceInfo,
                    "1.24.0",
                    String.valueOf(121),
                    debugInfo,
                    pref.getString("member_account", ""),
                    DeviceUtils.getDeviceId(context),
                    LearnerUtils.getFirebaseToken());
        } catch (Exception e) {
            debugInfo = "";
        }
        Intent emailIntent = new Intent();
        // ACTION_SENDTO with a mailto: URI limits handlers to email apps.
        emailIntent.setAction(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"log-report@support.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[台股大學堂] 股池問題相關LOG");
        emailIntent.putExtra(Intent.EXTRA_TEXT, logJson + debugInfo);
        try {
            // If no app can handle the intent, a confirm dialog tells the user that no email app
            // is installed.
            context.startActivity(emailIntent);
        } catch (Exception e) {
            new DialogHelper().showConfirm(context, context.getString(R.string.alert_button_ok), null, null, null, "此裝置未安裝電子郵件(Email)，請於安裝後再使用。");
        }
    }


}
