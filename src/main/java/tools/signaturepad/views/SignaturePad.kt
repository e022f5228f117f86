/*
 * Touch events drive the drawing. onTouchEvent passes each point of a stroke to addPoint,
 * including the batched historical points of a move. addPoint derives a width and draws a segment
 * onto strokesCanvas through drawSegment. onDraw only copies strokesBitmap to the screen. The last
 * point, time, velocity and width carry over between the events of one stroke, and each
 * ACTION_DOWN resets them. The bitmap exists only once onSizeChanged has seen a positive size, so
 * touches before layout draw nothing.
 */
package tools.signaturepad.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Records the finger strokes of a signature. Each stroke is drawn as short segments whose width
 * follows the drawing speed (slow is wide, fast is thin) between the min and max width; the
 * velocity filter weight smooths that speed. The strokes are kept on a bitmap that
 * getSignatureBitmap copies onto a white background.
 */
class SignaturePad @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var minWidth = 2f
    private var maxWidth = 7f
    private var velocityFilterWeight = 0.9f
    private var eraseMode = false

    /**
     * The round cap turns the zero-length drawPoint of a touch-down into a dot of the stroke
     * width, and round joins hide the seams between consecutive segments.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private var strokesBitmap: Bitmap? = null
    private var strokesCanvas: Canvas? = null

    private var lastX = 0f
    private var lastY = 0f
    private var lastTime = 0L
    private var lastVelocity = 0f
    private var lastWidth = 0f
    /**
     * Set false by the first segment drawn outside erase mode; erase mode never changes it and
     * only clear sets it back to true.
     */
    private var empty = true

    fun setMinWidth(width: Float) {
        minWidth = width
    }

    fun setMaxWidth(width: Float) {
        maxWidth = width
    }

    fun setVelocityFilterWeight(weight: Float) {
        velocityFilterWeight = weight
    }

    fun setPenColor(color: Int) {
        paint.color = color
    }

    /**
     * In erase mode strokes are drawn at the maximum width, in the pen colour the caller set.
     */
    fun setEarseMode(erase: Boolean) {
        eraseMode = erase
    }

    fun isEmpty(): Boolean = empty

    fun clear() {
        // The bitmap keeps its size and becomes transparent, so onDraw shows only the view's own
        // background.
        strokesBitmap?.eraseColor(Color.TRANSPARENT)
        empty = true
        invalidate()
    }

    /**
     * The signature on a white background, at the size of the pad.
     */
    fun getSignatureBitmap(): Bitmap {
        // This local shadows the View's width. Before layout the size is 0 and Bitmap.createBitmap
        // throws on a zero size, so a 1 by 1 white bitmap is returned instead.
        val width = if (width > 0) width else 1
        val height = if (height > 0) height else 1
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawColor(Color.WHITE)
        strokesBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        return result
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return
        val newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val newCanvas = Canvas(newBitmap)
        // Old strokes are copied at the top-left corner, so growing keeps them all and shrinking
        // crops what falls outside.
        strokesBitmap?.let { newCanvas.drawBitmap(it, 0f, 0f, null) }
        strokesBitmap = newBitmap
        strokesCanvas = newCanvas
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        strokesBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking over the gesture in the middle of a stroke;
                // ACTION_UP hands it back.
                parent?.requestDisallowInterceptTouchEvent(true)
                lastX = x
                lastY = y
                lastTime = event.eventTime
                lastVelocity = 0f
                // Each stroke starts at the middle width, for example (2 + 7) / 2 = 4.5 with the
                // defaults, and is drawn first as a dot.
                lastWidth = (minWidth + maxWidth) / 2
                drawSegment(x, y, x, y, if (eraseMode) maxWidth else lastWidth)
            }
            MotionEvent.ACTION_MOVE -> {
                // A move can batch several samples; replaying them oldest first keeps fast strokes
                // from turning into long straight chords.
                for (i in 0 until event.historySize) {
                    addPoint(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalEventTime(i))
                }
                addPoint(x, y, event.eventTime)
            }
            MotionEvent.ACTION_UP -> {
                addPoint(x, y, event.eventTime)
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            else -> return false
        }
        invalidate()
        return true
    }

    private fun addPoint(x: Float, y: Float, time: Long) {
        val distance = Math.hypot((x - lastX).toDouble(), (y - lastY).toDouble()).toFloat()
        // At least 1 ms, so two samples with the same timestamp cannot divide by zero.
        val elapsed = (time - lastTime).coerceAtLeast(1L)
        // pixels per millisecond, smoothed with the previous velocity
        val velocity = velocityFilterWeight * (distance / elapsed) + (1 - velocityFilterWeight) * lastVelocity
        // Example with weight 0.9, max 7 and min 2: 10 px in 5 ms is 2 px/ms, and after a
        // touch-down (lastVelocity 0) velocity = 1.8. The width is max(7 / 2.8, 2) = 2.5, and the
        // segment is drawn at (4.5 + 2.5) / 2 = 3.5.
        val width = if (eraseMode) maxWidth else Math.max(maxWidth / (velocity + 1), minWidth)
        drawSegment(lastX, lastY, x, y, (lastWidth + width) / 2)
        lastX = x
        lastY = y
        lastTime = time
        lastVelocity = velocity
        lastWidth = width
    }

    private fun drawSegment(fromX: Float, fromY: Float, toX: Float, toY: Float, strokeWidth: Float) {
        val canvas = strokesCanvas ?: return
        paint.strokeWidth = strokeWidth
        if (fromX == toX && fromY == toY) canvas.drawPoint(toX, toY, paint)
        else canvas.drawLine(fromX, fromY, toX, toY, paint)
        if (!eraseMode) empty = false
    }
}
