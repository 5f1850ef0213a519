/*
 * Hosts a StockAddView with cancel and confirm buttons whose bar height follows the stored scale
 * factor. An optional "Stock_Info" extra preselects a stock in the view before the buttons are
 * bound. Cancel closes the screen; confirm hands submission to the view.
 */
package com.rensavia.rensavia.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensavia.rensavia.AppApplication;
import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.stockadd.StockAddView;

import app.ui.prefs.PreferenceKeys;

public class ActivityStockAdd extends Activity {

    private StockAddView stockAddView;
    private SharedPreferences preferences;
    private TextView finalButton;
    private TextView cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_add);

        preferences = AppApplication.preferences;

        RelativeLayout stockAddLayout = findViewById(R.id.stock_add_btnlayout);
        ViewGroup.LayoutParams stockAddLayoutParams = stockAddLayout.getLayoutParams();
        // The bar is 45 scaled by the SCALE preference; with the key absent the default 0 makes it
        // zero-height.
        stockAddLayoutParams.height = (int)(45f * preferences.getFloat(PreferenceKeys.SCALE, 0));

        cancelButton = findViewById(R.id.stock_add_btncancel);
        finalButton = findViewById(R.id.stock_add_btnfinal);
        stockAddView = findViewById(R.id.stock_add_view);

        //讀取是否有已選股票
        String stringExtra = getIntent().getStringExtra("Stock_Info");
        // Only non-null text of length 3 or more that contains a space is passed on; any other
        // extra is ignored and the view keeps its default state.
        if (stringExtra != null && stringExtra.contains(" ") && stringExtra.length() >= 3) {
            stockAddView.setStockInfo(stringExtra);
        }

        bindButtons();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void bindButtons() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the screen without calling onSubmit on the view.
                finish();
            }
        });

        finalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm only delegates to the view; this activity does not call finish here.
                stockAddView.onSubmit();
            }
        });
    }

}
