/*
 * Text field that suggests entries from a caller-supplied list and, once one entry is chosen or
 * uniquely matched, looks up the part before the first space as a stock code and reports the
 * result through StockListener. Each text change runs a unique-substring match over dataSource. A
 * unique hit fills the field, hides the keyboard and starts search, whose callback is posted to
 * the UI thread by notifySearchResult. Tapping a drop-down item takes the same path, and gaining
 * focus clears the text unless clearOnFocus is off. The context is cast to Activity for keyboard
 * and thread calls, so the view expects an Activity context.
 */
package com.rensavia.rensavia.utils.base;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.ScreenHelper;

public class AutoCompleteView extends AppCompatAutoCompleteTextView {

    /**
     * 股票監聽
     */
    private StockListener stockListener;
    /**
     * 是否自動補齊
     */
    protected boolean autoCompleteEnabled = true;
    /**
     * focus是否清空
     */
    protected boolean clearOnFocus = true;
    /**
     * 資料來源
     */
    private String[] dataSource = {};
    protected Context context;
    protected ScreenHelper helper;

    public AutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 搜尋股票代碼名稱
     */
    private void search() {
        String txt = this.getText().toString();
        // Acts only on text that contains a space, as in a drop-down entry such as "1234 Alpha",
        // which splits into {"1234", "Alpha"}; the first part goes to checkStock.
        if (!LearnerUtils.isEmptyValue(txt) && txt.contains(" ")) {
            String[] params = txt.split(" ");
            // The callback result is handed to notifySearchResult, which reposts it on the UI
            // thread before calling the listener.
            AppApplication.stockListLoader.checkStock(context, params[0], (stockCode, hasStock) ->
                    notifySearchResult(params, stockCode, hasStock));
        }
    }

    /**
     * 隱藏鍵盤
     */
    private void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            final Activity activity = (Activity) context;
            // Uses the Activity's decor view token, so the keyboard hides whichever view in the
            // window holds it.
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * 初始化外觀與各項監聽
     *
     * @param context 所在的Activity
     */
    private void initView(Context context) {
        this.context = context;
        helper = new ScreenHelper(context);
        helper.getPreferences();
        this.setBackgroundResource(0);
        this.setPadding(helper.dpToPx(10.0F), helper.dpToPx(8.0F), helper.dpToPx(10.0F), helper.dpToPx(8.0F));
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // One typed character is enough to open the suggestion drop-down.
        this.setThreshold(1);
        this.setMaxLines(1);
        // This pair, repeated after each selection, drops any current focus while letting the next
        // tap focus the view again, so onFocusChange fires on every new tap.
        this.setFocusable(false);
        this.setFocusableInTouchMode(true);
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!clearOnFocus) {
                    return;
                }
                if (hasFocus) {
                    // Clearing also runs onTextChanged with an empty string, which every entry
                    // contains; with two or more entries this reports onSelected(null, null).
                    setText("");
                    showKeyboard();
                }
            }
        });
        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                setFocusable(false);
                setFocusableInTouchMode(true);
                hideKeyboard();
                search();
            }
        });
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                if (!autoCompleteEnabled) {
                    return;
                }
                // match keeps the single entry that contains the typed text; a second hit resets
                // it to null and stops. Example: with "1234 Alpha" and "1299 Beta", typing "123"
                // picks the first, while "12" hits both and yields null.
                String match = null;
                for (final String str : dataSource) {
                    if (str.contains(s.toString())) {
                        if (match == null) {
                            match = str;
                        } else {
                            match = null;
                            break;
                        }
                    }
                }

                // The equality check stops recursion: setText below fires this listener again with
                // the full entry, which matches itself but equals the current text, so nothing
                // repeats.
                if (!LearnerUtils.isEmptyValue(match) && !getText().toString().equals(match)) {
                    AutoCompleteView.this.setText(match);
                    setFocusable(false);
                    setFocusableInTouchMode(true);
                    hideKeyboard();
                    search();
                }

                // Ambiguous or unmatched text clears any earlier selection on the listener's side.
                if (LearnerUtils.isEmptyValue(match) && stockListener != null) {
                    stockListener.onSelected(null, null);
                }
            }

            @Override
            public void afterTextChanged(final Editable editable) {
            }
        });

    }

    /**
     * 在UI Thread通知搜尋結果。
     *
     * @param params    輸入文字以空白分隔後的內容
     * @param stockCode 搜尋回傳的字串
     * @param hasStock  股票是否存在
     */
    private void notifySearchResult(String[] params, final String stockCode, boolean hasStock) {
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (stockListener != null) {
                    if (hasStock) {
                        // params[1] is the text after the first space, passed as the stock name.
                        stockListener.onSelected(params[0], params[1]);
                    } else {
                        stockListener.onSelected(null, null);
                    }
                }
            }
        });
    }

    /**
     * 顯示鍵盤
     */
    private void showKeyboard() {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(AutoCompleteView.this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * 設定候選字資料來源
     *
     * @param dataSource 候選字
     */
    public void setDataSource(String... dataSource) {
        // A null argument becomes an empty array; otherwise the array is cloned, so later changes
        // to the caller's array do not alter the candidates.
        String[] ds;
        if (dataSource == null) {
            ds = new String[]{};
        } else {
            ds = dataSource.clone();
        }
        Context context = this.context;
        this.dataSource = ds;
        // The same array feeds both the drop-down adapter and the unique-match loop in
        // onTextChanged.
        this.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, ds));
    }

    /**
     * 焦點股票監聽，選取後回傳股票是否存在。
     *
     * @param stockListener {@link StockListener}。
     */
    public void setOnFocusStockListener(StockListener stockListener) {
        this.stockListener = stockListener;
    }

    /**
     * 股票項被選監聽。
     */
    public interface StockListener {
        void onSelected(String stockCode, String stockName);
    }
}
