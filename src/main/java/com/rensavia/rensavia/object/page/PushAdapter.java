/*
 * Binds news rows to PushViewHolder items. Each row is a list of strings whose columns are found
 * by header name in the RFOwlData, giving the title, link, source and date. The timestamp is
 * reparsed into a display form. The link is stored as the read-more view's tag, so one shared
 * click listener can open it with an ACTION_VIEW intent.
 */
package com.rensavia.rensavia.object.page;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.talrevex.starwave_meta.params.RFOwlData;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

class PushAdapter extends RecyclerView.Adapter<PushViewHolder> {
    Context context;
    RFOwlData data;

    /**
     * Z takes an RFC 822 offset such as +0800; the parsed instant is then formatted in the
     * device's default time zone by displayDateFormat.
     */
    SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN);

    /**
     * A null or zero-count argument is replaced by a new RFOwlData, so getItemCount and
     * onBindViewHolder always have an object to call.
     */
    public PushAdapter(Context context, RFOwlData data) {
        this.context = context;
        if(data == null || data.getCount() == 0){
            if(this.data != null && this.data.getCount() != 0) data = this.data;
            else data = new RFOwlData();
        }
        this.data = data;
    }

    @Override
    public void onBindViewHolder(@NonNull PushViewHolder holder, int position) {
        ArrayList<String> news = data.getPosition(position);

        // If any step fails (missing column, decode error, unparsable date), the stack trace is
        // printed. The texts and link are cleared first, so the views after that step stay empty.
        holder.contentText.setText("");
        holder.stockText.setTag(null);
        holder.stockText.setOnClickListener(null);
        holder.nameText.setText("");
        holder.timeText.setText("");
        try{
            // Decoding runs first, so a malformed percent escape throws before the title is set
            // and the whole row stays blank.
            String link = URLDecoder.decode(news.get(data.getIndex("連結")), "UTF-8");
            holder.contentText.setText(Html.fromHtml(news.get(data.getIndex("標題"))));
            holder.stockText.setTag(link);
            holder.stockText.setOnClickListener(linkClickListener);

            holder.cover1.setVisibility(View.GONE);
            holder.cover2.setVisibility(View.GONE);
            holder.cover3.setVisibility(View.GONE);

            holder.headerImage.setImageResource(R.mipmap.ico_page_userid);

            holder.nameText.setText(news.get(data.getIndex("來源")));

            String dateStr = displayDateFormat.format(isoDateFormat.parse(news.get(data.getIndex("日期"))));
            holder.timeText.setText(dateStr);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @NonNull
    @Override
    public PushViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the layout root's XML layout params; PushViewHolder
        // sets its own.
        return new PushViewHolder(LayoutInflater
                .from(context).inflate(R.layout.adapter_push_view, null, false));
    }

    @Override
    public int getItemCount() {
        return data.getCount();
    }

    View.OnClickListener linkClickListener = new ThrottledClickListener(context, 1500) {
        @Override
        public void onDebouncedClick(View v) {
            // The tag is the decoded link stored by onBindViewHolder; rows without a bound link
            // also have no listener.
            String link = String.valueOf(v.getTag());

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            PushAdapter.this.context.startActivity(intent);

        }
    };


}
