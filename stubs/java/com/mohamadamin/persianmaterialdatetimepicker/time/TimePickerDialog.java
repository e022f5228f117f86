// Stand-in for persianmaterialdatetimepicker's TimePickerDialog (com.mohamadamin.persianmaterialdatetimepicker,
// not served by any registry): a framework DialogFragment (callers show it with getFragmentManager())
// holding a RadialPickerLayout with hour and minute NumberPickers. OK hands the time to the
// OnTimeSetListener.
package com.mohamadamin.persianmaterialdatetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

@SuppressWarnings("deprecation")
public class TimePickerDialog extends DialogFragment {

    /**
     * Told the picked time. The dialog calls the (hourOfDay, minute) form, whose default passes the time
     * on as text "HH:mm" to the String form; override whichever suits.
     */
    public interface OnTimeSetListener {
        /**
         * In the real library this is the listener's only method and it is abstract, with no
         * String form. Here both forms have empty defaults, so a listener that overrides neither
         * compiles and the time is dropped.
         */
        default void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            onTimeSet(view, formatTime(hourOfDay, minute));
        }

        default void onTimeSet(RadialPickerLayout view, String time) {
        }
    }

    private static final String KEY_HOUR = "hour";
    private static final String KEY_MINUTE = "minute";
    private static final String KEY_24 = "is24";

    private OnTimeSetListener listener;
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;
    private RadialPickerLayout picker;

    public TimePickerDialog() {
    }

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute,
                                               boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        dialog.hourOfDay = hourOfDay;
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    /** "09:05" for (9, 5). */
    public static String formatTime(int hourOfDay, int minute) {
        return RadialPickerLayout.twoDigits(hourOfDay) + ":" + RadialPickerLayout.twoDigits(minute);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            hourOfDay = savedInstanceState.getInt(KEY_HOUR);
            minute = savedInstanceState.getInt(KEY_MINUTE);
            is24HourMode = savedInstanceState.getBoolean(KEY_24);
        }
        if (listener == null && getActivity() instanceof OnTimeSetListener) {
            listener = (OnTimeSetListener) getActivity();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The real RadialPickerLayout is a clock face. This one holds two NumberPickers.
        picker = new RadialPickerLayout(getActivity());
        picker.setTime(hourOfDay, minute, is24HourMode);
        return new AlertDialog.Builder(getActivity())
                .setView(picker)
                .setPositiveButton("تأیید", (d, which) -> {
                    hourOfDay = picker.getHours();
                    minute = picker.getMinutes();
                    if (listener != null) listener.onTimeSet(picker, hourOfDay, minute);
                })
                .setNegativeButton("انصراف", null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (picker != null) {
            hourOfDay = picker.getHours();
            minute = picker.getMinutes();
        }
        outState.putInt(KEY_HOUR, hourOfDay);
        outState.putInt(KEY_MINUTE, minute);
        outState.putBoolean(KEY_24, is24HourMode);
    }
}
