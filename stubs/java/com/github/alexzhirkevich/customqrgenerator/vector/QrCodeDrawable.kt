// Stand-in for custom-qr-generator (com.github.alexzhirkevich.customqrgenerator, not served by any
// registry): a Drawable showing a QR code for QrData, drawn at any size from the module matrix that
// zxing's QRCodeWriter computes (error correction H, so a logo in the middle stays readable). It draws
// the background, the dark modules, the three finder patterns (frame and ball) in their colours and
// corner roundings, and the logo with the modules under it left out.
package com.github.alexzhirkevich.customqrgenerator.vector

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.github.alexzhirkevich.customqrgenerator.QrData
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorColor
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoShape
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.nio.charset.Charset

class QrCodeDrawable @JvmOverloads constructor(
    val data: QrData,
    val options: QrVectorOptions = QrVectorOptions(),
    charset: Charset = Charsets.UTF_8,
) : Drawable() {

    /** One bit per module, no quiet zone (the padding option makes the free border). */
    val matrix: BitMatrix = QRCodeWriter().encode(
        data.encode(), BarcodeFormat.QR_CODE, 0, 0,
        mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
            EncodeHintType.CHARACTER_SET to charset.name(),
            EncodeHintType.MARGIN to 0,
        )
    )

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private var drawAlpha = 255
    private var filter: ColorFilter? = null

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        val side = minOf(b.width(), b.height()).toFloat()
        val left = b.left + (b.width() - side) / 2f
        val top = b.top + (b.height() - side) / 2f
        paint.colorFilter = filter

        // Background: colour, then drawable; white when neither is given, so the code stays readable.
        val bg = options.background
        val light = (bg.color as? QrVectorColor.Solid) ?: (options.colors.light as? QrVectorColor.Solid)
        if (light != null) fill(canvas, RectF(left, top, left + side, top + side), light.color, 0f)
        bg.drawable?.let {
            it.setBounds(left.toInt(), top.toInt(), (left + side).toInt(), (top + side).toInt())
            it.alpha = drawAlpha
            it.draw(canvas)
        }
        if (light == null && bg.drawable == null) fill(canvas, RectF(left, top, left + side, top + side), Color.WHITE, 0f)

        val n = matrix.width
        val pad = side * options.padding.coerceIn(0f, 0.45f)
        val codeLeft = left + pad
        val codeTop = top + pad
        val m = (side - 2 * pad) / n

        val dark = colorOf(options.colors.dark, Color.BLACK)
        val frameColor = colorOf(options.colors.frame, dark)
        val ballColor = colorOf(options.colors.ball, dark)

        // The logo area, in module coordinates, whose modules are left out.
        val logo = options.logo
        val hasLogo = logo.drawable != null && logo.size > 0f
        val logoSide = n * logo.size.coerceIn(0f, 0.3f)
        val logoStart = (n - logoSide) / 2f
        val logoEnd = logoStart + logoSide
        val round = logo.shape == QrVectorLogoShape.Circle

        val pixelRadius = options.shapes.darkPixel.radius.coerceIn(0f, 0.5f) * m
        for (y in 0 until n) {
            for (x in 0 until n) {
                if (!matrix.get(x, y) || inFinder(x, y, n)) continue
                if (hasLogo && underLogo(x + 0.5f, y + 0.5f, logoStart, logoEnd, round)) continue
                val l = codeLeft + x * m
                val t = codeTop + y * m
                fill(canvas, RectF(l, t, l + m, t + m), dark, pixelRadius)
            }
        }

        for ((fx, fy) in listOf(0 to 0, n - 7 to 0, 0 to n - 7)) {
            val l = codeLeft + fx * m
            val t = codeTop + fy * m
            // Frame: the 7×7 ring, one module thick.
            val outer = RectF(l, t, l + 7 * m, t + 7 * m)
            val inner = RectF(l + m, t + m, l + 6 * m, t + 6 * m)
            val r = options.shapes.frame.corner.coerceIn(0f, 0.5f) * 7 * m
            val ring = Path().apply {
                fillType = Path.FillType.EVEN_ODD
                addRoundRect(outer, r, r, Path.Direction.CW)
                addRoundRect(inner, maxOf(0f, r - m), maxOf(0f, r - m), Path.Direction.CW)
            }
            paint.color = frameColor
            paint.alpha = Color.alpha(frameColor) * drawAlpha / 255
            canvas.drawPath(ring, paint)
            // Ball: the 3×3 centre.
            val ball = RectF(l + 2 * m, t + 2 * m, l + 5 * m, t + 5 * m)
            fill(canvas, ball, ballColor, options.shapes.ball.radius.coerceIn(0f, 0.5f) * 3 * m)
        }

        if (hasLogo) {
            val inset = logoSide * logo.padding.value.coerceIn(0f, 0.45f) / 2f
            val l = codeLeft + (logoStart + inset) * m
            val t = codeTop + (logoStart + inset) * m
            val s = (logoSide - 2 * inset) * m
            logo.drawable!!.let {
                it.setBounds(l.toInt(), t.toInt(), (l + s).toInt(), (t + s).toInt())
                it.alpha = drawAlpha
                it.draw(canvas)
            }
        }
    }

    private fun fill(canvas: Canvas, rect: RectF, color: Int, radius: Float) {
        paint.color = color
        paint.alpha = Color.alpha(color) * drawAlpha / 255
        if (radius > 0f) canvas.drawRoundRect(rect, radius, radius, paint) else canvas.drawRect(rect, paint)
    }

    private fun colorOf(c: QrVectorColor, fallback: Int): Int =
        (c as? QrVectorColor.Solid)?.color ?: fallback

    private fun inFinder(x: Int, y: Int, n: Int): Boolean =
        (x < 7 && y < 7) || (x >= n - 7 && y < 7) || (x < 7 && y >= n - 7)

    private fun underLogo(cx: Float, cy: Float, start: Float, end: Float, round: Boolean): Boolean {
        if (round) {
            val c = (start + end) / 2f
            val r = (end - start) / 2f
            return (cx - c) * (cx - c) + (cy - c) * (cy - c) <= r * r
        }
        return cx in start..end && cy in start..end
    }

    override fun setAlpha(alpha: Int) {
        drawAlpha = alpha
        invalidateSelf()
    }

    override fun getAlpha(): Int = drawAlpha

    override fun setColorFilter(colorFilter: ColorFilter?) {
        filter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
