/*
 * Stock picker text field that suggests "stockNo stockName" entries from
 * AppApplication.stockDataList and reports the chosen stock to a StockSelectListener. The
 * suggestion list and all listeners are attached only after AppApplication.stockListLoader
 * finishes loading, through a post onto the view. Tapping a suggestion, or typing a prefix that
 * fits exactly one stock, hides the keyboard and runs searchStock, whose check result is moved to
 * the UI thread before it reaches the listener. Focusing the field again clears it and opens the
 * keyboard.
 */
package com.rensavia.rensavia.object;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.domain.ItemStockData;
import com.rensavia.rensavia.domain.StockItem;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.ScreenHelper;
import com.rensavia.rensavia.utils.api.StockListLoader;

public class StockAutoCompleteView extends AppCompatAutoCompleteTextView {

    protected Context context;

    protected ScreenHelper sizeHelper;

    /**
     * When false, the threshold is Integer.MAX_VALUE and typed text never auto-selects a stock.
     */
    protected boolean autoCompleteEnabled;

    private StockSelectListener selectListener;

    public StockAutoCompleteView(Context context) {

        super(context);

        init(context);

    }

    public StockAutoCompleteView(Context context, AttributeSet attrs) {

        super(context, attrs);

        init(context);

    }

    /**
     * Only text in "stockNo stockName" form is checked: it needs a space and is split at the first
     * one, so a name with spaces stays whole in texts[1].
     */
    private void searchStock() {

        String stockText = getText().toString();

        if(LearnerUtils.isEmptyValue(stockText)) return;

        if(!stockText.contains(" ")) return;

        String[] texts = stockText.split(" ", 2);

        StockListLoader loader = AppApplication.stockListLoader;

        // The check result is handed to notifyFocusResult, which runs the listener call on the UI
        // thread.
        loader.checkStock(this.context, texts[0], (stockNo, isValid) -> notifyFocusResult(texts, stockNo, isValid));

    }

    private void hideKeyboard() {

        //隱藏鍵盤
        InputMethodManager imm = (InputMethodManager)
                this.context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {

            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

        }

    }

    private void init(Context context) {

        this.context = context;

        this.sizeHelper = new ScreenHelper(context);
        this.sizeHelper.getPreferences();

        final int horizontal = 10; // dp
        final int vertical = 8; // dp
        final int size = 14; // sp

        // Resource id 0 removes the default background.
        setBackgroundResource(0);
        setPadding(
                this.sizeHelper.dpToPx(horizontal),
                this.sizeHelper.dpToPx(vertical),
                this.sizeHelper.dpToPx(horizontal),
                this.sizeHelper.dpToPx(vertical)
        );
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        setMaxLines(1); // 股名只顯示一行
        setAutoCompleteEnable(true);

        StockListLoader loader = AppApplication.stockListLoader;

        loader.load(this.context, loader.new StockListLoadListener() {

            @Override
            public void runAfterLoad() {

                // Each suggestion is "stockNo stockName", the same form searchStock later splits.
                final String[] showList = new String[AppApplication.stockDataList.size()];

                for (int i = 0; i < AppApplication.stockDataList.size(); i++) {

                    StockItem item = AppApplication.stockDataList.get(i);

                    showList[i] = item.stockNo + " " + item.stockName;

                }

                StockAutoCompleteView.this.post(new Runnable() {

                    @Override
                    public void run() {

                        ArrayAdapter adapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, showList);

                        setAdapter(adapter);

                        // setFocusable(false) drops any current focus, and
                        // setFocusableInTouchMode(true) makes the view focusable again, so the
                        // next tap brings focus back and fires the focus listener below.
                        setFocusable(false);
                        setFocusableInTouchMode(true);

                        setOnFocusChangeListener(new OnFocusChangeListener() {

                            @Override
                            public void onFocusChange(View v, boolean isFocus) {

                                Log.e("KF", "onFocusChange: " + isFocus);

                                if (!isFocus) return;

                                // Gaining focus starts a fresh entry: the text is emptied and the
                                // soft keyboard requested.
                                setText("");
                                showKeyboard();

                            }

                        });

                        setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                                setFocusable(false);
                                setFocusableInTouchMode(true);

                                hideKeyboard();

                                searchStock();

                            }

                        });

                        addTextChangedListener(new TextWatcher() {

                            @Override
                            public void afterTextChanged(Editable e) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                                if (StockAutoCompleteView.this.autoCompleteEnabled == false) return;

                                String stockTxt = null;

                                // Counts prefix matches on number or name: the first sets
                                // stockTxt, a second resets it to null and stops the loop.
                                // Example: with "1101 A" and "1102 B" listed, "110" matches both
                                // and leaves null, while "1101" matches one and yields "1101 A".
                                // An empty string prefixes every entry, so the cleared field gives
                                // null whenever two or more stocks are loaded.
                                for (final ItemStockData item : AppApplication.stockDataList) {
                                    if (!item.stockNo.startsWith(s.toString()) &&
                                            !item.stockName.startsWith(s.toString()))
                                        continue;
                                    // 多筆符合時不自動選取
                                    if (stockTxt != null) {
                                        stockTxt = null;
                                        break;
                                    }
                                    stockTxt = item.stockNo + " " + item.stockName;
                                }

                                // The equality check skips setText when the field already shows
                                // the match. setText re-enters this method with the full text,
                                // which normally matches no entry, so that inner call reports
                                // (null, null) before searchStock's result arrives.
                                if (!LearnerUtils.isEmptyValue(stockTxt) &&
                                        !getText().toString().equals(stockTxt)) {

                                    setText(stockTxt);

                                    setFocusable(false);
                                    setFocusableInTouchMode(true);
                                    hideKeyboard();

                                    searchStock();

                                }

                                // Any text without a unique match tells the listener that nothing
                                // is selected.
                                if (LearnerUtils.isEmptyValue(stockTxt) && selectListener != null) {

                                    selectListener.onSelected(null, null);

                                }

                            }

                        });

                    }

                });

            }

        });

    }

    /**
     * The cast requires the context to be an Activity. texts[0] and texts[1] are reported only
     * when the check marks the number valid; otherwise the listener gets (null, null).
     */
    private void notifyFocusResult(String[] texts, String stockNo, boolean isValid) {

        ((Activity) StockAutoCompleteView.this.context)

                .runOnUiThread(

                        new Runnable() {

                            @Override
                            public void run() {

                                if(selectListener == null) return;

                                if(isValid) selectListener.onSelected(texts[0], texts[1]);
                                else selectListener.onSelected(null, null);

                            }

                        }

                );

    }

    private void showKeyboard() {

        InputMethodManager imm = (InputMethodManager)
                this.context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {

            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);

        }

    }

    public void setAutoCompleteEnable(boolean flag) {

        this.autoCompleteEnabled = flag;

        // Threshold 1 opens suggestions after one typed character; Integer.MAX_VALUE is never
        // reached, so typing does not open the dropdown.
        int tw = Integer.MAX_VALUE;
        if (this.autoCompleteEnabled == true) tw = 1;

        setThreshold(tw);

    }

    public void setOnFocusStockListener(StockSelectListener listener) {

        this.selectListener = listener;

    }

    /**
     * Shows "stockNo stockName" for a number the loader accepts and stockDataMap knows; otherwise
     * the text is left unchanged.
     */
    public void setStockNo(String stockNo) {

        StockListLoader loader = AppApplication.stockListLoader;

        StockListLoader.StockListCheckListener listener = new StockListLoader.StockListCheckListener() {

            @Override
            public void onChecked(String stockNo, boolean isValid) {

                StockItem item = AppApplication.stockDataMap.get(stockNo);

                if (!isValid || item == null) return;

                setText(stockNo + " " + item.stockName);

            }

        };

        loader.checkStock(this.context, stockNo, listener);

    }

    public interface StockSelectListener {

        void onSelected(String stockNo, String stockName);

    }

}
