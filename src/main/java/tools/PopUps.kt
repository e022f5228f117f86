/*
 * Builds and shows the app's pop-ups over a given Activity: two-button confirmations, menu sheets
 * of tappable rows, phone and code prompts, permission and settings prompts, a QR share card and
 * an animated join prompt. Many of them go through createDialog with a common layout whose title,
 * description, yes and no views are filled in after the dialog is shown. showDefaultPopUp is the
 * central path, and most other methods only pick strings and a yes-action, often opening the app's
 * system settings screen or requesting a runtime permission. Some pop-ups first check
 * SessionManager, PremiumManager or SharedPreferences flags, and each showing method also passes
 * its root view to AppUtils.showInSheet.
 */
package tools

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.github.alexzhirkevich.customqrgenerator.QrData
import com.github.alexzhirkevich.customqrgenerator.vector.QrCodeDrawable
import com.github.alexzhirkevich.customqrgenerator.vector.createQrVectorOptions
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorBallShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorColor
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorFrameShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoPadding
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorPixelShape
import ir.zallemex.supermarket.ActivityLastChanges
import ir.zallemex.supermarket.ActivityLists
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.draft.ActivityMakeDraft
import ir.zallemex.supermarket.draft.ActivitySmsPanelDraft
import tools.activity.ActivityContactUs
import tools.activity.ActivityRoot
import tools.activity.buy.ActivityActivationNew
import tools.activity.buy.PremiumManager
import tools.activity.login.ActivityLogIn
import tools.activity.login.ActivitySignUp
import tools.activity.login.SessionManager
import tools.custom_views.BottomView
import tools.custom_views.MyEditText
import java.io.File
import java.net.NetworkInterface
import java.util.Collections

/**
 * Holds no fields, so nothing is kept between calls: each call inflates a fresh view and dialog,
 * and the click and dismiss listeners capture only locals of that call.
 */
object PopUps {

    // ---------------- Two-button (Dialog-based) pop-ups -----------------

    fun showDefaultPopUp(
        activity: Activity,
        title: String?,
        desc: String,
        yesText: String = activity.getString(2131953326),
        noText: String = activity.getString(2131953256),
        onNo: Runnable? = null,
        onDismiss: Runnable? = null,
        onYes: Runnable? = null,
    ) {
        // The whole setup runs inside runOnUiThread, so background threads may call this. The
        // nested runOnUiThread runs show() at once because it is already on the UI thread. Texts
        // and listeners are set right after, before the next frame is drawn.
        activity.runOnUiThread {
            val view = activity.layoutInflater.inflate(2131558616, null)
            val alertDialog = createDialog(activity, view)
            // A finishing activity can no longer host a window, and showing a dialog then can
            // throw. In that case the dialog is built and filled but never shown.
            if (!activity.isFinishing) {
                activity.runOnUiThread { alertDialog.show() }
            }
            val tvTitle = view.findViewById<TextView>(2131362879)
            val tvDesc = view.findViewById<TextView>(2131362751)
            val tvYes = view.findViewById<TextView>(2131362894)
            tvYes.text = yesText
            val tvNo = view.findViewById<TextView>(2131362821)
            tvNo.text = noText
            // The title is parsed as HTML. A null or empty title leaves whatever text the layout
            // already has.
            if (!title.isNullOrEmpty()) {
                tvTitle.text = Html.fromHtml(title)
            }
            if (desc.isNotEmpty()) {
                // Raw line breaks are collapsed by Html.fromHtml, so each newline becomes <br>.
                // For example, "a\nb" shows on two lines. An empty desc hides the description view
                // entirely.
                tvDesc.text = Html.fromHtml(desc.replace("\n", "<br>"))
            } else {
                tvDesc.visibility = View.GONE
            }
            // An empty noText is how the callers in this object ask for a one-button pop-up. It
            // hides view 2131361960, the same view hidden below when onYes is null.
            if (noText.isEmpty()) {
                view.findViewById<View>(2131361960).visibility = View.GONE
            }
            // stays true only when the dialog is closed without pressing a button
            var isPopupDissmissed = true
            // Each button clears the flag before dismiss(), so the dismiss listener does not also
            // call onDismiss. The button's own callback then runs with the dialog already closed.
            tvYes.setOnClickListener {
                isPopupDissmissed = false
                alertDialog.dismiss()
                onYes?.run()
            }
            tvNo.setOnClickListener {
                isPopupDissmissed = false
                alertDialog.dismiss()
                onNo?.run()
            }
            // Runs for every way of closing, including button, back and outside touch. It calls
            // onDismiss only when no button has cleared the flag first.
            alertDialog.setOnDismissListener {
                if (isPopupDissmissed && onDismiss != null) {
                    onDismiss.run()
                }
            }
            // With no onYes, view 2131361960 is hidden as well. A pop-up with an empty noText or a
            // null onYes therefore loses that view either way.
            if (onYes == null) {
                view.findViewById<View>(2131361960).visibility = View.GONE
            }
            // The root view must be a ViewGroup, because it is cast before being handed to
            // AppUtils.showInSheet.
            AppUtils.showInSheet(view as ViewGroup)
        }
    }

    /**
     * Alias with the same parameters and defaults that forwards everything to showDefaultPopUp
     * unchanged.
     */
    fun showDialog(
        activity: Activity,
        title: String?,
        desc: String,
        yesText: String = activity.getString(2131953326),
        noText: String = activity.getString(2131953256),
        onNo: Runnable? = null,
        onDismiss: Runnable? = null,
        onYes: Runnable? = null,
    ) = showDefaultPopUp(activity, title, desc, yesText, noText, onNo, onDismiss, onYes)

    // Same as showDefaultPopUp, but the buttons leave the dialog open
    fun showDefaultPopUpAlt(
        activity: Activity,
        title: String?,
        desc: String,
        yesText: String = activity.getString(2131954370),
        noText: String = activity.getString(2131953256),
        onNo: Runnable? = null,
        onDismiss: Runnable? = null,
        onYes: Runnable? = null,
    ) {
        activity.runOnUiThread {
            val view = activity.layoutInflater.inflate(2131558616, null)
            val alertDialog = createDialog(activity, view)
            if (!activity.isFinishing) {
                activity.runOnUiThread { alertDialog.show() }
            }
            val tvTitle = view.findViewById<TextView>(2131362879)
            val tvDesc = view.findViewById<TextView>(2131362751)
            val tvYes = view.findViewById<TextView>(2131362894)
            tvYes.text = yesText
            val tvNo = view.findViewById<TextView>(2131362821)
            tvNo.text = noText
            if (!title.isNullOrEmpty()) {
                tvTitle.text = Html.fromHtml(title)
            }
            if (desc.isNotEmpty()) {
                tvDesc.text = Html.fromHtml(desc.replace("\n", "<br>"))
            } else {
                tvDesc.visibility = View.GONE
            }
            if (noText.isEmpty()) {
                view.findViewById<View>(2131361960).visibility = View.GONE
                // When noText is empty, the yes label is reset to the showDefaultPopUp default
                // text. This replaces any yesText the caller passed.
                tvYes.text = activity.getString(2131953326)
            }
            var isPopupDissmissed = true
            // Buttons only clear the flag and run their callback, and the dialog stays open. Once
            // any button has been pressed, a later close by back or outside touch no longer calls
            // onDismiss.
            tvYes.setOnClickListener {
                isPopupDissmissed = false
                onYes?.run()
            }
            tvNo.setOnClickListener {
                isPopupDissmissed = false
                onNo?.run()
            }
            alertDialog.setOnDismissListener {
                if (isPopupDissmissed && onDismiss != null) {
                    onDismiss.run()
                }
            }
            if (onYes == null) {
                view.findViewById<View>(2131361960).visibility = View.GONE
            }
            AppUtils.showInSheet(view as ViewGroup)
        }
    }

    /**
     * Like showDefaultPopUp, but the description is hidden and a view built by the caller is
     * placed into the layout's container instead.
     */
    fun showDefaultViewPopUp(
        activity: Activity,
        title: String?,
        view: ViewGroup,
        yesText: String = activity.getString(2131953326),
        noText: String = activity.getString(2131953256),
        onNo: Runnable? = null,
        onDismiss: Runnable? = null,
        onYes: Runnable? = null,
    ) {
        activity.runOnUiThread {
            val popUpView = activity.layoutInflater.inflate(2131558616, null)
            val alertDialog = createDialog(activity, popUpView)
            if (!activity.isFinishing) {
                activity.runOnUiThread { alertDialog.show() }
            }
            val table: ViewGroup = popUpView.findViewById<LinearLayout>(2131362272)
            val tvTitle = popUpView.findViewById<TextView>(2131362879)
            popUpView.findViewById<TextView>(2131362751).visibility = View.GONE
            val tvYes = popUpView.findViewById<TextView>(2131362894)
            tvYes.text = yesText
            val tvNo = popUpView.findViewById<TextView>(2131362821)
            tvNo.text = noText
            if (!title.isNullOrEmpty()) {
                tvTitle.text = Html.fromHtml(title)
            }
            // addView fails if the view already has a parent, so the caller must pass a detached
            // view. The cast on the next line works only after addView, because the LinearLayout
            // then assigns or converts the child's params to LinearLayout.LayoutParams. Height is
            // then forced to wrap content.
            table.addView(view)
            (view.layoutParams as LinearLayout.LayoutParams).height = ViewGroup.LayoutParams.WRAP_CONTENT
            if (noText.isEmpty()) {
                popUpView.findViewById<View>(2131361960).visibility = View.GONE
            }
            var isPopupDissmissed = true
            tvYes.setOnClickListener {
                isPopupDissmissed = false
                alertDialog.dismiss()
                onYes?.run()
            }
            tvNo.setOnClickListener {
                isPopupDissmissed = false
                alertDialog.dismiss()
                onNo?.run()
            }
            alertDialog.setOnDismissListener {
                if (isPopupDissmissed && onDismiss != null) {
                    onDismiss.run()
                }
            }
            if (onYes == null) {
                popUpView.findViewById<View>(2131361960).visibility = View.GONE
            }
            AppUtils.showInSheet(popUpView as ViewGroup)
        }
    }

    /**
     * Builds the common dialog shell without showing it: no title bar, a transparent window so the
     * layout's own background shows, a custom window animation style, and closing on outside
     * touch. Callers show it themselves.
     */
    fun createDialog(activity: Activity, popUpLayout: View): Dialog {
        val dialog = Dialog(activity)
        // requestWindowFeature has to come before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.attributes.windowAnimations = 2132017450
        dialog.setContentView(popUpLayout)
        dialog.setCanceledOnTouchOutside(true)
        // BottomView setup runs only when animations are on and the layout contains one.
        if (SupermarketApp.getRunAnimations()) {
            val bottomView = popUpLayout.findViewById<BottomView?>(2131361909)
            if (bottomView != null) {
                // The BottomView is looked up by id with a nullable type, so layouts without one
                // simply skip this block.
                bottomView.animateShow()
                // consume clicks on the bottom view
                bottomView.setOnClickListener { }
            }
        }
        return dialog
    }

    // ---------------- Sheets / custom dialogs -----------------

    /** The dialog for a sheet layout, built but not shown, as createDialog builds it. */
    fun bottomSheet(activity: Activity, popUpLayout: View): Dialog = createDialog(activity, popUpLayout)

    /**
     * Menu sheet of six rows, each starting a screen. Five of them open ActivityLists, with the
     * table_name extra choosing which list is shown.
     */
    fun list_popup(activity: Activity) {
        val layoutInflater = activity.layoutInflater
        // Builds its Dialog directly instead of through createDialog. It therefore gets no window
        // animation style and no BottomView setup.
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = layoutInflater.inflate(2131558620, null)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing) {
            dialog.show()
        }

        val title = view.findViewById<View>(2131362769) as TextView
        title.text = activity.getString(2131952722)
        val table = view.findViewById<LinearLayout>(2131362272)
        // The title and description views are hidden here. The heading text goes into view
        // 2131362769 instead.
        view.findViewById<View>(2131362879).visibility = View.GONE
        view.findViewById<View>(2131362751).visibility = View.GONE

        AppUtils.addRowView(activity, table, activity.getString(2131952930), activity.getString(2131952647)) {
            activity.startActivity(Intent(activity, ActivityLastChanges::class.java))
        }
        AppUtils.addRowView(activity, table, activity.getString(2131953904), activity.getString(2131952695)) {
            activity.startActivity(
                Intent(activity, ActivityLists::class.java).putExtra("table_name", ActivityLists.getSellType()))
        }
        AppUtils.addRowView(activity, table, activity.getString(2131952024), activity.getString(2131952695)) {
            activity.startActivity(
                Intent(activity, ActivityLists::class.java).putExtra("table_name", ActivityLists.getPayType()))
        }
        AppUtils.addRowView(activity, table, activity.getString(2131953656), activity.getString(2131952684)) {
            activity.startActivity(
                Intent(activity, ActivityLists::class.java).putExtra("table_name", ActivityLists.getBackSellType()))
        }
        AppUtils.addRowView(activity, table, activity.getString(2131953447), activity.getString(2131952684)) {
            activity.startActivity(
                Intent(activity, ActivityLists::class.java).putExtra("table_name", ActivityLists.getReceiveType()))
        }
        // This row passes a literal table name, while the other ActivityLists rows get theirs from
        // ActivityLists getters.
        AppUtils.addRowView(activity, table, activity.getString(2131953545), activity.getString(2131952722)) {
            activity.startActivity(
                Intent(activity, ActivityLists::class.java).putExtra("table_name", "pre_invoice"))
        }
        AppUtils.showInSheet(view as ViewGroup)
    }

    /**
     * Alias forwarding to inter_mobile_number.
     */
    fun showPhoneNumberInput(activity: Activity, onClick: (String) -> Unit) = inter_mobile_number(activity, onClick)

    /**
     * Alias forwarding to enter_recived_code.
     */
    fun showCodeInputPopUp(activity: Activity, onClick: (String) -> Unit) = enter_recived_code(activity, onClick)

    /**
     * Phone-number prompt on the common two-button layout. It shows the layout's edit field and
     * hides view 2131361960, leaving the yes button.
     */
    fun inter_mobile_number(
        activity: Activity,
        onClick: (String) -> Unit,
    ) {
        // Unlike showDefaultPopUp, inflation and setup run on the calling thread, and only show()
        // goes through runOnUiThread.
        val view = activity.layoutInflater.inflate(2131558616, null)
        val dialog = createDialog(activity, view)
        if (!activity.isFinishing) {
            activity.runOnUiThread { dialog.show() }
        }

        val title = view.findViewById<TextView>(2131362879)
        val desc = view.findViewById<TextView>(2131362751)
        val ok = view.findViewById<TextView>(2131362894)
        view.findViewById<View>(2131361960).visibility = View.GONE

        title.text = activity.getString(2131952983)
        desc.text = activity.getString(2131953514)
        ok.text = activity.getString(2131953906)

        val et = view.findViewById<MyEditText>(2131362103)
        // The field is capped at 11 characters in integer mode, matching the exact length the
        // click handler requires.
        et.setMaxLenght(11)
        et.setInputType1(MyEditText.integerMode)
        et.visibility = View.VISIBLE
        et.setHintDesc(activity.getString(2131952413))
        et.setBgColor(ContextCompat.getColor(activity, 2131099714))
        et.editText.setTextColor(ContextCompat.getColor(activity, 2131100469))

        // The prompt is dismissed before validation. A valid entry goes to onClick, and anything
        // else closes the prompt and shows an error pop-up.
        ok.setOnClickListener {
            dialog.dismiss()
            // Accepts exactly 11 characters beginning with 09. For example, 09123456789 passes,
            // while 9123456789 (10 characters) and 08123456789 fail.
            if (et.editText.text.length == 11 && et.editText.text.startsWith("09")) {
                onClick(et.editText.text.toString())
            } else ActivityRoot.runOnCurrentActivity {
                showDefaultPopUp(activity, activity.getString(2131951911),
                    activity.getString(2131953284))
            }
        }
        AppUtils.showInSheet(view as ViewGroup)
    }

    /**
     * Code prompt that back and outside touch cannot close, so only a correct-length entry
     * dismisses it.
     */
    fun enter_recived_code(
        activity: Activity,
        onClick: (String) -> Unit,
    ) {
        val view = activity.layoutInflater.inflate(2131558616, null)
        val dialog = createDialog(activity, view)
        // setCanceledOnTouchOutside(false) overrides the true that createDialog set, and
        // setCancelable(false) blocks the back key.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        if (!activity.isFinishing) {
            activity.runOnUiThread { dialog.show() }
        }

        val title = view.findViewById<TextView>(2131362879)
        val desc = view.findViewById<TextView>(2131362751)
        val ok = view.findViewById<TextView>(2131362894)
        view.findViewById<View>(2131361960).visibility = View.GONE

        title.text = activity.getString(2131954228)
        desc.text = activity.getString(2131953513)
        ok.text = activity.getString(2131953906)

        val et = view.findViewById<MyEditText>(2131362103)
        et.setMaxLenght(6)
        et.setInputType1(MyEditText.integerMode)
        et.visibility = View.VISIBLE
        et.setHintDesc(activity.getString(2131952410))
        et.setBgColor(ContextCompat.getColor(activity, 2131099714))
        et.editText.setTextColor(ContextCompat.getColor(activity, 2131100469))

        ok.setOnClickListener {
            // A wrong length shows an error pop-up and returns while this prompt stays open for
            // another try. For example, 12345 is rejected and 123456 is accepted; the digits
            // themselves are not checked here.
            if (et.editText.text.length != 6) {
                ActivityRoot.runOnCurrentActivity {
                    showDefaultPopUp(activity, activity.getString(2131951911),
                        "\u06a9\u062f \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0635\u062d\u06cc\u062d \u0646\u0645\u06cc\u200c\u0628\u0627\u0634\u062f.")
                }
                return@setOnClickListener
            }
            // Dismissing first means onClick runs with the prompt already closed.
            dialog.dismiss()
            onClick(et.editText.text.toString())
        }
        AppUtils.showInSheet(view as ViewGroup)
    }

    // Login required
    fun showLoginRequiredPopUp(activity: Activity) {
        // The no button opens ActivitySignUp and the yes button opens ActivityLogIn. Closing the
        // pop-up without pressing a button starts neither.
        showDefaultPopUp(
            activity,
            title = activity.getString(2131953638),
            desc = activity.getString(2131952982),
            yesText = activity.getString(2131952980),
            noText = activity.getString(2131953999),
            onNo = Runnable   { activity.startActivity(Intent(activity, ActivitySignUp::class.java)) },
            onYes = Runnable {     activity.startActivity(Intent(activity, ActivityLogIn::class.java)) },
        )
    }

    // Login or register bottom sheet
    fun showLogInOrSignInDialog(activity: Activity) = logInOrSignIn(activity)

    /**
     * Two-row sheet. Each row dismisses the sheet and then starts login or sign-up with request
     * code 68, so the result returns to the calling activity's onActivityResult.
     */
    fun logInOrSignIn(activity: Activity) {
        val layoutInflater = activity.layoutInflater
        val view = layoutInflater.inflate(2131558624, null)
        val dialog = createDialog(activity, view)
        if (!activity.isFinishing) {
            dialog.show()
        }
        val title = view.findViewById<TextView>(2131362769)
        title.text = activity.getText(2131952725)
        val table = view.findViewById<LinearLayout>(2131362272)
        AppUtils.addRowView(
            activity,
            table,
            activity.getString(2131952980),
            activity.getString(2131952725)
        ) {
            dialog.dismiss()
            activity.startActivityForResult(Intent(activity, ActivityLogIn::class.java), 68)
        }
        AppUtils.addRowView(
            activity,
            table,
            activity.getString(2131951744),
            activity.getString(2131952679)
        ) {
            dialog.dismiss()
            activity.startActivityForResult(Intent(activity, ActivitySignUp::class.java), 68)
        }
        AppUtils.showInSheet(view as ViewGroup)
    }

    fun messageCenter(activity: Activity) {
        val view = activity.layoutInflater.inflate(2131558620, null)
        val dialog = createDialog(activity, view)
        if (!activity.isFinishing) {
            dialog.show()
        }
        val title = view.findViewById<View>(2131362769) as TextView
        title.text = activity.getString(2131952780)
        val table = view.findViewById<LinearLayout>(2131362272)
        view.findViewById<View>(2131362879).visibility = View.GONE
        view.findViewById<View>(2131362751).visibility = View.GONE
        // The SMS panel row is added only when PremiumManager reports the panel enabled. Row
        // labels are HTML, with a <br> before a subtitle formatted by AppUtils.formatSubtitle.
        if (PremiumManager.isSmsPanelEnabled()) {
            val smsPanelRow = AppUtils.addRowView(
                activity,
                table,
                activity.getString(2131954038) + "<br>" + AppUtils.formatSubtitle(activity.getString(2131954039)),
                activity.getString(2131952661)
            ) {
                activity.startActivity(Intent(activity, ActivitySmsPanelDraft::class.java))
            }
            // addRowView returns the row view, which gets 20 px of padding at top and bottom.
            smsPanelRow.setPadding(0, 20, 0, 20)
        }
        val draftRow = AppUtils.addRowView(
            activity,
            table,
            activity.getString(2131953916) + "<br>" + AppUtils.formatSubtitle(activity.getString(2131953920)),
            activity.getString(2131952661)
        ) {
            activity.startActivity(Intent(activity, ActivityMakeDraft::class.java))
        }
        draftRow.setPadding(0, 20, 0, 20)
        val btn = AppUtils.addRowView(
            activity,
            table,
            activity.getString(2131953917) + "<br>"
                + AppUtils.formatSubtitle("(\u0627\u0631\u0633\u0627\u0644 \u06af\u0631\u0648\u0647\u06cc \u0628\u0647 \u0635\u0648\u0631\u062a \u067e\u06cc\u0627\u0645\u06a9)"),
            activity.getString(2131952661)
        ) {
            showDefaultPopUp(activity, "\u062a\u0648\u062c\u0647",
                "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u0627\u06cc\u0646 \u0642\u0627\u0628\u0644\u06cc\u062a \u062f\u0631 \u0627\u06cc\u0646 \u0646\u0633\u062e\u0647 \u0641\u0639\u0627\u0644 \u0646\u0645\u06cc\u0628\u0627\u0634\u062f. \u0628\u0631\u0627\u06cc \u06a9\u0633\u0628 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u06cc\u0634\u062a\u0631 \u0628\u0627 \u0645\u0627 \u0645\u06a9\u0627\u062a\u0628\u0647 \u0646\u0645\u0627\u06cc\u06cc\u062f.")
        }
        btn.visibility = View.GONE
        AppUtils.showInSheet(view as ViewGroup)
    }

    // Premium / buy CTA
    fun showProPopUp(activity: Activity) {
        // Two guards run first. A user who is not logged in gets the login prompt, and a session
        // with isQuest set gets the login-required pop-up. Only the remaining sessions reach the
        // dialog.
        if (!SessionManager.isLoggedIn) {
            showLoginPromptPopUp(activity)
            return
        }
        if (SessionManager.isQuest) {
            showLoginRequiredPopUp(activity)
            return
        }
        // Built with AlertDialog.Builder and its own layout instead of createDialog, but with the
        // same transparent background, animation style and outside-touch closing.
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        val view = inflater.inflate(2131558617, null)
        builder.setView(view)
        val alertDialog = builder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.window!!.attributes.windowAnimations = 2132017450
        alertDialog.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing) {
            alertDialog.show()
        }
        val title = view.findViewById<TextView>(2131362769)
        // The width of the final title string is measured with the title's current paint. The
        // gradient then runs from x=0 to that width and from y=0 to the text size, and
        // TileMode.CLAMP repeats the end colors beyond it.
        val width = title.paint.measureText(activity.getString(2131952706))
        val textShader: Shader =
            LinearGradient(0f, 0f, width, title.textSize,
                intArrayOf(Color.parseColor("#e53935"), Color.parseColor("#344955")), null,
                Shader.TileMode.CLAMP)
        title.paint.shader = textShader
        val desc = view.findViewById<TextView>(2131362879)
        val bottomView = view.findViewById<TextView>(2131362751)
        title.text = activity.getText(2131952706)
        // TextView.setTextSize(float) reads the value as sp, so the number from getDimensionDp is
        // applied in sp units.
        title.textSize = AppUtils.getDimensionDp(2131165349).toFloat()
        desc.text = activity.getText(2131952824)
        // The first matching premium state decides the bottom text. The checks go local, then
        // server, then local unlimited, with a fallback text when none match.
        if (PremiumManager.isPremiumLocal()) {
            bottomView.text = activity.getText(2131951998)
        } else if (PremiumManager.isPremiumServer()) {
            bottomView.text = activity.getText(2131951999)
        } else if (PremiumManager.isPremiumLocalUnlimited()) {
            bottomView.text = activity.getText(2131952000)
        } else bottomView.text = activity.getText(2131951997)

        val viewById = view.findViewById<View>(2131362894)
        // Starts ActivityActivationNew and then dismisses the dialog.
        viewById.setOnClickListener {
            if (!SessionManager.isLoggedIn) {
                showLoginPromptPopUp(activity)
            }
            activity.startActivity(Intent(activity, ActivityActivationNew::class.java))
            alertDialog.dismiss()
        }
        AppUtils.showInSheet(view as ViewGroup)
    }

    // ---------------- Permissions / storage / camera pop-ups -----------------

    fun checkVpnAndWarn(activity: Activity) {
        // Opt-out flag that defaults to true. It becomes false only when the user presses the yes
        // button of the warning below.
        val checkUserUseVPN: Boolean = SupermarketApp.getPreferences().getBoolean("checkUserUseVPN", true)
        if (!checkUserUseVPN) return
        val activeInterfaces: MutableList<String?> = ArrayList()
        // Collects the names of the interfaces that are up. If listing them throws, the list stays
        // empty and no warning is shown.
        try {
            val interfaceList = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in interfaceList) {
                if (networkInterface.isUp) {
                    activeInterfaces.add(networkInterface.name)
                }
            }
        } catch (e: Exception) {
        }
        // A tunnel counts only when an up interface is named exactly tun0. Interfaces with any
        // other name are ignored.
        val isTunnel = checkUserUseVPN && activeInterfaces.contains("tun0")
        if (isTunnel) {
            // The empty noText makes this a one-button pop-up. Closing it without pressing the
            // button leaves the flag true, so later calls can warn again.
            showDefaultPopUp(activity,
                AppUtils.wrapRed(activity.getString(2131954204)),
                activity.getString(2131954203),
                activity.getString(2131953327),
                "",
                onYes = Runnable {
                    SupermarketApp.getPreferences().edit().putBoolean("checkUserUseVPN", false).apply()
                })
        }
    }

    /**
     * AlertDialog on the common layout that is shown and passed to showInSheet before being
     * filled. It then gets a QR image for a fixed URL, and its yes button is relabelled to share a
     * text.
     */
    fun shareAppPopUp(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        val view = inflater.inflate(2131558616, null)
        builder.setView(view)
        val alertDialog = builder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing) {
            alertDialog.show()
        }
        AppUtils.showInSheet(view as ViewGroup)
        val table = view.findViewById<LinearLayout>(2131362272)
        // Although named title, this is the yes button view. Its click shares a string through
        // AppUtils.shareText.
        val title = view.findViewById<TextView>(2131362894)
        view.findViewById<View>(2131361960).visibility = View.GONE
        // Options for the QR vector library: a background and a circular logo drawable, one solid
        // color for dark pixels and corner balls, and rounded shapes for pixels, balls and frames.
        val options = createQrVectorOptions {
            padding = 0.125f
            background {
                drawable = ContextCompat.getDrawable(activity, 2131231296)
            }
            logo {
                drawable = ContextCompat.getDrawable(activity, 2131231154)
                size = 0.25f
                padding = QrVectorLogoPadding.Natural(0.2f)
                shape = QrVectorLogoShape.Circle
            }
            colors {
                dark = QrVectorColor.Solid(ContextCompat.getColor(activity, 2131099714))
                ball = QrVectorColor.Solid(ContextCompat.getColor(activity, 2131099714))
            }
            shapes {
                darkPixel = QrVectorPixelShape.RoundCorners(0.5f)
                ball = QrVectorBallShape.RoundCorners(0.25f)
                frame = QrVectorFrameShape.RoundCorners(0.25f)
            }
        }
        val qrDrawable = QrCodeDrawable(QrData.Url("https://shop-app.example"), options)
        val imageView = ImageView(activity)
        imageView.setImageDrawable(qrDrawable)
        table.addView(imageView)
        table.gravity = Gravity.CENTER
        // Size is set only after addView, because a freshly created ImageView has no layoutParams
        // until the table assigns them. Both sides use the same dimension, so the code stays
        // square.
        imageView.layoutParams.width = AppUtils.getDimensionPx(2131165206).toInt()
        imageView.layoutParams.height = AppUtils.getDimensionPx(2131165206).toInt()
        val view1 = TextView(activity)
        val view2 = TextView(activity)
        val view3 = TextView(activity)
        table.addView(view1)
        table.addView(view2)
        table.addView(view3)
        title.setText(2131953961)
        title.setOnClickListener {
            AppUtils.shareText(activity, activity.getString(2131953955))
        }
    }

    /**
     * Both answers store getUserLike plus the user id as true, so the flag records that the
     * question was answered either way. Yes rates the app, shows a toast and finishes the
     * activity. No opens showFeedbackPopUp.
     */
    fun showLikeAppPopUp(activity: Activity) {
        val layoutInflater = activity.layoutInflater
        // Builds its Dialog directly instead of through createDialog, so it has no window
        // animation style or BottomView setup.
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = layoutInflater.inflate(2131558616, null)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing) {
            dialog.show()
        }
        val title = view.findViewById<TextView>(2131362879)
        val desc = view.findViewById<TextView>(2131362751)
        val tvYes = view.findViewById<TextView>(2131362894)
        val tvNo = view.findViewById<TextView>(2131362821)
        title.text = activity.getText(2131954207)
        desc.text = activity.getText(2131954206)
        tvYes.text = activity.getText(2131952464)
        tvNo.text = activity.getText(2131951645)
        tvYes.setOnClickListener {
            SupermarketApp.getPreferences().edit()
                .putBoolean("getUserLike" + SupermarketApp.getUserId(), true).apply()
            dialog.dismiss()
            AppUtils.rateApp(activity)
            AppUtils.showToast(activity, 2131953518)
            activity.finish()
        }
        tvNo.setOnClickListener {
            SupermarketApp.getPreferences().edit()
                .putBoolean("getUserLike" + SupermarketApp.getUserId(), true).apply()
            dialog.dismiss()
            showFeedbackPopUp(activity)
        }
        AppUtils.showInSheet(view as ViewGroup)
    }

    /**
     * Called from the no button of showLikeAppPopUp. Yes opens ActivityContactUs and no finishes
     * the activity, while back or outside touch only closes the pop-up.
     */
    fun showFeedbackPopUp(activity: Activity) {
        val layoutInflater = activity.layoutInflater
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = layoutInflater.inflate(2131558616, null)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing) {
            dialog.show()
        }
        val title = view.findViewById<TextView>(2131362879)
        val desc = view.findViewById<TextView>(2131362751)
        val tvYes = view.findViewById<TextView>(2131362894)
        val tvNo = view.findViewById<TextView>(2131362821)
        title.text = activity.getText(2131953925)
        desc.text = activity.getText(2131953924)
        tvYes.text = activity.getText(2131953326)
        tvNo.text = activity.getText(2131953060)
        tvYes.setOnClickListener {
            dialog.dismiss()
            openContactUs(activity)
        }
        tvNo.setOnClickListener {
            dialog.dismiss()
            activity.finish()
        }
        AppUtils.showInSheet(view as ViewGroup)
    }

    fun openContactUs(activity: Activity) {
        activity.startActivity(Intent(activity, ActivityContactUs::class.java))
    }

    /**
     * Posts showSettingsPopUp to the UI thread, and showDefaultPopUp posts its own work to the UI
     * thread as well.
     */
    fun showSettingsPopUpOnUiThread(activity: Activity) {
        activity.runOnUiThread { showSettingsPopUp(activity) }
    }

    /**
     * One-button pop-up whose yes button opens this app's page in system settings. It uses the
     * APPLICATION_DETAILS_SETTINGS action with a package URI.
     */
    private fun showSettingsPopUp(activity: Activity) {
        showDefaultPopUp(activity,
            AppUtils.wrapRed(activity.getString(2131952605)),
            activity.getString(2131952604),
            activity.getString(2131952616),
            "",
            onYes = Runnable {
                // Uri.fromParts gives package:<packageName>, the form this settings action expects
                // in order to open the right app's page.
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.fromParts("package", activity.packageName, null))
                // FLAG_ACTIVITY_NEW_TASK opens the settings screen as a separate task from the
                // app.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            })
    }

    /**
     * Same flow as showSettingsPopUp with its own title and text resources.
     */
    fun showSettingsRedirectPopUp(activity: Activity) {
        showDefaultPopUp(activity,
            AppUtils.wrapRed(activity.getString(2131952599)),
            activity.getString(2131952598),
            activity.getString(2131952616),
            "",
            onYes = Runnable {
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.fromParts("package", activity.packageName, null))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            })
    }

    /**
     * Same flow as showSettingsPopUp with its own title and text resources.
     */
    fun showPermissionBlockedPopUp(activity: Activity) {
        showDefaultPopUp(activity,
            AppUtils.wrapRed(activity.getString(2131952601)),
            activity.getString(2131952600),
            activity.getString(2131952616),
            "",
            onYes = Runnable {
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.fromParts("package", activity.packageName, null))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            })
    }

    /**
     * Same flow as showSettingsPopUp with its own title and text resources.
     */
    fun showPermissionDeniedPopUp(activity: Activity) {
        showDefaultPopUp(activity,
            AppUtils.wrapRed(activity.getString(2131952603)),
            activity.getString(2131952602),
            activity.getString(2131952616),
            "",
            onYes = Runnable {
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.fromParts("package", activity.packageName, null))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            })
    }

    /**
     * Same flow as showSettingsPopUp with its own title and text resources.
     */
    fun showOpenSettingsPopUp(activity: Activity) {
        showDefaultPopUp(activity,
            AppUtils.wrapRed(activity.getString(2131952607)),
            activity.getString(2131952606),
            activity.getString(2131952616),
            "",
            onYes = Runnable {
                val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.fromParts("package", activity.packageName, null))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            })
    }

    fun showLoginPromptPopUp(activity: Activity) {
        showDefaultPopUp(activity,
            AppUtils.wrapRed(activity.getString(2131953522)),
            activity.getString(2131953521),
            activity.getString(2131953326),
            "",
            onYes = Runnable {
                // Login state is checked when yes is pressed, not when the pop-up is built. A user
                // who logged in meanwhile gets no sheet.
                if (!SessionManager.isLoggedIn) {
                    logInOrSignIn(activity)
                }
            })
    }

    // Bluetooth
    fun showBluetoothPermissionPopUp(activity: Activity) {
        // Yes requests BLUETOOTH_SCAN and BLUETOOTH_CONNECT with request code 8, and the result
        // arrives in the activity's onRequestPermissionsResult.
        showDefaultPopUp(activity,
            AppUtils.wrapRed(activity.getString(2131953726)),
            activity.getString(2131953718),
            activity.getString(2131953326),
            "",
            onYes = Runnable { requestBluetoothPermissions(activity) })
    }

    private fun requestBluetoothPermissions(activity: Activity) {
        // Activity.requestPermissions exists from API 23 (M), so on older versions nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(arrayOf("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"), 8)
        }
    }

    /**
     * Yes requests CAMERA with request code 0.
     */
    fun showCameraPermissionPopUp(activity: Activity) {
        showDefaultPopUp(activity,
            AppUtils.wrapRed(activity.getString(2131953726)),
            activity.getString(2131953719),
            activity.getString(2131952616),
            "",
            onYes = Runnable { requestCameraPermission(activity) })
    }

    private fun requestCameraPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(arrayOf("android.permission.CAMERA"), 0)
        }
    }

    // Contacts
    fun showContactsPermissionPopUp(activity: Activity) {
        // Yes requests READ_CONTACTS with request code 4.
        showDefaultPopUp(activity,
            AppUtils.wrapRed(activity.getString(2131953726)),
            activity.getString(2131953720),
            activity.getString(2131953326),
            "",
            onYes = Runnable { requestContactsPermission(activity) })
    }

    private fun requestContactsPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(arrayOf("android.permission.READ_CONTACTS"), 4)
        }
    }

    // Location
    fun showLocationPermissionPopUp(activity: Activity) {
        // Yes requests ACCESS_FINE_LOCATION with request code 3.
        showDefaultPopUp(activity,
            AppUtils.wrapRed(activity.getString(2131953726)),
            activity.getString(2131953721),
            activity.getString(2131953326),
            "",
            onYes = Runnable { requestLocationPermission(activity) })
    }

    private fun requestLocationPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(arrayOf("android.permission.ACCESS_FINE_LOCATION"), 3)
        }
    }

    // Send SMS
    fun showSendSmsPopUpOnUiThread(activity: Activity) {
        // Puts the SMS permission pop-up on the UI thread, so a background caller can use it.
        activity.runOnUiThread { showSendSmsPermissionPopUp(activity) }
    }

    private fun showSendSmsPermissionPopUp(activity: Activity) {
        showDefaultPopUp(activity,
            AppUtils.wrapRed(activity.getString(2131953726)),
            activity.getString(2131953723),
            activity.getString(2131953326),
            "",
            onYes = Runnable { requestSendSmsPermission(activity) })
    }

    private fun requestSendSmsPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // SEND_SMS is requested with request code 1, and only on API 23 or later.
            activity.requestPermissions(arrayOf("android.permission.SEND_SMS"), 1)
        }
    }

    // Gallery
    fun showGalleryPermissionPopUp(activity: Activity) {
        // Yes requests the permission set returned by AppUtils.getStoragePermissions.
        showDefaultPopUp(activity,
            AppUtils.wrapRed(activity.getString(2131953726)),
            activity.getString(2131953724),
            activity.getString(2131953326),
            "",
            onYes = Runnable { requestGalleryPermission(activity) })
    }

    private fun requestGalleryPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i("fwefwefwe", "gallery")
            // Uses request code 0, the same code as the camera request, so a result handler sees
            // both under the same number.
            activity.requestPermissions(AppUtils.getStoragePermissions(), 0)
        }
    }

    /**
     * Sheet with a camera choice and a gallery choice. Each one closes the sheet and starts an
     * activity for result, with RequestCodes.CAMERA_IMAGE or RequestCodes.GALLERY_IMAGE.
     */
    fun importImagePopUp(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        val view = activity.layoutInflater.inflate(2131558519, null)
        builder.setView(view)
        val dialog = builder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing) {
            dialog.show()
        }
        AppUtils.showInSheet(view as ViewGroup)
        val lytCamera = view.findViewById<View>(2131362282)
        val lytGalery = view.findViewById<View>(2131362306)
        // If checkCameraPermission returns false, the sheet is closed here and the passed lambda
        // can re-click lytCamera later.
        lytCamera.setOnClickListener {
            // retries the click once the permission is granted
            if (!AppUtils.checkCameraPermission(activity) { lytCamera.callOnClick() }) {
                dialog.dismiss()
                return@setOnClickListener
            }
            dialog.dismiss()
            try {
                // The camera app is told to write the full image to CAMERA_IMAGE.jpg in cacheDir,
                // through a FileProvider URI in the output extra, and each capture reuses that one
                // file. A provider whose authority is not packageName plus .provider makes
                // getUriForFile throw, which ends in the toast.
                val intent = Intent("android.media.action.IMAGE_CAPTURE")
                val file = File(activity.cacheDir, "CAMERA_IMAGE.jpg")
                intent.putExtra("output",
                    FileProvider.getUriForFile(activity, activity.packageName + ".provider", file))
                // The caller's onActivityResult must match RequestCodes.CAMERA_IMAGE and then read
                // the image from the same cache file.
                activity.startActivityForResult(intent, RequestCodes.CAMERA_IMAGE)
            } catch (e: Exception) {
                AppUtils.showToast(activity, 2131953259)
            }
        }
        // The gallery choice dismisses first and then checks storage permission, with the same
        // retry by callOnClick.
        lytGalery.setOnClickListener {
            dialog.dismiss()
            if (!AppUtils.checkStoragePermission(activity) { lytGalery.callOnClick() }) {
                return@setOnClickListener
            }
            // Images come back through GalleryUtil under RequestCodes.GALLERY_IMAGE.
            activity.startActivityForResult(Intent(activity, GalleryUtil::class.java), RequestCodes.GALLERY_IMAGE)
        }
    }

    /**
     * Alias forwarding to importImagePopUp.
     */
    fun showImportImageDialog(activity: Activity) = importImagePopUp(activity)

    /**
     * Alias forwarding to importImagePopUp.
     */
    fun showImagePicker(activity: Activity) = importImagePopUp(activity)

    /**
     * Alias forwarding to showBackUpAlert.
     */
    fun showBackupPopUp(activity: Activity) = showBackUpAlert(activity)

    fun showBackUpAlert(activity: Activity) {
        // Shows only for a logged-in user with local premium who has neither server premium nor a
        // recent backup.
        if (SessionManager.isLoggedIn) {
            if (PremiumManager.isPremiumLocal()) {
                if (PremiumManager.isPremiumServer()) {
                    return
                }
                if (SessionManager.hasRecentBackup) {
                    return
                }
                SupermarketApp.getPreferences().getLong("lastShowBackUpAlertDate", 0L)
                val now = AppUtils.now()
                // The current time from AppUtils.now() is stored under lastShowBackUpAlertDate
                // each time the alert is shown.
                SupermarketApp.getPreferences().edit().putLong("lastShowBackUpAlertDate", now).apply()
                // Yes runs ExporterZIP.exportBackUp. The no button keeps its given text, so this
                // pop-up has two buttons.
                showDefaultPopUp(activity,
                    AppUtils.wrapRed(activity.getString(2131951934)),
                    activity.getString(2131954374),
                    activity.getString(2131952589),
                    activity.getString(2131953294),
                    onYes = Runnable { ExporterZIP.exportBackUp(activity) })
            }
        }
    }

    fun showJoinUsPopup(activity: Activity) {
        // Shown at most once per user id. The flag is written before the dialog is shown, so a
        // call on a finishing activity also counts as shown.
        if (SupermarketApp.getPreferences().getBoolean("showJoinUsPopup" + SupermarketApp.getUserId(), false)) {
            return
        }
        SupermarketApp.getPreferences().edit()
            .putBoolean("showJoinUsPopup" + SupermarketApp.getUserId(), true).apply()
        val layoutInflater = activity.layoutInflater
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = layoutInflater.inflate(2131558527, null)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        AppUtils.showInSheet(view as ViewGroup)
        if (!activity.isFinishing) {
            dialog.show()
        }
        // Tapping anywhere on the root view closes the dialog and opens the channel through
        // AppUtils.openChannel.
        view.setOnClickListener {
            dialog.dismiss()
            AppUtils.openChannel(activity, "iran")
        }
        val imageView = view.findViewById<ImageView>(2131362646)
        // Divides the dimension in px by the display density, giving a dp number that the
        // animators then use as pixel positions. For example, 96 px at density 2 gives size 48.
        val size = (activity.resources.getDimension(2131165206)
            / activity.resources.displayMetrics.density).toInt()
        // The image moves to (-size/4, size/4), then to (size, -size), then back to (0, 0). With
        // size 48 that is (-12, 12), then (48, -48). The x and y properties are positions inside
        // the parent.
        val startX = (-size / 4).toFloat()
        val moveX: Animator = ObjectAnimator.ofFloat(imageView, "x", 0f, startX)
        val startY = (size / 4).toFloat()
        val moveY: Animator = ObjectAnimator.ofFloat(imageView, "y", 0f, startY)
        val end = size.toFloat()
        val moveX2 = ObjectAnimator.ofFloat(imageView, "x", startX, end)
        val endNegative = -end
        val moveY2 = ObjectAnimator.ofFloat(imageView, "y", startY, endNegative)
        val backX: Animator = ObjectAnimator.ofFloat(imageView, "x", end, 0f)
        val backY: Animator = ObjectAnimator.ofFloat(imageView, "y", endNegative, 0f)
        // Overshoot is set on the first and last pairs only, so the middle pair keeps the default
        // interpolator.
        moveX.interpolator = OvershootInterpolator()
        moveY.interpolator = OvershootInterpolator()
        backX.interpolator = OvershootInterpolator()
        backY.interpolator = OvershootInterpolator()
        val set = AnimatorSet()
        // The first pair starts 500 ms after the set starts. The second pair follows moveX and the
        // third follows moveX2, so the three pairs run one after another.
        set.play(moveX).with(moveY).after(500L)
        set.play(moveX2).with(moveY2).after(moveX)
        set.play(backX).with(backY).after(moveX2)
        // set.duration gives every child 400 ms, so one cycle takes about 500 + 3 × 400 = 1700 ms.
        set.duration = 400L
        // The listener restarts the whole set 1600 ms after each end, and each restart replays the
        // 500 ms lead-in.
        set.addListener(AnimatorLoopListener())
        set.start()
    }

    /**
     * Alias forwarding to showPdfFilePopUp.
     */
    fun showPdfPopUp(activity: Activity, path: String?) = showPdfFilePopUp(activity, path)

    /**
     * Uses showDefaultPopUpAlt, so the pop-up stays open after sharing or opening and the user can
     * do both.
     */
    fun showPdfFilePopUp(activity: Activity, path: String?) {
        showDefaultPopUpAlt(activity,
            activity.getString(2131952503),
            activity.getString(2131952504),
            activity.getString(2131953974),
            activity.getString(2131953951),
            onNo = Runnable { AppUtils.shareFile(activity, path) },
            onYes = Runnable {
                // A null path, or a file outside the provider's configured paths, makes this block
                // throw, and the catch turns that into a toast.
                try {
                    val uriForFile = FileProvider.getUriForFile(activity, activity.packageName + ".provider",
                        File(path))
                    val intent = Intent("android.intent.action.VIEW")
                    intent.setDataAndType(uriForFile, "application/pdf")
                    // Assigning flags replaces any earlier ones and grants the viewer app read
                    // access to the content URI.
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    // When no installed app handles application/pdf, startActivity throws
                    // ActivityNotFoundException, which the same catch handles.
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    AppUtils.showToast(activity, 2131953265)
                }
            })
    }
}
