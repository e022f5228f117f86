/*
 * Builds the settings screen, binding checkboxes, spinners and edit texts in onCreate to
 * SharedPreferences or SettingTable keys, most of them written as soon as they change. Clearing
 * actions run a countdown dialog, ticked once a second by a worker thread, that ends in a
 * UI-thread step. That step either deletes the local user database or sends a Volley request whose
 * reply decides what is wiped. Rounding, recalculation and table clearing go through
 * BackgroundTask while the loading dialog sits in the dialog field. The companion object keeps the
 * file-pick request code and static popups any Activity can open.
 */
package ir.zallemex.supermarket

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.rey.material.widget.CheckBox
import fund.FundAccountRepository
import inventory.InventoryRepository
import ir.zallemex.supermarket.invoice.utils.ActivityInvoiceSettings
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.attributes.ActivityAttributeList
import java.io.File
import kotlin.jvm.internal.Ref
import app.migration.LegacyDbMigrator
import tools.AppUtils
import tools.BackgroundTask
import tools.CursorReader
import tools.ExporterZIP
import tools.PopUps
import tools.PriceFormatter
import tools.SettingTable
import tools.activity.ActivityCounter
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.activity.login.SessionManager
import tools.custom_views.MyEditText
import tools.custom_views.MyNumberPicker
import tools.custom_views.MySpinner
import tools.custom_views.ViewFactory
import tools.DB.DatabaseManager
import tools.DB.DbTableHelper
import tools.excel.ActivityImportPersonFromExel
import tools.excel.ActivityImportProductsFromExel

class ActivitySetting : ActivityRoot(), View.OnClickListener {

    lateinit var spinIntroActivity: MySpinner

    lateinit var spinFontFamilly: MySpinner

    /**
     * Copy of SupermarketApp.currency taken in onCreate and shown in edtCurency. Saving writes
     * SettingTable directly and does not update this field.
     */
    private var currency = ""

    lateinit var edtCurency: MyEditText
    /**
     * Loading dialog of whichever background job or server request started last. Only one
     * reference is held, so each start replaces the previous one, and the matching done or reply
     * handler dismisses it with AppUtils.dismissSafely.
     */
    private var dialog: Dialog? = null

    /**
     * Set by the cancel buttons of showDataRemovalDialog and showCountdownDialog. Their worker
     * threads poll it before each tick and once more after the loop. It is written on the UI
     * thread and read on the worker thread.
     */
    private var cancelled = false
    /**
     * Seconds left on the shared countdown. showDataRemovalDialog sets it to 10 and
     * showCountdownDialog to 6. The worker thread decrements it after each one-second sleep, and
     * the UI-thread text updaters read it.
     */
    private var countdown = 0
    /**
     * Result of clearDatabaseTables from the latest clearDataAndRefreshFlag run; onSyncSuccess
     * appends an extra message line only when it is false.
     */
    private var dbCleared = false

    /**
     * An empty field gets a toast, stores nothing and leaves the save button visible. Otherwise
     * the value is stored in SettingTable under currency, the button is hidden, and
     * SupermarketApp.setCurrency(null) is called only after the write.
     */
    private fun onCurrencySave(currencyButton: View?, view: View) {
        val value = edtCurency.string
        if (value.isEmpty()) {
            AppUtils.showToastRes(this, 2131952944)
            return
        }
        SettingTable.putString("currency", value)
        AppUtils.showToastRes(this, 2131953769)
        currencyButton!!.visibility = View.GONE
        SupermarketApp.setCurrency(null)
    }

    /**
     * Values above 9 are refused with a toast; the field also holds just one character, because
     * onCreate calls setMaxLenght(1). An accepted number is stored as a string under max_monetary,
     * and PriceFormatter.reset() runs after that write.
     */
    private fun onMaxMonetarySave(text: MyEditText, maxMonetaryButton: View?, view: View) {
        if (text.int > 9) {
            AppUtils.showToastRes(this, 2131953304)
            return
        }
        SettingTable.putString("max_monetary", "${text.int}")
        PriceFormatter.reset()
        AppUtils.showToastRes(this, 2131953769)
        maxMonetaryButton!!.visibility = View.GONE
    }

    private fun onSelectLanguageClick(view: View) {
        showLanguagePopup(this)
    }

    private fun onTransferClick(view: View) {
        transferDataToNewVersion(this)
    }

    private fun onInvoiceSettingsClick(view: View) {
        val intent = Intent(self, ActivityInvoiceSettings::class.java)
        startActivity(intent)
    }

    private fun onAttributeListClick(view: View) {
        val intent = Intent(self, ActivityAttributeList::class.java)
        startActivity(intent)
    }

    private fun onCloseClick(view: View) {
        finish()
    }

    private fun onImportProductsClick(view: View) {
        val intent = Intent(this, ActivityImportProductsFromExel::class.java)
        startActivity(intent)
    }

    private fun onImportPersonsClick(view: View) {
        val intent = Intent(this, ActivityImportPersonFromExel::class.java)
        startActivity(intent)
    }

    /**
     * The six display handlers from here on each write one boolean under their own key.
     * SharedPreferences.apply() updates the in-memory values at once and saves to disk in the
     * background. onCreate reads the same keys with their defaults to set the initial checked
     * state.
     */
    private fun onShowGroupChanged(button: CompoundButton, z: Boolean) {
        SupermarketApp.preferences.edit().putBoolean("chkShowGroup", z).apply()
    }

    private fun onShowInventoryChanged(button: CompoundButton, z: Boolean) {
        SupermarketApp.preferences.edit().putBoolean("chkShowInventory", z).apply()
    }

    private fun onShowBuyPriceChanged(button: CompoundButton, z: Boolean) {
        SupermarketApp.preferences.edit().putBoolean("chkShowBuyPrice", z).apply()
    }

    private fun onShowSellPriceChanged(button: CompoundButton, z: Boolean) {
        SupermarketApp.preferences.edit().putBoolean("chkShowSellPrice", z).apply()
    }

    private fun onShowSellPrice2Changed(button: CompoundButton, z: Boolean) {
        SupermarketApp.preferences.edit().putBoolean("chkShowSellPrice2", z).apply()
    }

    private fun onShowExpireDateChanged(button: CompoundButton, z: Boolean) {
        SupermarketApp.preferences.edit().putBoolean("chkShowExpireDate", z).apply()
    }

    /**
     * Two gates in order: a non-admin gets a toast and stops. An admin who is not logged in gets a
     * popup whose confirm action opens PopUps.logInOrSignIn. Only a logged-in admin reaches
     * ExporterZIP.openFilePicker.
     */
    private fun onExportZipClick(view: View) {
        if (MarketerPermissions.isAdmin.not()) {
            AppUtils.showToastRes(this, 2131953277)
            return
        }
        if (SessionManager.isLoggedIn.not()) {
            val title = getString(2131951911)
            val msg = getString(2131952519)
            val yes = getString(2131953326)
            val no = getString(2131952046)
            PopUps.showDefaultPopUp(this, title, msg, yes, no) {
                PopUps.logInOrSignIn(this)
            }
            return
        }

        ExporterZIP.openFilePicker(this)
    }

    /**
     * Unlike the export, this import path checks only the admin flag, not the login state, before
     * handing over to ExporterZIP.startBackUpFlow.
     */
    private fun onImportZipClick(view: View) {
        if (MarketerPermissions.isAdmin.not()) {
            AppUtils.showToastRes(this, 2131953277)
            return
        }
        ExporterZIP.startBackUpFlow(this)
    }

    /**
     * The new state is written first. When storage permission is missing, the box is unchecked
     * again without animation, and AppUtils.checkStoragePermission is given CheckAutoBackUpAction
     * holding the same box.
     */
    private fun onAutoBackupChanged(box: CheckBox, button: CompoundButton, z: Boolean) {
        SupermarketApp.preferences.edit().putBoolean("chkAutoBackUp", z).apply()
        if (!AppUtils.hasStoragePermission(this)) {
            box.setCheckedImmediately(false)
            AppUtils.checkStoragePermission(
                this,
                CheckAutoBackUpAction(box)
            )
        }
    }

    private fun onCheckServerChanged(button: CompoundButton, z: Boolean) {
        SupermarketApp.preferences.edit().putBoolean("checkServerBeforSaveList", z).apply()
    }

    /**
     * After faNumbersInApp is stored, fonts are reapplied to the whole window, so the views
     * already on screen are processed again with the new setting.
     */
    private fun onFaNumbersChanged(button: CompoundButton, z: Boolean) {
        SupermarketApp.preferences.edit().putBoolean("faNumbersInApp", z).apply()
        val decor = window.decorView as ViewGroup
        AppUtils.applyFontsToViews(decor)
    }

    private fun onChangePasswordClick(view: View) {
        showPasswordDialog()
    }

    /**
     * The switch is allowed only when the stored PIN has exactly 4 characters. Otherwise it flips
     * back off and shows a toast. Otherwise the change goes through requestAuthentication with
     * AskPassSaveAction(z).
     */
    private fun onAskPassChanged(compat: SwitchCompat, button: CompoundButton, z: Boolean) {
        val pin: String = PremiumManager.preferences.getString("loginpass", "")
        if (pin.length != 4) {
            compat.isChecked = false
            AppUtils.showToastRes(this, 2131953393)
            return
        }
        // This method writes no preference; z travels inside AskPassSaveAction to
        // requestAuthentication, so isAskPassOnOpenApp, which onCreate reads, is not changed here.
        requestAuthentication(AskPassSaveAction(z))
    }

    /**
     * The last sync date is saved before sync.start, and the finish callback goes to
     * ShowToastAction.
     */
    private fun onSyncClick(view: View) {
        SupermarketApp.sync.saveLastSyncDate()
        SupermarketApp.sync.start(this, onFinish = ShowToastAction(this))
    }

    /**
     * The confirm popup carries a fixed message text and an empty cancel Runnable, so cancel does
     * nothing beyond what the popup itself does. The trailing lambda runs resetProductPrices on
     * confirm.
     */
    private fun onResetDataClick(view: View) {
        PopUps.showDefaultPopUp(
            this, getString(2131951804),
            "\u062a\u0646\u0647\u0627 \u062f\u0631 \u0635\u0648\u0631\u062a\u06cc \u06a9\u0647 \u0627\u0632 \u0635\u062d\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062f\u0627\u062e\u0644 \u06af\u0648\u0634\u06cc \u0645\u0648\u0628\u0627\u06cc\u0644 \u0627\u0637\u0645\u06cc\u0646\u0627\u0646 \u062f\u0627\u0631\u06cc\u062f \u0627\u06cc\u0646 \u0641\u0631\u0627\u06cc\u0646\u062f \u0631\u0627 \u0627\u0646\u062c\u0627\u0645 \u062f\u0647\u06cc\u062f.",
            getString(2131952141),
            getString(2131952045),
            Runnable {
            }
        ) {
            resetProductPrices()
        }
    }

    /**
     * Sets sendToServer to '0' on every table listed in DatabaseManager.getTableNames(), then starts a
     * sync that finishes in SyncResetAction. The sync date is saved before the rows are touched.
     */
    private fun resetProductPrices() {
        SupermarketApp.sync.saveLastSyncDate()
        // getTableNames() is called again for each index. Every row of each listed table gets its
        // sendToServer column set to the text '0' before the sync below starts.
        for (i in DatabaseManager.getTableNames().indices) {
            SupermarketApp.database.execSQL("UPDATE ${DatabaseManager.getTableNames()[i]} set ${Product.sendToServerColumn} = '0'")
        }

        SupermarketApp.sync.start(this, onFinish = ShowToastAltAction(this))
    }

    /**
     * The loading dialog is stored before the task starts. backupDatabase runs inside
     * BackgroundTask, and onBackupDone, which dismisses that dialog, runs in its whenDone
     * callback.
     */
    private fun onBackupRequest(view: View) {
        dialog = AppUtils.createLoadingDialog(self)
        BackgroundTask(Runnable { backupDatabase() }, self)
                .whenDone(Runnable { onBackupDone() })
    }

    /**
     * DatabaseManager is initialized with this activity first. Then buy-sell rows, dirty persons,
     * product inventory and fund accounts are recalculated in that order.
     */
    private fun backupDatabase() {
        DatabaseManager.initialize(self)
        BuySellRepo.recalculateRows()
        Person.recalculateDirty()
        InventoryRepository.recalcAllProducts()
        FundAccountRepository.recalculateAll()
    }

    private fun onBackupDone() {
        AppUtils.dismissSafely(dialog)
        AppUtils.showToastRes(this, 2131952320)
    }

    /**
     * This and the two handlers below go through the same authentication step, each with a
     * different action object that decides what runs afterwards.
     */
    private fun onExportClick(view: View) {
        requestAuthentication(ConfirmPopupAction(this))
    }

    // Counts down, then asks the server to remove the account history and clears local tables.
    fun showDataRemovalDialog() {

        val dialogLayout: View =
            this.layoutInflater.inflate(R.layout.page_message, null)
        val popUp: Dialog =
            PopUps.createDialog(this, dialogLayout)
        // The dialog is shown only while the activity is not finishing, but its views are set up
        // and the worker thread is started either way.
        if (!isFinishing) popUp.show()


        val txtMsg: TextView = dialogLayout.findViewById(R.id.txtMsg)
        txtMsg.tag = ""
        dialogLayout.findViewById<View>(R.id.txtMsgDesc).visibility = View.GONE
        dialogLayout.findViewById<View>(2131361960).visibility = View.GONE
        val btnClose: TextView = dialogLayout.findViewById<View>(2131362894) as TextView
        btnClose.setText(2131952046)
        txtMsg.setText(2131953663)
        // The cancel flag is reset before the thread starts, because a true value left by an
        // earlier cancelled dialog would make the new thread return on its first check. With
        // countdown at 10, the thread shows 10 down to 1, one per second, then calls
        // showServerDialogInView.
        cancelled = false
        countdown = 10
        // On releases before Android 6.0 an extra description line is shown; on those releases the
        // success handlers also finish the activity and exit the process.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val txtMsgDesc: TextView = dialogLayout.findViewById(R.id.txtMsgDesc)
            txtMsgDesc.setText(2131951800)
            txtMsgDesc.visibility = View.VISIBLE
        }
        txtMsg.gravity = Gravity.CENTER

        Thread {
            runCountdown(
                txtMsg, dialogLayout
            )
        }.start()
        // The bottom button, relabelled above, cancels: it dismisses the dialog and sets
        // cancelled. The worker notices at its next check, which can be up to a second later, and
        // then skips the server call.
        dialogLayout.findViewById<View>(2131362894).setOnClickListener { view: View ->
            onCancelCountdownClick(popUp, view)
        }
        AppUtils.applyFontsToViews(dialogLayout as ViewGroup)
    }

    private fun onImportClick(view: View) {
        requestAuthentication(SyncConfirmPopupAction(this))
    }

    private fun onRestoreClick(view: View) {
        requestAuthentication(DataRemovalAction(this))
    }

    /**
     * Runs inside BackgroundTask from handleServerResult; the flag it stores is read by
     * onSyncSuccess in the whenDone callback.
     */
    private fun clearDataAndRefreshFlag() {
        dbCleared = clearDatabaseTables()
    }

    /**
     * Reached at the end of showDeleteCountdownDialog's countdown with that dialog's layout, which
     * saveToServer's reply handler later fills with the server's answer.
     */
    private fun onSyncDialogReady(view: View) {
        saveToServer(view as ViewGroup)
    }

    /**
     * Runs after the local tables are cleared. It saves the sync date, dismisses the loading
     * dialog, turns the countdown dialog into a result message with a relabelled button, and calls
     * setDatabase(null) and setCurrency(null) on SupermarketApp.
     */
    private fun onSyncSuccess(viewGroup: ViewGroup) {
        SupermarketApp.sync.saveLastSyncDate()
        AppUtils.dismissSafely(dialog)

        (viewGroup.findViewById<View>(R.id.txtMsg) as TextView).text = getString(2131953637)
        (viewGroup.findViewById<View>(2131362894) as TextView).setText(2131953326)
        SupermarketApp.setDatabase(null)
        SupermarketApp.setCurrency(null)

        if (!dbCleared) {
            (viewGroup.findViewById<View>(R.id.txtMsg) as TextView).append(
                ("\n    \n    " + getString(2131953668) + "\n    ").trimIndent()
            )
        }
        // finish() runs before System.exit(0), which ends the whole process on releases older than
        // Android 6.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finish()
            System.exit(0)
        }
    }

    /**
     * Posts RemoveAllHistoryRequest, routing its reply to handleServerResult with the countdown
     * dialog's layout and any Volley error to onRequestError. saveToServer sends to the same
     * address but uses RemoveAllDataRequest and handleRemoveResult instead.
     */
    fun sendAddToServer(viewGroup: ViewGroup) {
        dialog = AppUtils.createLoadingDialog(this)

        val stringRequest = RemoveAllHistoryRequest(
            "https://www.store-app.example/app/supermarket/add_to_server.php",
            Response.Listener<String> { response -> handleServerResult(viewGroup, response) },
            Response.ErrorListener { volleyError -> onRequestError(volleyError) })

        // Initial timeout 35000 ms, one retry, backoff multiplier 1. Volley grows the timeout by
        // timeout times multiplier on retry, so the retry waits up to 70 seconds. The error
        // listener can therefore fire after about 105 seconds in all.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                35000, 1, 1F
            )
        )
        SupermarketApp.addRequest(stringRequest, "")
    }

    /**
     * The new loading dialog replaces whatever dialog held. The countdown dialog behind it stays
     * open to receive the result text.
     */
    fun saveToServer(viewGroup: ViewGroup) {
        dialog = AppUtils.createLoadingDialog(this)

        val stringRequest = RemoveAllDataRequest(
            "https://www.store-app.example/app/supermarket/add_to_server.php",
            Response.Listener<String> { response -> handleRemoveResult(viewGroup, response) },
            Response.ErrorListener { volleyError -> onRequestError(volleyError) })

        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                35000, 1, 1F
            )
        )
        SupermarketApp.addRequest(stringRequest, "")
    }

    /**
     * Shared error path for both requests: the error is shown first, then the loading dialog is
     * dismissed. The countdown dialog stays open with its last countdown text.
     */
    private fun onRequestError(volleyError: VolleyError) {
        AppUtils.showVolleyError(this, volleyError)
        AppUtils.dismissSafely(dialog)
    }

    /**
     * The loading dialog is dismissed before the reply is examined. On successful, a second
     * loading dialog covers the background clear of local tables. error and user_not_found only
     * change the message and relabel the button. Any other reply, null included, leaves the dialog
     * as it was.
     */
    private fun handleServerResult(viewGroup: ViewGroup, response: String?) {
        AppUtils.dismissSafely(dialog)
        when (response) {
            "successful" -> {
                dialog = AppUtils.createLoadingDialog(self)
                BackgroundTask(Runnable { clearDataAndRefreshFlag() }, self)
                        .whenDone(Runnable {
                            onSyncSuccess(
                                viewGroup
                            )
                        })
            }
            "error" -> {
                (viewGroup.findViewById<View>(R.id.txtMsg) as TextView).text = getString(2131952449)
                (viewGroup.findViewById<View>(2131362894) as TextView).setText(2131953326)
            }
            "user_not_found" -> {
                (viewGroup.findViewById<View>(R.id.txtMsg) as TextView).text = getString(2131951688)
                (viewGroup.findViewById<View>(2131362894) as TextView).setText(2131953326)
            }
        }
    }

    /**
     * Unlike handleServerResult, success here runs no SQL. It passes null to SupermarketApp's
     * database and currency setters, then deletes the user's database and data only when a file at
     * databasePath followed by userName exists. The other replies behave as in handleServerResult.
     */
    private fun handleRemoveResult(viewGroup: ViewGroup, response: String?) {
        AppUtils.dismissSafely(dialog)
        when (response) {
            "successful" -> {
                SupermarketApp.setDatabase(null)
                SupermarketApp.setCurrency(null)
                if (File(SupermarketApp.databasePath + SessionManager.userName).exists()) {
                    SupermarketApp.deleteUserDatabase(SessionManager.userName)
                    SupermarketApp.deleteUserData(SessionManager.userName)
                }
                SupermarketApp.sync.saveLastSyncDate()
                (viewGroup.findViewById<View>(R.id.txtMsg) as TextView).text = getString(2131953637)
                (viewGroup.findViewById<View>(2131362894) as TextView).setText(2131953326)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    finish()
                    System.exit(0)
                }
            }
            "error" -> {
                (viewGroup.findViewById<View>(R.id.txtMsg) as TextView).text = getString(2131952449)
                (viewGroup.findViewById<View>(2131362894) as TextView).setText(2131953326)
            }
            "user_not_found" -> {
                (viewGroup.findViewById<View>(R.id.txtMsg) as TextView).text = getString(2131951688)
                (viewGroup.findViewById<View>(2131362894) as TextView).setText(2131953326)
            }
        }
    }

    /**
     * Both the stored preference and the live SupermarketApp value are updated.
     */
    private fun onRunAnimationsChanged(button: CompoundButton, z: Boolean) {
        val editor = SupermarketApp.preferences.edit()
        editor.putBoolean("RunAnimations", z).apply()
        SupermarketApp.setRunAnimations(z)
    }

    private fun onInfoClick(view: View) {
        PopUps.showDefaultPopUp(
            this, getString(2131952828),
            getString(2131952829)
        )
    }

    private fun onFastModeChanged(button: CompoundButton, z: Boolean) {
        SupermarketApp.preferences.edit().putBoolean("isFastMode", z).apply()
    }

    /**
     * Six-second variant of the countdown dialog, opened from showConfirmPopup. When it runs out,
     * runCountdownWithDismiss calls resetApplicationData, which deletes local data without any
     * server request.
     */
    fun showCountdownDialog() {
        val dialogLayout: View =
            this.layoutInflater.inflate(R.layout.page_message, null)
        val popUp: Dialog =
            PopUps.createDialog(this, dialogLayout)
        val txtMsg: TextView = dialogLayout.findViewById(R.id.txtMsg)
        if (!isFinishing) popUp.show()

        dialogLayout.findViewById<View>(R.id.txtMsgDesc).visibility = View.GONE
        dialogLayout.findViewById<View>(2131361960).visibility = View.GONE
        val btnClose: TextView = dialogLayout.findViewById<View>(2131362894) as TextView
        btnClose.setText(2131952046)

        txtMsg.setText(2131953663)
        // Reset before the worker starts, for the same reason as in showDataRemovalDialog; a
        // countdown of 6 makes the thread show 6 down to 1.
        cancelled = false
        countdown = 6
        txtMsg.gravity = Gravity.CENTER

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val utxtMsgDesc: TextView = dialogLayout.findViewById(R.id.txtMsgDesc)
            utxtMsgDesc.setText(2131951800)
            utxtMsgDesc.setVisibility(View.VISIBLE)
        }

        Thread {
            runCountdownWithDismiss(
                txtMsg, dialogLayout
            )
        }.start()
        dialogLayout.findViewById<View>(2131362894).setOnClickListener { view: View ->
            onDismissClick(popUp, view)
        }
        AppUtils.applyFontsToViews(dialogLayout as ViewGroup)
    }

    /**
     * Cancel button of showCountdownDialog, with the same effect as onCancelCountdownClick.
     */
    private fun onDismissClick(popUp: Dialog, view: View) {
        popUp.dismiss()
        cancelled = true
    }

    /**
     * Each pass checks for cancel, posts the current number to the UI thread, sleeps a second and
     * decrements, stopping at 0. Starting from 6 it shows 6, 5 and 4 in plain bold and 3, 2 and 1
     * in blue bold. If no cancel came during the last sleep, it calls resetApplicationData on the
     * UI thread. An InterruptedException ends the thread silently.
     */
    private fun runCountdownWithDismiss(text1: TextView, layout: View) {
        try {

            while (true) {
                if (cancelled) return
                if (countdown < 4) {
                    runOnUiThread {
                        updateCountdownTextShort(
                            text1
                        )
                    }
                } else {
                    runOnUiThread {
                        updateCountdownTextLong(
                            text1
                        )
                    }
                }
                Thread.sleep(1000)
                countdown--
                if (countdown <= 0) break
            }

            if (!cancelled) {
                runOnUiThread { resetApplicationData(text1, layout) }
            }

        } catch (ignored: InterruptedException) {
        }
    }

    /**
     * Deletes the user's database file only when it exists, saves the sync date, shows the
     * finished message with a relabelled button, then calls setDatabase(null). Before Android 6.0
     * it also finishes and exits the process.
     */
    private fun resetApplicationData(txtMsg: TextView, layout: View) {
        if (File(SupermarketApp.databasePath + SessionManager.userName).exists()) {
            SupermarketApp.deleteUserDatabase(SessionManager.userName)
        }
        SupermarketApp.sync.saveLastSyncDate()
        txtMsg.text = getString(2131953637)
        (layout.findViewById<View>(2131362894) as TextView).setText(2131953326)
        SupermarketApp.setDatabase(null)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finish()
            System.exit(0)
        }
    }

    /**
     * Three four-character fields are added to the ll container. The old-PIN field is hidden
     * unless the stored PIN is exactly four characters, and the heading depends on whether any PIN
     * is stored. The stored PIN is read once here and passed to onPasswordSubmit, so the check
     * uses the value from when the dialog opened.
     */
    fun showPasswordDialog() {
        val dialogLayout: View =
            this.layoutInflater.inflate(R.layout.page_message, null)
        val popUp: Dialog =
            PopUps.createDialog(this, dialogLayout)
        if (!isFinishing) popUp.show()

        dialogLayout.findViewById<View>(2131361960).visibility = View.GONE
        dialogLayout.findViewById<View>(R.id.txtMsgDesc).visibility = View.GONE
        val btnSubmit = dialogLayout.findViewById<TextView>(2131362894)
        btnSubmit.text = getString(2131953751)

        val ll = dialogLayout.findViewById<LinearLayout>(R.id.ll)
        val pin = PremiumManager.preferences.getString("loginpass", "")
        val edtOldPass = MyEditText(
            self, ll,
            hintDescText = getString(2131952183),
            inputType = MyEditText.textMode, max_lenght = 4
        )
        val edtNewPass = MyEditText(
            self, ll,
            hintDescText = getString(2131953220),
            inputType = MyEditText.textMode, max_lenght = 4
        )
        val edtNewPassRetry = MyEditText(
            self, ll,
            hintDescText = getString(2131953706),
            inputType = MyEditText.textMode, max_lenght = 4
        )

        edtOldPass.editText.tag = "en"
        edtNewPass.editText.tag = "en"
        edtNewPassRetry.editText.tag = "en"

        if (pin.length != 4) {
            edtOldPass.setVisibility(View.GONE)
        }

        val txtMsg: TextView = dialogLayout.findViewById(R.id.txtMsg)
        if (pin.length > 0) {
            txtMsg.setText(2131952062)
        } else {
            txtMsg.setText(2131953947)
        }

        btnSubmit.setOnClickListener {
            onPasswordSubmit(
                edtOldPass, edtNewPass, edtNewPassRetry, pin,
                popUp, it!!
            )
        }
        AppUtils.applyFontsToViews(dialogLayout as ViewGroup)
    }

    /**
     * Checks run in order: the old PIN must match when one is stored, the new value must equal its
     * repeat, then the length is tested. An empty pair passes and stores an empty PIN, after which
     * onAskPassChanged refuses the switch. Example: stored 1234, old 1234, new 5678 twice is saved
     * with the changed-PIN toast. New 567 twice passes the first two checks but fails the length
     * test and gets the last toast.
     */
    private fun onPasswordSubmit(
        edtOldPass: MyEditText,
        edtNewPass: MyEditText,
        edtNewPassRetry: MyEditText,
        pin: String,
        popUp: Dialog,
        view: View
    ) {
        val oldPass = edtOldPass.string
        val newPass = edtNewPass.string
        val newPassRetry = edtNewPassRetry.string

        if (pin.length > 0 && oldPass != pin) {
            AppUtils.showToastRes(this, 2131953553)
            return
        }
        if (newPass != newPassRetry) {
            AppUtils.showToastRes(this, 2131953708)
            return
        }

        if (newPassRetry.isEmpty() || newPassRetry.length == 4) {
            PremiumManager.preferences.edit().putString("loginpass", newPass).apply()

            popUp.dismiss()
            if (pin.isNotEmpty()) {
                AppUtils.showToastRes(this, 2131953399)
            } else {
                AppUtils.showToastRes(this, 2131953221)
            }

            return
        }
        AppUtils.showToastRes(this, 2131953401)
    }

    /**
     * Ten-second countdown opened from showSyncConfirmPopup. Unlike the other two, it keeps its
     * cancel flag and counter in local variables captured by the thread and button lambdas,
     * leaving cancelled and countdown untouched. When the count ends uncancelled it calls
     * onSyncDialogReady, which posts RemoveAllDataRequest.
     */
    fun showDeleteCountdownDialog() {
        val dialogLayout: View =
            this.layoutInflater.inflate(R.layout.page_message, null)
        val popUp: Dialog =
            PopUps.createDialog(this, dialogLayout)
        if (!isFinishing) popUp.show()

        val uTxtMsg: TextView = dialogLayout.findViewById(R.id.txtMsg)
        uTxtMsg.tag = ""
        dialogLayout.findViewById<View>(R.id.txtMsgDesc).visibility = View.GONE
        dialogLayout.findViewById<View>(2131361960).visibility = View.GONE

        val btnClose = dialogLayout.findViewById<View>(2131362894) as TextView
        btnClose.setText(2131952046)

        uTxtMsg.setText(2131953663)
        var isCancelled = false
        var timerInt = 10
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val txtMsgDesc2: TextView = dialogLayout.findViewById(R.id.txtMsgDesc)
            txtMsgDesc2.setText(2131951800)
            txtMsgDesc2.setVisibility(View.VISIBLE)
        }

        uTxtMsg.gravity = Gravity.CENTER

        Thread {
            try {
                // A do-while with pre-decrement: timerInt 10 is shown first, and the test lowers
                // it to 9, and so on. After 1 is shown the test lowers it to 0 and the loop ends,
                // giving ten ticks. return@Thread leaves only the thread's lambda.
                do {
                    if (isCancelled) return@Thread
                    if (timerInt < 4) {
                        runOnUiThread {
                            uTxtMsg.setText(
                                Html.fromHtml(
                                    getString(2131953663) + " :   " +
                                            AppUtils.styleText("" + timerInt, bold = true, blue = true) +
                                            "   " + getString(2131953822)
                                )
                            )
                        }
                    } else {
                        runOnUiThread {
                            uTxtMsg.setText(
                                Html.fromHtml(
                                    getString(2131953663) + " :   " + AppUtils.wrapBold("" + timerInt) +
                                            "   " + getString(2131953822)
                                )
                            )
                        }
                    }
                    Thread.sleep(1000)
                } while (--timerInt > 0)
                if (!isCancelled) {
                    runOnUiThread { onSyncDialogReady(dialogLayout) }
                }
            } catch (ignored: InterruptedException) {
            }
        }.start()
        // Dismisses the dialog and sets the captured flag; the thread notices it at its next
        // check, at most about a second later.
        dialogLayout.findViewById<View>(2131362894).setOnClickListener {
            popUp.dismiss()
            isCancelled = true
        }
        AppUtils.applyFontsToViews(dialogLayout as ViewGroup)
    }

    /**
     * Wrapper called from the BackgroundTask in onPercentSave with the percent and round values
     * read on the UI thread.
     */
    private fun applyRoundingFromTask(percent: Double, round: Long) {
        applyRoundingToPrices(percent, round)
    }

    /**
     * Done callback of the rounding task: it dismisses the loading dialog, then the rounding
     * dialog passed in, then shows a result popup.
     */
    private fun onPriceUpdateDone(alertDialog: Dialog) {
        AppUtils.dismissSafely(dialog)
        alertDialog.dismiss()
        PopUps.showDefaultPopUp(
            this,
            getString(2131953570),
            getString(2131953571)
        )
    }

    private fun onRoundingButtonClick(view: View) {
        showRoundingDialog()
    }

    /**
     * Unlike the other checkboxes, this setting is stored in SettingTable rather than
     * SharedPreferences, and onCreate reads it back with SettingTable.getBoolean.
     */
    private fun onInventoryExpireAlarmChanged(button: CompoundButton, z: Boolean) {
        SettingTable.putBoolean("show_product_inventory_expire_alarm", z)
    }

    /**
     * Blue bold number, used by runCountdown while countdown is below 4. updateCountdownTextShort
     * builds the same text for runCountdownWithDismiss.
     */
    private fun updateCountdownText(textView: TextView) {
        textView.setText(
            Html.fromHtml(
                getString(2131953663) + " :   " + AppUtils.styleText(
                    "" + countdown,
                    bold = true,
                    blue = true
                ) + "   " + getString(2131953822)
            )
        )
    }

    /**
     * Plain bold number, used by runCountdown for counts of 4 and up; it is built the same way as
     * updateCountdownTextLong.
     */
    private fun updateCountdownTextSeconds(textView: TextView) {
        textView.setText(
            Html.fromHtml(
                getString(2131953663) + " :   " + AppUtils.wrapBold("" + countdown) + "   " + getString(2131953822)
            )
        )
    }

    private fun updateCountdownTextShort(textView: TextView) {
        textView.setText(
            Html.fromHtml(
                getString(2131953663) + " :   " + AppUtils.styleText(
                    "" + countdown,
                    bold = true,
                    blue = true
                ) + "   " + getString(2131953822)
            )
        )
    }

    private fun updateCountdownTextLong(textView: TextView) {
        textView.setText(
            Html.fromHtml(
                getString(2131953663) + " :   " + AppUtils.wrapBold("" + countdown) + "   " + getString(2131953822)
            )
        )
    }

    /**
     * Cancel button of showDataRemovalDialog; the worker thread stops at its next check.
     */
    private fun onCancelCountdownClick(popUp: Dialog, view: View) {
        popUp.dismiss()
        cancelled = true
    }

    /**
     * Worker for showDataRemovalDialog, with the same tick loop as runCountdownWithDismiss but
     * starting from 10. It ends in showServerDialogInView, which sends the history removal request
     * instead of deleting files directly.
     */
    private fun runCountdown(txtView: TextView, layout: View) {
        try {
            while (true) {
                if (cancelled) return
                if (countdown < 4) {
                    runOnUiThread { updateCountdownText(txtView) }
                } else {
                    runOnUiThread { updateCountdownTextSeconds(txtView) }
                }
                Thread.sleep(1000)
                countdown--
                if (countdown <= 0) break
            }
            if (!cancelled) {
                runOnUiThread { showServerDialogInView(layout) }
            }
        } catch (ignored: InterruptedException) {
        }
    }

    private fun showServerDialogInView(layout: View) {
        sendAddToServer(layout as ViewGroup)
    }

    /**
     * DELETE without a WHERE clause empties each of the eight transaction tables. Then persons,
     * product inventory and fund accounts are recalculated as in backupDatabase, without the
     * BuySellRepo step, and DbTableHelper is reset. Product and person rows are not deleted. The
     * method returns true once it completes without throwing.
     */
    fun clearDatabaseTables(): Boolean {

        SupermarketApp.database.execSQL("Delete From buy_sell")
        SupermarketApp.database.execSQL("Delete From pay_recive")
        SupermarketApp.database.execSQL("Delete From in_out")
        SupermarketApp.database.execSQL("Delete From cost")
        SupermarketApp.database.execSQL("Delete From cheque")
        SupermarketApp.database.execSQL("Delete From deposit")
        SupermarketApp.database.execSQL("Delete From withdrawal")
        SupermarketApp.database.execSQL("Delete From back_buy_sell")
        Person.recalculateDirty()
        InventoryRepository.recalcAllProducts()
        FundAccountRepository.recalculateAll()
        DbTableHelper.reset()
        return true
    }

    /**
     * The confirm lambda opens showCountdownDialog.
     */
    fun showConfirmPopup() {
        PopUps.showDefaultPopUp(
            this, getString(2131951911),
            getString(2131951810)
        ) { showCountdownDialog() }
    }

    /**
     * Adjusts each product's sell price by percent and optionally rewrites its last round
     * characters. Products whose remove column is not 0 are not selected. AppUtils.sumDoubles
     * combines the price with percent of it; for a price of 1000 and percent 10, the second term
     * is 100. Each rewritten row gets a new update time and sendToServer 0.
     */
    fun applyRoundingToPrices(percent: Double, round: Long) {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM product WHERE remove = 0 ",
            null
        )
        while (cursor.moveToNext()) {
            val id = AppUtils.readLong(cursor, "product_id")
            val sellPrice = CursorReader.readDouble(cursor, "sell_price")
            // A zero price is not rewritten at all, so its update time and sendToServer flag stay
            // as they were.
            if (sellPrice == 0.0) continue

            // price2 is the adjusted price; when round is 0 it is written as it stands.
            var price2 = AppUtils.sumDoubles(
                sellPrice,
                sellPrice * percent / 100
            )
            // The price is turned into text through PriceFormatter with grouping commas removed.
            // It is padded first so the rounding count starts from a fixed number of decimals.
            if (round > 0) {
                val formattedPrice =
                    PriceFormatter.formatNumber(price2).replace(",", "")
                var newPrince = "" + formattedPrice
                // Read with default 0 here, so when nothing is stored no padding happens.
                val max = SettingTable.getIntOrDefault("max_monetary", 0)
                if (max > 0) {
                    if (newPrince.contains(".").not()) {
                        newPrince += "."
                    }
                    // point is the index just after the decimal point, so newPrince.length - point
                    // counts the existing decimals. For 1357.4 that is 6 - 5 = 1, so with max 2
                    // one zero is added, giving 1357.40. The text 1357 first becomes 1357. and
                    // then 1357.00.
                    val point =
                        newPrince.indexOf(".") + 1
                    if (max > newPrince.length - point) {
                        val diff = max - (newPrince.length - point)
                        for (i in 1..diff) {
                            newPrince += "0"
                        }
                    }
                }
                // Rounding runs only when the digit count without the point exceeds round. For
                // 1357.40, which has six digits, round 2 proceeds, while round 6 keeps the
                // unrounded price2. The loop visits the last round positions from the end, skips
                // the point, and passes each character to AppUtils.replaceFirst with 0.
                if (newPrince.replace(".", "").length - round > 0) {
                    for (i in 0 until round) {
                        val char =
                            newPrince[(newPrince.length - i - 1).toInt()]
                                .toString()
                        if (char != ".") {
                            newPrince = AppUtils.replaceFirst(newPrince, char, "0")
                        }
                    }
                    // A trailing point is removed before parsing, so the text reads as a whole
                    // number.
                    if (newPrince.endsWith(".")) {
                        newPrince = newPrince.replace(".", "")
                    }
                    price2 = AppUtils.parseDouble(newPrince)
                }
            }


            // price2 goes into the SQL as its Kotlin Double text, together with the current time
            // in milliseconds and a sendToServer of 0 for that product_id.
            SupermarketApp.database.execSQL(
                "UPDATE product SET sell_price = ${price2}" +
                        " , ${Product.updateTime} = ${System.currentTimeMillis()}" +
                        " , ${Product.sendToServerColumn} = 0" +
                        " WHERE product_id = $id"
            )
        }
        cursor.close()
        // The cursor is closed after the last update, and then SupermarketApp.setDatabase(null) is
        // called.
        SupermarketApp.setDatabase(null)
    }

    /**
     * Admin-only dialog with a percent field of up to 5 characters, a rounding field of up to 2,
     * an info link that opens onInfoClick, and a submit button wired to onPercentSave. The dialog
     * stays open until onPriceUpdateDone dismisses it after the background work.
     */
    fun showRoundingDialog() {

        if (MarketerPermissions.isAdmin.not()) {
            AppUtils.showToastRes(this, 2131953277)
            return
        }
        val dialogLayout: View =
            this.layoutInflater.inflate(R.layout.page_message, null)
        val popUp: Dialog =
            PopUps.createDialog(this, dialogLayout)
        if (!isFinishing) popUp.show()

        val ll = dialogLayout.findViewById<LinearLayout>(R.id.ll)

        val txtMsg: TextView = dialogLayout.findViewById(R.id.txtMsg)
        txtMsg.setText(2131952828)

        val txtMsgDesc: TextView = dialogLayout.findViewById(R.id.txtMsgDesc)
        txtMsgDesc.setText(2131952830)

        val edtPercent = MyEditText(
            self, ll,
            hintDescText = getString(2131953560),
            inputType = MyEditText.textMode, max_lenght = 5
        )
        val edtRound = MyEditText(
            self, ll,
            hintDescText = getString(2131953311),
            inputType = MyEditText.textMode, max_lenght = 2
        )


        val btnSubmit = dialogLayout.findViewById<View>(2131362894) as TextView
        btnSubmit.setText(2131954091)


        val btnClose = dialogLayout.findViewById<View>(2131362821) as TextView
        btnClose.setText(2131952045)


        val btnRounding = ViewFactory.createTextView(
            this, ll, getString(2131952627)
        )
        btnRounding.setOnClickListener { onInfoClick(it!!) }

        dialogLayout.findViewById<View>(2131362894).setOnClickListener {
            onPercentSave(edtPercent, edtRound, popUp, it!!)
        }

        AppUtils.applyFontsToViews(dialogLayout as ViewGroup)
    }

    /**
     * percent must lie between -500 and 500 inclusive. Input that changes nothing is refused:
     * round 0 together with a percent whose whole part is 0. So 0.5 with round 0 is refused, while
     * 1.5 is accepted. Accepted input runs in BackgroundTask under a new loading dialog.
     */
    private fun onPercentSave(edtPercent: MyEditText, edtRound: MyEditText, alertDialog: Dialog, view: View) {
        val percent = edtPercent.double
        val round = edtRound.long

        if (percent > 500 || percent < -500) {
            AppUtils.showToastRes(this, 2131953470)
            return
        }
        if (round == 0L && percent.toLong() == 0L) {
            AppUtils.showToastRes(this, 2131953515)
            return
        }

        dialog = AppUtils.createLoadingDialog(this)
        BackgroundTask(
            Runnable { applyRoundingFromTask(percent, round) },
            this
        ).whenDone(Runnable { onPriceUpdateDone(alertDialog) })
    }

    /**
     * The confirm lambda reaches showDeleteCountdownDialog through clearAllConfirmedHook.
     */
    fun showSyncConfirmPopup() {
        PopUps.showDefaultPopUp(
            this,
            getString(2131951804),
            getString(2131951811)
        ) { clearAllConfirmedHook() }
    }

    private fun clearAllConfirmedHook() {
        showDeleteCountdownDialog()
    }

    /**
     * Replaces the framework recreate: this instance finishes and a new one starts from the same
     * intent with a fade, so the new instance gets no saved state. The font-family spinner calls
     * it after a change.
     */
    override fun recreate() {
        finish()
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Handles only REQUEST_CODE with RESULT_OK. A returned Uri goes to ExporterZIP.importBackUp
     * both as a File built from its path and as the Uri itself, and then the selected year is
     * cleared. A result without a Uri shows a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            val uri = data!!.data
            if (uri != null) {
                ExporterZIP.importBackUp(self, File(uri.path), uri)
                SupermarketApp.clearSelectedYear()
            } else {
                AppUtils.showToastRes(this, 2131952432)
            }
        }
    }

    /**
     * Shared listener for the two help views registered in onCreate; any other id does nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.txtHotKeyOffDesc -> PopUps.showDefaultPopUp(
                this, getString(2131952628),
                getString(2131952474)
            )
            R.id.txtHotKeyHelp -> PopUps.showDefaultPopUp(
                this, getString(
                    2131952630
                ), getString(2131952810)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setToolbarTitle(getString(R.string.setting))

        // Users without premium do not see the ll2 section.
        if (PremiumManager.isPremium.not()) {
            findViewById<View>(R.id.ll2).visibility = View.GONE
        }

        val txtLanguage: TextView = findViewById<View>(R.id.txtLanguage) as TextView
        val imLang: ImageView = findViewById<View>(R.id.imLang) as ImageView
        // The language row's label and flag come from the stored code, default en; a code not
        // listed leaves the layout's own text and image. btnLang is hidden right after the lookup,
        // though its listener is still set below.
        val language: String? = SupermarketApp.preferences.getString("language", "en")
        findViewById<View>(R.id.btnLang).visibility = View.GONE
        when (language) {
            "bn" -> {
                txtLanguage.text = "Bangladesh"
                imLang.setImageResource(2131230904)
            }

            "de" -> {
                txtLanguage.text = "German"
                imLang.setImageResource(2131230939)
            }

            "en" -> {
                txtLanguage.text = "USA"
                imLang.setImageResource(2131231114)
            }

            "es" -> {
                txtLanguage.text = "Spain"
                imLang.setImageResource(2131230950)
            }

            "fr" -> {
                txtLanguage.text = "France"
                imLang.setImageResource(2131230957)
            }

            "hi" -> {
                txtLanguage.text = "India"
                imLang.setImageResource(2131230988)
            }

            "in" -> {
                txtLanguage.text = "Indunesia"
                imLang.setImageResource(2131230984)
            }

            "it" -> {
                txtLanguage.text = "Italy"
                imLang.setImageResource(2131230993)
            }

            "ja" -> {
                txtLanguage.text = "Japan"
                imLang.setImageResource(2131230997)
            }

            "ko" -> {
                txtLanguage.text = "Korea"
                imLang.setImageResource(2131231005)
            }

            "tr" -> {
                txtLanguage.text = "Turkey"
                imLang.setImageResource(2131231106)
            }

            "uk" -> {
                txtLanguage.text = "Ukrine"
                imLang.setImageResource(2131231111)
            }

            "zh" -> {
                txtLanguage.text = "China"
                imLang.setImageResource(2131230931)
            }

            "fil" -> {
                txtLanguage.text = "Philippines"
                imLang.setImageResource(2131231060)
            }
        }

        findViewById<View>(R.id.btnLang).setOnClickListener { onSelectLanguageClick(it) }
        findViewById<View>(R.id.btnTrancferData).setOnClickListener { onTransferClick(it) }
        findViewById<View>(R.id.btnInvoiceSetting).setOnClickListener { onInvoiceSettingsClick(it) }
        findViewById<View>(R.id.btnAttributes).setOnClickListener { onAttributeListClick(it) }

        spinIntroActivity = findViewById(R.id.spinIntro)
        spinIntroActivity.setHintAndDescText(getString(2131954057))
        spinIntroActivity.setArray(MySpinner.resourceItems)
        // IntroActivitySaver handles the selection; the item shown comes from intro_activity,
        // default 0.
        spinIntroActivity.setOnItemClick(IntroActivitySaver)
        spinIntroActivity.setItemToShow(SupermarketApp.preferences.getInt("intro_activity", 0))

        spinFontFamilly = findViewById(R.id.spinFontFamilly)
        spinFontFamilly.setHintAndDescText(getString(2131952526))
        spinFontFamilly.setArray(MySpinner.persianItems)
        // Only indexes 0 and 1 are handled. Each stores its index under font_family, applies the
        // font through SupermarketApp and restarts this screen with the overridden recreate. Other
        // indexes are ignored.
        spinFontFamilly.setOnItemClick { index: Int ->
            when (index) {
                0 -> {
                    SupermarketApp.preferences.edit().putInt("font_family", 0).apply()
                    SupermarketApp.applyFontFamily(this)
                    recreate()
                }

                1 -> {
                    SupermarketApp.preferences.edit().putInt("font_family", 1).apply()
                    SupermarketApp.applyFontFamily(this)
                    recreate()
                }
            }
        }
        spinFontFamilly.setItemToShow(SupermarketApp.preferences.getInt("font_family", 0))


        findViewById<View>(R.id.txtHotKeyOffDesc).setOnClickListener(this)
        findViewById<View>(R.id.txtHotKeyHelp).setOnClickListener(this)
        // The marketer category and the export and import buttons are set in several passes. For a
        // non-admin the result is no marketer category, no import button and a visible export
        // button. For an admin the category shows only when logged in, and the import button only
        // when isPremiumServer is true.
        if (SessionManager.isLoggedIn) {
            findViewById<View>(R.id.categoryMarketer).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.categoryMarketer).visibility = View.GONE
        }
        val btnExport: TextView = findViewById(R.id.btnExport)
        val btnImport: TextView = findViewById(R.id.btnImport)
        if (PremiumManager.isPremiumServer) {
            btnImport.visibility = View.VISIBLE
        } else {
            btnImport.visibility = View.GONE
        }

        if (MarketerPermissions.isAdmin.not()) {
            btnImport.visibility = View.GONE
            btnExport.visibility = View.GONE
            findViewById<View>(R.id.categoryMarketer).visibility = View.GONE
        }
        btnExport.setOnClickListener { onExportClick(it) }
        btnImport.setOnClickListener { onImportClick(it) }
        // Logged-in users see a label followed by their user name; otherwise the lllllll container
        // is hidden.
        if (SessionManager.isLoggedIn) {
            (findViewById<View>(R.id.txtUserLoggedIn) as TextView).text =
                getText(2131953676).toString() + " : " + SessionManager.userName
        } else {
            findViewById<View>(R.id.lllllll).visibility = View.GONE
        }
        if (MarketerPermissions.isAdmin.not()) {
            btnExport.visibility = View.VISIBLE
            btnImport.visibility = View.GONE
        }
        // These two views may be absent from the layout, so each is checked for null before use;
        // the second one becomes a close button.
        if (findViewById<View>(R.id.txtMsg) != null) (findViewById<View>(R.id.txtMsg) as TextView).setText(
            R.string.setting
        )
        if (findViewById<View>(2131362713) != null) {
            (findViewById<View>(2131362713) as TextView).text = getText(2131952683)
            findViewById<View>(2131362713).setOnClickListener {
                onCloseClick(it!!)
            }
        }
        findViewById<View>(R.id.btnImportProducts).setOnClickListener {
            onImportProductsClick(
                it!!
            )
        }
        findViewById<View>(R.id.btnImportPeople).setOnClickListener {
            onImportPersonsClick(it)
        }

        currency = SupermarketApp.currency

        edtCurency = findViewById(R.id.edtCurency)
        edtCurency.setHintDesc(getString(2131952177))
        edtCurency.setText(currency)

        var title = getString(2131953751)
        // Declared as a nullable var before addButton, so the click lambda, which runs later,
        // reads the button assigned on the next statement. The button starts hidden, and
        // ShowCurrencyBtnAction receives it through a Ref.ObjectRef.
        var currencyButton: View? = null
        currencyButton = edtCurency.addButton(
            title,
            2131952749
        ) { v: View? -> onCurrencySave(currencyButton, v!!) }
        currencyButton.visibility = View.GONE
        edtCurency.setWorkWatcher(ShowCurrencyBtnAction(Ref.ObjectRef<View>().apply { element = currencyButton }))
        findViewById<View>(R.id.btnRounding).setOnClickListener { onRoundingButtonClick(it!!) }

        title = getString(2131953085)
        // The max-decimals field takes one character and shows the stored max_monetary with a
        // default of 2.
        val edtMaxMonetary = findViewById<MyEditText>(R.id.edtMaxMonetary)
        edtMaxMonetary.setInputType1(MyEditText.textMode)
        edtMaxMonetary.setMaxLenght(1)
        edtMaxMonetary.editText.setSingleLine(true)
        edtMaxMonetary.setHintDesc(title)
        edtMaxMonetary.setText("${SettingTable.getIntOrDefault("max_monetary", 2)}")

        title = getString(2131953751)
        // Same late-assignment pattern as the currency button, with ShowMaxMonetaryBtnAction
        // receiving it below.
        var maxMonetaryButton: View? = null
        maxMonetaryButton = edtMaxMonetary.addButton(
            title,
            2131952749
        ) { view2: View? ->
            onMaxMonetarySave(
                edtMaxMonetary, maxMonetaryButton, view2!!
            )
        }
        maxMonetaryButton!!.visibility = View.GONE
        edtMaxMonetary.setWorkWatcher(ShowMaxMonetaryBtnAction(Ref.ObjectRef<View>().apply { element = maxMonetaryButton }))
        val chkShowGroup: CheckBox = findViewById(R.id.chkShowGroup)
        val chkShowInventory: CheckBox = findViewById(R.id.chkShowInventory)
        val chkShowBuyPrice: CheckBox = findViewById(R.id.chkShowBuyPrice)
        val chkShowSellPrice: CheckBox = findViewById(R.id.chkShowSellPrice)
        val chkShowSellPrice2: CheckBox = findViewById(R.id.chkShowSellPrice2)
        val chkShowExpireDate: CheckBox = findViewById(R.id.chkShowExpireDate)
        // Group and inventory start checked by default; buy price, sell price, second sell price
        // and expiry date start unchecked.
        chkShowGroup.isChecked = SupermarketApp.preferences.getBoolean("chkShowGroup", true)
        chkShowInventory.isChecked = SupermarketApp.preferences.getBoolean("chkShowInventory", true)
        chkShowBuyPrice.isChecked = SupermarketApp.preferences.getBoolean("chkShowBuyPrice", false)
        chkShowSellPrice.isChecked = SupermarketApp.preferences.getBoolean("chkShowSellPrice", false)
        chkShowSellPrice2.isChecked = SupermarketApp.preferences.getBoolean("chkShowSellPrice2", false)
        chkShowExpireDate.isChecked = SupermarketApp.preferences.getBoolean("chkShowExpireDate", false)
        chkShowGroup.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onShowGroupChanged(
                buttonView!!, isChecked
            )
        }
        chkShowInventory.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onShowInventoryChanged(
                buttonView!!, isChecked
            )
        }
        chkShowBuyPrice.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onShowBuyPriceChanged(
                buttonView!!, isChecked
            )
        }
        chkShowSellPrice.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onShowSellPriceChanged(
                buttonView!!, isChecked
            )
        }
        chkShowSellPrice2.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onShowSellPrice2Changed(
                buttonView!!, isChecked
            )
        }
        chkShowExpireDate.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onShowExpireDateChanged(
                buttonView!!, isChecked
            )
        }
        findViewById<View>(R.id.btnExportZip).setOnClickListener { onExportZipClick(it) }
        findViewById<View>(R.id.btnImportZip).setOnClickListener { onImportZipClick(it) }
        val chkRunBackup: CheckBox = findViewById(R.id.chkRunBackup)
        // The stored value is set before the listener is attached, so loading it does not call
        // onAutoBackupChanged; the other checkboxes follow the same order.
        chkRunBackup.setCheckedImmediately(SupermarketApp.preferences.getBoolean("chkAutoBackUp", false))
        chkRunBackup.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onAutoBackupChanged(
                chkRunBackup,
                buttonView!!,
                isChecked
            )
        }
        val chkCheckServerBeforSave = findViewById<CheckBox>(R.id.chkCheckServerBeforSave)
        chkCheckServerBeforSave.setCheckedImmediately(
            SupermarketApp.preferences.getBoolean("checkServerBeforSaveList", false)
        )
        chkCheckServerBeforSave.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onCheckServerChanged(
                buttonView!!, isChecked
            )
        }
        // The row holding this checkbox, two parents up, is hidden when isPremiumServer is false.
        if (PremiumManager.isPremiumServer.not()) {
            (chkCheckServerBeforSave.parent.parent as View).visibility = View.GONE
        }

        // Text size is stored as a percent, default 100, and the picker allows 65 to 150.
        // textSizeH2 converts the h2 dimension from pixels to sp by dividing by scaledDensity.
        // Both step actions get it together with txtFont. The current value reaches the picker as
        // formatted text.
        val textSize = SupermarketApp.preferences.getFloat("textSize", 100f)
        val txtFont = findViewById<TextView>(R.id.txtFont)
        val picker = findViewById<MyNumberPicker>(R.id.numberPickerTextSize)
        picker.setRange(65.0, 150.0)
        val textSizeH2 =
            resources.getDimension(R.dimen.h2) / resources.displayMetrics.scaledDensity
        picker.setDownWork1(TextSizeMinusChange(txtFont, textSizeH2))
        picker.setUpWork1(TextSizePlusChange(txtFont, textSizeH2))
        val value = PriceFormatter.formatNumber(textSize)
        picker.setValue(value)

        val chkFaNum = findViewById<CheckBox>(R.id.chkFaNum)
        chkFaNum.isChecked = SupermarketApp.preferences.getBoolean("faNumbersInApp", false)
        chkFaNum.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onFaNumbersChanged(
                buttonView!!, isChecked
            )
        }

        findViewById<View>(R.id.btnChangePassword)
            .setOnClickListener { onChangePasswordClick(it) }


        // The switch starts from isAskPassOnOpenApp; changes go through onAskPassChanged, which
        // can turn it back off.
        val chkAskPass: SwitchCompat = findViewById(R.id.chkAskPass)
        chkAskPass.isChecked = SupermarketApp.preferences.getBoolean("isAskPassOnOpenApp", false)
        chkAskPass.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onAskPassChanged(
                chkAskPass,
                buttonView!!,
                isChecked
            )
        }

        // The sync category is hidden when isPremiumServer is false, but the buttons inside it are
        // still wired below.
        if (!PremiumManager.isPremiumServer) {
            findViewById<View>(R.id.categorySync).visibility = View.GONE
        }
        findViewById<View>(R.id.btnSync).setOnClickListener { onSyncClick(it) }
        findViewById<View>(R.id.btnClearData).setOnClickListener { view1: View? ->
            onResetDataClick(
                view1!!
            )
        }

        findViewById<View>(R.id.btnBackup).setOnClickListener { onBackupRequest(it) }

        // Read from SettingTable, the same store onInventoryExpireAlarmChanged writes to.
        val chkShowAlarmIfExpireDate = findViewById<CheckBox>(R.id.chkShowAlarmIfExpireDate)
        chkShowAlarmIfExpireDate.setCheckedImmediately(
            SettingTable.getBoolean("show_product_inventory_expire_alarm")
        )
        chkShowAlarmIfExpireDate.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onInventoryExpireAlarmChanged(
                buttonView!!, isChecked
            )
        }

        // Status bar, fast mode and fade animation follow the same pattern; status bar and
        // animations default to on, and fast mode to off.
        val chkShowStatusBar = findViewById<CheckBox>(R.id.chkShowStatusBar)
        chkShowStatusBar.setCheckedImmediately(SupermarketApp.preferences.getBoolean("showStatusBar", true))
        chkShowStatusBar.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onShowStatusBarChanged(
                buttonView!!, isChecked
            )
        }

        val chkFastMode = findViewById<CheckBox>(R.id.chkFastMode)
        chkFastMode.setCheckedImmediately(SupermarketApp.preferences.getBoolean("isFastMode", false))
        chkFastMode.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onFastModeChanged(
                buttonView!!, isChecked
            )
        }

        val chkFadeAnim = findViewById<CheckBox>(R.id.chkFadeAnim)
        chkFadeAnim.setCheckedImmediately(SupermarketApp.preferences.getBoolean("RunAnimations", true))
        chkFadeAnim.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            onRunAnimationsChanged(
                buttonView!!, isChecked
            )
        }

        findViewById<View>(R.id.btnResyncHistory)
            .setOnClickListener { onRestoreClick(it) }

        // Fonts are applied to the whole window last, after every view and label above has been
        // set.
        val mainView = window.decorView as ViewGroup
        AppUtils.applyFontsToViews(mainView)
    }

    private fun onShowStatusBarChanged(button: CompoundButton, z: Boolean) {
        SupermarketApp.preferences.edit().putBoolean("showStatusBar", z).apply()
    }

    companion object {
        /**
         * Request code 63 for the backup file picker, compared in onActivityResult.
         */
        private var REQUEST_CODE = 63

        fun getRequestCode(): Int {
            return REQUEST_CODE
        }

        // The same code under the names the Excel importers use for their file pickers.
        val requestCode: Int
            @JvmName("requestCode") get() = REQUEST_CODE

        fun fileRequestCode(): Int = REQUEST_CODE

        @JvmField
        val FILE_PICK_REQUEST = REQUEST_CODE

        /**
         * Another name for showScannerSettingPopup.
         */
        fun open(activity: Activity) = showScannerSettingPopup(activity)

        /**
         * Builds a dialog with a two-item spinner whose selection handling is in
         * OpenScanerSettingPopupMySpinner, and hides the llll container. The spinner is set to
         * position 1 when isScanByKeyVolumeDown is true, and to 2 otherwise.
         */
        fun showScannerSettingPopup(activity: Activity) {

            val dialogLayout: View =
                activity.layoutInflater.inflate(R.layout.page_message, null)
            val dialog: Dialog = PopUps.createDialog(activity, dialogLayout)
            if (!activity.isFinishing) dialog.show()


            val llll = dialogLayout.findViewById<LinearLayout>(R.id.llll)
            llll.setVisibility(View.GONE)


            val txtMsg: TextView = dialogLayout.findViewById(R.id.txtMsg)
            val txtMsgDesc: TextView = dialogLayout.findViewById(R.id.txtMsgDesc)
            txtMsg.setText(2131953773)
            txtMsgDesc.setText(2131953849)
            val ll = dialogLayout.findViewById<LinearLayout>(R.id.ll)

            val spinner = MySpinner(
                activity, ll,
                selectWork = OpenScanerSettingPopupMySpinner(activity)
            )
            spinner.addItem(activity.getString(2131953772))
            spinner.addItem(activity.getString(2131953771))
            spinner.setHintAndDescText(activity.getString(2131953773))

            if (SupermarketApp.preferences.getBoolean("isScanByKeyVolumeDown", false)) {
                spinner.setItemToShow(1)
            } else {
                spinner.setItemToShow(2)
            }


            AppUtils.applyFontsToViews(dialogLayout as ViewGroup)
        }


        fun restartApp(activity: Activity) {
            restartApplication(activity)
        }

        /**
         * Starts the package's launch activity with FLAG_ACTIVITY_CLEAR_TOP, so if an instance
         * already exists in the task, the activities above it are finished. When the package
         * manager returns no launch intent nothing happens, and the calling activity is not
         * finished here.
         */
        private fun restartApplication(activity: Activity) {
            val intent = activity.baseContext.packageManager.getLaunchIntentForPackage(
                activity.baseContext.packageName
            )
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(intent)
            }
        }

        /**
         * Fourteen entries, each a label and drawable with its own action holding the activity and
         * this dialog. Every pair matches one branch of the language lookup in onCreate, so a new
         * language needs an entry in both places.
         */
        fun showLanguagePopup(activity: Activity) {
            val view: View = activity.layoutInflater.inflate(R.layout.page_select_language, null)
            val dialog: Dialog = PopUps.createDialog(activity, view)
            if (!activity.isFinishing) dialog.show()

            val btnClose = view.findViewById<TextView>(2131362769)
            btnClose.text = activity.getText(2131952660)


            val ll = view.findViewById<LinearLayout>(R.id.ll)
            AppUtils.addLanguageItem(
                activity, ll,
                "USA", 2131231114,
                onClick = SelectEnglishAction(
                    activity,
                    dialog
                )
            )

            AppUtils.addLanguageItem(
                activity, ll,
                "Spain", 2131230950,
                onClick = SelectSpanishAction(activity, dialog)
            )

            AppUtils.addLanguageItem(
                activity, ll,
                "German", 2131230939,
                onClick = SelectGermanAction(
                    activity,
                    dialog
                )
            )

            AppUtils.addLanguageItem(
                activity, ll,
                "France", 2131230957,
                onClick = SelectFrenchAction(
                    activity,
                    dialog
                )
            )

            AppUtils.addLanguageItem(
                activity, ll,
                "Italy", 2131230993,
                onClick = SelectItalianAction(
                    activity,
                    dialog
                )
            )

            AppUtils.addLanguageItem(
                activity, ll,
                "China", 2131230931,
                onClick = SelectChineseAction(
                    activity,
                    dialog
                )
            )

            AppUtils.addLanguageItem(
                activity, ll,
                "Japan", 2131230997,
                onClick = SelectJapaneseAction(
                    activity,
                    dialog
                )
            )

            AppUtils.addLanguageItem(
                activity, ll,
                "Korea", 2131231005,
                onClick = SelectKoreanAction(
                    activity,
                    dialog
                )
            )

            AppUtils.addLanguageItem(
                activity, ll,
                "India", 2131230988,
                onClick = SelectHindiAction(
                    activity,
                    dialog
                )
            )

            AppUtils.addLanguageItem(
                activity, ll,
                "Ukrine", 2131231111,
                onClick = SelectUkrainianAction(
                    activity,
                    dialog
                )
            )

            AppUtils.addLanguageItem(
                activity, ll,
                "Philippines", 2131231060,
                onClick = SelectFilipinoAction(
                    activity,
                    dialog
                )
            )

            AppUtils.addLanguageItem(
                activity, ll,
                "Indunesia", 2131230984,
                onClick = SelectIndonesianAction(
                    activity,
                    dialog
                )
            )

            AppUtils.addLanguageItem(
                activity, ll,
                "Turkey", 2131231106,
                onClick = SelectTurkishAction(
                    activity,
                    dialog
                )
            )

            AppUtils.addLanguageItem(
                activity, ll,
                "Bangladesh", 2131230904,
                onClick = SelectBengaliAction(
                    activity,
                    dialog
                )
            )
        }

        /**
         * A marketer login clears the sync flag and shows a fixed notice. Otherwise, with a
         * network and storage permission from LegacyDbMigrator, the sync flag is cleared, a
         * message dialog opens, the sync date is saved, and a sync starts whose finish goes to
         * TransferDataFunction with that dialog. Without a network or permission, this method does
         * nothing further itself.
         */
        fun transferDataToNewVersion(activity: Activity) {
            if (SessionManager.isLogAsMarketer) {
                ActivityCounter.setSyncFlag(false)
                PopUps.showDefaultPopUp(
                    activity, "\u062a\u0648\u062c\u0647",
                    "\u0627\u0646\u062a\u0642\u0627\u0644 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0628\u0627\u06cc\u062f \u062a\u0648\u0633\u0637 \u0627\u062f\u0645\u06cc\u0646 \u0635\u0648\u0631\u062a \u06af\u06cc\u0631\u062f. \u062f\u0633\u062a\u0631\u0633\u06cc \u0645\u062d\u062f\u0648\u062f!"
                )
            } else if (AppUtils.checkNetwork(activity)) {
                if (LegacyDbMigrator.checkStoragePermission(activity)) {
                    ActivityCounter.setSyncFlag(false)
                    val dialog = AppUtils.createMessageDialog(
                        activity, false,
                        "\u062f\u0631\u062d\u0627\u0644 \u0627\u0646\u062a\u0642\u0627\u0644 \u0627\u0637\u0644\u0627\u0639\u0627\u062a<br>\u0627\u0632 \u0646\u0633\u062e\u0647 \u0642\u062f\u06cc\u0645\u06cc ..."
                    )
                    SupermarketApp.sync.saveLastSyncDate()
                    SupermarketApp.sync.start(
                        activity,
                        onFinish = TransferDataFunction(activity, dialog)
                    )
                }
            }
        }

    }
}
