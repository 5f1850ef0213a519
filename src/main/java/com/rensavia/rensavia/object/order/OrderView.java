/*
 * Hosts five trading tabs in a paged list under a tab bar, with a stock search field and an
 * account dropdown in the header. setupView has to run first: it stores the CapitalOrderPlugin
 * that EntrustView reads from this view, binds the accounts or sets up a login prompt, and wires
 * the tab bar, search box, pager and pull-to-refresh. PageAdapter creates each tab's view the
 * first time its page is bound. loadCurrentTab reloads the focused page when the page or account
 * changes, after a successful login, or on refresh. onResume and onPause register the login
 * callback and start or stop the order panel's subscriptions.
 */
package com.rensavia.rensavia.object.order;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.domain.ItemCapitalData;
import com.rensavia.rensavia.domain.ItemStockData;
import com.rensavia.rensavia.object.CapitalOrderPlugin;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.object.ViewListeners;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.base.CollapsibleViewHolder;
import com.rensavia.rensavia.utils.base.FocusPageRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderView extends SearchHeaderView {

    /**
     * Each tab view stays null until PageAdapter binds its page for the first time.
     */
    private CapitalSummaryView stockView;
    private OrderListView dealView;
    private EntrustView entrustView;
    private OrderPanel3 accountView;
    private OrderPanel placeOrderView;
    public AutoCompleteTextView accountDropdown;
    public CapitalOrderPlugin tradeManager;
    /**
     * The titles act as keys: loadCurrentTab and PageAdapter switch on these exact strings, and
     * the list order sets the page order.
     */
    private List<String> tabTitles = new ArrayList<>(Arrays.asList("下單", "委託", "成交", "庫存", "帳務"));
    private PageAdapter pageAdapter;
    private CapitalOrderPlugin.LoginCallback accountListener;
    /**
     * Lets the first load of the order tab skip loadStockRule.
     */
    private boolean firstVisit = true;

    public OrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void searchStock() {
        // Only text that contains a space is searched, and it is split on spaces. "1234 Foo" gives
        // the code "1234" and the name "Foo", but "1234 Foo Bar" gives only "Foo" as the name. A
        // bare code with no space is ignored.
        String value = searchSection.searchInput.getText().toString();
        if (!LearnerUtils.isEmptyValue(value) && value.contains(" ")) {
            final String[] values = value.split(" ");
            AppApplication.stockListLoader.checkStock(context, values[0], (stock, result) -> {
                onSearchResult(values, stock, result);
            });
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the decor view's window token, so the keyboard is hidden for this window
            // whichever view holds focus.
            imm.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private void bindAccounts(ItemCapitalData.LoginData data) {
        // With null data the dropdown gets an empty list. Each entry's text joins the account-type
        // name for its market (0 when market is not an integer), the broker id, the account number
        // and the customer name. The text is stored on the account so setText below can show the
        // chosen one.
        String[] array = {};
        if (data != null) {
            array = new String[data.accounts.size()];
            // Array index i is account i, and the item click relies on this to map a position back
            // to data.accounts.
            for (int i = 0; i < data.accounts.size(); i++) {
                ItemCapitalData.AccountData account = data.accounts.get(i);
                int market = (LearnerUtils.isInteger(account.market)) ? Integer.valueOf(account.market) : 0;
                account.text = tradeManager.getAccountTypeName(market) + account.brokerId + "-" + account.acno + " " + account.custName;
                array[i] = account.text;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, array);
        accountDropdown.setAdapter(adapter);

        // The account chosen by findAccount is saved as current before its text is shown.
        final ItemCapitalData.AccountData accountData = tradeManager.findAccount(data);
        tradeManager.saveAccount(accountData);
        // Passing false skips filtering, so setting this text does not open the suggestion list.
        accountDropdown.setText(accountData.text, false);
        accountDropdown.setOnClickListener(v -> showAccountDropdown(v));
        final ItemCapitalData.LoginData finalData = data;
        accountDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing another account saves it and reloads the visible tab.
                tradeManager.saveAccount(finalData.accounts.get(position));
                loadCurrentTab();
            }
        });
    }

    private void showAccountDropdown(View view) {
        accountDropdown.showDropDown();
    }

    private void loadCurrentTab() {
        int pos = pagedList.getFocusPagePosition();

        switch (tabTitles.get(pos)) {
            case "下單":
                // The first call only clears firstVisit, so loadStockRule runs only from the
                // second time this tab is loaded.
                if (!firstVisit)
                    placeOrderView.loadStockRule();
                firstVisit = false;
                break;
            case "委託":
                entrustView.loadEntrustOrders();
                break;
            case "成交":
                dealView.loadOrders();
                break;
            case "庫存":
                stockView.loadCapital();
                break;
            case "帳務":
                accountView.refreshData();
                break;
        }
    }

    private void finishActivity(View view) {
        ((Activity) context).finish();
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchSection.searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void onSearchResult(String[] values, String stock, boolean result) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (placeOrderView != null)
                    placeOrderView.setStock(values[0], values.length > 1 ? values[1] : "");
            }
        });
    }

    public void setupView(CapitalOrderPlugin data) {
        // Must run before onResume, which uses tradeManager, and before the pages are bound,
        // because EntrustView reads tradeManager from this view.
        tradeManager = data;

        accountDropdown = searchSection.stockPicker;
        // Without login data, a tap on the dropdown opens the login prompt. The login callback
        // registered in onResume later rebinds the dropdown through bindAccounts, which replaces
        // this click listener.
        if (tradeManager.getLoginData() != null)
            bindAccounts(tradeManager.getLoginData());
        else
            accountDropdown.setOnClickListener(new ThrottledClickListener(1500) {
                @Override
                public void onDebouncedClick(View v) {
                    tradeManager.showLoginPrompt((Activity) context, "");
                }
            });

        titleSection.detailList.setItems(tabTitles, new FocusTabRecyclerView.OnTabEventListener() {
            @Override
            public void onItemEvent(TextView tab, int index, MotionEvent event, int type) {
                // The search row is shown and pull-to-refresh is turned off only on tab 0 (下單);
                // every other tab hides the search row and turns refresh on.
                hideKeyboard();
                View layout = (View) searchSection.searchInput.getParent();
                refreshLayout.setEnabled(true);
                if (index == 0) {
                    layout.setVisibility(VISIBLE);
                    refreshLayout.setEnabled(false);
                } else {
                    layout.setVisibility(GONE);
                }
                pagedList.scrollToPosition(index);
            }
        }, 0);

        AppApplication.stockListLoader.load(context, AppApplication.stockListLoader
                .new StockListLoadListener() {

            @Override
            public void runAfterLoad() {
                // Entries are built as "stockNo stockName", so a chosen entry passes the space
                // check in searchStock.
                final String[] array = new String[AppApplication.stockDataList.size()];
                for (int i = 0; i < AppApplication.stockDataList.size(); i++) {
                    ItemStockData d = AppApplication.stockDataList.get(i);
                    array[i] = d.stockNo + " " + d.stockName;
                }

                // post runs the adapter and listener setup on the UI thread, after the load
                // callback.
                searchSection.searchInput.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, array);
                        searchSection.searchInput.setAdapter(adapter);
                        // setFocusable(false) drops any current focus, and
                        // setFocusableInTouchMode(true) makes the field focusable by touch again.
                        // The next tap then regains focus, so the focus listener clears the text
                        // and opens the keyboard.
                        searchSection.searchInput.setFocusable(false);
                        searchSection.searchInput.setFocusableInTouchMode(true);
                        searchSection.searchInput.setOnFocusChangeListener(new OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (hasFocus) {
                                    // Clearing on focus makes each new search start from an empty
                                    // field.
                                    searchSection.searchInput.setText("");
                                    showKeyboard();
                                }
                            }
                        });
                        searchSection.searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Choosing a suggestion releases focus the same way, hides the
                                // keyboard and searches the chosen text.
                                searchSection.searchInput.setFocusable(false);
                                searchSection.searchInput.setFocusableInTouchMode(true);
                                hideKeyboard();
                                searchStock();
                            }
                        });
                        searchSection.searchInput.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int i, int j, int i2) {
                                // only a single matching entry is taken over
                                String value = null;
                                // Exactly one entry containing the typed text becomes value; no
                                // match, or two or more, leave it null. With entries "1234 A" and
                                // "5123 B", typing "123" matches both and nothing happens, while
                                // "1234" matches only "1234 A".
                                for (String str : array) {
                                    if (str.contains(s.toString())) {
                                        if (value == null)
                                            value = str;
                                        else {
                                            value = null;
                                            break;
                                        }
                                    }
                                }

                                // Filling in the single match calls onTextChanged again with the
                                // whole entry. That entry then either equals the field text or is
                                // not the only match, so no second setText follows.
                                if (!LearnerUtils.isEmptyValue(value) && !searchSection.searchInput.getText().toString().equals(value)) {
                                    searchSection.searchInput.setText(value);
                                    searchSection.searchInput.setFocusable(false);
                                    searchSection.searchInput.setFocusableInTouchMode(true);
                                    hideKeyboard();
                                    searchStock();
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                    }
                });
            }
        });

        // The page listener and pull-to-refresh both go through loadCurrentTab, so only the
        // focused tab reloads.
        pageAdapter = new PageAdapter();
        pagedList.setAdapter(pageAdapter);
        pagedList.setPageListener(new FocusPageRecyclerView.PageListener() {
            @Override
            public void onFocusPageChanged(RecyclerView view, int position) {
                titleSection.detailList.setFocusIndex(position);
                loadCurrentTab();
            }
        });
        refreshLayout.setOnRefreshListener(new ViewListeners.RefreshListener(refreshLayout) {
            @Override
            public void doRefresh() {
                loadCurrentTab();
            }
        });
    }

    public void setBackButtonEnable(boolean backButtonEnable) {
        if (backButtonEnable) {
            // Enabling sets the back icon and a listener that finishes the activity; disabling
            // passes 0 and null to clear both.
            titleSection.titleView.setBackBtnBackground(R.mipmap.ico_head_back);
            titleSection.titleView.setbackListener(v -> finishActivity(v));
        } else {
            titleSection.titleView.setBackBtnBackground(0);
            titleSection.titleView.setbackListener(null);
        }
    }

    public void onPause() {
        // Stops the order panel's sockets; nothing happens until that page has been bound.
        if (placeOrderView != null)
            placeOrderView.disconnectSockets();
    }

    public void onResume() {
        // The callback is created only once but registered again on every resume. A successful
        // login then rebinds the accounts and reloads the focused tab. tradeManager must already
        // be set by setupView.
        if (accountListener == null)
            accountListener = tradeManager.new LoginCallback() {
                @Override
                public void onLoginResult(boolean logined, ItemCapitalData data, ItemCapitalData.LoginData login) {
                    if (logined) {
                        bindAccounts(login);
                        loadCurrentTab();
                    }
                }
            };

        tradeManager.setLoginCallback(accountListener);
        if (placeOrderView != null)
            placeOrderView.startSubscriptions();
    }

    public void setStockAndSearch(String stockNo, String stockName) {
        // Writes "code name" so that searchStock's space check passes.
        searchSection.searchInput.setText(stockNo + " " + stockName);
        searchStock();
    }

    private class PageAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public PageAdapter.PageViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            return new PageViewHolder(new RelativeLayout(context));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PageViewHolder temp = (PageViewHolder) holder;
            // An empty container marks a new page. Its view is created once here and kept in the
            // field that loadCurrentTab, onPause and onResume use.
            if (temp.container.getChildCount() == 0) {
                switch (tabTitles.get(position)) {
                    case "下單":
                        placeOrderView = new OrderPanel(context);
                        temp.container.addView(placeOrderView, new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        // Lets the new order panel pick up a search already in the field;
                        // searchStock does nothing unless the text contains a space.
                        searchStock();
                        break;

                    case "委託":
                        entrustView = new EntrustView(context);
                        temp.container.addView(entrustView, new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        break;

                    case "成交":
                        dealView = new OrderListView(context);
                        temp.container.addView(dealView, new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        break;

                    case "庫存":
                        stockView = new CapitalSummaryView(context);
                        temp.container.addView(stockView, new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        break;

                    case "帳務":
                        accountView = new OrderPanel3(context);
                        temp.container.addView(accountView, new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        break;
                }
            }

        }

        @Override
        public int getItemCount() {
            return tabTitles.size();
        }

        private class PageViewHolder extends CollapsibleViewHolder {

            RelativeLayout container;

            public PageViewHolder(View itemView) {
                super(itemView);
                container = (RelativeLayout) itemView;
                // Match-parent size lets each tab view fill a whole page of the pager.
                container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

}
