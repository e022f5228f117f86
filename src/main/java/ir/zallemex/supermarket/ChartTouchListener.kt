/*
 * Turns a tapped point on the person chart into popup text. The first line gives the series name
 * and the formatted amount with currency; the second gives the date label from the matching
 * bottom-axis value.
 */
package ir.zallemex.supermarket

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener
import lecho.lib.hellocharts.model.AxisValue
import lecho.lib.hellocharts.model.PointValue
import tools.MoneyFormatter

class ChartTouchListener internal constructor(val axisValues: List<AxisValue>, val activity: ActivityChart) : LineChartOnValueSelectListener {
    override fun onValueDeselected() {}
    override fun onValueSelected(lineIndex: Int, pointIndex: Int, value: PointValue) {
        // Takes the first axis value whose b() equals the tapped point's x, from the bottom-axis
        // list built in refreshChart.
        val date = axisValues.filter { it.b() == value.x }[0]
        val charArr = date.labelAsChars
        val d = String(charArr)
        var s = ""
        // lineIndex labels follow the order buy, sell, pay, receive, back from sell, back from
        // buy, debt.
        when (lineIndex) {
            0 -> s = activity.getString(R.string.buy) + " " + MoneyFormatter.format(value.d()) + " " + G.getCurrency()
            1 -> s = activity.getString(R.string.sell) + " " + MoneyFormatter.format(value.d()) + " " + G.getCurrency()
            2 -> s = activity.getString(R.string.pay) + " " + MoneyFormatter.format(value.d()) + " " + G.getCurrency()
            3 -> s = activity.getString(R.string.recive) + " " + MoneyFormatter.format(value.d()) + " " + G.getCurrency()
            4 -> s = activity.getString(R.string.back_from_sell) + " " + MoneyFormatter.format(value.d()) + " " + G.getCurrency()
            5 -> s = activity.getString(R.string.back_from_buy) + " " + MoneyFormatter.format(value.d()) + " " + G.getCurrency()
            // When value.d() is 0 or more it is labeled as debt; when negative it is labeled
            // request_amount with the sign dropped, so -250 shows request_amount 250.
            6 -> {
                val builder = StringBuilder()
                val textToAppend = if (value.d() >= 0) activity.getString(R.string.debt) else activity.getString(R.string.request_amount)
                builder.append(' ')
                builder.append(textToAppend)
                builder.append(' ')
                val shownAmount = if (value.d() >= 0) value.d() else Math.abs(value.d())
                val amountText = MoneyFormatter.format(shownAmount) + " ${G.getCurrency()}"
                builder.append(amountText)
                val finalText = builder.toString()
                s = finalText
            }
        }
        activity.showHtmlToast("$s<br>$d")
    }
}
