/*
 * Builds a labelled form field on top of ButtonBarView: it inflates form_field_view, keeps its
 * input, description label and message line, and lays them over a button strip. The constructor
 * resolves the aliased arguments, colours and length and line limits, then attaches the field to
 * the wrapper, if one is given, taking over that wrapper's solid colour. Text set through
 * setTextContent is read as HTML. The description and the hint alternate: setHintText fades the
 * description out, and setting text fades it back in. The strip can hold a clear button, a
 * spinning wait button or a custom text button, and clearButtons expects showWaitBtn to have run
 * first.
 */
package tools.custom_views

import ir.zallemex.supermarket.R
import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.text.InputFilter
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.TextView
import androidx.core.content.ContextCompat
import tools.AppUtils

class FormFieldView(
    val mContext: Activity,
    val wraper: ViewGroup? = null,
    var mString: String = "",
    var singleLine: Boolean = true,
    var showHintText: Boolean = false,
    var descText: String = "",
    val max_lenght: Int = 5000,
    val max_line: Int = 1,
    bgColor: Int = 0,
    textColorIn: Int = 0,
    // The names callers give the arguments above: title, label and hintText for descText
    // (hintText also shows it as the hint), text for mString, maxLength, maxLines, onClick.
    title: String = "",
    label: String = "",
    hintText: String = "",
    text: String = "",
    maxLength: Int = 0,
    maxLines: Int = 0,
    // The value's text gravity; 0 keeps the layout's.
    gravity: Int = 0,
    onClick: (() -> Unit)? = null,
    var click: (() -> Unit)? = null
) : ButtonBarView(mContext, null) {

    var input: TextView
    private var messageView: TextView
    var txtDesc: TextView
    var clearBtn: View? = null
    lateinit var waitBtn: View
    var textColor = 0

    init {
        // The first non-empty of title, label and hintText wins; for example, title "" and label
        // "Name" give "Name".
        if (descText.isEmpty()) descText = title.ifEmpty { label.ifEmpty { hintText } }
        if (hintText.isNotEmpty()) showHintText = true
        if (mString.isEmpty()) mString = text
        if (click == null) click = onClick
        borderColor = ContextCompat.getColor(mContext, R.color.light_gray_4)
        textColor = if (textColorIn == 0) ContextCompat.getColor(mContext, R.color.gray_monochrome) else textColorIn
        bg_color = if (bgColor == 0) ContextCompat.getColor(mContext, R.color.white) else bgColor

        val view = (mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.form_field_view, null)

        setBackgroundColor(bg_color)

        input = view.findViewById(R.id.input)
        txtDesc = view.findViewById(R.id.txtDesc)
        lytBtn = view.findViewById(R.id.lytBtn)
        messageView = view.findViewById(R.id.messageView)
        input.setHintTextColor(borderColor)
        txtDesc.setTextColor(borderColor)
        txtDesc.setBackgroundColor(bg_color)
        txtDesc.text = Html.fromHtml(descText)
        input.setTextColor(textColor)
        if (gravity != 0) input.gravity = gravity
        txtDesc.visibility = View.VISIBLE
        input.background = defBg
        // A maxLength of 0 falls back to max_lenght, so by default the input accepts at most 5000
        // characters.
        input.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(if (maxLength > 0) maxLength else max_lenght))

        setSingleLine1(singleLine)
        val lines = if (maxLines > 0) maxLines else max_line
        if (lines > 1) {
            // setSingleLine1(false) sets maxLines to 200, so the requested count must be applied
            // after it; for example, maxLines = 3 ends with 3.
            setSingleLine1(false)
            input.maxLines = lines
        }

        setDescText1(descText)
        if (showHintText) setHintText(descText)

        // The click callback gets no view.
        setOnClickListener { invokeClick(click, it) }

        // Returning true from copyText consumes the long press, so it does not also count as a
        // click.
        setOnLongClickListener { copyText(mContext, this, it) }

        if (mString.isNotEmpty()) setTextContent(mString)

        addView(view)

        // Take over the background colour of the parent and attach to it
        wraper?.let {
            if (it.background is ColorDrawable) {
                bg_color = (it.background as ColorDrawable).color
            }
            it.addView(this)
        }

        // This runs last so that a colour adopted from the wrapper also reaches the message line
        // and the description.
        setBgColor(bg_color)
    }

    companion object {
        private fun invokeClick(work: (() -> Unit)?, view: View?) {
            work?.invoke()
        }

        /**
         * Copies the raw input text, not mString, and confirms with a toast.
         */
        private fun copyText(mContext: Activity, self: FormFieldView, l: View): Boolean {
            AppUtils.copyToClipboard(mContext, self.input.text.toString())
            AppUtils.showToastRes(mContext, R.string.copied)
            return true
        }

        private fun onWaitClicked(v: View) {}

        /**
         * The order matters here: the text is emptied first, which re-shows the description, then
         * the caller's work runs, then the hint, if enabled, hides the description again.
         */
        private fun onClearClicked(self: FormFieldView, work: () -> Unit, v: View?) {
            self.setTextContent("")
            work()
            if (self.showHintText) self.setHintText(self.descText)
        }

        /**
         * The message keeps textColor as it was when this runs, so a later setBgColor does not
         * recolour it until the next call.
         */
        private fun showHtmlOnUi(self: FormFieldView, text: String) {
            self.messageView.setBackgroundColor(self.bg_color)
            self.messageView.text = Html.fromHtml(text)
            self.messageView.visibility = View.VISIBLE
            self.messageView.setTextColor(self.textColor)

            val inAnimation = AnimationUtils.loadAnimation(self.mContext, R.anim.fade_in_long)
            self.messageView.startAnimation(inAnimation)
        }
    }

    /**
     * Returns the input text; a field holding exactly the text "null" reads as empty.
     */
    fun getString(): String = string

    val string: String
        /**
         * The JVM name avoids a clash between this getter and the getString() function above.
         */
        @JvmName("stringValue") get() {
            var str = input.text.toString()
            if (str == "null") str = ""
            return str
        }

    // The clear button is shown only for non-empty text not drawn in the border colour
    fun updateClearBtn() {
        clearBtn?.apply {
            if (input.currentTextColor == borderColor) {
                visibility = View.GONE
                return@apply
            }
            visibility = if (string.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }

    /** A text button (a string resource) on the field's button strip, found by the id txtUpgrade. */
    fun create(textId: Int, listener: (View) -> Unit): View =
        createBtn(textId, listener = View.OnClickListener(listener)).apply { id = R.id.txtUpgrade }

    fun showClearButton(work: () -> Unit) {
        // The button is created here, but its visibility follows the current text.
        clearBtn = createBtn(R.string.clear) { v -> onClearClicked(this, work, v) }
        updateClearBtn()
    }

    fun clearButtons() {
        val outAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_out)
        // showWaitBtn must have run first, because waitBtn is lateinit and reading it earlier
        // throws.
        waitBtn.startAnimation(outAnimation)
        waitBtn.visibility = View.GONE
        lytBtn.removeAllViews()
    }

    fun showHtml(text: String) {
        // Goes through the UI thread, so it can be called from a background thread.
        activity.runOnUiThread { showHtmlOnUi(this, text) }
    }

    fun setTextSpanned(spanned: Spanned?) {
        // Spans are dropped by toString(). A null argument becomes the text "null", which string
        // then reports as "".
        setTextContent(spanned.toString())
    }

    fun setBgColor(bgColor: Int) {
        bg_color = bgColor
        setBackgroundColor(bgColor)
        messageView.setBackgroundColor(bgColor)
        input.background = defBg
        txtDesc.setBackgroundColor(bgColor)

        // A colour of 0 skips the check and keeps the current text colour. A light colour switches
        // the input text to gray_32 and keeps that colour for later setTextContent calls.
        if (bgColor != 0) {
            if (AppUtils.isLightColor(bgColor)) {
                textColor = ContextCompat.getColor(mContext, R.color.gray_32)
                input.setTextColor(textColor)
            }
        }
        invalidate()
    }

    fun setDescText1(txtDesc: String) {
        this.descText = txtDesc
        this.txtDesc.text = Html.fromHtml(txtDesc)
    }

    fun setDescText(id: Int) {
        setDescText1(mContext.getString(id))
    }

    fun setHintText(s: String) {
        // The description is hidden here because the hint now shows the same wording inside the
        // empty input.
        input.hint = s
        val outAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_out)
        txtDesc.visibility = View.GONE
        txtDesc.startAnimation(outAnimation)
    }

    fun setSingleLine1(singleLine: Boolean) {
        this.singleLine = singleLine
        input.isSingleLine = singleLine
        // Multi-line mode caps the input at 200 lines unless the caller sets a different limit
        // afterwards.
        if (!this.singleLine) input.maxLines = 200
    }

    fun setTextAsHtml(text: String) {
        input.text = Html.fromHtml(text)
    }

    var textContent: String
        get() = string
        /**
         * The JVM name avoids a clash between this setter and the setTextContent function below.
         */
        @JvmName("assignTextContent") set(value) = setTextContent(value)

    fun setText(s: String) = setTextContent(s)

    fun setTextContent(s: String) {
        // Resets any colour change made since, so updateClearBtn judges the text by textColor.
        input.setTextColor(textColor)
        mString = s
        // HTML parsing drops plain newlines, so "a\nb" becomes "a<br>b" to keep the line break.
        val html = s.replace("\n", "<br>")
        input.text = Html.fromHtml(html)
        // The description comes back only when setHintText has hidden it and there is a
        // description to show.
        if (descText.isNotEmpty() && txtDesc.visibility == View.GONE) {
            txtDesc.visibility = View.VISIBLE
            val inAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in)
            txtDesc.startAnimation(inAnimation)
        }
        updateClearBtn()
    }

    // Disabled, endlessly spinning button signalling work in progress
    fun showWaitBtn() {
        waitBtn = createBtn(R.string.wait_caption) { v -> onWaitClicked(v) }
        waitBtn.visibility = View.VISIBLE
        // It turns 359 degrees about its own centre, one turn every 500 ms, with no end;
        // onWaitClicked does nothing and the button is disabled.
        val rotate = RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 500
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        }
        waitBtn.isEnabled = false
        waitBtn.startAnimation(rotate)
    }
}
