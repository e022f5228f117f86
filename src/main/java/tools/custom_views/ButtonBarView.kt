package tools.custom_views

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import tools.AppUtils

/**
 * Any Context passed to the secondary constructor must be an Activity, or the cast throws
 * ClassCastException.
 */
abstract class ButtonBarView(open var context: Activity, open val attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    constructor(context: Context, attrsSet: AttributeSet?) : this(context as Activity, attrsSet)

    var borderColor: Int = 0
    open var bg_color: Int = 0
    var dataChange: Boolean = false
    init {
        borderColor = ContextCompat.getColor(context, 2131099715)
    }

    open fun getDefBg() : GradientDrawable {
        return roundedShape(bg_color, borderColor)
    }

    /**
     * lytBtn must be assigned before this or createBtn runs, or the lateinit access throws.
     */
    open fun addButton(title: String, iconId: Int, work: OnClickListener): View {
        val view = ViewFactory.createIconTitleRow(context, title, iconId, this, work)
        lytBtn.addView(view)
        return view
    }

    lateinit var lytBtn: LinearLayout

    /**
     * A color of 0 means "use borderColor", so pure transparent black cannot be passed as an icon
     * color.
     */
    open fun createBtn(icon: Int, color: Int = 0, size: Int = 2131165416, listener: OnClickListener?=null): DotTextView {
        return ViewFactory.createIconView(context, lytBtn, icon, if(color==0) borderColor else color, size, listener)
    }


    /**
     * This also overwrites borderColor and bg_color, so later createBtn calls with color 0 pick up
     * the border color set here.
     */
    fun roundedShape(bgColor : Int, borderColor : Int, corners: Int = 3,
                     radius : Float = AppUtils.getDimensionPx(R.dimen.img_border_rounded_rect).toFloat()) :
            GradientDrawable{
        this.borderColor = borderColor;this.bg_color = bgColor
        return ViewFactory.createRoundedDrawable(bgColor, borderColor, corners, radius)
    }
}
