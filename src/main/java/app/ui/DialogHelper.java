/*
 * Builds and shows custom confirm, text-input and selectable-list dialogs from fixed layout and
 * view ids. One instance tracks a single current dialog: each show call replaces the dialog field
 * and the callbacks it uses, and the shared left and right click listeners read those fields at
 * click time, so they act on the most recent dialog. Button callbacks receive the dialog and
 * decide whether to dismiss it; with no callback a press just dismisses. Input callbacks get the
 * entered text after the dialog has been dismissed.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogHelper {

    public interface ButtonCallback {

        void onPressed(Dialog dialog);
    }

    public interface InputCallback {

        void onInput(Dialog dialog, String text);
    }

    /**
     * Replaced by every show call; dismiss and getDialog refer only to the latest one.
     */
    private Dialog dialog;
    private ButtonCallback leftCallback;
    private ButtonCallback rightCallback;
    private InputCallback confirmCallback;
    private InputCallback cancelCallback;
    /**
     * Passed to setOnDismissListener on each dialog this class creates.
     */
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Without a left callback the press only dismisses; with one, dismissal is left to the
     * callback.
     */
    private View.OnClickListener leftClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (leftCallback == null) {
                dialog.dismiss();
            } else {
                leftCallback.onPressed(dialog);
            }
        }
    };

    private View.OnClickListener rightClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (rightCallback == null) {
                dialog.dismiss();
            } else {
                rightCallback.onPressed(dialog);
            }
        }
    };

    /**
     * Does nothing if no dialog was shown yet or it is already hidden.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Non-cancelable variant of showConfirmWithCancel.
     */
    public void showConfirm(Context context, String leftBtnText, ButtonCallback leftCallback, String rightBtnText, ButtonCallback rightCallback, String message) {
        showConfirmWithCancel(context, leftBtnText, leftCallback, rightBtnText, rightCallback, message, false);
    }

    public void showConfirmWithCancel(Context context, String leftBtnText, ButtonCallback leftCallback, String rightBtnText, ButtonCallback rightCallback, String message, boolean cancelable) {
        // Skips showing when the context is a finishing activity; a non-activity context fails the
        // cast, which is caught, and the dialog is still shown.
        try {
            Activity activity = (Activity) context;
            if (activity.isFinishing()) {
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Null button text becomes an empty string, which keeps that button hidden below.
        if (leftBtnText == null) {
            leftBtnText = "";
        }

        if (rightBtnText == null) {
            rightBtnText = "";
        }

        this.leftCallback = leftCallback;
        this.rightCallback = rightCallback;

        dialog = new Dialog(context, StyleIds.dialogTheme);
        dialog.show();
        dialog.setCancelable(cancelable);
        dialog.setOnDismissListener(dismissListener);
        // Even when cancelable, a touch outside never closes this dialog; only the back key can.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(LayoutIds.messageLayout);

        final TextView messageText = (TextView) dialog.findViewById(ViewIds.confirmMessageText);
        messageText.setText(message);

        // A button is made visible and wired only when its text is non-empty.
        if (!"".equals(leftBtnText)) {
            Button leftBtn = (Button) dialog.findViewById(ViewIds.confirmLeftButton);
            leftBtn.setText(leftBtnText);
            leftBtn.setOnClickListener(leftClick);
            leftBtn.setVisibility(View.VISIBLE);
        }

        // The right control is an ImageView, so its text only decides visibility and is never
        // displayed.
        if (!"".equals(rightBtnText)) {
            ImageView rightBtn = (ImageView) dialog.findViewById(ViewIds.confirmRightButton);
            rightBtn.setOnClickListener(rightClick);
            rightBtn.setVisibility(View.VISIBLE);
        }
    }

    public void showInput(Context context, String confirmBtnText, InputCallback confirmCallback, String cancelBtnText, InputCallback cancelCallback, String message, String hint, String text) {
        // Integer.MAX_VALUE as the length limit leaves input practically unbounded.
        showInputLimited(context, confirmBtnText, confirmCallback, cancelBtnText, cancelCallback, message, hint, text, Integer.MAX_VALUE);
    }

    public void showInputLimited(Context context, String confirmBtnText, InputCallback confirmCallback, String cancelBtnText, InputCallback cancelCallback, String message, String hint, String text, int maxLength) {
        if (confirmBtnText == null) {
            confirmBtnText = "";
        }

        this.confirmCallback = confirmCallback;
        this.cancelCallback = cancelCallback;

        dialog = new Dialog(context, StyleIds.dialogTheme);
        dialog.show();
        // The back key cannot close the input dialog, so users close it only through its two
        // buttons.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(dismissListener);
        dialog.setContentView(LayoutIds.inputLayout);

        final TextView messageText = (TextView) dialog.findViewById(ViewIds.inputMessageText);
        messageText.setText(message);

        final EditText inputText = (EditText) dialog.findViewById(ViewIds.inputEditText);
        inputText.setText(text);
        inputText.setHint(hint);
        inputText.setTextColor(Color.WHITE);
        // The filter replaces any existing ones and limits later edits; the initial text was set
        // before it, so that text is not cut to maxLength.
        InputFilter filter = new InputFilter.LengthFilter(maxLength);
        inputText.setFilters(new InputFilter[]{filter});

        final Button confirmBtn = (Button) dialog.findViewById(ViewIds.inputConfirmButton);
        confirmBtn.setText(confirmBtnText);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first means the callback runs after the dialog closes, yet its views
                // can still be read for the entered text.
                dialog.dismiss();
                // The callback field is read at click time, so a later show call on this helper
                // redirects this button.
                if (DialogHelper.this.confirmCallback != null) {
                    EditText inputText = (EditText) dialog.findViewById(ViewIds.inputEditText);
                    DialogHelper.this.confirmCallback.onInput(dialog, inputText.getText().toString());
                }
            }
        });

        final ImageView cancelBtn = (ImageView) dialog.findViewById(ViewIds.inputCancelButton);
        // The cancel control is wired whatever cancelBtnText holds, and passes the current text to
        // its callback too.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (DialogHelper.this.cancelCallback != null) {
                    EditText inputText = (EditText) dialog.findViewById(ViewIds.inputEditText);
                    DialogHelper.this.cancelCallback.onInput(dialog, inputText.getText().toString());
                }
            }
        });
    }

    /**
     * Same button rules as the confirm dialog; the selection lives only in each row view's Boolean
     * tag and background.
     */
    public void showList(Context context, String leftBtnText, ButtonCallback leftCallback, String rightBtnText, ButtonCallback rightCallback, String message, String items, int checks) {
        if (leftBtnText == null) {
            leftBtnText = "";
        }

        if (rightBtnText == null) {
            rightBtnText = "";
        }

        this.leftCallback = leftCallback;
        this.rightCallback = rightCallback;

        dialog = new Dialog(context, StyleIds.dialogTheme);
        dialog.show();
        dialog.setCancelable(false);
        dialog.setOnDismissListener(dismissListener);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(LayoutIds.listLayout);

        final TextView messageText = (TextView) dialog.findViewById(ViewIds.listMessageText);
        messageText.setText(message);

        if (!"".equals(leftBtnText)) {
            Button leftBtn = (Button) dialog.findViewById(ViewIds.listLeftButton);
            leftBtn.setText(leftBtnText);
            leftBtn.setOnClickListener(leftClick);
            leftBtn.setVisibility(View.VISIBLE);
        }

        if (!"".equals(rightBtnText)) {
            ImageView rightBtn = (ImageView) dialog.findViewById(ViewIds.listRightButton);
            rightBtn.setOnClickListener(rightClick);
            rightBtn.setVisibility(View.VISIBLE);
        }

        final LinearLayout listLayout = (LinearLayout) dialog.findViewById(ViewIds.listContainer);
        // items must be non-null; it is split on commas into one clickable row per label, so
        // "A,B,C" gives three rows.
        final String[] itemsArray = items.split(",");
        // One listener shared by all rows; it finds the container through the clicked view's
        // parent.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int selectedBackground;
                LinearLayout listLayout = (LinearLayout) view.getParent();
                // Every row's tag is a Boolean set at creation, so the unboxing here does not
                // fail; isSelected is the state after this click.
                boolean isSelected = !(boolean) view.getTag();

                // Example with rows A, B, None: selecting None clears A and B, while selecting A
                // clears None but leaves B as it was.
                if (!isSelected) {
                    selectedBackground = DrawableIds.normalBackground;
                } else {
                    // Selecting the last item clears all others; selecting any other item clears the last one
                    if (listLayout.getChildAt(listLayout.getChildCount() - 1) == view) {
                        for (int i = 0; i < listLayout.getChildCount(); i++) {
                            listLayout.getChildAt(i).setTag(false);
                            listLayout.getChildAt(i).setBackgroundResource(DrawableIds.normalBackground);
                        }
                    } else {
                        listLayout.getChildAt(listLayout.getChildCount() - 1).setTag(false);
                        listLayout.getChildAt(listLayout.getChildCount() - 1).setBackgroundResource(DrawableIds.normalBackground);
                    }

                    selectedBackground = DrawableIds.selectedBackground;
                }

                // Applied after the clearing loop, so a freshly selected last row ends up selected
                // even though the loop reset it.
                view.setBackgroundResource(selectedBackground);
                view.setTag(isSelected);
            }
        };

        for (int i = 0; i < itemsArray.length; i++) {
            TextView item = new TextView(context);
            // Each row is 260 dp wide, converted to pixels with the current display density, with
            // 7 dp vertical margins and 10 dp padding.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(260, context), LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            layoutParams.setMargins(0, DeviceUtils.dpToPx(7, context), 0, DeviceUtils.dpToPx(7, context));
            item.setPadding(DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(10, context), DeviceUtils.dpToPx(10, context));
            item.setBackgroundResource(DrawableIds.normalBackground);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            item.setGravity(Gravity.CENTER);
            item.setTextColor(Color.WHITE);
            item.setText(itemsArray[i]);
            item.setOnClickListener(clickListener);
            // The tag must be set before any click, since the shared listener unboxes it.
            item.setTag(false);
            listLayout.addView(item, layoutParams);

            // checks is a bit mask of preselected items; with no bits set the last item is preselected
            if ((((int) Math.pow(2, i)) & checks) > 0 || (i == itemsArray.length - 1 && checks == 0)) {
                // Example: checks 5 (binary 101) preselects rows 0 and 2; checks 0 with three rows
                // preselects only row 2. Preselection bypasses the listener, so the last row can
                // start selected together with others.
                item.setTag(true);
                item.setBackgroundResource(DrawableIds.selectedBackground);
            }
        }
    }
}
