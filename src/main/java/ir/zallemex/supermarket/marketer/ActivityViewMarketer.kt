/*
 * Shows one marketer's account details and permission settings in read-only form, and offers
 * shortcuts to related screens. onCreate builds a scrolling stack of collapsible sections that
 * hold form fields and disabled selectors. onResume and swipe-to-refresh both call loadMarketer,
 * which POSTs a "readMarketer" request for the id taken from the launching intent. On success,
 * bindMarketerResponse fills the fields, keeps the returned password aside in savedPassword,
 * parses the nested permissions JSON and pushes one value into each selector through
 * applyPermissions, then wires the bottom bar's right text to the companion's bottom sheet. Every
 * view must exist before a response arrives, because each binding step writes to lateinit fields
 * created in onCreate.
 */
package ir.zallemex.supermarket.marketer

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError

import network.JsonPostRequest

import org.json.JSONObject

import ir.zallemex.supermarket.ActivityLastChanges
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import tools.AppUtils
import tools.Extensions
import tools.activity.ActivityRoot
import tools.activity.login.SessionManager
import tools.custom_views.ButtonBarView
import tools.custom_views.CollapsibleLayout
import tools.custom_views.FormFieldView
import tools.custom_views.my_selector.MySelector
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive

import v0.SheetDialog

/**
 * Uses self, swipeRefresh, bottomView, setToolbarTitle and showErrorAndFinish without declaring
 * them, so they come from ActivityRoot. The screen has two entry points for data: onResume and the
 * swipe refresh both end in loadMarketer.
 */
class ActivityViewMarketer : ActivityRoot() {
    /**
     * Holds the real password from the last successful load. The password field itself shows stars
     * until togglePasswordVisibility swaps this value in. It stays empty until the first response
     * is bound.
     */
    private var savedPassword: String = ""
    /**
     * Read from the "marketer_id" intent extra in onCreate, and 0 when that extra is absent. It is
     * sent with every read request and forwarded to the edit screen. The setter is private, so
     * only this class can change it.
     */
    var marketerId: Long = 0
        private set
    /**
     * The single endpoint that loadMarketer posts to. The operation is named in the "action" form
     * parameter rather than in the path.
     */
    private val url = "https://www.supermarket-server.example/app/supermarket/actions.php"
    /**
     * Assigned by loadMarketer and dismissed by both the success and the error callback. It is
     * null until the first load starts.
     */
    private var loadingDialog: Dialog? = null
    // region Fields
    lateinit var edtUserName: FormFieldView
    /**
     * Account fields. They are created inside the account-info section in onCreate and filled by
     * bindMarketerResponse on every load.
     */
    lateinit var edtName: FormFieldView
    lateinit var edtPhone: FormFieldView
    lateinit var edtPass: FormFieldView
    lateinit var edtInfo: FormFieldView
    /**
     * Root container from activity_scroll. Each collapsible section is appended to it in the order
     * onCreate creates them, which fixes their order on screen: account, admin, add, view, edit.
     */
    lateinit var lytAll: LinearLayout

    // Admin selector
    lateinit var admin: MySelector

    // Add permission selectors
    lateinit var addPerson: MySelector
    /**
     * Add-permission selectors. Each gets two items from setupAllOrNoneSelector and one value per
     * load from applyPermissions.
     */
    lateinit var addSell: MySelector
    lateinit var addBuy: MySelector
    lateinit var addPay: MySelector
    lateinit var addRecive: MySelector
    lateinit var addProduct: MySelector
    lateinit var addInput: MySelector
    lateinit var addOutput: MySelector
    lateinit var addStore: MySelector
    lateinit var addService: MySelector
    lateinit var addFund: MySelector
    lateinit var addAcc: MySelector
    lateinit var addDeposit: MySelector
    lateinit var addWithdrawal: MySelector
    lateinit var addCheque: MySelector
    lateinit var addCost: MySelector
    lateinit var addBackBuy: MySelector
    lateinit var addBackSell: MySelector
    lateinit var addOrder: MySelector

    // View permission selectors
    lateinit var viewPerson: MySelector
    /**
     * View-permission selectors. All except viewReportPart get three items from setupViewSelector;
     * viewReportPart gets two from setupAllOrNoneReportSelector.
     */
    lateinit var viewSell: MySelector
    lateinit var viewBuy: MySelector
    lateinit var viewPay: MySelector
    lateinit var viewRecive: MySelector
    lateinit var viewProduct: MySelector
    lateinit var viewBuyPrice: MySelector
    lateinit var viewInventory: MySelector
    lateinit var viewInput: MySelector
    lateinit var viewOutput: MySelector
    lateinit var viewStore: MySelector
    lateinit var viewService: MySelector
    lateinit var viewFund: MySelector
    lateinit var viewAcc: MySelector
    lateinit var viewDeposit: MySelector
    lateinit var viewWithdrawal: MySelector
    lateinit var viewCheque: MySelector
    lateinit var viewCost: MySelector
    lateinit var viewBackBuy: MySelector
    lateinit var viewBackSell: MySelector
    lateinit var viewOrder: MySelector
    lateinit var viewReportPart: MySelector

    // Edit permission selectors
    lateinit var editPerson: MySelector
    /**
     * Edit-permission selectors. Each is given three items by setupEditSelector and one value per
     * load by applyPermissions.
     */
    lateinit var editSell: MySelector
    lateinit var editBuy: MySelector
    lateinit var editPay: MySelector
    lateinit var editRecive: MySelector
    lateinit var editProduct: MySelector
    lateinit var editInput: MySelector
    lateinit var editOutput: MySelector
    lateinit var editStore: MySelector
    lateinit var editService: MySelector
    lateinit var editFund: MySelector
    lateinit var editAcc: MySelector
    lateinit var editDeposit: MySelector
    lateinit var editWithdrawal: MySelector
    lateinit var editCheque: MySelector
    lateinit var editCost: MySelector
    lateinit var editBackBuy: MySelector
    lateinit var editBackSell: MySelector
    lateinit var editOrder: MySelector

    // Collapsible containers
    lateinit var addPermissionExpand: CollapsibleLayout
    /**
     * The three permission sections, which the admin selector's item callbacks show or hide
     * together.
     */
    lateinit var editPermissionExpand: CollapsibleLayout
    lateinit var viewPermissionExpand: CollapsibleLayout

    // endregion
    companion object {

        //===========================================================================================
        fun showBottomSheetForMarketer(activity: Activity, id: Long, username: String, name: String) {
            // 1. Setup Dialog
            val dialog = SheetDialog(activity)
            // The companion method lets any activity open this sheet with just an id, a username
            // and a name. The layout is inflated without a parent, and AppUtils.showBottomSheet
            // attaches it to the dialog at the end.
            val sheetView = activity.layoutInflater.inflate(R.layout.sheet_list, null)

            // 2. Title and option rows
            sheetView.findViewById<TextView>(R.id.txtTitle).setText(activity.getString(R.string.reports))
            // Rows are appended to this container in call order, so the order of the four
            // addRowView calls below is the order they appear in the sheet.
            val lytRows = sheetView.findViewById<LinearLayout>(R.id.lytAll)
            // The report row is the only one that passes all three identifiers: username, name and
            // marketer_id.
            AppUtils.addRowView(activity, lytRows, activity.getString(R.string.reportOfMarpers), activity.getString(R.string.vazife_bedan)) {
                activity.startActivity(Intent(activity, ActivityReport::class.java)
                        .putExtra("username", username)
                        .putExtra("name", name)
                        .putExtra("marketer_id", id))
            }
            // The last-changes screen receives only the username, not the id.
            AppUtils.addRowView(activity, lytRows, activity.getString(R.string.lastChnages), activity.getString(R.string.vazife_bedan)) {
                activity.startActivity(Intent(activity, ActivityLastChanges::class.java)
                        .putExtra("username", username))
            }
            // The pay/receive form gets the id together with the name, and uses the vazife_ba
            // subtitle where the other rows use vazife_bedan.
            AppUtils.addRowView(activity, lytRows, activity.getString(R.string.addOrEditPayeOrRecive), activity.getString(R.string.vazife_ba)) {
                activity.startActivity(Intent(activity, ActivityAddOrEditPayRecive::class.java)
                        .putExtra("marketer_id", id)
                        .putExtra("name", name))
            }

            // The payments list for this marketer is keyed by marketer_id, with the name passed
            // alongside.
            AppUtils.addRowView(activity, lytRows, activity.getString(R.string.payes), activity.getString(R.string.vazife_bedan)) {
                activity.startActivity(Intent(activity, ActivityMarketerPayes::class.java)
                        .putExtra("marketer_id", id)
                        .putExtra("name", name))
            }

            // 3. Show the Sheet
            AppUtils.showBottomSheet(activity, dialog, sheetView)
        }
    }

    //=======================================================================================================

    private fun togglePasswordVisibility(view: View) {
        // Toggles by comparing the visible text, not by keeping a flag. If the field already shows
        // savedPassword it is masked; otherwise the password is revealed. Example: after a load
        // the field holds "*****" and savedPassword is "abc1", so the first tap shows "abc1", and
        // the second tap sees a match and writes "*********".
        if (edtPass.getString() == savedPassword) {
            // Nine stars here versus five set at load time. Both differ from the stored password
            // text, so the next tap reveals it again.
            edtPass.setTextContent("*********")
        } else {
            // Before any load completes, savedPassword is empty, so a tap writes an empty string
            // into the field; the next tap then matches and masks it.
            edtPass.setTextContent(savedPassword)
        }
    }

    //=======================================================================================================

    private fun setupAllOrNoneSelector(selector: MySelector) {
        // Two items, "active" then "inactive". Item positions follow the order of the addItem
        // calls.
        selector.addItem(getString(R.string.active))
        selector.addItem(getString(R.string.inactive))
        selector.setSelectionLast(false)
        // Disabling right after setup keeps every permission selector display-only here. The
        // bottom card offers ActivityAddOrEditMarketer for changes.
        selector.setEnaible(false)
    }

    //=======================================================================================================

    private fun setupAllOrNoneReportSelector(selector: MySelector) {
        // Same two items and disabled state as setupAllOrNoneSelector. Only viewReportPart is
        // passed here.
        selector.addItem(getString(R.string.active))
        selector.addItem(getString(R.string.inactive))
        selector.setSelectionLast(false)
        selector.setEnaible(false)
    }

    //=======================================================================================================

    private fun setupViewSelector(selector: MySelector) {
        // Three items in the order hameh, khod, nadarad. It serves every view selector except
        // viewReportPart.
        selector.addItem(getString(R.string.hameh))
        selector.addItem(getString(R.string.khod))
        selector.addItem(getString(R.string.nadarad))
        selector.setSelectionLast(false)
        selector.setEnaible(false)
    }

    //=======================================================================================================

    private fun setupEditSelector(selector: MySelector) {
        // Identical item list and disabled state to setupViewSelector. It is applied to each edit
        // selector.
        selector.addItem(getString(R.string.hameh))
        selector.addItem(getString(R.string.khod))
        selector.addItem(getString(R.string.nadarad))
        selector.setSelectionLast(false)
        selector.setEnaible(false)
    }

    //=======================================================================================================

    private fun reloadOnRefresh() {
        // Pull-to-refresh runs the same full reload as onResume, including the network check that
        // can finish the activity.
        loadMarketer()
    }

    //=======================================================================================================

    private fun openAddOrEditMarketer(view: View) {
        // Passes marketerId from the intent, not the id returned in the server response.
        startActivity(Intent(self, ActivityAddOrEditMarketer::class.java)
                .putExtra("marketer_id", marketerId))
    }

    //=======================================================================================================

    private fun bindMarketerResponse(response: String) {
        // Releases the loading dialog and the refresh spinner first, so both are cleared even if
        // the parsing below throws.
        AppUtils.dismissSafely(loadingDialog)
        swipeRefresh.isRefreshing = false
        // The listener hands over the raw response text, which AppUtils.parseJsonObject turns into
        // the outer object.
        val json = AppUtils.parseJsonObject(response)
        // This id comes from the response body rather than the marketerId field. It is captured by
        // the click listener below and reaches the options sheet.
        val marketerIdValue = Extensions.getJsonLong(json, "marketer_id")
        edtUserName.setTextContent(Extensions.getJsonString(json, "marketer_username"))
        edtName.setTextContent(Extensions.getJsonString(json, "marketer_name"))
        edtPhone.setTextContent(Extensions.getJsonString(json, "marketer_phone"))
        // After every load the field shows exactly five stars, whatever the password length. The
        // real value goes to savedPassword on the line after the username is locked.
        edtPass.setTextContent("*****")
        edtInfo.setTextContent(Extensions.getJsonString(json, "info"))
        // The username is shown but cannot be edited on this screen.
        edtUserName.isEnabled = false
        savedPassword = Extensions.getJsonString(json, "pass")
        // "permitions" holds a JSON object encoded as a string inside the outer object, so it is
        // read as a string and parsed a second time.
        val permitionsJSONObject = AppUtils.parseJsonObject(Extensions.getJsonString(json, "permitions"))
        applyPermissions(permitionsJSONObject)
        // The listener is replaced on each load, so the sheet always uses the id, username and
        // name from the latest response.
        bottomView.txtRight.setOnClickListener { v -> showMarketerOptions(marketerIdValue, json, v) }
    }

    //=======================================================================================================

    private fun showMarketerOptions(
        id: Long,
        json: JSONObject,
        view: View
    ) {
        // Reads the username and name back out of the response JSON captured when the listener was
        // set, and passes this activity as the host.
        showBottomSheetForMarketer(
            self,
            id,
            Extensions.getJsonString(
                json,
                "marketer_username"
            ),
            Extensions.getJsonString(
                json,
                "marketer_name"
            )
        )
    }

    //=======================================================================================================

    private fun onMarketerLoadError(error: VolleyError) {
        // The error path mirrors the success cleanup: it stops the refresh and dismisses the
        // dialog before showing the Volley error. The fields keep whatever values they held
        // before.
        swipeRefresh.isRefreshing = false
        AppUtils.dismissSafely(loadingDialog)
        AppUtils.showVolleyError(this, error)
    }

    //=======================================================================================================

    fun applyPermissions(permitionsJSONObject: JSONObject) {
        // All permission setters in one shot
        admin.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.admin), false)
        // Set values of all ADD selectors
        addPerson.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addPerson), false)
        // Each add selector receives the int stored under its own MarketerPermissions key, always
        // with false as the second argument. The selector order here has no effect on display.
        addSell.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addSell), false)
        addBuy.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addBuy), false)
        addPay.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addPay), false)
        addRecive.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addRecive), false)
        addProduct.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addProduct), false)
        addInput.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addInput), false)
        addOutput.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addOutput), false)
        addStore.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addStore), false)
        addService.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addService), false)
        addFund.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addFund), false)
        addAcc.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addAcc), false)
        addDeposit.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addDeposit), false)
        addWithdrawal.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addWithdrawal), false)
        addCheque.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addCheque), false)
        addCost.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addCost), false)
        addBackBuy.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addBackBuy), false)
        addBackSell.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addBackSell), false)
        addOrder.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.addOrder), false)
        // Set values of all VIEW selectors
        viewPerson.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewPerson), false)
        // The view group follows the same pattern; viewReportPart reads its own key even though
        // its selector was given only two items.
        viewSell.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewSell), false)
        viewBuy.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewBuy), false)
        viewPay.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewPay), false)
        viewRecive.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewRecive), false)
        viewProduct.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewProduct), false)
        viewBuyPrice.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewBuyPrice), false)
        viewInventory.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewInventory), false)
        viewInput.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewInput), false)
        viewOutput.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewOutput), false)
        viewStore.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewStore), false)
        viewService.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewService), false)
        viewFund.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewFund), false)
        viewAcc.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewAcc), false)
        viewDeposit.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewDeposit), false)
        viewWithdrawal.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewWithdrawal), false)
        viewCheque.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewCheque), false)
        viewCost.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewCost), false)
        viewBackBuy.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewBackBuy), false)
        viewBackSell.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewBackSell), false)
        viewOrder.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewOrder), false)
        viewReportPart.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.viewReportPart), false)
        // Set values of all EDIT selectors
        editPerson.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editPerson), false)
        // Edit selectors read their matching edit keys from the same permissions object.
        editSell.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editSell), false)
        editBuy.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editBuy), false)
        editPay.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editPay), false)
        editRecive.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editRecive), false)
        editProduct.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editProduct), false)
        editInput.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editInput), false)
        editOutput.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editOutput), false)
        editStore.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editStore), false)
        editService.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editService), false)
        editFund.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editFund), false)
        editAcc.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editAcc), false)
        editDeposit.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editDeposit), false)
        editWithdrawal.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editWithdrawal), false)
        editCheque.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editCheque), false)
        editCost.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editCost), false)
        editBackBuy.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editBackBuy), false)
        editBackSell.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editBackSell), false)
        editOrder.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.editOrder), false)
        // Set value of admin selector
        admin.setPermissionValue(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.admin), false)
    }

    //=======================================================================================================

    fun loadMarketer() {
        // With no network, a message is shown and the activity finishes before any dialog or
        // request is created, so loadingDialog keeps its previous value.
        if (!AppUtils.isNetworkConnected) {
            AppUtils.showMessage(this, getString(R.string.noNetwork))
            finish()
            return
        }
        // Kept in a field so that whichever callback runs can dismiss it.
        loadingDialog = AppUtils.showLoadingDialog(this)

        // An anonymous subclass of JsonPostRequest exists only to override getParams with this
        // screen's form fields. Success goes to bindMarketerResponse and failure to
        // onMarketerLoadError.
        val selectRequest: JsonPostRequest = object : JsonPostRequest(
            Request.Method.POST, url,
            Response.Listener { response -> bindMarketerResponse(response) },
            Response.ErrorListener { error -> onMarketerLoadError(error) }) {
            override fun getParams(): MutableMap<String, String> {
                // Starts from AppUtils.buildRequestParams and adds the action, the target id and
                // the session credentials on top.
                val params = AppUtils.buildRequestParams()
                params["action"] = "readMarketer";
                // For example, a marketerId of 42 is sent as "42", and "0" is sent when the intent
                // carried no id.
                params.put("marketer_id", marketerId.toString() + "");
                // The logged-in session's username and password are sent with every read,
                // converted to strings by concatenation.
                params["userName"] = SessionManager.getUserName() + ""
                params["password"] = SessionManager.getPassword() + ""
                return params
            }
        }
        // Volley settings: a first timeout of 35000 ms, 1 retry and a backoff multiplier of 1.0.
        // The retry waits up to 70000 ms (35000 + 35000 × 1.0), so about 105 seconds can pass
        // before the error listener runs.
        selectRequest.setRetryPolicy(
            DefaultRetryPolicy(
                35000,
                1,
                1.0f
            )
        )
        // Queued through the app-wide request queue with an empty tag.
        SupermarketApp.addToRequestQueue(selectRequest, "")
    }

    //=======================================================================================================
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_scroll)
        // Read before any view is built; it defaults to 0 when the extra is missing.
        marketerId = intent.getLongExtra("marketer_id", 0)
        lytAll = findViewById(R.id.lytAll)
        setToolbarTitle(getString(R.string.marketer))
        // MarketerPermissions.isAdmin() gates this screen; when it returns false,
        // showErrorAndFinish is called.
        if (!MarketerPermissions.isAdmin()) {
            showErrorAndFinish()
        }

        // ── Account Info Section ─────────────────────────────────────────────────────
        val ah = CollapsibleLayout(
            self,
            lytAll,
            title = getString(R.string.accountInfo),
            isRootView = true
        )
        // Field creation order sets the on-screen order: name, phone, info, username, password.
        edtName =
            FormFieldView(self, ah.lytBody, hintText = getString(R.string.personsName))
        edtPhone = FormFieldView(self, ah.lytBody, hintText = getString(R.string.phone))
        edtInfo = FormFieldView(self, ah.lytBody, singleLine = false, hintText = getString(R.string.info))
        edtUserName = FormFieldView(self, ah.lytBody, hintText = getString(R.string.userName))
        // Starts with five stars, matching what bindMarketerResponse writes after each load.
        edtPass = FormFieldView(self, ah.lytBody, hintText = getString(R.string.password), text = "*****")
        // Only the username and password inputs carry the "en" tag; the other fields are left
        // untagged.
        edtUserName.input.tag = "en"
        edtPass.input.tag = "en"
        // Attaches a button to the password field whose click runs togglePasswordVisibility.
        ButtonBarView.setupButton(edtPass, 2131952767) { v -> togglePasswordVisibility(v) }
        // ── Admin Section ────────────────────────────────────────────────────────────
        val adminHeader = CollapsibleLayout(
            self,
            lytAll,
            title = getString(R.string.admin),
            isRootView = true
        )
        // The admin selector's items carry callbacks. Choosing active shows the three permission
        // sections, and inactive sets them to GONE so they take no space in lytAll.
        admin = MySelector(self, adminHeader.lytBody, labelText = getString(R.string.adminPermission),
                                        isAddItemVisible = true)
        // These lambdas read addPermissionExpand, editPermissionExpand and viewPermissionExpand,
        // which are assigned further down in onCreate. They rely on running only after those lines
        // have executed.
        admin.addItem(getString(R.string.active)) {
            addPermissionExpand.visibility = View.VISIBLE
            editPermissionExpand.visibility = View.VISIBLE
            viewPermissionExpand.visibility = View.VISIBLE
        }
        admin.addItem(getString(R.string.inactive)) {
            addPermissionExpand.visibility = View.GONE
            editPermissionExpand.visibility = View.GONE
            viewPermissionExpand.visibility = View.GONE
        }
        // Disabled like every other selector, so its callbacks are not reachable by tapping on
        // this screen.
        admin.setEnaible(false)
        // ── Add Permissions Section ──────────────────────────────────────────────────
        addPermissionExpand = CollapsibleLayout(
            self,
            lytAll,
            title = getString(R.string.addPermissions),
            isRootView = true
        )
        // Creation order fixes display order within the section. For example, receive appears
        // before pay, which differs from the order in which the fields are declared.
        addPerson = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addPerson), isAddItemVisible = true)
        addSell = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addSell), isAddItemVisible = true)
        addBuy = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addBuy), isAddItemVisible = true)
        addRecive = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addReceive), isAddItemVisible = true)
        addPay = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addP), isAddItemVisible = true)
        addCheque = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addCheque), isAddItemVisible = true)
        addProduct = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addProduct), isAddItemVisible = true)
        addInput = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addInput), isAddItemVisible = true)
        addOutput = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addOutput), isAddItemVisible = true)
        addStore = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addStore), isAddItemVisible = true)
        addService = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addService), isAddItemVisible = true)
        addFund = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addFund), isAddItemVisible = true)
        addAcc = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addAcc), isAddItemVisible = true)
        addDeposit = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addDeposit), isAddItemVisible = true)
        addWithdrawal = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addWithdrawal), isAddItemVisible = true)
        addCost = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addCost), isAddItemVisible = true)
        addBackBuy = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addBackBuy), isAddItemVisible = true)
        addBackSell = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addBackSell), isAddItemVisible = true)
        addOrder = MySelector(self, addPermissionExpand.lytBody, labelText = getString(R.string.addOrder), isAddItemVisible = true)

        // ── View Permissions Section ─────────────────────────────────────────────────
        viewPermissionExpand = CollapsibleLayout(
            self,
            lytAll,
            title = getString(R.string.viewPermissions),
            isRootView = true
        )
        // The view section's display order is set here; viewBuyPrice and viewInventory sit between
        // product and input.
        viewPerson = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewPerson), isAddItemVisible = true)
        viewSell = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewSell), isAddItemVisible = true)
        viewBuy = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewBuy), isAddItemVisible = true)
        viewRecive = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewReceive), isAddItemVisible = true)
        viewPay = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewP), isAddItemVisible = true)
        viewCheque = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewCheque), isAddItemVisible = true)
        viewProduct = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewProduct), isAddItemVisible = true)
        viewBuyPrice = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewBuyPrice), isAddItemVisible = true)
        viewInventory = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewInventory), isAddItemVisible = true)
        viewInput = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewInput), isAddItemVisible = true)
        viewOutput = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewOutput), isAddItemVisible = true)
        viewStore = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewStore), isAddItemVisible = true)
        viewService = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewService), isAddItemVisible = true)
        viewFund = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewFund), isAddItemVisible = true)
        viewAcc = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewAcc), isAddItemVisible = true)
        viewDeposit = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewDeposit), isAddItemVisible = true)
        viewWithdrawal = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewWithdrawal), isAddItemVisible = true)
        viewCost = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewCost), isAddItemVisible = true)
        viewBackBuy = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewBackBuy), isAddItemVisible = true)
        viewBackSell = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewBackSell), isAddItemVisible = true)
        viewOrder = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewOrder), isAddItemVisible = true)
        viewReportPart = MySelector(self, viewPermissionExpand.lytBody, labelText = getString(R.string.viewReportPart), isAddItemVisible = true)
        // ── Edit Permissions Section ─────────────────────────────────────────────────
        editPermissionExpand = CollapsibleLayout(
            self,
            lytAll,
            title = getString(R.string.editPermissions),
            isRootView = true
        )
        // The edit section's display order mirrors the add section: person, sell, buy, receive,
        // pay, cheque, then the rest.
        editPerson = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editPerson), isAddItemVisible = true)
        editSell = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editSell), isAddItemVisible = true)
        editBuy = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editBuy), isAddItemVisible = true)
        editRecive = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editReceive), isAddItemVisible = true)
        editPay = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editP), isAddItemVisible = true)
        editCheque = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editCheque), isAddItemVisible = true)
        editProduct = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editProduct), isAddItemVisible = true)
        editInput = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editInput), isAddItemVisible = true)
        editOutput = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editOutput), isAddItemVisible = true)
        editStore = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editStore), isAddItemVisible = true)
        editService = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editService), isAddItemVisible = true)
        editFund = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editFund), isAddItemVisible = true)
        editAcc = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editAcc), isAddItemVisible = true)
        editDeposit = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editDeposit), isAddItemVisible = true)
        editWithdrawal = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editWithdrawal), isAddItemVisible = true)
        editCost = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editCost), isAddItemVisible = true)
        editBackBuy = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editBackBuy), isAddItemVisible = true)
        editBackSell = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editBackSell), isAddItemVisible = true)
        editOrder = MySelector(self, editPermissionExpand.lytBody, labelText = getString(R.string.editOrder), isAddItemVisible = true)

        // Setup all selectors
        setupAllOrNoneSelector(addPerson)
        // Items are added only after every selector exists. Each setup call fills one selector and
        // disables it; the order of these calls does not move anything on screen.
        setupAllOrNoneSelector(addSell)
        setupAllOrNoneSelector(addBuy)
        setupAllOrNoneSelector(addRecive)
        setupAllOrNoneSelector(addPay)
        setupAllOrNoneSelector(addCheque)
        setupAllOrNoneSelector(addProduct)
        setupAllOrNoneSelector(addInput)
        setupAllOrNoneSelector(addOutput)
        setupAllOrNoneSelector(addStore)
        setupAllOrNoneSelector(addService)
        setupAllOrNoneSelector(addFund)
        setupAllOrNoneSelector(addAcc)
        setupAllOrNoneSelector(addDeposit)
        setupAllOrNoneSelector(addWithdrawal)
        setupAllOrNoneSelector(addCost)
        setupAllOrNoneSelector(addBackBuy)
        setupAllOrNoneSelector(addBackSell)
        setupAllOrNoneSelector(addOrder)
        setupViewSelector(viewPerson)
        setupViewSelector(viewSell)
        setupViewSelector(viewBuy)
        setupViewSelector(viewRecive)
        setupViewSelector(viewPay)
        setupViewSelector(viewCheque)
        setupViewSelector(viewProduct)
        setupViewSelector(viewBuyPrice)
        setupViewSelector(viewInventory)
        setupViewSelector(viewInput)
        setupViewSelector(viewOutput)
        setupViewSelector(viewStore)
        setupViewSelector(viewService)
        setupViewSelector(viewFund)
        setupViewSelector(viewAcc)
        setupViewSelector(viewDeposit)
        setupViewSelector(viewWithdrawal)
        setupViewSelector(viewCost)
        setupViewSelector(viewBackBuy)
        setupViewSelector(viewBackSell)
        // viewReportPart gets the two-item setup, unlike the other view selectors.
        setupAllOrNoneReportSelector(viewReportPart)
        setupViewSelector(viewOrder)
        // All edit selectors get the three-item list.
        setupEditSelector(editPerson)
        setupEditSelector(editSell)
        setupEditSelector(editBuy)
        setupEditSelector(editRecive)
        setupEditSelector(editPay)
        setupEditSelector(editCheque)
        setupEditSelector(editProduct)
        setupEditSelector(editInput)
        setupEditSelector(editOutput)
        setupEditSelector(editStore)
        setupEditSelector(editService)
        setupEditSelector(editFund)
        setupEditSelector(editAcc)
        setupEditSelector(editDeposit)
        setupEditSelector(editWithdrawal)
        setupEditSelector(editCost)
        setupEditSelector(editBackBuy)
        setupEditSelector(editBackSell)
        setupEditSelector(editOrder)
        // ── Event Listeners ──────────────────────────────────────────────────────────
        swipeRefresh.setOnRefreshListener { reloadOnRefresh() }
        // The bottom card opens the edit screen for marketerId.
        bottomView.cardView.setOnClickListener { view: View -> openAddOrEditMarketer(view) }
    }

    //=======================================================================================================

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so returning from the edit or payment screens shows fresh data.
        // Because onResume follows onCreate, this is also the first load.
        loadMarketer()
    }
}
