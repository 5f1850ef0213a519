/*
 * Shows a black full-screen list built from the bundled monitor_log.txt asset rather than from the
 * packet database. The asset is parsed as JSON into MonitorLog. Its category lists are merged,
 * tagged and sorted as plain strings, then bound with one text view per row.
 */
package com.rensavia.rensavia.utils.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.MonitorLog;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.base.BaseDialog;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;
import com.rensavia.rensavia.utils.base.ChainableTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class StompLogDialog extends BaseDialog {
    public StompLogDialog(@NonNull Context context) {
        super(context, R.style.dialogBgStyle);
        View contentView = createContentView();
        setContentView(contentView);
    }

    private View createContentView() {
        final BaseRecyclerView recyclerView = new BaseRecyclerView(context);
        recyclerView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        recyclerView.setLayoutManager(new BaseLinearLayoutManager(context));
        recyclerView.setBackgroundColor(Color.BLACK);

        // Every category field must be present in the asset, because each list is iterated without
        // a null check.
        MonitorLog monitorLog = new Gson().fromJson(LearnerUtils.readAssetText(context, "monitor_log.txt"), MonitorLog.class);

        // Merge all categories into one list, tagging each entry with its category, then sort by timestamp
        final List<String> logs = new ArrayList<>();
        for (String item : monitorLog.fakes) {
            logs.add(item + " fakes_packet");
        }
        // Unlike the other categories, closed entries get no suffix, so in the list they are told
        // apart only by their own text.
        for (String item : monitorLog.stomp_closed) {
            logs.add(item);
        }
        for (String item : monitorLog.stomp_connect) {
            logs.add(item + " stomp_connect");
        }
        for (String item : monitorLog.stomp_message) {
            logs.add(item + " stomp_message");
        }
        for (String item : monitorLog.stomp_opened) {
            logs.add(item + " stomp_opened");
        }
        for (String item : monitorLog.stomp_request) {
            logs.add(item + " stomp_request");
        }
        for (String item : monitorLog.stomp_response) {
            logs.add(item + " stomp_response");
        }
        for (String item : monitorLog.stomp_subscribe) {
            logs.add(item + " stomp_subscribe");
        }
        // Sorting uses plain string order, which is chronological only when every entry starts
        // with a zero-padded time like those shareFormattedLog writes: "09:59:59.999 x" sorts
        // before "10:00:00.000 x".
        Collections.sort(logs);

        recyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return logs.size();
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ChainableTextView textView = (ChainableTextView) holder.itemView;
                String entry = logs.get(position);
                textView.setText(entry);
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // ViewHolder is abstract, so an empty anonymous subclass wraps each new text view;
                // onBindViewHolder relies on itemView being that text view.
                return new RecyclerView.ViewHolder(new ChainableTextView(context)) {};
            }
        });

        return recyclerView;
    }
}
