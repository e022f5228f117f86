/*
 * A flexbox-based container that shows a hint text while empty, and a description label and
 * optional clear button once items are added. Construction runs either setDefaults or
 * readAttributes and then initViews. initViews inflates the layout, wires the clear button, makes
 * hint and description fall back on each other, and shows the hint. addFlexChild swaps the hint
 * for real children. removeFlexChild, reset and the clear button bring the hint back. Every change
 * to the children calls setDataChange(true), and hintText and descText are state shared by all of
 * these paths.
 */
package tools.custom_views

import android.app.Activity
import android.content.Context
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

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.StyleableAttrs

import tools.DisplayUtils
import tools.activity.ActivityRoot
import tools.custom_views.flexbox.FlexboxLayout

class MyCustomFlexView : BaseFlexView {

    /**
     * Holds either the single hint view or the added items. Being lateinit, it, txtDesc, clearBtn
     * and txtError throw if touched before initViews has run.
     */
    lateinit var flex: FlexboxLayout
    lateinit var txtDesc: TextView
    lateinit var clearBtn: View
    /**
     * showHint replaces this with a new TextView each time, and addFlexChild recognises the hint
     * by reference to the current instance.
     */
    lateinit var hintTextView: TextView
    lateinit var txtError: TextView

    /**
     * If this is non-null when initViews finishes, the view adds itself to it.
     */
    var wrapLayout: ViewGroup? = null

    /**
     * Runs after the clear button has emptied the flex and restored the hint.
     */
    private var clearWork: (() -> Unit)? = null


    /**
     * While true, showHint returns at once and the flex keeps whatever it holds.
     */
    private var hintDisabled = false
    private var descText: String? = null
    var hintText: String? = null
    var text: String? = null
    private var singleLine = false
    /**
     * Controls whether addFlexChild reveals the clear button; setClearBtnVisibility writes it.
     */
    var txtClearVisibility = false
    private var splitMode = false
    var text_color = 0


    var split_mode: Boolean
        get() = splitMode
        set(split_mode) {
            splitMode = split_mode
        }

    var desc_text: String?
        get() = descText
        set(description_text) {
            descText = description_text
        }

    fun setSplitMode(splitMode: Boolean) {
        this.splitMode = splitMode
    }

    fun setSingleLine(singleLine: Boolean) {
        this.singleLine = singleLine
    }

    fun getClearWork(): (() -> Unit)? {
        return clearWork
    }

    fun setClearWork(clearWork: (() -> Unit)?) {
        this.clearWork = clearWork
    }

    /**
     * The context is cast to both ActivityRoot and Activity, so any other Context type throws
     * ClassCastException. Without attributes, this constructor uses setDefaults.
     */
    constructor(context: Context) : super(context as ActivityRoot?, null) {
        setContext(context as Activity)
        setDefaults()
        initViews()
    }


    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context as ActivityRoot?, attrs) {
        setContext(context as Activity)
        // Attributes must be read before initViews, which applies the colours and the
        // hint/description fallback.
        readAttributes(attrs, 0)
        initViews()
    }

    /**
     * The description and clear button appear only on the first item, while txtDesc is still GONE.
     * Example: the view is empty and showing its hint; adding A removes the hint and shows
     * txtDesc; adding B leaves both labels untouched.
     */
    fun addFlexChild(view: View?) {
        setDataChange(true)
        // The only child being a TextView means the hint is showing
        if (flex.getChildCount() == 1 && flex.getChildAt(0) === hintTextView) {
            flex.removeAllViews()
        }
        flex.addView(view)
        if (txtDesc.visibility == GONE) {
            txtDesc.text = descText
            txtDesc.visibility = VISIBLE
            // The fade-in is started only on the clear button; txtDesc appears without animation.
            val anim =
                AnimationUtils.loadAnimation(context, R.anim.fade_in_by_alpha)
            if (txtClearVisibility) {
                clearBtn.visibility = VISIBLE
                clearBtn.startAnimation(anim)
            }
        }
    }

    fun reset() {
        setDataChange(true)
        flex.removeAllViews()
        clearBtn.visibility = GONE
        txtDesc.visibility = GONE
        // showHint uses whatever hintText currently holds, which may be null.
        showHint()
    }

    /**
     * The returned item is measured against the full display size, and its measured width becomes
     * the flex's left padding. For example, a 120px item gives 120px of left padding. Each call
     * overwrites the padding rather than adding to it.
     */
    override fun addItem(item_title: String, long_pressMenuResId: Int, work: View.OnClickListener): View {
        val innerView = super.addItem(item_title, long_pressMenuResId, work)
        val size =
            context.getWindowManager().getDefaultDisplay()
        innerView.measure(
            size.getWidth(),
            size.getHeight()
        )
        // Keep the flex content clear of the added item's width
        flex.setPadding(
            innerView.measuredWidth,
            flex.getPaddingTop(),
            flex.getPaddingRight(),
            flex.getPaddingBottom()
        )
        return innerView
    }

    /**
     * Only removing the last child hides the description and clear button and restores the hint.
     */
    fun removeFlexChild(view: View?) {
        setDataChange(true)
        flex.removeView(view)
        if (flex.getChildCount() == 0) {
            val anim =
                AnimationUtils.loadAnimation(context, R.anim.fade_out_by_alpha)
            txtDesc.visibility = GONE
            txtDesc.startAnimation(anim)
            clearBtn.visibility = GONE
            txtDesc.visibility = GONE
            showHint()
        }
    }

    /**
     * The text is cleared and the label hidden only in onAnimationEnd, so it stays visible while
     * fading.
     */
    fun hideError() {
        val anim = AnimationUtils.loadAnimation(
            context,
            R.anim.fade_out
        )
        txtError.startAnimation(anim)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                txtError.text = ""
                txtError.visibility = GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
    }

    fun showError(text: String) {
        // Replaces the red colour set in initViews with textDark.
        txtError.setTextColor(ContextCompat.getColor(context, R.color.textDark))
        txtError.text = text
        txtError.visibility = VISIBLE
        val anim =
            AnimationUtils.loadAnimation(context, R.anim.fade_in_by_alpha)
        txtError.startAnimation(anim)
    }

    fun initViews() {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.custom_flexlayout, null)
        flex = view.findViewById<View>(R.id.flex) as FlexboxLayout
        txtDesc = view.findViewById<View>(R.id.txtDesc) as TextView
        setLytBtn(view.findViewById<View>(R.id.lytBtn) as LinearLayout)
        txtError = view.findViewById<View>(R.id.txtError) as TextView
        txtError.setTextColor(ContextCompat.getColor(context, R.color.red))
        flex.setBackground(defBg)
        txtDesc.setTextColor(borderColor)
        txtDesc.setVisibility(View.GONE)
        view.setBackgroundColor(bg_color)
        txtDesc.setBackgroundColor(bg_color)
        // The clear action empties the flex and fades out both the button and the description. It
        // restores the hint only when hintText is set, then calls clearWork.
        clearBtn = addIconButton(R.string.ic_lin_small_cross) {
            setDataChange(true)
            flex.removeAllViews()
            val anim = AnimationUtils.loadAnimation(
                context,
                R.anim.fade_out_by_alpha
            )
            clearBtn.startAnimation(anim)
            clearBtn.visibility = View.GONE
            if (hintText != null) showHint()
            txtDesc.startAnimation(anim)
            txtDesc.visibility = View.GONE
            if (clearWork != null) clearWork!!.invoke()
        }
        clearBtn.visibility = GONE
        // Hint and description fall back on each other
        if (hintText != null) {
            if (descText == null) descText = hintText
        } else if (descText != null) hintText = descText
        txtDesc.text = descText
        showHint()
        // The inflated layout becomes this view's child, so findViewById(R.id.txtDesc) in the
        // setters finds it only after this point.
        addView(view)
        if (wrapLayout != null) {
            wrapLayout!!.addView(this)
        }
    }

    fun readAttributes(attrs: AttributeSet?, defStyle: Int) {
        // Values are read by index from StyleableAttrs.FlexViewAttrsArray; the fallbacks match
        // those in setDefaults.
        val typedArray = context.obtainStyledAttributes(
            attrs,
            StyleableAttrs.FlexViewAttrsArray,
            defStyle,
            0
        )
        text = typedArray.getString(16)
        hintText = typedArray.getString(11)
        desc_text = typedArray.getString(9)
        singleLine = typedArray.getBoolean(14, true)
        borderColor = typedArray.getColor(
            1,
            ContextCompat.getColor(
                context,
                R.color.colorPrimaryHalfAlpha
            )
        )
        bg_color = typedArray.getColor(
            0,
            ContextCompat.getColor(context, R.color.bgLight)
        )
        text_color =
            typedArray.getColor(17, ContextCompat.getColor(context, R.color.textDark))
        split_mode =
            typedArray.getBoolean(15, false)
        // The TypedArray must be recycled after reading; no value can be read from it afterwards.
        typedArray.recycle()
    }

    fun setDefaults() {
        bg_color = ContextCompat.getColor(context, R.color.bgLight)
        singleLine = true
        borderColor = ContextCompat.getColor(
            context,
            R.color.colorPrimaryHalfAlpha
        )
        bg_color = ContextCompat.getColor(context, R.color.bgLight)
        text_color = ContextCompat.getColor(context, R.color.textDark)
        split_mode = false
        borderColor = ContextCompat.getColor(
            context,
            R.color.colorPrimaryHalfAlpha
        )
    }

    /**
     * Changes only the text, not the visibility of the description.
     */
    fun setDescText(description: String?) {
        descText = description
        (findViewById<View>(R.id.txtDesc) as TextView).text = description
    }

    /**
     * showHint removes all flex children, so calling this discards any added items.
     */
    fun setHintAndDescText(description: String?) {
        descText = description
        hintText = description
        (findViewById<View>(R.id.txtDesc) as TextView).text = description
        showHint()
    }

    /**
     * This overload always makes the description visible. The hint takes the message only when it
     * is null or empty. The hint is redrawn only if it is non-empty and the flex is empty or
     * already showing the hint, so added items survive.
     */
    fun setDesc(message: String?) {
        desc_text = message
        txtDesc.text = descText
        txtDesc.visibility = VISIBLE
        if (hintText != null) {
            if (hintText!!.length < 1) hintText = message
        } else hintText = message
        if (hintText != null) {
            // An empty hint is not shown, nor one that would replace added items.
            if (hintText!!.length > 0 && (flex.childCount == 0 || flex.getChildAt(0) === hintTextView)) showHint()
        }
    }

    /**
     * Same hint rules as the String overload, but the description's visibility is left as it is.
     */
    fun setDesc(resStr: Int) {
        desc_text = context.getString(resStr)
        txtDesc.text = descText
        if (hintText != null) {
            if (hintText!!.length < 1) hintText = descText
        } else hintText = descText
        if (hintText != null) {
            if (hintText!!.length > 0 && (flex.childCount == 0 || flex.getChildAt(0) === hintTextView)) showHint()
        }
    }

    fun showHint() {
        if (hintDisabled) return
        // Every child is removed, not just an older hint view.
        flex.removeAllViews()
        hintTextView = TextView(context)
        hintTextView.text = hintText
        hintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen._12sdp))
        hintTextView.setTypeface(G.getTypeface())
        hintTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha))
        hintTextView.setGravity(Gravity.RIGHT or Gravity.CENTER_VERTICAL)
        hintTextView.setPadding(0, 0, DisplayUtils.getDimension(R.dimen._12sdp).toInt(), 0)
        flex.addView(hintTextView)
        // The minimum height is applied after the view is added to the flex.
        hintTextView.minimumHeight = context.resources.getDimension((R.dimen._28sdp)).toInt()
    }

    /**
     * Only records the flag and hides the button now; the button can reappear on the next
     * addFlexChild that finds the description hidden.
     */
    fun setClearBtnVisibility(txtCleanVisible: Boolean) {
        txtClearVisibility = txtCleanVisible
        clearBtn.visibility = GONE
    }
}
