/*
 * Shows a wrapping row of item views in a FlexboxLayout, with a description label above it, an
 * optional clear button, an error line below, and a gray hint text that fills the row while it has
 * no items. Either constructor fills the colors and texts, from defaults or from XML attributes,
 * before inflateViews builds the layout, because inflateViews reads descText, hintText, bg_color
 * and borderColor. Items enter through addFlexItem and leave through removeItem, resetFlex or the
 * clear button, which put the hint back once the row is empty. addFlexItem, removeItem and
 * resetFlex also set the inherited dataChange flag, and flexBoxItems always leaves the hint view
 * out.
 */
package tools.custom_views

import android.app.Activity
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.StyleAttrs
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils
import tools.activity.ActivityRoot
import tools.custom_views.flexbox.FlexboxLayout

class MyFlexView : ButtonBarView {

    lateinit var flex: FlexboxLayout
    lateinit var txtDesc: TextView
    lateinit var clearBtn: View
    lateinit var txtError: TextView
    lateinit var hintTextView: TextView

    var wrapLayout: ViewGroup? = null

    var hintText: String? = null
    private var hintShown = false

    var clearWork: (() -> Unit)? = null

    private var txtClearVisibility = false

    private var descText: String? = null

    /**
     * Stored from attributes or setters and only exposed through the accessors below.
     */
    private var text: String? = null
    private var textColor = 0
    private var singleLine = false
    private var splitMode = false

    /**
     * Each constructor must run the default or attribute step before inflateViews, since inflating
     * copies these values into the child views.
     */
    constructor(context: Context) : super(context as ActivityRoot, null) {
        activity = context
        setDefaults()
        inflateViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context as ActivityRoot, attrs) {
        activity = context
        readAttributes(attrs, 0)
        inflateViews()
    }

    /**
     * Measures the new button against the screen size, then sets the flex row's left padding to
     * the button's measured width, keeping the other three paddings.
     */
    override fun addButton(title: String, icon: Int, work: View.OnClickListener): View {
        val v: View = super.addButton(title, icon, work)
        val display = activity.getWindowManager().getDefaultDisplay()
        v.measure(display.width, display.height)
        val mw = v.measuredWidth
        flex.setPadding(mw, flex.getPaddingTop(), flex.getPaddingRight(), flex.getPaddingBottom())
        return v
    }

    /**
     * Clears the row and adds a fresh centered hint TextView. It returns early when any non-hint
     * item is present, so a call never wipes real items, and with a null hintText it adds a
     * TextView with no text.
     */
    fun showHint() {
        if (hintShown) return
        if (flexBoxItems.isNotEmpty()) return
        flex.removeAllViews()
        hintTextView = TextView(activity)
        hintTextView.text = hintText
        hintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.text_size_any))
        hintTextView.setTypeface(SupermarketApp.regularFont)
        hintTextView.setTextColor(ContextCompat.getColor(activity, R.color.text_color_gray))
        hintTextView.gravity = Gravity.CENTER
        val mw = AppUtils.getDimensionDp(R.dimen.text_size_any).toInt()
        hintTextView.setPadding(0, 0, mw, 0)
        flex.addView(hintTextView)
        hintTextView.minimumHeight = activity.resources.getDimension(R.dimen.dimen_35dp).toInt()
    }

    fun getDesc_text(): String? {
        return descText
    }

    fun getSplit_mode(): Boolean {
        return splitMode
    }

    fun getText(): String? {
        return text
    }

    fun getText_color(): Int {
        return textColor
    }

    fun getTxtClearVisibility(): Boolean {
        return txtClearVisibility
    }

    /**
     * A sole TextView child is taken to be the hint and removed before the item is added. Only
     * when the label is still hidden, as for the first item, is descText copied into it and shown,
     * and the clear button fades in if txtClearVisibility is set.
     */
    fun addFlexItem(item: View) {
        dataChange = true
        if (flex!!.getChildCount() == 1 && flex!!.getChildAt(0) is TextView) {
            flex!!.removeAllViews()
        }
        flex!!.addView(item)
        if (txtDesc!!.getVisibility() == View.GONE) {
            txtDesc!!.text = descText
            txtDesc!!.setVisibility(View.VISIBLE)
            val fade = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
            if (txtClearVisibility) {
                clearBtn!!.setVisibility(View.VISIBLE)
                clearBtn!!.startAnimation(fade)
            }
        }
    }

    /**
     * The text is cleared and the view hidden only in onAnimationEnd, so the old message stays on
     * screen while it fades out.
     */
    fun hideError() {
        val fadeOut = AnimationUtils.loadAnimation(activity, R.anim.__leak_canary_fade_out)
        txtError!!.startAnimation(fadeOut)
        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                txtError!!.text = ""
                txtError!!.visibility = GONE
            }
        })
    }

    fun inflateViews() {
        // The layout is inflated with no parent and added to this view further down with
        // addView(view).
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.my_flex, null)
        flex = view.findViewById<View>(R.id.flex) as FlexboxLayout
        txtDesc = view.findViewById<View>(R.id.txt_desc) as TextView
        lytBtn = view.findViewById<View>(R.id.lyt_btn) as LinearLayout
        txtError = view.findViewById<View>(R.id.txt_error) as TextView
        txtError!!.setTextColor(ContextCompat.getColor(activity, R.color.date_error))
        flex!!.setBackground(defBg)
        txtDesc!!.setTextColor(borderColor)
        txtDesc!!.visibility = GONE
        view.setBackgroundColor(bg_color)
        txtDesc!!.setBackgroundColor(bg_color)
        // The clear handler empties the row, hides the button and label, shows the hint if there
        // is one, and only then runs clearWork, so the callback sees an empty row.
        clearBtn = createBtn(2131952754) {
            flex!!.removeAllViews()
            val fadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out)
            clearBtn!!.startAnimation(fadeOut)
            clearBtn!!.visibility = GONE
            if (hintText != null) {
                showHint()
            }
            txtDesc!!.startAnimation(fadeOut)
            txtDesc!!.visibility = GONE
            if (clearWork != null) {
                clearWork!!.invoke()
            }
        }
        clearBtn!!.visibility = GONE
        // Hint and description fill in for each other when only one is set. With only the hint
        // attribute "Pick", descText becomes "Pick"; with only the description, the hint takes its
        // text.
        if (hintText != null) {
            if (descText == null) descText = hintText
        } else if (descText != null) hintText = descText
        txtDesc!!.text = descText
        showHint()
        addView(view)
        if (wrapLayout != null) wrapLayout!!.addView(this)
    }

    /**
     * Read the attributes.
     */
    fun readAttributes(attrs: AttributeSet?, defStyleAttr: Int) {
        // Values are read by index from the StyleAttrs.myFlexView array. A missing attribute
        // leaves the texts null, singleLine true, splitMode false, and the colors at their
        // resource defaults.
        val a: TypedArray = activity.obtainStyledAttributes(attrs, StyleAttrs.myFlexView, defStyleAttr, 0)
        text = a.getString(16)
        hintText = a.getString(11)
        descText = a.getString(9)
        singleLine = a.getBoolean(14, true)
        borderColor = a.getColor(1, ContextCompat.getColor(activity, R.color.text_color_gray))
        bg_color = a.getColor(0, ContextCompat.getColor(activity, R.color.bg_focus))
        textColor = a.getColor(17, ContextCompat.getColor(activity, R.color.text_color_primary))
        splitMode = a.getBoolean(15, false)
        // The TypedArray must be recycled after reading and must not be used afterwards.
        a.recycle()
    }

    fun setDefaults() {
        bg_color = ContextCompat.getColor(activity, R.color.bg_focus)
        singleLine = true
        borderColor = ContextCompat.getColor(activity, R.color.text_color_gray)
        bg_color = ContextCompat.getColor(activity, R.color.bg_focus)
        textColor = ContextCompat.getColor(activity, R.color.text_color_primary)
        splitMode = false
        borderColor = ContextCompat.getColor(activity, R.color.text_color_gray)
    }

    /**
     * The hint appears again at once because the row is empty after removeAllViews.
     */
    fun resetFlex() {
        dataChange = true
        flex.removeAllViews()
        showHint()
    }

    /** The items in the row; the hint text is not one of them. */
    val flexBoxItems: ArrayList<View>
        get() = ArrayList((0 until flex.childCount).map { flex.getChildAt(it) }
            .filter { !::hintTextView.isInitialized || it !== hintTextView })

    /** True when an item carries [tag], the id it was added for. */
    fun hasItem(tag: Any): Boolean = flexBoxItems.any { it.tag == tag }

    /**
     * The label, clear button and hint change only when the last child has been removed. Removing
     * one of several items leaves them as they are.
     */
    fun removeItem(item: View) {
        dataChange = true
        flex.removeView(item)
        if (flex.childCount == 0) {
            val fadeOut = AnimationUtils.loadAnimation(activity, R.anim.fade_out)
            txtDesc.visibility = GONE
            txtDesc.startAnimation(fadeOut)
            clearBtn.visibility = GONE
            txtDesc.visibility = GONE
            showHint()
        }
    }

    fun showError(text: String) {
        // This color replaces the date_error color set in inflateViews for every error shown from
        // now on.
        txtError!!.setTextColor(ContextCompat.getColor(activity, R.color.text_color_primary))
        txtError!!.text = text
        txtError!!.visibility = VISIBLE
        val fadeInDelayed = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
        txtError!!.startAnimation(fadeInDelayed)
    }

    /**
     * The button is hidden at once whatever the argument. A true value takes effect only the next
     * time addFlexItem reveals the label.
     */
    fun setClearBtnVisibility(visible: Boolean) {
        txtClearVisibility = visible
        clearBtn!!.visibility = GONE
    }

    /**
     * A null or empty hint falls back to the new description: with hintText "" and desc "Tags",
     * hintText becomes "Tags" and the hint is shown. An existing non-empty hint is kept.
     */
    fun setDesc(desc: String?) {
        descText = desc
        txtDesc.text = descText
        txtDesc.visibility = VISIBLE
        if (hintText != null) {
            if (hintText!!.length < 1) hintText = desc
        } else hintText = desc
        if (hintText != null && hintText!!.length > 0) showHint()
    }

    /**
     * Updates only the stored text and the label found by id. Visibility and the hint stay as they
     * are.
     */
    fun setDescText(desc: String?) {
        descText = desc
        val txtDesc = findViewById<View>(R.id.txt_desc) as TextView
        txtDesc.text = desc
    }

    /**
     * Only stores the text. The label shows it the next time addFlexItem reveals it.
     */
    fun setDesc_text(desc: String?) {
        descText = desc
    }

    /**
     * Sets both texts to the same value. showHint still does nothing if the row holds items.
     */
    fun setHintAndDescText(desc: String?) {
        descText = desc
        hintText = desc
        val txtDesc = findViewById<View>(R.id.txt_desc) as TextView
        txtDesc.text = desc
        showHint()
    }

    /**
     * Resource form of setDesc. Unlike the String form, it does not make the label visible.
     */
    fun setDesc(desc: Int) {
        descText = activity.getString(desc)
        txtDesc!!.text = descText
        if (hintText != null) {
            if (hintText!!.length < 1) hintText = descText
        } else hintText = descText
        if (hintText != null && hintText!!.length > 0) showHint()
    }



    fun setSingleLine(singleLine: Boolean) {
        this.singleLine = singleLine
    }

    fun setSplitMode(splitMode: Boolean) {
        this.splitMode = splitMode
    }

    /**
     * Same effect as setSplitMode, kept as a second accessor name.
     */
    fun setSplit_mode(splitMode: Boolean) {
        this.splitMode = splitMode
    }

    fun setText(text: String?) {
        this.text = text
    }

    fun setText_color(textColor: Int) {
        this.textColor = textColor
    }

    /**
     * Only stores the flag, unlike setClearBtnVisibility, which also hides the button.
     */
    fun setTxtClearVisibility(txtClearVisibility: Boolean) {
        this.txtClearVisibility = txtClearVisibility
    }
}
