/*
 * Serves as the base screen that other screens extend to share behaviour. A lock-guarded companion
 * tracks which instance is resumed, so callers can run an action on it now or queue one for the
 * next screen that resumes. Before running work, it can require a fingerprint prompt, or a
 * four-digit keypad backed by a stored password. It takes camera or gallery pictures through a
 * square crop and shows the result in a registered image view. onResume wires the shared title,
 * back, help, swipe and bottom-bar views it finds by id, and publishes the instance before
 * draining the queued action, while onPause clears it.
 */
package tools.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.infinum.goldfinger.Goldfinger
import com.yalantis.ucrop.UCrop
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import java.io.File
import java.util.ArrayList
import com.r0adkll.slidr.Slidr
import com.r0adkll.slidr.model.SlidrInterface
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import tools.AppUtils
import tools.PopUps
import tools.RequestCodes
import tools.activity.buy.PremiumManager
import tools.custom_views.BottomView
import tools.custom_views.ButtonBarView

abstract class ActivityRoot : AppCompatActivity() {

    /**
     * State shared by every instance: the queued action and the resumed screen, both read and
     * written only under lock.
     */
    companion object {
        /**
         * Holds at most one queued action. A later call that queues again replaces the earlier one
         * instead of keeping both.
         */
        private var pending: ((ActivityRoot) -> Unit)? = null

        /**
         * Guards both pending and current, so the handoff between onPause, onResume and
         * withActivity sees matching values.
         */
        private val lock = Any()

        /**
         * Passing null drops any queued action.
         */
        fun setPendingAction(action: ((ActivityRoot) -> Unit)?) {
            synchronized(lock) { pending = action }
        }

        /** The resumed screen, if any; set in onResume and cleared in onPause. */
        private var current: ActivityRoot? = null

        /**
         * Runs the action at once (on the UI thread) on the resumed screen, or, when none is
         * resumed, as the pending action of the next screen that resumes.
         */
        fun withActivity(action: (ActivityRoot) -> Unit) {
            // onResume publishes current before it drains pending. A call made while a screen is
            // resuming therefore either runs on it directly or is queued and then picked up by
            // that drain.
            synchronized(lock) {
                val activity = current
                // Called from the UI thread, runOnUiThread runs the action at once while the lock
                // is still held; from another thread it is posted. A finishing screen counts as
                // absent, so the action is queued instead.
                if (activity != null && !activity.isFinishing) activity.runOnUiThread { action.invoke(activity) }
                else setPendingAction(action)
            }
        }

        /**
         * These five functions are aliases that forward to withActivity with no extra behaviour.
         */
        fun add(action: (ActivityRoot) -> Unit) = withActivity(action)
        fun runOnCurrentActivity(action: (ActivityRoot) -> Unit) = withActivity(action)
        fun runWithActivity(action: (ActivityRoot) -> Unit) = withActivity(action)
        fun runOnTopActivity(action: (ActivityRoot) -> Unit) = withActivity(action)
        fun runOnActivity(action: (ActivityRoot) -> Unit) = withActivity(action)
    }

    /**
     * Set true by a successful crop result. onBackPressed and the back view read it to decide
     * whether to ask before leaving an add/edit screen.
     */
    var isImageCropped = false
    /**
     * Target for the cropped bitmap. A screen may never set it, which the crop handler checks with
     * isInitialized before use.
     */
    lateinit var img: ImageView
    /**
     * The renamed JVM setter keeps this property's setter from clashing with the setImageView
     * function further down, which has the same signature.
     */
    @set:JvmName("assignImageView")
    var imageView: ImageView
        get() = img
        set(value) { img = value }
    /**
     * Stays null until a crop succeeds, then holds the decoded crop output.
     */
    var croppedBitmap: Bitmap? = null
    /**
     * Filled by addColumn and emptied in onCreate.
     */
    val columns = ArrayList<EditColumn>()
    /**
     * While true, each onResume attaches the swipe-to-dismiss gesture and keeps the returned
     * interface in session.
     */
    var autoLoad = true
    private var session: SlidrInterface? = null
    // The screen edits an existing record (set by add/edit screens from the id they receive).
    var isEdit = false
    /**
     * Both alias properties would otherwise produce the same setFingerprintPending setter on the
     * JVM, so each setter is renamed.
     */
    @set:JvmName("assignFingerprintPending")
    var fingerprintPending: Boolean
        get() = isEdit
        set(value) { isEdit = value }
    @set:JvmName("assignIsFingerprintPending")
    var isFingerprintPending: Boolean
        get() = isEdit
        set(value) { isEdit = value }
    /**
     * Invoked when the first permission result is granted. It is cleared on denial, in onCreate
     * and at the start of every onResume.
     */
    var permissionCallback: (() -> Unit)? = null
    /**
     * Invoked on every onPause while it is set.
     */
    var pauseCallback: (() -> Unit)? = null
    var isBottomShown = false
    /**
     * Backing text for pageTitle. onResume writes it into txt_title again, so a title set before
     * that view exists still shows once the screen resumes.
     */
    var screenTitle: String = ""
    /**
     * Reads return screenTitle; writes go through updateTitle, which also updates txt_title. The
     * setter is renamed to avoid clashing with the setPageTitle function.
     */
    @set:JvmName("assignPageTitle")
    var pageTitle: String
        get() = screenTitle
        set(value) = updateTitle(value)
    /**
     * When non-null, this text replaces the back arrow on txt_back during onResume.
     */
    private var backLabel: String? = null
    /**
     * Zero means no title: onResume sets txt_bar_title_center only when this is non-zero. The
     * setter is renamed to avoid clashing with setTitleResId.
     */
    @set:JvmName("assignTitleResId")
    var titleResId: Int = 0
    /**
     * Looked up again on every access instead of being cached. onResume checks that bottom_view
     * exists before it uses the view.
     */
    val bottomView: BottomView
        get() = findViewById<BottomView>(R.id.bottom_view)
    /**
     * Built only in requestAuthentication. enterByPassword uses whether it exists to decide the
     * fingerprint button's visibility, and onPause cancels it.
     */
    private var goldfinger: Goldfinger? = null
    /**
     * Stays true until the window first gains focus. Until then, onResume may run the bottom bar's
     * entrance animation.
     */
    private var focusPending = true
    /**
     * Ensures the keyboard listener is registered once per instance, even though onResume runs
     * many times.
     */
    private var keyboardListenerSet = false
    val swipeRefresh: SwipeRefreshLayout
        get() = findViewById(R.id.swipe_refresh)

    /**
     * The screen kind comes from the runtime class's simple name, so how a subclass is named
     * decides the exit dialog, swipe disabling and bottom-bar label. For example, any name
     * containing "AddOrEdit" matches.
     */
    private fun isAddOrEditScreen(): Boolean {
        return this.getSelf().javaClass.simpleName.contains("AddOrEdit")
    }

    /**
     * Matches any simple name containing "View". onResume tests isAddOrEditScreen first, so a name
     * containing both substrings is treated as add/edit.
     */
    private fun isViewScreen(): Boolean {
        return this.getSelf().javaClass.simpleName.contains("View")
    }

    /**
     * With a stored password of fewer than four characters, okWork runs at once with no prompt.
     * Otherwise a fingerprint prompt is shown when hardware exists and a fingerprint is enrolled,
     * and the keypad is shown in every other case.
     */
    fun requestAuthentication(okWork: () -> Unit) {
        // A missing "loginpass" preference reads as the empty string, which takes the no-prompt
        // path.
        val password = PremiumManager.getPrefs().getString("loginpass", "")
        if (password.length < 4) {
            okWork.invoke()
            return
        }
        // Each call builds a new Goldfinger and replaces the previous reference, which is the one
        // onPause will cancel.
        goldfinger = Goldfinger.Builder(this)
            .build()
        if (goldfinger!!.hasFingerprintHardware()) {
            if (goldfinger!!.hasEnrolledFingerprint()) {
                val prompt = Goldfinger.PromptParams.Builder(this)
                    .title(this.getString(R.string.access_to_app))
                    .description(this.getString(R.string.scan_fingerprint_for))
                    .negativeButtonText(this.getString(R.string.cancel))
                    .build()
                // Returning skips the keypad. AuthCallback opens it when the negative button
                // is pressed or on an error.
                goldfinger!!.authenticate(prompt, AuthCallback(okWork, this))
                return
            }
        }
        // Reached when there is no fingerprint hardware or no enrolled fingerprint.
        enterByPassword(okWork)
        // Hides a fingerprint_button in the screen's own layout, if it has one. The keypad
        // dialog's copy of the button is handled in enterByPassword.
        if (this.findViewById<View?>(R.id.fingerprint_button) != null) this.findViewById<View?>(R.id.fingerprint_button)
            .visibility = View.GONE
    }

    /**
     * Shows the error toast and then closes the screen.
     */
    fun showErrorAndFinish() {
        AppUtils.showToastRes(this, R.string.error)
        this.finish()
    }

    /**
     * Hook for subclasses. It is empty here, so confirming the exit dialog does nothing unless a
     * subclass overrides it.
     */
    open fun onExitConfirmed() {
    }

    /**
     * cancelWork finishes the screen and okWork calls onExitConfirmed. Which of the two buttons
     * triggers which action depends on the parameter order of PopUps.showDefaultPopUp.
     */
    open fun showExitDialog() {
        val root = this.getSelf()
        val title = this.getString(R.string.exit_without_save)
        val message = this.getString(R.string.sure_to_exit_without_save)
        val buttonLeft = this.getString(R.string.exit_without_save_left)
        val buttonRight = this.getString(R.string.back)
        val okWork = Runnable { onExitConfirmed() }
        val cancelWork = Runnable { this.finish() }
        PopUps.showDefaultPopUp(
            root,
            title,
            message,
            buttonLeft,
            buttonRight,
            cancelWork,
            null,
            okWork
        )
    }

    /**
     * Writes the view directly, so it must be called on the UI thread; updateTitleOnUi is for
     * callers on other threads.
     */
    fun updateTitle(newTitle: String) {
        this.screenTitle = newTitle
        if (this.findViewById<View?>(R.id.txt_title) != null) (this.findViewById<View?>(R.id.txt_title) as TextView).text =
            newTitle
    }

    /**
     * Checks on the calling thread that the view exists, then posts only the text write to the UI
     * thread.
     */
    fun updateTitleOnUi(newTitle: String) {
        this.screenTitle = newTitle
        if (this.findViewById<View?>(R.id.txt_title) != null) this.runOnUiThread(Runnable {
            (this.findViewById<View?>(R.id.txt_title) as TextView).text =
                newTitle
        })
    }

    /**
     * Handles three request codes: camera and gallery results start a square crop, and the crop
     * result is decoded into croppedBitmap.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCodes.CAMERA && resultCode == Activity.RESULT_OK) {


            // The photo is read from a fixed cache file name, not from data, and each capture
            // overwrites that same file.
            val f = File(this.cacheDir, "CAMERA_IMAGE.jpg")

            // Creating URI using FileProvider
            val contentUri =
                FileProvider.getUriForFile(this, this.packageName + ".provider", f)

            // Cropping
            val destinationUri = Uri.fromFile(
                File(SupermarketApp.tempDirectory, "CROP_IMAGE.jpg")
            )
            // Creates the temp directory before the crop writes into it. mkdirs does nothing if
            // the directory already exists.
            File(SupermarketApp.tempDirectory).mkdirs()

            val uCrop = UCrop.of(contentUri, destinationUri)
            val options = UCrop.Options()
            options.setStatusBarColor(this.getColorCompat(R.color.colorPrimary))
            options.setToolbarColor(this.getColorCompat(R.color.colorPrimaryDark))
            options.setToolbarWidgetColor(this.getColorCompat(R.color.white))
            options.setToolbarTitle(this.getString(R.string.crop_image))
            uCrop.withOptions(options)
            // Forces a 1:1 crop and scales the output down to at most 1000 by 1000 pixels.
            uCrop.withAspectRatio(1f, 1f)
            uCrop.withMaxResultSize(1000, 1000)
            uCrop.start(this)


        } else if (requestCode == RequestCodes.GALLERY && resultCode == Activity.RESULT_OK) {

            // The gallery path comes from the "picturePath" string extra. A null data intent would
            // throw here.
            val picturePath = data!!.getStringExtra("picturePath")

            // Creating URI using FileProvider
            val contentUri =
                FileProvider.getUriForFile(
                    this,
                    this.packageName + ".provider",
                    (File(picturePath))
                )

            //Do the crop
            val destinationUri = Uri.fromFile(
                File(SupermarketApp.tempDirectory, "CROP_IMAGE.png")
            )
            File(SupermarketApp.tempDirectory).mkdirs()
            val uCrop = UCrop.of(contentUri, destinationUri)
            val options =
                UCrop.Options()
            // Gallery crops are saved as PNG to match the .png name. Camera crops keep UCrop's
            // default format and use a .jpg name.
            options.setCompressionFormat(Bitmap.CompressFormat.PNG)
            options.setStatusBarColor(this.getColorCompat(R.color.colorPrimary))
            options.setToolbarColor(this.getColorCompat(R.color.colorPrimaryDark))
            options.setToolbarWidgetColor(this.getColorCompat(R.color.white))
            options.setToolbarTitle(this.getString(R.string.crop_image))
            uCrop.withOptions(options)
            uCrop.withAspectRatio(1f, 1f)
            uCrop.withMaxResultSize(1000, 1000)
            uCrop.start(this)


        } else if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) return
                val resultUri = UCrop.getOutput(data)
                this.isImageCropped = true
                // Decodes the whole cropped file on the UI thread.
                this.croppedBitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, resultUri);
                // The bitmap is shown only if a subclass registered an image view; otherwise it is
                // just kept in croppedBitmap.
                if (this::img.isInitialized) {
                    this.img.setImageBitmap(this.croppedBitmap)
                }
            }
        }
    }

    /**
     * Uses the same rule as the back view in onResume: an add/edit screen with a cropped image
     * asks before leaving.
     */
    override fun onBackPressed() {
        if (this.isAddOrEditScreen() && this.isImageCropped) {
            this.showExitDialog()
            return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both are reset before super.onCreate, so nothing set on an earlier lifecycle survives
        // into this creation.
        this.isBottomShown = false
        this.permissionCallback = null
        super.onCreate(savedInstanceState)
        AppUtils.setFarsiLocale(this)
        columns.clear()
    }

    override fun onPause() {
        super.onPause()
        // Clears current only if it still points to this instance, so a newer screen that has
        // already resumed stays published.
        synchronized(lock) { if (current === this) current = null }
        if (this.pauseCallback != null) this.pauseCallback!!.invoke()
        // Stops any fingerprint prompt still running when the screen leaves the foreground.
        if (this.goldfinger != null) this.goldfinger!!.cancel()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, so when several permissions are requested a later
        // denial is ignored. An empty array, as on a cancelled request, counts as a denial.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (this.permissionCallback != null) this.permissionCallback!!.invoke()
        } else this.permissionCallback = null
    }


    /**
     * The order matters: views are configured before super.onResume, the instance is published,
     * then the bottom bar and screen kind are set up, and the queued action runs last.
     */
    override fun onResume() {
        // Drops any callback set before this resume.
        this.permissionCallback = null
        val bottomView: BottomView? = this.findViewById<BottomView?>(R.id.bottom_view)
        // The keyboard listener is registered only when bottom_view exists and is enabled, once
        // per screen.
        if (bottomView != null && bottomView.isEnabled && !keyboardListenerSet) {
            keyboardListenerSet = true
            // Keyboard visibility: make room for the keyboard above the bottom bar
            KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                // Only these two screen types dim btn_add and hide bottom_background while the
                // keyboard is open.
                if (this@ActivityRoot is ActivityAddOrEditBuySell || this@ActivityRoot is ActivityPreInvoiceMaker) {
                    if (isOpen) {
                        bottomView.findViewById<View?>(R.id.btn_add).alpha = 0.3f
                        this@ActivityRoot.findViewById<View?>(R.id.bottom_background).visibility = View.GONE
                    } else {
                        bottomView.findViewById<View?>(R.id.btn_add).alpha = 1.0f
                        this@ActivityRoot.findViewById<View?>(R.id.bottom_background).visibility = View.VISIBLE
                    }
                }
                // The keyboard margin goes on recycler_view when it is a RelativeLayout child, and
                // otherwise on swipe_refresh. An open keyboard gives bottomMargin =
                // padding_keyboard_height converted to pixels and truncated by toInt; a closed one
                // gives 0.
                val recyclerView: View? = this@ActivityRoot.findViewById<View?>(R.id.recycler_view)
                if (recyclerView != null && recyclerView.layoutParams is RelativeLayout.LayoutParams) {
                    val param: RelativeLayout.LayoutParams =
                        recyclerView.layoutParams as RelativeLayout.LayoutParams
                    if (isOpen) {
                        param.bottomMargin =
                            this@ActivityRoot.resources.getDimension(R.dimen.padding_keyboard_height).toInt()
                    } else {
                        param.bottomMargin = 0
                    }
                    // Reassigning layoutParams is what makes the changed margin take effect.
                    recyclerView.layoutParams = param
                } else {
                    val swipeLayout: SwipeRefreshLayout? =
                        this@ActivityRoot.findViewById<SwipeRefreshLayout?>(R.id.swipe_refresh)
                    if (swipeLayout != null && swipeLayout.layoutParams is RelativeLayout.LayoutParams) {
                        val param: RelativeLayout.LayoutParams =
                            swipeLayout.layoutParams as RelativeLayout.LayoutParams
                        if (isOpen) {
                            param.bottomMargin =
                                this@ActivityRoot.resources.getDimension(R.dimen.padding_keyboard_height).toInt()
                        } else {
                            param.bottomMargin = 0
                        }
                        swipeLayout.layoutParams = param
                    }
                }
            }
            })
        }
        // The pre-invoice screen always gets the keyboard margin on swipe_refresh at every resume,
        // whether or not the keyboard is open.
        if (this is ActivityPreInvoiceMaker) {
            val swipeRefresh: SwipeRefreshLayout? =
                this.findViewById<SwipeRefreshLayout?>(R.id.swipe_refresh)
            if (swipeRefresh != null && swipeRefresh.layoutParams is RelativeLayout.LayoutParams) {
                val layoutParams =
                    swipeRefresh.layoutParams as RelativeLayout.LayoutParams
                layoutParams.bottomMargin =
                    this.resources.getDimension(R.dimen.padding_keyboard_height).toInt()
                swipeRefresh.layoutParams = layoutParams
            }
        }


        // The help text is found by resource name: a class named ActivityFoo looks up the string
        // ActivityFoo_help. An id of 0 means no such string, so the tap does nothing.
        if (this.findViewById<View?>(R.id.txt_help) != null) {
            val helpButton = this.findViewById<TextView?>(R.id.txt_help)
            helpButton!!.setText(R.string.icon_help)
            helpButton.tag = "icon"
            helpButton.setOnClickListener(View.OnClickListener { view ->
                val helpId = this.getResources().getIdentifier(
                    this.getSelf().javaClass.simpleName + "_help",
                    "string",
                    this.packageName
                )
                if (helpId != 0) {
                    var helpMessage: String? = this.getString(helpId)
                    // Replaces pairs of newlines in one pass without overlaps. For example, four
                    // newlines become two.
                    helpMessage = helpMessage!!.replace("\n\n", "\n")
                    PopUps.showDefaultPopUp(
                        this.getSelf(),
                        this.getString(R.string.help),
                        helpMessage
                    )
                }
            })
        }

        // Attaches on every resume while autoLoad is true, keeping only the most recently returned
        // interface.
        if (autoLoad)
            session = Slidr.attach(this)


        // Writes the stored title again, so text assigned before the layout existed appears now.
        if (this.findViewById<View?>(R.id.txt_title) != null) (this.findViewById<View?>(R.id.txt_title) as TextView).text =
            this.screenTitle
        if (this.findViewById<View?>(R.id.txt_bar_title_center) != null && this.titleResId != 0) {
            (this.findViewById<View?>(R.id.txt_bar_title_center) as TextView).tag = "icon"
            (this.findViewById<View?>(R.id.txt_bar_title_center) as TextView).setText(this.titleResId)
        }
        // Navigation parent screens keep their own back view untouched.
        if (this.findViewById<View?>(R.id.txt_back) != null && this !is ActivityNavigationParent) {
            val btnBack = this.findViewById<TextView?>(R.id.txt_back)
            btnBack!!.tag = "icon"
            btnBack.text = this.getText(R.string.arrow_back)
            if (this.backLabel != null) btnBack.text = this.backLabel

            // The click applies the same rule as onBackPressed: ask on an add/edit screen with a
            // crop, otherwise finish.
            btnBack.setOnClickListener(View.OnClickListener { view ->
                if (this.isImageCropped && this.isAddOrEditScreen()) {
                    this.showExitDialog()
                } else
                    this.finish()
            })
        }
        // Runs after all the texts and tags above are set, across the whole view tree.
        AppUtils.applyFonts(this.window.decorView as ViewGroup)
        super.onResume()
        // Published only after super.onResume, so withActivity never runs an action on a screen
        // that has not finished resuming.
        synchronized(lock) { current = this }
        // The entrance animation runs only before the first window focus and only when animations
        // are enabled globally.
        if (bottomView != null && SupermarketApp.getRunAnimations() && focusPending
            && bottomView.isEnabled
        ) {
            // Returning here ends onResume, so a navigation parent that reaches this branch skips
            // the screen-kind setup below and the queued-action drain.
            if (this is ActivityNavigationParent) return
            bottomView.visibility = View.VISIBLE
            // Posted so the animation starts after the view has been laid out.
            bottomView.post {
                bottomView.animateShow()
            }
        }

        // Add/edit screens get no pull-to-refresh, no right-hand text, and a "save changes" label
        // on the bottom bar.
        if (this.isAddOrEditScreen()) {
            this.disableSwipeRefresh()
            if (this.findViewById<View?>(R.id.bottom_view) != null) {
                this.bottomView.txtRight.visibility = View.GONE
                if (this.bottomView.findViewById<View?>(R.id.txt_bar_title_center) != null) {
                    (this.bottomView.findViewById<View?>(R.id.txt_bar_title_center) as TextView).setText(R.string.save_changes)
                }
            }
        } else if (this.isViewScreen()) {
            // View screens label the bottom bar "edit" and turn pull-to-refresh on, but only when
            // the bottom bar has that label view.
            if (bottomView != null && bottomView.findViewById<View?>(R.id.txt_bar_title_center) != null) {
                (bottomView.findViewById<View?>(R.id.txt_bar_title_center) as TextView).setText(R.string.edit)
                this.findViewById<View?>(R.id.swipe_refresh)?.isEnabled = true
            }

        }


        // Runs after all setup above so the action sees the finished screen. It is taken and
        // cleared before invoke runs.
        val action = synchronized(lock) { pending.also { pending = null } }
        // Runs synchronously on the UI thread, inside onResume.
        if (action != null) {
            action.invoke(this.getSelf())
        }

    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only the first focus gain after creation clears focusPending and resets isImageCropped.
        // A crop that arrives later keeps the flag set.
        if (hasFocus && focusPending) {
            focusPending = false
            this.isImageCropped = false
        }
    }

    /**
     * getSelf, self, activity and rootActivity all return this same instance.
     */
    fun getSelf(): ActivityRoot {
        return this
    }

    val self: ActivityRoot
        @JvmName("self") get() = this
    val activity: ActivityRoot
        @JvmName("activity") get() = this
    val rootActivity: ActivityRoot
        get() = this

    fun hasFingerprintPending(): Boolean = isEdit

    /**
     * Does the same as assigning imageView.
     */
    fun setImageView(view: ImageView) {
        img = view
    }

    /**
     * All four functions are aliases of updateTitle.
     */
    fun setPageTitle(title: String) = updateTitle(title)
    fun setToolbarTitle(title: String) = updateTitle(title)
    fun setHeaderTitle(title: String) = updateTitle(title)
    fun setTitleText(title: String) = updateTitle(title)

    fun setTitleResId(resId: Int) {
        titleResId = resId
    }

    /**
     * Pairs an input view with a column name string, for lists kept in columns.
     */
    class EditColumn(val edt: ButtonBarView, columeName: String) {
        val columnName = columeName
    }

    /**
     * ArrayList.add always returns true, and duplicate entries are kept.
     */
    fun addColumn(edt: ButtonBarView, columeName: String): Boolean {
        return columns.add(EditColumn(edt, columeName))


    }

    /**
     * Resolves a color resource through ContextCompat, which also works on older API levels.
     */
    fun getColorCompat(id: Int): Int {
        return ContextCompat.getColor(this, id)
    }

    /**
     * Does nothing if the layout has no swipe_refresh.
     */
    fun disableSwipeRefresh() {
        if (this.findViewById<View?>(R.id.swipe_refresh) != null) this.findViewById<View?>(R.id.swipe_refresh).isEnabled =
            false
    }

    // Handles a keypad press: fills the digits from first to last, deletes from last to first,
    // and checks the password once the last digit is entered
    private fun onPasswordDigit(
        txtDigit1: TextView,
        txtDigit2: TextView,
        txtDigit3: TextView,
        txtDigit4: TextView,
        pass: String,
        alertDialog: Dialog,
        okWork: () -> Unit,
        dialogView: View,
        clicked: View
    ) {
        // A fresh animation is loaded for each tap, so the listener attached below belongs only to
        // this tap's animation.
        val animation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        // Delete clears the last filled digit and stops. When all four are empty, it does nothing.
        if (clicked.id == R.id.btn_delete) {
            if (txtDigit4.text.toString().length > 0) {
                txtDigit4.text = ""
                txtDigit4.startAnimation(animation)
                return
            }
            if (txtDigit3.text.toString().length > 0) {
                txtDigit3.text = ""
                txtDigit3.startAnimation(animation)
                return
            }
            if (txtDigit2.text.toString().length > 0) {
                txtDigit2.text = ""
                txtDigit2.startAnimation(animation)
                return
            }
            if (txtDigit1.text.toString().length > 0) {
                txtDigit1.text = ""
                txtDigit1.startAnimation(animation)
            }
        } else {
            // The digit is read from the tapped button's label, so every keypad button except
            // delete must show a number.
            val digit = (clicked as TextView).text.toString().toInt()
            // Fills the first empty slot and stops. When all four are already filled, further
            // digit taps do nothing.
            if (txtDigit1.text.toString().length < 1) {
                txtDigit1.text = "" + digit
                txtDigit1.startAnimation(animation)
                return
            }
            if (txtDigit2.text.toString().length < 1) {
                txtDigit2.text = "" + digit
                txtDigit2.startAnimation(animation)
                return
            }
            if (txtDigit3.text.toString().length < 1) {
                txtDigit3.text = "" + digit
                txtDigit3.startAnimation(animation)
                return
            }
            if (txtDigit4.text.toString().length < 1) {
                txtDigit4.text = "" + digit
                txtDigit4.startAnimation(animation)
                // The check runs when the fourth digit's fade starts. With stored "1234", tapping
                // 1, 2, 3, 4 builds "1234", which dismisses the dialog and runs okWork. A mismatch
                // only shakes layout_digits and leaves all four filled, so the user must delete
                // before trying again.
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        val entered = "" + txtDigit1.text + txtDigit2.text + txtDigit3.text + txtDigit4.text
                        if (pass == entered) {
                            alertDialog.dismiss()
                            okWork.invoke()
                        } else {
                            dialogView.findViewById<View>(R.id.layout_digits)
                                .startAnimation(AnimationUtils.loadAnimation(getSelf(), R.anim.shake))
                        }
                    }

                    override fun onAnimationEnd(animation: Animation) {
                    }

                    override fun onAnimationRepeat(animation: Animation) {
                    }
                })
            }
        }
    }

    /**
     * Inflates and shows the keypad dialog, then wires its buttons. Each digit or delete tap goes
     * to onPasswordDigit with the stored password and okWork.
     */
    fun enterByPassword(okWork: () -> Unit) {
        val pass: String = PremiumManager.getPrefs().getString("loginpass", "")
        if (pass.length < 4) okWork.invoke()
        val dialogView = this.getLayoutInflater().inflate(R.layout.dialog_password_entry, null)
        val root = this.getSelf()
        val alertDialog: Dialog = PopUps.createDialog(root, dialogView)
        val txtMessage = dialogView.findViewById<TextView>(R.id.txt_bar_title_center)
        txtMessage.setText(this.getText(R.string.enter_password_to_verify))
        // The dialog is shown through runOnUiThread and skipped when the screen is finishing.
        if (!this.isFinishing()) {
            this.runOnUiThread(Runnable { alertDialog.show() })
        }
        val txtDigit1 = dialogView.findViewById<TextView>(R.id.txtDigit1)
        val txtDigit2 = dialogView.findViewById<TextView>(R.id.txtDigit2)
        val txtDigit3 = dialogView.findViewById<TextView>(R.id.txtDigit3)
        val txtDigit4 = dialogView.findViewById<TextView>(R.id.txtDigit4)
        val onDigitClick: View.OnClickListener =
            View.OnClickListener { view ->
                onPasswordDigit(
                    txtDigit1,
                    txtDigit2,
                    txtDigit3,
                    txtDigit4,
                    pass,
                    alertDialog,
                    okWork,
                    dialogView,
                    view
                )
            }
        dialogView.findViewById<View>(R.id.btn_0).setOnClickListener(onDigitClick)
        dialogView.findViewById<View>(R.id.btn_1).setOnClickListener(onDigitClick)
        dialogView.findViewById<View>(R.id.btn_2).setOnClickListener(onDigitClick)
        dialogView.findViewById<View>(R.id.btn_3).setOnClickListener(onDigitClick)
        dialogView.findViewById<View>(R.id.btn_4).setOnClickListener(onDigitClick)
        dialogView.findViewById<View>(R.id.btn_5).setOnClickListener(onDigitClick)
        dialogView.findViewById<View>(R.id.btn_6).setOnClickListener(onDigitClick)
        dialogView.findViewById<View>(R.id.btn_7).setOnClickListener(onDigitClick)
        dialogView.findViewById<View>(R.id.btn_8).setOnClickListener(onDigitClick)
        dialogView.findViewById<View>(R.id.btn_9).setOnClickListener(onDigitClick)
        dialogView.findViewById<View>(R.id.btn_delete).setOnClickListener(onDigitClick)
        // Closes the keypad and restarts requestAuthentication, which builds a new Goldfinger and
        // shows the fingerprint prompt again.
        dialogView.findViewById<View>(R.id.fingerprint_button).setOnClickListener(View.OnClickListener { view ->
            alertDialog.dismiss()
            this.requestAuthentication { okWork.invoke() }
        })

        // The button is made INVISIBLE, keeping its space, when fingerprint was never set up on
        // this screen, the device has no hardware, or no fingerprint is enrolled.
        if (goldfinger == null) dialogView.findViewById<View>(R.id.fingerprint_button).visibility =
            View.INVISIBLE
        else {
            if (goldfinger!!.hasFingerprintHardware() == false)
                dialogView.findViewById<View>(R.id.fingerprint_button).visibility =
                    View.INVISIBLE
            else if (goldfinger!!.hasEnrolledFingerprint() == false)
                dialogView.findViewById<View>(R.id.fingerprint_button).visibility =
                    View.INVISIBLE
        }
        // Applies the app fonts inside the dialog, which is not part of the window's decor view.
        AppUtils.applyFonts(dialogView as ViewGroup)
    }

    /**
     * Success runs okWork and the negative button falls back to the keypad, as do errors. Other
     * reasons do nothing.
     */
    class AuthCallback(
        private val okWork: () -> Unit,
        private val root: ActivityRoot
    ) : Goldfinger.Callback {
        /**
         * Any error falls back to the keypad with the same okWork.
         */
        override fun onError(e: Exception) {
            root.enterByPassword(okWork)

        }

        /**
         * Success runs okWork and the negative button opens the keypad. Every other reason leaves
         * the prompt's outcome unhandled here.
         */
        override fun onResult(result: Goldfinger.Result) {
            if (result.reason() == Goldfinger.Reason.AUTHENTICATION_SUCCESS)
                okWork.invoke()
            if (result.reason() == Goldfinger.Reason.NEGATIVE_BUTTON) {
                root.enterByPassword(okWork)
            }
        }

    }


}
