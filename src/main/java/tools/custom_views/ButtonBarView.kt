/*
 * Supplies an abstract LinearLayout that hands out buttons on a strip held in lytBtn. Every button
 * path ends in one of two member calls: createBtn builds an icon view through ViewFactory, tinted
 * with borderColor unless a color is given, and addButton builds a titled row and adds it to
 * lytBtn. The companion helpers and the top-level extension functions only forward to these two.
 * borderColor and bg_color are shared state that roundedShape overwrites, and a subclass must
 * assign lytBtn before any button is made.
 */
package tools.custom_views

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import ir.zallemex.supermarket.R

import tools.AppUtils

/**
 * The primary constructor takes an Activity because every button view is built against activity.
 */
abstract class ButtonBarView(context: Activity, open val attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    open var activity: Activity = context

    /**
     * Lets the view be built from a Context plus attributes; the context is cast to Activity, so
     * it has to be one.
     */
    constructor(context: Context, attrsSet: AttributeSet?) : this(context as Activity, attrsSet)

    var borderColor: Int = 0
    open var bg_color: Int = 0
    var dataChange: Boolean = false
    init {
        // This is the icon tint that createBtn falls back on when it gets color 0.
        borderColor = ContextCompat.getColor(context, 2131099715)
    }

    /**
     * A new drawable is built on each read, and through roundedShape the same two colors are
     * written back into the fields.
     */
    open val defBg: GradientDrawable
        get() = roundedShape(bg_color, borderColor)

    open fun addButton(title: String, iconId: Int, work: OnClickListener): View {
        val view = ViewFactory.createIconTitleRow(activity, title, iconId, this, work)
        lytBtn.addView(view)
        return view
    }

    lateinit var lytBtn: LinearLayout

    companion object {
        /** An extra button with the given text (a string resource) on view's button strip. */
        fun addExtraText(view: ButtonBarView, textId: Int, listener: OnClickListener? = null): DotTextView =
            view.createBtn(textId, listener = listener)

        /** An icon button on view's button strip. */
        fun setupButton(view: ButtonBarView, icon: Int, onClick: OnClickListener? = null): DotTextView =
            view.createBtn(icon, listener = onClick)
    }

    /**
     * A color of 0 falls back to borderColor, while size is handed to ViewFactory unchanged.
     */
    open fun createBtn(icon: Int, color: Int = 0, size: Int = 2131165416, listener: OnClickListener?=null): DotTextView {
        return ViewFactory.createIconView(activity, lytBtn, icon, if(color==0) borderColor else color, size, listener)
    }


    fun roundedShape(bgColor : Int, borderColor : Int, corners: Int = 3,
                     radius : Float = AppUtils.getDimensionPx(R.dimen.img_border_rounded_rect).toFloat()) :
            GradientDrawable{
        // For example, roundedShape(bg, red) makes every later createBtn call with color 0 tint
        // its icon red.
        this.borderColor = borderColor;this.bg_color = bgColor
        return ViewFactory.createRoundedDrawable(bgColor, borderColor, corners, radius)
    }
}

/*
 * The button helpers callers import from this package. Each puts a button on the view's button
 * strip: an icon button (createBtn), or a titled one (addButton). A size of 0 keeps the default.
 */
fun ButtonBarView.addButton(icon: Int, listener: View.OnClickListener?): DotTextView = createBtn(icon, listener = listener)

fun ButtonBarView.setButton(icon: Int, listener: View.OnClickListener?): DotTextView = createBtn(icon, listener = listener)

fun ButtonBarView.addTextButton(icon: Int, onClick: View.OnClickListener?): DotTextView = createBtn(icon, listener = onClick)

fun ButtonBarView.attachButton(icon: Int, listener: View.OnClickListener?): DotTextView = createBtn(icon, listener = listener)

fun ButtonBarView.addIconButton(icon: Int, listener: View.OnClickListener?): DotTextView = createBtn(icon, listener = listener)

fun ButtonBarView.addActionButton(icon: Int, listener: View.OnClickListener?): DotTextView = createBtn(icon, listener = listener)

fun ButtonBarView.addActionButton(title: String, icon: Int, listener: View.OnClickListener): View = addButton(title, icon, listener)

fun ButtonBarView.createSearchButton(icon: Int, listener: View.OnClickListener?): DotTextView = createBtn(icon, listener = listener)

fun ButtonBarView.addEditTextButton(icon: Int, listener: View.OnClickListener?): DotTextView = createBtn(icon, listener = listener)

/**
 * This picks between two createBtn calls rather than passing 0 on, because createBtn would hand a
 * size of 0 to ViewFactory as is.
 */
fun ButtonBarView.addEndIcon(icon: Int, color: Int = 0, size: Int = 0, listener: View.OnClickListener?): DotTextView =
    if (size == 0) createBtn(icon, color, listener = listener) else createBtn(icon, color, size, listener)
