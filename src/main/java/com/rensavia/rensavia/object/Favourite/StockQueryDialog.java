/*
 * A dialog for looking up a stock. It inflates a layout, inserts a search-history list from
 * TempQueryController, and wires close, clear-history and query buttons. A query needs input with
 * a space in it. The first part is checked through stockListLoader, and the result arrives in a
 * callback. On a match, the dialog logs an event, opens the stock info screen with both parts
 * swapped, moves the entry to the front of the history, and dismisses. Otherwise it shows a "not
 * found" confirm. dismiss also empties the input, so every close path clears the field.
 */
package com.rensavia.rensavia.object.Favourite;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.util.TypedValue;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.activity.ActivityStockAdd;
import com.rensavia.rensavia.activity.ActivityStockInfo;
import com.rensavia.rensavia.object.StockAutoCompleteView;
import com.rensavia.rensavia.object.TempQueryController;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;
import com.rensavia.rensavia.utils.AnalyticsReporter;
import com.rensavia.rensavia.utils.base.BaseDialog;
import com.rensavia.rensavia.utils.base.BaseRecyclerView;

import app.ui.DialogHelper;

public class StockQueryDialog extends BaseDialog {
  StockAutoCompleteView stockInput;
  ImageView closeButton;
  TempQueryController.TempQueryAdapter adapter;
  Button queryButton;
  TextView titleText;

  public StockQueryDialog(Context context) {
    super(context, R.style.dialogBgStyle);
    initViews();
  }

  private void onCloseClick(View view) {
    this.dismiss();
  }

  private void onClearConfirmed(Dialog d) {
    d.cancel();
    if (adapter != null) {
      // Clearing the history only touches the adapter if createStockList has already assigned it.
      adapter.clearItems();
    }
  }

  private BaseRecyclerView createStockList() {
    TempQueryController tempQueryController = new TempQueryController(helper);
    BaseRecyclerView rv = tempQueryController.getRecyclerView();
    // The list is 300 dp wide, and its height is the screen height minus 290 dp. For example, a
    // 2000 px screen at 3x density gives 2000 − 870 = 1130 px. It sits 200 dp down, centred
    // horizontally.
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(helper.dpToPx(300), (int) (helper.getScreenHeight() - helper.dpToPx(290)));
    lp.setMargins(0, helper.dpToPx(200), 0, 0);
    lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    rv.setLayoutParams(lp);
    adapter = tempQueryController.getAdapter();
    // The controller handles each click first. Only a tap on a LinearLayout row also dismisses
    // this dialog; other views leave it open.
    tempQueryController.setClickListener(new ThrottledClickListener(1000) {
      @Override
      public void onDebouncedClick(View view) {
        tempQueryController.onItemClick(view);

        Class targetClass = view instanceof LinearLayout ? ActivityStockInfo.class : ActivityStockAdd.class;
        if (targetClass == ActivityStockInfo.class) {
          StockQueryDialog.this.dismiss();
        }

      }
    });
    return rv;
  }

  private void initViews() {
    LayoutInflater inflater = LayoutInflater.from(this.context);
    // The layout is inflated with no parent and set as the content view. The findViewById calls
    // below depend on that step coming first.
    RelativeLayout alertLayout = (RelativeLayout) inflater.inflate(R.layout.view_query_stock, null);
    this.setContentView(alertLayout);
    RelativeLayout listContainer = (RelativeLayout) this.findViewById(R.id.edit_alart_layout_edit);
    listContainer.addView(this.createStockList());
    this.titleText = (TextView) this.findViewById(R.id.edit_alart_text_title);
    this.stockInput = (StockAutoCompleteView) this.findViewById(R.id.edit_alert_edt_stock);
    this.stockInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    this.stockInput.setBackgroundResource(R.drawable.bg_edit_white);
    this.stockInput.setHint("請輸入個股名稱");
    this.closeButton = (ImageView) this.findViewById(R.id.edit_alart_button2);
    this.queryButton = (Button) this.findViewById(R.id.edit_alart_button1);
    View clearButton = this.findViewById(R.id.btn_clear);
    // Clearing asks for confirmation first. Only the OK path closes the prompt and empties the
    // history list.
    clearButton.setOnClickListener((v) -> { onClearClick(v);});
    this.queryButton.setText("查詢");
    this.titleText.setFocusable(true);
    this.titleText.setFocusableInTouchMode(true);
    this.titleText.setText("查詢個股");
    this.closeButton.setOnClickListener((v) ->{
      this.onCloseClick(v);
    });
    this.queryButton.setOnClickListener(new ThrottledClickListener(1500) {
      private void handleStockResult(String[] parts, String key, boolean found) {
        if (!found) {
          DialogHelper dialogHelper = new DialogHelper();
          Context dialogContext = StockQueryDialog.this.context;
          String okText = StockQueryDialog.this.context.getString(R.string.alert_button_ok);
          dialogHelper.showConfirm(dialogContext, okText, null, null, null, "查無此股");
        } else {
          (new AnalyticsReporter(StockQueryDialog.this.context)).sendEvent("click", "optionalBatterySearch", "個股查詢", parts[1] + " " + parts[0]);
          Intent intent = new Intent(StockQueryDialog.this.context, ActivityStockInfo.class);
          intent.putExtra("Stock_Info", parts[1] + " " + parts[0]);
          StockQueryDialog.this.context.startActivity(intent);
          if (StockQueryDialog.this.adapter != null) {
            // The matched stock is looked up in stockDataMap by the key returned from checkStock
            // and moved to the front of the history.
            StockQueryDialog.this.adapter.moveToFront(AppApplication.stockDataMap.get(key));
          }

          StockQueryDialog.this.dismiss();
        }

      }

      @Override
      public void onDebouncedClick(View view) {
        String input = StockQueryDialog.this.stockInput.getText().toString();
        if (input.contains(" ")) {
          // A limit of -1 keeps trailing empty strings, so any input containing a space yields at
          // least two parts. For example, "A " gives ["A", ""], which keeps parts[1] valid in
          // handleStockResult.
          String[] parts = input.split(" ", -1);
          // The result comes back through the callback. The dialog stays open until the callback
          // handles a match.
          AppApplication.stockListLoader.checkStock(StockQueryDialog.this.context, parts[0], (key, found) ->{
            this.handleStockResult(parts, key, found);
          });
        } else {
          // Input without a space is rejected straight away with the same "not found" message,
          // without a lookup.
          DialogHelper dialogHelper = new DialogHelper();
          Context dialogContext = StockQueryDialog.this.context;
          String okText = StockQueryDialog.this.context.getString(R.string.alert_button_ok);
          dialogHelper.showConfirm(dialogContext, okText, null, null, null, "查無此股");
        }

      }
    });
  }

  private void onClearClick(View view) {
    (new DialogHelper()).showConfirm(this.context, this.context.getString(R.string.alert_button_ok), (dialog) ->{
      this.onClearConfirmed(dialog);
    }, this.context.getString(R.string.alert_button_cancel), null, "是否刪除搜尋紀錄");
  }

  @Override
  public void dismiss() {
    super.dismiss();
    // The input is cleared after the base dismiss, so every dismissal leaves an empty field for
    // the next time the dialog opens.
    this.stockInput.setText("");
  }
}
