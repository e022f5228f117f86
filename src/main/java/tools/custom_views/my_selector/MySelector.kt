/*
 * Builds a horizontal option picker: a card holding items in lytAll, with a rounded txtCircle that
 * is sized and slid under the chosen item. addItem keeps each child's position in lytAll equal to
 * its position in items, so one index drives both the drawing and the item's work callback. A
 * selection comes from a tap, from setSelection or selectItem (which post the drawing to the UI
 * thread), or from a redraw when the view becomes visible. Every redraw goes through drawSelector,
 * which uses selectedIndex as a guard and the animating flag to hold back draws while the circle
 * is still resizing.
 */
package tools.custom_views.my_selector

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.marketer.ActivityAddOrEditMarketer
import tools.AppUtils
import tools.activity.ActivityRoot
import tools.custom_views.ButtonBarView
import tools.custom_views.ViewFactory

/**
 * When a wrapLayout is given, the selector adds itself to it during init, so callers must not add
 * it to another parent as well.
 */
class MySelector(
    var mContext: Activity,
    var wrapLayout: ViewGroup? = null,
    attrs: AttributeSet? = null,
    private var descText: String = "",
    fullWidth: Boolean = false,
    // The names callers give descText, and isAddItemVisible for fullWidth.
    title: String = "",
    labelText: String = "",
    isAddItemVisible: Boolean = false
) : ButtonBarView(mContext, attrs) {
    lateinit var lytCard: MaterialCardView
    private var selectable = false
    /**
     * Set for the whole width animation in drawSelector and cleared when it ends; animated draws
     * asked for meanwhile are retried after during milliseconds.
     */
    var animating: Boolean = false
    /**
     * Length in milliseconds of the circle's resize and slide. It is also the retry delay in
     * drawSelector and, minus 10, the delay before lastSelectedView is updated.
     */
    var during: Long = 200L
        get() = field
    lateinit var txtCircle: TextView
    var currentSelectedItemAsView: View? = null // viewی که درحال حاضر انتخاب شده است

    /**
     * Index into both items and lytAll children. Callers set it before asking for a draw, because
     * drawSelector drops a draw for any child at another index.
     */
    private var selectedIndex: Int = 0
        get() = field

    var lastSelectedView: View? = null

    /**
     * The JvmName keeps this getter from clashing on the JVM with the explicit
     * getCurrentSelectedItem() below, which returns the same value.
     */
    val currentSelectedItem: Int
        @JvmName("currentSelectedIndex") get() = selectedIndex

    fun getCurrentSelectedItem(): Int = selectedIndex

    val itemCount: Int
        get() = items.size

    val view: View
    lateinit var txtDesc: TextView
    private val items = ArrayList<SelectorItem>()

    lateinit var lytAll: LinearLayout

    /**
     * Read from the dimension on every access. The circle is drawn this much narrower than its
     * item and shifted right by half of it, so it sits centred under the item.
     */
    private val circleWidth: Float
        get() {
            return AppUtils.instance.getDimensionPx(R.dimen._25ssp).toFloat()
        }

    /**
     * The context is cast to ActivityRoot, so inflating this view from XML in any other kind of
     * context throws ClassCastException.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context as ActivityRoot, null, attrs) {
        mContext = context
    }


    init {
        // An empty descText falls back to title, then to labelText.
        if (descText.isEmpty()) descText = title.ifEmpty { labelText }
        view = (mContext.layoutInflater.inflate(R.layout.view_selector, null) as ViewGroup)

        this.setBackgroundColor(ContextCompat.getColor(mContext, 2131100481))

        txtDesc = view.findViewById(R.id.txtDesc)
        lytCard = view.findViewById(R.id.lytCard)
        lytAll = view.findViewById(R.id.lytAll)
        txtCircle = view.findViewById(R.id.txtCircle)
        selectable = true

        txtCircle.background = ViewFactory.createRoundedDrawable(
            ContextCompat.getColor(mContext, R.color.orange_small),
            ContextCompat.getColor(mContext, R.color.line_field),
            2,
            AppUtils.instance.getDimensionPx(R.dimen._25ssp),
            true
        )

        setDescText(descText)
        this.addView(view)
        this.setGravity(Gravity.CENTER)
        view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        // With a parent given, the card and this view take the divider_low colour. fullWidth or
        // isAddItemVisible also stretch the inflated view to MATCH_PARENT.
        if (wrapLayout != null) {
            if (wrapLayout!!.background is ColorDrawable)
                this.bg_color = (wrapLayout!!.background as ColorDrawable).color
            wrapLayout!!.addView(this)
            this.bg_color = ContextCompat.getColor(mContext, R.color.divider_low)
            lytCard.setCardBackgroundColor(bg_color)

            this.setBackgroundColor(bg_color)
            if (fullWidth || isAddItemVisible)
                applyFullWidth()
        }

    }

    /**
     * Each animation frame sets the circle width to the animated item width minus targetY. For
     * example, a frame value of 200 with targetY 50 gives a width of 150.
     */
    private fun updateCircleWidth(targetY: Float, animation: ValueAnimator) {
        val newWidth = animation.animatedValue as Int - targetY
        val params = txtCircle.layoutParams
        params.width = newWidth.toInt()
        txtCircle.layoutParams = params

    }


    private fun applySelectedView(child: View, fromClick: Boolean) {
        drawSelector(child, fromClick)
    }

    private fun selectAtIndex(index: Int, fromClick: Boolean) {
        // getChildAt returns null for an index past the last child, so the null check is what
        // skips drawing there.
        if (index <= lytAll.childCount) {
            val child: View? = lytAll.getChildAt(index)
            if (child != null) {
                selectedIndex = index
                drawSelector(child, fromClick)
            }
        }
        // The work runs only while the selector is enabled and the index falls inside items.
        if (selectable && (items.size > index) && index >= 0 && items[index].work != null) {
            items[index].work!!.invoke()
        }

    }

    private fun recordLastSelected(child: View) {

        lastSelectedView = child
    }

    /**
     * Redraws the current item without animation and without running its work. This happens only
     * when the context is ActivityAddOrEditMarketer.
     */
    private fun reselectCurrent() {
        if (this.context is ActivityAddOrEditMarketer) {
            selectItem(currentSelectedItem, false, false)
        }
    }


    fun drawSelector(child: View, animate: Boolean) {
        // A posted draw of an item that is no longer the chosen one is dropped, so it cannot take
        // selectedIndex back; one asked for while the circle still resizes waits for it.
        if (lytAll.indexOfChild(child) != selectedIndex) return
        if (animate && animating) {
            postDelayed({ drawSelector(child, true) }, during)
            return
        }
        val selectedColor = ContextCompat.getColor(mContext, R.color.white_96)
        val normalColor = ContextCompat.getColor(mContext, R.color.orange_light_2)
        // The previous item goes back to the normal colour with tag "l", and the new title gets
        // tag "m". applyFonts is then rerun on each item.
        if (currentSelectedItemAsView != null) {
            val txtTitleCurrent = currentSelectedItemAsView!!.findViewById<TextView>(R.id.txtTitle)
            txtTitleCurrent.setTextColor(normalColor)
            txtTitleCurrent.tag = "l"
            AppUtils.instance.applyFonts(currentSelectedItemAsView as ViewGroup)
        }
        currentSelectedItemAsView = child
        val txtTitle = child.findViewById<TextView>(R.id.txtTitle)
        txtTitle.tag = "m"
        AppUtils.instance.applyFonts(child as ViewGroup)
        // Animated path: the title colour fades over a fixed 200 ms while the circle width grows
        // from its current measured width to the item's. Only when the width animation ends does
        // the circle slide to the item and animating clear.
        if (animate) {
            animating = true
            val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), normalColor, selectedColor)
            colorAnimation.duration = 200 // milliseconds

            colorAnimation.addUpdateListener { animator ->
                txtTitle.setTextColor(animator.animatedValue as Int)
            }
            colorAnimation.start()

            txtCircle.visibility = VISIBLE
            txtCircle.height = child.height
            val animation =
                ValueAnimator.ofInt(txtCircle.measuredWidth, child.measuredWidth)
            animation.interpolator = AccelerateInterpolator()
            animation.duration = during
            animation.addUpdateListener { animator -> updateCircleWidth(circleWidth, animator) }
            val rightMostX = lytAll.width.toFloat()
            animation.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    txtCircle.animate()
                        .translationX(child.x + circleWidth / 2)
                        .setInterpolator(AccelerateInterpolator())
                        .setDuration(during)
                        .start()
                    animating = false
                }
            })

            animation.start()


        } else {
            txtCircle.animate()
                .translationX(child.x + circleWidth / 2)
                .setDuration(0).start()
            var params = txtCircle.layoutParams
            params.width = (child.measuredWidth - circleWidth).toInt()
            txtCircle.layoutParams = params
            txtCircle.visibility = VISIBLE
            txtTitle.setTextColor(selectedColor)

        }
        // Recomputes selectedIndex from the child's actual position, which the guard at the top
        // already made equal.
        for (i in 0 until lytAll.childCount) {
            if (child == lytAll.getChildAt(i)) {
                selectedIndex = i
            }
        }

        // With the default during of 200, lastSelectedView is updated 190 ms later, before the
        // circle's slide has finished.
        postDelayed(
            { recordLastSelected(child) },
            during - 10
        )

    }

    fun setDescText(descText: String) {
        this.descText = descText
        if (descText.isNotEmpty()) {
            // The text is parsed as HTML, so markup in descText is rendered rather than shown
            // literally.
            txtDesc.text = Html.fromHtml(descText)
            txtDesc.visibility = VISIBLE
        } else {
            txtDesc.visibility = GONE
        }

    }

    /**
     * Besides recolouring the circle, turning this off makes taps do nothing and keeps
     * selectAtIndex from running work. selectItem ignores this flag.
     */
    fun setEnaible(enable: Boolean) {
        selectable = enable


        if (enable) {
            txtCircle.background = ViewFactory.createRoundedDrawable(
                ContextCompat.getColor(mContext, R.color.orange_small),
                ContextCompat.getColor(mContext, R.color.line_field),
                2,
                AppUtils.instance.getDimensionPx(R.dimen._15ssp),
                true
            )

        } else {
            txtCircle.background = ViewFactory.createRoundedDrawable(
                ContextCompat.getColor(mContext, R.color.line_field),
                ContextCompat.getColor(mContext, R.color.line_field),
                2,
                AppUtils.instance.getDimensionPx(R.dimen._15ssp),
                true
            )
        }
    }

    /**
     * A non-click call sets selectedIndex at once, so currentSelectedItem already reports the new
     * index before the posted draw runs. A click call leaves that to selectAtIndex.
     */
    fun setSelection(index: Int, fromClick: Boolean) {
        val txtCircle = this.findViewById<TextView>(R.id.txtCircle)
        if (!fromClick) {
            selectedIndex = index
        }
        txtCircle.post(Runnable { selectAtIndex(index, fromClick) })


    }

    fun setSelectionLast(fromClick: Boolean) {
        setSelection(lytAll.childCount - 1, fromClick)

    }

    fun selectLastWithoutAction() = setSelectionLastNoAction()

    /**
     * Selects the last child with animation but runs no work. selectedIndex is set both now and
     * again inside the posted runnable.
     */
    fun setSelectionLastNoAction() {
        val txtCircle = this.findViewById<TextView>(R.id.txtCircle)

        selectedIndex = lytAll.childCount - 1


        txtCircle.post(Runnable {
            applySelectedView(
                lytAll.getChildAt(lytAll.childCount - 1),
                true
            )
            selectedIndex = lytAll.childCount - 1
        })
    }

    /**
     * Expects at least one item; with none, indexing items throws.
     */
    fun runCurrentWork() {
        if (items[currentSelectedItem].work != null) {
            items[currentSelectedItem].work!!.invoke()
        }
    }


    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // The reselect is posted, so it runs on a later UI-thread message rather than inside the
        // visibility callback.
        if (visibility == VISIBLE) {
            post {
                reselectCurrent()
            }

        }
    }


    fun clearItems() {
        lytAll.removeAllViews()
        items.clear()
    }

    fun applyFullWidth() {
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        view.layoutParams = params
    }

    fun addOption(title: String, work: (() -> Unit)? = null): SelectorItem = addItem(title, work)

    /**
     * The child is added to lytAll and to items in the same call, which keeps their indices
     * aligned. onItemClick and selectAtIndex rely on that alignment.
     */
    fun addItem(title: String, work: (() -> Unit)? = null): SelectorItem {
        val item = SelectorItem(title, work = work)
        lytAll.addView(item)
        items.add(item)
        AppUtils.instance.applyFonts(item)
        return item
    }

    /** A stored permission value is the index of its item (see MarketerPermissions). */
    fun setPermissionValue(value: Int, fromClick: Boolean) = selectItem(value, fromClick)

    /**
     * The work runs immediately, before the posted draw. runWork = false selects silently, and
     * unlike selectAtIndex this does not check selectable.
     */
    fun selectItem(index: Int, fromClick: Boolean = true, runWork: Boolean = true) {
        if (index <= lytAll.childCount) {
            val child: View? = lytAll.getChildAt(index)
            if (child != null) {
                selectedIndex = index
                txtCircle.post {
                    applySelectedView(child, fromClick)
                }
            }
        }
        if (runWork && (items.size > index) && index >= 0 && items[index].work != null) {
            items[index].work!!.invoke()
        }

    }


    /**
     * One option: an inflated row whose title and optional icon come from the constructor. Its
     * click handler updates the enclosing selector's shared state.
     */
    inner class SelectorItem(
        val title: String,
        val icon: String? = null,
        var work: (() -> Unit)? = null
    ) :
        LinearLayout(mContext) {

        private val itemView: View

        val txtTitle: TextView

        val view: View
            get() = itemView

        init {

            val inflater =
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            itemView = inflater.inflate(R.layout.view_selector_item, null)
            txtTitle = itemView.findViewById(R.id.txtTitle)
            txtTitle.setText(title)
            val txtIcon = itemView.findViewById<TextView>(R.id.txtIcon)

            // The icon view is made visible only when an icon string is given.
            if (icon != null) {
                txtIcon.visibility = VISIBLE
                txtIcon.setText(icon)
            }
            itemView.setOnClickListener { v -> onItemClick(v) }

            addView(itemView)

        }

        private fun onItemClick(v: View) {
            if (selectable) {
                if (txtTitle.isEnabled) {
                    // A second tap on the already drawn item does nothing, so its work does not
                    // run twice.
                    if (selectedIndex == items.indexOf(this) && currentSelectedItemAsView == this) return
                    // Setting selectedIndex before drawSelector lets the draw pass that method's
                    // index guard. The item's work runs before the highlight moves.
                    selectedIndex = items.indexOf(this)
                    if (work != null) {
                        work!!.invoke()
                    }
                    drawSelector(this, true)
                } else {
                    AppUtils.instance.showToastRes(mContext, R.string.toast_field_dactive)
                }
            }
        }

        fun setTitle(title: String) {
            val txtTitle = findViewById<TextView>(R.id.txtTitle)
            txtTitle.setText(title)

        }

        /**
         * A disabled title makes taps show a toast instead of selecting. It does not affect
         * programmatic selection.
         */
        fun setEnable(enable: Boolean) {
            txtTitle.isEnabled = enable
        }
    }

}
