// Stand-in for persianmaterialdatetimepicker's DatePickerDialog (com.mohamadamin.persianmaterialdatetimepicker,
// not served by any registry): a framework DialogFragment (callers show it with getFragmentManager())
// holding three NumberPickers for a Jalali year, month (by name) and day; the day range follows the
// month and leap year. OK hands the date to the OnDateSetListener. Months are 0-based, as
// PersianCalendar.getPersianMonth() gives them.
package com.mohamadamin.persianmaterialdatetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

@SuppressWarnings("deprecation")
public class DatePickerDialog extends DialogFragment {

    /**
     * Told the picked date. The dialog calls the (year, monthOfYear, dayOfMonth) form, whose default
     * passes the date on as text "yyyy/MM/dd" (month 1-based, zero-padded) to the String form; override
     * whichever suits.
     */
    public interface OnDateSetListener {
        /**
         * In the real library this is the listener's only method and it is abstract, with no
         * String form. Here both forms have empty defaults, so a listener that overrides neither
         * still compiles and the picked date is silently dropped.
         */
        default void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            onDateSet(view, formatDate(year, monthOfYear, dayOfMonth));
        }

        default void onDateSet(DatePickerDialog view, String date) {
        }
    }

    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";

    private OnDateSetListener listener;
    private int year;
    private int month;
    private int day;
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;

    public DatePickerDialog() {
    }

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear,
                                               int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    /** "1403/05/09" for (1403, 4, 9). */
    public static String formatDate(int year, int monthOfYear, int dayOfMonth) {
        return year + "/" + twoDigits(monthOfYear + 1) + "/" + twoDigits(dayOfMonth);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt(KEY_YEAR);
            month = savedInstanceState.getInt(KEY_MONTH);
            day = savedInstanceState.getInt(KEY_DAY);
        }
        // After the screen is re-created the listener is gone; the callers' activity is the listener.
        if (listener == null && getActivity() instanceof OnDateSetListener) {
            listener = (OnDateSetListener) getActivity();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);

        // The real dialog picks the date from a month calendar and a year list. This one uses
        // three NumberPickers, with the year range limited to 100 years either side of the start
        // year.
        yearPicker = new NumberPicker(getActivity());
        yearPicker.setMinValue(Math.max(1, year - 100));
        yearPicker.setMaxValue(year + 100);
        yearPicker.setValue(year);

        monthPicker = new NumberPicker(getActivity());
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(PersianCalendar.PERSIAN_MONTH_NAMES);
        monthPicker.setValue(Math.max(0, Math.min(11, month)));

        dayPicker = new NumberPicker(getActivity());
        dayPicker.setMinValue(1);
        updateDayRange();
        dayPicker.setValue(Math.max(1, Math.min(dayPicker.getMaxValue(), day)));

        NumberPicker.OnValueChangeListener rangeWatcher = (picker, oldVal, newVal) -> updateDayRange();
        yearPicker.setOnValueChangedListener(rangeWatcher);
        monthPicker.setOnValueChangedListener(rangeWatcher);
        dayPicker.setOnValueChangedListener((picker, oldVal, newVal) -> day = newVal);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        row.addView(yearPicker, lp);
        row.addView(monthPicker, new LinearLayout.LayoutParams(lp));
        row.addView(dayPicker, new LinearLayout.LayoutParams(lp));

        return new AlertDialog.Builder(getActivity())
                .setView(row)
                .setPositiveButton("تأیید", (d, which) -> {
                    readPickers();
                    if (listener != null) listener.onDateSet(this, year, month, day);
                })
                .setNegativeButton("انصراف", null)
                .create();
    }

    private void updateDayRange() {
        year = yearPicker.getValue();
        month = monthPicker.getValue();
        int length = PersianCalendar.getMonthLength(year, month);
        dayPicker.setMaxValue(length);
    }

    private void readPickers() {
        year = yearPicker.getValue();
        month = monthPicker.getValue();
        day = dayPicker.getValue();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (yearPicker != null) readPickers();
        outState.putInt(KEY_YEAR, year);
        outState.putInt(KEY_MONTH, month);
        outState.putInt(KEY_DAY, day);
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
