package tools.custom_views

import android.app.Activity
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

/**
 * A separator line across the parent, with an optional title in its middle. A title separator
 * (isTitle) draws a thicker line. Colours of 0 take the defaults, a textSize of 0 keeps the
 * TextView's size, and withMargin adds the default margin above and below.
 */
class TitledView(
    activity: Activity,
    parent: ViewGroup? = null,
    title: String = "",
    textColor: Int = 0,
    textSize: Int = 0,
    lineColor: Int = 0,
    withMargin: Boolean = true,
    isTitle: Boolean = false
) : LinearLayout(activity) {

    /** The title, or null when the separator has none. */
    var textView: TextView? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val color = if (lineColor == 0) ContextCompat.getColor(activity, R.color.light_gray_4) else lineColor
        val thickness = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, if (isTitle) 2f else 1f, resources.displayMetrics
        ).toInt()
        addView(createLine(activity, color, thickness))
        if (title.isNotEmpty()) {
            val text = TextView(activity)
            text.text = title
            text.typeface = SupermarketApp.regularFont
            text.setTextColor(if (textColor == 0) ContextCompat.getColor(activity, R.color.gray_monochrome) else textColor)
            if (textSize != 0) text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            val margin = resources.getDimension(R.dimen.marginDef).toInt()
            text.setPadding(margin, 0, margin, 0)
            textView = text
            addView(text, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(createLine(activity, color, thickness))
        }
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (withMargin) {
            val margin = resources.getDimension(R.dimen.marginDef).toInt()
            params.setMargins(0, margin, 0, margin)
        }
        layoutParams = params
        parent?.addView(this)
    }

    private fun createLine(activity: Activity, color: Int, thickness: Int): View {
        val line = View(activity)
        line.setBackgroundColor(color)
        line.layoutParams = LayoutParams(0, thickness, 1f)
        return line
    }
}
