/*
 * A card-styled button view that builds its content from btn_layout and can swap its caption for
 * an error message and back. Construction resolves the argument aliases, picks colours, text sizes
 * and padding by style type, fills in the caption and the optional icon, and, when a wrapLayout is
 * given, adds itself there with the requested margins. setError and restoreNormal switch the
 * caption and animate the card background between states, sharing the errorActive flag, mString
 * and txtIconId. A click while errorActive is set restores the normal look before the click
 * callback runs.
 */
package tools.custom_views

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.Html
import android.text.Spanned
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.card.MaterialCardView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils

class MyBtn(
    val mContext: Activity,
    val wrapLayout: ViewGroup? = null,
    var type: Int = 0,
    var mString: String = "",
    var txtIconId: Int = 0,
    private var singleLine: Boolean = true,
    val max_line: Int = 1,
    val marginTop: Float = 0f,
    val marginBottom: Float = 0f,
    val custom_bg_color: Int = 0,
    val text_view_color: Int = 0,
    val attributeSet: AttributeSet? = null,
    // The names callers give the arguments above: text and title for mString, icon for
    // txtIconId, style for type, onClick for click; height is the button's minimum height;
    // marginSide is its start and end margin.
    text: String = "",
    title: String = "",
    icon: Int = 0,
    style: Int = 0,
    height: Float = 0f,
    marginSide: Float = 0f,
    onClick: (() -> Any)? = null,
    var click: (() -> Any)? = null
) : ButtonBarView(mContext, attributeSet) {

    /**
     * Constructor for inflation from XML; the context must be an Activity or the cast throws, and
     * every other argument takes its default.
     */
    constructor(context: Context?, attributeSet: AttributeSet?) : this(context as Activity, null, attributeSet = attributeSet)

    /**
     * Colour applied to the title and icon; init picks it by style, and setText applies it again.
     */
    var text_color = 0
    lateinit var textViewTitle: TextView
    lateinit var textViewIcon: TextView
    lateinit var card: MaterialCardView
    private lateinit var spinner: SpinKitView
    /**
     * Card background for the normal state, which restoreNormal animates back to.
     */
    var bgColor = 0
    /**
     * Set by setError and setErrorActive and cleared by restoreNormal; the click listener reads
     * it.
     */
    private var errorActive = false


    init {
        // An explicit mString wins; otherwise text is used, and title only when text is empty too.
        if (mString.isEmpty()) mString = text.ifEmpty { title }
        if (icon != 0) txtIconId = icon
        if (style != 0) type = style
        // An explicit click wins over onClick, so onClick is only a fallback.
        if (click == null) click = onClick
        borderColor = ContextCompat.getColor(mContext, R.color.border)
        // A custom_bg_color of 0 means no custom colour, so a fully transparent black cannot be
        // chosen this way.
        bgColor = if (custom_bg_color == 0) ContextCompat.getColor(mContext, R.color.buttonWhiteBg) else custom_bg_color

        val mInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent; the view is attached to this button later by addView.
        val view = mInflater.inflate(R.layout.btn_layout, null)

        card = view.findViewById(R.id.btnCard) as MaterialCardView
        spinner = view.findViewById(R.id.spinner) as SpinKitView
        textViewTitle = view.findViewById(R.id.textViewTitle) as TextView
        textViewIcon = view.findViewById(R.id.textViewIcon) as TextView

        // Each style type sets its own text colour, background, stroke and sizes; any value that
        // matches no branch gets only the btn_border text colour.
        if (type == typeOutlined) {
            card.setCardBackgroundColor(ContextCompat.getColor(this.context, R.color.buttonWhiteBg))
            text_color = borderColor
            card.strokeColor = borderColor
            card.strokeWidth = 4
            card.cardElevation = 0f
        } else if (type == typeFilled) {
            text_color =
                if (text_view_color == 0) ContextCompat.getColor(mContext, R.color.buttonWhite) else text_view_color
            card.setCardBackgroundColor(ContextCompat.getColor(this.context, R.color.buttonWhiteBg))
            card.strokeColor = borderColor
            card.strokeWidth = 4
            card.cardElevation = 0f
            // The btn_click background is applied only on API 23 and above, so older devices keep
            // just the card colour set above.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                card.setBackgroundResource(R.drawable.btn_click)
            }
        } else if (type == typeLabel) {
            text_color = ContextCompat.getColor(mContext, R.color.buttonTextPrimary)
            card.setCardBackgroundColor(ContextCompat.getColor(this.context, R.color.bg))
            textViewTitle.textSize = AppUtils.getDimensionDp(R.dimen.btn_textSize).toFloat()
            textViewIcon.textSize = AppUtils.getDimensionDp(R.dimen.btn_iconSize).toFloat()
            textViewTitle.tag = "l"
            card.cardElevation = 0f
            card.radius = AppUtils.getDimensionPx(R.dimen.radius).toFloat()
            card.minimumHeight = AppUtils.getDimensionPx(R.dimen.btn_height).toInt()
            val layCenter = view.findViewById(R.id.layCenter) as LinearLayout
            val px = AppUtils.getDimensionPx(R.dimen.small).toInt()
            layCenter.setPadding(px, 0, px, 0)
        } else if (type == typeBordered) {
            // A nonzero text_view_color replaces the btn_border default; typeTinted below uses the
            // same rule.
            text_color = if (text_view_color == 0) ContextCompat.getColor(mContext, R.color.btn_border) else text_view_color
            // Bordered buttons replace borderColor with their text colour, so setError animates
            // from this colour to the error colour.
            borderColor = text_color
            card.setCardBackgroundColor(Color.TRANSPARENT)
            textViewTitle.textSize = AppUtils.getDimensionDp(R.dimen.btn_textSize).toFloat()
            textViewIcon.textSize = AppUtils.getDimensionDp(R.dimen.btn_iconSize).toFloat()
            textViewTitle.tag = "l"
            card.cardElevation = 0f
            val layCenter = view.findViewById(R.id.layCenter) as LinearLayout
            val px = AppUtils.getDimensionPx(R.dimen.small).toInt()
            layCenter.setPadding(px, 0, px, 0)
            card.strokeColor = text_color
            card.strokeWidth = 4
        } else if (type == typeTinted) {
            Log.i("ewfwefwefwe", "color = $text_view_color")

            text_color = if (text_view_color == 0) ContextCompat.getColor(mContext, R.color.btn_border) else text_view_color
            card.setCardBackgroundColor(Color.TRANSPARENT)
            textViewTitle.textSize = AppUtils.getDimensionDp(R.dimen.btn_textSize).toFloat()
            textViewIcon.textSize = AppUtils.getDimensionDp(R.dimen.btn_iconSize).toFloat()
            textViewTitle.tag = "l"
            card.cardElevation = 0f
            val layCenter = view.findViewById(R.id.layCenter) as LinearLayout
            val px = AppUtils.getDimensionPx(R.dimen.small).toInt()
            layCenter.setPadding(px, 0, px, 0)
        } else {
            text_color = ContextCompat.getColor(mContext, R.color.btn_border)
        }

        textViewTitle.setTextColor(text_color)
        textViewIcon.setTextColor(text_color)

        // A max_line above 1 overrides singleLine: singleLine = true with max_line = 3 still
        // allows up to three lines.
        textViewTitle.isSingleLine = this.singleLine
        if (this.max_line > 1) {
            textViewTitle.isSingleLine = false
        }

        textViewTitle.maxLines = max_line


        initClickListener()
        // The icon shows only for a positive string resource id; otherwise it is GONE and takes no
        // space.
        if (txtIconId > 0) {
            textViewIcon.text = this.context.getString(this.txtIconId)
            textViewIcon.visibility = View.VISIBLE
        } else {
            textViewIcon.visibility = View.GONE
        }

        if (mString.isNotEmpty()) {
            // Newlines become <br> because HTML rendering collapses them: "Pay\nnow" shows on two
            // lines.
            this.textViewTitle.text = Html.fromHtml(this@MyBtn.mString.replace("\n", "<br>"))
        }

        // The card's minimum height changes only for a positive height; otherwise the style's
        // value stays.
        if (height > 0f) card.minimumHeight = height.toInt()
        addView(view)
        // Parameters are set before wrapLayout.addView, so the margins below change the same
        // LinearLayout.LayoutParams the button already holds.
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        if (wrapLayout != null) {
            wrapLayout.addView(this)
            if (this.marginBottom > 0f) {
                (this.layoutParams as LinearLayout.LayoutParams).bottomMargin = this.marginBottom.toInt()
            }
            if (this.marginTop > 0f) {
                (this.layoutParams as LinearLayout.LayoutParams).topMargin = this.marginTop.toInt()
            }
            if (marginSide > 0f) {
                (this.layoutParams as LinearLayout.LayoutParams).marginStart = marginSide.toInt()
                (this.layoutParams as LinearLayout.LayoutParams).marginEnd = marginSide.toInt()
            }
        }
    }

    /**
     * The background fades from the error colour back to bgColor over 200 ms while the title
     * shakes.
     */
    fun restoreNormal() {
        // The caption and icon are rebuilt from mString and txtIconId, which setError leaves
        // untouched, so the text from before the error comes back.
        errorActive = false
        val anim = AnimationUtils.loadAnimation(this.mContext, R.anim.shake)
        this.textViewTitle.text = Html.fromHtml(this@MyBtn.mString.replace("\n", "<br>"))
        if (txtIconId > 0) this.textViewIcon.text = this.context.getString(this.txtIconId)
        this.textViewTitle.startAnimation(anim)
        val color_start = ContextCompat.getColor(this.context, R.color.error)
        // With animations off, the background jumps straight to bgColor.
        if (SupermarketApp.getRunAnimations()) {

            val colorAnim = ValueAnimator.ofObject(
                ArgbEvaluator(), color_start,
                this.bgColor
            )
            colorAnim.duration = 200
            colorAnim.addUpdateListener(
                object : ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(animator: ValueAnimator) {
                        card.setCardBackgroundColor(animator.animatedValue as Int)
                    }
                })
            colorAnim.start()
        } else {
            card.setCardBackgroundColor(this.bgColor)
        }
    }

    /**
     * Replaces any earlier click listener on this view; init calls it once.
     */
    fun initClickListener() {
        val getThis = this
        this.setOnClickListener {
            if (errorActive)
                // Restoring does not consume the click: the callback still runs on the same tap.
                getThis.restoreNormal()

            if (this@MyBtn.click != null)
                this@MyBtn.click!!.invoke()
        }
    }

    /**
     * Changes only the flag; the caption and colours stay as they are.
     */
    fun setErrorActive(active: Boolean) {
        this.errorActive = active
    }

    fun setSingleLine(singleLine: Boolean) {
        this.singleLine = singleLine
        // Applies the same rule as init: single line only when requested and max_line is 1 or
        // less.
        textViewTitle.isSingleLine = singleLine && max_line <= 1
        textViewTitle.maxLines = max_line
    }

    /**
     * Storing mString here means a later restoreNormal shows this text, not the one given at
     * construction.
     */
    fun setText(text: String) {
        // The colour is applied again here, so the title shows text_color once more after this
        // call.
        textViewTitle.setTextColor(text_color)
        this.mString = text
        this.textViewTitle.text = Html.fromHtml((this@MyBtn.mString.replace("\n", "<br>")))
    }

    /**
     * Spans are lost through toString, and a null argument becomes the literal text "null".
     */
    fun setText(text: Spanned?) {
        this.setText(text.toString())
    }

    /**
     * Shows errorString as plain text with the icon cleared, and animates the card background from
     * borderColor to the error colour over 400 ms; for bordered buttons that start colour is
     * text_color.
     */
    fun setError(errorString: String) {
        this.errorActive = true
        // The new caption does not go through the HTML step, so markup in errorString shows as
        // typed.
        this.textViewTitle.setText("")
        this.textViewIcon.setText("")
        val anim = AnimationUtils.loadAnimation(this.mContext, R.anim.shake)
        this.textViewTitle.text = errorString
        this.textViewTitle.startAnimation(anim)
        val color_start = ContextCompat.getColor(this.context, R.color.error)
        if (SupermarketApp.getRunAnimations()) {
            val colorAnim = ValueAnimator.ofObject(
                ArgbEvaluator(), this.borderColor,
                color_start
            )
            colorAnim.duration = 400
            colorAnim.addUpdateListener(
                object : ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(animator: ValueAnimator) {
                        card.setCardBackgroundColor(animator.animatedValue as Int)
                    }
                })
            colorAnim.start()
        } else {
            card.setCardBackgroundColor(color_start)
        }
    }

    @Suppress("unused")
    fun setError(stringId: Int) {
        val errorString = this.context.getString(stringId)
        this.setError(errorString)
    }

    companion object {
        // Button style types passed as the constructor's type
        const val typeDefault = 0
        const val typeFilled = 1
        const val typeOutlined = 2
        const val typeLabel = 3
        const val typeBordered = 4
        /**
         * Another name for typeBordered with the same value, 4, so either selects the bordered
         * branch in init.
         */
        const val borderType = typeBordered
        const val typeTinted = 5

        /**
         * This getter and the ones below return the matching constant unchanged.
         */
        fun defaultType(): Int {
            return typeDefault
        }

        fun getTypeLabel(): Int {
            return typeLabel
        }

        fun getTypeBordered(): Int {
            return typeBordered
        }

        fun getTypeOutlined(): Int {
            return typeOutlined
        }

        fun getTypeTinted(): Int {
            return typeTinted
        }
    }
}
