package colorpicker

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/**
 * A colour picker dialog: sliders for hue and saturation, and for brightness and alpha when they
 * are enabled, a preview of the colour with its hex code, and OK / cancel. The picked colour goes
 * to the ColorSelectListener when OK is pressed.
 */
class ColorPickerDialog private constructor(
    private val context: Context,
    private val initialColor: Int,
    private val showBrightness: Boolean,
    private val showAlpha: Boolean,
    private val showHexCode: Boolean,
    private val showIndicator: Boolean
) {

    /** Told the picked colour once OK is pressed. */
    abstract class ColorSelectListener {
        abstract fun onColorSelected(color: Int)
    }

    /** Both naming styles of the builder set the same options. */
    class ColorPickerBuilder(private val context: Context) {
        private var initialColor = Color.BLACK
        private var brightness = true
        private var alpha = false
        private var hexCode = true
        private var indicator = true

        fun initialColor(color: Int) = apply { initialColor = color }
        fun setInitialColor(color: Int) = initialColor(color)
        fun enableBrightness(enable: Boolean) = apply { brightness = enable }
        fun enableAlpha(enable: Boolean) = apply { alpha = enable }
        fun setShowAlphaSlider(show: Boolean) = enableAlpha(show)
        fun setShowHexCode(show: Boolean) = apply { hexCode = show }
        fun showIndicator(show: Boolean) = apply { indicator = show }

        /** Two tabs (wheel and sliders) in the original; here the brightness slider is the second. */
        fun setShowTwoAdvancedTabs(show: Boolean) = enableBrightness(show)

        fun build() = ColorPickerDialog(context, initialColor, brightness, alpha, hexCode, indicator)
    }

    private val hsv = FloatArray(3)
    private var alphaValue = Color.alpha(initialColor)

    init {
        Color.colorToHSV(initialColor, hsv)
    }

    val color: Int
        get() = Color.HSVToColor(alphaValue, hsv)

    /** Shows the dialog; anchor is the view that opened it. */
    fun show(anchor: View?, listener: ColorSelectListener) {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        layout.setPadding(padding, padding, padding, padding)

        val preview = TextView(context)
        preview.minHeight = padding * 3
        preview.gravity = android.view.Gravity.CENTER
        layout.addView(preview)
        fun refresh() {
            preview.setBackgroundColor(color)
            preview.text = if (showHexCode) String.format("#%08X", color) else ""
            preview.setTextColor(if (hsv[2] > 0.6f && hsv[1] < 0.5f) Color.BLACK else Color.WHITE)
        }

        fun slider(max: Int, value: Int, onChange: (Int) -> Unit) {
            val bar = SeekBar(context)
            bar.max = max
            bar.progress = value
            bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    onChange(progress)
                    refresh()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
            layout.addView(bar)
        }
        slider(360, hsv[0].toInt()) { hsv[0] = it.toFloat() }
        slider(100, (hsv[1] * 100).toInt()) { hsv[1] = it / 100f }
        if (showBrightness) slider(100, (hsv[2] * 100).toInt()) { hsv[2] = it / 100f }
        if (showAlpha) slider(255, alphaValue) { alphaValue = it } else alphaValue = 255
        if (!showIndicator) preview.minHeight = padding
        refresh()

        AlertDialog.Builder(context)
            .setView(layout)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener.onColorSelected(color) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
