/*
 * Formats numbers for display with one shared DecimalFormat using US symbols. It is created on
 * first use with grouping and a fraction limit taken from the settings table. Plain, HTML-styled
 * and signed variants all build on format, and formatNumber adds the user's choice of digits on
 * top. reset discards the cached formatter and builds a new one, so a changed setting takes
 * effect.
 */
package tools

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import tools.Extensions.Companion.cleanText
import tools.Extensions.Companion.toLatinDigits

object PriceFormatter {
    /** Callers written against a singleton accessor (PriceFormatter.instance.x) reach the object. */
    val instance: PriceFormatter
        get() = this

    /**
     * The cached formatter, null until decimalFormatter first runs and again after reset.
     */
    private var formatter: DecimalFormat? = null

    val decimalFormatter: DecimalFormat
        get() {
            if (formatter == null) {
                formatter = NumberFormat.getInstance(Locale.US) as DecimalFormat
                formatter!!.applyPattern("#,###.##")
                // The pattern allows two fraction digits, then max_monetary (default 2) replaces
                // that limit. With 2, 1234.567 prints "1,234.57"; with 3, 0.1234 prints "0.123".
                formatter!!.setMaximumFractionDigits(SettingTable.instance.getIntOrDefault("max_monetary", 2))
            }

            return formatter!!
        }

    fun formatPlain(number: Number?): String {
        val formatted = format(number)
        return AppUtils.wrapBold(formatted)
    }

    fun formatPlain(text: String?): String = formatPlain(AppUtils.parseDouble(text))

    fun formatLocalized(number: Number?): String {
        val formatted = format(number)
        return AppUtils.wrapRed(AppUtils.wrapBold(formatted))
    }

    fun format(number: Number?): String {
        return decimalFormatter.format(number)
    }

    /** A number in the app's format with the digits the user chose (setting faNumbersInApp). */
    fun formatNumber(number: Number?): String {
        // A null number is formatted as 0.
        return AppUtils.toLocal(format(number ?: 0))
    }

    /** A number stored as text (e.g. a product's weight), formatted the same way. */
    fun formatNumber(text: String?): String = formatNumber(AppUtils.parseDouble(text))

    fun formatPrice(number: Number?): String = formatNumber(number)

    /** The formatted number in bold, for Html.fromHtml. */
    fun formatHtml(number: Number?): String = AppUtils.wrapBold(formatNumber(number))

    fun formatUnsigned(value: Double): String {
        // Removes the " - " marker, so -1500 gives "1,500" still in the bold blue styling.
        return formatAmount(value).replace(" - ", "")
    }

    // Negative amounts get the sign written as " - " next to the absolute value.
    fun formatAmount(value: Double, latinDigits: Boolean = false): String {
        var number:String
        if (value >= 0) {
            val formatted = format(value)
            number = AppUtils.wrapBold(formatted)
        } else {
            // Negatives are shown as the absolute value followed by " - " and styled bold and
            // blue, so -1500 gives "1,500 - ".
            val positive = format(Math.abs(value)) + " - "
            number = AppUtils.styleText(positive, true, true)
        }
        // With latinDigits the result above is replaced. Negatives put " - " first and are wrapped
        // in bold and then red through cleanText and toLatinDigits.
        if (latinDigits) {
            if (value >= 0) {
                val formatted = format(value)
                number = AppUtils.wrapBold(formatted)
            } else {
                val resultLine = " - " + format(Math.abs(value))
                number = resultLine.cleanText().toLatinDigits()
            }
        }

        return number
    }

    fun formatSigned(value: Double): String {
        val line: String
        if (value >= 0) {
            line = format(value)
        } else {
            val negativeLine = format(Math.abs(value)) + " - "
            // Negatives here are blue but not bold, with the sign written after the number.
            line = AppUtils.styleText(negativeLine, false, true)
        }

        return line
    }

    fun reset() {
        formatter = null
        // Reading the property builds the new formatter at once, with the current max_monetary
        // setting.
        decimalFormatter
    }
}
