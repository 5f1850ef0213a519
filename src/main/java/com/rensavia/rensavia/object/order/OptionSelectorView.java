/*
 * Shows order options as a four-column grid of cells on top of FocusTabRecyclerView. The first
 * item is a marker cell that spans two columns, shows the current trade type and opens a
 * single-choice dialog of three trade types. The other cells hold two price types, one of which is
 * always selected, and four invest types, of which at most one is selected and which toggle on
 * tap. Taps and dialog choices update priceType, investType or optionTypeIndex, call the optional
 * OnTypeChangeListener and redraw. bindTab then rebuilds every cell's look from that state and
 * closes the cells that the chosen trade type does not allow. The getters expose the current
 * selection to callers.
 */
package com.rensavia.rensavia.object.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.TextView;
import android.graphics.Color;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.FocusTabRecyclerView;
import com.rensavia.rensavia.utils.base.BaseGridLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;

public class OptionSelectorView extends FocusTabRecyclerView {

    private OnTypeChangeListener typeChangeListener;
    /**
     * Appended to the trade type shown in the marker cell as a drop-down hint.
     */
    private String optionSuffix = " ▾";
    /**
     * Grid position i shows options[i], so this order fixes the layout. Index 0 is the marker for
     * the trade type cell and its text is never shown.
     */
    private String[] options = {"option-array", "限", "市", "借", "券", "沖", "資"};
    private String[] tradeTypes = {"整股", "盤後", "零股"};
    /**
     * Starts on the first price cell. An empty investType means no invest cell is selected.
     */
    private String priceType = "限";
    private String investType = "";
    /**
     * Index into tradeTypes, read through getOptionType.
     */
    private int optionTypeIndex = 0;

    public OptionSelectorView(Context context) {
        super(context, false);
        focusEnabled = false;
        // With the marker taking two of the four columns and the other six cells one each, the
        // items fill exactly two rows: marker plus the two price cells, then the four invest
        // cells.
        GridLayoutManager layoutManager = new BaseGridLayoutManager(context2, 4);
        setLayoutManager(layoutManager);
        // The trade type selector spans two of the four columns
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                return "option-array".equals(options[i]) ? 2 : 1;
            }
        });
        setItems(new ArrayList(Arrays.asList(options)), new OnTabEventListener() {
            @Override
            public void onItemEvent(TextView textView, int index, MotionEvent motionEvent, int gestureCode) {
                // The marker returns early because the dialog does its own notify and redraw. A
                // price cell always replaces priceType. An invest cell toggles: with investType
                // set to the third cell's value, tapping that cell clears it, and tapping the
                // fourth cell selects that one instead.
                switch (options[index]) {
                    case "option-array":
                        showOptionTypeDialog();
                        return;
                    case "限":
                    case "市":
                        priceType = options[index];
                        break;
                    case "借":
                    case "券":
                    case "沖":
                    case "資":
                        investType = options[index].equals(investType) ? "" : options[index];
                        break;
                    default:
                        break;
                }
                if (typeChangeListener != null) {
                    typeChangeListener.onTypeChanged();
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }, 0);
    }

    /**
     * ON gives opaque black text on a white cell. OFF and CLOSE fall through to white text on a
     * blue cell, and CLOSE also disables the cell at 0.2 alpha. OFF and ON reset enabled and
     * alpha, so a recycled cell loses an earlier CLOSE.
     */
    private void setCellState(TextView textView, CellState state) {
        switch (state) {
            case OFF:
                textView.setEnabled(true);
                textView.setAlpha(1.0f);
                break;
            case ON:
                textView.setEnabled(true);
                textView.setAlpha(1.0f);
                textView.setTextColor(-16777216);
                textView.setBackgroundResource(R.drawable.bg_round_cell_white);
                return;
            case CLOSE:
                textView.setEnabled(false);
                textView.setAlpha(0.2f);
                break;
            default:
                return;
        }
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundResource(R.drawable.bg_round_cell_blue);
    }

    @Override
    public void styleUnfocusedTab(TextView textView) {
    }

    @Override
    public void bindTab(FocusTabRecyclerView.TabAdapter.TabViewHolder tabViewHolder, int i, Object obj) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) tabViewHolder.label.getLayoutParams();
        layoutParams.setMargins(helper.dpToPx(5.0f), helper.dpToPx(5.0f), helper.dpToPx(5.0f), helper.dpToPx(5.0f));
        tabViewHolder.label.setPadding(helper.dpToPx(8.0f), helper.dpToPx(5.0f), helper.dpToPx(8.0f), helper.dpToPx(5.0f));
        tabViewHolder.label.setBackgroundResource(R.drawable.bg_round_cell_blue);
        tabViewHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        // The marker cell matches its parent width so it fills its two-column span.
        if ("option-array".equals(options[i])) {
            setCellState(tabViewHolder.label, CellState.OFF);
            layoutParams.width = -1;
            tabViewHolder.label.setTextColor(Color.WHITE);
            tabViewHolder.label.setText(getOptionType() + optionSuffix);
        } else {
            // The base state comes from the current selection. The trade type rules below may then
            // override it.
            setCellState(tabViewHolder.label, (options[i].equals(priceType) || options[i].equals(investType)) ? CellState.ON : CellState.OFF);
            String optionType = getOptionType();
            // Some cells are unavailable depending on the selected trade type
            if (optionType.equals("盤後")) {
                switch (options[i]) {
                    case "借":
                    case "沖":
                    case "限":
                        setCellState(tabViewHolder.label, CellState.CLOSE);
                        break;
                    case "券":
                    case "資":
                        if (options[i].equals(investType)) {
                            setCellState(tabViewHolder.label, CellState.ON);
                        } else {
                            setCellState(tabViewHolder.label, CellState.OFF);
                        }
                        break;
                    default:
                        break;
                }
            } else if (optionType.equals("零股")) {
                switch (options[i]) {
                    case "借":
                    case "券":
                    case "沖":
                    case "資":
                        setCellState(tabViewHolder.label, CellState.CLOSE);
                        break;
                }
            }
        }
        // A disabled view closes every cell, the marker included, overriding every rule above.
        if (!isEnabled()) {
            setCellState(tabViewHolder.label, CellState.CLOSE);
        }
    }

    @Override
    public void styleFocusedTab(TextView textView) {
    }

    public interface OnTypeChangeListener {
        void onTypeChanged();
    }

    /**
     * Plain array access, so an index outside 0 to 2 throws.
     */
    public String getTradeType(int index) {
        return tradeTypes[index];
    }

    public boolean isLimitPrice() {
        return "限".equals(priceType);
    }

    public String getInvestType() {
        return investType;
    }

    public String getOptionType() {
        return getTradeType(optionTypeIndex);
    }

    public String getPriceType() {
        return priceType;
    }

    public boolean isMarketPrice() {
        return "市".equals(priceType);
    }

    /**
     * The state is adjusted to match bindTab's closed cells. The third trade type clears any
     * invest type. The second forces the second price type and drops the two invest values whose
     * cells it closes, while keeping the other two.
     */
    public void showOptionTypeDialog() {
        new AlertDialog.Builder(context2).setSingleChoiceItems(tradeTypes, optionTypeIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.cancel();
                optionTypeIndex = which;
                if ("零股".equals(getOptionType())) {
                    investType = "";
                }
                if ("盤後".equals(getOptionType())) {
                    priceType = "市";
                    if ("借".equals(investType) || "沖".equals(investType)) {
                        investType = "";
                    }
                }
                if (typeChangeListener != null) {
                    typeChangeListener.onTypeChanged();
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }).create().show();
    }

    private enum CellState {
        OFF,
        ON,
        CLOSE
    }

    /**
     * Forces a rebind so bindTab can apply or lift CLOSE on every cell.
     */
    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The listener fires after each tap on a price or invest cell and after each trade type
     * choice, but not on setEnabled.
     */
    public void setOnTypeChangeListener(OnTypeChangeListener listener) {
        this.typeChangeListener = listener;
    }
}
