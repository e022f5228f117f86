package tools.calculator.calcdialog

import android.app.Dialog
import java.math.BigDecimal

/**
 * The calculator's state behind CalcDialog: the expression typed so far, the number being typed
 * (as text, so "0." and trailing zeros show as typed) and the last result. Every change is shown
 * through the dialog's show/set functions.
 */
class CalcPresenter {
    private var view: CalcDialog? = null
    private val expression = Expression()
    /** The number being typed; null when none is. */
    private var currentValue: String? = null
    /** The result of the last evaluation, until something new is typed. */
    private var resultValue: BigDecimal? = null
    private var error = false

    fun attach(view: CalcDialog, value: BigDecimal) {
        this.view = view
        resetState()
        // The field's number is the starting result, so confirming at once keeps it and an
        // operator continues from it.
        if (value.signum() != 0) resultValue = value.stripTrailingZeros()
        updateDisplay()
    }

    fun dismissed() {
        view = null
    }

    fun inputDigit(digit: Int) {
        startNewEntryIfNeeded()
        var text = currentValue ?: ""
        if (text.replace("-", "").replace(".", "").length >= MAX_DIGITS) return
        text = when (text) {
            "0" -> "$digit"
            "-0" -> "-$digit"
            else -> text + digit
        }
        currentValue = text
        updateDisplay()
    }

    fun inputDecimal() {
        startNewEntryIfNeeded()
        val text = currentValue ?: ""
        if (text.contains(".")) return
        currentValue = if (text.isEmpty() || text == "-") "${text}0." else "$text."
        updateDisplay()
    }

    fun backspace() {
        if (error) {
            resetState()
        } else if (currentValue == null && resultValue != null) {
            // The result becomes an entry again so it can be edited.
            currentValue = resultValue!!.toPlainString()
            resultValue = null
        }
        val text = currentValue ?: return updateDisplay()
        currentValue = if (text.length <= 1 || text == "-0" || (text.length == 2 && text.startsWith("-"))) null
        else text.substring(0, text.length - 1)
        updateDisplay()
    }

    /** Drops the number being typed; the expression stays. */
    fun clearEntry() {
        if (error) {
            resetState()
        } else if (currentValue != null) {
            currentValue = null
        } else {
            resultValue = null
        }
        updateDisplay()
    }

    fun resetState() {
        expression.clear()
        currentValue = null
        resultValue = null
        error = false
        updateDisplay()
    }

    fun clearAll() {
        resetState()
    }

    fun setOperator(operator: Expression.Operator) {
        if (error) return
        val entry = currentValue
        when {
            entry != null -> {
                expression.numbers.add(parse(entry))
                currentValue = null
            }
            // An operator right after another one replaces it.
            expression.operators.size == expression.numbers.size && expression.operators.isNotEmpty() -> {
                expression.operators.removeAt(expression.operators.size - 1)
            }
            else -> expression.numbers.add(resultValue ?: BigDecimal.ZERO)
        }
        resultValue = null
        expression.operators.add(operator)
        updateDisplay()
    }

    fun toggleSign() {
        if (error) return
        val entry = currentValue
        if (entry != null) {
            currentValue = if (entry.startsWith("-")) entry.substring(1) else "-$entry"
        } else if (resultValue != null) {
            resultValue = resultValue!!.negate()
        } else {
            currentValue = "-0"
        }
        updateDisplay()
    }

    fun evaluate() {
        if (error) return
        currentValue?.let { expression.numbers.add(parse(it)) }
        currentValue = null
        // A trailing operator without its operand is dropped.
        if (expression.operators.size == expression.numbers.size && expression.operators.isNotEmpty()) {
            expression.operators.removeAt(expression.operators.size - 1)
        }
        if (expression.isEmpty()) return updateDisplay()
        val shown = expression.format() + " ="
        try {
            resultValue = expression.evaluate()
            expression.clear()
            updateDisplay()
            view?.showExpression(shown)
            view?.setExpressionVisible(true)
            view?.setAnswerVisible(true)
        } catch (e: ArithmeticException) {
            expression.clear()
            error = true
            view?.showExpression(shown)
            view?.setExpressionVisible(true)
            view?.showStatus(STATUS_DIVISION_BY_ZERO)
        }
    }

    /** Writes the shown number into the field; an unfinished expression is evaluated first. */
    fun confirm() {
        if (!error && (currentValue != null || !expression.isEmpty())) evaluate()
        if (error) return
        view?.showAmount(resultValue ?: BigDecimal.ZERO)
    }

    fun cancel(dialog: Dialog) {
        dialog.dismiss()
    }

    private fun startNewEntryIfNeeded() {
        if (error) resetState()
        // Typing after a result starts a new number; the result is dropped unless an operator
        // follows it.
        if (currentValue == null) resultValue = null
    }

    private fun parse(text: String): BigDecimal {
        val clean = text.removeSuffix(".")
        return if (clean.isEmpty() || clean == "-") BigDecimal.ZERO else BigDecimal(clean)
    }

    private fun updateDisplay() {
        val v = view ?: return
        v.setAnswerVisible(false)
        v.setSignVisible(true)
        v.setDecimalEnabled(currentValue?.contains(".") != true)
        v.setExpressionVisible(!expression.isEmpty())
        v.showExpression(expression.format())
        val entry = currentValue
        when {
            entry != null -> v.showValueText(entry)
            resultValue != null -> v.showValueText(resultValue!!.toPlainString())
            expression.isEmpty() -> v.showStatus(STATUS_EMPTY)
            else -> v.showValueText("")
        }
    }

    companion object {
        private const val MAX_DIGITS = 16
        /** Nothing typed yet: CalcDialog.showStatus shows the start hint. */
        const val STATUS_EMPTY = 0
        /** CalcDialog.showStatus shows the wrong-calculation message. */
        const val STATUS_DIVISION_BY_ZERO = 2
    }
}
