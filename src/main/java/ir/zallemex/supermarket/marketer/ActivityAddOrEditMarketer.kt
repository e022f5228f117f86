/*
 * Shows a form for creating or editing a marketer account: name, phone, notes, username, password
 * and a grid of per-area permission selectors, all sent to one remote actions endpoint. onCreate
 * builds every field and selector in code and reads marketer_id from the intent. When that id is
 * above zero the screen is in edit mode and calls loadMarketer. loadMarketer posts a readMarketer
 * action; onLoadResponse fills the fields and passes the nested permission object to
 * applyPermissions, which positions each selector. Tapping the bottom card runs saveMarketer,
 * which checks the text fields in a fixed order, serializes the selectors through
 * buildPermissionsJson and posts an updateMarketer action whose plain-text reply onSaveResponse
 * turns into a message.
 */
package ir.zallemex.supermarket.marketer

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import network.JsonPostRequest
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.json.JSONObject
import tools.AppUtils
import tools.Extensions
import tools.activity.ActivityRoot
import tools.activity.login.SessionManager
import tools.custom_views.CollapsibleLayout
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.my_selector.MySelector

/**
 * Every view property is lateinit because it is created in onCreate, not at construction. Reading
 * any of them before onCreate assigns it throws UninitializedPropertyAccessException, which is why
 * loading and saving are only started from onCreate or later.
 */
class ActivityAddOrEditMarketer : ActivityRoot() {

    /**
     * loadMarketer and saveMarketer both post to this single endpoint and tell their operations
     * apart only by the action parameter they put in the request body.
     */
    private val actionsUrl = "https://www.shop-service.example/app/supermarket/actions.php"

    /**
     * Free-text fields of the about section. saveMarketer validates only name, username and
     * password; phone and info are sent as typed, even when empty.
     */
    lateinit var edtName: MyEditText
    lateinit var edtPhone: MyEditText
    lateinit var edtUserName: MyEditText
    lateinit var edtPass: MyEditText
    lateinit var edtInfo: MyEditText
    /**
     * Yes/no selector for the general admin flag. Its item callbacks in onCreate show the add,
     * view and edit sections on yes and hide them on no, and its value is stored under
     * MarketerPermissions.ADMIN.
     */
    lateinit var admin : MySelector

    /**
     * Nineteen yes/no selectors, one per area, built inside addPermissionExpand. Each is paired
     * with the ADD_ key of the same area in both applyPermissions and buildPermissionsJson, so
     * adding an area means touching the declaration, onCreate, and both of those methods.
     */
    lateinit var addPerson: MySelector
    lateinit var addSell: MySelector
    lateinit var addBuy: MySelector
    lateinit var addRecive: MySelector
    lateinit var addPay: MySelector
    lateinit var addCheque: MySelector
    lateinit var addProduct: MySelector
    lateinit var addInput: MySelector
    lateinit var addOutput: MySelector
    lateinit var addStore: MySelector
    lateinit var addService: MySelector
    lateinit var addFund: MySelector
    lateinit var addAcc: MySelector
    lateinit var addDeposit: MySelector
    lateinit var addWithdrawal: MySelector
    lateinit var addCost: MySelector
    lateinit var addBackBuy: MySelector
    lateinit var addBackSell: MySelector
    lateinit var addOrder: MySelector

    /**
     * Twenty-two selectors inside viewPermissionExpand: twenty-one offer order, readOnly and
     * disable, and viewReportPart offers only yes and no. Each is paired with the VIEW_ key of its
     * area when loading and saving.
     */
    lateinit var viewPerson: MySelector
    lateinit var viewSell: MySelector
    lateinit var viewBuy: MySelector
    lateinit var viewRecive: MySelector
    lateinit var viewPay: MySelector
    lateinit var viewCheque: MySelector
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
    lateinit var viewCost: MySelector
    lateinit var viewBackBuy: MySelector
    lateinit var viewBackSell: MySelector
    lateinit var viewOrder: MySelector
    lateinit var viewReportPart: MySelector

    /**
     * Nineteen three-option selectors inside editPermissionExpand, each paired with the EDIT_ key
     * of its area when loading and saving.
     */
    lateinit var editPerson: MySelector
    lateinit var editSell: MySelector
    lateinit var editBuy: MySelector
    lateinit var editRecive: MySelector
    lateinit var editPay: MySelector
    lateinit var editCheque: MySelector
    lateinit var editProduct: MySelector
    lateinit var editInput: MySelector
    lateinit var editOutput: MySelector
    lateinit var editStore: MySelector
    lateinit var editService: MySelector
    lateinit var editFund: MySelector
    lateinit var editAcc: MySelector
    lateinit var editDeposit: MySelector
    lateinit var editWithdrawal: MySelector
    lateinit var editCost: MySelector
    lateinit var editBackBuy: MySelector
    lateinit var editBackSell: MySelector
    lateinit var editOrder: MySelector

    /**
     * Root container from the layout that every section is built into. loadMarketer hides it while
     * the read request is pending, and only onLoadResponse shows it again.
     */
    lateinit var lytAll: LinearLayout
    /**
     * Zero means a new marketer and any positive value means editing an existing one. onCreate
     * sets it from the intent, and both requests send it as marketer_id, so a new marketer is
     * posted with "0".
     */
    var marketerId: Long = 0
        private set

    /**
     * The three permission sections. The admin item callbacks set their visibility, so they must
     * be assigned before any of those callbacks can run.
     */
    lateinit var addPermissionExpand: CollapsibleLayout
    lateinit var viewPermissionExpand: CollapsibleLayout
    lateinit var editPermissionExpand: CollapsibleLayout




    // Selects the first item of the given selector.
    private fun setupYesNoSelector(selector: MySelector) {
        // Item order fixes the number stored for each permission: yes is position 0 and no is
        // position 1. Selecting position 0 here makes every new marketer start with yes in each
        // add permission.
        selector.addItem(getString(R.string.yes))
        selector.addItem(getString(R.string.no))
        selector.selectItem(0, false, false)
    }

    /**
     * Adds the same yes then no items as setupYesNoSelector and preselects position 0. It is
     * called only for viewReportPart, the one view permission without the three-option choice.
     */
    private fun setupOnOffSelector(selector: MySelector) {
        selector.addItem(getString(R.string.yes))
        selector.addItem(getString(R.string.no))
        selector.selectItem(0, false, false)
    }

    /**
     * Positions are order 0, readOnly 1 and disable 2, and applyPermissions relies on this order
     * when it selects by the stored number. For example, a stored value of 1 for a view key lands
     * on readOnly. Used for the twenty-one three-option view selectors.
     */
    private fun setupThreeOptionSelector(selector: MySelector) {
        selector.addItem(getString(R.string.order))
        selector.addItem(getString(R.string.readOnly))
        selector.addItem(getString(R.string.disable))
        selector.selectItem(0, false, false)
    }

    /**
     * Adds the same three items at the same positions as setupThreeOptionSelector and preselects
     * order. It is called for the nineteen edit selectors, so the edit group keeps its own setup
     * path.
     */
    private fun setupThreeOptionSelectorB(selector: MySelector) {
        selector.addItem(getString(R.string.order))
        selector.addItem(getString(R.string.readOnly))
        selector.addItem(getString(R.string.disable))
        selector.selectItem(0, false, false)
    }


    /**
     * Forwards the bottom card's tap to saveMarketer, so the network and field checks there guard
     * every save started from this screen.
     */
    private fun onSaveClicked(view: View) {
        saveMarketer()
    }

    private fun onLoadResponse(s: String) {
        // Shows the form again after loadMarketer hid it, before the fields are filled.
        lytAll.visibility = View.VISIBLE
        // The reply is one JSON object holding the marketer's fields as strings. The permissions
        // sit inside it as a JSON text under their own key.
        val p = AppUtils.parseJsonObject(s)
        // Each field is filled through Extensions.getJsonString by the same key names that
        // saveMarketer sends, except the password, which is read from pass but sent back as
        // marketer_pass.
        edtUserName.setText(Extensions.getJsonString(p, "marketer_username"))
        edtName.setText(Extensions.getJsonString(p, "marketer_name"))
        edtPhone.setText(Extensions.getJsonString(p, "marketer_phone"))
        edtPass.setText(Extensions.getJsonString(p, "pass"))
        edtInfo.setText(Extensions.getJsonString(p, "info"))

        // Keeps the loaded username read-only, matching the edit-mode setup in onCreate, so an
        // existing account is saved under the same username.
        edtUserName.setEnabled(false)

        // The permissions value is itself a JSON string and is parsed a second time here. The
        // org.json constructor throws JSONException when that text is not a JSON object.
        applyPermissions(JSONObject(Extensions.getJsonString(p, "permitions")))
    }

    /**
     * Reports the failed read through the shared Volley error display. lytAll stays hidden after a
     * failure, because only onLoadResponse makes it visible.
     */
    private fun onLoadError(error: VolleyError) {
        AppUtils.showVolleyError(this, error)
    }

    /**
     * The server answers with a bare word rather than JSON, and the screen closes only on "ok".
     * "userNameExist" and "max" keep the form open so the user can change the username or stop.
     * Any other text, including null, shows the generic could-not-save message.
     */
    private fun onSaveResponse(s: String?) {
        if (s == "ok") {
            AppUtils.showMessage(this, getString(R.string.savedSuccessfully))
            finish()
        } else if (s == "userNameExist") {
            AppUtils.showMessage(this, getString(R.string.userNameExistChooseAnother))
        } else if (s == "max") {
            AppUtils.showMessage(this, getString(R.string.maxMarketersReached))
        } else {
            AppUtils.showMessage(this, getString(R.string.couldNotSave))
        }
    }

    /**
     * Network or HTTP failures while saving are shown through the same Volley error display as
     * load failures, and the form stays open for another try.
     */
    private fun onSaveError(error: VolleyError) {
        AppUtils.showVolleyError(this, error)
    }

    /**
     * Reads every permission as an int and passes it to selectItem as a position in that
     * selector's item list. A stored 0 for an add key picks yes, and a stored 2 for an edit key
     * picks disable. The key set mirrors buildPermissionsJson one for one: 19 add, 22 view, 19
     * edit and admin.
     */
    fun applyPermissions(permitionsJSONObject: JSONObject) {
        addPerson.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_PERSON), false)
        addSell.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_SELL), false)
        addBuy.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_BUY), false)
        addPay.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_PAY), false)
        addRecive.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_RECIVE), false)
        addProduct.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_PRODUCT), false)
        addInput.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_INPUT), false)
        addOutput.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_OUTPUT), false)
        addStore.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_STORE), false)
        addService.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_SERVICE), false)
        addFund.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_FUND), false)
        addAcc.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_ACC), false)
        addDeposit.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_DEPOSIT), false)
        addWithdrawal.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_WITHDRAWAL), false)
        addCheque.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_CHEQUE), false)
        addCost.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_COST), false)
        addBackBuy.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_BACK_BUY), false)
        addBackSell.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_BACK_SELL), false)
        addOrder.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADD_ORDER), false)

        viewPerson.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_PERSON), false)
        viewSell.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_SELL), false)
        viewBuy.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_BUY), false)
        viewPay.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_PAY), false)
        viewRecive.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_RECIVE), false)
        viewProduct.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_PRODUCT), false)
        viewBuyPrice.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_BUY_PRICE), false)
        viewInventory.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_INVENTORY), false)
        viewInput.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_INPUT), false)
        viewOutput.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_OUTPUT), false)
        viewStore.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_STORE), false)
        viewService.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_SERVICE), false)
        viewFund.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_FUND), false)
        viewAcc.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_ACC), false)
        viewDeposit.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_DEPOSIT), false)
        viewWithdrawal.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_WITHDRAWAL), false)
        viewCheque.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_CHEQUE), false)
        viewCost.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_COST), false)
        viewBackBuy.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_BACK_BUY), false)
        viewBackSell.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_BACK_SELL), false)
        viewOrder.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_ORDER), false)
        viewReportPart.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.VIEW_REPORT_PART), false)

        editPerson.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_PERSON), false)
        editSell.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_SELL), false)
        editBuy.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_BUY), false)
        editPay.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_PAY), false)
        editRecive.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_RECIVE), false)
        editProduct.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_PRODUCT), false)
        editInput.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_INPUT), false)
        editOutput.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_OUTPUT), false)
        editStore.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_STORE), false)
        editService.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_SERVICE), false)
        editFund.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_FUND), false)
        editAcc.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_ACC), false)
        editDeposit.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_DEPOSIT), false)
        editWithdrawal.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_WITHDRAWAL), false)
        editCheque.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_CHEQUE), false)
        editCost.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_COST), false)
        editBackBuy.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_BACK_BUY), false)
        editBackSell.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_BACK_SELL), false)
        editOrder.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.EDIT_ORDER), false)

        // Admin is positioned after all other selectors, so its yes/no setting is applied once the
        // three sections' selectors already hold their loaded values.
        admin.selectItem(Extensions.getJsonInt(permitionsJSONObject, MarketerPermissions.ADMIN), false)

    }

    /**
     * Collects the current choice of every permission selector under its MarketerPermissions key.
     * The result is read back by applyPermissions after a later load, so the two key lists must
     * stay in step.
     */
    fun buildPermissionsJson(): String {
        val p = JSONObject()

        // The admin flag goes in first, but JSONObject keys are unordered, so the order of puts
        // has no effect on the result.
        p.put(MarketerPermissions.ADMIN, admin.getCurrentSelectedItem())

        p.put(MarketerPermissions.ADD_PERSON, addPerson.getCurrentSelectedItem())
        p.put(MarketerPermissions.ADD_SELL, addSell.getCurrentSelectedItem())
        p.put(MarketerPermissions.ADD_BUY, addBuy.getCurrentSelectedItem())
        p.put(MarketerPermissions.ADD_PAY, addPay.getCurrentSelectedItem())
        p.put(MarketerPermissions.ADD_RECIVE, addRecive.getCurrentSelectedItem())
        p.put(MarketerPermissions.ADD_PRODUCT, addProduct.getCurrentSelectedItem())
        p.put(MarketerPermissions.ADD_INPUT, addInput.getCurrentSelectedItem())
        p.put(MarketerPermissions.ADD_OUTPUT, addOutput.getCurrentSelectedItem())
        p.put(MarketerPermissions.ADD_STORE, addStore.getCurrentSelectedItem())
        p.put(MarketerPermissions.ADD_SERVICE, addService.getCurrentSelectedItem())
        p.put(MarketerPermissions.ADD_FUND, addFund.getCurrentSelectedItem())
        p.put(MarketerPermissions.ADD_ACC, addAcc.getCurrentSelectedItem())
        p.put(MarketerPermissions.ADD_DEPOSIT, addDeposit.getCurrentSelectedItem())
        p.put(MarketerPermissions.ADD_WITHDRAWAL, addWithdrawal.getCurrentSelectedItem())
        p.put(MarketerPermissions.ADD_CHEQUE, addCheque.getCurrentSelectedItem())
        p.put(MarketerPermissions.ADD_COST, addCost.getCurrentSelectedItem())
        p.put(MarketerPermissions.ADD_BACK_BUY, addBackBuy.getCurrentSelectedItem())
        p.put(MarketerPermissions.ADD_BACK_SELL, addBackSell.getCurrentSelectedItem())
        p.put(MarketerPermissions.ADD_ORDER, addOrder.getCurrentSelectedItem())

        p.put(MarketerPermissions.VIEW_PERSON, viewPerson.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_SELL, viewSell.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_BUY, viewBuy.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_PAY, viewPay.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_RECIVE, viewRecive.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_PRODUCT, viewProduct.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_BUY_PRICE, viewBuyPrice.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_INVENTORY, viewInventory.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_INPUT, viewInput.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_OUTPUT, viewOutput.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_STORE, viewStore.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_SERVICE, viewService.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_FUND, viewFund.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_ACC, viewAcc.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_DEPOSIT, viewDeposit.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_WITHDRAWAL, viewWithdrawal.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_CHEQUE, viewCheque.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_COST, viewCost.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_BACK_BUY, viewBackBuy.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_BACK_SELL, viewBackSell.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_ORDER, viewOrder.getCurrentSelectedItem())
        p.put(MarketerPermissions.VIEW_REPORT_PART, viewReportPart.getCurrentSelectedItem())

        p.put(MarketerPermissions.EDIT_PERSON, editPerson.getCurrentSelectedItem())
        p.put(MarketerPermissions.EDIT_SELL, editSell.getCurrentSelectedItem())
        p.put(MarketerPermissions.EDIT_BUY, editBuy.getCurrentSelectedItem())
        p.put(MarketerPermissions.EDIT_PAY, editPay.getCurrentSelectedItem())
        p.put(MarketerPermissions.EDIT_RECIVE, editRecive.getCurrentSelectedItem())
        p.put(MarketerPermissions.EDIT_PRODUCT, editProduct.getCurrentSelectedItem())
        p.put(MarketerPermissions.EDIT_INPUT, editInput.getCurrentSelectedItem())
        p.put(MarketerPermissions.EDIT_OUTPUT, editOutput.getCurrentSelectedItem())
        p.put(MarketerPermissions.EDIT_STORE, editStore.getCurrentSelectedItem())
        p.put(MarketerPermissions.EDIT_SERVICE, editService.getCurrentSelectedItem())
        p.put(MarketerPermissions.EDIT_FUND, editFund.getCurrentSelectedItem())
        p.put(MarketerPermissions.EDIT_ACC, editAcc.getCurrentSelectedItem())
        p.put(MarketerPermissions.EDIT_DEPOSIT, editDeposit.getCurrentSelectedItem())
        p.put(MarketerPermissions.EDIT_WITHDRAWAL, editWithdrawal.getCurrentSelectedItem())
        p.put(MarketerPermissions.EDIT_CHEQUE, editCheque.getCurrentSelectedItem())
        p.put(MarketerPermissions.EDIT_COST, editCost.getCurrentSelectedItem())
        p.put(MarketerPermissions.EDIT_BACK_BUY, editBackBuy.getCurrentSelectedItem())
        p.put(MarketerPermissions.EDIT_BACK_SELL, editBackSell.getCurrentSelectedItem())
        p.put(MarketerPermissions.EDIT_ORDER, editOrder.getCurrentSelectedItem())

        // Returned as text because it is sent as a single form parameter, permitions, inside the
        // save request.
        return p.toString()
    }
    /**
     * Requests one marketer's stored data and hands the reply to onLoadResponse. It is called only
     * from onCreate in edit mode, after every selector exists.
     */
    fun loadMarketer() {
        val utils = AppUtils
        // Without a connection the edit screen has nothing to show, so it reports the problem and
        // closes instead of leaving an empty form.
        if (!utils.isNetworkConnected) {
            utils.showMessage(this, getString(R.string.noInternet))
            finish()
            return
        }

        // Hides the whole form until the reply arrives, so the user cannot edit or save default
        // values over the stored marketer in the meantime.
        lytAll.visibility = View.GONE

        val url = actionsUrl
        val listener = Response.Listener<String> { s -> onLoadResponse(s) }
        val errorListener =
            Response.ErrorListener { error: VolleyError -> onLoadError(error) }

        val r: Request<*> = object : JsonPostRequest(
            Request.Method.POST,
            url,
            listener,
            errorListener
        ) {
            // Values are read inside getParams rather than captured beforehand, so they reflect
            // the state at the moment the request asks for its body. The session username and
            // password go with the action so the server can check who is asking.
            override fun getParams(): Map<String, String> {
                val params = AppUtils.buildRequestParams()
                params["action"] = "readMarketer"
                // String concatenation turns the Long id into text; for example, 42 becomes "42".
                params["marketer_id"] = "" + marketerId
                params["userName"] = "" + SessionManager.getUserName()
                params["password"] = "" + SessionManager.getPassword()
                return params
            }
        }

        // Volley's DefaultRetryPolicy with a 15000 ms timeout, one retry and a backoff multiplier
        // of 1.0. The retry's timeout grows to 15000 + 15000 × 1.0 = 30000 ms, so the request can
        // take two attempts in total.
        r.setRetryPolicy(DefaultRetryPolicy(15000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(r, "")
    }

    /**
     * Checks the form, then posts all fields and permissions as an updateMarketer action for both
     * new and existing marketers. Which case applies is carried only by marketer_id. Unlike
     * loadMarketer, a missing connection leaves the screen open so the input is not lost.
     */
    fun saveMarketer() {
        val utils = AppUtils
        if (!utils.isNetworkConnected) {
            utils.showMessage(this, getString(R.string.noInternet))
            return
        }

        // Checks run in a fixed order and stop at the first failure, which shows its hint on that
        // field, so only one problem is reported per tap. For example, the name "Al" passes the
        // empty check and fails the three-character minimum.
        if (edtName.string.length < 1) {
            edtName.setHintDescRes(R.string.enterMarketerName)
            return
        }
        if (edtName.string.length < 3) {
            edtName.setHintDescRes(R.string.marketerNameMin3)
            return
        }
        if (edtUserName.string.length < 1) {
            edtUserName.setHintDescRes(R.string.enterUserName)
            return
        }
        // The space test comes before the pattern test so that a username like "ab cd" gets the
        // specific no-spaces hint instead of the general letters-and-numbers one.
        if (edtUserName.string.contains(" ")) {
            edtUserName.setHintDescRes(R.string.userNameNoSpaces)
            return
        }
        // The whole username must be ASCII letters, digits or underscores. "a-b_c1" fails here,
        // while "abc" passes and is then stopped by the five-character minimum below.
        if (!edtUserName.string.matches("[a-zA-Z0-9_]+".toRegex())) {
            edtUserName.setHintDescRes(R.string.userNameLettersNumbersOnly)
            return
        }
        if (edtUserName.string.length < 5) {
            edtUserName.setHintDescRes(R.string.userNameMin5)
            return
        }
        if (edtPass.string.length < 1) {
            edtPass.setHintDescRes(R.string.enterPassword)
            return
        }
        // The password needs at least five characters. Nothing else is checked, so "12345" is
        // accepted.
        if (edtPass.string.length < 5) {
            edtPass.setHintDescRes(R.string.passwordMin5)
            return
        }

        val url = actionsUrl
        val listener = Response.Listener<String> { s -> onSaveResponse(s) }
        val errorListener =
            Response.ErrorListener { error: VolleyError -> onSaveError(error) }

        val r: Request<*> = object : JsonPostRequest(
            Request.Method.POST,
            url,
            listener,
            errorListener
        ) {
            // Sends every text field, the serialized permissions and the session credentials.
            // marketer_id is 0 for a new marketer and the loaded id when editing.
            override fun getParams(): Map<String, String> {
                val params = AppUtils.buildRequestParams()
                params["action"] = "updateMarketer"
                params["marketer_id"] = "" + marketerId
                params["marketer_name"] = "" + edtName.string
                params["marketer_username"] = "" + edtUserName.string
                params["marketer_phone"] = "" + edtPhone.string
                params["marketer_pass"] = "" + edtPass.string
                params["info"] = "" + edtInfo.string
                params["permitions"] = "" + buildPermissionsJson()
                params["userName"] = "" + SessionManager.getUserName()
                params["password"] = "" + SessionManager.getPassword()
                return params
            }
        }

        // Same retry policy as loadMarketer: a 15000 ms first attempt and one retry at 30000 ms.
        r.setRetryPolicy(DefaultRetryPolicy(15000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(r, "")
    }

    /**
     * Builds the whole form in code and decides between add and edit mode. In edit mode it starts
     * loading only after every field and selector is assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_marketer)
        lytAll = findViewById(R.id.lytAll)

        disableSwipeRefresh()

        // A missing extra defaults to 0, which opens the screen as an add form.
        marketerId = intent.getLongExtra("marketer_id", 0)
        // fingerprintPending serves here as the edit-mode flag: true exactly when a positive
        // marketer id was passed. It picks the title, locks the username and triggers the load.
        fingerprintPending = marketerId > 0

        setHeaderTitle(
            if (fingerprintPending) getString(R.string.editMarketer)
            else getString(R.string.addNewMarketer)
        )
        // The about section and its five fields are created in this order, which fixes their order
        // on screen.
        val subAbout = CollapsibleLayout(self, lytAll, title = getString(R.string.about), expanded = true)
        edtName = MyEditText(self, subAbout.lytBody, "", getString(R.string.marketerFullName))
        edtPhone = MyEditText(self, subAbout.lytBody, "", getString(R.string.phone), inputType = MyEditText.integerMode)
        edtInfo = MyEditText(self, subAbout.lytBody, "", getString(R.string.info))
        edtUserName = MyEditText(self, subAbout.lytBody, "", getString(R.string.userName))
        edtPass = MyEditText(self, subAbout.lytBody, "", getString(R.string.password))
        // Username and password get the same tag and input type, while name, phone and info keep
        // the defaults given through MyEditText.
        edtUserName.editText.tag = "en"
        edtPass.editText.tag = "en"
        edtUserName.editText.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        edtPass.editText.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

        // In edit mode the username is locked right away, before loading, so it cannot be changed
        // even while the reply is pending.
        if (fingerprintPending) {
            edtUserName.setEditable1(false)
            edtUserName.editText.isEnabled = false
        }

        // A plain label heading the permission sections, with the same top and bottom margin.
        MyBtn(self, lytAll, MyBtn.Companion.typeLabel, getString(R.string.permissions),
            style = 2,
            marginTop = AppUtils.getDimensionPx(R.dimen._12sdp),
            marginBottom = AppUtils.getDimensionPx(R.dimen._12sdp))

        val subDesc = CollapsibleLayout(self, lytAll, title = getString(R.string.permissions_general), expanded = true)
        // The admin item callbacks touch addPermissionExpand, viewPermissionExpand and
        // editPermissionExpand, which are assigned only further down. Anything that runs those
        // callbacks before then would hit uninitialized lateinit properties.
        admin = MySelector(self, subDesc.lytBody, null, getString(R.string.admin), true)
        admin.addItem(getString(R.string.yes)) {
            addPermissionExpand.visibility = View.VISIBLE
            editPermissionExpand.visibility = View.VISIBLE
            viewPermissionExpand.visibility = View.VISIBLE
            // Only the add section is invalidated after the three sections are made visible again.
            addPermissionExpand.invalidate()
        }
        admin.addItem(getString(R.string.no)) {
            addPermissionExpand.visibility = View.GONE
            editPermissionExpand.visibility = View.GONE
            viewPermissionExpand.visibility = View.GONE
        }
        // Starts the admin flag on yes, the item whose callback shows the three permission
        // sections.
        admin.selectItem(0, false, false)

        // Created expanded, so all add selectors are visible by default while admin is yes.
        addPermissionExpand = CollapsibleLayout(self, lytAll, title = getString(R.string.permissions_add), expanded = true)

        addPerson = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.personMarketer), true)
        addSell = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.sellMarketer), true)
        addBuy = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.buyMarketer), true)
        addRecive = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.reciveMarketer), true)
        addPay = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.payMarketer), true)
        addCheque = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.chequeMarketer), true)

        addProduct = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.product), true)
        addInput = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.inputMarketer), true)
        addOutput = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.outputMarketer), true)
        addStore = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.storeMarketer), true)
        addService = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.serviceMarketer), true)

        addFund = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.fundMarketer), true)
        addAcc = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.accMarketer), true)
        addDeposit = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.depositMarketer), true)
        addWithdrawal = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.withdrawalMarketer), true)

        addCost = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.costMarketer), true)
        addBackBuy = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.backBuyMarketer), true)
        addBackSell = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.backSellMarketer), true)
        addOrder = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.orderMarketer), true)

        // Every add selector gets yes and no at positions 0 and 1, and a new marketer starts with
        // yes.
        setupYesNoSelector(addPerson)
        setupYesNoSelector(addSell)
        setupYesNoSelector(addBuy)
        setupYesNoSelector(addRecive)
        setupYesNoSelector(addPay)
        setupYesNoSelector(addCheque)
        setupYesNoSelector(addProduct)
        setupYesNoSelector(addInput)
        setupYesNoSelector(addOutput)
        setupYesNoSelector(addStore)
        setupYesNoSelector(addService)
        setupYesNoSelector(addFund)
        setupYesNoSelector(addAcc)
        setupYesNoSelector(addDeposit)
        setupYesNoSelector(addWithdrawal)
        setupYesNoSelector(addCost)
        setupYesNoSelector(addBackBuy)
        setupYesNoSelector(addBackSell)
        setupYesNoSelector(addOrder)

        viewPermissionExpand = CollapsibleLayout(self, lytAll, title = getString(R.string.permissions_view), expanded = true)
        viewPerson = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewPersonMarketer), true)
        viewSell = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewSellMarketer), true)
        viewBuy = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewBuyMarketer), true)
        viewRecive = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewReciveMarketer), true)
        viewPay = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewPayMarketer), true)
        viewCheque = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewChequeMarketer), true)

        viewProduct = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewProductMarketer), true)
        viewBuyPrice = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.buyPriceMarketer), true)
        viewInventory = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.inventoryMarketer), true)
        viewInput = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewInputMarketer), true)
        viewOutput = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewOutputMarketer), true)
        viewStore = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewStoreMarketer), true)
        viewService = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewServiceMarketer), true)
        viewFund = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewFundMarketer), true)
        viewAcc = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewAccMarketer), true)
        viewDeposit = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewDepositMarketer), true)
        viewWithdrawal = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewWithdrawalMarketer), true)
        viewCost = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewCostMarketer), true)
        viewBackBuy = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewBackBuyMarketer), true)
        viewBackSell = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewBackSellMarketer), true)
        viewOrder = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.viewOrderMarketer), true)
        viewReportPart = MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.reportPartMarketer), true)

        // Builds a two-part label: a prefix passed through AppUtils.wrapRed, then an HTML line
        // break and the text explaining the three view options.
        val color = AppUtils.wrapRed(getString(R.string.priority_red) + " " +
                ":" + " ") + "<br>"+getString(R.string.three_option_permission_desc)

        MyBtn(self, viewPermissionExpand.lytBody, MyBtn.Companion.typeLabel, color,
            style = 3,
            marginTop = AppUtils.getDimensionPx(R.dimen._12sdp),
            marginBottom = AppUtils.getDimensionPx(R.dimen._12sdp))

        // Twenty-one view selectors get order, readOnly and disable; viewReportPart alone gets
        // only yes and no, so stored values 0 and 1 are the only ones its position list covers.
        setupThreeOptionSelector(viewPerson)
        setupThreeOptionSelector(viewSell)
        setupThreeOptionSelector(viewBuy)
        setupThreeOptionSelector(viewRecive)
        setupThreeOptionSelector(viewPay)
        setupThreeOptionSelector(viewCheque)
        setupThreeOptionSelector(viewProduct)
        setupThreeOptionSelector(viewBuyPrice)
        setupThreeOptionSelector(viewInventory)
        setupThreeOptionSelector(viewInput)
        setupThreeOptionSelector(viewOutput)
        setupThreeOptionSelector(viewStore)
        setupThreeOptionSelector(viewService)
        setupThreeOptionSelector(viewFund)
        setupThreeOptionSelector(viewAcc)
        setupThreeOptionSelector(viewDeposit)
        setupThreeOptionSelector(viewWithdrawal)
        setupThreeOptionSelector(viewCost)
        setupThreeOptionSelector(viewBackBuy)
        setupThreeOptionSelector(viewBackSell)
        setupThreeOptionSelector(viewOrder)
        setupOnOffSelector(viewReportPart)

        editPermissionExpand = CollapsibleLayout(self, lytAll, title = getString(R.string.permissions_edit), expanded = true)
        editPerson = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editPersonMarketer), true)
        editSell = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editSellMarketer), true)
        editBuy = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editBuyMarketer), true)
        editRecive = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editReciveMarketer), true)
        editPay = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editPayMarketer), true)
        editCheque = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editChequeMarketer), true)

        editProduct = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editProductMarketer), true)
        editInput = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editInputMarketer), true)
        editOutput = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editOutputMarketer), true)
        editStore = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editStoreMarketer), true)
        editService = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editServiceMarketer), true)
        editFund = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editFundMarketer), true)
        editAcc = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editAccMarketer), true)
        editDeposit = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editDepositMarketer), true)
        editWithdrawal = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editWithdrawalMarketer), true)
        editCost = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editCostMarketer), true)
        editBackBuy = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editBackBuyMarketer), true)
        editBackSell = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editBackSellMarketer), true)
        editOrder = MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.editOrderMarketer), true)

        // All nineteen edit selectors get the same three items at positions 0 to 2 and start on
        // order.
        setupThreeOptionSelectorB(editPerson)
        setupThreeOptionSelectorB(editSell)
        setupThreeOptionSelectorB(editBuy)
        setupThreeOptionSelectorB(editRecive)
        setupThreeOptionSelectorB(editPay)
        setupThreeOptionSelectorB(editCheque)
        setupThreeOptionSelectorB(editProduct)
        setupThreeOptionSelectorB(editInput)
        setupThreeOptionSelectorB(editOutput)
        setupThreeOptionSelectorB(editStore)
        setupThreeOptionSelectorB(editService)
        setupThreeOptionSelectorB(editFund)
        setupThreeOptionSelectorB(editAcc)
        setupThreeOptionSelectorB(editDeposit)
        setupThreeOptionSelectorB(editWithdrawal)
        setupThreeOptionSelectorB(editCost)
        setupThreeOptionSelectorB(editBackBuy)
        setupThreeOptionSelectorB(editBackSell)
        setupThreeOptionSelectorB(editOrder)

        // The save button is the card of bottomView, which is not declared in this class.
        bottomView.cardView.setOnClickListener { view: View -> onSaveClicked(view) }

        // Loading waits until here because onLoadResponse calls applyPermissions, which touches
        // every selector assigned above.
        if (fingerprintPending) {
            loadMarketer()
        }
    }
}
