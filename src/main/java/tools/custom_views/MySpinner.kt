/*
 * Shows a tappable form field that opens a dialog listing SpinnerItem rows and records the chosen
 * id. The constructor builds a FormFieldView, reuses its optional slot as a rotating arrow, and
 * either adds itself to a given LinearLayout or keeps its own background colour. A tap on the
 * field rotates the arrow and calls showPopup, which inflates a fresh dialog from array on every
 * open. Choosing a row sets the shown text and selectedId, calls selectWork and dismisses the
 * dialog. The dismiss listener turns the arrow back and clears popupOpen, which playArrowAnimation
 * reads to pick its direction.
 */
package tools.custom_views

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.RotateAnimation
import android.widget.LinearLayout
import android.widget.TextView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils
import tools.activity.ActivityRoot

class MySpinner @JvmOverloads constructor(
    mContext: Activity, p: LinearLayout?=null, set: AttributeSet?=null,
    mText:String = "",
    hintDescText:String = "", list: ArrayList<SpinnerItem>? = null,
    // The name callers give hintDescText.
    title: String = "",
    selectWork: ((Int) -> Unit)? = null
) : ButtonBarView(mContext, set) {

    var textView: FormFieldView

    var txtArrow: TextView
    lateinit var mContext: Context
    var dialog: Dialog? = null

    var THEME_BRIGHT  = 0

    var mSplitMode = false

    var disable = false
    var selectedId = 0
    var hintDescText = ""

    var popupOpen: Boolean = false
    var mPopupTitle: String = ""    // متن بالای پاپ آپ
    var mPopupDesc:String = ""              // متن نیر پاپ آپ


    private var array: ArrayList<SpinnerItem>? = null

    var selectWork: ((Int) -> Unit)? = null

    class SpinnerItem( val id: Int,  val text: String?)

    var wrapLayout: LinearLayout? = null


    /**
     * Used when inflated from XML; the context must be an ActivityRoot or the cast throws, and no
     * wrapper, items or callback are passed.
     */
    @JvmOverloads
    constructor(context: Context?,set: AttributeSet?) :this(context as ActivityRoot,null ,set)



    init {
        this.mContext = mContext
        wrapLayout = p
        this.selectWork = selectWork
        this.array = list
        // An empty hintDescText falls back to title, e.g. hintDescText "" and title "City" give
        // "City".
        this.hintDescText = hintDescText.ifEmpty { title }

        textView = FormFieldView(mContext, this, hintText = this.hintDescText)
        // Only the right padding is set, in pixels from small_p; the other three sides become
        // zero.
        textView.findViewById<View>(R.id.txtText).setPadding(
            0,
            0, AppUtils.instance.getDimensionPx(R.dimen.small_p).toInt(),
            0
        )

        txtArrow = textView.findViewById(R.id.txtOptional)
        txtArrow.setText(mContext.getString(R.string.arrow))
        txtArrow.setVisibility(VISIBLE)

        // A null list becomes an empty one, so addItem and showPopup, which use array!!, work
        // before any items are set.
        if (array == null) array = ArrayList()
        textView.setSingleLine1(true)
        textView.setOnClickListener(OnClickListener { view: View? ->
            if (disable) return@OnClickListener
            playArrowAnimation()
            showPopup()
        })
        // With a wrapper, its solid colour, if it has one, is copied into bg_color before this
        // view is added to it; otherwise the view's own background, e.g. from XML, supplies the
        // colour.
        if (wrapLayout != null) {
            if (wrapLayout!!.background is ColorDrawable)
                            bg_color = (wrapLayout!!.background as ColorDrawable).color
            wrapLayout!!.addView(this)
            setBackgroundColor(bg_color)
            textView.setBgColor(bg_color)
        } else {
            if (background is ColorDrawable) bg_color =
                (background as ColorDrawable).color
            textView.txtDesc.setBackgroundColor(bg_color)
            textView.setBackgroundColor(bg_color)
        }
    }

     fun getText(): String {
        return textView.string
    }

    fun getMArray(): ArrayList<SpinnerItem>? {
        return array
    }

    fun setPopupTitle(popupTitle:String) {
        mPopupTitle = popupTitle
    }

    /**
     * Appends the item, then resets the shown text and selectedId to the first item, so the new
     * item is not selected unless it is the first. Returns the new size.
     */
    fun addItem(id:Int,text: String?):Int {
        array!!.add(SpinnerItem(id,text))
        updateSelectedText()
        return array!!.size
    }
    /**
     * Uses size + 1 as the id, so items added only this way get 1, 2, 3; mixed with explicit ids
     * the same id can appear twice, and lookups by id take the first match.
     */
    fun addItem(text: String?):Int {
        return addItem(array!!.size + 1,text)
    }


    /**
     * Shows the first item's text and takes its id as selectedId.
     */
    private fun updateSelectedText() {
        if (array == null) return
        textView.input.setText(array!![0].text)
        selectedId = array!![0].id
    }

    fun showPopup() {
        // A new dialog is built on each call; its window background is made transparent so only
        // the inflated layout's own drawing shows.
        dialog = Dialog(mContext as Activity)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view: View = (mContext as Activity).layoutInflater.inflate(R.layout.spinner_content_box, null)
        dialog!!.setContentView(view)
        dialog!!.setCanceledOnTouchOutside(true)

        // The dialog is shown only while the activity is not finishing; the rows below are built
        // either way.
        if (!(mContext as Activity).isFinishing) dialog!!.show()

        // The layout also holds a date box, which this spinner hides.
        view.findViewById<View>(R.id.dateboxContent).visibility = View.GONE

        popupOpen = true
        val lytSpinnerContent = view.findViewById<LinearLayout>(R.id.lytSpinnerContent)
        val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
        val txtDesc = view.findViewById<TextView>(R.id.txtDesc)
        // The title and description views are hidden when their text is empty.
        if (mPopupTitle.length < 1) txtTitle.visibility = View.GONE else {
            txtTitle.text = mPopupTitle
            txtTitle.visibility = View.VISIBLE
        }
        if (mPopupDesc.length < 1) txtDesc.visibility = View.GONE else {
            txtDesc.text = mPopupDesc
            txtDesc.visibility = View.VISIBLE
        }

        // One row per item, appended in list order; each row's tag holds the item id.
        for (item in array!!) {
            val horizontalRow: View =
                (mContext as Activity).layoutInflater.inflate(R.layout.spinner_content_row, null)
            val textView = horizontalRow.findViewById<TextView>(R.id.txtText)
            val     arrow = horizontalRow.findViewById<TextView>(R.id.txtOptional)
            arrow.visibility = View.GONE

            textView.text = item.text
            horizontalRow.tag = item.id
            lytSpinnerContent.addView(horizontalRow, lytSpinnerContent.childCount)
            // Here this.textView is the spinner's field, since the local textView names the row's
            // label. Text and selectedId are updated before selectWork runs, so the callback can
            // read them.
            horizontalRow.setOnClickListener{
                this.textView.input.setText(item.text)
                selectedId = item.id
                selectWork?.invoke(item.id)
                dialog!!.dismiss()
            }

        }

        // Runs on any dismiss, by row or by outside touch: the animation still sees popupOpen as
        // true, so it turns 180 to 0, and only then is the flag cleared.
        dialog!!.setOnDismissListener {
            playArrowAnimation()
            popupOpen = false
        }

        // Styling runs after the rows are added so they are styled too.
        AppUtils.instance.styleViews(view as ViewGroup)
    }

    /**
     * Replaces the list and shows its first item; setMArray replaces it without changing the shown
     * text or selectedId.
     */
    fun setArray(array: ArrayList<SpinnerItem>?) {
        this.array = array
        updateSelectedText()
    }

    fun setBgColor(color: Int) {
        textView.setBgColor(color)
    }

    fun setHintAndDescText(text: String) {
        hintDescText = text
        textView.setDescText1(text)
        textView.input.hint = text
    }

    /**
     * Selects the first item whose id matches, without calling selectWork; an unknown id leaves
     * the text and selectedId unchanged.
     */
    fun setItemToShow(item: Int) {
        for (itemm in array!!) if (itemm.id == item) {
            textView.input.setText(itemm.text)
            selectedId = itemm.id
            break
        }
    }

    /**
     * Same as setItemToShow, but also calls selectWork with the id when a match is found.
     */
    fun setItemToShowByAction(item: Int) {
        for (itemm in array!!) if (itemm.id == item) {
            textView.input.setText(itemm.text)
            selectedId = itemm.id
            selectWork?.invoke(item)
            break
        }
    }

    fun setMArray(array: ArrayList<SpinnerItem>?) {
        this.array = array
    }

    fun setOnItemClick(selectWork: (Int) -> Unit) {
        this.selectWork = selectWork
    }

    /**
     * On opening, the click handler calls this before showPopup sets popupOpen, so it rotates 0 to
     * 180; closing reverses it. The pivot is the arrow's centre, fillAfter keeps the end angle and
     * the overshoot runs for 400 ms.
     */
    private fun playArrowAnimation() {
        var startAngle: Float
        var endAngle: Float
        if (popupOpen) {
            startAngle = 180f
            endAngle = 0f
        } else {
            startAngle = 0f
            endAngle = 180f
        }
        val anim = RotateAnimation(
            startAngle,
            endAngle,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        anim.duration = 400
        anim.interpolator = OvershootInterpolator()
        anim.fillAfter = true
        txtArrow.startAnimation(anim)
    }

    companion object{
        /**
         * Each access builds a new list with ids 0 and 1, so callers may change it freely.
         */
        val persianItems: ArrayList<SpinnerItem>
            get() = arrayListOf(
                SpinnerItem(0,"ایران یکان"),
                SpinnerItem(1,"ایران سانس")
            )
        /**
         * Built on each access from string resources through the application context, with ids 0
         * to 3.
         */
        val resourceItems: ArrayList<SpinnerItem>
            get() = arrayListOf(
                SpinnerItem(0,SupermarketApp.context.getString(R.string.persian)),
                SpinnerItem(1,SupermarketApp.context.getString(R.string.english)),
                SpinnerItem(2,SupermarketApp.context.getString(R.string.math)),
                SpinnerItem(3,SupermarketApp.context.getString(R.string.cancel) )
            )

    }
}
