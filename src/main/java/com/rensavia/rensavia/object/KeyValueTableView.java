/*
 * Builds a vertical table from parallel key and value string arrays; each row holds a key label, a
 * hidden EditText and a value label. Setters only store data and settings, and rebuild clears the
 * rows and creates them again, so it must follow any change. In the row at editPosition, the
 * EditText is shown with the value and the value label shows editUnit instead.
 */
package com.rensavia.rensavia.object;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rensavia.rensavia.utils.LearnerUtils;
import com.rensavia.rensavia.utils.base.BaseLinearLayout;

/**
 * Key：value Table View
 */
public class KeyValueTableView extends BaseLinearLayout {
    private String[] keys;
    private String[] values;
    /**
     * Text size, colour and typeface are read only when views are created, so set them before
     * rebuild.
     */
    public int textSize = 18;
    public int textColor = Color.WHITE;
    public Typeface typeface = Typeface.DEFAULT;
    /**
     * -1 means no row is editable.
     */
    private int editPosition = -1;
    private String editUnit = "";

    public KeyValueTableView(Context context) {
        super(context);
        initContainer();
    }

    private EditText getEditView() {
        EditText editText = new EditText(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(helper2.scaleWidth(266), LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, helper2.dpToPx(5), 0);
        // hide border line
        editText.setBackgroundResource(0);
        // Vertical padding only, and a cleared background; createRow makes this field visible only
        // for the row at editPosition.
        editText.setPadding(0, helper2.dpToPx(5), 0, helper2.dpToPx(5));
        editText.setGravity(Gravity.CENTER);
        editText.setLines(1);
        // text size
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // text color
        editText.setTextColor(textColor);
        editText.setTypeface(typeface);
        editText.setLayoutParams(layoutParams);
        editText.setVisibility(View.GONE);

        return editText;
    }

    private TextView getTextView() {
        TextView textView = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // padding
        textView.setPadding(helper2.dpToPx(10), helper2.dpToPx(10), helper2.dpToPx(10), helper2.dpToPx(10));
        // text size
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // text color
        textView.setTextColor(textColor);
        textView.setTypeface(typeface);
        textView.setLayoutParams(layoutParams);

        return textView;
    }

    private void buildRows() {
        // Builds nothing when either array is null or empty; otherwise it builds one row per key
        // and reads the value at the same index.
        if (LearnerUtils.isEmptyValue(keys) || LearnerUtils.isEmptyValue(values)) return;

        for (int i = 0; i < keys.length; i++) {
            root.addView(createRow(i));
        }

    }

    private LinearLayout createRow(int index) {
        BaseLinearLayout mRow = new BaseLinearLayout(context);
        mRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mRow.setOrientation(HORIZONTAL);
        mRow.setBackgroundResource(0);

        TextView tvKey = getTextView();
        ((LinearLayout.LayoutParams) tvKey.getLayoutParams()).weight = 1;
        // Keys and values are parsed as HTML, so any markup in them is rendered rather than shown
        // as text.
        tvKey.setText(Html.fromHtml(keys[index]));

        EditText editText = getEditView();
        editText.setText(Html.fromHtml(values[index]));

        TextView tvValue = getTextView();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvKey.getLayoutParams();
        tvValue.setText(Html.fromHtml(values[index]));
        // In the edit row the value moves into the EditText and the value label shows editUnit,
        // giving an input box followed by the unit text.
        if (editPosition == index) {
            editText.setVisibility(View.VISIBLE);
            tvValue.setText(Html.fromHtml(editUnit));
        }

        if (keys.length - 1 == index)
            mRow.setBackgroundResource(0);

        mRow.addViews(tvKey, editText, tvValue);
        return mRow;
    }

    private void initContainer() {
        // root receives every row, stacked top to bottom.
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFocusableInTouchMode(true);
    }

    public TextView getKeyView(int rowPosition) {
        // Child 0 of a row is the key label, because createRow adds the key, the edit field and
        // the value in that order.
        return (TextView) getRow(rowPosition).getChildAt(0);
    }

    public LinearLayout getRow(int position) {
        // getChildAt returns null for a position with no row.
        return (LinearLayout) root.getChildAt(position);
    }

    public void setEditTextPosition(int editTextPosition) {
        // Takes effect only on the next rebuild.
        this.editPosition = editTextPosition;
    }

    public void setEditUnit(String editUnit) {
        this.editUnit = editUnit;
    }

    public void setKeySource(String... source) {
        this.keys = source;
    }

    public void setValueSource(int count) {
        // Fills count empty strings, which gives blank value labels for count rows.
        values = new String[count];
        for (int i = 0; i < count; i++) {
            values[i] = "";
        }
    }

    public void setValueSource(String... source) {
        this.values = source;
    }

    public void rebuild() {
        // Old rows are removed first so a rebuild never duplicates rows.
        root.removeAllViews();
        buildRows();
    }
}
