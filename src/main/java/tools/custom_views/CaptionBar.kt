/*
 * Builds a caption bar: a full-width rule with an optional one-line caption centered over it, both
 * inside a RelativeLayout added to the bar. The background color comes from backColor, a default,
 * or wrapLayout's plain-color background, which wins; passing wrapLayout also adds the bar to it
 * during construction.
 */
package tools.custom_views

import ir.zallemex.supermarket.R
import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.text.InputFilter
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import tools.AppUtils

class CaptionBar(
    val mContext: Activity, val wrapLayout: ViewGroup? = null,
     var mString: String = "", backColor : Int = 0,
    lineWidth: Int = 2, color: Int = 0, defaultMarginsApplied : Boolean = true
): ButtonBarView(mContext, null) {
      var textView: TextView? = null
    /**
     * Declared before init, so it is already set when the rule and caption are colored; 0 means
     * white.
     */
    val text_color: Int = if(color != 0) color else ContextCompat.getColor(mContext, R.color.white)
    init {
        bg_color = if(backColor == 0)
              ContextCompat.getColor(mContext, R.color.caption_bk_color)
         else backColor
        val frame = RelativeLayout(context);    addView(frame)
        val line = TextView(context);                 frame.addView(line)
        line.setBackgroundColor(text_color)
        // frame.addView gave the line default RelativeLayout params, so they exist here and can be
        // cast below; the height is the rule's thickness.
        line.layoutParams.height = lineWidth; line.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        // minWd serves as both the caption's text size and its padding on every side.
        val minWd = AppUtils.getDimensionDp(R.dimen.centerLbL_txt_size).toInt()
        val margin = AppUtils.getDimensionPx(R.dimen.subItemPadS).toInt()
        if(defaultMarginsApplied)
            (line.layoutParams as RelativeLayout.LayoutParams).setMargins(margin, 0, margin, 0)
        wrapLayout?.let {
            val background = it.background
            if (background is ColorDrawable)
                bg_color =background.color;
            it.addView(this)
        }
        if(mString.length>0) {
            textView = TextView(context); frame.addView(textView)
            textView?.let {
                if (mString.length > 0)
                    it.setPadding(minWd,minWd, minWd,minWd)
                it.textSize = minWd.toFloat()
                it.setTextColor(text_color)
                it.text = mString
                (it.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                (line.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                // The filter also applies to text set afterwards, so at most 50 characters of the
                // rendered caption remain.
                it.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(50))
                it.maxLines = 1
                if (mString.length == 0) it.visibility = GONE
                // The caption sits over the centered rule, and this background hides the rule's
                // middle, so the text appears to break the line.
                it.setBackgroundColor(bg_color)
                // Tags in mString are interpreted as HTML.
                it.text = Html.fromHtml(mString)
            }
        }
        setBackgroundColor(bg_color)
        frame.layoutParams?.let {
            frame.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }
}
