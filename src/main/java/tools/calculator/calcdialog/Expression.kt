package tools.calculator.calcdialog

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The calculator's pending expression: numbers with an operator between each two. Multiplication
 * and division are applied before addition and subtraction.
 */
class Expression {
    enum class Operator(val symbol: String) {
        ADD("+"),
        SUBTRACT("-"),
        MULTIPLY("*"),
        DIVIDE("/");
    }

    val numbers = ArrayList<BigDecimal>()
    val operators = ArrayList<Operator>()

    fun isEmpty(): Boolean = numbers.isEmpty()

    fun clear() {
        numbers.clear()
        operators.clear()
    }

    /** Throws ArithmeticException on a division by zero. */
    fun evaluate(): BigDecimal {
        if (numbers.isEmpty()) return BigDecimal.ZERO
        // First pass: fold * and / into the number on their left.
        val terms = ArrayList<BigDecimal>()
        val termOps = ArrayList<Operator>()
        terms.add(numbers[0])
        for (i in operators.indices) {
            val next = numbers[i + 1]
            when (operators[i]) {
                Operator.MULTIPLY -> terms[terms.size - 1] = terms[terms.size - 1].multiply(next)
                Operator.DIVIDE -> terms[terms.size - 1] = terms[terms.size - 1].divide(next, SCALE, RoundingMode.HALF_UP)
                else -> {
                    termOps.add(operators[i])
                    terms.add(next)
                }
            }
        }
        var result = terms[0]
        for (i in termOps.indices) {
            result = if (termOps[i] == Operator.ADD) result.add(terms[i + 1]) else result.subtract(terms[i + 1])
        }
        return result.stripTrailingZeros()
    }

    /** The expression as typed, e.g. "12 + 3 * 4". */
    fun format(): String {
        val text = StringBuilder()
        for (i in numbers.indices) {
            if (i > 0) text.append(' ').append(operators[i - 1].symbol).append(' ')
            text.append(numbers[i].toPlainString())
        }
        // An operator typed after the last number is shown as waiting for its operand.
        if (operators.size == numbers.size && operators.isNotEmpty()) {
            text.append(' ').append(operators[operators.size - 1].symbol)
        }
        return text.toString()
    }

    companion object {
        /** Digits kept after the point by a division. */
        const val SCALE = 10
    }
}
