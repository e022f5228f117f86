/*
 * Builds a two-cell table row of title and description text, adds it to the given parent and makes
 * it fill the parent's width.
 */
package tools.custom_views

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView
import ir.zallemex.supermarket.R
import tools.AppUtils

class TitleDescRow(
    activity: Activity,
    wraper: ViewGroup,
    title: String,
    desc: String,
    gravity: Int = Gravity.RIGHT,
    list: ArrayList<Number>? = null,
    action: (() -> Unit)? = null
) : TableRow(activity) {

    var txtTitle: TextView
    var txtDesc: TextView

    init {
        val size = AppUtils.instance.getDimensionPx(R.dimen.row_text_size)
        // A fixed left-to-right direction keeps the cell order the same under a right-to-left
        // locale.
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        txtDesc = ViewFactory.createTextView(activity, this, desc, textSize = size)
        txtTitle = ViewFactory.createTextView(activity, this, title, textSize = size)
        txtDesc.id = R.id.txtDesc
        txtTitle.id = R.id.txtTitle

        txtTitle.gravity = gravity
        txtDesc.gravity = gravity


        this.gravity = Gravity.CENTER
        txtDesc.setTag("m")
        val p = txtTitle.layoutParams as LayoutParams
        val p2 = txtDesc.layoutParams as LayoutParams
        // Zero width with weight 1 on both cells gives each half of the row's width.
        p.width = 0
        p.weight = 1f
        p2.width = 0
        p2.weight = 1f
        action?.let { work ->
            txtDesc.setOnClickListener { work.invoke() }
        }
        // list is read as left, top, right and bottom padding, so it needs at least four entries;
        // the same padding goes to both cells.
        list?.let {
            txtTitle.setPadding(list[0].toInt(), list[1].toInt(), list[2].toInt(), list[3].toInt())
        }
        list?.let {
            txtDesc.setPadding(list[0].toInt(), list[1].toInt(), list[2].toInt(), list[3].toInt())
        }
        wraper!!.addView(this)
        // Read after addView, by which point the row has layout params from its parent.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
