/*
 * Builds the content of a filter dialog from an inflated layout: a stock-number field, two radio
 * buttons that choose between a period mode and a date-range mode, a period label row, start and
 * end date texts and a search button. The constructor inflates and wires everything once, and the
 * views are left in package fields for a subclass to attach behaviour to. The radio listeners keep
 * firstModeSelected in step with the checked button, and updateEnabledStates then dims and
 * disables whichever side is inactive. Tapping the outer layout cancels the dialog.
 */
package com.rensavia.rensavia.object.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.utils.base.BaseDialog;

class AccountFilterDialogBase extends BaseDialog {
    /**
     * True while the first radio (period mode) is checked. Subclasses read it when searching to
     * decide whether dates come from the period or from the two date texts.
     */
    boolean firstModeSelected = true;
    EditText stockNoEdit;
    TextView endDateText;
    RadioButton secondModeRadio;
    TextView searchButton;
    TextView firstModeLabel;
    TextView startDateText;
    RadioButton firstModeRadio;

    /**
     * The style id i goes straight to BaseDialog. initViews uses the context and dialog held by
     * BaseDialog, so it can only run after super.
     */
    public AccountFilterDialogBase(Context context, int i) {
        super(context, i);
        initViews();
    }

    private void initViews() {
        RelativeLayout filterLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.accounts_filter_layout, null);
        this.stockNoEdit = (EditText) filterLayout.findViewById(R.id.account_filter_layout_txt_stock_no);
        this.firstModeRadio = (RadioButton) filterLayout.findViewById(R.id.account_filter_layout_btn_radio1);
        this.secondModeRadio = (RadioButton) filterLayout.findViewById(R.id.account_filter_layout_btn_radio2);
        this.firstModeLabel = (TextView) filterLayout.findViewById(R.id.account_filter_layout_txt_radio1);
        this.startDateText = (TextView) filterLayout.findViewById(R.id.account_filter_layout_txt_start);
        this.endDateText = (TextView) filterLayout.findViewById(R.id.account_filter_layout_txt_end);
        this.searchButton = (TextView) filterLayout.findViewById(R.id.account_filter_layout_btn_search);
        // Consume clicks on the content so they do not dismiss the dialog
        ((LinearLayout) filterLayout.findViewById(R.id.account_filter_layout_main_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // The root layout surrounds the main content, so a click reaching it is a tap outside the
        // form and cancels the dialog.
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissOnTap(view);
            }
        });
        // The first radio is checked before any listener is attached, so no callback fires here.
        // updateEnabledStates is therefore called by hand to match the initial firstModeSelected =
        // true.
        this.firstModeRadio.toggle();
        updateEnabledStates();
        this.firstModeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only a check writes the flag. An uncheck leaves it alone and just refreshes the
                // enabled states.
                if (isChecked) {
                    firstModeSelected = true;
                }
                updateEnabledStates();
            }
        });
        this.secondModeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    firstModeSelected = false;
                }
                updateEnabledStates();
            }
        });
        this.dialog.setContentView(filterLayout);
    }

    /**
     * Ignores the tapped view and cancels the dialog.
     */
    private void dismissOnTap(View view) {
        cancel();
    }

    /**
     * In period mode the label's parent row is enabled at full opacity and both date texts are
     * disabled at 0.15 alpha. In range mode these states are reversed. Styling the parent row lets
     * the whole row act as one control.
     */
    private void updateEnabledStates() {
        ((View) firstModeLabel.getParent()).setEnabled(firstModeSelected);
        startDateText.setEnabled(!firstModeSelected);
        endDateText.setEnabled(!firstModeSelected);
        ((View) firstModeLabel.getParent()).setAlpha(firstModeSelected ? 1.0f : 0.15f);
        startDateText.setAlpha(firstModeSelected ? 0.15f : 1.0f);
        endDateText.setAlpha(firstModeSelected ? 0.15f : 1.0f);
    }
}
