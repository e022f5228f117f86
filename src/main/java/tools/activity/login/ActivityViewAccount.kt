/*
 * Shows the signed-in account's profile screen and refreshes it from the server whenever the
 * screen resumes or the user pulls to refresh. loadAccount sends a Volley request with the stored
 * credentials, and applyAccountData parses the JSON reply and writes it into SessionManager and
 * preferences. It then calls populateLayout to rebuild the image and three field rows, and adds
 * one subscription row chosen by which day count is positive. The mobile and mobileValid fields
 * carry reply values into populateLayout and the verify popup, so they are set before the rows are
 * rebuilt. A bottom sheet offers actions gated by marketer login, premium state and admin
 * permission, and its log-out entry confirms before passing signOut and finish to BackgroundTask2.
 */
package tools.activity.login

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import de.hdodenhof.circleimageview.CircleImageView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.ActivityMarketerList
import ir.zallemex.supermarket.marketer.MarketerPermissions
import org.json.JSONObject
import tools.AppUtils
import tools.Extensions
import tools.PopUps
import tools.PriceFormatter
import tools.BackgroundTask2
import tools.activity.ActivityRoot
import tools.activity.ActivityVerify
import tools.activity.buy.ActivityActivationNew
import tools.activity.buy.PremiumManager
import tools.custom_views.FormFieldView
import tools.custom_views.MyImageView
import v0.SheetDialog

/**
 * The lateinit views are created in populateLayout, not in onCreate, so reading imgUser, txtName,
 * txtUserName or txtMobile before the first successful reply throws
 * UninitializedPropertyAccessException.
 */
class ActivityViewAccount : ActivityRoot() {
    /**
     * Empty until a reply arrives, so the verify check rejects it for having the wrong length.
     */
    private var mobile: String = ""
    /**
     * Only a reply value of exactly 1 makes this true, and populateLayout reads it to pick the
     * mobile row's button.
     */
    private var mobileValid: Boolean = false
    lateinit var lytAll: LinearLayout
    lateinit var imgUser: ImageView
    lateinit var txtName: FormFieldView
    lateinit var txtUserName: FormFieldView
    lateinit var txtMobile: FormFieldView
    private val serverUrl = "https://www.shop-backend.example/app/supermarket/login/action.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_account)
        // When isQuest is true the activity finishes before any listener is set up, so no account
        // request is sent.
        if (SessionManager.isQuest()) {
            finish()
            return
        }
        setToolbarTitle(getString(R.string.account_title))
        titleResId = R.string.items
        lytAll = findViewById(R.id.lytAll)
        findViewById<View>(R.id.imgSheet).setOnClickListener { onSheetClick(it) }
        // swipeRefresh comes from ActivityRoot, and pulling to refresh repeats the same load that
        // onResume performs.
        swipeRefresh.setOnRefreshListener { onRefresh() }
        AppUtils.applyFonts(window.decorView as ViewGroup)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every return to the foreground together with a fresh account load, so
        // changes made in the edit or verify screens appear on return.
        PremiumManager.refreshStatus(false, self)
        loadAccount()
    }

    private fun onRefresh() {
        loadAccount()
    }

    private fun loadAccount() {
        // Offline, only the spinner is stopped and no wait dialog is created, so neither callback
        // needs to clean one up.
        if (!AppUtils.isNetworkConnected()) {
            swipeRefresh.isRefreshing = false
            AppUtils.showMessage(this, getString(R.string.no_internet))
            return
        }
        // The credentials are read once and captured by the success callback, which writes the
        // same values back into SessionManager.
        val userName: String = SessionManager.getUserName()
        val password: String = SessionManager.getPassword()
        // The same dialog goes to both callbacks, so it is dismissed on success and on failure
        // alike.
        val waitDialog: Dialog = AppUtils.showWaitDialog(this)
        val request = ReadAccountRequest(
            userName, password, serverUrl,
            { response: String -> this.applyAccountData(waitDialog, userName, password, response) },
            { error: VolleyError -> this.onLoadError(waitDialog, error) }
        )
        // A 10 000 ms timeout with one retry and a multiplier of 1 means the second attempt also
        // waits 10 s, so a request can take about 20 s to fail.
        request.setRetryPolicy(DefaultRetryPolicy(10000, 1, 1f))
        SupermarketApp.addRequest(request, "")
    }

    private fun applyAccountData(
        waitDialog: Dialog,
        userName: String,
        password: String,
        response: String
    ) {
        // The spinner and dialog are cleared before parsing, so the screen is unblocked before any
        // of the reply is read.
        swipeRefresh.isRefreshing = false
        AppUtils.dismissSafely(waitDialog)
        val json: JSONObject = AppUtils.parseJsonObject(response)
        val storeName: String = Extensions.getJsonString(json, "name")
        val email: String = Extensions.getJsonString(json, "email")
        mobile = Extensions.getJsonString(json, "mobile")
        // Any value other than 1, including 0 or a missing key, leaves the number marked
        // unverified.
        mobileValid = Extensions.getJsonInt(json, "mobile_valid") == 1
        val shopCategory: String = Extensions.getJsonString(json, "sku")
        val shopCode: String = Extensions.getJsonString(json, "shop_code")
        val dayEndLocal: Int = Extensions.getJsonInt(json, "day_end_local")
        val dayEndServer: Int = Extensions.getJsonInt(json, "day_end_server")
        val dayEndMarketer: Int = Extensions.getJsonInt(json, "day_end_marketer")

        // The key is prefixed with the user name, so user "shop1" stores "shop1imgEditTimeMilli"
        // and each account keeps its own timestamp.
        SupermarketApp.getPreferences().edit()
            .putLong(
                SessionManager.getUserName() + "imgEditTimeMilli",
                Extensions.getJsonLong(
                    json,
                    "imgEditTimeMilli"
                )
            )
            .apply()

        // This must follow the assignments to mobile and mobileValid, which it reads. It also
        // clears lytAll, so repeated loads do not stack rows.
        populateLayout()
        SessionManager.setUserName(userName)
        SessionManager.setPassword(password)
        SessionManager.setShopCode(shopCode)
        SessionManager.setStoreName(storeName)
        SupermarketApp.setDatabase(null)
        // The subscription row is appended below the rows populateLayout just built, and the next
        // reload removes it again.
        val formField = FormFieldView(self, lytAll)
        // The no-op handler is replaced in the three day-count branches below, and in the last
        // branch the row is hidden instead.
        val dayEndView: View = formField.create(R.string.upgradeShort) { v: View -> noOpClick(v) }
        val txtUpgrade: TextView = dayEndView.findViewById(R.id.txtUpgrade)
        txtUserName.setTextContent(userName)
        txtName.setTextContent(storeName)
        txtMobile.setTextContent(mobile)
        // Remaining days of the server, trial or marketer subscription, checked in that order
        if (dayEndServer > 0) {
            txtUpgrade.setTextColor(getColorCompat(R.color.gray_600))
            dayEndView.setOnClickListener { v: View -> showServerDayEndInfo(v) }
            formField.setDescText1(getString(R.string.dayEndServer))
            // sku is lowercased before this comparison, so case differences still match here,
            // while the trial branch compares sku exactly.
            if (shopCategory.lowercase() == getString(R.string.debug_acc_key)) {
                formField.setTextAsHtml(
                    getString(R.string.daysPiece) +
                            " " + AppUtils.styleText(getString(R.string.many), true, true) +
                            " " + getString(R.string.dayAfterUse)
                )
            } else {
                // With dayEndServer = 45, the text is daysPiece, a styled "45" from formatNumber,
                // and dayAfterUse, joined by single spaces.
                formField.setTextAsHtml(
                    getString(R.string.daysPiece) + " " + AppUtils.styleText(
                        PriceFormatter.formatNumber(dayEndServer.toLong()), true, true
                    ) +
                            " " + getString(R.string.dayAfterUse)
                )
            }
        } else if (dayEndLocal > 0) {
            // This branch is reached only when the server count is 0 or less, and it colours the
            // button red instead of gray.
            dayEndView.setOnClickListener { v: View -> showLocalDayEndInfo(v) }
            txtUpgrade.setTextColor(ContextCompat.getColor(self, R.color.red_600))
            formField.setDescText1(getString(R.string.dayEndTrial))
            if (shopCategory == getString(R.string.debug_acc_key_local)) {
                formField.setTextAsHtml(
                    getString(R.string.daysPiece) +
                            " " + AppUtils.styleText(getString(R.string.many), true, true) +
                            " " + getString(R.string.dayAfterUse)
                )
            } else {
                formField.setTextAsHtml(
                    getString(R.string.daysPiece) + " " + AppUtils.styleText(
                        PriceFormatter.formatNumber(
                            dayEndLocal.toLong()
                        ), true, true
                    ) + " " + getString(R.string.dayAfterUse)
                )
            }
        } else if (dayEndMarketer > 0) {
            // A marketer subscription hides the mobile row and relabels the button as renew.
            txtMobile.setVisibility(View.GONE)
            txtName.setTextContent(SessionManager.getStoreName())
            formField.setDescText1(getString(R.string.dayEndMarketer))
            dayEndView.setOnClickListener { v: View -> showMarketerDayEndInfo(v) }
            formField.setTextAsHtml(
                getString(R.string.daysPiece) + " " + AppUtils.styleText(
                    PriceFormatter.formatNumber(dayEndMarketer.toLong()), true, true
                ) + " " + getString(R.string.dayAfterUse)
            )
            txtUpgrade.text = getString(R.string.renew)
        } else {
            // When all three counts are 0 or negative, no subscription row is shown.
            formField.setVisibility(View.GONE)
        }
        val root = window.decorView as ViewGroup
        // Fonts are applied again because the rows were created after the pass in onCreate.
        AppUtils.applyFonts(root)
    }

    /**
     * The failure path does the same cleanup as success but leaves the rows from the previous load
     * in place.
     */
    private fun onLoadError(waitDialog: Dialog, error: VolleyError) {
        swipeRefresh.isRefreshing = false
        AppUtils.dismissSafely(waitDialog)
        AppUtils.showVolleyError(this, error)
    }

    private fun requestEditAccount() {
        // A marketer login is refused before any authentication is asked for.
        if (SessionManager.isLogAsMarketer()) {
            AppUtils.showToastRes(this, R.string.denied)
            return
        }
        // The edit screen opens only from the callback given to requestAuthentication.
        this.requestAuthentication {
            startActivity(
                Intent(
                    self,
                    ActivityEditMyAccount::class.java
                )
            )
        }
    }

    private fun onMobileVerifyClick(v: View) {
        // The number must be exactly 11 characters and start with "09". A 10-character number
        // fails, and so does the empty value held before the first reply.
        if (mobile.length != 11 || !mobile.startsWith("09")) {
            val title = getString(R.string.verifyMobile)
            val description = getString(R.string.invalidFormat)
            PopUps.showDefaultPopUp(this, title, description)
            return
        }
        val title = getString(R.string.verifyMobile)
        // A fixed confirmation question comes first, then the number on its own line.
        val description = "آیا شماره موبایل زیر صحیح میباشد؟\n" + mobile
        val btnCTitle = getString(R.string.verifyCode)
        val btnARun = Runnable { this.openVerify() }
        val btnBTitle = getString(R.string.editMobile)
        val btnBRun = Runnable { this.requestEditAccount() }
        // openVerify is passed as onYes, and requestEditAccount is passed as the second action
        // under the editMobile title.
        PopUps.showDefaultPopUp(
            this, title, description,
            btnCTitle, btnBTitle, btnBRun,
            onYes = btnARun
        )
    }

    /**
     * This handler is attached to the verified button, which does nothing when tapped.
     */
    private fun noOpVerifiedClick(v: View) {
    }

    private fun openVerify() {
        startActivity(Intent(self, ActivityVerify::class.java))
    }

    private fun showMarketerDayEndInfo(v: View) {
        val title = getString(R.string.dayEndMarketer)
        val description = getString(R.string.dayEndMarketer_Description)
        PopUps.showDefaultPopUp(this, title, description)
    }

    private fun showServerDayEndInfo(v: View) {
        val title = getString(R.string.dayEndServer)
        val description = getString(R.string.dayEndServer_Description)
        PopUps.showDefaultPopUp(self, title, description)
    }

    private fun showLocalDayEndInfo(v: View) {
        val title = getString(R.string.dayEndTrial)
        val description = getString(R.string.dayEndLocal_Description)
        PopUps.showDefaultPopUp(self, title, description)
    }

    private fun noOpClick(v: View) {
    }

    /**
     * Each call clears lytAll and adds the image, store name, user name and mobile rows in that
     * order, then reassigns the lateinit fields.
     */
    fun populateLayout() {
        lytAll.removeAllViews()
        imgUser =
            MyImageView(self, lytAll, null, R.string.image).img

        // The bundled icon shows until loadProfileImage puts the stored profile image in its
        // place.
        imgUser.setImageResource(R.drawable.app_icon2_sq)
        SessionManager.loadProfileImage(self, imgUser, true)
        txtName = FormFieldView(
            self,
            lytAll, "", false, false, getString(R.string.storeName)
        )
        txtUserName = FormFieldView(
            self,
            lytAll, "", false, false, getString(R.string.userName)
        )
        txtMobile = FormFieldView(
            self,
            lytAll, "", false, false, getString(R.string.mobile)
        )
        txtUserName.input.tag = "en"

        // A marketer login gets no button on the mobile row at all.
        if (!SessionManager.isLogAsMarketer()) {
            if (mobileValid) {
                txtMobile.addButton(
                    getString(R.string.verified),
                    R.string.check_circle
                ) { view -> this.noOpVerifiedClick(view) }
            } else {
                txtMobile.addButton(
                    getString(R.string.verifyMobileButton),
                    R.string.visitor
                ) { view -> this.onMobileVerifyClick(view) }
            }
        }

        // The listener is set again on every rebuild, replacing the previous one on the same
        // button.
        findViewById<View>(R.id.fabEdit).setOnClickListener { view -> this.onEditClick(view) }
        AppUtils.applyFonts(window.decorView as ViewGroup)
    }

    private fun onEditClick(v: View) {
        requestEditAccount()
    }

    private fun onSheetClick(v: View) {
        showOptionsSheet()
    }

    /**
     * A new sheet is built on every tap, and its items appear in the order of the checks below.
     */
    fun showOptionsSheet() {
        val sheet = SheetDialog(this)
        val sheetView: View = layoutInflater.inflate(R.layout.sheet_main_menu, null)
        val imgUser = sheetView.findViewById<CircleImageView>(R.id.imgUser)
        sheetView.findViewById<TextView>(R.id.txtTitle).text = getText(R.string.image)
        SessionManager.loadProfileImage(self, imgUser, false)

        val lytItems = sheetView.findViewById<LinearLayout>(R.id.lytAll)

        if (!SessionManager.isLogAsMarketer()) {
            AppUtils.addSheetItem(
                self,
                lytItems,
                getString(R.string.edit_account),
                getString(R.string.items)
            ) {
                requestEditAccount()
            }
        }

        if (!SessionManager.isLogAsMarketer()) {
            AppUtils.addSheetItem(
                self, lytItems, getString(R.string.validity),
                getString(R.string.upgradeShort)
            ) {
                startActivity(
                    Intent(
                        self,
                        ActivityActivationNew::class.java
                    )
                )
            }
        }

        if (!SessionManager.isLogAsMarketer()) {
            // Sales cooperation needs either server or local premium, but the marketer list below
            // needs server premium.
            if (PremiumManager.isPremiumServer() || PremiumManager.isPremiumLocal()) {
                AppUtils.addSheetItem(
                    self,
                    lytItems,
                    getString(R.string.salesCooperation),
                    getString(R.string.shop)
                ) {
                    startActivity(
                        Intent(
                            self,
                            ActivitySalesCooperation::class.java
                        )
                    )
                }
            }
        }

        // Unlike the edit, validity and cooperation items, this item also dismisses the sheet
        // after starting its screen.
        if (!SessionManager.isLogAsMarketer() && PremiumManager.isPremiumServer()) {
            AppUtils.addSheetItem(
                self,
                lytItems,
                getString(R.string.marketerList),
                getString(R.string.renew)
            ) {
                startActivity(Intent(self, ActivityMarketerList::class.java))
                sheet.dismiss()
            }
        }

        // Sessions depends only on admin permission, so it can appear even for a marketer login.
        if (MarketerPermissions.isAdmin()) {
            AppUtils.addSheetItem(
                self,
                lytItems,
                getString(R.string.sessions),
                getString(R.string.visitor)
            ) {
                startActivity(
                    Intent(
                        self,
                        ActivitySessions::class.java
                    )
                )
                sheet.dismiss()
            }
        }

        // Log-out is always added. The sheet closes while the confirmation popup stays open.
        AppUtils.addSheetItem(
            self, lytItems, getString(R.string.log_out),
            getString(R.string.exit)
        ) {
            askForLogOut()
            sheet.dismiss()
        }

        AppUtils.showBottomSheet(self, sheet, sheetView)
    }

    fun askForLogOut() {
        val title = getString(R.string.log_out)
        val description = getString(R.string.log_out_sure)
        PopUps.showDefaultPopUp(
            this, title, description,
            onYes = object : Runnable {
                override fun run() {
                    // The qualified this is needed because inside the anonymous object a plain
                    // this refers to the Runnable.
                    this@ActivityViewAccount.confirmLogOut()
                }
            })
    }

    private fun confirmLogOut() {
        // When offline, nothing is run and the screen stays open.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this, getString(R.string.no_internet))
            return
        }
        // signOut is the task's work and finish is passed as the second callback, so the screen
        // closes through BackgroundTask2.
        BackgroundTask2(
            this,
            { signOut() },
            {
                finish()
            })
    }

    private fun signOut() {
        // Connectivity is checked again because it can drop between the confirmation and this
        // call.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this, SupermarketApp.getContext().getString(R.string.no_internet))
            return
        }
        val token: String = SessionManager.getToken()
        // The empty callback means the local logout below does not wait for the session removal to
        // finish.
        ActivitySessions.removeSession(this, token) {}
        SessionManager.logout(self)
    }
}
