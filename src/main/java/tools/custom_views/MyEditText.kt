/*
 * A form field view that wraps an inflated EditText with a description label, an error line and a
 * button bar holding a clear button and, in decimal mode, a calculator button. The constructor
 * merges alias arguments, picks a layout, applies colors and the input mode, and can add itself to
 * a wrapping layout, taking that layout's plain background color. One internal TextWatcher,
 * attached through setInputType1, reacts to every change. It hides the error, reformats decimal
 * input, and shows or hides the label, clear button and calculator depending on whether text is
 * present. Flags such as isEditable, isHideCalc, noTextAnimation and the clear button's "disable"
 * tag are read inside that watcher, so they must be set before the text change they should affect.
 */
package tools.custom_views

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat


import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.StyleAttrs

import tools.AnimationHelper
import tools.AppUtils
import tools.Constants
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.calculator.calcdialog.CalcDialog

/**
 * When both mode and textMode are passed, textMode wins because it is applied second. In
 * decimalMode or integerMode the length limit always comes from a resource, so max_lenght and
 * maxLength are overridden.
 */
class MyEditText(
    var mContext: Activity,
    val wrapLayout: ViewGroup? = null,
    var mString: String = "",
    var hintDescText: String = "",
    private val singleLine: Boolean = true,
    private var maxLine: Int = 1,
    var inputType: Int = defaultInputType,
    var max_lenght: Int = 60,
    attrs: AttributeSet? = null,
    var autoCompletText: Boolean = false,
    var isHideCalc: Boolean = false,
    bgColor: Int = 0,
    // The names callers give the arguments above: text for mString; hint, label, title and
    // hintText for hintDescText; maxLength for max_lenght; mode and textMode for inputType;
    // lines for maxLine.
    text: String = "",
    hint: String = "",
    label: String = "",
    title: String = "",
    maxLength: Int = 0,
    mode: Int = defaultInputType,
    hintText: String = "",
    textMode: Int = defaultInputType,
    lines: Int = 0,
    // The keyboard's action key moves to the next field.
    imeAction: Boolean = false
) : ButtonBarView(mContext, attrs) {

    /**
     * Used for XML inflation; the context must be an Activity or the cast throws
     * ClassCastException.
     */
    constructor(context: Context?, attrs: AttributeSet?) : this(context as Activity, attrs = attrs)

    /**
     * Read by the watcher: when false, the clear button and calculator are never shown on text
     * changes.
     */
    var isEditable = true

    /**
     * Set only from hintDescText in init; setHintDesc later changes the views but not these two
     * fields.
     */
    private var hint = ""
    private var desc = ""
    /**
     * Suppresses the watcher's animations while true. setTextNoAnimation raises it around a single
     * setText call.
     */
    var noTextAnimation = false
    /**
     * Created once by attachTextWatcher and reused, so repeated mode changes never register a
     * second copy.
     */
    var listner: TextWatcher? = null

    /**
     * When true, typing leaves a visible error message in place instead of hiding it.
     */
    var txtError_use_as_desc = false

    var textColor = 0
    /**
     * Stays null unless setupNumberInput has run, so every use checks for null first.
     */
    var calBtn: View? = null
    var textWatcher: TextWatcher? = null
    /**
     * Input type saved by setEnable(false) and restored by setEnable(true). TYPE_NULL here means
     * nothing is saved.
     */
    private var enabledInputType = InputType.TYPE_NULL
    val disabler: View?

    lateinit var cursor: Drawable
    lateinit var clearBtn: View
    lateinit var editText: EditText
    lateinit var txtDesc: TextView
    lateinit var txtError: TextView

    /**
     * The order matters. initAttributes must run before inflation, because the autoCompletText
     * attribute decides which layout is inflated. The calculator is built only after the button
     * bar has been emptied.
     */
    init {
        if (mString.isEmpty()) mString = text
        // The aliases are tried in the order hint, label, title, hintText; the first non-empty one
        // is used.
        if (hintDescText.isEmpty()) hintDescText = hint.ifEmpty { label.ifEmpty { title.ifEmpty { hintText } } }
        if (maxLength > 0) max_lenght = maxLength
        if (mode != defaultInputType) inputType = mode
        if (textMode != defaultInputType) inputType = textMode
        if (lines > 0) maxLine = lines
        if (hintDescText.isNotEmpty()) {
            this.hint = hintDescText
            this.desc = hintDescText
        }

        if (inputType == decimalMode)
            max_lenght = mContext.resources.getInteger(R.integer.decimal_max_length)
        else if (inputType == integerMode)
            max_lenght = mContext.resources.getInteger(R.integer.integer_max_length)

        textColor = ContextCompat.getColor(mContext, R.color.rediredtext)
        borderColor = ContextCompat.getColor(mContext, R.color.bluedark)
        // A bgColor of 0 means that none was given, and the white_bg resource is used instead.
        bg_color = if (bgColor == 0) ContextCompat.getColor(mContext, R.color.white_bg) else bgColor

        if (attrs != null) {
            initAttributes(attrs)
        }

        // The plain field layout is inflated first and replaced when autocompletion is wanted;
        // each layout must contain txtvalue, mylitbtn, txtdesc and txterror.
        var inflatedView = mContext.layoutInflater.inflate(R.layout.tools_field_box, null) as ViewGroup

        if (autoCompletText) {
            inflatedView = mContext.layoutInflater.inflate(R.layout.auto_text, null) as ViewGroup
        }

        editText = inflatedView.findViewById(R.id.txtvalue)
        lytBtn = inflatedView.findViewById(R.id.mylitbtn)
        disabler = inflatedView.findViewById<View>(R.id.disabler)
        txtDesc = inflatedView.findViewById(R.id.txtdesc)
        txtError = inflatedView.findViewById(R.id.txterror)

        txtError.setTextColor(ContextCompat.getColor(mContext, R.color.whitesmoke))

        // Also attaches the internal watcher; in decimal mode it already runs setupNumberInput
        // before the button bar is emptied below.
        this.setInputType1(inputType)
        txtDesc.text = Html.fromHtml(desc)
        txtDesc.setTextColor(borderColor)
        editText.setHintTextColor(borderColor)
        editText.setTextColor(textColor)
        editText.hint = Html.fromHtml(this.hint)
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(max_lenght))
        editText.maxLines = maxLine
        setMaxLine(maxLine)
        if (imeAction) editText.imeOptions = EditorInfo.IME_ACTION_NEXT

        // Emptying the bar also drops any calculator button created during setInputType1. For that
        // reason setupNumberInput is called again after the clear button exists.
        lytBtn.removeAllViews()
        clearBtn = createBtn(R.string.font_awesom_code_delete)
        // Ignored while the field is disabled. Clearing the text fires the watcher, which then
        // hides the label and this button.
        clearBtn.setOnClickListener {
            if (!editText.isEnabled)
                return@setOnClickListener
            editText.setText("")
        }
        clearBtn.visibility = View.GONE

        if (this.inputType == decimalMode) {
            setupNumberInput()
        }

        // When focused, the label and border switch to editTextHintBg. When focus leaves, they
        // return to the current hint color, which is the borderColor set above.
        editText.onFocusChangeListener = View.OnFocusChangeListener { _, b ->
            val textStateList = editText.currentHintTextColor
            val focusedColor = ContextCompat.getColor(getContext(), R.color.editTextHintBg)

            if (b) {
                txtDesc.setTextColor(focusedColor)
                editText.background = roundedShape(bg_color, focusedColor)
            } else {
                txtDesc.setTextColor(textStateList)
                editText.background = roundedShape(bg_color, textStateList)
            }
        }

        if (mString.isNotEmpty()) {
            val data = mString.replace("\n", "<br>")
            // Goes through setText so decimal values are formatted; the internal watcher is
            // already attached and reacts to this text.
            setText(data)
        }

        if (isHideCalc) {
            calBtn?.visibility = View.GONE
        }

        this.addView(inflatedView)
        // A wrapping layout with a ColorDrawable background passes its color on, so the field
        // blends in. Other drawables leave bg_color as it is.
        if (wrapLayout != null) {
            val bg = wrapLayout.background
            if (bg is ColorDrawable) {
                bg_color = bg.color
            }
            wrapLayout.addView(this)
        }

        // The text color is checked against the final background, after any color taken from the
        // wrapping layout.
        if (AppUtils.isLightColor(bg_color)) {
            textColor = ContextCompat.getColor(mContext, R.color.colorPrimaryDark)
            editText.setTextColor(textColor)
        }

        setBgColor(bg_color)
    }

    /**
     * The cast succeeds only when the inflated txtvalue is an AutoCompleteTextView; otherwise it
     * throws ClassCastException.
     */
    val autoEditText: AutoCompleteTextView
        get() = editText as AutoCompleteTextView

    /**
     * This reads the raw displayed text, including any separators added by the watcher, unlike the
     * cleaned string getter.
     */
    val double: Double
        /**
         * The JvmName avoids a JVM signature clash with the explicit getDouble function. The same
         * applies to the float, int, long and string getters.
         */
        @JvmName("doubleValue") get() = AppUtils.parseDouble(editText.text.toString())

    fun getDouble(): Double = double

    val float: Float
        @JvmName("floatValue") get() = AppUtils.parseFloatSafe(editText.text.toString())

    val int: Int
        @JvmName("intValue") get() = AppUtils.parseIntSafe(editText.text.toString())

    val long: Long
        @JvmName("longValue") get() = AppUtils.parseLongSafe(editText.text.toString())

    fun getFloat(): Float = float
    fun getInt(): Int = int
    fun getLong(): Long = long

    fun getString(): String = string

    /**
     * A literal "null" maps to "-" or "0" only when the EditText's input type is exactly the
     * person-name or number constant; any other type falls through.
     */
    val string: String
        @JvmName("stringValue") get() {
            val str = editText.text.toString()

            if (str == "null") {
                if (editText.inputType == InputType.TYPE_TEXT_VARIATION_PERSON_NAME) {
                    return "-"
                } else if (editText.inputType == InputType.TYPE_CLASS_NUMBER)
                    return "0"
            }

            if (inputType == decimalMode) {
                var amount = str.replace("\u066C", "")
                amount = AppUtils.normalizeDigits(amount)
                return amount.replace(",", "")
            }
            return str
        }

    /**
     * Disabling editing hides the button bar and focus but leaves disabler unchanged. Enabling it
     * hides disabler, and the !! throws if the layout had no disabler view.
     */
    fun setEditable1(x: Boolean) {
        isEditable = x
        if (!isEditable) {
            editText.isFocusable = false
            lytBtn.visibility = View.GONE
        } else {
            editText.isClickable = true
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            disabler!!.visibility = View.GONE
            lytBtn.visibility = View.VISIBLE
        }
    }

    /**
     * While disabled, the key listener and input type are removed. The original input type is
     * saved only if it is not already TYPE_NULL, so disabling twice keeps the real type.
     */
    fun setEnable(x: Boolean) {
        editText.isEnabled = x
        if (!x) {
            if (editText.inputType != InputType.TYPE_NULL) enabledInputType = editText.inputType
            editText.keyListener = null
            editText.inputType = InputType.TYPE_NULL
            editText.isFocusable = false
            clearBtn.visibility = View.GONE
            lytBtn.visibility = View.GONE
        } else {
            // A key listener is borrowed from a new plain EditText, because the original was
            // discarded when the field was disabled. The clear button is left hidden until the
            // watcher shows it.
            editText.keyListener = EditText(getContext()).keyListener
            if (enabledInputType != InputType.TYPE_NULL) editText.inputType = enabledInputType
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            lytBtn.visibility = View.VISIBLE
        }
    }

    /**
     * The flag is stored even when no calculator exists yet, because the watcher reads it on later
     * changes.
     */
    fun setHideCalculator(x: Boolean) {
        isHideCalc = x
        if (calBtn == null)
            return

        if (x) {
            calBtn?.visibility = View.GONE
        } else {
            calBtn?.visibility = View.VISIBLE
        }
    }

    var hintDesc: String
        get() = hintDescText
        /**
         * The JvmName keeps the property setter from clashing with the setHintDesc function on the
         * JVM.
         */
        @JvmName("assignHintDesc") set(value) = setHintDesc(value)

    /**
     * Both the hint and the label are rendered as HTML. setBgColor is re-applied, which also
     * resets the EditText background to defBg.
     */
    fun setHintDesc(value: String) {
        hintDescText = value
        editText.hint = Html.fromHtml(value)
        txtDesc.text = Html.fromHtml(value)
        setBgColor(bg_color)
        invalidate()
    }
    /**
     * The label animation is started first, then the text is set directly.
     */
    fun setHintDescByAnim(value: String) {
        AnimationHelper.changeTextWithAnimation(txtDesc, value)
        setHintDesc(value)
    }
    fun setHintDescFormatted(value: Int, format: Boolean = false) {
        // The Boolean is passed as the single format argument of the string resource.
        val descText = context.getString(value, format)
        setHintDesc(descText)
    }
    // Shows the given string resource as an error message.
    fun setHintDescRes(value: Int) {
        val descText = context.getString(value)
        showErrorOnUi(descText)
    }

    /**
     * The work is posted with runOnUiThread, so this can be called from a background thread. It
     * also moves focus to the field.
     */
    fun showErrorOnUi(text: String) {
        (context as Activity).runOnUiThread {
            txtError.text = text
            txtError.visibility = View.VISIBLE
            txtError.setTextColor(Color.RED)
            val scaleAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left)
            txtError.startAnimation(scaleAnimation)
            editText.requestFocus()
            txtError.setBackgroundColor(bg_color)
        }
    }

    /**
     * The error view becomes GONE at once; its text is emptied later, when the slide-out animation
     * ends.
     */
    fun hideErrorOnUi() {
        (context as Activity).runOnUiThread {
            val scaleAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_left)
            txtError.startAnimation(scaleAnimation)
            txtError.visibility = View.GONE
            scaleAnimation.setAnimationListener(ClearErrorOnAnimationEnd(this))
        }

    }

    /**
     * The "disable" tag keeps the watcher from showing the clear button again on later text
     * changes.
     */
    fun hideClearBtn() {
        clearBtn.visibility = View.GONE
        clearBtn.tag = "disable"
    }

    /**
     * This replaces every existing input filter with a single length filter.
     */
    fun setMaxLenght(value: Int) {
        max_lenght = value
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(value))
    }

    /**
     * Only stores the value; unlike setMaxLine, it does not touch the EditText.
     */
    var max_line: Int
        get() = maxLine
        set(value) {
            maxLine = value
        }

    /**
     * Above 1, multi-line mode is forced. At 1 or below, the constructor's singleLine flag
     * decides. EditText.maxLines itself is not changed here.
     */
    fun setMaxLine(value: Int) {
        maxLine = value
        if (value > 1) {
            editText.setSingleLine(false)
        } else
            editText.setSingleLine(singleLine)
    }


    /**
     * textMode and decimalMode both use Constants.textInputType, while integerMode uses the phone
     * keyboard. Any other code, such as defaultInputType, leaves the EditText's type unchanged.
     * Every call re-attaches the single shared watcher.
     */
    fun setInputType1(value: Int) {
        inputType = value
        if (value == textMode) {
            editText.setInputType(Constants.textInputType)
        } else if (value == decimalMode) {
            editText.setInputType(Constants.textInputType)
            setupNumberInput()
            inputType = decimalMode
        } else if (value == integerMode) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE)
        }
        attachTextWatcher()
    }

    /**
     * In decimal mode the parsed number is shown formatted, and a value of 0.0 is shown as empty.
     * Other text is treated as HTML with line breaks turned into <br>. Either way, the watchers
     * fire.
     */
    fun setText(s1: String) {
        if (s1.isEmpty()) {
            editText.setText("")
        } else {
            if (inputType == decimalMode) {
                editText.setText(PriceFormatter.formatNumber(AppUtils.parseDoubleSafe(s1)))
                if (AppUtils.parseDouble(s1) == 0.0) editText.setText("")
            } else {
                editText.setText(Html.fromHtml(s1.replace("\n", "<br>")))
            }
        }
    }

    fun setText(s: Double) {
        // The value goes through the string path, so 12.5 becomes "12.5" and is formatted in
        // decimal mode.
        setText("" + s)
    }

    /**
     * Removing before adding keeps the shared listener registered once, however often
     * setInputType1 runs.
     */
    fun attachTextWatcher() {
        if (listner == null) {
            listner = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable) {
                    // Any edit counts as a data change for the hosting ActivityRoot.
                    if (mContext is ActivityRoot)
                        (mContext as ActivityRoot).isImageCropped = true

                    dataChange = true
                    var viewValue = editText.text.toString()
                    if (!txtError_use_as_desc && txtError.visibility == View.VISIBLE) {
                        hideErrorOnUi()
                    }
                    // The watcher removes itself while it rewrites the text, so its own setText
                    // calls do not re-enter it. Commas are stripped before reformatting; for
                    // example, "1,2345" is reformatted from "12345". The cursor is then moved to
                    // the end.
                    if (inputType == decimalMode) {
                        if (viewValue != "") {
                            editText.removeTextChangedListener(this)
                            if (viewValue.contains(".")) {
                                editText.setText("0.")
                            }
                            if (viewValue.contains("0") && !viewValue.contains("0.")) {
                                editText.setText("")
                            }
                            viewValue = viewValue.replace(",", "")
                            if (viewValue != "") {
                                editText.setText(AppUtils.formatNumberWithSeparators(viewValue))
                            }
                            editText.setSelection(
                                editText.text.toString().length
                            )
                            editText.addTextChangedListener(this)
                        }
                    }
                    val descVisibility = txtDesc.visibility
                    // The emptiness check uses viewValue, the comma-free text before reformatting.
                    if (viewValue.isEmpty()) {
                        if (descVisibility == View.VISIBLE) {
                            clearBtn.visibility = View.GONE
                            val scaleAnimation: Animation =
                                AnimationUtils.loadAnimation(mContext, R.anim.fade_out)
                            if (!noTextAnimation) {
                                txtDesc.startAnimation(scaleAnimation)
                            }
                            txtDesc.visibility = View.GONE
                        }
                        // With empty text, the calculator reappears only if the field is editable,
                        // the calculator is not hidden, and it exists.
                        if (isEditable && !isHideCalc && calBtn != null) {
                            if (calBtn!!.visibility == View.GONE) {
                                val scaleAnimation: Animation =
                                    AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left)
                                if (!noTextAnimation) {
                                    calBtn!!.startAnimation(scaleAnimation)
                                }
                                calBtn!!.visibility = View.VISIBLE
                            }
                        }

                    } else {
                        if (isEditable && isHideCalc && calBtn != null) {
                            if (calBtn!!.visibility == View.VISIBLE) {
                                val scaleAnimation: Animation =
                                    AnimationUtils.loadAnimation(mContext, R.anim.slide_out_left)
                                if (!noTextAnimation) {
                                    calBtn!!.startAnimation(scaleAnimation)
                                }
                                calBtn!!.visibility = View.GONE
                            }
                        }
                        // The label reappears on the first character typed. The clear button
                        // follows only for an editable, enabled field, and only if it is not
                        // tagged "disable".
                        if (descVisibility == View.GONE) {
                            txtDesc.visibility = View.VISIBLE
                            if (!isEditable) return
                            if (!editText.isEnabled) return
                            val scaleAnimation: Animation =
                                AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left)
                            if (!noTextAnimation) {
                                clearBtn.startAnimation(scaleAnimation)
                            }
                            val btndisable = clearBtn.tag


                            if (btndisable != null && btndisable == "disable") {
                                clearBtn.visibility = View.GONE
                            } else {
                                clearBtn.visibility = View.VISIBLE
                            }
                            val scaleAnimation2: Animation =
                                AnimationUtils.loadAnimation(mContext, R.anim.drop_down)
                            if (!noTextAnimation) {
                                txtDesc.startAnimation(scaleAnimation2)
                            }
                        }
                    }
                }
            }
        }

        editText.removeTextChangedListener(listner)
        editText.addTextChangedListener(listner)
    }

    /**
     * The flag takes effect because the watchers run during the setText call; it is reset right
     * after.
     */
    fun setTextNoAnimation(s: String) {
        noTextAnimation = true
        setText(s)
        noTextAnimation = false
    }

    /**
     * The length limit is always reset to the decimal resource. Each call builds a new calculator
     * button, and tapping it opens a CalcDialog on this EditText.
     */
    fun setupNumberInput() {
        editText.inputType = Constants.textInputType
        max_lenght = mContext.resources.getInteger(R.integer.decimal_max_length)
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(max_lenght))
        calBtn = createBtn(R.string.font_awesom_code_calculator) { CalcDialog(editText, mContext).show() }
    }

    /**
     * The color is applied to this view, the label and the error line. The EditText gets defBg,
     * which replaces any focus border until focus changes again.
     */
    fun setBgColor(color: Int) {
        bg_color = color
        setBackgroundColor(color)
        txtDesc.setBackgroundColor(color)
        txtError.setBackgroundColor(color)
        editText.background = defBg
    }

    fun setBgColorRes(colorRes: Int) {
        bg_color = ContextCompat.getColor(getContext(), colorRes)
        setBgColor(bg_color)
    }

    fun setOnChange(work: () -> Unit) = setWorkWatcher(work)

    /**
     * Each call adds another watcher. textWatcher keeps only the latest one, but earlier ones stay
     * attached and run as well.
     */
    fun setWorkWatcher(work: () -> Unit) {
        val watcher = WorkTextWatcher(work)
        textWatcher = watcher
        editText.addTextChangedListener(watcher)
    }


    /**
     * Index 0 is read as the autocompletion flag and index 1 as the background color. A missing
     * color becomes 0. The typed array is recycled after reading.
     */
    fun initAttributes(attrs: AttributeSet) {
        val typedArray = mContext.obtainStyledAttributes(attrs, StyleAttrs.myEditText, 0, 0)
        autoCompletText = typedArray.getBoolean(0, false)
        bg_color = typedArray.getColor(1, 0)
        typedArray.recycle()
    }

    /**
     * The layout params must be RelativeLayout params for the label and the EditText, or the casts
     * throw. The EditText also gets md_padding_1x as its top margin.
     */
    fun updateMargins(marginLeft: Int, marginRight: Int) {
        val paddingPx = AppUtils.getDimensionPx(R.dimen.md_padding_1x).toInt()
        val descParams = txtDesc.layoutParams as RelativeLayout.LayoutParams
        descParams.setMargins(2, 0, 2, 0)

        val errorParams = txtError.layoutParams as ViewGroup.MarginLayoutParams
        errorParams.setMargins(0, 0, 0, 0)

        val editParams = editText.layoutParams as RelativeLayout.LayoutParams
        editParams.setMargins(marginLeft, paddingPx, marginRight, 0)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        /**
         * These are mode codes compared with inputType; defaultInputType 0 marks an alias argument
         * that was not given.
         */
        var defaultInputType = 0
        var textMode = 1
        var decimalMode = 2
        var integerMode = 3

        /** The mode of the amount and count fields: decimal, with the calculator button. */
        fun typeNumber() = decimalMode
        val inputTypeDecimal: Int
            get() = decimalMode
    }


    /**
     * hideErrorOnUi registers this listener to empty the error text when its slide-out animation
     * ends.
     */
    class ClearErrorOnAnimationEnd(private val text: MyEditText) : Animation.AnimationListener {
        override fun onAnimationStart(p0: Animation?) {
        }

        override fun onAnimationEnd(animation: Animation?) {
            text.txtError.text = ""
        }

        override fun onAnimationRepeat(p0: Animation?) {
        }
    }

    /**
     * Runs work after every change, including programmatic setText and the internal decimal
     * reformatting, which does not detach this watcher.
     */
    class WorkTextWatcher(private val work: () -> Unit) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            work.invoke()
        }
    }

}
