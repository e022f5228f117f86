/*
 * Builds a header-and-body panel whose body the user collapses or expands by tapping the header,
 * with a rotating arrow and an optional second header button that runs the callback. The
 * constructor reads styled attributes, inflates and colours the views, sets the title and adds
 * itself to the given parent. A header tap animates the body's height and rotates the arrow. When
 * an animation finishes, the open or closed state is saved in the app preferences under the
 * context class name followed by the header title, and restoreState reads that key back after
 * construction.
 */
package tools.custom_views

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.Transformation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.StyleAttrs
import ir.zallemex.supermarket.SupermarketApp

/**
 * Arguments and styled attributes overlap: a header height attribute, when present, wins over
 * headHeight, and readStyle sets bgColor from the body colour attribute or a theme colour.
 */
class CollapsibleLayout(
        mContext: Context,
        group: ViewGroup? = null,
        gravity: Int = Gravity.CENTER,
        headHeight: Float = 0f,
        mString: String = "",
        loadLast: Boolean = true,
        viewMode: Boolean = false,
        attrs: AttributeSet? = null,
        bgColor: Int = ContextCompat.getColor(mContext, R.color.colorThemeText),
        btn2String: String = "",
        // The names callers give mString.
        title: String = "",
        titleText: String = "",
        // Start expanded whatever state was saved (the same as loadLast = false), under the
        // names callers use.
        expanded: Boolean = false,
        initOpen: Boolean = false,
        isOpen: Boolean = false,
        isRootView: Boolean = false,
        // With no saved state, start collapsed instead of expanded.
        private val default_collapse: Boolean = false,
        callback : (() -> Unit)? = null
) : LinearLayout(mContext, attrs) {

    lateinit var lytRoot: LinearLayout
    var headerTitle: String? = null
    lateinit var lytHead: RelativeLayout
    lateinit var lytBody: LinearLayout
    var mContext: Context
    lateinit var txtHeadTitle: TextView
    lateinit var txtRottateIcon: TextView
    lateinit var btn2 : TextView
    var lytWraper: ViewGroup? = null
    var headBgColor = 0
    var headTextColor = 0
    var arrow_size = 0f
    var bgColor = 0
    var head_height = 0f
    var mGravity = 0
    var loadLastState = true
    var defHeaderHeight = 0f
    var viewMode = false
    var iconString = ""

    init {
        defHeaderHeight = resources.getDimension(R.dimen.x50)
        this.mContext = mContext
        // Example: loadLast = true with isOpen = true gives false, so restoreState is never posted
        // and no saved state is read.
        this.loadLastState = loadLast && !(expanded || initOpen || isOpen || isRootView)
        this.viewMode = viewMode
        this.bgColor = bgColor
        this.head_height = headHeight
        mGravity = gravity
        iconString = btn2String
        // Zero means unset, so the default header height is used; readStyle may still replace it
        // with the height attribute.
        if (headHeight == 0f) this.head_height = defHeaderHeight
        // readStyle must run before inflateViews, which applies the colours, sizes, header text
        // and icon label that readStyle reads.
        readStyle(attrs)
        inflateViews()
        // Takes the first non-empty of mString, title and titleText; this replaces the title read
        // from attributes, and with it the preferences key.
        setHeadTitle(mString.ifEmpty { title.ifEmpty { titleText } })
        group?.addView(this, group.childCount)
        // Final visibility depends on btn2String alone, whatever inflateViews set from the icon
        // attribute.
        btn2.visibility = if (btn2String.isEmpty()) View.GONE else View.VISIBLE
        callback?.let { action ->
            btn2.setOnClickListener { invokeAction(action, it) }
        }
    }

    private fun invokeAction(action: () -> Unit, itemView: View) {
        action()
    }

    /**
     * Does nothing in view mode or while a collapse runs. A visible body collapses while the arrow
     * turns 0 to 180 degrees; otherwise the body expands while the arrow turns 180 to 0. These end
     * angles match the static ones set by collapseBody and expandBody.
     */
    private fun onHeadClicked(layout: CollapsibleLayout, v: View) {
        if (layout.viewMode) return
        if (layout.animating) return
        var start = 180
        var end = 0
        if (layout.lytBody.visibility == VISIBLE) {
            layout.animateCollapse()
            start = 0
            end = 180
        } else {
            layout.animateExpand()
        }
        val anim: Animation = RotateAnimation(
                start.toFloat(),
                end.toFloat(),
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f)
        anim.duration = 300
        anim.interpolator = OvershootInterpolator()
        // fillAfter keeps the arrow at its end angle once the animation stops.
        anim.fillAfter = true
        // The animation makes the whole turn, so the rotation left by collapseBody or expandBody goes.
        layout.txtRottateIcon.rotation = 0f
        layout.txtRottateIcon.startAnimation(anim)
    }

    private fun restoreState(layout: CollapsibleLayout) {
        // The default is true, so a layout with no saved state starts expanded (unless default_collapse).
        if (SupermarketApp.preferences.getBoolean("${layout.mContext.javaClass.simpleName}${layout.headerTitle}", !layout.default_collapse)) layout.expandBody() else layout.collapseBody()
    }

    /**
     * Set on each frame of animateCollapse and cleared on its last frame, so onHeadClicked ignores
     * taps while a collapse runs.
     */
    var animating = false

    fun collapseBody() {
        lytBody.visibility = GONE
        txtRottateIcon.setRotation(180f)
    }

    fun animateCollapse(dur: Long = 300) {
        // Read before any frame changes layoutParams. Each frame subtracts the elapsed share from
        // it: 400 px at interpolatedTime 0.25 gives 300.
        val initialHeight = lytBody.measuredHeight
        val anim: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                animating = true
                if (interpolatedTime == 1f) {
                    // The last frame hides the body instead of leaving a zero height, then records
                    // the closed state under the key that restoreState reads.
                    lytBody.visibility = GONE
                    animating = false
                    SupermarketApp.preferences.edit().putBoolean("${mContext.javaClass.simpleName}$headerTitle", false).apply()
                } else {
                    lytBody.layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                    lytBody.requestLayout()
                }
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        anim.duration = dur
        lytBody.startAnimation(anim)
    }

    fun animateExpand(dur: Long = 300) {
        animating = false
        // Measuring at the root's exact width with unbounded height gives the body's natural
        // height before it is shown.
        val matchParentMeasureSpec: Int = MeasureSpec.makeMeasureSpec(lytRoot.getWidth(), MeasureSpec.EXACTLY)
        val wrapContentMeasureSpec: Int = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        lytBody.measure(matchParentMeasureSpec, wrapContentMeasureSpec)
        val targetHeight = lytBody.getMeasuredHeight()

        // The body becomes visible at height 1, so the first frame grows it from almost nothing
        // instead of flashing it at full size.
        lytBody.layoutParams.height = 1
        lytBody.visibility = VISIBLE
        val anim: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // Height grows linearly; a 400 px target at 0.5 gives 200. The last frame switches
                // to WRAP_CONTENT so the body can later resize with its content.
                lytBody.layoutParams.height = if (interpolatedTime == 1f) LayoutParams.WRAP_CONTENT else (targetHeight * interpolatedTime).toInt()
                lytBody.requestLayout()
                lytBody.invalidate()
                if (interpolatedTime == 1f) {
                    SupermarketApp.preferences.edit().putBoolean("${mContext.javaClass.simpleName}$headerTitle", true).apply()
                    animating = false
                }
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        anim.duration = dur
        lytBody.startAnimation(anim)
    }

    fun expandBody() {
        lytBody.visibility = VISIBLE
        txtRottateIcon.setRotation(0f)
    }

    /**
     * Locks the panel open: onHeadClicked returns early while viewMode is true, the arrow is
     * hidden and the title is centred.
     */
    fun applyViewMode() {
        expandBody()
        viewMode = true
        txtRottateIcon.visibility = GONE
        txtHeadTitle.gravity = Gravity.CENTER
    }

    fun readStyle(attrs: AttributeSet?) {
        /* read the header title, colors and sizes from the styled attributes */
        val ta: TypedArray = mContext.obtainStyledAttributes(attrs, StyleAttrs.collapsibleLayoutAttrs)
        // Indices are positions in StyleAttrs.collapsibleLayoutAttrs; each getter returns the
        // given default when the attribute is absent.
        headerTitle = ta.getString(7) //header title
        // The attribute label is used only when no btn2String was passed.
        if (iconString.isEmpty()) iconString = "" + ta.getString(5)
        headBgColor = ta.getColor(1, ContextCompat.getColor(mContext, R.color.colorPrimaryDark)) //header background color
        headTextColor = ta.getColor(3, ContextCompat.getColor(mContext, R.color.colorHeadText)) //header text color
        bgColor = ta.getColor(6, ContextCompat.getColor(mContext, R.color.colorThemeTextTransparent)) //body background color
        // Falls back to head_height, which already holds headHeight or the default dimension.
        head_height = ta.getDimension(2, head_height)
        arrow_size = ta.getDimension(0, resources.getDimension(R.dimen.numberTextSize))
        // recycle must follow the last read; the TypedArray cannot be used after it.
        ta.recycle()
    }

    fun inflateViews() {
        val layoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        (layoutInflater.inflate(R.layout.collapsible_view, this) as ViewGroup).apply {
            lytRoot = findViewById<LinearLayout>(R.id.lytRoot)
            lytHead = findViewById<RelativeLayout>(R.id.lytHead)
            lytBody = findViewById<LinearLayout>(R.id.lytBody)
            txtHeadTitle = findViewById<TextView>(R.id.txtHeadTitle)
            txtRottateIcon = findViewById<TextView>(R.id.txtIcon)
            btn2 = findViewById<TextView>(R.id.btn2)
            txtHeadTitle.setTextColor(headTextColor)
            txtRottateIcon.setTextColor(headTextColor)
            btn2.setTextColor(headTextColor)
            txtHeadTitle.text = headerTitle
            iconString?.let {
                if (it.isNotEmpty()) {
                    btn2.text = iconString
                    btn2.visibility = VISIBLE
                } else btn2.visibility = GONE
            } ?: run {
                btn2.visibility = GONE
            }
        }
        // applyViewMode uses the views found above, so it can only run after inflation.
        if (viewMode) applyViewMode()
        lytBody.setBackgroundColor(bgColor)
        lytBody.setGravity(mGravity)
        val scale = resources.displayMetrics.scaledDensity
        // arrow_size is in pixels and setTextSize takes sp by default, so dividing by
        // scaledDensity converts it: 48 px at 3.0 gives 16 sp.
        txtRottateIcon.setTextSize(arrow_size / scale)
        if (head_height > 0) {
            lytHead.layoutParams.height = head_height.toInt()
        }
        val layout = this@CollapsibleLayout
        // The header is the only expand/collapse toggle; every tap is routed to onHeadClicked.
        lytHead!!.setOnClickListener { onHeadClicked(layout, it) }

        // restoreState is posted rather than called, so it runs after init finishes, once
        // setHeadTitle has fixed the title that forms the preferences key.
        if (viewMode) expandBody() else if (loadLastState) lytHead!!.post(Runnable { restoreState(layout) })
    }

    fun setHeadTitle(headerTitle: String) {
        this.headerTitle = headerTitle
        txtHeadTitle.text = headerTitle
    }

}
