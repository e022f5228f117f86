/*
 * Builds a stepper widget: a TextSwitcher showing a number between minus and plus buttons, with an
 * optional extra label, all inflated from number_picker_view and added to this ButtonBarView. The
 * value is kept only as the switcher's visible text. Each button click reads that text back
 * through getDouble, checks the bounds, writes the stepped and formatted text, then calls the
 * matching callback. The setNumber and setValue methods write the text directly, with no bounds
 * check and no callback.
 */
package tools.custom_views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextSwitcher
import android.widget.TextView

import androidx.core.content.ContextCompat

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.StyleAttrs

import tools.AppUtils
import tools.PriceFormatter

class MyNumberPicker : ButtonBarView {
    val mContext: Context
    val wrapLayout: ViewGroup?
    var negativAllowed = false
    var step = 1.0
    var selectable = true
    var mText = ""
    var textColor = 0
    val text_color: Int

    private var maxValue = 0.0
    private var minValue = 0.0

    /**
     * Both callbacks run after the new text is set, so they receive the updated value: at 2 with
     * step 1, a plus click passes 3.0.
     */
    private var upWork: ((Double) -> Unit)? = null
    private var downWork: ((Double) -> Unit)? = null

    private lateinit var valueSwitcher: TextSwitcher
    private lateinit var plusButton: TextView
    private lateinit var minusButton: TextView
    private lateinit var extraText: TextView

    constructor(
        mContext: Context,
        wrapLayout: ViewGroup? = null,
        attrSet: AttributeSet? = null,
        negativeAllowed: Boolean = false,
        step: Double = 1.0,
        selectable: Boolean = true,
        mText: String = "",
        bgColor: Int = 0,
        fallbackColor: Int = 0,
        upWork: ((Double) -> Unit)? = null,
        downWork: ((Double) -> Unit)? = null
    ) : super(mContext, attrSet) {
        this.mContext = mContext
        this.wrapLayout = wrapLayout
        this.mText = mText
        this.negativAllowed = negativeAllowed
        this.selectable = selectable
        this.step = step
        this.upWork = upWork
        this.downWork = downWork

        // Index 0 of the styled attributes is selectable and index 1 is the text colour, so an XML
        // value overrides the selectable argument. recycle returns the TypedArray once both are
        // read.
        val styleAttr = mContext.obtainStyledAttributes(attrs, StyleAttrs.numberPicker)
        this.selectable = styleAttr.getBoolean(0, this.selectable)
        this.textColor = styleAttr.getColor(1, ContextCompat.getColor(mContext, R.color.colorPrimaryLight))
        styleAttr.recycle()

        // A fallbackColor of 0 selects the secondary theme colour instead.
        this.text_color =
            if (fallbackColor == 0) ContextCompat.getColor(mContext, R.color.colorSecondaryLight) else fallbackColor
        this.bg_color = bgColor

        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent and attached to this view only at the end of the constructor.
        val v1 = inflater.inflate(R.layout.number_picker_view, null)

        valueSwitcher = v1.findViewById(R.id.text)
        plusButton = v1.findViewById(R.id.plus)
        minusButton = v1.findViewById(R.id.minus)
        extraText = v1.findViewById(R.id.extra_text)


        extraText.visibility = View.GONE

        // Must run after the switcher is looked up, since it colours both of its children.
        setTextColor1(textColor)

        valueSwitcher.setInAnimation(mContext, R.anim.slide_up_in)
        valueSwitcher.setOutAnimation(mContext, R.anim.slide_down_out)
        plusButton.setOnClickListener {
            // an upper bound of 0 means no limit
            if ((maxValue > 0) && ((getDouble() + this.step) > maxValue)) return@setOnClickListener
            showNextAnimation()
            valueSwitcher.setText(PriceFormatter.formatNumber(getDouble() + this.step))
            this.upWork?.invoke(getDouble())
        }
        minusButton.setOnClickListener {
            // This reads the negativAllowed field, so a later change to it takes effect.
            // Without negatives, any value below 1 blocks a decrement, so step 1 stops at 0.
            if ((!this.negativAllowed) && getDouble() < 1) return@setOnClickListener
            // a lower bound of 0 means no limit
            if ((minValue != 0.0) && ((getDouble() - this.step) < minValue)) return@setOnClickListener
            showPreviousAnimation()
            valueSwitcher.setText(PriceFormatter.formatNumber(getDouble() - this.step))
            this.downWork?.invoke(getDouble())
        }
        // Applies the selectable value after the styled attribute may have overridden it.
        setSelectable1(this.selectable)

        valueSwitcher.setBackgroundColor(bg_color)
        setBackgroundColor(bg_color)
        addView(v1)
    }

    /**
     * Parses whichever of the two switcher children is showing, so the value always matches the
     * visible text.
     */
    fun getDouble(): Double {
        return AppUtils.parseDouble((valueSwitcher.currentView as TextView).text.toString())
    }
    fun getInt(): Int {
        return AppUtils.parseIntSafe(AppUtils.normalizeNumericString((valueSwitcher.currentView as TextView).text.toString()))
    }

    /**
     * Sets the animations only; they play on the next setText.
     */
    fun showPreviousAnimation() {
        valueSwitcher.setInAnimation(mContext, R.anim.slide_down_in)
        valueSwitcher.setOutAnimation(mContext, R.anim.slide_up_out)
    }

    fun showNextAnimation() {
        valueSwitcher.setInAnimation(mContext, R.anim.slide_up_in)
        valueSwitcher.setOutAnimation(mContext, R.anim.slide_down_out)
    }

    fun setRange(minValue: Double, maxValue: Double) {

        this.maxValue = maxValue
        this.minValue = minValue
    }

    fun setDownWork1(downWork: ((Double) -> Unit)) {
        this.downWork = downWork
    }

    fun setExtra(extraText: String) {
        this.extraText.text = extraText
        this.extraText.visibility = View.VISIBLE
    }

    /**
     * The direction follows the comparison with the current value: showing 5 and setting 3 slides
     * down; an equal value slides up.
     */
    fun setNumber(value: Int) {
        if (getInt() > value) {
            showPreviousAnimation()
        } else {
            showNextAnimation()
        }
        valueSwitcher.setText(PriceFormatter.formatNumber(value))
    }

    fun setSelectable1(selectable: Boolean) {
        this.selectable = selectable
        if (selectable) {
            plusButton.visibility = View.VISIBLE
            minusButton.visibility = View.VISIBLE
        } else {
            plusButton.visibility = View.GONE
            minusButton.visibility = View.GONE
        }
    }

    fun setStep1(w: Double) {
        this.step = w
    }

    /**
     * Colours both children the TextSwitcher alternates between, so the colour stays the same
     * after every switch.
     */
    fun setTextColor1(textColor: Int) {
        val txtView = valueSwitcher.getChildAt(0) as TextView
        txtView.setTextColor(textColor)
        val txtView1 = valueSwitcher.getChildAt(1) as TextView
        txtView1.setTextColor(textColor)
    }

    fun setUpWork1(upWork: ((Double) -> Unit)) {
        this.upWork = upWork
    }

    /**
     * Writes the string as given, without PriceFormatter formatting.
     */
    fun setValue(value: String) {
        valueSwitcher.setText(value)
    }

    /**
     * Constructor for XML inflation; every other option keeps its default.
     */
    constructor(context: Context?, attrSet: AttributeSet?) : this(
        context as Context,
        attrSet = attrSet
    )

    /**
     * Uses Float's plain string form, so 2.5f shows as "2.5".
     */
    fun setValue(value: Float) {
        valueSwitcher.setText("" + value)
    }

    fun setNumber(value: Double) {
        if (getDouble() > value) {
            showPreviousAnimation()
        } else {
            showNextAnimation()
        }
        valueSwitcher.setText(PriceFormatter.formatNumber(value))
    }
}
