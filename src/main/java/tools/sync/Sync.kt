/*
 * Moves data both ways between the local SQLite tables and a sync server over HTTP POST requests
 * sent through the app's Volley queue. A run begins in start, which checks the network, login and
 * premium status; then sendUnsentRows reads rows whose sent column is 0 on a background task and
 * posts them in batches, and each successful handleAddResponse marks those rows and loops back
 * until none are left. startReceive then posts the stored last-sync date and a part number, and
 * handleReceiveResponse writes each returned table through JsonSyncWriter, asking for more parts
 * while the server says there is more. The callbacks share the running flag, part, pendingCount,
 * sentCount and finishWork. Their success and error paths clear running and hand the outcome to
 * finishWork, while progress is shown in a dialog or in a status area of the hosting activity.
 */
package tools.sync

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError

import network.JsonPostRequest

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot

import java.io.File
import java.util.ArrayList

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

import tools.AppUtils
import tools.BackgroundTask2
import tools.Extensions
import tools.DB.DatabaseManager
import tools.DB.DbTableHelper
import tools.activity.ActivityCounter
import tools.activity.ActivityNavigationParent
import tools.activity.buy.PremiumManager
import tools.activity.login.SessionManager

/**
 * Holds the state of at most one run at a time; later start calls during a run only add their
 * callback to it.
 */
class Sync {
    /**
     * Number of the download part to request next; start and restart set it to 0,
     * handleReceiveResponse raises it while the server reports more data, and startReceive sends
     * it as "part".
     */
    var part: Int = 0
    private var activity: Activity? = null
    private var fullSync: Boolean = false
    /**
     * Receives the run's outcome; if start is called again while a run is going, the new callback
     * is chained after the old one, so both callers get the same single result.
     */
    var finishWork: ((Boolean) -> Unit)? = null
        private set
    /**
     * Set in start and again in startReceive, cleared on every ending or error path; while it is
     * true, start does not begin a second run.
     */
    var running: Boolean = false
    /**
     * Unsent rows counted at the first upload pass of a run; it is the denominator of the progress
     * percent.
     */
    private var pendingCount: Int = 0
    /**
     * Rows the server has answered for so far, added up in handleAddResponse.
     */
    private var sentCount: Int = 0
    private var progressDialog: Dialog? = null
    private var counterView: TextView? = null
    private var percentView: TextView? = null
    /**
     * Most rows per upload request: with 75 unsent rows the requests carry 30, 30 and 15 rows, and
     * then one more pass finds none and starts the download.
     */
    val batchSize: Int = 30
    /**
     * Default value for the per-user last-sync preference; a stored value equal to it means no
     * download has finished yet, and start then forces a full sync.
     */
    var lastSyncDate: String = "2022-01-01 00:00:00"
        private set

    init {
        Log.i("efswdfve234234qw3fg3efw", "Sync start")
    }

    /**
     * Sets the dialog's counter text on the UI thread; part2 is the table step (1 to 24 from
     * handleReceiveResponse) and 0 clears the text. Example: during part 2 at step 5, with N table
     * names, it reads "sending", a newline, then "2 / 5 / N".
     */
    fun updateCounter(part2: Int) {
        // With no activity there is no UI thread to post to, so nothing is shown.
        val act = activity ?: return
        act.runOnUiThread {
            val context = act
            val instance = this
            val tablesSize = DatabaseManager.getTableNames().size
            val newText: String
            if (part2 > 0) {
                var temp = context.getString(R.string.sending) + "\n" + part2 + " / " + tablesSize
                // Once later download parts are being fetched, the part number is put in front of
                // the step.
                if (instance.part > 0) {
                    temp = context.getString(R.string.sending) + "\n" + instance.part + " / " + part2 + " / " + tablesSize
                }
                newText = temp
            } else {
                newText = ""
            }
            instance.counterView?.let {
                it.text = newText
            }
        }
    }

    /**
     * Shared entry point of syncToServer, startSync, checkServer and sync; the order of checks
     * decides whether onFinish is called at once with false, stored for a new run, or chained onto
     * the running one.
     */
    fun start(act: Activity?, fullSync2: Boolean = false, onFinish: (Boolean) -> Unit) {
        // A null activity keeps the one from an earlier call, so progress keeps going to the same
        // screen.
        if (act != null) {
            activity = act
        }
        fullSync = fullSync2
        if (!AppUtils.isNetworkConnected) {
            // The caller hears false first; the no-internet message is only shown when an activity
            // is known.
            onFinish(false)
            val context: Context = activity ?: return
            AppUtils.run {
                showMessage(wrapRed(context.getString(R.string.no_internet_access)), wrapRed(context.getString(R.string.Error)), true)
            }
        } else if (!SessionManager.isLoggedIn || !PremiumManager.isPremiumServer) {
            // A user who is not logged in or not on the premium server gets false with no message.
            onFinish(false)
        } else if (!running) {
            finishWork = onFinish
            running = true
            part = 0
            // The key is the user name plus "LastSync", so each account keeps its own date.
            val lastSync = (SupermarketApp.getPreferences().getString(SessionManager.getUserName() + "LastSync", lastSyncDate).toString() + "")
            // Nothing received yet for this user, so show the full progress dialog
            if (lastSync == lastSyncDate) {
                fullSync = true
            }
            // fullSync only decides whether the blocking dialog appears; the upload and download
            // steps are the same either way.
            if (fullSync) {
                showProgress()
            }
            // Zeroed so that countPendingRows counts again on the first upload pass.
            pendingCount = 0
            sentCount = 0
            sendUnsentRows()
        } else {
            // A run is already going: the new onFinish is wrapped with the earlier one instead of
            // starting over.
            val previous = finishWork
            finishWork = { result ->
                previous?.invoke(result)
                onFinish(result)
            }
        }
    }

    // Uploads unsent rows in batches of batchSize; once nothing is left, starts receiving
    fun sendUnsentRows() {
        // Collects at most batchSize rows, possibly from several tables, for one request.
        val rowArrays = ArrayList<JSONObject>()
        rowArrays.clear()
        // Marks that a full batch was already posted, so the table and row loops stop and the
        // final check does not post again.
        val isArrayFull = Ref.BooleanRef()
        // The reading and the posting both run in the background task; the completion step is
        // empty because the reply is handled in handleAddResponse.
        BackgroundTask2(activity, {
            // Counts only when pendingCount is 0, so the percent denominator stays fixed across
            // the batches of one run.
            countPendingRows()
            showMessage()
            val imageDirectory: String = SupermarketApp.getImageDirectory()
            for (tableName in DatabaseManager.getTableNames()) {
                if (isArrayFull.element) {
                    break
                }
                // Rows whose sent column is 0 were written locally but not yet confirmed by the
                // server.
                val cursor = SupermarketApp.getDatabase().rawQuery("SELECT * FROM " + tableName + " WHERE " + Product.getSentColumn() + " = 0", null)
                val columnNames = cursor.columnNames
                while (cursor.moveToNext()) {
                    if (isArrayFull.element) {
                        cursor.close()
                        break
                    } else {
                        val row = JSONObject()
                        row.put("table", tableName)
                        val tableArr = columnNames
                        val tableSize = tableArr.size
                        for (i in 0 until tableSize) {
                            val col = tableArr[i]
                            // The id column and the excluded column are left out; every other
                            // value is sent as a string.
                            if (col != "id" && col != DbTableHelper.getExcludedColumn()) {
                                // Tabs, carriage returns and newlines become two-character
                                // escapes, so a value such as a, newline, b is sent as a,
                                // backslash, n, b.
                                var txt = Extensions.getStringColumn(cursor, col).replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n")
                                row.put(col, txt)
                            }
                        }
                        // An image goes only with rows not flagged as removed; its file name is
                        // the image folder, the table name, "_", the row's second column and
                        // ".jpg", so row 12 of table product looks for product_12.jpg.
                        if (Extensions.getIntColumn(cursor, Product.getRemovedColumn()) == 0) {
                            val key = columnNames[1]
                            val name = imageDirectory + tableName + "_" + Extensions.getLongColumn(cursor, key) + ".jpg"
                            val img = File(name)
                            if (img.exists()) {
                                val bitmap = BitmapFactory.decodeFile(img.absolutePath)
                                if (bitmap != null) {
                                    // The image is sent as JPEG at quality 80, Base64-encoded, in
                                    // the "img" field.
                                    row.put("img", "" + AppUtils.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG, 80))
                                }
                            }
                        }
                        rowArrays.add(row)
                        // When the 30th row is added the batch is posted and this pass ends; the
                        // reply starts the next pass.
                        if (rowArrays.size >= batchSize) {
                            sendRows(rowArrays)
                            isArrayFull.element = true
                            cursor.close()
                            break
                        }
                    }
                }
                cursor.close()
            }
            // No full batch was posted: an empty list means nothing is unsent and the download
            // begins, otherwise the partial batch is posted.
            if (!isArrayFull.element) {
                if (rowArrays.size == 0) {
                    startReceive()
                } else {
                    sendRows(rowArrays)
                }
            }
        }, {})
    }

    /**
     * With st null only the percent is updated; with text the status area shows it, and show also
     * fades it out; nothing happens on the report screen.
     */
    fun showMessage(st: String? = null, perLine: String? = null, show: Boolean = false) {
        try {
            val act: Activity = activity ?: return
            if (act is ActivityReportRoot) {
                return
            }
            val progress = Ref.IntRef()
            // Percent is sentCount / pendingCount * 100 capped at 100, so 45 of 75 gives 60; with
            // pendingCount 0 the float division gives NaN (0) or infinity (capped to 100).
            val backTemp = sentCount.toFloat().div(pendingCount.toFloat()).times(100)
            progress.element = (backTemp).toInt()
            if (progress.element > 100) {
                progress.element = 100
            }
            act.runOnUiThread {
                updatePercent(progress, st)
            }
            if (st != null) {
                // The status area exists only on navigation parent screens; counter screens are
                // left alone.
                if (activity is ActivityNavigationParent && activity !is ActivityCounter) {
                    var act = activity as ActivityNavigationParent
                    act.runOnUiThread {
                        showStatusMessage(act, st)
                    }
                }
                if (show && activity is ActivityNavigationParent && activity !is ActivityCounter) {
                    var act = activity as ActivityNavigationParent
                    val ani = AnimationUtils.loadAnimation(act, R.anim.fade_out)
                    // The fade waits 2000 ms, and fillAfter keeps the area faded once it ends.
                    ani.startOffset = 2000
                    ani.fillAfter = true
                    act.runOnUiThread {
                        startFadeAnimation(ani)
                    }
                }
            } else if (activity is ActivityNavigationParent && activity !is ActivityCounter) {
                var act = activity as ActivityNavigationParent
                act.runOnUiThread {
                    updateProgressBar(progress)
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Shows the percent with a small "%" rendered from HTML; an explicit st then replaces it.
     */
    private fun updatePercent(progress: Ref.IntRef, st: String?) {
        var context = activity as Context
        val temp = context.getString(R.string.transfering_data) + " " + progress.element + AppUtils.wrapSmall(" % ")
        val spanned = Html.fromHtml(temp)
        percentView?.text = spanned
        if (st != null) {
            percentView?.text = st
        }
    }

    /**
     * Makes the status layout visible and renders st as HTML, which carries the colour wrappers
     * added by callers.
     */
    private fun showStatusMessage(act: ActivityNavigationParent, st: String) {
        val lay = act.lytShowOtherAccounts ?: return
        lay.visibility = View.VISIBLE
        var stSpanned = Html.fromHtml(st)
        act.txtScynDesc.setText(stSpanned)
        act.txtScynDesc.invalidate()
    }

    /**
     * Only fades when the screen has the status layout.
     */
    private fun startFadeAnimation(ani: Animation) {
        var act = activity as ActivityNavigationParent
        val lay = act.lytShowOtherAccounts ?: return
        lay.startAnimation(ani)
    }

    /**
     * clearAnimation cancels an earlier fade so the area stays visible; with no pending rows it
     * shows "..." instead of a percent.
     */
    private fun updateProgressBar(progress: Ref.IntRef) {
        var act = activity as ActivityNavigationParent
        val lay = act.lytShowOtherAccounts
        if (lay != null) {
            lay.clearAnimation()
            if (pendingCount != 0) {
                lay.visibility = View.VISIBLE
                var st = act.getString(R.string.transfering_data) + " " + progress.element + AppUtils.wrapSmall(" % ")
                var stSpanned = Html.fromHtml(st)
                act.txtScynDesc.setCurrentText(stSpanned)
                act.txtScynDesc.invalidate()
            } else {
                val st = "..."
                act.txtScynDesc.setText(st)
            }
        }
    }

    /**
     * The layout is inflated on the calling thread and the dialog is built on the UI thread.
     */
    fun showProgress() {
        try {
            val act: Activity = activity ?: return
            val lay = act.layoutInflater.inflate(R.layout.sync_count_diaolog, null) as ViewGroup
            act.runOnUiThread {
                showProgressDialog(lay)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Builds a dialog that cannot be cancelled, with a transparent background and full width; it
     * keeps percentView and counterView for updatePercent and updateCounter.
     */
    private fun showProgressDialog(lay: ViewGroup) {
        val activityNonNull = activity!!
        progressDialog = Dialog(activityNonNull)
        progressDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog!!.setContentView(lay)
        progressDialog!!.setCancelable(false)
        progressDialog!!.setCanceledOnTouchOutside(false)
        progressDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        percentView = lay.findViewById<TextView>(R.id.txt_count)
        counterView = lay.findViewById<TextView>(R.id.txt_count_sent)
        percentView!!.text = activityNonNull.getString(R.string.initial_transfer_data)
        counterView?.text = activityNonNull.getString(R.string.sending)
        percentView!!.visibility = View.VISIBLE
        counterView?.visibility = View.VISIBLE
        progressDialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        progressDialog!!.window!!.setGravity(Gravity.CENTER)
        AppUtils.applyFontsToViews(lay)
        // Showing a dialog for a finishing activity is skipped.
        if (!activityNonNull.isFinishing) {
            progressDialog!!.show()
        }
    }

    /**
     * Error codes end the run in checkResult; otherwise the tables are written in a fixed order in
     * the background, with updateCounter after each of the 24 steps, and the completion step
     * either asks for the next part or ends the run.
     */
    private fun handleReceiveResponse(response: String) {
        if (!checkResult(response)) {
            running = false
            return
        }
        val obj = AppUtils.parseJsonObject(response)
        val userName = AppUtils.getStringFromJson(obj, "username")
        val currentDate = AppUtils.getStringFromJson(obj, "current_date")
        // 1 means the server holds more data and another part must be requested.
        val mayBeMoreData = AppUtils.getIntFromJson(obj, "may_be_more_data") == 1

        BackgroundTask2(activity, Runnable2@{
            // Data sent for another account is ignored
            if (SessionManager.getUserName() != userName) {
                return@Runnable2
            }
            // The steps run one after another in this order, and each reads its own key from the
            // same response object.
            val writer = JsonSyncWriter
            writer.syncPerson(Extensions.getJsonArray(obj, "person"))
            updateCounter(1)
            writer.syncProduct(Extensions.getJsonArray(obj, "product"))
            updateCounter(2)
            writer.syncBuySell(Extensions.getJsonArray(obj, "buy_sell"))
            updateCounter(3)
            writer.syncInOut(Extensions.getJsonArray(obj, "in_out"))
            updateCounter(4)
            writer.syncPayRecive(Extensions.getJsonArray(obj, "pay_recive"))
            updateCounter(5)
            writer.syncBackBuySell(Extensions.getJsonArray(obj, "back_buy_sell"))
            updateCounter(6)
            writer.syncCheque(Extensions.getJsonArray(obj, "cheque"))
            updateCounter(7)
            writer.syncCost(Extensions.getJsonArray(obj, "cost"))
            updateCounter(8)
            writer.syncFundAcc(Extensions.getJsonArray(obj, "fund_acc"))
            updateCounter(9)
            writer.syncDeposit(Extensions.getJsonArray(obj, "deposit"))
            updateCounter(10)
            writer.syncWithdrawal(Extensions.getJsonArray(obj, "withdrawal"))
            updateCounter(11)
            writer.syncSku(Extensions.getJsonArray(obj, "sku"))
            updateCounter(12)
            writer.syncSkuValue(Extensions.getJsonArray(obj, "sku_value"))
            updateCounter(13)
            writer.syncSkuAttribute(Extensions.getJsonArray(obj, "sku_attribute"))
            updateCounter(14)
            writer.syncService(Extensions.getJsonArray(obj, "service"))
            updateCounter(15)
            writer.syncInvoiceCost(Extensions.getJsonArray(obj, "invoice_cost"))
            updateCounter(16)
            writer.syncStore(Extensions.getJsonArray(obj, "store"))
            updateCounter(17)
            writer.syncCostGroup(Extensions.getJsonArray(obj, "cost_group"))
            updateCounter(18)
            writer.syncProductCategory(Extensions.getJsonArray(obj, "product_category"))
            updateCounter(19)
            writer.syncPreInvoice(Extensions.getJsonArray(obj, "pre_invoice"))
            updateCounter(20)
            writer.syncSetting(Extensions.getJsonArray(obj, "setting"))
            updateCounter(21)
            writer.syncOrder(Extensions.getJsonArray(obj, "orderr"))
            updateCounter(22)
            writer.syncYear(Extensions.getJsonArray(obj, "year"))
            updateCounter(23)
            writer.syncCatalog(Extensions.getJsonArray(obj, "catalog"))
            updateCounter(24)
            // The date is saved only after the last part, so a download cut off between parts
            // begins again from the old date.
            if (!mayBeMoreData) {
                SupermarketApp.getPreferences().edit().putString(SessionManager.getUserName() + "LastSync", currentDate).apply()
                val lastSync = SupermarketApp.getPreferences().getString(SessionManager.getUserName() + "LastSync", lastSyncDate).toString() + ""
                // The stored value is read back and compared with the default to choose which
                // DbTableHelper hook runs.
                if (lastSync == lastSyncDate) {
                    DbTableHelper.onSyncDateUnchanged()
                } else {
                    DbTableHelper.onSyncDateSaved()
                }
            }
        }, Runnable3@{
            // The server sends the data in parts; ask for the next one
            if (mayBeMoreData) {
                // The counter is cleared and part goes up by one before the next request, so the
                // server gets the next part number.
                updateCounter(0)
                part++
                startReceive()
                return@Runnable3
            }
            running = false
            // The outcome is what JsonSyncWriter.hasAnyKey reports for the last part's object;
            // then the dialog closes and a gold message confirms the transfer.
            finishWork?.invoke(JsonSyncWriter.hasAnyKey(obj))
            dismissDialog()
            AppUtils.run {
                showMessage(wrapGold(SupermarketApp.getContext().getString(R.string.data_transferred)), wrapGold(SupermarketApp.getContext().getString(R.string.Message)), true)
            }
        })
    }

    /**
     * Ends the download with false, shows the Volley error when an activity is known, and closes
     * the dialog.
     */
    private fun onReceiveError(error: VolleyError) {
        running = false
        finishWork?.invoke(false)
        val act = activity
        if (act != null) {
            AppUtils.showVolleyError(act, error)
        }
        dismissDialog()
    }

    /**
     * The reply is a JSON array of objects with table, local_id and result; result 1 marks the row
     * sent, 0 leaves it unsent so it is sent again on a later run, and the row is matched on the
     * column named table plus "_id".
     */
    private fun handleAddResponse(response: String) {
        if (!checkResult(response)) {
            running = false
            return
        }
        val allResult = AppUtils.parseJsonArray(response)
        // Every answered row counts toward the percent, whether it succeeded or not.
        sentCount += allResult.length()
        var failedCount = 0
        val tableNames = DatabaseManager.getTableNames()
        for (i in 0 until allResult.length()) {
            val obj = allResult.getJSONObject(i)
            val tableName = Extensions.getJsonString(obj, "table")
            val localId = Extensions.getJsonLong(obj, "local_id")
            val result = Extensions.getJsonInt(obj, "result")
            // Only table names known to DatabaseManager are put into the SQL string.
            if (tableName in tableNames) {
                when (result) {
                    0 -> SupermarketApp.getDatabase().execSQL("UPDATE $tableName SET ${Person.getSentColumn()} = 0 WHERE ${tableName}_id = ?", arrayOf<Any>(localId))
                    1 -> SupermarketApp.getDatabase().execSQL("UPDATE $tableName SET ${Person.getSentColumn()} = 1 WHERE ${tableName}_id = ?", arrayOf<Any>(localId))
                }
            }
            if (result == 0) failedCount++
        }

        // Any failed row or an empty reply ends the run with false and a connection error;
        // otherwise the next upload pass starts.
        if (failedCount > 0 || allResult.length() == 0) {
            running = false
            finishWork?.invoke(false)
            AppUtils.run {
                showMessage(
                    wrapRed(activity!!.getString(R.string.connection_error)),
                    wrapRed(activity!!.getString(R.string.Error)),
                    true
                )
            }
            dismissDialog()
        } else {
            sendUnsentRows()
        }
    }

    /**
     * A failed upload request ends the run with false and closes the dialog.
     */
    private fun onAddError(error: VolleyError?) {
        running = false
        finishWork?.invoke(false)
        dismissDialog()
    }


    /**
     * Reads "result" from the reply; user_not_found, error_shop_code and error_token each end the
     * run with false and show the other-device message, and any other value lets the caller go on.
     */
    fun checkResult(response: String): Boolean {
        val json = AppUtils.parseJsonObject(response)
        when (Extensions.getJsonString(json, "result")) {
            "user_not_found" -> {
                running = false
                finishWork?.invoke(false)
                AppUtils.run {
                    showMessage(wrapRed(activity!!.getString(R.string.logged_with_other_device)), wrapRed(activity!!.getString(R.string.Error)), true)
                }
                dismissDialog()
                return false
            }
            "error_shop_code" -> {
                running = false
                finishWork?.invoke(false)
                AppUtils.run {
                    showMessage(wrapRed(activity!!.getString(R.string.logged_with_other_device)), wrapRed(activity!!.getString(R.string.Error)), true)
                }
                dismissDialog()
                return false
            }
            "error_token" -> {
                running = false
                finishWork?.invoke(false)
                AppUtils.run {
                    showMessage(wrapRed(activity!!.getString(R.string.logged_with_other_device)), wrapRed(activity!!.getString(R.string.Error)), true)
                }
                dismissDialog()
                return false
            }
            else -> return true
        }
    }


    /**
     * Errors thrown by dismiss are ignored.
     */
    fun dismissDialog() {
        progressDialog?.let {
            try {
                it.dismiss()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Adds up the unsent rows of all tables, but only when pendingCount is 0.
     */
    fun countPendingRows() {
        if (pendingCount == 0) {
            DatabaseManager.getTableNames().forEach { table ->
                val cursor = SupermarketApp.getDatabase().rawQuery("SELECT remove FROM  $table WHERE ${Product.getSentColumn()} = 0", null)
                pendingCount += cursor.count
                cursor.close()
            }
        }
    }

    /**
     * Counts are zeroed so the upload percent does not carry into the download; running is set
     * again because the call can also come from an upload pass.
     */
    fun startReceive() {
        Log.i("efswdfve234234qw3fg3efw", "start recive")
        pendingCount = 0
        sentCount = 0
        showMessage(SupermarketApp.getContext().getString(R.string.check_for_update), SupermarketApp.getContext().getString(R.string.application_message), false)
        running = true

        val url = "https://www.sync-server.example/app/supermarket/add_to_device.php"
        // Read when the request is built and captured by getParams, so all parts of one download
        // send the same date.
        val lastSync =
            SupermarketApp.getPreferences().getString(SessionManager.getUserName() + "LastSync", lastSyncDate)
                .toString() + ""

        val listener = Response.Listener<String> { handleReceiveResponse(it) }
        val errorListener = Response.ErrorListener { error -> onReceiveError(error) }
        val request = object : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {
            override fun getParams(): MutableMap<String, String> {
                val postParam = AppUtils.buildRequestParams()
                postParam["action"] = "add_date_to_device"
                postParam["lastSyncDate"] = lastSync
                postParam["username"] = SessionManager.getUserName()
                postParam["password"] = SessionManager.getPassword()
                postParam["part"] = "" + part
                return postParam
            }
        }

        // 180000 ms timeout, no retries, backoff multiplier 1.
        request.setRetryPolicy(DefaultRetryPolicy(180000, 0, 1f))
        SupermarketApp.addRequest(request, "")
    }

    /**
     * Stores the default date, so the next start is a full download with the dialog.
     */
    fun saveLastSyncDate() {
        SupermarketApp.getPreferences().edit().putString(SessionManager.getUserName() + "LastSync", lastSyncDate).apply()
    }

    // True while an upload or download runs (account switch, log-in and sign-up wait for it)
    fun isRunning(): Boolean = running

    /**
     * Same value as running and isRunning.
     */
    fun isSynchronizing(): Boolean = running

    val isEnabled: Boolean
        get() = running

    // Upload of the rows a DB write marked unsent, then the download (DB writes, list refresh)
    fun syncToServer(act: Activity?, fullSync2: Boolean, onFinish: (Boolean) -> Unit) = start(act, fullSync2, onFinish)

    /**
     * Starts a non-full run; the default onFinish ignores the outcome.
     */
    fun startSync(act: Activity? = null, onFinish: (Boolean) -> Unit = {}) = start(act, false, onFinish)

    // Brings the server's changes down before a sale is saved; onFinish runs when it is done
    fun checkServer(act: Activity?, fullSync2: Boolean, onFinish: (Boolean) -> Unit) = start(act, fullSync2, onFinish)

    // Sends what is left unsent (before the account logs out)
    fun sync() = start(activity, false) {}

    // Another account was logged in: the next start begins a new run for it
    fun restart() {
        // Clears the run state and drops any waiting callbacks, so they never receive a result for
        // the old account.
        running = false
        part = 0
        pendingCount = 0
        sentCount = 0
        finishWork = null
        dismissDialog()
    }

    // The local database was deleted: everything is downloaded again on the next start
    fun reset() {
        // Also writes the default date, so everything is downloaded again.
        restart()
        saveLastSyncDate()
    }

    // A new, empty database folder for this user: it must receive the whole store
    fun onDatabaseCreated() = saveLastSyncDate()

    /**
     * Posts one batch as a JSON array string in "data", with the shop code and credentials; the
     * list is turned into JSON when the request builds its parameters.
     */
    fun sendRows(rowArrays: ArrayList<JSONObject>) {
        val url = "https://www.sync-server.example/app/supermarket/add_to_server.php"

        val listener = Response.Listener<String> { handleAddResponse(it) }
        val errorListener = Response.ErrorListener { error -> onAddError(error) }
        val request = object : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {
            override fun getParams(): MutableMap<String, String> {
                val postParam = AppUtils.buildRequestParams()
                postParam["action"] = "add_date_to_server"
                postParam["shop_code"] = SessionManager.getShopCode()
                postParam["username"] = SessionManager.getUserName()
                postParam["password"] = SessionManager.getPassword()
                val dataJson: String = JSONArray(rowArrays).toString()

                postParam["data"] = dataJson
                return postParam
            }
        }

        // 60000 ms timeout, one retry, backoff multiplier 1.
        request.setRetryPolicy(DefaultRetryPolicy(60000, 1, 1f))
        SupermarketApp.addRequest(request,"")
    }
}
