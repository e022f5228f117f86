/*
 * Builds the app's form and detail-screen widgets in code, applying its fonts, colour and
 * dimension resources to each. Most builders take an optional parent and add the new view to it
 * before editing its layout params, because the parent creates those params on addView and the
 * later casts to LinearLayout, TableRow or RelativeLayout params depend on that. createTextView is
 * the shared text builder that headers, rows, cards and chips reuse. createPairRow does the
 * two-field row work for several alias names. applyZebraStripes and applyDividers restyle an
 * already filled container in place, so they run after its rows are added.
 */
package tools.custom_views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Html
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.rey.material.widget.CheckBox

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

import tools.AppUtils
import tools.Extensions

object ViewFactory {

    /* ********************************** ICON ****************************************** */
    @SuppressLint("RtlHardcoded")
    fun createIconView(
        context: Context,
        linearLayout: LinearLayout?,
        @StringRes icon: Int,
        @ColorInt iconColor: Int = 0,
        @DimenRes sizePx: Int = R.dimen.md_keylines,
        listener: View.OnClickListener? = null
    ): DotTextView {
        // The icon is a text glyph taken from a string resource and drawn in the title font.
        val iconView = DotTextView(context)
        iconView.id = R.id.icon
        iconView.text = context.getString(icon)
        iconView.tag = "icon"
        iconView.setTextColor(iconColor)
        iconView.typeface = SupermarketApp.titleFont
        // The pressed-state background is applied only on API 23 and up, so older devices show no
        // feedback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            iconView.setBackgroundResource(R.drawable.selected_bg_recycler)
        }
        // getDimension returns pixels and the textSize property reads sp, so dividing by density
        // keeps the glyph near its dimen size. At density 2, a 40px dimen becomes 20, which
        // renders at about 40px at default font scale.
        iconView.textSize = context.resources.getDimension(R.dimen.textSizeTitleX) / context.resources.displayMetrics.density
        iconView.gravity = Gravity.CENTER
        // Adding the icon also makes a hidden parent row visible. With a null parent the icon is
        // returned unattached.
        if (linearLayout != null) {
            linearLayout.visibility = View.VISIBLE
            linearLayout.addView(iconView)
        }
        // setHeight and setWidth fix an exact square in pixels from the sizePx dimen, independent
        // of the parent's layout params.
        iconView.height = context.resources.getDimension(sizePx).toInt()
        iconView.width = context.resources.getDimension(sizePx).toInt()
        if (listener != null)
            iconView.setOnClickListener(listener)
        return iconView
    }

    /* ********************************** CHECK BOX ****************************************** */
    fun createCheckBox(
        activity: Activity,
        viewGroup: ViewGroup? = null,
        str: String?,
        isFullWidth: Boolean = true,
        @ColorInt textColor:Int = 0,
        marginSize: Int = 0
    ): CheckBox {
        // A marginSize of 0 means "use the marginDef dimen". Any other value is used as given.
        val marginInt = if (marginSize == 0) (activity.resources.getDimension(R.dimen.marginDef) / activity.resources.displayMetrics.density).toInt() else marginSize
        val checkBox = CheckBox(activity)
        checkBox.typeface = SupermarketApp.thinFont
        checkBox.applyStyle(R.style.ChekBoxStyle)
        checkBox.text = Html.fromHtml(str)
        checkBox.textSize = AppUtils.getDimensionDp(R.dimen.marginDef)
        // A textColor of 0 keeps the colour from ChekBoxStyle, which is applied just above.
        if (textColor!=0)
            checkBox.setTextColor(textColor)
        checkBox.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // View.setForeground exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkBox.foreground = AppCompatResources.getDrawable(activity, R.drawable.selected_bg_recycler)
        }
        // TableRow extends LinearLayout, so it is excluded here and keeps the row params it
        // creates itself. Only plain LinearLayout parents get explicit width and margins. The
        // margins are on the left, top and right, with no bottom margin, so stacked boxes are
        // spaced only from above.
        if (viewGroup !is TableRow && viewGroup is LinearLayout) {
            val layoutParams = if (isFullWidth) LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT) else LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(marginInt, marginInt, marginInt, 0)
            checkBox.layoutParams = layoutParams
        }
        viewGroup?.addView(checkBox)
        return checkBox
    }

    /* ********************************** RADIO BUTTON ****************************************** */
    fun createRadioButton(activity: Activity, layout: LinearLayout? = null, title: String?,
                          isFullWidth: Boolean = true): RadioButton {
        // Unlike createCheckBox, the margin here always comes from marginDef, with no override.
        val marginInt = (activity.resources.getDimension(R.dimen.marginDef) / activity.resources.displayMetrics.density).toInt()
        val radioButton = RadioButton(activity)
        radioButton.typeface = SupermarketApp.thinFont
        radioButton.text = title
        radioButton.typeface = SupermarketApp.thinFont
        radioButton.setTextColor(Extensions.getColor(activity, R.color.c_default_gray_dark))
        // An RTL layout direction places the radio circle on the right of its label.
        radioButton.layoutDirection = RadioButton.LAYOUT_DIRECTION_RTL
        val layoutParams = if (isFullWidth) LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT) else LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        radioButton.layoutParams = layoutParams
        // The params object was already assigned above, so setting its margins afterwards still
        // takes effect at the next layout pass.
        layoutParams.setMargins(marginInt, marginInt, marginInt, 0)
        layout?.addView(radioButton)
        return radioButton
    }

    /* ********************************** TEXT VIEW TITLE AND DESCRIPTION ****************************************** */
    @SuppressLint("RtlHardcoded")
    fun createTitleDescLinearLayout(
        activity: Activity,
        wraper: ViewGroup,
        title: String,
        desc: String,
        isSelectable: Boolean = true,
        gravity: Int = Gravity.RIGHT,
        textColor:Int = R.color.c_default_gray_dark
    ): LinearLayout {
        // headSize is passed to createTextView as a pixel size.
        val headSize = AppUtils.getDimensionPx(R.dimen.textSizeLarge)
        var param: LinearLayout.LayoutParams
        val linearLayout = LinearLayout(activity)
        // The description TextView is created and added first, so it precedes the title in the
        // row's child order.
        val descSize = createTextView(activity, linearLayout, desc, textSize = headSize)
        val titleSize = createTextView(activity, linearLayout, title, textSize = headSize)
        titleSize.id = R.id.txtTitle
        descSize.id = R.id.txtDesc
        // The row is added to wraper before any sizing, while the text views already carry the
        // LinearLayout params that the row gave them.
        wraper.addView(linearLayout)
        titleSize.gravity = gravity
        descSize.gravity = gravity
        titleSize.setTextColor(activity.resources.getColor(textColor))
        descSize.setTextColor(activity.resources.getColor(textColor))
        linearLayout.gravity = gravity
        // Both texts get width 0 and weight 1, so the horizontal row splits its width into two
        // equal halves whatever the text lengths.
        param = titleSize.layoutParams as LinearLayout.LayoutParams
        param.width = 0
        param = descSize.layoutParams as LinearLayout.LayoutParams
        param.width = 0
        param = descSize.layoutParams as LinearLayout.LayoutParams
        param.weight = 1F
        param = titleSize.layoutParams as LinearLayout.LayoutParams
        param.weight = 1F
        // Only the description can be selected for copying. The title never is.
        descSize.setTextIsSelectable(isSelectable)
        return linearLayout
    }

    /* ********************************** TEXT VIEW TITLE AND DESCRIPTION ****************************************** */
    fun createTitleDescTableRow(
        activity: Activity,
        wraper: ViewGroup,
        title: String,
        desc: String,
        isSelectable: Boolean = true,
        gravity: Int = Gravity.START
    ): TableRow {
        val headSize = AppUtils.getDimensionPx(R.dimen.textSizeLarge)
        val tableRow = TableRow(activity)
        // As in createTitleDescLinearLayout, the description is added before the title.
        val descSize = createTextView(activity, tableRow, desc, textSize = headSize)
        val titleSize = createTextView(activity, tableRow, title, textSize = headSize)
        titleSize.id = R.id.txtTitle
        descSize.id = R.id.txtDesc
        wraper.addView(tableRow)
        descSize.gravity = gravity
        titleSize.gravity = gravity
        tableRow.gravity = gravity
        // Weight 1 on both cells shares the row's spare width between them.
        var param = descSize.layoutParams as TableRow.LayoutParams
        param.weight = 1f
        param = titleSize.layoutParams as TableRow.LayoutParams
        param.weight = 1f
        descSize.setTextIsSelectable(isSelectable)
        // The row's layoutParams exists only because the row was added to wraper above. The
        // RelativeLayout constant has the same value as the generic MATCH_PARENT, so it works for
        // any parent type.
        val p = tableRow.layoutParams
        p.width = RelativeLayout.LayoutParams.MATCH_PARENT
        return tableRow
    }


    /* ********************************** VIEW PRODUCT *********************************************** */

    fun inflateItemView(
        activity: Activity,
        title: String?,
        listener: (() -> Unit)? = null
    ): View {
        // Inflating with a null parent drops the root's XML layout params, so the container that
        // receives this view decides its size.
        val view = activity.layoutInflater.inflate(R.layout.row_details, null)
        val txtTitle = view.findViewById<TextView>(R.id.tv_title)
        val icon = view.findViewById<TextView>(R.id.icon)
        txtTitle.text = title
        // The icon TextView shows a glyph from a string resource, as in createIconView.
        icon.text = activity.getString(R.string.fa_angle_left)
        AppUtils.applyViewStyle(view as ViewGroup)
        // The click is wired only when a listener is given. The clicked view is passed along but
        // not used by the action.
        listener?.let { action -> view.setOnClickListener { clicked -> runAction(action, clicked) } }
        return view
    }

    private fun runAction(action: () -> Unit, view: View) {
        action.invoke()
    }


    /* ********************************** TEXT VIEW ****************************************** */
    fun createTextView(
        activity: Activity,
        viewGroup: ViewGroup? = null,
        mString: String = "",
        @ColorRes textColor: Int = R.color.c_default_gray_dark,
        textSize: Float = activity.resources.getDimension(R.dimen.textSizeLarge),
        gravity: Int = 0,
        height: Int = 0,
        isSelected: Boolean = false,
        // The names callers give mString and textColor.
        text: String = "",
        @ColorRes color: Int = 0,
        isBold: Boolean = false,
        listener: View.OnClickListener? = null
    ): TextView {
        val textView = TextView(activity)
        // The mString value wins, and text is used only when mString is empty. Html.fromHtml
        // treats newlines as plain spaces, so they become <br>: "a\nb" shows on two lines.
        textView.text = Html.fromHtml(mString.ifEmpty { text }.replace("\n", "<br>"))
        // Linkify scans the already parsed text and turns web URLs into links, which are then
        // coloured blue below.
        Linkify.addLinks(textView, Linkify.WEB_URLS)
        textView.setLinkTextColor(Color.parseColor("#0000EE"))
        // The size is taken in pixels, unlike the sp-based textSize property used by the icon
        // builders.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        textView.typeface = if (isBold) SupermarketApp.boldFont else SupermarketApp.thinFont
        // The color parameter overrides textColor when non-zero. createText passes its colour into
        // the textColor position, so color stays 0 there and textColor applies.
        if (color != 0)
            textView.setTextColor(Extensions.getColor(activity, color))
        else if (textColor != 0)
            textView.setTextColor(Extensions.getColor(activity, textColor))
        // The minimum height equals the text size in pixels, which keeps one-line rows from
        // collapsing below the glyph height.
        textView.minimumHeight = textSize.toInt()
        // A gravity of 0 means "not given" and becomes start plus vertical centre.
        if (gravity == 0) {
            textView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        } else
            textView.gravity = gravity

        // Padding and height are set only when the view has a parent. A detached view keeps
        // TextView defaults.
        viewGroup?.let {
            it.addView(textView)
            textView.setPadding(20, 2, 20, 2)
            // The cast is valid because the LinearLayout parent created these params on addView. A
            // height of 0 or less keeps the default wrap height.
            if (it is LinearLayout && height > 0) {
                val param = textView.layoutParams as LinearLayout.LayoutParams
                param.height = height

            }
        }
        // A click listener also brings the theme's selectableItemBackground, so clickable text
        // shows press feedback.
        if (listener != null) {
            textView.setOnClickListener(listener)
            val outValue = TypedValue()
            activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
            textView.setBackgroundResource(outValue.resourceId)
        }
        textView.isSelected = isSelected;
        return textView
    }


    /** createTextView under the names and argument order callers use: the text, then a colour resource. */
    fun createText(
        activity: Activity,
        viewGroup: ViewGroup? = null,
        text: String = "",
        @ColorRes color: Int = R.color.c_default_gray_dark,
        textSize: Float = activity.resources.getDimension(R.dimen.textSizeLarge),
        gravity: Int = 0
    ): TextView = createTextView(activity, viewGroup, text, color, textSize, gravity)

    /* ********************************** Hint TEXT VIEW ****************************************** */
    @SuppressLint("RtlHardcoded")
    fun createHintTextView(
        activity: Activity,
        title: String?
    ): TextView {
        val textView = TextView(activity)
        // The hint is returned without a parent. createHintView is the variant that also attaches
        // it.
        textView.text = Html.fromHtml(title)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            activity.resources.getDimension(R.dimen.textSizeMedium))
        textView.typeface = SupermarketApp.thinFont
        textView.setTextColor(ContextCompat.getColor(activity, R.color.c_hint_text))
        textView.minimumHeight = activity.resources.getDimension(R.dimen.y2_small_ex_height).toInt()
        // RIGHT is absolute rather than START, which is why the lint warning is suppressed.
        textView.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        return textView
    }

    /**
     * Builds a toolbar-style clickable row with the title first and the icon after it, both white.
     * The text turns gray when currentView is a MyEditText or FormFieldView whose bg_color is
     * light.
     */
    @SuppressLint("RtlHardcoded")
    fun createIconTitleRow(
        context: Context,
        title: String,
        @StringRes icon: Int,
        currentView: ButtonBarView?,
        listener: View.OnClickListener?
    ): View {
        val linearLayout = LinearLayout(context)
        linearLayout.orientation = LinearLayout.HORIZONTAL
        linearLayout.gravity = Gravity.CENTER
        val rightPadding = context.resources.getDimension(R.dimen.small_ex_padding).toInt()
        linearLayout.setPadding(rightPadding, 0, rightPadding, 0)

        val iconView = TextView(context)
        iconView.text = context.getString(icon)
        iconView.tag = "icon"

        iconView.typeface = SupermarketApp.titleFont
        iconView.setTextColor(ContextCompat.getColor(context, R.color.white))
        // The px-to-sp division gives the same sizing as createIconView, here with the
        // textSizeNormal and textSizeTitleLarge dimens.
        iconView.textSize = context.resources.getDimension(R.dimen.textSizeNormal) / context.resources.displayMetrics.density
        iconView.gravity = Gravity.CENTER

        val textView = TextView(context)
        textView.id = R.id.txtTitleToolbar
        textView.text = Html.fromHtml(title)
        textView.setTextColor(ContextCompat.getColor(context, R.color.white))
        textView.textSize = context.resources.getDimension(R.dimen.textSizeTitleLarge) / context.resources.displayMetrics.density
        linearLayout.addView(textView)
        linearLayout.addView(iconView)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            linearLayout.setBackgroundResource(R.drawable.selected_bg_recycler)
        }
        // Only the icon's height is fixed. Its width wraps the glyph plus the 10px side padding.
        iconView.height = context.resources.getDimension(R.dimen.md_keylines).toInt()
        iconView.setPadding(10, 0, 10, 0)
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(
            context.resources.getDimension(R.dimen.margin_space_middle).toInt(), 0,
            context.resources.getDimension(R.dimen.margin_space_middle).toInt(), 0
        )
        linearLayout.layoutParams = params
        listener?.let { linearLayout.setOnClickListener(it) }

        // darker text on light field backgrounds
        if (currentView != null && (currentView is MyEditText || currentView is FormFieldView) && AppUtils.isLightColor(currentView!!.bg_color)) {
            iconView.setTextColor(ContextCompat.getColor(context, R.color.c_default_gray))
            textView.setTextColor(ContextCompat.getColor(context, R.color.c_default_gray))
        }
        return linearLayout
    }

    /**
     * Only VISIBLE children are counted, so gone or invisible rows do not break the alternation.
     * For children [A visible, B gone, C visible], A gets ctr 1 and is cleared, B is skipped, and
     * C gets ctr 2 and is striped.
     */
    fun applyZebraStripes(activity: Activity, viewGroup: ViewGroup, isFullBg: Boolean = true) {
        var ctr = 0
        val maxChildIndex = viewGroup.childCount
        for (z in 0 until maxChildIndex) {
            val currentView = viewGroup.getChildAt(z)
            if (currentView.visibility == View.VISIBLE) {
                // Even-numbered visible children, the 2nd, 4th and so on, get the dark background.
                // Odd ones have their background removed, so running this again after visibility
                // changes restripes correctly.
                ctr++
                if (ctr % 2 == 0) {
                    if (isFullBg) {
                        currentView.setBackgroundResource(R.drawable.rectangle_dark)
                    } else
                        currentView.setBackgroundColor(ContextCompat.getColor(activity, R.color.c_black_trans))
                    // A TitledView's inner textView is tinted too, otherwise its own background
                    // would hide the stripe.
                    if (currentView is TitledView) {
                        currentView.textView?.setBackgroundColor(ContextCompat.getColor(activity, R.color.c_black_trans))
                    }
                } else {
                    currentView.background = null
                    if (currentView is TitledView) {
                        currentView.textView?.background = null
                    }
                }
            }
        }
    }

    /**
     * Puts two form fields side by side in a new horizontal row, which is added to wraper at index
     * posLayout or at the end. It then sets the margins of the inner input views and gives
     * MyEditText and FormFieldView fields the wraper's background colour.
     */
    @SuppressLint("RtlHardcoded")
    fun createPairRow(
        activity: Activity,
        wraper: LinearLayout,
        v1: ButtonBarView,
        v2: ButtonBarView,
        posLayout: Int? = null
    ): LinearLayout {
        /// creating row, add panel to it and change weight of panels
        val layout = LinearLayout(activity)
        // The fields are added before their params are cast, so the row has already turned their
        // params into LinearLayout params. Weight 1 on each lets the two share the row's spare
        // width.
        layout.addView(v1)
        layout.addView(v2)
        var param = v1.layoutParams as LinearLayout.LayoutParams
        param.weight = 1F
        param = v2.layoutParams as LinearLayout.LayoutParams
        param.weight = 1F

        if (posLayout != null) {
            wraper.addView(layout, posLayout!!)
        } else {
            wraper.addView(layout)
        }
        // The inner input view is picked according to the field's type. Each of v1 and v2 must be
        // a MyEditText, FormFieldView, MyDateView or MySpinner, because a null view1 or view2
        // makes the non-null RelativeLayout cast below throw.
        var view1: View? = null
        var view2: View? = null
        if (v1 is MyEditText)
            view1 = v1.editText
        if (v2 is MyEditText)
            view2 = v2.editText
        if (v1 is FormFieldView)
            view1 = v1.input
        if (v2 is FormFieldView)
            view2 = v2.input
        if (v1 is MyDateView)
            view1 = v1.textView.input
        if (v2 is MyDateView)
            view2 = v2.textView.input
        if (v1 is MySpinner)
            view1 = v1.textView.input
        if (v2 is MySpinner)
            view2 = v2.textView.input
        val margin = AppUtils.getDimensionPx(R.dimen.marginDef).toInt()
        // Each description id is looked up and cast only when it exists in v1. The txtDesc view is
        // expected inside a RelativeLayout and tv_desc inside a LinearLayout.
        if(v1.findViewById<TextView>(R.id.txtDesc)!=null) {
            var param2 = v1.findViewById<TextView>(R.id.txtDesc).layoutParams as RelativeLayout.LayoutParams
            param2.setMargins(0, 0, margin, 0)
        }
        if(v1.findViewById<TextView>(R.id.tv_desc)!=null) {
            var param3 = v1.findViewById<TextView>(R.id.tv_desc).layoutParams as LinearLayout.LayoutParams
            param3.setMargins(0, 0, margin, 0)
        }
        // The first input gets left and top margins only, and the second gets left, top and right.
        // This leaves one margin between the fields and one at each outer edge.
        var params = view1?.layoutParams as RelativeLayout.LayoutParams
        params.setMargins(margin, margin, 0, 0)
        params = view2?.layoutParams as RelativeLayout.LayoutParams
        params.setMargins(margin, margin, margin, 0)
        /////////// set bg
        if (v1 is MyEditText)
            // These steps run after the row is added, so the fields can copy wraper's
            // ColorDrawable colour.
            applyMyEditTextStyle(wraper, activity, v1)
        if (v2 is MyEditText)
            applyMyEditTextStyle(wraper, activity, v2)
        if (v1 is FormFieldView)
            applyY2Style(wraper, activity, v1)
        if (v2 is FormFieldView)
            applyY2Style(wraper, activity, v2)
        return layout
    }


    /* Two fields side by side in one row, under the names callers use. */
    fun addTwoViewsInRow(activity: Activity, wraper: LinearLayout, v1: ButtonBarView, v2: ButtonBarView): LinearLayout =
        createPairRow(activity, wraper, v1, v2)

    /** The two date fields of a range in one row. */
    fun createDateLayout(activity: Activity, wraper: LinearLayout, v1: ButtonBarView, v2: ButtonBarView): LinearLayout =
        createPairRow(activity, wraper, v1, v2)

    /**
     * Forwards unchanged to createPairRow, as do applyEditTextPair and createEditRow below.
     */
    fun addRow(activity: Activity, wraper: LinearLayout, v1: ButtonBarView, v2: ButtonBarView): LinearLayout =
        createPairRow(activity, wraper, v1, v2)

    fun applyEditTextPair(activity: Activity, wraper: LinearLayout, v1: ButtonBarView, v2: ButtonBarView): LinearLayout =
        createPairRow(activity, wraper, v1, v2)

    fun createEditRow(activity: Activity, wraper: LinearLayout, v1: ButtonBarView, v2: ButtonBarView): LinearLayout =
        createPairRow(activity, wraper, v1, v2)

    /* A title and its value in one row, under the names callers use. */
    fun addTableRow(activity: Activity, wraper: ViewGroup, title: String, desc: String): TableRow =
        createTitleDescTableRow(activity, wraper, title, desc)

    /**
     * Forwards to createTitleDescLinearLayout with its defaults, which are selectable description,
     * RIGHT gravity and the dark gray colour.
     */
    fun addTitleDescRow(activity: Activity, wraper: ViewGroup, title: String, desc: String): LinearLayout =
        createTitleDescLinearLayout(activity, wraper, title, desc)

    /** A text row, as createTextView makes it. */
    fun createTextRow(activity: Activity, viewGroup: ViewGroup?, text: String, gravity: Int = 0): TextView =
        createTextView(activity, viewGroup, text, gravity = gravity)

    /** A hint line (createHintTextView), added to viewGroup when one is given. */
    fun createHintView(activity: Activity, viewGroup: ViewGroup?, text: String?): TextView {
        // The hint is built detached and then attached when a parent is given.
        val textView = createHintTextView(activity, text)
        viewGroup?.addView(textView)
        return textView
    }

    /** A bold heading line. */
    fun addHeader(activity: Activity, viewGroup: ViewGroup?, text: String, gravity: Int = 0): TextView {
        // The bold font replaces the thin font that createTextView set.
        val textView = createTextView(activity, viewGroup, text, gravity = gravity)
        textView.typeface = SupermarketApp.boldFont
        return textView
    }

    /** A thin full-width line. */
    fun addDivider(activity: Activity, viewGroup: ViewGroup): View {
        val line = View(activity)
        line.setBackgroundColor(ContextCompat.getColor(activity, R.color.line_field))
        viewGroup.addView(line)
        // Layout params exist only after addView. The height is one dp rounded down, with a floor
        // of 1: density 2.75 gives 2px, and density 0.75 gives 0, which is raised to 1.
        line.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        line.layoutParams.height = activity.resources.displayMetrics.density.toInt().coerceAtLeast(1)
        return line
    }

    fun addSeparator(activity: Activity, viewGroup: ViewGroup): View = addDivider(activity, viewGroup)

    /** Puts a thin line between the children of viewGroup. */
    fun applyDividers(activity: Activity, viewGroup: ViewGroup) {
        // The children are copied before removeAllViews, because indexes shift while views are
        // removed. Three children come back as child, line, child, line, child.
        val children = (0 until viewGroup.childCount).map { viewGroup.getChildAt(it) }
        viewGroup.removeAllViews()
        children.forEachIndexed { i, child ->
            if (i > 0) addDivider(activity, viewGroup)
            viewGroup.addView(child)
        }
    }

    fun applyLayoutDividers(activity: Activity, viewGroup: ViewGroup) = applyDividers(activity, viewGroup)

    /** Zebra stripes on the rows of viewGroup, as applyZebraStripes. */
    fun setupChildren(activity: Activity, viewGroup: ViewGroup, isFullBg: Boolean = true) =
        applyZebraStripes(activity, viewGroup, isFullBg)

    /** Gives a row the pressed-state background of a clickable item. */
    fun decorateRow(activity: Activity, view: View) {
        val outValue = TypedValue()
        activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        view.setBackgroundResource(outValue.resourceId)
        // Setting clickable lets the pressed state show even when no listener is attached.
        view.isClickable = true
    }

    /** A text in a rounded card. */
    fun addTextCard(activity: Activity, viewGroup: ViewGroup?, text: String, gravity: Int = 0): CardView {
        val card = CardView(activity)
        card.radius = activity.resources.getDimension(R.dimen.radius)
        val margin = activity.resources.getDimension(R.dimen.marginDef).toInt()
        // The text view is added to the card with the card's own layout params, then padded by
        // marginDef on every side.
        createTextView(activity, card, text, gravity = gravity).setPadding(margin, margin, margin, margin)
        viewGroup?.addView(card)
        (card.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(margin, margin, margin, margin)
        return card
    }

    /** A labelled switch; color is its background (0 keeps none), inputWidth its weight in a row. */
    fun createSwitch(activity: Activity, viewGroup: ViewGroup?, title: String, @ColorInt color: Int = 0, inputWidth: Int = 0): SwitchCompat {
        val switch = SwitchCompat(activity)
        switch.text = Html.fromHtml(title)
        switch.typeface = SupermarketApp.thinFont
        // A colour of 0 leaves the switch without a background.
        if (color != 0) switch.setBackgroundColor(color)
        val margin = activity.resources.getDimension(R.dimen.marginDef).toInt()
        switch.setPadding(margin, margin, margin, margin)
        viewGroup?.addView(switch)
        // With a positive inputWidth in a LinearLayout, the weight sets the size. In a horizontal
        // row the width is 0, so weight alone decides: weight 2 beside a weight-1 sibling takes
        // two thirds of the spare width. In a vertical layout it fills the width.
        if (viewGroup is LinearLayout && inputWidth > 0) {
            val width = if (viewGroup.orientation == LinearLayout.HORIZONTAL) 0 else ViewGroup.LayoutParams.MATCH_PARENT
            switch.layoutParams = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, inputWidth.toFloat())
        }
        return switch
    }

    /** A chip with a text and a clear icon whose id is clearId (the caller sets its click). */
    private fun createChip(activity: Activity, text: String, clearId: Int): LinearLayout {
        val chip = LinearLayout(activity)
        chip.orientation = LinearLayout.HORIZONTAL
        chip.gravity = Gravity.CENTER_VERTICAL
        // The fill is divider_low and the stroke line_field, using createRoundedDrawable's default
        // 3px stroke and y2_radius corners.
        chip.background = createRoundedDrawable(
            ContextCompat.getColor(activity, R.color.divider_low), ContextCompat.getColor(activity, R.color.line_field)
        )
        val padding = activity.resources.getDimension(R.dimen.small_ex_padding).toInt()
        chip.setPadding(padding, 0, padding, 0)
        createTextView(activity, chip, text, textSize = activity.resources.getDimension(R.dimen.textSizeMedium))
        val clear = createIconView(activity, chip, R.string.icon_clear, ContextCompat.getColor(activity, R.color.c_default_gray_dark))
        // createIconView gave the icon R.id.icon. That id is replaced here so callers can find the
        // clear icon by clearId.
        clear.id = clearId
        return chip
    }

    /**
     * createFlexItem and createItemRow differ only in the id of the clear icon.
     */
    fun createFlexItem(activity: Activity, text: String): LinearLayout = createChip(activity, text, R.id.delete)

    fun createItemRow(activity: Activity, text: String): LinearLayout = createChip(activity, text, R.id.imgClear)

    private fun applyMyEditTextStyle(layout: LinearLayout?, activity: Activity?, v: MyEditText) {
        // The field takes the parent's colour only when that background is a plain ColorDrawable.
        // Otherwise it keeps its current bg_color. This must come before the lightness check,
        // which reads bg_color.
        if (layout?.background is ColorDrawable) {
            v.bg_color = (layout.background as ColorDrawable).color
        }
        // On a light background the text is switched to gray. On a dark one the existing text
        // colour is kept.
        if (AppUtils.isLightColor(v.bg_color)) {
            v.textColor = ContextCompat.getColor(activity!!, R.color.c_default_gray)
            v.editText.setTextColor(v.textColor)
        }
        v.setBackgroundColor(v.bg_color)
        v.txtDesc.setBackgroundColor(v.bg_color)
        // The edit box gets back its defBg, while the field and its description carry the row
        // colour.
        v.editText.background = v.defBg
    }

    private fun applyY2Style(layout: LinearLayout?, activity: Activity?, v: FormFieldView) {
        // Same steps as applyMyEditTextStyle, applied to a FormFieldView's input.
        if (layout?.background is ColorDrawable) {
            v.bg_color = (layout.background as ColorDrawable).color
        }
        if (AppUtils.isLightColor(v.bg_color)) {
            v.textColor = ContextCompat.getColor(activity!!, R.color.c_default_gray)
            v.input.setTextColor(v.textColor)
        }
        v.setBackgroundColor(v.bg_color)
        v.txtDesc.setBackgroundColor(v.bg_color)
        v.input.background = v.defBg
    }

    /**
     * Builds a filled rectangle with equal rounded corners and an optional stroke. strokeWidth is
     * in pixels and radius defaults to the y2_radius dimen.
     */
    fun createRoundedDrawable(color: Int, strokeColor: Int, strokeWidth: Int = 3,
        radius: Float = AppUtils.getDimensionPx(R.dimen.y2_radius), noStroke: Boolean = false
    ): GradientDrawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        // GradientDrawable expects eight values, an x and y radius for each of the four corners,
        // so all corners get the same circular radius.
        shape.cornerRadii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
        shape.setColor(color)
        // With noStroke true the strokeColor and strokeWidth are ignored.
        if (!noStroke)
            shape.setStroke(strokeWidth, strokeColor)
        return shape
    }
}
