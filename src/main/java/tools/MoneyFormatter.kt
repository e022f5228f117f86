package tools

/** The number formats of the older screens, on PriceFormatter. */
object MoneyFormatter {
    @JvmStatic fun format(number: Number?): String = PriceFormatter.formatNumber(number)
    @JvmStatic fun formatAmount(value: Double): String = PriceFormatter.formatAmount(value)
    @JvmStatic fun formatPlain(number: Number?): String = PriceFormatter.formatPlain(number)
}
