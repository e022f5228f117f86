/*
 * Scans barcodes with a ZXingScannerView, either on a full-screen portrait activity or in a dialog
 * over an ActivityRoot. On the activity path, open() parks the caller's callback in the static
 * pendingWork before launching the screen. A decode returns the text as the "barCode" extra,
 * finishes the screen and hands the same text to that callback once. The camera follows the
 * activity lifecycle: it starts in onResume and stops in onPause. popupScaner keeps its view in a
 * Ref so the result, flash, dismiss and host-pause handlers share it, and dismissing the dialog
 * nulls that Ref.
 */
package tools.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import ir.zallemex.supermarket.R
import kotlin.jvm.internal.Ref
import tools.AppUtils
import tools.PopUps
import tools.barcodescanner.ZXingScannerView

class ActivityBarCodeScaner : ActivityRoot() {
    /**
     * Assigned in onCreate; onPause and onResume depend on it being set by then.
     */
    lateinit var mScannerView: ZXingScannerView
    /**
     * Tracks whether the torch is on; the screen's flash label names the action the next tap
     * performs.
     */
    private var flashOn = false
    /**
     * Stays true until the first window focus, so the blink animation starts only once per
     * activity instance.
     */
    private var animated = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bar_code_scaner)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val title = getString(R.string.barcode_scanner)
        setTitle(title)
        autoLoad = false

        findViewById<View>(R.id.pb).visibility = View.GONE
        mScannerView = findViewById(R.id.scanner_view)
        mScannerView.setSquareViewFinder(true)
        mScannerView.setAutoFocus(true)
        mScannerView.setAspectTolerance(0.5f)
        mScannerView.setBorderAlpha(0.5f)
        mScannerView.setBorderStrokeWidth(AppUtils.getDimensionDp(R.dimen.dp4).toInt())
        mScannerView.setBorderLineLength(AppUtils.getDimensionDp(R.dimen.dp30).toInt())
        mScannerView.setBorderCornerRadius(AppUtils.getDimensionDp(R.dimen.dp10).toInt())
        mScannerView.setBorderColor(Color.parseColor("#FAAB1A"))

        // The flash starts off, so the label offers turning it on.
        flashOn = false
        val txtFlash = findViewById<TextView>(R.id.txtTitle)
        txtFlash.setText(R.string.flash_on)
        val SELF = this
        val llFlash = findViewById<View>(R.id.llFlash)
        // SELF is the activity itself; toggleFlashButton updates its flashOn and scanner through
        // this reference.
        llFlash.setOnClickListener { v -> toggleFlashButton(SELF, txtFlash, v) }

        // On decode, the result is set before finish() so the launching activity receives the
        // "barCode" extra.
        mScannerView.setResultWork1 { it: String ->
            val intent = Intent().putExtra("barCode", it)
            setResult(RESULT_OK, intent)
            finish()
            // A screen opened through open() also hands the text to the caller's work.
            val work = pendingWork
            // Clearing before invoking means the work runs at most once, even if the scanner
            // reports again before the screen closes.
            pendingWork = null
            work?.invoke(it)
        }
    }

    override fun onPause() {
        super.onPause()
        // Releases the camera while the screen is not in the foreground; onResume reopens it.
        mScannerView.stopCamera()
    }

    override fun onResume() {
        super.onResume()
        // The tolerance is applied again before every camera start.
        mScannerView.setAspectTolerance(0.5f)
        mScannerView.startCamera()
        findViewById<View>(R.id.llFlash).requestFocus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A screen that closes without a decoded result drops the caller's work.
        if (isFinishing) pendingWork = null
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && animated) {
            animated = false
            val animation = AnimationUtils.loadAnimation(self, R.anim.blink)
            // Starts the blink animation on the scan line and moves focus to the flash button.
            findViewById<View>(R.id.imgLine).startAnimation(animation)
            findViewById<View>(R.id.llFlash).requestFocus()
        }
    }

    /**
     * Flips the torch and flashOn together, then relabels the button with the opposite action.
     */
    private fun toggleFlashButton(activity: ActivityBarCodeScaner, txtFlash: TextView, view: View) {
        if (activity.flashOn) {
            activity.mScannerView.setFlash(false)
            activity.flashOn = false
            txtFlash.setText(R.string.flash_on)
        } else {
            activity.mScannerView.setFlash(true)
            activity.flashOn = true
            txtFlash.setText(R.string.flash_off)
        }
    }

    companion object {
        /**
         * Holds a single slot, so a second open() before the first screen delivers replaces the
         * earlier callback.
         */
        private var pendingWork: ((String) -> Unit)? = null

        /**
         * Opens the full-screen scanner; the work callback receives the decoded text, the same
         * text the screen returns in its "barCode" result extra.
         */
        fun open(activity: Activity, work: (String) -> Unit) {
            // Stored before startActivity so the work is in place by the time a result can arrive.
            pendingWork = work
            activity.startActivity(Intent(activity, ActivityBarCodeScaner::class.java))
        }

        fun popupScaner(activity: Activity, work: (String) -> Unit) {
            val inflater = activity.layoutInflater
            val view = inflater.inflate(R.layout.popup_scanner, null)
            val alertDialog = PopUps.createDialog(activity, view)
            if (!activity.isFinishing) alertDialog.show()

            alertDialog.setCanceledOnTouchOutside(false)

            // The Ref lets every lambda below share one view, and lets onPopupDismiss clear it for
            // all of them.
            val mScannerView = Ref.ObjectRef<ZXingScannerView?>()
            mScannerView.element = view.findViewById<ZXingScannerView?>(R.id.scanner_view)
            // The camera is kept stopped while the view is configured and is started at the end.
            mScannerView.element!!.stopCamera()

            mScannerView.element!!.setBorderStrokeWidth(AppUtils.getDimensionDp(R.dimen.dp5).toInt())
            mScannerView.element!!.setBorderLineLength(AppUtils.getDimensionDp(R.dimen.dp25).toInt())
            mScannerView.element!!.setBorderCornerRadius(AppUtils.getDimensionDp(R.dimen.dp10).toInt())
            mScannerView.element!!.setBorderColor(Color.parseColor("#FAAB1A"))

            mScannerView.element!!.setResultWork1 { it: String ->
                mScannerView.element!!.stopCamera()
                // Dismissing runs onPopupDismiss, which nulls the Ref, so the stopCamera call with
                // !! has to come first.
                alertDialog.dismiss()
                work(it)
            }

            val txtFlash = view.findViewById<TextView>(R.id.txtTitle)
            // Unlike the full screen, this label names the current torch state; onPopupFlashClick
            // keeps that pairing.
            txtFlash.setText(R.string.flash_off)
            view.findViewById<View>(R.id.llFlash).setOnClickListener { v: View ->
                onPopupFlashClick(mScannerView, txtFlash, v)
            }

            alertDialog.setOnDismissListener { di -> onPopupDismiss(mScannerView, di) }

            // The host must be an ActivityRoot or this cast throws. Its pause callback uses ?.
            // because a dismissed dialog has already nulled the view.
            val self: ActivityRoot = activity as ActivityRoot
            self.pauseCallback = {
                mScannerView.element?.stopCamera()
                if (!self.isFinishing) alertDialog.dismiss()
            }
            if (!self.isFinishing) alertDialog.show()

            AppUtils.styleViewGroup(view as ViewGroup)
            // The camera starts only after the dialog is shown and styled.
            mScannerView.element!!.startCamera()
        }

        private fun onPopupFlashClick(
            mScannerView: Ref.ObjectRef<ZXingScannerView?>,
            txtFlash: TextView,
            it: View?
        ) {
            // Reads the torch state from the view itself rather than from a separate flag.
            if (mScannerView.element!!.flash) {
                mScannerView.element!!.flash = false
                txtFlash.setText(R.string.flash_off)
            } else {
                mScannerView.element!!.flash = true
                txtFlash.setText(R.string.flash_on)
            }
        }

        private fun onPopupDismiss(
            mScannerView: Ref.ObjectRef<ZXingScannerView?>,
            di: DialogInterface?
        ) {
            mScannerView.element?.stopCamera()
            // After this, the Ref's view is gone, so the pause callback's ?. call does nothing.
            mScannerView.element = null
        }
    }
}
