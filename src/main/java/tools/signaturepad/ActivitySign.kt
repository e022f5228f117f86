/*
 * Runs a signature drawing screen with a SignaturePad, pen and eraser toggles, a colour card that
 * opens a colour picker, a stroke-width slider and a save button. Saving hands
 * exportSignatureBitmap to a BackgroundTask, which encodes the pad bitmap as PNG Base64, stores it
 * under "sign" in SettingTable and sets the saved flag. The completion callback, finishIfSaved,
 * reads that flag and either closes the screen or shows an error. An indicator view slides under
 * the active tool, and its first slide waits for window focus so tool positions are laid out.
 */
package tools.signaturepad

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import colorpicker.ColorPickerDialog
import com.rey.material.widget.Slider
import ir.zallemex.supermarket.R
import java.io.IOException
import tools.AppUtils
import tools.BackgroundTask
import tools.FeatureFlags
import tools.SettingTable
import tools.activity.ActivityRoot
import tools.signaturepad.views.SignaturePad

class ActivitySign : ActivityRoot() {

    lateinit var signPad: SignaturePad
    lateinit var slider: Slider
    lateinit var txtColor: TextView
    lateinit var txtPen: TextView
    lateinit var txtEraser: TextView
    lateinit var cardSave: CardView
    /**
     * Written by the background export and read by the completion callback, so it links the two
     * halves of a save.
     */
    private var saved = false
    lateinit var cardViewColor: CardView
    lateinit var removeAll: CardView
    /**
     * Makes the first indicator slide happen on the first focus change only, not on every regain
     * of focus.
     */
    private var firstFocus: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign)
        autoLoad = false
        val title = getString(R.string.str_signature)
        setTitle(title)
        this.cardViewColor = findViewById(R.id.card_color)
        signPad = findViewById(R.id.signPad)
        slider = findViewById(R.id.widthSlider)
        txtEraser = findViewById(R.id.txt_eraser)
        txtColor = findViewById(R.id.txt_color)
        removeAll = findViewById(R.id.clearPad)
        removeAll.setOnClickListener {
            clearSignature()
        }
        txtPen = findViewById(R.id.txt_pen)
        cardSave = findViewById(R.id.card_save)
        cardViewColor.setCardBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
        // These starting widths hold only until the slider moves. After that the slider listener
        // sets min to the value and max to three times it.
        signPad.setMinWidth(2f)
        signPad.setMaxWidth(7f)
        signPad.setVelocityFilterWeight(.4f)
        slider.setValue(2f, false)
        txtColor.setTextColor(ContextCompat.getColor(this, R.color.color_color_white))
        if (FeatureFlags.instance.isDarkMode()) {
            signPad.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
        }
        cardSave.setOnClickListener {
            saveSignature()
        }
        txtEraser.setOnClickListener {
            // The eraser draws in white. The colour card and slider are disabled so its colour and
            // width can't change until the pen is picked again.
            signPad.setEarseMode(true)
            signPad.setPenColor(ContextCompat.getColor(this, R.color.white))
            cardViewColor.clearAnimation()
            animateView(txtEraser)
            cardViewColor.setEnabled(false)
            slider.setEnabled(false)
        }
        txtPen.setOnClickListener {
            // The card's background colour holds the current pen colour, so switching back from
            // the eraser restores the last picked colour.
            signPad.setPenColor(cardViewColor.getCardBackgroundColor().getDefaultColor())
            signPad.setEarseMode(false)
            animateView(txtPen)
            txtEraser.clearAnimation()
            cardViewColor.setEnabled(true)
            slider.setEnabled(true)
        }
        cardViewColor.setOnClickListener {
            ColorPickerDialog.ColorPickerBuilder(
                this
            ).initialColor(this.cardViewColor.getCardBackgroundColor().getDefaultColor()).enableBrightness(true).enableAlpha(true).showIndicator(true).build().show(it, ColorPickCallback(this))
        }
        slider.setOnPositionChangeListener {slider, fromUser, oldPos, newPos, oldValue, newValue ->
            signPad.setMinWidth(newValue.toFloat())
            signPad.setMaxWidth((3*newValue).toFloat())
        }
    }

    /**
     * Updates the colour card and the pen together, then gives the "colour" label black text on
     * light colours and white text on dark ones so it stays readable.
     */
    class ColorPickCallback(private val sign: ActivitySign): ColorPickerDialog.ColorSelectListener()
    {
        override fun onColorSelected(color: Int) {
            sign.cardViewColor.setCardBackgroundColor(color)
            sign.signPad.setPenColor(color)
            sign.signPad.invalidate()
            if (AppUtils.instance.isLightColor(color)) {
                sign.txtColor.setTextColor(ContextCompat.getColor(sign, R.color.color_color_black))
            } else {
                sign.txtColor.setTextColor(ContextCompat.getColor(sign, R.color.white))
            }
        }
    }

    // Slides the selection indicator under the given tool view
    fun animateView(targetView: View)
    {
        val source = findViewById<View>(R.id.view2)
        source.animate().translationX(targetView.x).setInterpolator(OvershootInterpolator()).setDuration(400).start()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (firstFocus) {
            animateView(txtPen)
            firstFocus = false
        }
    }

    fun saveSignature() {
        // Cleared before each save so an earlier success can't make a failed save look successful.
        saved = false
        BackgroundTask(java.lang.Runnable {
            exportSignatureBitmap()
        }, this).execute {
            finishIfSaved()
        }
    }

    // Stores the drawn signature as an encoded PNG under the "sign" setting
    private fun exportSignatureBitmap() {
        try {
            val settingTable = SettingTable.instance
            val appUtils = AppUtils.instance
            val bitmap = signPad.getSignatureBitmap()
            val base64 = appUtils.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.PNG, 100)
            settingTable.putString("sign", base64)
            saved = true
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * On success it shows the saved message and finishes the activity. Otherwise the screen stays
     * open so the user can try again.
     */
    private fun finishIfSaved() {
        if (saved) {
            AppUtils.instance.showMessage(this, this.getString(R.string.str_saved))
            finish()
        }
        else
            AppUtils.instance.showMessage(
                this,
                this.getString(R.string.str_error_occurred)
            )
    }

    private fun clearSignature() {
        signPad.clear()
    }
}
