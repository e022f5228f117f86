// Stand-in for persianmaterialdatetimepicker's RadialPickerLayout (com.mohamadamin.persianmaterialdatetimepicker,
// not served by any registry): the time picker's content, here two framework NumberPickers (hour 0-23
// and minute) instead of a clock face. It is the view OnTimeSetListener receives.
package com.mohamadamin.persianmaterialdatetimepicker.time;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class RadialPickerLayout extends LinearLayout {

    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;

    public RadialPickerLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Hours stay left of minutes in right-to-left screens too.
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        hourPicker = new NumberPicker(context);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        minutePicker = new NumberPicker(context);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setFormatter(RadialPickerLayout::twoDigits);
        addView(hourPicker);
        addView(minutePicker);
    }

    /** Sets the shown time; in 12-hour mode the hours read "12 ق.ظ" … "11 ب.ظ" (still 0-23 inside). */
    public void setTime(int hourOfDay, int minute, boolean is24HourMode) {
        if (is24HourMode) {
            hourPicker.setFormatter(RadialPickerLayout::twoDigits);
        } else {
            hourPicker.setFormatter(h -> (h % 12 == 0 ? 12 : h % 12) + (h < 12 ? " ق.ظ" : " ب.ظ"));
        }
        hourPicker.setValue(Math.max(0, Math.min(23, hourOfDay)));
        minutePicker.setValue(Math.max(0, Math.min(59, minute)));
    }

    public int getHours() {
        return hourPicker.getValue();
    }

    public int getMinutes() {
        return minutePicker.getValue();
    }

    static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
