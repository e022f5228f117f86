/*
 * Sets the sample text to value percent of sdp12, then stores the raw percentage under "textSize".
 */
package ir.zallemex.supermarket

import android.widget.TextView

internal class TextSizePlusChange(val txtSample: TextView, val sdp12: Float) : (Double) -> Unit {
    override fun invoke(value: Double) {
        // For example, value 80 with sdp12 20 gives a text size of 16 scaled pixels.
        txtSample.textSize = (sdp12 * (value / 100)).toFloat()
        SupermarketApp.instance.preferences.edit().putFloat("textSize", value.toFloat()).apply()
    }
}
