/*
 * Gives the filter dialog its behaviour. Both date texts start at today's date. The period label
 * row opens a single-choice list of three periods, and either date text opens a date picker that
 * writes the chosen date back into it. Search builds a start and end date in yyyyMMdd form, swaps
 * them if they are out of order, cancels the dialog and hands them with the trimmed stock number
 * to the abstract search. In period mode the start is the first day of the chosen period and the
 * end is today. In range mode both dates come from the two texts. Every click listener here is
 * throttled to 1500 ms.
 */
package com.rensavia.rensavia.object.order;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.rensavia.rensavia.R;
import com.rensavia.rensavia.object.listener.ThrottledClickListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class BaseDateFilterDialog extends AccountFilterDialogBase {
    /**
     * Index into periodNames. The default 0 picks the first period, for which search leaves the
     * calendar on today, so start and end are equal.
     */
    int periodIndex = 0;
    String[] periodNames = {"當天", "當週", "當月"};
    /**
     * dateFormat is the form shown in and parsed from the date texts. compactDateFormat is the
     * form passed to search.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Receives dates in yyyyMMdd form. When both dates parse, startDate is not after endDate.
     */
    abstract void search(String stockNo, String startDate, String endDate);

    public BaseDateFilterDialog(Context context) {
        // The superclass constructor inflates the views, so bindListeners can rely on every field
        // being set.
        super(context, R.style.dialogBgStyle);
        bindListeners();
    }

    private void bindListeners() {
        this.startDateText.setText(this.dateFormat.format(new Date()));
        this.endDateText.setText(this.dateFormat.format(new Date()));
        this.firstModeLabel.setText(this.periodNames[this.periodIndex]);
        ((View) this.firstModeLabel.getParent()).setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View view) {
                // The list opens with the current period preselected. A choice closes the list and
                // updates both the index and the label text, which search later matches by name.
                new AlertDialog.Builder(BaseDateFilterDialog.this.context).setSingleChoiceItems(periodNames, periodIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                        periodIndex = which;
                        firstModeLabel.setText(periodNames[which]);
                    }
                }).show();
            }
        });
        // One listener serves both date texts. It writes into whichever view was clicked, which
        // the picker callback reaches through the final view parameter.
        ThrottledClickListener dateClickListener = new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(final View view) {
                Calendar calendar = Calendar.getInstance();
                // The picker always opens on today's date, not on the date already shown in the
                // text.
                new DatePickerDialog(new ContextThemeWrapper(BaseDateFilterDialog.this.context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        if (view instanceof TextView) {
                            String monthText = "";
                            // The picker's month is 0-based, hence the +1. Month and day are
                            // zero-padded to two digits to match dateFormat, so month index 2 and
                            // day 5 become 03 and 05.
                            if (month + 1 < 10) {
                                monthText = "0" + (month + 1);
                            } else {
                                monthText = String.valueOf(month + 1);
                            }
                            String dayText = "";
                            if (day < 10) {
                                dayText = "0" + day;
                            } else {
                                dayText = String.valueOf(day);
                            }
                            ((TextView) view).setText(year + "-" + monthText + "-" + dayText);
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        };
        this.startDateText.setOnClickListener(dateClickListener);
        this.endDateText.setOnClickListener(dateClickListener);
        this.searchButton.setOnClickListener(new ThrottledClickListener(1500) {
            @Override
            public void onDebouncedClick(View view) {
                // end defaults to today. It stays today in period mode, and in range mode when
                // only the end text fails to parse.
                String end = compactDateFormat.format(new Date());
                String start;
                Calendar calendar = Calendar.getInstance();
                try {
                    if (firstModeSelected) {
                        // Period mode: start from the beginning of the chosen period, end today
                        String str = periodNames[periodIndex];
                        // c starts at 65535, a value neither case matches, so any name other than
                        // the two checked here leaves the calendar on today. The hashCode
                        // comparisons are a quick pre-test before equals confirms the exact name.
                        char c = 65535;
                        int hashCode = str.hashCode();
                        if (hashCode != 958546) {
                            if (hashCode == 969083 && str.equals("當週")) {
                                c = 0;
                            }
                        } else if (str.equals("當月")) {
                            c = 1;
                        }
                        switch (c) {
                            case 0:
                                // Field 7 is DAY_OF_WEEK and 2 is MONDAY, so the calendar moves to
                                // the Monday of the current week as the default locale defines
                                // that week.
                                calendar.set(7, 2);
                                break;
                            case 1:
                                // Field 5 is DAY_OF_MONTH, so setting it to 1 moves to the first
                                // day of the current month.
                                calendar.set(5, 1);
                                break;
                        }
                        start = compactDateFormat.format(calendar.getTime());
                    } else {
                        // If the start text fails to parse, control jumps to the outer catch and
                        // start becomes end, which is today.
                        start = compactDateFormat.format(dateFormat.parse(startDateText.getText().toString()));
                        try {
                            end = compactDateFormat.format(dateFormat.parse(endDateText.getText().toString()));
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                    start = end;
                }
                // Make sure the start date is not after the end date
                try {
                    // Date.compareTo returns 1 only when start is later. For example, texts
                    // holding the 10th and the 1st of the same month are swapped, so search gets
                    // the 1st as start.
                    if (compactDateFormat.parse(start).compareTo(compactDateFormat.parse(end)) == 1) {
                        String tmp = start;
                        start = end;
                        end = tmp;
                    }
                } catch (Exception e) {
                }
                // The dialog is closed before search runs, so the subclass handles the results
                // after it is gone.
                BaseDateFilterDialog.this.cancel();
                search(stockNoEdit.getText().toString().trim(), start, end);
            }
        });
    }
}
