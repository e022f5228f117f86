/*
 * A form field that shows a date-time string and opens a popup picker when the field itself is
 * clicked. initView inflates the text layout, copies colors, hint and description into it, and
 * wires a watcher that fades the clear icon and description label in or out as text appears or
 * disappears. showDatePickerDialog builds a dialog with year, month, day, hour and minute fields,
 * prefills them by parsing the current text, and wires step buttons and range clamps. Confirming
 * hands padded date and time strings to the registered DateSelectedListener; nothing here writes
 * the picked value back into the field, so the listener must do that. The display flags and
 * dateType are read each time the dialog opens, so their setters take effect on the next click.
 */
package tools.custom_views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.StyleableAttrs;
import ir.zallemex.supermarket.product.product.ProductUtils;

import tools.custom_views.my_selector.MyCustomSelector;
import tools.AppUtils;

public class MyCustomDateView extends LinearLayout {
    /**
     * Must be an Activity by the time the picker opens, because showDatePickerDialog casts it to
     * get a layout inflater and to check isFinishing; any other Context type throws
     * ClassCastException there.
     */
    Context context;
    String text, hint, desc;
    boolean singleLine;
    int bgColor, descColor, textColor, iconColor, secondIconColor, hintColor;
    Drawable border;
    TextView input, clearIcon, descView;
    /**
     * When true the clear icon stays gone, so the text watcher checks descView visibility instead
     * of the icon's to decide whether a fade is due.
     */
    boolean iconHidden;
    DateSelectedListener listener;

    /**
     * Index preselected in the date type selector when it is shown; applyDateType overwrites it
     * whenever the user switches calendars in the dialog.
     */
    int dateType;
    /**
     * Read only inside showDatePickerDialog; both display flags start true, so a new view shows
     * date and time unless told otherwise.
     */
    boolean showTime = true, showDate = true, dateTypeSelectorVisible;

    /**
     * Views built in code have no attribute set, so colors come straight from the app's color
     * resources before the child views are built.
     */
    public MyCustomDateView(final Context cxt) {
        super(cxt);
        context = cxt;
        initDefaults();
        initView();
    }

    /**
     * Inflated views take text, hint, description, line mode and colors from the MyCustomEditBox
     * styleable instead; initView must run afterwards so these values reach the child views.
     */
    public MyCustomDateView(final Context cxt, @Nullable AttributeSet attrs) {
        super(cxt, attrs);
        context = cxt;
        readAttributes(attrs, 0);
        initView();
    }

    void readAttributes(AttributeSet attrs, int defStyle) {
        // Attributes are read by plain index into the styleable array, so these indices must stay
        // in step with the declared attribute order; each getter falls back to the same resource
        // colors used in initDefaults.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.MyCustomEditBox, defStyle, 0);
        text = a.getString(16);
        hint = a.getString(11);
        desc = a.getString(9);
        singleLine = a.getBoolean(14, true);
        // the value of this attribute is read but not used
        a.getColor(1, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        descColor = a.getColor(8, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        iconColor = a.getColor(3, ContextCompat.getColor(context, R.color.textDark));
        secondIconColor = a.getColor(5, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        bgColor = a.getColor(0, ContextCompat.getColor(context, R.color.bgLight));
        hintColor = a.getColor(10, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        textColor = a.getColor(17, ContextCompat.getColor(context, R.color.textDark));
        a.recycle();

    }

    void initDefaults() {
        singleLine = true;
        ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        descColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        iconColor = ContextCompat.getColor(context, R.color.textDark);
        secondIconColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        bgColor = ContextCompat.getColor(context, R.color.bgLight);
        hintColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        textColor = ContextCompat.getColor(context, R.color.textDark);
    }

    void initView() {

        final LayoutInflater inflater =
                (LayoutInflater) context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the XML root's layout attributes are not applied; the view
        // is attached by addView at the end of this method.
        View mytext_view = inflater.inflate(R.layout.custom_text_view, null);


        input = mytext_view.findViewById(R.id.edt);
        descView = mytext_view.findViewById(R.id.txtDesc);

        clearIcon = mytext_view.findViewById(R.id.txtIcon);
        TextView clearIcon2 = mytext_view.findViewById(R.id.txtIcon2);
        clearIcon.setText(context.getString(R.string.cross));

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }


            @Override
            public void afterTextChanged(Editable s) {
                // Picks whichever view actually tracks the shown state: the icon normally, the
                // label when the icon is disabled and therefore always gone.
                int vis = iconHidden ? descView.getVisibility() : clearIcon.getVisibility();
                // Fades out only when currently visible, so further edits that leave the text
                // empty do not replay the animation.
                if (input.getText().toString().length() == 0) {
                    if (vis == VISIBLE) {
                        Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_out_by_alpha);
                        clearIcon.startAnimation(anim);
                        clearIcon.setVisibility(GONE);
                        anim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                        descView.startAnimation(anim);
                        descView.setVisibility(GONE);
                    }
                } else {
                    // The first character after an empty field fades the label in, and the clear
                    // icon too unless disableClearIcon was called.
                    if (vis == GONE) {
                        if (!iconHidden) {
                            Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in_by_alpha);
                            clearIcon.startAnimation(anim);
                            clearIcon.setVisibility(VISIBLE);
                        }

                        Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                        descView.startAnimation(anim);
                        descView.setVisibility(VISIBLE);
                    }
                }

            }
        });

        // Clearing sets empty text, which runs the watcher above and fades the icon and label out.
        clearIcon.setOnClickListener(this::clearText);
        clearIcon.setTextColor(iconColor);
        clearIcon2.setTextColor(secondIconColor);
        descView.setTextColor(descColor);

        // The second icon is colored but kept hidden here.
        clearIcon2.setVisibility(GONE);

        // Clicks on this layout open the picker; disableClick swaps in a listener that does
        // nothing.
        setOnClickListener(this::onRootClick);


        mytext_view.setBackgroundColor(bgColor);
        descView.setBackgroundColor(bgColor);
        input.setHintTextColor(hintColor);
        input.setTextColor(textColor);

        // With only a hint, the description copies it; with only a description, it doubles as the
        // hint; with both, each keeps its own. For example hint "Date" and no description gives
        // "Date" in both places.
        if (hint != null) {
            if (desc == null)
                desc = hint;
            input.setHint(hint);
        } else
            input.setHint(desc);

        descView.setText(desc);

        if (border != null)
            input.setBackground(border);
        input.setSingleLine(singleLine);

        // The label starts visible only for non-empty initial text, matching what the watcher
        // would show after typing.
        if (text != null) {
            input.setText(text);

            if (text.length() > 0)
                descView.setVisibility(VISIBLE);
            else
                descView.setVisibility(GONE);
        } else
            descView.setVisibility(GONE);


        this.addView(mytext_view);

    }

    /**
     * Returns an empty string rather than null when the input view is not built yet.
     */
    public String getText() {
        if (input != null)
            return input.getText().toString();
        else
            return "";
    }

    public TextView getTextView() {
        if (input != null)
            return input;
        else
            return null;
    }

    public void setClear_btn1_color(int clear_btn1_color) {
        this.iconColor = clear_btn1_color;
    }

    public void setClear_btn2_color(int clear_btn2_color) {
        this.secondIconColor = clear_btn2_color;
    }

    public void setBoarder_color(int boarder_color) {
    }


    /**
     * Looks the view up by id on each call and swallows any exception, so a missing view makes
     * this a silent no-op.
     */
    public void setHintText(String hint) {
        try {
            EditText input = findViewById(R.id.edt);
            input.setHint(hint);
        } catch (Exception ignore) {
        }
    }

    public void setDescText(String hint) {
        try {
            TextView dsc = findViewById(R.id.txtDesc);
            dsc.setText(hint);
        } catch (Exception ignore) {
        }
    }

    /**
     * Null is ignored and keeps the previous text; input.setText also fires the watcher, which
     * runs its fade animations in addition to the direct visibility set here.
     */
    public void setText(String text) {
        if (text == null)
            return;

        this.text = text;
        if (input != null) {
            input.setText(text);

            if (this.text.length() > 0)
                descView.setVisibility(VISIBLE);
            else
                descView.setVisibility(GONE);
        }
    }

    public void setText(Spanned text) {
        if (text == null)
            return;

        this.text = text.toString();
        if (input != null) {
            input.setText(text);

            if (text.toString().length() > 0)
                descView.setVisibility(VISIBLE);
            else
                descView.setVisibility(GONE);
        }
    }

    public void setDesc_color(int desc_color) {
        this.descColor = desc_color;
    }

    /**
     * Stored for initView and applied at once when non-null; null leaves the current background in
     * place.
     */
    public void setBorder(Drawable border) {
        this.border = border;
        if (border != null)
            input.setBackground(border);
    }

    public void setBg_color(int bg_color) {
        this.bgColor = bg_color;
    }


    /**
     * Stored and applied to the input right away.
     */
    public void setText_color(int text_color) {
        this.textColor = text_color;
        input.setTextColor(text_color);
    }

    private void clearText(View view) {
        input.setText("");
    }

    private void onRootClick(View view) {

        showDatePickerDialog();
    }

    private void showDatePickerDialog() {
        // Requires the view's context to be an Activity; see the context field.
        Activity activity = ((Activity) context);
        LayoutInflater inflater = activity.getLayoutInflater();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.popup_date_picker, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is shown only while the activity is alive, but the views below are still
        // looked up and wired either way.
        if (!activity.isFinishing())
            dialog.show();

        TextView txtFab = view.findViewById(R.id.txtFab);
        txtFab.setText(activity.getString(R.string.calender));
        MyCustomEditText edtYear = view.findViewById(R.id.year);
        MyCustomEditText edtMonth = view.findViewById(R.id.mounth);
        MyCustomEditText edtDay = view.findViewById(R.id.day);
        MyCustomEditText edtHour = view.findViewById(R.id.edtHour);
        MyCustomEditText edtMinute = view.findViewById(R.id.edtMinutes);
        TextView txtYearUp = view.findViewById(R.id.txtYearUp);
        TextView txtYearDn = view.findViewById(R.id.txtYearDn);
        TextView txtMounthUp = view.findViewById(R.id.txtMounthUp);
        TextView txtMounthDn = view.findViewById(R.id.txtMounthDn);
        TextView txtDayUp = view.findViewById(R.id.txtDayUp);
        TextView txtDayDn = view.findViewById(R.id.txtDayDn);
        TextView txtMinutesUp = view.findViewById(R.id.txtMinutesUp);
        TextView txtMinutesDn = view.findViewById(R.id.txtMinutesDn);
        TextView txtHourUp = view.findViewById(R.id.txtHourUp);
        TextView txtHourDn = view.findViewById(R.id.txtHourDn);
        MyCustomSelector dateTypeSelector = view.findViewById(R.id.dateTypeSelector);

        // Item positions become the index given to applyDateType, so solar first and Gregorian
        // second must match ProductUtils.DATE_TYPE_SOLAR and DATE_TYPE_GREGORIAN.
        if (dateTypeSelectorVisible) {
            dateTypeSelector.addItem(activity.getString(R.string.solar));
            dateTypeSelector.addItem(activity.getString(R.string.ad_date));
            // Preselects the stored dateType before the selection callback below is attached.
            dateTypeSelector.setSelectionByListnerNoRunnable(dateType);

            dateTypeSelector.setOnItemSelected(index -> {
                applyDateType(edtYear, edtMonth, edtDay, index);
            });
        } else {
            view.findViewById(R.id.dateTypeSelector).setVisibility(GONE);
        }

        if (showTime)
            view.findViewById(R.id.lytTime).setVisibility(VISIBLE);
        else
            view.findViewById(R.id.lytTime).setVisibility(GONE);

        if (showDate)
            view.findViewById(R.id.lytDate).setVisibility(VISIBLE);
        else
            view.findViewById(R.id.lytDate).setVisibility(GONE);

        view.findViewById(R.id.cardOk).setOnClickListener(v ->
                applySelection(edtYear, edtMonth, edtDay, edtHour, edtMinute, dateTypeSelector, dialog, v));

        // Year steps up without bound; stepping down refuses to go below 1, so from 1 the field
        // stays 1.
        txtYearUp.setOnClickListener(v -> edtYear.setText("" + (edtYear.getLong() + 1)));

        txtYearDn.setOnClickListener(v -> {
            long val = (edtYear.getLong() - 1);
            if (val > 0)
                edtYear.setText("" + val);
        });

        // Month wraps from 12 to 1. A value already above 12, say 13, gives 14, which fails both
        // tests and leaves the field unchanged.
        txtMounthUp.setOnClickListener(v -> {
            long val2 = edtMonth.getLong();
            long val = (val2 + 1);
            if (val <= 12)
                edtMonth.setText("" + val);
            else if (val2 == 12)
                edtMonth.setText("1");
        });

        txtMounthDn.setOnClickListener(v -> {
            long val2 = edtMonth.getLong();
            long val = (val2 - 1);
            if (val > 0)
                edtMonth.setText("" + val);
            else if (val2 == 1)
                edtMonth.setText("12");
        });

        // Day wraps 31 to 1 whatever the month, since no month length is checked here.
        txtDayUp.setOnClickListener(v -> {
            long val2 = edtDay.getLong();
            long val = (val2 + 1);
            if (val <= 31)
                edtDay.setText("" + val);
            else if (val2 == 31)
                edtDay.setText("1");
        });

        txtDayDn.setOnClickListener(v -> {
            long val2 = edtDay.getLong();
            long val = (val2 - 1);
            if (val > 0)
                edtDay.setText("" + val);
            else if (val2 == 1)
                edtDay.setText("31");
        });

        // Hour wraps 23 to "00" going up.
        txtHourUp.setOnClickListener(v -> {
            long val2 = edtHour.getLong();
            long val = (val2 + 1);
            if (val <= 23)
                edtHour.setText("" + val);
            else if (val2 == 23)
                edtHour.setText("00");
        });

        // Going down, 5 becomes 4, 1 becomes "00" through the val == 0 branch, and 0 gives -1 so
        // it wraps to "23".
        txtHourDn.setOnClickListener(v -> {
            long val2 = edtHour.getLong();
            long val = (val2 - 1);
            if (val > 0)
                edtHour.setText("" + val);
            else if (val == 0)
                edtHour.setText("00");
            else if (val2 == 0)
                edtHour.setText("23");
        });

        txtMinutesUp.setOnClickListener(v -> {
            long val2 = edtMinute.getLong();
            long val = (val2 + 1);
            if (val <= 59)
                edtMinute.setText("" + val);
            else if (val2 == 59)
                edtMinute.setText("00");
        });

        // Minutes step down like hours: 1 becomes "00" and 0 wraps to "59".
        txtMinutesDn.setOnClickListener(v -> {
            long val2 = edtMinute.getLong();
            long val = (val2 - 1);
            if (val > 0)
                edtMinute.setText("" + val);
            else if (val == 0)
                edtMinute.setText("00");
            else if (val2 == 0)
                edtMinute.setText("59");
        });

        // prefill the pickers from the current value, or from the current date and time
        String defValue = input.getText().toString();
        // Text shorter than two characters, including empty, is replaced by the current date and
        // time from AppUtils.
        if (defValue.length() < 2)
            defValue = AppUtils.getCurrentDateTime();

        // The text is read as date and time separated by a dash, date parts by slashes and time
        // parts by a colon: "7/8/9-10:11" gives year 7, month 8, day 9, hour 10, minute 11. The
        // date part needs three slash-separated pieces for the indexing below; with no dash the
        // time fields keep whatever the layout gives them.
        if (showDate && showTime) {
            if (defValue.length() <= 0 || !defValue.contains("/"))
                defValue = AppUtils.getCurrentDateTime();

            String[] splits = defValue.split("-");
            String[] dateSplit = splits[0].split("/");
            edtYear.setText(dateSplit[0].trim());
            edtMonth.setText(dateSplit[1].trim());
            edtDay.setText(dateSplit[2].trim());
            if (splits.length > 1) {
                String[] timeSplit = splits[1].split(":");
                edtHour.setText(timeSplit[0].trim());
                edtMinute.setText(timeSplit[1].trim());
            }
        } else if (showDate && defValue.contains("/")) {
            String[] dateSplit = defValue.split("-")[0].split("/");
            edtYear.setText(dateSplit[0].trim());
            edtMonth.setText(dateSplit[1].trim());
            edtDay.setText(dateSplit[2].trim());
        } else if (showTime && defValue.contains(":")) {
            // Time only: takes the text after the last dash; with no dash lastIndexOf returns -1,
            // so the whole string is split on the colon.
            String[] timeSplit = defValue.substring(defValue.lastIndexOf('-') + 1).split(":");
            edtHour.setText(timeSplit[0].trim());
            edtMinute.setText(timeSplit[1].trim());
        }

        edtHour.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hour 24 is allowed only with zero minutes: typing 24 with minute 30 first sets
                // minutes to "00", then the clamp below turns the hour into 23.
                if (edtHour.getLong() == 24 && edtMinute.getLong() != 0)
                    edtMinute.setText("00");

                if (edtHour.getLong() > 23)
                    edtHour.setText("23");
            }
        });

        edtMinute.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule from the minute side, so typing minutes while the hour reads 24 resets
                // them to "00" before the 59 clamp applies.
                if (edtHour.getLong() == 24 && edtMinute.getLong() != 0)
                    edtMinute.setText("00");

                if (edtMinute.getLong() > 59)
                    edtMinute.setText("59");
            }
        });

        edtMonth.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typed values above the range are clamped to its top, here 12 and for days below
                // 31; the step buttons keep their own wrap rules.
                if (edtMonth.getLong() > 12)
                    edtMonth.setText("12");
            }
        });

        edtDay.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (edtDay.getLong() > 31)
                    edtDay.setText("31");
            }
        });


        // Styling runs last so it covers every view configured above.
        AppUtils.applyViewStyle((ViewGroup) view);
    }

    /**
     * Fills the date fields with today's parts in the chosen calendar and records the choice; any
     * other index leaves both fields and dateType untouched.
     */
    private void applyDateType(MyCustomEditText edtYear, MyCustomEditText edtMonth, MyCustomEditText edtDay, int index) {
        if (index == ProductUtils.DATE_TYPE_SOLAR) {
            String[] dts = AppUtils.getSolarDateParts();
            edtYear.setText("" + dts[0]);
            edtMonth.setText("" + dts[1]);
            edtDay.setText("" + dts[2]);
            dateType = ProductUtils.DATE_TYPE_SOLAR;
        } else if (index == ProductUtils.DATE_TYPE_GREGORIAN) {
            String[] dts = AppUtils.getGregorianDateParts();
            edtYear.setText("" + dts[0]);
            edtMonth.setText("" + dts[1]);
            edtDay.setText("" + dts[2]);
            dateType = ProductUtils.DATE_TYPE_GREGORIAN;
        }
    }

    private void applySelection(MyCustomEditText edtYear, MyCustomEditText edtMonth, MyCustomEditText edtDay, MyCustomEditText edtHour, MyCustomEditText edtMinute, MyCustomSelector dateTypeSelector, Dialog dialog, View v) {
        String year = "", month = "", day = "", hour = "", minute = "";
        // Without a listener the OK button does nothing and the dialog stays open.
        if (listener != null) {
            long yearValue = edtYear.getLong(), monthValue = edtMonth.getLong(), dayValue = edtDay.getLong();
            // empty date fields fall back to 1
            if (yearValue == 0)
                yearValue = 1;
            if (monthValue == 0)
                monthValue = 1;
            if (dayValue == 0)
                dayValue = 1;

            // Hour and minute get no fallback, so zero comes out as "00".
            long hourValue = edtHour.getLong(), minuteValue = edtMinute.getLong();
            year = yearValue + "";
            month = monthValue + "";
            day = dayValue + "";
            hour = hourValue + "";
            minute = minuteValue + "";
            // Month, day, hour and minute get a leading zero below 10, the year does not: year 5,
            // month 3, day 0, hour 7, minute 45 gives "5/03/01" and "07:45".
            if (monthValue < 10)
                month = "0" + monthValue;
            if (dayValue < 10)
                day = "0" + dayValue;
            if (hourValue < 10)
                hour = "0" + hourValue;
            if (minuteValue < 10)
                minute = "0" + minuteValue;
            // Passes the selector's current item as the date type, not the dateType field, and
            // closes the dialog only after the callback returns.
            listener.onDateSelected(dateTypeSelector.getCurrentSelectedItem(), year + "/" + month + "/" + day, hour + ":" + minute);
            dialog.dismiss();
        }
    }

    /**
     * Hides the icon now and sets the flag that stops the watcher from showing it again.
     */
    public void disableClearIcon() {
        iconHidden = true;
        clearIcon.setVisibility(GONE);
    }

    /**
     * Returns this so the setters can be chained.
     */
    public MyCustomDateView setDateSelectedListener(DateSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    public MyCustomDateView setShowTime(boolean showTime) {
        this.showTime = showTime;
        return this;
    }

    public MyCustomDateView setShowDate(boolean showDate) {
        this.showDate = showDate;
        return this;
    }

    public void setDateType(int dateType) {
        this.dateType = dateType;
    }

    public MyCustomDateView setTimeLabel(String label) {

        return this;
    }

    public MyCustomDateView setDateLabel(String label) {

        return this;
    }

    public void setDateTypeSelectorVisible(boolean dateTypeSelectorVisible) {
        this.dateTypeSelectorVisible = dateTypeSelectorVisible;
    }

    /**
     * Sets the views and both fields at once, bypassing the hint and description precedence
     * applied in initView.
     */
    public void setHintAndDescText(String str) {
        descView.setText(str);
        input.setHint(str);
        hint=str;
        desc=str;
    }

    /**
     * Replaces the root listener with one that does nothing, so clicks no longer open the picker.
     */
    public void disableClick() {
        setOnClickListener(v -> {

        });
    }

    /**
     * Receives the selector index, the date as year/month/day with two-digit month and day, and
     * the time as two-digit hour:minute.
     */
    public interface DateSelectedListener {
        void onDateSelected(int dateType, String date, String time);
    }
}
