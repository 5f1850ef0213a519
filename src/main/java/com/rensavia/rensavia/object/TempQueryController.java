/*
 * Keeps a list of recently queried stocks, stored as JSON under "query_temp_data" in the
 * preferences from ScreenHelper, and shows it in a lazily created list. getRecyclerView builds the
 * list on its first call and takes its adapter from getAdapter, which loads the saved data once.
 * Later changes go through the adapter, which saves after each one. Row and add-button taps are
 * forwarded to the listener given to setClickListener. onItemClick turns such a tap into an
 * activity start, and a row tap also moves that stock to the top.
 */
package com.rensavia.rensavia.object;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityStockAdd;
import com.rensavia.rensavia.activity.ActivityStockInfo;
import com.rensavia.rensavia.domain.ItemStockData;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.ScreenHelper;
import com.talrevex.graphview.BaseLinearLayoutManager;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TempQueryController {
    Context context;
    ScreenHelper appHelper;
    BaseRecyclerView recyclerView;
    TempQueryAdapter adapter;

    View.OnClickListener clickListener;

    public TempQueryController(ScreenHelper appHelper) {
        context = appHelper.getContext();
        this.appHelper = appHelper;
    }

    public void saveTempData(List<ItemStockData> tempList) {
        // commit writes synchronously, so the list is stored before this returns; it runs after
        // every move and every clear.
        appHelper.getPreferences().edit()
                .putString("query_temp_data", new Gson().toJson(tempList))
                .commit();
    }

    public void onItemClick(View clickedView) {
        // Only views tagged with an ItemStockData in onBindViewHolder are handled; any other view
        // is ignored.
        if (clickedView.getTag() == null || !(clickedView.getTag() instanceof ItemStockData)) {
            return;
        }

        ItemStockData data = (ItemStockData) clickedView.getTag();
        // Rows are LinearLayouts and the add button is an ImageView, so the view's class picks the
        // target: a row opens ActivityStockInfo and the button opens ActivityStockAdd.
        Class targetActivity = clickedView instanceof LinearLayout ?
                ActivityStockInfo.class : ActivityStockAdd.class;
        Intent intent = new Intent(context, targetActivity);

        if (targetActivity == ActivityStockInfo.class) {
            // The two screens get the extra in opposite orders: name then number here, number then
            // name for the add screen.
            intent.putExtra("Stock_Info", data.stockName + " " + data.stockNo);
            if (adapter != null) {
                // Only opening the info screen moves the stock to the top of the list.
                adapter.moveToFront(data);
            }
        } else {
            intent.putExtra("Stock_Info", data.stockNo + " " + data.stockName);

        }
        context.startActivity(intent);

        // Scrolls back to the top so that the moved stock, now at index 0, is visible.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    public List<ItemStockData> loadTempData() {
        String tempJsonStr = appHelper.getPreferences().getString("query_temp_data", "");
        // An empty stored string means nothing has been saved yet and gives an empty list.
        // Otherwise the TypeToken supplies the generic List<ItemStockData> type, which Gson needs
        // to build ItemStockData elements rather than maps.
        List<ItemStockData> tempList = LearnerUtils.isEmptyValue(tempJsonStr).booleanValue() ?
                new ArrayList<>() : new Gson().fromJson(tempJsonStr
                , new TypeToken<List<ItemStockData>>() {
                }.getType());
        return tempList;
    }

    public TempQueryAdapter getAdapter() {
        // The first call reads the preferences; later calls return the same adapter, so every
        // change works on one shared list.
        if (adapter == null) {
            adapter = new TempQueryAdapter(loadTempData());
        }
        return adapter;
    }

    public BaseRecyclerView getRecyclerView() {
        if (recyclerView == null) {
            recyclerView = new BaseRecyclerView(context);
            recyclerView.setLayoutManager(new BaseLinearLayoutManager(context));
            recyclerView.addColorDivider(R.drawable.line_divider_gray, 1);
            recyclerView.setAdapter(getAdapter());
        }
        return recyclerView;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class TempQueryAdapter extends RecyclerView.Adapter<TempQueryAdapter.TempQueryViewHolder> {
        List<ItemStockData> items = new ArrayList<>();
        /**
         * One handler serves every row and button. It reads clickListener at click time, so a
         * listener set after the views exist is still used.
         */
        View.OnClickListener clickHandler = clickedView -> dispatchClick(clickedView);

        public TempQueryAdapter(List<ItemStockData> tempData) {
            this.items = tempData;
        }

        private void dispatchClick(View clickedView) {
            if (clickListener != null) {
                clickListener.onClick(clickedView);
            }
        }


        /**
         * Searches from the end for an item with the same stockNo, removes it, inserts the given
         * item at index 0, saves, then reports both changes. Example: for [A, B, C] with C tapped,
         * index is 2, the list becomes [C, A, B], and notifyItemRemoved(2) is followed by
         * notifyItemInserted(0). A stock not yet in the list is only inserted.
         */
        public synchronized void moveToFront(ItemStockData data) {
            int index = -1;
            for (int i = items.size() - 1; i >= 0; i--) {
                ItemStockData curData = items.get(i);
                if (curData.stockNo.equals(data.stockNo)) {
                    index = i;
                    break;
                }
            }

            // 2. 移除舊Item, 並放最上面
            if (index != -1) {
                items.remove(index);
            }
            items.add(0, data);
            saveTempData(items);
            // 3. 通知Adapter
            if (index != -1) {
                notifyItemRemoved(index);
            }
            notifyItemInserted(0); // 將新的位置丟到最上面
        }


        public void clearItems() {
            items.clear();
            saveTempData(items);
            notifyDataSetChanged();
        }

        @Override
        public TempQueryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View adapterView = LayoutInflater.from(context).inflate(R.layout.view_adapter_query_temp, null);
            TempQueryViewHolder tempQueryViewHolder = new TempQueryViewHolder(adapterView);
            return tempQueryViewHolder;
        }

        @Override
        public void onBindViewHolder(TempQueryViewHolder tempQueryViewHolder, int i) {
            ItemStockData stockData = items.get(i);
            // Any marketType other than "OTC", including null, is shown as 市 with the blue
            // background.
            boolean isOTC = "OTC".equals(stockData.marketType);
            tempQueryViewHolder.marketText.setText(isOTC ? "櫃" : "市");
            tempQueryViewHolder.marketText.setBackgroundColor(Color.parseColor(isOTC ? "#A95531" : "#0050B0"));
            tempQueryViewHolder.marketText.setBackgroundResource(isOTC ? R.drawable.bg_round_brown : R.drawable.bg_round_blue);

            tempQueryViewHolder.noText.setText(stockData.stockNo);
            tempQueryViewHolder.nameText.setText(stockData.stockName);

            // Tags are set again on every bind because holders are recycled; onItemClick reads
            // them to find which stock was tapped.
            tempQueryViewHolder.rowLayout.setTag(stockData);
            tempQueryViewHolder.addButton.setTag(stockData);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private class TempQueryViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rowLayout;
            TextView marketText;
            TextView noText;
            TextView nameText;
            ImageView addButton;

            public TempQueryViewHolder(View itemView) {
                super(itemView);
                rowLayout = (LinearLayout) itemView;
                // Inflating with a null parent drops the layout params from the XML, so fixed
                // 50dp-high, full-width params are set here.
                rowLayout.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        appHelper.dpToPx(50)
                ));
                marketText = rowLayout.findViewById(R.id.view_adapter_query_temp_exchange);
                noText = rowLayout.findViewById(R.id.view_adapter_query_temp_no);
                nameText = rowLayout.findViewById(R.id.view_adapter_query_temp_name);
                addButton = rowLayout.findViewById(R.id.view_adapter_query_temp_btn_add);
                rowLayout.setOnClickListener(clickHandler);
                addButton.setOnClickListener(clickHandler);
            }
        }
    }
}
