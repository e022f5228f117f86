/*
 * Provides a form field that shows a date, a time or both as text. When tapped, it opens a dialog
 * with separate year, month, day, hour, minute and second inputs, each with step-up and step-down
 * buttons. The constructor wraps a FormFieldView, applies the hint, colours and starting text, and
 * setDataOrTime1 splits that text into the shared date and time strings. showPicker fills the
 * inputs from the field's current text or from the current date and time. It also attaches
 * watchers that clamp typed values and refresh a preview line with the Persian weekday name.
 * onPickerConfirm writes the formatted result back to the field, passes it to the work callback
 * and closes the dialog; mode decides which inputs are visible and which format is written.
 */
package tools.custom_views

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.StyleAttrs
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils
import tools.PopUps
import tools.activity.ActivityRoot
import tools.calender.PersianCalendar
import tools.custom_views.my_selector.MySelector

/**
 * A ButtonBarView that hosts one FormFieldView and owns the picker dialog for it; the picker
 * helpers live in the companion and reach instance state through the MyDateView passed to them.
 */
class MyDateView : ButtonBarView {

    /**
     * The hosting activity, assigned in the constructor; used to inflate the dialog, read
     * resources and check isFinishing before the dialog is shown.
     */
    lateinit var mContext: ActivityRoot
    var boarder_color = 0
    var hint_color = 0
    var hintDesc = ""
    /**
     * Date part of the current value; updateDisplay shows the date line of the preview only while
     * this is non-empty.
     */
    var date = ""
    /**
     * Time part of the current value; the preview includes the time line only when both this and
     * date are non-empty.
     */
    var time = ""
    /**
     * One of modeDate, modeTime or modeDateTime; it picks the visible input rows, the output
     * format and how the starting text is split.
     */
    var mode = modeDateTime
    /**
     * Starting text from the constructor; when empty, showPicker fills it with the current date,
     * time or both, matching mode.
     */
    var dateTimeText = ""
    var wrapLayout: ViewGroup? = null
    /**
     * Also used as the selector index in showPicker: modeNone (0) selects the first item, modeText
     * (1) the second.
     */
    var dateType = modeNone
    var showDateTypePicker = false
    var clearBtnIsHide = false
    /**
     * The visible field; its input's text is what getString returns and what showPicker parses
     * back into the picker inputs.
     */
    lateinit var textView: FormFieldView
    /**
     * Recreated on each showPicker call and dismissed by onPickerConfirm, so confirm can only run
     * after a picker has been shown.
     */
    lateinit var dialog: Dialog
    /**
     * The generated setter would get the JVM name setWork and clash with the setWork function
     * below, so it is renamed. The callback receives the date string, the time string and the
     * selected date-type index on confirm.
     */
    @set:JvmName("assignWork")
    var work: ((String, String, Int) -> Unit)? = null

    /**
     * Constructor used for XML inflation; the context is cast to ActivityRoot, so inflating this
     * view under any other context throws ClassCastException.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context as ActivityRoot, null, attrs)

    /**
     * Programmatic constructor. When parent is given, the view adds itself to that parent and
     * copies its solid background colour, so callers must not add it a second time.
     */
    constructor(
        mContext: ActivityRoot,
        parent: ViewGroup? = null, attrs: AttributeSet? = null,
        mText: String = "", hintDescText: String = "",
        dateTimeToShow: String = "", mode:Int = modeDateTime,
        dateType:Int = modeNone,displayDateTypeSelector:Boolean=false, clearBtnVisibility:Boolean=false,
        // The name callers give hintDescText.
        title: String = "",
        work: ((String, String, Int) -> Unit)? = null
    ) : super(mContext, attrs) {
        this.mContext = mContext
        this.mode = mode
        this.dateTimeText = dateTimeToShow
        // A non-empty hintDescText wins; otherwise title is used, so callers can pass the hint
        // under either name.
        this.hintDesc = hintDescText.ifEmpty { title }
        if(parent!=null){
            this.wrapLayout = parent
        }
        this.dateType = dateType
        this.showDateTypePicker = displayDateTypeSelector
        this.work =work
        // When attributes are present, a missing hint attribute resets hintDesc to empty and
        // bg_color may change. That is why this runs before the FormFieldView is built with
        // hintDesc and before bg_color is applied.
        readAttributes(this.attrs, 0)
        textView = FormFieldView(this.mContext, null, dateTimeToShow, false, true, hintDesc)
        textView.setOnClickListener {
            onTextClicked(this)
        }
        // The clear button only empties the visible text; date, time and dateTimeText keep their
        // values.
        textView.showClearButton {
            textView.setTextContent("")
        }
        addView(textView)
        // Only a ColorDrawable background yields a colour; any other drawable leaves bg_color as
        // it was.
        if(parent!=null){
            (parent.background as? ColorDrawable)?.let { bg ->
                bg_color = bg.color
            }
            parent.addView(this)
        }
        // Applied after the parent's colour was taken, so the inner field matches the parent
        // background.
        textView.setBgColor(bg_color)
        if(!clearBtnVisibility){
            hideClearButton()
        }

        // Splits dateTimeText into date and time, and sets the description and visible text for
        // the mode.
        setDataOrTime1(mode)
    }

    /**
     * Reads styled attributes through StyleAttrs.attrIdsX1: index 9 into hintDesc, 1 into
     * boarder_color, 0 into bg_color and 10 into hint_color. Missing colours fall back to app
     * colour resources, and the typed array is recycled afterwards as the platform requires.
     */
    fun readAttributes(attrs: AttributeSet?, defStyle: Int) {
        if (attrs == null) return
        val a = mContext.obtainStyledAttributes(attrs, StyleAttrs.attrIdsX1, defStyle, 0)
        hintDesc = a.getString(9) ?: ""
        boarder_color =
            a.getColor(
                1,
                ContextCompat.getColor(mContext, R.color.boarderColor)
            )
        bg_color =
            a.getColor(
                0,
                ContextCompat.getColor(mContext, R.color.grayDarker)
            )
        hint_color =
            a.getColor(
                10,
                ContextCompat.getColor(mContext, R.color.boarderColor)
            )
        a.recycle()
    }

    /**
     * Hides the clear button and drops its reference, so it cannot be shown again. Call this at
     * most once, because a second call reaches the !! on a null clearBtn and throws.
     */
    fun hideClearButton() {
        clearBtnIsHide = true
        textView.clearBtn!!.visibility = View.GONE
        textView.clearBtn = null
    }

    /**
     * Builds a fresh dialog on each call unless one is already showing, so repeated taps do not
     * stack dialogs. show() is skipped while the activity is finishing, but the inputs are still
     * wired and filled.
     */
    private fun showPicker() {
        if (::dialog.isInitialized  && dialog.isShowing)
            return

        val layout = mContext.layoutInflater
            .inflate(R.layout.date_time_picker, null)
        dialog = PopUps.createDialog(mContext, layout)
        if (!mContext.isFinishing)
            dialog.show()
        val lblTitle = layout.findViewById<TextView>(R.id.lbl_title)
        lblTitle.text = mContext.getString(R.string.enterDesiredDateTime)
        val edtYear = layout.findViewById<MyEditText>(R.id.edt_year_n)
        val edtMonth = layout.findViewById<MyEditText>(R.id.edt_month_n)
        val edtDay = layout.findViewById<MyEditText>(R.id.edt_day_n)
        val edtHour = layout.findViewById<MyEditText>(R.id.edt_hour_n)
        val edtMinute = layout.findViewById<MyEditText>(R.id.edt_min_n)
        val edtSecond = layout.findViewById<MyEditText>(R.id.edt_sec_n)

        val slashIncYear = layout.findViewById<TextView>(R.id.slash_inc_year_n)
        val slashDecYear = layout.findViewById<TextView>(R.id.slash_dec_year_n)
        val slashIncMonth = layout.findViewById<TextView>(R.id.slash_inc_month_n)
        val slashDecMonth = layout.findViewById<TextView>(R.id.slash_dec_month_n)
        val slashIncDay = layout.findViewById<TextView>(R.id.slash_inc_day_n)
        val slashDecDay = layout.findViewById<TextView>(R.id.slash_dec_day_n)
        val slashIncHour = layout.findViewById<TextView>(R.id.dash_inc_hour_n)
        val slashDecHour = layout.findViewById<TextView>(R.id.dash_dec_hour_n)
        val slashIncMinute = layout.findViewById<TextView>(R.id.dash_inc_min_n)
        val slashDecMinute = layout.findViewById<TextView>(R.id.dash_dec_min_n)
        val slashIncSecond = layout.findViewById<TextView>(R.id.dash_inc_sec_n)
        val slashDecSecond = layout.findViewById<TextView>(R.id.dash_dec_sec_n)
        val txtPreview = layout.findViewById<TextView>(R.id.txt_date_time_n)
        val dateTypeSelector = layout.findViewById<MySelector>(R.id.select_date_type_n)
        txtPreview.typeface = SupermarketApp.regularFont
        edtYear.setHintDescFormatted(R.string.year)
        edtMonth.setHintDescFormatted(R.string.month)
        edtDay.setHintDescFormatted(R.string.day)
        edtHour.setHintDescFormatted(R.string.hour)
        edtMinute.setHintDescFormatted(R.string.minute)
        edtSecond.setHintDescFormatted(R.string.second)
        // The year allows four digits and the other inputs two, matching the padded two-digit
        // parts written by updateDisplay and onPickerConfirm.
        edtYear.setMaxLenght(4)
        edtMonth.setMaxLenght(2)
        edtDay.setMaxLenght(2)
        edtHour.setMaxLenght(2)
        edtMinute.setMaxLenght(2)
        edtSecond.setMaxLenght(2)
        val bgClr: Int = ContextCompat.getColor(mContext, R.color.grayTransparent)
        val txtColor: Int = ContextCompat.getColor(mContext, R.color.textDarkPrimary)
        styleEditText(bgClr, txtColor, edtYear)
        styleEditText(bgClr, txtColor, edtMonth)
        styleEditText(bgClr, txtColor, edtDay)
        styleEditText(bgClr, txtColor, edtHour)
        styleEditText(bgClr, txtColor, edtMinute)
        styleEditText(bgClr, txtColor, edtSecond)

        // Each selector item fills year, month and day with today's date, in the Persian or the
        // Gregorian calendar, and records the choice in dateType.
        if(showDateTypePicker){
            val stringDefaultItem = mContext.getString(R.string.date_default)
            dateTypeSelector.addItem(stringDefaultItem){
                val parts: Array<String> = AppUtils.getPersianDateParts()
                edtYear.setText("" + parts[0])
                edtMonth.setText("" + parts[1])
                edtDay.setText("" + parts[2])
                dateType = modeNone
            }
            val stringGregorianItem = mContext.getString(R.string.gregorian_date)
            dateTypeSelector.addItem(stringGregorianItem){
                val parts: Array<String> = AppUtils.getGregorianDateParts()
                edtYear.setText("" + parts[0])
                edtMonth.setText("" + parts[1])
                edtDay.setText("" + parts[2])
                dateType = modeText
            }
            // Selects the item whose index equals dateType. In date and date-time modes, any
            // values written into the date inputs here are overwritten by the parsing further
            // down.
            dateTypeSelector.selectItem(dateType, runWork = true)
        }else{
            dateTypeSelector.setVisibility(View.GONE)
        }

        //hide or show date and time part if needed to
        if (mode == modeDate) {
            layout.findViewById<View>(R.id.date_stack).visibility = View.VISIBLE
            layout.findViewById<View>(R.id.time_stack).visibility = View.GONE
        } else if (mode == modeTime) {
            layout.findViewById<View>(R.id.date_stack).visibility = View.GONE
            layout.findViewById<View>(R.id.time_stack).visibility = View.VISIBLE
        } else if (mode == modeDateTime) {
            layout.findViewById<View>(R.id.date_stack).visibility = View.VISIBLE
            layout.findViewById<View>(R.id.time_stack).visibility = View.VISIBLE
        }
        // The done button hands every input, this view and the selector to onPickerConfirm, which
        // formats, stores, reports and dismisses.
        layout.findViewById<View>(R.id.btn_done_n)
            .setOnClickListener { v: View? ->
                onPickerConfirm(
                    edtYear,
                    edtMonth,
                    edtDay,
                    edtHour,
                    edtMinute,
                    edtSecond, this, dateTypeSelector, v
                )
            }

        //On dial touched
        slashIncYear.setOnClickListener { v: View? -> incrementYear(edtYear, v) }
        // Each button steps its input by one and wraps at the ends of its range; for example,
        // month 12 steps up to 1 and hour 00 steps down to 23.
        slashDecYear.setOnClickListener { v: View? -> decrementYear(edtYear, v) }
        slashIncMonth.setOnClickListener { v: View? -> incrementMonth(edtMonth, v) }
        slashDecMonth.setOnClickListener { v: View? -> decrementMonth(edtMonth, v) }
        slashIncDay.setOnClickListener { v: View? -> incrementDay(edtDay, v) }
        slashDecDay.setOnClickListener { v: View? -> decrementDay(edtDay, v) }
        slashIncHour.setOnClickListener { v: View? -> incrementHour(edtHour, v) }
        slashDecHour.setOnClickListener { v: View? -> decrementHour(edtHour, v) }
        slashIncMinute.setOnClickListener { v: View? -> incrementMinute(edtMinute, v) }
        slashDecMinute.setOnClickListener { v: View? -> decrementMinute(edtMinute, v) }
        slashIncSecond.setOnClickListener { v: View? -> incrementSecond(edtSecond, v) }
        slashDecSecond.setOnClickListener { v: View? -> decrementSecond(edtSecond, v) }

        //update views based values of textView
        val displayedText=textView.getString()
        var datetime = displayedText
        // When the input's text color equals borderColor, its content is not taken as a value, and
        // today's Persian date, the current time, or both (matching mode) are used instead.
        if(textView.input.currentTextColor==borderColor){
            datetime = when (mode) {
                // In time mode, only the part after the dash of the date-time label is kept.
                modeTime -> AppUtils.getDateTimeLabel().split("-")[1].trim()
                modeDateTime -> AppUtils.getDateTimeLabel()
                else -> AppUtils.getPersianToday()
            }
        }
        // Text shorter than two characters counts as empty. The current date-time label is used
        // instead, cut to its date or time half for single-part modes.
        if(datetime.length<2){
            datetime = AppUtils.getDateTimeLabel()
            if (mode == modeDate) {
                datetime = datetime.split("-")[0].trim()
            } else if (mode == modeTime) {
                datetime = datetime.split("-")[1].trim()
            }
        }
        // With no starting text, dateTimeText and the date and time strings are filled from the
        // current date and time, so that updateDisplay has something to show.
        if(dateTimeText.isEmpty()){
            if(mode==modeDate){
                dateTimeText = AppUtils.getPersianToday()
            }else if(mode==modeTime){
                dateTimeText = AppUtils.getDateTimeLabel().split("-")[1].trim()
            }else if(mode==modeDateTime){
                 dateTimeText = AppUtils.getDateTimeLabel()
            }
            if(mode==MyDateView.modeDateTime){
                date=dateTimeText.split("-")[0].trim()
                time=dateTimeText.split("-")[1].trim()
            }else if(mode==MyDateView.modeDate){
                date=dateTimeText
            }else if(mode==MyDateView.modeTime){
                time=dateTimeText
            }
        }
        if(mode==modeDateTime){
            // Text without a slash has no date part, so the current date-time label replaces it.
            if (datetime.isEmpty() || !datetime.contains("/")) {
                datetime = AppUtils.getDateTimeLabel()
            }
            // Without a dash there is no date/time split. Returning here also skips attaching the
            // text watchers and the applyStyle call below.
            if(!datetime.contains("-")) return
            // Example: "1402/03/01 - 09:05:00" splits into "1402/03/01 " and " 09:05:00". After
            // trimming, the date half gives 1402, 03 and 01 on slashes, and the time half gives
            // 09, 05 and 00 on colons.
            val arrDateTime = datetime.split("-").toTypedArray()
            val dateArray =
                arrDateTime[0].split("/").toTypedArray()
            // This trim predicate removes control characters as well as spaces from both ends.
            edtYear.setText(dateArray[0].trim { it <= ' ' })
            edtMonth.setText(dateArray[1].trim { it <= ' ' })
            edtDay.setText(dateArray[2].trim { it <= ' ' })
            // The time half is optional, and seconds are filled only when present, so "09:05"
            // leaves the second input with its current text.
            if(arrDateTime.size>1){
                val timeArray =
                    arrDateTime[1].split(":").toTypedArray()
                edtHour.setText(timeArray[0].trim { it <= ' ' })
                edtMinute.setText(timeArray[1].trim { it <= ' ' })
                if(timeArray.size>2){
                    edtSecond.setText(timeArray[2].trim { it <= ' ' })
                }
            }
            // Refreshes the preview once now; later refreshes come from the text watchers.
            updateDisplay(edtYear, edtMonth, edtDay, edtHour, edtMinute, edtSecond, this, txtPreview)
        }else if(mode==modeDate){
            // Date mode expects at least three slash-separated parts; fewer make the index reads
            // throw.
            val dateArray =
                datetime.split("/").toTypedArray()
            edtYear.setText(dateArray[0].trim { it <= ' ' })
            edtMonth.setText(dateArray[1].trim { it <= ' ' })
            edtDay.setText(dateArray[2].trim { it <= ' ' })
            updateDisplay(edtYear, edtMonth, edtDay, edtHour, edtMinute, edtSecond, this, txtPreview)
        }else if(mode==modeTime){
            // Time mode fills hour, minute and optional seconds without a preview update. Date is
            // not set on the time-mode paths here, so later updateDisplay calls leave the preview
            // unchanged while date stays empty.
            val timeArray =
                datetime.split(":").toTypedArray()
            edtHour.setText(timeArray[0].trim { it <= ' ' })
            edtMinute.setText(timeArray[1].trim { it <= ' ' })
            if(timeArray.size>2){
                edtSecond.setText(timeArray[2].trim { it <= ' ' })
            }
        }

        // The year has no range check, so its watcher only refreshes the preview; the other
        // watchers clamp first.
        edtYear.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                updateDisplay(edtYear, edtMonth, edtDay, edtHour, edtMinute, edtSecond, this@MyDateView, txtPreview)
            }
        })

        edtHour.editText.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Example: typing 24 while minute shows 30 first resets minute to 00, then clamps
                // hour to 23, which gives 23:00.
                if(edtHour.long==24L && edtMinute.long!=0L){
                    edtMinute.setText("00")
                }
                if(edtHour.long>23){
                    edtHour.setText("23")
                }
                updateDisplay(edtYear, edtMonth, edtDay, edtHour, edtMinute, edtSecond, this@MyDateView, txtPreview)
            }
        })

        edtMinute.editText.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // The same hour-24 rule is checked here, so a minute typed while hour reads 24
                // also becomes 00.
                if(edtHour.long==24L && edtMinute.long!=0L) edtMinute.setText("00")
                if(edtMinute.long>59) edtMinute.setText("59")
                updateDisplay(edtYear, edtMonth, edtDay, edtHour, edtMinute, edtSecond, this@MyDateView, txtPreview)
            }
        })

        edtSecond.editText.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Seconds above 59 are capped at 59 before the preview is refreshed.
                if(edtSecond.long > 59) edtSecond.setText("59")
                updateDisplay(edtYear, edtMonth, edtDay, edtHour, edtMinute, edtSecond, this@MyDateView, txtPreview)
            }
        })

        edtMonth.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Months above 12 become 12; the day watcher below caps days at 31 for every
                // month.
                if (edtMonth.long > 12) edtMonth.setText("12")
                updateDisplay(edtYear, edtMonth, edtDay, edtHour, edtMinute, edtSecond, this@MyDateView, txtPreview)
            }
        })
        edtDay.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (edtDay.long > 31) edtDay.setText("31")
                updateDisplay(edtYear, edtMonth, edtDay, edtHour, edtMinute, edtSecond, this@MyDateView, txtPreview)
            }
        })

        // Applies the app-wide style to the dialog layout last, after all inputs are styled and
        // filled.
        AppUtils.applyStyle(layout as ViewGroup)
    }

    /**
     * Returns the FormFieldView's inner input: the view whose text getString reads and whose text
     * colour showPicker compares.
     */
    fun getEditTextView(): TextView {
        return textView.input
    }

    /**
     * Kotlin would give this getter the JVM name getString, which clashes with the getString
     * function, so JvmName renames it stringValue.
     */
    val string: String
        @JvmName("stringValue") get() = getString()

    /**
     * Plain setter function; the property's own setter is exposed to the JVM as assignWork.
     */
    fun setWork(work: ((String, String, Int) -> Unit)?) {
        this.work = work
    }

    fun getString(): String {
        return getEditTextView().text.toString()
    }

    /**
     * Stores the mode and, if there is starting text, splits it into date and time, sets the
     * description (hintDesc or a per-mode default) and shows the text. In date-time mode the text
     * must contain a dash, or reading the second split part throws.
     */
    fun setDataOrTime1(mode: Int) {
        this.mode = mode
        if(dateTimeText.isEmpty()) return
        if(mode==modeDateTime){
            date=dateTimeText.split("-")[0].trim()
            time=dateTimeText.split("-")[1].trim()
            val hintText = if(hintDesc.isNotEmpty()) hintDesc else context.getString(R.string.date_time)
            textView.setDescText1(hintText)
            // Text of two characters or fewer is not shown. Date and time become a single space,
            // so both stay non-empty and updateDisplay still shows the full preview.
            if(dateTimeText.length>2){
                textView.setTextContent("$date - $time")
            } else {
                date = " "
                time = " "
            }
        }else if (mode==modeDate){
            date = dateTimeText
            val hintText = if(hintDesc.isNotEmpty()) hintDesc else context.getString(R.string.date_)
            textView.setDescText1(hintText)
            if(dateTimeText.length>2){
                textView.setTextContent(dateTimeText)
            }
        }else if (mode==modeTime){
            time = dateTimeText
            val hintText = if(hintDesc.isNotEmpty()) hintDesc else context.getString(R.string.hour)
            textView.setDescText1(hintText)
            if(dateTimeText.length > 2){
                textView.setTextContent(dateTimeText)
            }
        }

    }

    /**
     * Puts the same text into the description label and the hint, and keeps hintDesc in step for
     * later setDataOrTime1 calls.
     */
    fun setHintAndDescText(string: String) {
        hintDesc=string
        textView.setDescText1(string)
        textView.setHintText(string)
    }

    fun setText(string: String) {
        textView.setTextContent(string)
    }

    /**
     * A null Spanned becomes the literal text "null" through Kotlin's nullable toString.
     */
    fun setText(spanned: Spanned?) {
        setText(spanned.toString())
    }

    /**
     * The background colour is pushed to the inner field on every measure pass, so a bg_color
     * changed after construction shows at the next layout.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        textView.setBgColor(bg_color)
    }

    /**
     * The mode values are mutable vars. modeNone (0) and modeText (1) double as selector indexes,
     * while modeDate, modeTime and modeDateTime are 5, 6 and 7.
     */
    companion object {
        //set of modes and dataOrTimeTypes

        var modeNone = 0

        /**
         * The dateType stored when the Gregorian item is picked; its value 1 is that item's index
         * in the selector.
         */
        var modeText = 1

        //date mode
        var modeDate = 5

        //time mode
        var modeTime = 6

        //date and time mode
        var modeDateTime = 7

        /**
         * Example: 7 gives "07" and 12 gives "12".
         */
        private fun padTwoDigits(value: Int): String {//2 رقمی کردن عدد
            return if (value < 10) "0$value" else "" + value
        }

        //استایل بندی edittexts
        private fun styleEditText(
            bgClr: Int,
            txtColor: Int,
            edittext: MyEditText
        ) {
            // Sets integer input, hides the clear button, and moves the description label from the
            // top of its RelativeLayout to the centre with a small right margin and no background.
            edittext.setBgColor(bgClr)
            edittext.editText.setTextColor(txtColor)
            edittext.setInputType1(MyEditText.integerMode)
            edittext.hideClearBtn()
            edittext.editText.typeface = SupermarketApp.regularFont
            val e = edittext.editText
            e.setTextSize(AppUtils.getDimensionDp(R.dimen.medium_text))
            e.minHeight = AppUtils.getDimensionDp(R.dimen.input_min_height).toInt()
            val rel = edittext.txtDesc.layoutParams as RelativeLayout.LayoutParams
            rel.addRule(RelativeLayout.CENTER_IN_PARENT)
            rel.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
            rel.setMargins(
                0, 0, AppUtils.getDimensionPx(R.dimen.very_very_small_margin).toInt(),
                0
            )
            edittext.editText.gravity = Gravity.LEFT
            edittext.txtDesc.layoutParams = rel
            edittext.txtDesc.background = null
        }

        /**
         * Example: 05 gives "04", 01 gives "00" and 00 wraps to "23"; a negative value is left as
         * it is.
         */
        private fun decrementHour(edtHour: MyEditText, v: View?) {
            val hour= edtHour.int
            val hourNxt = hour - 1
            if (hourNxt > 0) { //عدد ساعت باید دو رقمی باشد (برای هماهنگی با ویوهای ویرایش)
                edtHour.setText(padTwoDigits(hourNxt))
            } else if (hourNxt == 0) {
                edtHour.setText("00")
            } else {
                if (hour == 0) edtHour.setText("23")
            }
        }

        /**
         * Example: 58 gives "59" and 59 wraps to "00"; a value above 59 is left unchanged.
         */
        private fun incrementMinute(edtMinute: MyEditText, v: View?) {
            val minute= edtMinute.int
            val minuteNxt = minute + 1
            if (minuteNxt <= 59) {
                edtMinute.setText(padTwoDigits(minuteNxt))
            } else if (minute == 59) {
                edtMinute.setText("00")
            }
        }

        /**
         * Example: 01 gives "00" and 00 wraps to "59"; a negative value is left as it is.
         */
        private fun decrementMinute(edtMinute: MyEditText, v: View?) {
            val minute: Int=  edtMinute.int
            val minuteNxt = minute - 1
            if (minuteNxt > 0) {
                edtMinute.setText(padTwoDigits(minuteNxt))
            } else if (minuteNxt == 0) {
                edtMinute.setText("00")
            } else {
                if (minute == 0) edtMinute.setText("59")
            }
        }

        /**
         * Example: 58 gives "59" and 59 wraps to "00"; a value above 59 is left unchanged.
         */
        private fun incrementSecond(edtSecond: MyEditText, v: View?) {
            val second = edtSecond.int
            val secondNxt = second + 1
            if (secondNxt <= 59) {
                edtSecond.setText(padTwoDigits(secondNxt))
            } else if (second == 59) {
                edtSecond.setText("00")
            }
        }

        /**
         * Example: 01 gives "00" and 00 wraps to "59"; a negative value is left as it is.
         */
        private fun decrementSecond(edtSecond: MyEditText, v: View?) {
            val second= edtSecond.int
            val secondNxt = second - 1
            if (secondNxt > 0) {
                edtSecond.setText(padTwoDigits(secondNxt))
            } else if (secondNxt == 0) {
                edtSecond.setText("00")
            } else {
                if (second == 0) edtSecond.setText("59")
            }
        }

        // FormSubmitListener (Java) calls it as MyDateView.confirmPicker.
        @JvmStatic @JvmName("confirmPicker")
        fun onPickerConfirm(
            edtYear: MyEditText, edtMonth: MyEditText, edtDay: MyEditText,
            edtHour: MyEditText, edtMinute: MyEditText, edtSecond: MyEditText,
            myDateTimeView: MyDateView,
            dateTypeSelector: MySelector, v: View?
        ) {
            //set picker's value to view

            //collect textview values
            var year = edtYear.long
            // A zero year, month or day becomes 1 before formatting; hour, minute and second keep
            // zero.
            var month = edtMonth.long
            var day = edtDay.long
            year = if (year == 0L) 1 else year
            month = if (month == 0L) 1 else month
            day = if (day == 0L) 1 else day
            val hour = edtHour.long
            val minute = edtMinute.long
            val sec = edtSecond.long
            var strY = "" + year
            var strMon = "" + month
            var strDay = "" + day
            var strHour = "" + hour
            var strMin = "" + minute
            var strSec = "" + sec
            // Example: year 1402, month 3, day 0, hour 9, minute 5, second 0 gives "1402/03/01"
            // and "09:05:00". The year is never padded.
            if (month < 10) strMon = "0$month"
            if (day < 10) strDay = "0$day"
            if (hour < 10) strHour = "0$hour"
            if (minute < 10) strMin = "0$minute"
            if (sec < 10) strSec = "0$sec"
            if (myDateTimeView.mode == MyDateView.modeDate) { //2023/12/29
                myDateTimeView.textView.setTextContent("$strY/$strMon/$strDay")
            } else if (myDateTimeView.mode == MyDateView.modeTime) { //15:16:17
                myDateTimeView.textView.setTextContent("$strHour:$strMin:$strSec")
            } else if (myDateTimeView.mode == MyDateView.modeDateTime) { //2023/12/29 - 15:16:17
                myDateTimeView.textView.setTextContent("$strY/$strMon/$strDay - $strHour:$strMin:$strSec")
            }
            // work gets both the date string and the time string whatever the mode, plus the
            // selector's current item index.
            if(myDateTimeView.work!=null){
                myDateTimeView.work!!.invoke("$strY/$strMon/$strDay", "$strHour:$strMin:$strSec", dateTypeSelector.getCurrentSelectedItem())
            }
            // Relies on the dialog created by showPicker; running confirm before any picker was
            // shown throws UninitializedPropertyAccessException.
            myDateTimeView.dialog.dismiss()
        }

        /**
         * Steps the year up with no upper bound and no padding.
         */
        private fun incrementYear(edtYear: MyEditText, v: View?) {
            val year = edtYear.int
            edtYear.setText("" + (year + 1))
        }

        /**
         * Stops at 1: stepping down from 1 leaves the field unchanged.
         */
        private fun decrementYear(edtYear: MyEditText, v: View?) {
            val year = edtYear.int
            val yearNxt = year - 1
            if (yearNxt > 0) {
                edtYear.setText("" + yearNxt)
            }
        }

        /**
         * Example: 11 gives "12" and 12 wraps to "1", which is unpadded unlike the other results.
         */
        private fun incrementMonth(edtMonth: MyEditText, v: View?) {
            val month = edtMonth.int
            val monthNext = month + 1
            if (monthNext <= 12) { //1-12

                edtMonth.setText(padTwoDigits(monthNext))
            } else if (month == 12) {
                edtMonth.setText("1")
            }
        }

        /**
         * Example: 02 gives "01" and 1 wraps to "12"; 0 is left as it is.
         */
        private fun decrementMonth(edtMonth: MyEditText, v: View?) {
            val month = edtMonth.int
            val monthNext = month - 1
            if (monthNext > 0) {
                edtMonth.setText(padTwoDigits(monthNext))
            } else {
                if (month == 1) edtMonth.setText("12")
            }
        }

        /**
         * Example: 30 gives "31" and 31 wraps to "1", which is unpadded.
         */
        private fun incrementDay(edtDay: MyEditText, v: View?) {
            val day = edtDay.int
            val dayNxt = day + 1
            if (dayNxt <= 31) {
                edtDay.setText(padTwoDigits(dayNxt))
            } else if (day == 31) {
                edtDay.setText("1")
            }
        }

        /**
         * Example: 02 gives "01" and 1 wraps to "31"; 0 is left as it is.
         */
        private fun decrementDay(edtDay: MyEditText, v: View?) {
            val day = edtDay.int
            val dayNxt = day - 1
            if (dayNxt > 0) {
                edtDay.setText(padTwoDigits(dayNxt))
            } else {
                if (day == 1) edtDay.setText("31")
            }
        }

        /**
         * Example: 22 gives "23" and 23 wraps to "00".
         */
        private fun incrementHour(edtHour: MyEditText, v: View?) {
            val hour = edtHour.int
            val hourNxt = hour + 1
            if (hourNxt <= 23) { //0-23
                edtHour.setText(padTwoDigits(hourNxt))
            } else if (hour == 23) {
                edtHour.setText("00")
            }
        }

        private fun setDissableLambda1(view: View) {
        }

        /**
         * Tap handler for the field; opens the picker unless one is already showing.
         */
        private fun onTextClicked(myDateTimeView: MyDateView) {
            myDateTimeView.showPicker()
        }

        /**
         * Builds the preview with the same zero-to-1 and padding rules as onPickerConfirm, adds
         * the Persian weekday name for that date, and picks the layout by which of date and time
         * are non-empty.
         */
        private fun updateDisplay(
            edtYear: MyEditText,
            edtMonth: MyEditText,
            edtDay: MyEditText,
            edtHour: MyEditText,
            edtMinute: MyEditText,
            edtSecond: MyEditText,
            myDateTimeView: MyDateView,
            txtPreview: TextView
        ) {
            var year = edtYear.int
            var month = edtMonth.int
            var day = edtDay.int
            year = if (year == 0) 1 else year
            month = if (month == 0) 1 else month
            day = if (day == 0) 1 else day
            val hour = edtHour.int
            val minute = edtMinute.int
            val sec = edtSecond.int
            var strY = "" + year
            var strMon = "" + month
            var strDay = "" + day
            var strHour = "" + hour
            var strMin = "" + minute
            var strSec = "" + sec
            if (month < 10) strMon = "0$month"
            if (day < 10) strDay = "0$day"
            if (hour < 10) strHour = "0$hour"
            if (minute < 10) strMin = "0$minute"
            if (sec < 10) strSec = "0$sec"
            val persianCalendar = PersianCalendar()
            // PersianCalendar receives the month minus one, so month 1 is passed as 0.
            persianCalendar.setPersianDate(
                year,
                month - 1,
                day
            )
            val weekDayName = persianCalendar.persianWeekDayName()
            // Date and time go on separate lines with the weekday after the time; the date-only
            // form puts the weekday on the second line.
            val dateTime = "$strY/$strMon/$strDay" + "  \n " +
                    "$strHour:$strMin:$strSec" + "   " + weekDayName
            if (myDateTimeView.date.isNotEmpty() && myDateTimeView.time.isNotEmpty()) {
                txtPreview.text = dateTime
            } else if (myDateTimeView.date.isNotEmpty()) {
                txtPreview.text = "$strY/$strMon/$strDay" + " \n  " + weekDayName
            }
        }
    }
}
