/*
 * Shows a calculator dialog seeded with the number in editText and writes the confirmed result
 * back into it. show() inflates the layout, labels each button and wires it to a CalcPresenter,
 * then attaches the presenter with the starting value. From then on the presenter drives the
 * display through the public set and show methods here. Those methods dereference views that
 * show() assigns, so they must not be called before show() has run. Every dismissal of the dialog
 * is passed to the presenter through dismissed().
 */
package tools.calculator.calcdialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.TextView

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

import java.math.BigDecimal

import tools.AppUtils
import tools.PopUps
import tools.PriceFormatter
import tools.custom_views.BottomView

class CalcDialog(private val editText: EditText, private val activity: Activity) {
    /**
     * Holds the buttonIds table that maps each digit 0 to 9 to its view id in dialog_calc.
     */
    val buttons: CalcButtons? = CalcButtons()
    /**
     * Null until show() attaches it; the click handlers dereference it with !!.
     */
    private var presenter: CalcPresenter? = null
    private var valueTxv: TextView? = null
    private var expressionTxv: TextView? = null
    lateinit var signBtn: TextView
    private var decimalSepBtn: TextView? = null
    private var equalBtn: TextView? = null
    private var expressionScroll: HorizontalScrollView? = null
    private lateinit var history: ArrayList<Any>
    lateinit var answerBtn: TextView

    @SuppressLint("SetTextI18n")
    fun show() {
        val inflater = activity.layoutInflater
        val calculatorLayout =
            inflater.inflate(R.layout.dialog_calc, null)
        val popupDialog = PopUps.createDialog(activity, calculatorLayout)
        // The dialog is shown on the UI thread only while the activity is not finishing; the views
        // below are found and wired either way.
        if (!activity.isFinishing) {
            activity.runOnUiThread {
                showDialog(
                    popupDialog!!
                )
            }
        }

        val titleTxv = calculatorLayout.findViewById<TextView>(R.id.txv_title)
        titleTxv.text = activity.getString(R.string.calculator)

        history = ArrayList()

        valueTxv = calculatorLayout.findViewById<View>(R.id.value_view) as TextView
        expressionScroll =
            calculatorLayout.findViewById(R.id.scroll_expression)
        expressionTxv = calculatorLayout.findViewById<View>(R.id.expression_view) as TextView

        //FUNC BUTTONS
        val eraseBtn = calculatorLayout.findViewById<View>(R.id.btn_erase) as CalcEraseButton
        eraseBtn.setEraseListener(object : CalcEraseButton.EraseListener {
            override fun onTap() {
                presenter?.clearEntry()
            }

            override fun onLongPress() {
                presenter!!.resetState()
            }
        })

        //DIGIT BUTTONS
        for (i in 0..9) {
            // Index i of buttonIds is the button for digit i, and its label is set to match, so
            // the id order decides which digit each button enters.
            val digitBtn =
                calculatorLayout.findViewById<View>(
                    buttons!!.ids.buttonIds[i]
                ) as TextView
            digitBtn.text = "" + i
            digitBtn.setOnClickListener { v: View? -> onDigitClick(i, v!!) }
        }

        //000 BUTTON
        val zeroThreetimesBtn =
            calculatorLayout.findViewById<View>(R.id.btn_000) as TextView
        zeroThreetimesBtn.text = "000"
        // Sends three separate zero digits, exactly as if the 0 button were pressed three times.
        zeroThreetimesBtn.setOnClickListener { v: View -> onZeroClick(v) }

        //OPERATOR BUTTONS
        val addBtn = calculatorLayout.findViewById<View>(R.id.btn_add) as TextView
        val subtractBtn = calculatorLayout.findViewById<View>(R.id.btn_subtract) as TextView
        val multiplyBtn = calculatorLayout.findViewById<View>(R.id.btn_multiply) as TextView
        val divideBtn = calculatorLayout.findViewById<View>(R.id.btn_divide) as TextView
        val percentBtn = calculatorLayout.findViewById<View>(R.id.btn_percent) as TextView
        addBtn.text = "+"
        subtractBtn.text = "-"
        multiplyBtn.text = "*"
        divideBtn.text = "/"
        percentBtn.text = "%"
        addBtn.setOnClickListener { v: View -> onAddClick(v) }
        subtractBtn.setOnClickListener { v: View -> onSubtractClick(v) }
        multiplyBtn.setOnClickListener { v: View -> onMultiplyClick(v) }
        divideBtn.setOnClickListener { v: View -> onDivideClick(v) }

        //SIGN BUTTON
        signBtn = calculatorLayout.findViewById<View>(R.id.btn_sign) as TextView
        signBtn.text = "±"
        signBtn.setOnClickListener { v: View -> onSignClick(v) }

        //DECIMAL BUTTON
        decimalSepBtn = calculatorLayout.findViewById<View>(R.id.btn_decimal) as TextView
        decimalSepBtn!!.text = "."
        decimalSepBtn!!.setOnClickListener { v: View -> onDecimalClick(v) }

        //EQUALS BUTTON
        equalBtn = calculatorLayout.findViewById<View>(R.id.btn_display_result) as TextView
        equalBtn!!.text = "="
        equalBtn!!.setOnClickListener { v: View -> onEqualClick(v) }

        //ANSWER BUTTON
        answerBtn = calculatorLayout.findViewById<View>(R.id.btn_answer) as TextView
        // The answer button confirms and dismisses exactly as the confirm button does.
        answerBtn.setOnClickListener { v: View -> this.onConfirmClick(popupDialog, v) }

        //CLEAR ALL
        val clearAllBtn =
            calculatorLayout.findViewById<View>(R.id.btn_clear)
        clearAllBtn.setOnClickListener { v: View -> this.onClearAllClick(v) }


        val confirmBtn = calculatorLayout.findViewById<View>(R.id.btn_confirm)
        confirmBtn.setOnClickListener { v: View -> this.onConfirmClick(popupDialog, v) }

        val cancelBtn = calculatorLayout.findViewById<View>(R.id.btn_cancel)
        cancelBtn.setOnClickListener { v: View -> this.onCancelClick(popupDialog, v) }


        presenter = CalcPresenter()
        // The presenter starts from the number parsed from editText at this moment, and is
        // attached only after every listener has been wired.
        presenter!!.attach(
            this,
            BigDecimal.valueOf(AppUtils.parseTextDouble(editText))
        )
        // Runs for every dismissal, including the one made by onConfirmClick, and forwards it to
        // the presenter.
        popupDialog.setOnDismissListener { dialog: DialogInterface? ->
            this.onDialogDismiss(
                dialog!!
            )
        }
        val bottomView =
            calculatorLayout.findViewById<View>(R.id.bottom_view) as BottomView
        bottomView.animateShow()
        // Shows the formatted starting value before any presenter update reaches the value view.
        valueTxv!!.text = PriceFormatter.formatNumber(
            AppUtils.parseTextDouble(editText).toDouble()
        )

        AppUtils.applyFontsToViews(calculatorLayout as ViewGroup, false)
    }

    private fun showDialog(popupDialog: Dialog) {
        popupDialog.show()
    }

    private fun onDigitClick(digit: Int, v: View) {
        presenter!!.inputDigit(digit)
    }

    private fun onBackspaceClick(v: View) {
        presenter!!.backspace()
    }

    private fun onClearAllClick(v: View) {
        presenter!!.clearAll()
    }

    /**
     * confirm() runs before dismiss(), so the presenter can call showAmount while the dialog is
     * still open; the dismissal then also triggers dismissed().
     */
    private fun onConfirmClick(dialog: Dialog, v: View) {
        presenter!!.confirm()
        dialog.dismiss()
    }

    private fun onCancelClick(dialog: Dialog, v: View) {
        presenter!!.cancel(dialog)
    }

    private fun onDialogDismiss(di: DialogInterface) {
        if (presenter != null) presenter!!.dismissed()
    }

    private fun onZeroClick(v: View) {
        presenter!!.inputDigit(0)
        presenter!!.inputDigit(0)
        presenter!!.inputDigit(0)
    }

    private fun onAddClick(v: View) {
        presenter!!.setOperator(Expression.Operator.ADD)
    }

    private fun onSubtractClick(v: View) {
        presenter!!.setOperator(Expression.Operator.SUBTRACT)
    }

    private fun onMultiplyClick(v: View) {
        presenter!!.setOperator(Expression.Operator.MULTIPLY)
    }

    private fun onDivideClick(v: View) {
        presenter!!.setOperator(Expression.Operator.DIVIDE)
    }

    private fun onSignClick(v: View) {
        presenter!!.toggleSign()
    }

    private fun onDecimalClick(v: View) {
        presenter!!.inputDecimal()
    }

    private fun onEqualClick(v: View) {
        presenter!!.evaluate()
    }

    private fun scrollExpressionToEnd() {
        // Scrolls so that the newest end of a long expression stays in view.
        expressionScroll!!.fullScroll(View.FOCUS_RIGHT)
    }

    fun setDecimalEnabled(enabled: Boolean) {
        decimalSepBtn!!.isEnabled = enabled
    }

    fun setExpressionVisible(visible: Boolean) {
        // GONE removes the expression row from the layout, unlike the INVISIBLE used for the sign
        // button.
        expressionScroll!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setSignVisible(visible: Boolean) {
        // INVISIBLE keeps the button's slot in the layout while hiding it.
        signBtn.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun setAnswerVisible(visible: Boolean) {
        // The answer and equals buttons swap: when answer shows, equals turns INVISIBLE and keeps
        // its slot; when answer is GONE, equals shows.
        answerBtn.visibility = if (visible) View.VISIBLE else View.GONE
        equalBtn!!.visibility = if (visible) View.INVISIBLE else View.VISIBLE
    }

    fun showAmount(decimal: BigDecimal) {
        // The only place where the dialog writes to editText, as formatted text rather than the
        // raw BigDecimal.
        editText.setText(PriceFormatter.formatNumber(decimal))
    }

    fun setNormalValueTextSize() {
        // Restores size 26 after showStatus has shrunk the value text to 20.
        valueTxv!!.textSize = AppUtils.getDimensionDp(R.dimen.size_26).toFloat()
    }

    fun showStatus(status: Int) {
        // Status messages use size 20. Statuses 2 and 3 share the wrong-calculation text, 0 shows
        // the start text, and any other value changes only the size.
        valueTxv!!.textSize = AppUtils.getDimensionDp(R.dimen.size_20).toFloat()
        if (status == 2 || status == 3) valueTxv!!.text = SupermarketApp.getContext().getString(
            R.string.wrong_calculation
        )
        if (status == 0) valueTxv!!.text = SupermarketApp.getContext().getString(R.string.start_calculation)
    }

    fun showValueText(s: String?) {
        // Always resets the size to 26, undoing any smaller size left by showStatus.
        valueTxv!!.textSize = AppUtils.getDimensionDp(R.dimen.size_26).toFloat()
        valueTxv!!.text = s
    }

    fun showExpression(text: String) {
        expressionTxv!!.text = text
        // Posted so the scroll runs after the new text is laid out; scrolling immediately could
        // use the old width.
        expressionScroll!!.post { this.scrollExpressionToEnd() }
    }
}
