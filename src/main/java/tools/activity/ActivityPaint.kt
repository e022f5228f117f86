/*
 * Runs a drawing screen around a PaintView: the cards and text buttons forward clear, save, pen,
 * eraser, color and stroke size actions to that view, and a pen icon slides under whichever tool
 * was picked. The current pen color is held only as cardViewColor's background, which both the
 * color picker and the pen button read back. Saving hands two callbacks to the view and closes the
 * screen only after a successful write. The first pen animation waits for window focus, because
 * view positions are not yet known in onCreate.
 */
package tools.activity

import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import colorpicker.ColorPickerDialog
import com.rey.material.widget.Slider
import ir.zallemex.supermarket.R
import tools.AppUtils
import tools.custom_views.PaintView

class ActivityPaint : ActivityRoot() {

    lateinit var cardViewColor: CardView
    lateinit var removeAll: CardView
    lateinit var cardSave: CardView
    lateinit var paintView: PaintView
    lateinit var slider: Slider

    lateinit var txtSize: TextView
    lateinit var txtEraser: TextView
    lateinit var txtPen: TextView

    var saved = false

    var animationPending = true


    companion object

    /**
     * Slides the pen icon horizontally to the target's x so it lines up under the tapped tool; the
     * overshoot carries it slightly past the mark before it settles, over 400 ms. The target must
     * not be null.
     */
    fun animateView(toView: View?) {
        findViewById<View>(R.id.img_pen).animate()
            .translationX(toView!!.x)
            .setInterpolator(OvershootInterpolator())
            .setDuration(400)
            .start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_paint)

        autoLoad = false

        setToolbarTitle(getString(R.string.tools_paint))

        initView()
    }

    private fun initView() {

        paintView = findViewById(R.id.paintView)
        cardViewColor = findViewById(R.id.cardViewColor)
        slider = findViewById(R.id.slider)
        txtEraser = findViewById(R.id.txt_eraser)
        txtSize = findViewById(R.id.txt_size)
        removeAll = findViewById(R.id.txt_delete)
        txtPen = findViewById(R.id.txt_pen)
        cardSave = findViewById(R.id.cardSave)

        removeAll.setOnClickListener {
            paintView.remove()
        }

        cardViewColor.setCardBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.paintView
            )
        )

        cardSave.setOnClickListener {
            saveFile()
        }
        txtEraser.setOnClickListener {
            paintView.switchToEraser()
            animateView(txtEraser)
        }
        // Reads the color back from the swatch card, so leaving the eraser restores the last
        // picked color.
        txtPen.setOnClickListener {
            animateView(txtPen)
            paintView.switchToPen(cardViewColor.cardBackgroundColor.defaultColor)
        }

        // The picker opens with the swatch's color, and a selection updates the swatch and the
        // view together, keeping the two in step.
        cardViewColor.setOnClickListener {
            ColorPickerDialog.ColorPickerBuilder(this)
                .initialColor(cardViewColor.cardBackgroundColor.defaultColor)
                .enableBrightness(true)
                .enableAlpha(true)
                .showIndicator(true)
                .build().show(it, object : ColorPickerDialog.ColorSelectListener() {
                    override fun onColorSelected(color: Int) {
                        cardViewColor.setCardBackgroundColor(color)
                        paintView.setColor(color)
                    }
                })

        }

        // Only the new value is used, so the stroke size follows the slider on every position
        // change.
        slider.setOnPositionChangeListener { view, fromUser, oldPos, newPos, oldValue, newValue ->
            paintView.setSize(newValue)
        }

    }

    fun saveFile() {
        // The first callback runs once the picture is written and clears the canvas; the second
        // reports the outcome. The activity finishes only when saved is true.
        paintView.saveScreenShot(
            {
                paintView.remove()
                saved = true
            },
            {
                if (saved) {
                    AppUtils.showMessage(
                        this@ActivityPaint,
                        getString(R.string.your_save_complete)
                    )
                    finish()
                } else {
                    AppUtils.showMessage(
                        this@ActivityPaint,
                        getString(R.string.error_while_save)
                    )
                }
            }
        )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Focus can change many times; the flag moves the pen icon to the pen button only on the
        // first focus, after layout has given the buttons their positions.
        if (animationPending) {
            animateView(txtPen)
            animationPending = false
        }
    }
}
