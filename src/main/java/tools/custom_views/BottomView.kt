/*
 * Draws a bottom bar whose background is painted into an offscreen bitmap and then has a notch
 * cleared around a round center button, in one of three layouts chosen by a styled integer.
 * Construction reads the mode and center text, then setupViews builds the child views and paints;
 * onSizeChanged must run before onDraw so the bitmap and its canvas exist. onMeasure and onDraw
 * share circleSize, gapSize, aditialHeight and extraWidth to size the view and the notch. The
 * grow, widen and error animations change these fields and call invalidate, so the notch follows
 * the card. A click on the center button runs a MyAsynTaskNew2 and shows a wait indicator until
 * its finishWork callback restores the text.
 */
package tools.custom_views

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Html
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.github.ybq.android.spinkit.SpinKitView
import com.github.ybq.android.spinkit.style.ThreeBounce
import de.hdodenhof.circleimageview.CircleImageView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.StyleAttrs
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils
import tools.MyAsynTaskNew2

class BottomView(context: Context, attrs: AttributeSet) : ButtonBarView(context, attrs) {
    /**
     * Set from the display metrics in setupViews; not read by the drawing code.
     */
    private var screenDensity = 0f
    /**
     * Radius of the center card in pixels; the card is 2 * circleSize square with corner radius
     * circleSize, which makes it round.
     */
    private var circleSize = 0f
    /**
     * Width of the transparent ring cleared between the card and the painted background.
     */
    private var gapSize = 0f
    /**
     * Background color captured from a ColorDrawable background; stays 0 (transparent) when the
     * background is any other drawable.
     */
    private var bgColor2 = 0
    /**
     * Compared against modeCircle, modeRight and modeBottom (0, 1, 2), matching the integer read
     * from the styled attributes.
     */
    private var displayMode = -1
    private var modeCircle = 0
    private var modeRight = 1
    private var modeBottom = 2
    private var centerText: String = ""
    var attentionColor: Int = 0
    /**
     * Vertical offset of the painted band; onMeasure and onDraw each recompute it with different
     * formulas per mode.
     */
    var aditialHeight: Int = 0
    /**
     * Width added to the card beyond its diameter; onDraw widens the notch by half of it on each
     * side.
     */
    var extraWidth = 0
    /**
     * Text saved by setError and put back by resetCenterBtn.
     */
    var lastCenterBtnText = ""
    /**
     * While true, onDraw leaves txtCenter's smaller error text size alone.
     */
    var errorActive = false
    /**
     * Set by disableCenterBtn; in modeRight onDraw then skips the notch and moves the title.
     */
    var hideCenterBtn = false
    private lateinit var activity2: Activity
    private lateinit var bitmap: Bitmap
    private lateinit var canvas: Canvas
    lateinit var txtCenter: TextView
    lateinit var txtHelp: TextView
    lateinit var waitIndicator: SpinKitView
    lateinit var txtRight: TextView
    lateinit var txtTitleBottom: TextView
    lateinit var img: CircleImageView
    lateinit var cardView: CardView
    private lateinit var circlePaint: Paint
    private lateinit var eraserPaint: Paint
    private lateinit var bgPaint: Paint

    init {
        // The view must be inflated with an Activity context, otherwise this cast throws; the
        // activity is later used to post to the UI thread.
        activity2 = context as Activity

        val attributes = context.obtainStyledAttributes(attrs, StyleAttrs.bottomView)
        // Index 2 of StyleAttrs.bottomView holds the mode, defaulting to modeCircle when absent.
        displayMode = attributes.getInteger(2, modeCircle)
        // A missing attribute falls back to the cart icon text.
        centerText = attributes.getString(0) ?: context.getString(R.string.ic_cart)

        attributes.recycle()
        setupViews()
    }

    private fun setupViews() {
        attentionColor = ContextCompat.getColor(context, R.color.colorGoodHeavy)

        // The background set in the layout is read here and then replaced with transparent, so the
        // view can paint it itself and leave the notch see-through.
        val b = background
        if (b is ColorDrawable) {
            bgColor2 = b.color
        }

        // modeCircle and modeBottom use different dimension resources for the radius and gap; only
        // modeRight also creates the side icons and the title.
        if (displayMode == modeCircle) {
            circleSize = context.resources.getDimension(R.dimen.circle_size)
            gapSize = context.resources.getDimension(R.dimen.circle_gap)
        }
        else if (displayMode == modeRight) {
            circleSize = context.resources.getDimension(R.dimen.right_btn_widthWithRipple)
            gapSize = context.resources.getDimension(R.dimen.right_btn_gap)

            val circleTextSize: Float = AppUtils.instance.getDimensionDp(R.dimen.circle_size)

            txtRight = TextView(context)
            txtRight.id = R.id.btnRight_barView
            txtRight.setTextColor(attentionColor)
            txtRight.tag = "icon"
            txtRight.text = context.getString(R.string.ic_shopping_cart)
            txtRight.gravity = Gravity.CENTER
            txtRight.textSize = circleTextSize

            txtHelp = TextView(context)
            txtHelp.id = R.id.btnHelp_barView
            txtHelp.setTextColor(attentionColor)
            txtHelp.tag = "icon"
            txtHelp.text = context.getString(R.string.ic_help)
            txtHelp.gravity = Gravity.CENTER
            txtHelp.textSize = circleTextSize

            txtTitleBottom = TextView(context)
            txtTitleBottom.id = R.id.btnTitle_barView
            txtTitleBottom.setTextColor(ContextCompat.getColor(context, R.color.colorAccent2))
            txtTitleBottom.gravity = Gravity.CENTER

            addView(txtRight)
            addView(txtHelp)
            addView(txtTitleBottom)

            // Both side icons are square buttons of the same size as the card.
            txtRight.layoutParams = LinearLayout.LayoutParams((2 * circleSize).toInt(), (2 * circleSize).toInt())
            txtHelp.layoutParams = LinearLayout.LayoutParams((2 * circleSize).toInt(), (2 * circleSize).toInt())

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                txtHelp.foreground = AppCompatResources.getDrawable(context, R.drawable.ripple)
                txtRight.foreground = AppCompatResources.getDrawable(context, R.drawable.ripple)
            }
        }
        else if (displayMode == modeBottom) {
            circleSize = context.resources.getDimension(R.dimen.right_btn_widthWithRipple)
            gapSize = context.resources.getDimension(R.dimen.right_btn_gap)
            // modeBottom pins children to the bottom of the bar.
            setGravity(Gravity.BOTTOM)
        }

        setBackgroundColor(Color.TRANSPARENT)

        screenDensity = resources.displayMetrics.density

        bgPaint = Paint()
        bgPaint.isAntiAlias = true
        bgPaint.color = bgColor2

        circlePaint = Paint()
        circlePaint.isAntiAlias = true
        circlePaint.color = attentionColor

        // Clears pixels to cut the notch around the center button out of the background
        eraserPaint = Paint()
        eraserPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        eraserPaint.isAntiAlias = true

        img = CircleImageView(context)
        img.setBorderColor(attentionColor)
        img.setBorderWidth(1)
        img.id = R.id.imgHeader_barView

        cardView = CardView(context)

        txtCenter = TextView(context)
        txtCenter.tag = "icon"
        txtCenter.typeface = SupermarketApp.titleFont
        txtCenter.text = context.getString(R.string.ic_cart)
        txtCenter.setTextColor(ContextCompat.getColor(context, R.color.colorIcons))
        txtCenter.id = R.id.centerBtn_barView
        txtCenter.gravity = Gravity.CENTER
        // The text set a few lines above is replaced here by the attribute value or its fallback.
        txtCenter.text = centerText

        waitIndicator = SpinKitView(context)
        waitIndicator.setColor(ContextCompat.getColor(
            context,
            R.color.colorIcons
        ))
        waitIndicator.visibility = View.GONE
        waitIndicator.setIndeterminateDrawable(ThreeBounce())

        cardView.setCardBackgroundColor(attentionColor)
        cardView.radius = circleSize
        cardView.cardElevation = 10f
        cardView.id = R.id.cardBtn_barView

        addView(cardView)

        val cRlb = RelativeLayout(context)
        cardView.addView(cRlb)
        cRlb.gravity = Gravity.CENTER
        cRlb.addView(txtCenter)
        cRlb.addView(waitIndicator)
        cRlb.addView(img)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            cardView.foreground = AppCompatResources.getDrawable(context, R.drawable.ripple)
        }

        // The wait indicator is the card's radius wide, half the card's diameter.
        waitIndicator.layoutParams = RelativeLayout.LayoutParams(circleSize.toInt(), circleSize.toInt())
        cardView.layoutParams = LinearLayout.LayoutParams((circleSize * 2).toInt(), (circleSize * 2).toInt())
    }

    /**
     * Clicks while the task is running are ignored. Otherwise the task's finish callback is
     * pointed at this view, the indicator replaces the text, and the task starts. If an error is
     * showing, its text, width and color are reset now, while the text is hidden behind the
     * indicator.
     */
    private fun onCenterBtnClick(task: MyAsynTaskNew2, view: BottomView, clickedView: View) {
        if (!task.running) {
            task.finishWork = { view.showCenterTextOnUiThread() }
            view.showWaitIndicator()
            task.start()

            if (view.errorActive) {
                view.resetCenterBtn()
            }
        }
    }

    fun show() = animateShow()

    /**
     * Grows the card from radius 0 to circleSize with an overshoot over 300 ms. In the non-circle
     * modes each frame also writes the value into circleSize, so the notch drawn by onDraw grows
     * with the card.
     */
    fun animateShow() {
        visibility = View.VISIBLE

        // A card switched off by disableCenterBtn stays hidden.
        if (cardView.isEnabled) {
            cardView.visibility = View.VISIBLE
        }

        // The end value is taken here, before modeRight zeroes circleSize below, so the animation
        // still ends at the original size.
        val scaleAnim = ValueAnimator.ofFloat(0f, circleSize)

        scaleAnim.interpolator = OvershootInterpolator()
        scaleAnim.duration = 300

        // modeRight starts from an empty card and notch after a 140 ms delay. modeBottom does not
        // zero circleSize up front, but the listener overwrites it from the first frame.
        if (displayMode == modeRight) {
            scaleAnim.startDelay = 140
            circleSize = 0f
            cardView.layoutParams = LinearLayout.LayoutParams(0, 0)
        }

        scaleAnim.addUpdateListener {
            val value = scaleAnim.animatedValue as Float
            if (displayMode != modeCircle) {
                circleSize = value
            }
            cardView.layoutParams = LinearLayout.LayoutParams((2 * value).toInt(), (2 * value).toInt())
            cardView.radius = value
            invalidate()
        }

        scaleAnim.start()
    }

    /**
     * Animates extraWidth from its current value to targetWidth over 300 ms, keeping the card's
     * height at 2 * circleSize. For example, with circleSize 28 and target 100 the card ends 156
     * px wide.
     */
    fun animateExtraWidth(targetWidth: Int) {
        visibility = View.VISIBLE

        val scaleAnim = ValueAnimator.ofInt(extraWidth, targetWidth)
        scaleAnim.interpolator = AccelerateDecelerateInterpolator()
        scaleAnim.duration = 300

        scaleAnim.addUpdateListener {
            extraWidth = scaleAnim.animatedValue as Int

            cardView.layoutParams = LinearLayout.LayoutParams((2 * circleSize).toInt() + extraWidth, (2 * circleSize).toInt())

            invalidate()
        }

        scaleAnim.start()
    }

    /**
     * Only modeRight creates txtTitleBottom, so this is usable only in that mode.
     */
    fun setBottomTitle(title: String) {
        txtTitleBottom.text = Html.fromHtml(title)
    }

    /**
     * Undoes setError: restores the saved text, the title font and the normal size, shrinks
     * extraWidth back to 0, and fades the card from the error color to attentionColor, or sets it
     * at once when animations are off.
     */
    fun resetCenterBtn() {
        errorActive = false

        val animFadIn = AnimationUtils.loadAnimation(context, R.anim.anim_fade_in)
        txtCenter.typeface = SupermarketApp.titleFont
        txtCenter.textSize = AppUtils.instance.getDimensionDp(R.dimen.textSize2_normal)
        txtCenter.text = lastCenterBtnText

        animateExtraWidth(0)

        val startColor = ContextCompat.getColor(
            context,
            R.color.colorError
        )

        if (SupermarketApp.getRunAnimations()) {
            val colorAnim = ValueAnimator.ofObject(
                ArgbEvaluator(),
                startColor,
                attentionColor
            )
            colorAnim.duration = 300
            colorAnim.addUpdateListener { animator -> cardView.setCardBackgroundColor(animator.animatedValue as Int) }
            colorAnim.start()
        } else {
            cardView.setCardBackgroundColor(attentionColor)
        }
    }

    /**
     * All shapes are drawn onto the offscreen canvas; only the finished bitmap is copied to
     * canvasN, so the CLEAR eraser cuts holes in the bar instead of in whatever lies behind the
     * view.
     */
    override fun onDraw(canvasN: Canvas) {
        super.onDraw(canvasN)

        // The card is recentred on every draw, which also keeps a widened card centred.
        cardView.x = width / 2 - cardView.width / 2f

        if (displayMode == modeBottom) {
            // modeBottom paints a full-width band from y = gapSize down to the bottom and keeps
            // the card at the top.
            aditialHeight = (circleSize + circleSize + 2).toInt()

            canvas.drawRect(
                0f,
                height.toFloat(),
                width.toFloat(),
                gapSize,
                bgPaint
            )

            // Text size is reapplied on each draw unless an error is showing, so the smaller error
            // size from setError survives redraws.
            if (!errorActive) {
                txtCenter.textSize =
                    AppUtils.instance.getDimensionDp(R.dimen.textSize2_normal)
            }

            cardView.y = 0f

            // The cleared rounded rectangle is the card grown by gapSize on every side. For
            // example, with width 400, circleSize 28, gapSize 6 and extraWidth 100: l = -50 + 200
            // - 34 = 116 and r = 50 + 200 + 34 = 284, which is 168 = 2 * 34 + 100 wide, with
            // corner radius 34.
            val l = -extraWidth / 2 + width / 2f - circleSize - gapSize
            val t = -gapSize
            val r = extraWidth / 2 + width / 2f + circleSize + gapSize
            val b = (2 * circleSize) + gapSize

            val rct = RectF(l, t, r, b)

            canvas.drawRoundRect(rct, circleSize + gapSize, circleSize + gapSize, eraserPaint)
        }
        else if (displayMode == modeCircle) {

            // modeCircle paints a band from aditialHeight down by circleSize + gapSize. The two
            // end circles of radius circleSize + gapSize round off its corners and reach further
            // below it.
            aditialHeight = (circleSize +  2).toInt()


            canvas.drawRect(
                circleSize + gapSize,
                circleSize + gapSize + aditialHeight,
                width - circleSize - gapSize,
                aditialHeight.toFloat(),
                bgPaint
            )

            canvas.drawCircle(
                circleSize + gapSize,
                aditialHeight + circleSize + gapSize,
                circleSize + gapSize,
                bgPaint
            )

            canvas.drawCircle(
                width.toFloat() - circleSize - gapSize,
                aditialHeight + circleSize + gapSize,
                circleSize + gapSize,
                bgPaint
            )

            if (!errorActive) {
                txtCenter.textSize =
                    AppUtils.instance.getDimensionDp(R.dimen.textSize_normal)
            }

            // A circle of radius circleSize + gapSize centred on the band's top edge clears a
            // half-disc bite under the card.
            canvas.drawCircle(
                width / 2f,
                aditialHeight.toFloat(),
                circleSize + gapSize,
                eraserPaint
            )
        }
        else {
            // Only this branch waits for onSizeChanged to have created the canvas.
            if (!this::canvas.isInitialized) {
                return
            }
            // In modeRight the band starts at y = circleSize, the side icons sit on it at the
            // edges, and the title is centred horizontally.
            aditialHeight = (circleSize + txtTitleBottom.height.toFloat() + 2).toInt()


            canvas.drawRect(
                0f,
                aditialHeight.toFloat() + circleSize + gapSize,
                width.toFloat(),
                circleSize,
                bgPaint
            )

            if (!errorActive) {
                txtCenter.textSize =
                    AppUtils.instance.getDimensionDp(R.dimen.textSize2_normal)
            }

            txtTitleBottom.x =
                width / 2 - txtTitleBottom.width / 2f

            txtHelp.x = 0f
            txtHelp.y = circleSize

            txtRight.x = width - txtRight.width.toFloat()
            txtRight.y = circleSize

            cardView.y = 0f

            // With the center button disabled, no notch is cleared and the title is moved up from
            // the bottom edge into the band.
            if (hideCenterBtn) {
                txtTitleBottom.y =
                    height.toFloat() + txtTitleBottom.height / 4 - (circleSize + gapSize + aditialHeight) / 2
            }
            else {
                txtTitleBottom.y = height.toFloat() - txtTitleBottom.height


                val l = -extraWidth / 2 + width / 2f - circleSize - gapSize
                val t = 0f
                val r = extraWidth / 2 + width / 2f + circleSize + gapSize
                // Since aditialHeight is circleSize + title height + 2, the notch bottom works out
                // to 2 * circleSize + gapSize + 2, independent of the title height.
                val b = -txtTitleBottom.height + aditialHeight + circleSize + gapSize

                val rct = RectF(l, t, r, b)

                canvas.drawRoundRect(rct, circleSize + gapSize, circleSize + gapSize, eraserPaint)
            }
        }

        canvasN.drawBitmap(bitmap, 0f, 0f, null)
    }

    /**
     * The measured height is aditialHeight + circleSize + gapSize + 1. For example, with
     * circleSize 28 and gapSize 6, modeCircle gives 29 + 28 + 6 + 1 = 64 and modeBottom gives 35 +
     * 28 + 6 + 1 = 70.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (displayMode == modeCircle) {
            aditialHeight = (circleSize + 1).toInt()
        }
        else if (displayMode == modeRight) {
            aditialHeight = (txtTitleBottom.height + circleSize + 1).toInt()
        }
        else if (displayMode == modeBottom) {
            aditialHeight = (circleSize + gapSize + 1).toInt()
        }

        setMeasuredDimension(widthMeasureSpec, (aditialHeight + circleSize + gapSize + 1).toInt())
    }

    /**
     * A new transparent ARGB bitmap is made only for a positive size that differs from the old
     * one. Once a bitmap exists, its canvas is re-wrapped on every call.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (w > 0 && h > 0 && (w != oldw || h != oldh)) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bitmap.eraseColor(Color.TRANSPARENT)
            canvas = Canvas(bitmap)
        }

        if (this::bitmap.isInitialized) {
            canvas = Canvas(bitmap)
        }
        super.onSizeChanged(w, h, oldw, oldh)
    }

    /**
     * Posts to the activity's UI thread, so the task's finishWork callback can call it from
     * whichever thread that callback runs on.
     */
    fun showCenterTextOnUiThread() {
        activity2.runOnUiThread { showCenterText(this) }
    }

    /**
     * Reverses showWaitIndicator by fading the text back in and hiding the indicator.
     */
    private fun showCenterText(view: BottomView) {
        val animFadIn = AnimationUtils.loadAnimation(view.context, R.anim.anim_fade_in)
        val loopRotate = AnimationUtils.loadAnimation(view.context, R.anim.anim_rotate_app_loader_loop)

        view.txtCenter.startAnimation(animFadIn)
        view.txtCenter.visibility = View.VISIBLE
        view.waitIndicator.startAnimation(loopRotate)
        view.waitIndicator.visibility = View.GONE
    }

    fun hide() {
        visibility = View.GONE
        isEnabled = false
    }

    /**
     * Hides and disables the card. animateShow then leaves it hidden, and modeRight drawing skips
     * the notch.
     */
    fun disableCenterBtn() {
        hideCenterBtn = true

        cardView.visibility = View.GONE
        cardView.isEnabled = false

        invalidate()
        cardView.visibility = View.GONE
    }

    /**
     * Switches the card to error display. A second call while already in error saves the current
     * error message as lastCenterBtnText.
     */
    fun setError(msg: String) {
        errorActive = true
        lastCenterBtnText = txtCenter.text.toString()

        waitIndicator.visibility = View.GONE

        txtCenter.typeface = SupermarketApp.thinFont
        txtCenter.textSize = AppUtils.instance.getDimensionDp(R.dimen.textSize_normal_small)
        txtCenter.text = ""

        val animFadIn = AnimationUtils.loadAnimation(context, R.anim.anim_fade_in)
        txtCenter.text = msg
        txtCenter.startAnimation(animFadIn)

        // Measuring with both specs 0 (UNSPECIFIED) gives the message's natural width, and the
        // card is widened by exactly that.
        txtCenter.measure(0, 0)
        val computedWidth = txtCenter.measuredWidth
        animateExtraWidth(computedWidth )

        val startColor = ContextCompat.getColor(context, R.color.colorError)

        // The color change is animated over 300 ms only when app-wide animations are on; otherwise
        // the error color is set at once.
        if (SupermarketApp.getRunAnimations()) {
            val colorAnim = ValueAnimator.ofObject(
                ArgbEvaluator(),
                attentionColor,
                startColor
            )

            colorAnim.duration = 300

            colorAnim.addUpdateListener { animator ->
                cardView.setCardBackgroundColor(animator.animatedValue as Int)
            }

            colorAnim.start()
        } else {
            cardView.setCardBackgroundColor(startColor)
        }
    }

    fun setError(msgId: Int) {
        setError(context.getString(msgId))
    }

    /**
     * In modeCircle no listener is attached, so the call has no effect.
     */
    fun setCenterClickListener(task: MyAsynTaskNew2) {
        if (displayMode != modeCircle) {
            cardView.setOnClickListener { clickedView: View ->
                onCenterBtnClick(
                    task,
                    this,
                    clickedView
                )
            }
        }

    }

    /**
     * Hides the center text and fades in the wait indicator. showCenterText reverses this when the
     * task finishes.
     */
    fun showWaitIndicator() {
        val animFadIn = AnimationUtils.loadAnimation(context, R.anim.anim_fade_in)

        txtCenter.visibility = View.GONE

        waitIndicator.startAnimation(animFadIn)
        waitIndicator.visibility = View.VISIBLE
    }
}
