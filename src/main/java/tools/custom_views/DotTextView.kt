/*
 * Draws a filled circle badge holding a short value string near the top-left corner of a text
 * view, on top of the normal text. Both constructors set up the same radius, margin and paints.
 * The text size is fitted so the digit "5" spans at least the circle's radius. setValueToShow and
 * setColor change what is drawn and invalidate the view, and an empty value draws no badge.
 */
package tools.custom_views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils

class DotTextView : AppCompatTextView {
    private var radius = 0f
    private var margin = 0f
    private lateinit var circlePaint: Paint
    private lateinit var textPaint: Paint
    private var valueText: String = ""

    constructor(context: Context) : super(context) {
        radius = AppUtils.getDimensionPx(R.dimen.x15)
        margin = AppUtils.getDimensionPx(R.dimen.x24)
        circlePaint = Paint()
        textPaint = Paint()
        circlePaint.color = ContextCompat.getColor(context, R.color.colorPrimary)
        textPaint.color = ContextCompat.getColor(context, R.color.white)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = SupermarketApp.regularFont
        textPaint.textSize = fitTextSize("5", radius.toInt())
        textPaint.isAntiAlias = true
        circlePaint.isAntiAlias = true
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        radius = AppUtils.getDimensionPx(R.dimen.x15)
        margin = AppUtils.getDimensionPx(R.dimen.x24)
        circlePaint = Paint()
        textPaint = Paint()
        circlePaint.color = ContextCompat.getColor(context, R.color.colorPrimary)
        textPaint.color = ContextCompat.getColor(context, R.color.white)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = SupermarketApp.regularFont
        textPaint.textSize = fitTextSize("5", radius.toInt())
        textPaint.isAntiAlias = true
        circlePaint.isAntiAlias = true
    }

    // Grows the text size until the text is at least maxWidth wide
    private fun fitTextSize(text: String, maxWidth: Int): Float {
        // Steps in whole units from 1 and leaves textPaint at the returned size. If the width is
        // 0.5 × size and maxWidth is 15, it stops at 30. A maxWidth of 0 or less returns 1.
        var size = 0f
        do {
            textPaint.textSize = ++size
        } while (textPaint.measureText(text) < maxWidth)
        return size
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (valueText.length > 0) {
            // The circle is centred at (margin, margin), and Align.CENTER centres the text
            // horizontally on that same x.
            canvas.drawCircle(margin, margin, radius, circlePaint)
            val xPos = (margin + radius) / 2
            // ascent is negative, so subtracting half of descent + ascent lowers the baseline and
            // centres the glyphs vertically. For example, ascent −12 and descent 3 put the
            // baseline at margin + 4.5, which toInt then truncates.
            val yPos = ((margin - (textPaint.descent() + textPaint.ascent()) / 2).toInt())
            canvas.drawText(valueText, margin, yPos.toFloat(), textPaint)
        }
    }

    fun setColor(color: String) {
        // Color.parseColor accepts forms such as #RRGGBB and throws IllegalArgumentException for
        // text it cannot parse.
        circlePaint.color = Color.parseColor(color)
        invalidate()
    }

    fun setValueToShow(valueToShow: String) {
        valueText = valueToShow
        invalidate()
    }
}
