/*
 * Drives the screen that adds a stock to the member's groups. Construction binds listeners and
 * then requests the member's groups from the server; the response fills
 * AppApplication.groupPoolList, creates one "F" flag per group in checked, and shows one row per
 * group. On submit, the code before the first space is checked with the shared stock list loader.
 * If the code exists and at least one group is ticked, the stock is appended to the ticked groups
 * in the shared list, and the whole list is posted back. The shared list, checked and the adapter
 * rows are all indexed by the same position, so they must keep the same length and order.
 */
package com.rensavia.rensavia.object.stockadd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemGroupPool;
import com.rensavia.rensavia.domain.StockItem;
import com.rensavia.rensavia.domain.result.ItemResultMember;
import com.rensavia.rensavia.domain.result.ItemResultSandPool;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.api.ApiResponseParser;
import com.rensavia.rensavia.utils.api.RequestDispatcher;
import com.rensavia.rensavia.utils.api.RequestManager;

import app.ui.DeviceUtils;
import app.ui.DialogHelper;
import app.network.RequestParams;

import java.util.Arrays;
import java.util.List;

public class StockAddView extends StockAddBaseView {

    /**
     * Stores the parsed groups both in the global list and in groups. When the result is non-empty
     * it resets every flag to "F", then either creates and attaches the adapter and shows the
     * container (first load) or refreshes the existing rows. A null result skips all of this. An
     * empty list shows a dialog whose OK button closes the activity, unless the activity is
     * already finishing.
     */
    private RequestDispatcher.ResultListener groupListCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String responseRaw, RequestManager meta) {
            ApiResponseParser parser = new ApiResponseParser(context, meta);
            List<ItemGroupPool> result = parser.parseGroupPools(responseRaw, context.getString(R.string.api_favourite_list));
            AppApplication.groupPoolList = result;
            groups = result;

            if (groups != null && groups.size() != 0) {

                // 有返回盟隊後才初始化 checked
                checked = new String[AppApplication.groupPoolList.size()];

                for (int i = 0; i < AppApplication.groupPoolList.size(); i++) {
                    checked[i] = "F";
                }

                if (adapter == null) {
                    adapter = new GroupAdapter();
                    groupList.setAdapter(adapter);
                    groupContainer.setVisibility(VISIBLE);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }

            if (AppApplication.groupPoolList != null && AppApplication.groupPoolList.size() == 0) {
                if (!((Activity) context).isFinishing()) {
                    new DialogHelper().showConfirm(
                            context,
                            context.getString(R.string.alert_button_ok),
                            new DialogHelper.ButtonCallback() {
                                @Override
                                public void onPressed(Dialog dialog) {
                                    dialog.dismiss();
                                    ((Activity) context).finish();
                                }
                            },
                            null, null,
                            "請先新增群組"
                    );
                }
            }
        }
    };

    /**
     * Null until the first non-empty group list arrives, so every refresh checks it first.
     */
    GroupAdapter adapter;

    /**
     * On success, a preset stockInfo closes the screen after the toast. Otherwise groups is
     * pointed back at the updated global list and the rows are redrawn, so newly joined groups
     * show their label. On refusal, the global list is replaced by the copy taken in
     * addStockToGroups, which drops the stocks appended locally.
     */
    private RequestDispatcher.ResultListener commitCallback = new RequestDispatcher.ResultListener() {
        @Override
        public void onSuccess(String responseRaw, RequestManager meta) {
            ApiResponseParser parser = new ApiResponseParser(context, meta);
            if (parser.checkStatus(responseRaw, context.getString(R.string.api_favourite_commit)) == true) {

                // stockInfo is non-empty only after setStockInfo stored a non-empty value, so this
                // separates a preset stock from one typed in by hand.
                if (!"".equals(stockInfo)) {
                    Toast.makeText(context, context.getString(R.string.alert_pool_add_ok), Toast.LENGTH_LONG).show();
                    ((Activity) context).finish();
                } else {
                    Toast.makeText(context, context.getString(R.string.alert_pool_add_ok), Toast.LENGTH_LONG).show();

                    groups = AppApplication.groupPoolList;

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                AppApplication.groupPoolList = groups;
            }
        }
    };

    public StockAddView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Expects the input in the form "code name". For example, "1234 Alpha" gives stockNo "1234"
     * and stockName "Alpha". Input with no space leaves tmpArr with a single element, so reading
     * tmpArr[1] throws ArrayIndexOutOfBoundsException.
     */
    private void addStockToGroups(String token) {

        final RequestDispatcher dispatcher = new RequestDispatcher(context);
        String txid = context.getString(R.string.api_favourite_commit);
        LearnerUtils utility = new LearnerUtils();

        ItemResultSandPool result = new ItemResultSandPool();
        StockItem item = new StockItem();

        String str = stockInput.getText().toString();
        String[] tmpArr = str.split(" ");
        item.stockNo = tmpArr[0];
        item.stockName = tmpArr[1];

        // A copy of the lists as they are, which commitCallback puts back if the server refuses.
        groups = new Gson().fromJson(new Gson().toJson(AppApplication.groupPoolList), new TypeToken<List<ItemGroupPool>>() {
        }.getType());

        // For each ticked index i whose group lacks the code, the stock is appended to every group
        // j whose name is the same String object as group i's name (== compares references). Group
        // i always matches itself. Because the outer loop reads checked on each pass, a later
        // index unticked below is skipped.
        if (checked != null && checked.length != 0) {
            for (int i = 0; i < checked.length; i++) {
                String ck = checked[i];

                if ("T".equals(ck)) {

                    boolean isContained = containsStock(item.stockNo, AppApplication.groupPoolList.get(i).stocks);

                    if (!isContained) {

                        for (int j = 0; j < AppApplication.groupPoolList.size(); j++) {
                            if (AppApplication.groupPoolList.get(j).groupName == AppApplication.groupPoolList.get(i).groupName) {
                                AppApplication.groupPoolList.get(j).stocks.add(item);

                                // At 35 or more stocks the group's tick is cleared and the rows
                                // are redrawn. For example, a group at 34 receives the stock,
                                // reaches 35 and becomes unticked.
                                if (AppApplication.groupPoolList.get(j).stocks.size() >= 35) {
                                    checked[j] = "F";
                                    ((GroupAdapter) groupList.getAdapter()).notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
            }
        }

        // The payload carries the whole modified list, not only the new stock. The same
        // LearnerUtils instance receives four appendToBuffer calls in a fixed order before
        // computeChecksum, matching the sequence in fetchFavouriteList.
        result.pool = AppApplication.groupPoolList;
        result.deviceToken = utility.appendToBuffer(LearnerUtils.getDeviceToken());
        result.deviceUUID = utility.appendToBuffer(DeviceUtils.getDeviceId(context));
        utility.appendToBuffer("A");
        result.memberToken = utility.appendToBuffer(token);
        result.checksum = utility.computeChecksum(txid);

        RequestParams params = new RequestParams();
        // The JSON is passed to encryptAes with txid as the second argument, and txid is also sent
        // in plain as its own parameter.
        params.add("data", LearnerUtils.encryptAes(new Gson().toJson(result), txid));
        params.add("txid", txid);

        dispatcher.setListener(commitCallback);
        dispatcher.executeRequest(context.getString(R.string.server_domain), params, true, false);
    }

    /**
     * Skips the request when the token is empty. The groups then stay unloaded, and checked stays
     * null.
     */
    private void fetchFavouriteList() {
        String token = LearnerUtils.getMemberTokenOrLogin(context);
        if (LearnerUtils.isEmptyValue(token) == false) {

            final RequestDispatcher dispatcher = new RequestDispatcher(context);
            String txid = context.getString(R.string.api_favourite_list);
            LearnerUtils utility = new LearnerUtils();

            ItemResultMember result = new ItemResultMember();
            result.deviceToken = utility.appendToBuffer(LearnerUtils.getDeviceToken());
            result.deviceUUID = utility.appendToBuffer(DeviceUtils.getDeviceId(context));
            utility.appendToBuffer("A");
            result.memberToken = utility.appendToBuffer(token);
            result.checksum = utility.computeChecksum(txid);

            RequestParams params = new RequestParams();
            params.add("data", LearnerUtils.encryptAes(new Gson().toJson(result), txid));
            params.add("txid", txid);

            dispatcher.setListener(groupListCallback);
            dispatcher.executeRequest(context.getString(R.string.server_domain), params, false, false);
        }
    }

    /**
     * Runs after the base constructor has built stockInput and groupList, which bindListeners
     * needs.
     */
    public void init() {
        bindListeners();
        fetchFavouriteList();
    }

    private int getGroupCount() {
        int res = 0;

        for (String ck : checked) {
            if ("T".equals(ck)) {
                res++;
            }
        }

        return res;
    }

    /**
     * Draws one row per entry of the global group list. It both reads and writes checked: rows for
     * full groups, or for groups already holding the typed code, get a label in place of the tick
     * and lose their "T".
     */
    private class GroupAdapter extends BaseAdapter {

        class ViewHolder {
            TextView title;
            ImageView checkIcon;
            TextView joinedLabel;
        }

        private ViewHolder holder;

        @Override
        public int getCount() {
            return AppApplication.groupPoolList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row gets its holder stored in the view tag, which recycled rows reuse and the
            // click listener reads.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.adapter_stock_group_add_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.adapter_stock_group_add_txt_groupname);
                holder.checkIcon = (ImageView) convertView.findViewById(R.id.adapter_stock_group_add_img_check);
                holder.joinedLabel = (TextView) convertView.findViewById(R.id.adapter_stock_group_add_txt_joined);

                holder.title.setTextColor(Color.WHITE);
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                holder.checkIcon.setBackgroundResource(R.mipmap.icon_check_off);
                holder.checkIcon.setTag(false);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The label and the icon are reset on every bind, because a recycled row may still
            // carry a previous group's state.
            holder.joinedLabel.setText("已加入");
            holder.joinedLabel.setVisibility(View.GONE);
            holder.checkIcon.setVisibility(View.VISIBLE);

            ItemGroupPool group = AppApplication.groupPoolList.get(position);

            holder.title.setText(group.groupName);

            if ("T".equals(checked[position])) {
                holder.checkIcon.setImageResource(R.mipmap.btn_check_on);
            } else {
                holder.checkIcon.setImageResource(0);
            }

            // A full group loses its tick even if the user set it, and the label switches to its
            // full-group text.
            if (LearnerUtils.isPoolFull(context, group)) {
                holder.joinedLabel.setText("滿載");
                holder.joinedLabel.setVisibility(View.VISIBLE);
                holder.checkIcon.setVisibility(View.GONE);

                checked[position] = "F";
            }

            // The code is compared only when the input contains a space, as in "1234 Alpha". A
            // bare "1234" never marks a row as joined.
            String str = stockInput.getText().toString();
            String[] tmpArr = str.split(" ");
            String stock = tmpArr.length > 0 ? tmpArr[0] : null;

            boolean hasStockCode = stockInput.getText().toString().contains(" ");

            if (hasStockCode && StockAddView.this.containsStock(stock, AppApplication.groupPoolList.get(position).stocks)) {
                holder.joinedLabel.setVisibility(View.VISIBLE);
                holder.checkIcon.setVisibility(View.GONE);
                checked[position] = "F";
            }

            return convertView;
        }
    }

    /**
     * Linear scan by stock code. A null code or a null list returns false.
     */
    public boolean containsStock(String stockNo, List<StockItem> stocks) {

        if (stockNo != null && stocks != null) {
            for (int i = 0; i < stocks.size(); i++) {
                StockItem item = stocks.get(i);

                if (stockNo.equals(item.stockNo)) {
                    return true;
                }
            }
        }

        return false;
    }

    private void bindListeners() {
        // Every edit redraws the rows, so the joined labels follow the current input.
        stockInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Views without a holder tag are ignored.
                if (view.getTag() == null) {
                    return;
                }

                GroupAdapter.ViewHolder holder = (GroupAdapter.ViewHolder) view.getTag();

                // A visible label means the group is full or already holds the stock, so the row
                // cannot be ticked.
                if (holder.joinedLabel.getVisibility() == VISIBLE) {
                    return;
                }

                if (!"T".equals(checked[position])) {
                    checked[position] = "T";

                    holder.checkIcon.setImageResource(R.mipmap.btn_check_on);
                } else {
                    checked[position] = "F";

                    holder.checkIcon.setImageResource(0);
                }

                // After toggling, a full pool forces the tick back off. The check runs on both
                // tick and untick.
                if (LearnerUtils.checkPoolFullWithAlert(context, AppApplication.groupPoolList.get(position))) {
                    checked[position] = "F";
                    holder.checkIcon.setImageResource(0);
                }
            }
        });
    }

    /**
     * Handles the loader's answer. An unknown code gets a dialog. Otherwise the input is updated
     * through setStockNo with the loader's name. If every group already holds the code, the
     * activity closes without a request; this includes the case of an empty group list.
     */
    private void onStockLookup(String stock, String name, boolean found) {

        if (!found) {
            new DialogHelper().showConfirm(
                    context,
                    context.getString(R.string.alert_button_ok),
                    null,
                    null,
                    null,
                    "查無此股"
            );
            return;
        }

        stockInput.setStockNo(name);

        // Becomes true if any group lacks the code. For example, with groups {1234} and {1234,
        // 5678} and code 1234, it stays false and the screen closes.
        Boolean hasMore = false;

        for (ItemGroupPool p : AppApplication.groupPoolList) {
            boolean isContained = containsStock(stock, p.stocks);

            if (!isContained) {
                hasMore = true;
            }
        }

        // all groups contain choosed stock
        if (!hasMore) {
            ((Activity) context).finish();
            return;
        }

        // checked is null when the groups never loaded, and that case gets the same no-group
        // dialog.
        if (checked == null || !Arrays.asList(checked).contains("T")) {
            new DialogHelper().showConfirm(
                    context,
                    context.getString(R.string.alert_button_ok),
                    null,
                    null,
                    null,
                    context.getString(R.string.alert_add_stock_group_empty)
            );
            return;
        }

        String token = LearnerUtils.getMemberTokenOrLogin(context);
        // An empty token returns without posting anything.
        if ("".equals(token)) {
            return;
        }

        addStockToGroups(token);
    }

    /**
     * Takes the text before the first space as the code. An empty input splits to [""], and "
     * 1234" splits to ["", "1234"]; both give an empty code and the dialog. An input made only of
     * spaces splits to an empty array, so stock is null.
     */
    public void onSubmit() {
        String str = stockInput.getText().toString();
        String[] tmpArr = str.split(" ");
        String stock = tmpArr.length > 0 ? tmpArr[0] : null;

        if (stock == null || stock.length() == 0) {
            new DialogHelper().showConfirm(
                    context,
                    context.getString(R.string.alert_button_ok),
                    null,
                    null,
                    null,
                    context.getString(R.string.alert_add_stock_name_empty)
            );
            return;
        }

        // The loader answers through the lambda, which passes the typed code along with the
        // loader's name and found flag.
        AppApplication.stockListLoader.checkStock(context, stock, (name, found) -> onStockLookup(stock, name, found));
    }

    /**
     * A non-empty value also makes a successful commit close the activity.
     */
    public void setStockInfo(String stockInfo) {
        this.stockInfo = stockInfo;
        stockInput.setText(stockInfo);
    }
}
