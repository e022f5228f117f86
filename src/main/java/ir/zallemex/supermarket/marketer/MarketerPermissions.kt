/*
 * Names every marketer permission key, stores a level for each key in PremiumManager's preferences
 * and answers whether the logged-in marketer is refused an action. load turns the selector indexes
 * the server returns into levels through levelsOf, calls reset to write defaults, then writes each
 * key with setPermission. getLevel and isAdmin read those entries back, and both give full access
 * to owner sessions and admin marketers without reading them. canAccess combines the stored level
 * with a lookup of who created the row in the local database. Most other members are getters and
 * aliases that return these keys or level fields under other names.
 */
package ir.zallemex.supermarket.marketer

import tools.DB.DbTableHelper
import tools.Extensions
import tools.activity.buy.PremiumManager
import tools.activity.login.SessionManager
import org.json.JSONObject

object MarketerPermissions {
    /**
     * Stored as 1 for an admin marketer and 0 otherwise. isAdmin reads it with a default of 0, so
     * a missing entry means not admin.
     */
    var ADMIN: String = "admin"

    /**
     * Each ADD_ string is both the key in the server's permission JSON and the preference key.
     * levelsOf gives every key that starts with add_ only the values 0 or 2, so a renamed key must
     * keep that prefix. Changing a string also leaves any level stored under the old one unread.
     */
    var ADD_PERSON: String = "add_person"
    var ADD_SELL: String = "add_sell"
    var ADD_BUY: String = "add_buy"
    var ADD_RECIVE: String = "add_recive"
    var ADD_PAY: String = "add_pay"
    var ADD_CHEQUE: String = "add_cheque"
    var ADD_PRODUCT: String = "add_product"
    var ADD_INPUT: String = "add_input"
    var ADD_OUTPUT: String = "add_output"
    var ADD_STORE: String = "add_store"
    var ADD_SERVICE: String = "add_service"
    var ADD_FUND: String = "add_fund"
    var ADD_ACC: String = "add_acc"
    var ADD_DEPOSIT: String = "add_deposit"
    var ADD_WITHDRAWAL: String = "add_withdrawal"
    var ADD_COST: String = "add_cost"
    var ADD_BACK_SELL: String = "add_back_sell"
    var ADD_BACK_BUY: String = "add_back_buy"
    var ADD_ORDER: String = "add_order"

    /**
     * View keys take all three levels, because levelsOf maps selector index 0, 1, 2 to 2, 1, 0.
     * VIEW_REPORT_PART is the exception and is handled like the add keys, with 0 or 2 only.
     */
    var VIEW_PERSON: String = "view_person"
    var VIEW_SELL: String = "view_sell"
    var VIEW_BUY: String = "view_buy"
    var VIEW_RECIVE: String = "view_recive"
    var VIEW_PAY: String = "view_pay"
    var VIEW_CHEQUE: String = "view_cheque"
    var VIEW_PRODUCT: String = "view_product"
    /**
     * canAccess checks VIEW_BUY_PRICE and VIEW_INVENTORY against the product table, the same rows
     * as VIEW_PRODUCT.
     */
    var VIEW_BUY_PRICE: String = "view_buy_price"
    var VIEW_INVENTORY: String = "view_inventory"
    var VIEW_INPUT: String = "view_input"
    var VIEW_OUTPUT: String = "view_output"
    var VIEW_STORE: String = "view_store"
    var VIEW_SERVICE: String = "view_service"
    var VIEW_FUND: String = "view_fund"
    var VIEW_ACC: String = "view_acc"
    var VIEW_DEPOSIT: String = "view_deposit"
    var VIEW_WITHDRAWAL: String = "view_withdrawal"
    var VIEW_COST: String = "view_cost"
    var VIEW_REPORT_PART: String = "view_report_part"
    var VIEW_BACK_SELL: String = "view_back_sell"
    var VIEW_BACK_BUY: String = "view_back_buy"
    var VIEW_ORDER: String = "view_order"

    /**
     * Edit keys get the same 0/1/2 levels as view keys. In canAccess each one shares its table
     * with the matching view key; for example, EDIT_SELL and VIEW_SELL both read buy_sell.
     */
    var EDIT_PERSON: String = "edit_person"
    var EDIT_SELL: String = "edit_sell"
    var EDIT_BUY: String = "edit_buy"
    var EDIT_RECIVE: String = "edit_recive"
    var EDIT_PAY: String = "edit_pay"
    var EDIT_CHEQUE: String = "edit_cheque"
    var EDIT_PRODUCT: String = "edit_product"
    var EDIT_INPUT: String = "edit_input"
    var EDIT_OUTPUT: String = "edit_output"
    var EDIT_STORE: String = "edit_store"
    var EDIT_SERVICE: String = "edit_service"
    var EDIT_FUND: String = "edit_fund"
    var EDIT_ACC: String = "edit_acc"
    var EDIT_DEPOSIT: String = "edit_deposit"
    var EDIT_WITHDRAWAL: String = "edit_withdrawal"
    var EDIT_COST: String = "edit_cost"
    var EDIT_BACK_SELL: String = "edit_back_sell"
    var EDIT_BACK_BUY: String = "edit_back_buy"
    var EDIT_ORDER: String = "edit_order"

    // Levels: 0 = none, 1 = only the rows the marketer made, 2 = all. The owner and admin
    // marketers get 2 (DENIED_LEVEL is that highest level, the one where nothing is denied).
    private var DENIED_LEVEL: Int = 2
    /**
     * canAccess never compares against this value directly. Any stored level other than 0 and 2
     * leads to the row-owner check, and levelsOf produces such a level only as 1, from selector
     * index 1.
     */
    private var PARTIAL_LEVEL: Int = 1
    /**
     * levelsOf subtracts the selector index from this value, so changing it shifts every view and
     * edit level that load stores.
     */
    private var FULL_LEVEL: Int = 2
    private var OWNER_LEVEL: Int = 2
    private var LOCKED_LEVEL: Int = 2

    /**
     * Defaults that reset writes for every add, view and edit key. At 0, canAccess refuses the key
     * for a marketer until load stores another level.
     */
    private var ADD_LEVEL: Int = 0
    private var VIEW_LEVEL: Int = 0
    private var EDIT_LEVEL: Int = 0

    // The keys and levels under the names the screens use.
    @get:JvmName("adminKey") val admin get() = ADMIN
    @get:JvmName("addLevelValue") val addLevel get() = ADD_LEVEL
    @get:JvmName("viewLevelValue") val viewLevel get() = VIEW_LEVEL
    @get:JvmName("editLevelValue") val editLevel get() = EDIT_LEVEL
    @get:JvmName("partialLevelValue") val partialLevel get() = PARTIAL_LEVEL
    @get:JvmName("lockedLevelValue") val lockedLevel get() = LOCKED_LEVEL
    /**
     * Not backed by a field: it returns the literal 0, the level at which canAccess refuses
     * without checking the row.
     */
    @get:JvmName("noneLevelKey") val noneLevel get() = 0
    @get:JvmName("addPersonKey") val addPerson get() = ADD_PERSON
    @get:JvmName("addSellKey") val addSell get() = ADD_SELL
    @get:JvmName("addBuyKey") val addBuy get() = ADD_BUY
    @get:JvmName("addReciveKey") val addRecive get() = ADD_RECIVE
    @get:JvmName("addPayKey") val addPay get() = ADD_PAY
    @get:JvmName("addChequeKey") val addCheque get() = ADD_CHEQUE
    @get:JvmName("addProductKey") val addProduct get() = ADD_PRODUCT
    @get:JvmName("addInputKey") val addInput get() = ADD_INPUT
    @get:JvmName("addOutputKey") val addOutput get() = ADD_OUTPUT
    @get:JvmName("addStoreKey") val addStore get() = ADD_STORE
    @get:JvmName("addServiceKey") val addService get() = ADD_SERVICE
    @get:JvmName("addFundKey") val addFund get() = ADD_FUND
    @get:JvmName("addAccKey") val addAcc get() = ADD_ACC
    @get:JvmName("addDepositKey") val addDeposit get() = ADD_DEPOSIT
    @get:JvmName("addWithdrawalKey") val addWithdrawal get() = ADD_WITHDRAWAL
    @get:JvmName("addCostKey") val addCost get() = ADD_COST
    @get:JvmName("addBackSellKey") val addBackSell get() = ADD_BACK_SELL
    @get:JvmName("addBackBuyKey") val addBackBuy get() = ADD_BACK_BUY
    @get:JvmName("addOrderKey") val addOrder get() = ADD_ORDER
    /**
     * addOrderPermission returns the same key as addOrder, so both read one stored level.
     */
    @get:JvmName("addOrderPermissionKey") val addOrderPermission get() = ADD_ORDER
    @get:JvmName("viewPersonKey") val viewPerson get() = VIEW_PERSON
    @get:JvmName("viewSellKey") val viewSell get() = VIEW_SELL
    @get:JvmName("viewBuyKey") val viewBuy get() = VIEW_BUY
    @get:JvmName("viewReciveKey") val viewRecive get() = VIEW_RECIVE
    @get:JvmName("viewPayKey") val viewPay get() = VIEW_PAY
    @get:JvmName("viewChequeKey") val viewCheque get() = VIEW_CHEQUE
    @get:JvmName("viewProductKey") val viewProduct get() = VIEW_PRODUCT
    @get:JvmName("viewBuyPriceKey") val viewBuyPrice get() = VIEW_BUY_PRICE
    @get:JvmName("viewInventoryKey") val viewInventory get() = VIEW_INVENTORY
    @get:JvmName("viewInputKey") val viewInput get() = VIEW_INPUT
    @get:JvmName("viewOutputKey") val viewOutput get() = VIEW_OUTPUT
    @get:JvmName("viewStoreKey") val viewStore get() = VIEW_STORE
    @get:JvmName("viewServiceKey") val viewService get() = VIEW_SERVICE
    @get:JvmName("viewFundKey") val viewFund get() = VIEW_FUND
    @get:JvmName("viewAccKey") val viewAcc get() = VIEW_ACC
    /**
     * viewBankAccount and currentUser both return VIEW_ACC, which canAccess checks against the
     * fund_acc table.
     */
    @get:JvmName("viewBankAccountKey") val viewBankAccount get() = VIEW_ACC
    @get:JvmName("currentUserKey") val currentUser get() = VIEW_ACC
    @get:JvmName("viewDepositKey") val viewDeposit get() = VIEW_DEPOSIT
    @get:JvmName("viewWithdrawalKey") val viewWithdrawal get() = VIEW_WITHDRAWAL
    @get:JvmName("viewCostKey") val viewCost get() = VIEW_COST
    @get:JvmName("viewReportPartKey") val viewReportPart get() = VIEW_REPORT_PART
    @get:JvmName("viewBackSellKey") val viewBackSell get() = VIEW_BACK_SELL
    @get:JvmName("viewBackBuyKey") val viewBackBuy get() = VIEW_BACK_BUY
    @get:JvmName("viewOrderKey") val viewOrder get() = VIEW_ORDER
    @get:JvmName("editPersonKey") val editPerson get() = EDIT_PERSON
    @get:JvmName("editSellKey") val editSell get() = EDIT_SELL
    @get:JvmName("editBuyKey") val editBuy get() = EDIT_BUY
    @get:JvmName("editReciveKey") val editRecive get() = EDIT_RECIVE
    @get:JvmName("editPayKey") val editPay get() = EDIT_PAY
    @get:JvmName("editChequeKey") val editCheque get() = EDIT_CHEQUE
    @get:JvmName("editProductKey") val editProduct get() = EDIT_PRODUCT
    @get:JvmName("editInputKey") val editInput get() = EDIT_INPUT
    @get:JvmName("editOutputKey") val editOutput get() = EDIT_OUTPUT
    @get:JvmName("editStoreKey") val editStore get() = EDIT_STORE
    @get:JvmName("editServiceKey") val editService get() = EDIT_SERVICE
    @get:JvmName("editFundKey") val editFund get() = EDIT_FUND
    @get:JvmName("editAccKey") val editAcc get() = EDIT_ACC
    /**
     * deleteAccess returns EDIT_ACC. None of the keys here is a delete key, so a check through
     * this alias uses that key's edit level.
     */
    @get:JvmName("deleteAccessKey") val deleteAccess get() = EDIT_ACC
    @get:JvmName("editDepositKey") val editDeposit get() = EDIT_DEPOSIT
    @get:JvmName("editWithdrawalKey") val editWithdrawal get() = EDIT_WITHDRAWAL
    @get:JvmName("editCostKey") val editCost get() = EDIT_COST
    @get:JvmName("editBackSellKey") val editBackSell get() = EDIT_BACK_SELL
    @get:JvmName("editBackBuyKey") val editBackBuy get() = EDIT_BACK_BUY
    @get:JvmName("editOrderKey") val editOrder get() = EDIT_ORDER
    @get:JvmName("editOrderPermissionKey") val editOrderPermission get() = EDIT_ORDER
    /**
     * access_buy_price returns VIEW_BUY_PRICE and access_p_ returns VIEW_INVENTORY; both are
     * checked against product rows.
     */
    @get:JvmName("access_buy_priceKey") val access_buy_price get() = VIEW_BUY_PRICE
    @get:JvmName("access_p_Key") val access_p_ get() = VIEW_INVENTORY
    /**
     * Computed on each read through isAdmin(). The JVM name avoids a clash with that function's
     * own isAdmin() signature.
     */
    @get:JvmName("adminValue") val isAdmin: Boolean get() = isAdmin()

    /**
     * Short forms that return the same keys as getEditEditPay, getEditEditRecive, getEditEditCost
     * and getViewRecive.
     */
    fun getEditPay() = EDIT_PAY
    fun getEditRecive() = EDIT_RECIVE
    fun getEditCost() = EDIT_COST
    fun getViewReceive() = VIEW_RECIVE
    /** The person list is the screen whose level getCurrentKey names. */
    fun getCurrentKey() = VIEW_PERSON
    /**
     * getCatalogPermission, accessKey, hideBuyPriceKey and hideSellPriceKey return, in turn, the
     * order view, product add, buy price view and product view keys.
     */
    fun getCatalogPermission() = VIEW_ORDER
    fun accessKey() = ADD_PRODUCT
    fun hideBuyPriceKey() = VIEW_BUY_PRICE
    fun hideSellPriceKey() = VIEW_PRODUCT

    /**
     * Same result as getLevel, including DENIED_LEVEL for owner sessions and admin marketers.
     */
    fun getPermissionLevel(permission: String?) = getLevel(permission)
    /**
     * Same as reset: writes the default levels, which make canAccess refuse every key for a
     * non-admin marketer.
     */
    fun resetPermissions() = reset()

    /** True when the logged-in marketer may not do `access` on the row `id` (see canAccess). */
    fun isDenied(access: String, id: Long) = canAccess(access, id)
    /**
     * Same answer as isDenied; the arguments pass to canAccess unchanged.
     */
    fun checkAccessDenied(access: String, id: Long) = canAccess(access, id)
    /**
     * Same answer as isDenied; the arguments pass to canAccess unchanged.
     */
    fun hasRestriction(access: String, id: Long) = canAccess(access, id)

    /**
     * Returns the default edit level that reset writes, not a level stored for any key. getLevel
     * reads a stored level.
     */
    fun getEditLevel(): Int {
        return EDIT_LEVEL
    }

    fun getViewLevel(): Int {
        return VIEW_LEVEL
    }

    fun getPartialLevel(): Int {
        return PARTIAL_LEVEL
    }

    /**
     * Returns 2, the value getLevel gives owner sessions and admin marketers, and the level at
     * which canAccess allows access.
     */
    fun getDeniedLevel(): Int {
        return DENIED_LEVEL
    }

    fun getLockedLevel(): Int {
        return LOCKED_LEVEL
    }

    fun getAddLevel(): Int {
        return ADD_LEVEL
    }


    /**
     * Returns the admin key string, the entry isAdmin reads and load writes.
     */
    fun getAdmin(): String {
        return ADMIN
    }

    fun getAddPerson(): String {
        return ADD_PERSON
    }

    fun getAddSell(): String {
        return ADD_SELL
    }

    fun getAddBuy(): String {
        return ADD_BUY
    }

    fun getAddRecive(): String {
        return ADD_RECIVE
    }

    fun getAddPay(): String {
        return ADD_PAY
    }

    fun getAddCheque(): String {
        return ADD_CHEQUE
    }

    fun getAddProduct(): String {
        return ADD_PRODUCT
    }

    fun getAddInput(): String {
        return ADD_INPUT
    }

    fun getAddOutput(): String {
        return ADD_OUTPUT
    }

    fun getAddStore(): String {
        return ADD_STORE
    }

    fun getAddService(): String {
        return ADD_SERVICE
    }

    fun getAddFund(): String {
        return ADD_FUND
    }

    fun getAddAcc(): String {
        return ADD_ACC
    }

    fun getAddDeposit(): String {
        return ADD_DEPOSIT
    }

    fun getAddWithdrawal(): String {
        return ADD_WITHDRAWAL
    }

    fun getAddCost(): String {
        return ADD_COST
    }

    fun getAddBackSell(): String {
        return ADD_BACK_SELL
    }

    fun getAddBackBuy(): String {
        return ADD_BACK_BUY
    }

    fun getAddOrder(): String {
        return ADD_ORDER
    }

    fun getViewPerson(): String {
        return VIEW_PERSON
    }

    fun getViewSell(): String {
        return VIEW_SELL
    }

    fun getViewBuy(): String {
        return VIEW_BUY
    }

    fun getViewRecive(): String {
        return VIEW_RECIVE
    }

    fun getViewPay(): String {
        return VIEW_PAY
    }

    fun getViewCheque(): String {
        return VIEW_CHEQUE
    }

    fun getViewProduct(): String {
        return VIEW_PRODUCT
    }

    fun getViewBuyPrice(): String {
        return VIEW_BUY_PRICE
    }

    fun getViewInventory(): String {
        return VIEW_INVENTORY
    }

    fun getViewInput(): String {
        return VIEW_INPUT
    }

    fun getViewOutput(): String {
        return VIEW_OUTPUT
    }

    fun getViewStore(): String {
        return VIEW_STORE
    }

    fun getViewService(): String {
        return VIEW_SERVICE
    }

    fun getViewFund(): String {
        return VIEW_FUND
    }

    fun getViewAcc(): String {
        return VIEW_ACC
    }

    fun getViewDeposit(): String {
        return VIEW_DEPOSIT
    }

    fun getViewWithdrawal(): String {
        return VIEW_WITHDRAWAL
    }

    fun getViewCost(): String {
        return VIEW_COST
    }

    fun getViewReportPart(): String {
        return VIEW_REPORT_PART
    }

    fun getViewBackSell(): String {
        return VIEW_BACK_SELL
    }

    fun getViewBackBuy(): String {
        return VIEW_BACK_BUY
    }

    fun getViewOrder(): String {
        return VIEW_ORDER
    }

    /**
     * Each getEditEdit function, through getEditEditOrder, returns one EDIT_ key string.
     */
    fun getEditEditPerson(): String {
        return EDIT_PERSON
    }

    fun getEditEditSell(): String {
        return EDIT_SELL
    }

    fun getEditEditBuy(): String {
        return EDIT_BUY
    }

    fun getEditEditRecive(): String {
        return EDIT_RECIVE
    }

    fun getEditEditPay(): String {
        return EDIT_PAY
    }

    fun getEditEditCheque(): String {
        return EDIT_CHEQUE
    }

    fun getEditEditProduct(): String {
        return EDIT_PRODUCT
    }

    fun getEditEditInput(): String {
        return EDIT_INPUT
    }

    fun getEditEditOutput(): String {
        return EDIT_OUTPUT
    }

    fun getEditEditStore(): String {
        return EDIT_STORE
    }

    fun getEditEditService(): String {
        return EDIT_SERVICE
    }

    fun getEditEditFund(): String {
        return EDIT_FUND
    }

    fun getEditEditAcc(): String {
        return EDIT_ACC
    }

    fun getEditEditDeposit(): String {
        return EDIT_DEPOSIT
    }

    fun getEditEditWithdrawal(): String {
        return EDIT_WITHDRAWAL
    }

    fun getEditEditCost(): String {
        return EDIT_COST
    }

    fun getEditEditBackSell(): String {
        return EDIT_BACK_SELL
    }

    fun getEditEditBackBuy(): String {
        return EDIT_BACK_BUY
    }

    fun getEditEditOrder(): String {
        return EDIT_ORDER
    }

    /**
     * For a marketer, every entry ends at 0 after this, so canAccess refuses each key until load
     * writes the server's levels. Owner sessions are unaffected because getLevel and isAdmin do
     * not read the entries for them.
     */
    fun reset() {
        // An admin value of 0 makes isAdmin false for a marketer until load stores 1.
        setPermission(ADMIN, 0)
        setPermission(ADD_PERSON, ADD_LEVEL)
        setPermission(ADD_SELL, ADD_LEVEL)
        setPermission(ADD_BUY, ADD_LEVEL)
        setPermission(ADD_RECIVE, ADD_LEVEL)
        setPermission(ADD_PAY, ADD_LEVEL)
        setPermission(ADD_CHEQUE, ADD_LEVEL)
        setPermission(ADD_PRODUCT, ADD_LEVEL)
        setPermission(ADD_INPUT, ADD_LEVEL)
        setPermission(ADD_OUTPUT, ADD_LEVEL)
        setPermission(ADD_STORE, ADD_LEVEL)
        setPermission(ADD_SERVICE, ADD_LEVEL)
        setPermission(ADD_FUND, ADD_LEVEL)
        setPermission(ADD_ACC, ADD_LEVEL)
        setPermission(ADD_DEPOSIT, ADD_LEVEL)
        setPermission(ADD_WITHDRAWAL, ADD_LEVEL)
        setPermission(ADD_COST, ADD_LEVEL)
        setPermission(ADD_BACK_SELL, ADD_LEVEL)
        setPermission(ADD_BACK_BUY, ADD_LEVEL)
        setPermission(ADD_ORDER, ADD_LEVEL)

        setPermission(VIEW_PERSON, VIEW_LEVEL)
        setPermission(VIEW_SELL, VIEW_LEVEL)
        setPermission(VIEW_BUY, VIEW_LEVEL)
        setPermission(VIEW_RECIVE, VIEW_LEVEL)
        setPermission(VIEW_PAY, VIEW_LEVEL)
        setPermission(VIEW_CHEQUE, VIEW_LEVEL)
        setPermission(VIEW_PRODUCT, VIEW_LEVEL)
        setPermission(VIEW_BUY_PRICE, VIEW_LEVEL)
        setPermission(VIEW_INVENTORY, VIEW_LEVEL)
        setPermission(VIEW_INPUT, VIEW_LEVEL)
        setPermission(VIEW_OUTPUT, VIEW_LEVEL)
        setPermission(VIEW_STORE, VIEW_LEVEL)
        setPermission(VIEW_SERVICE, VIEW_LEVEL)
        setPermission(VIEW_FUND, VIEW_LEVEL)
        setPermission(VIEW_ACC, VIEW_LEVEL)
        setPermission(VIEW_DEPOSIT, VIEW_LEVEL)
        setPermission(VIEW_WITHDRAWAL, VIEW_LEVEL)
        setPermission(VIEW_COST, VIEW_LEVEL)
        setPermission(VIEW_REPORT_PART, VIEW_LEVEL)
        setPermission(VIEW_BACK_SELL, VIEW_LEVEL)
        setPermission(VIEW_BACK_BUY, VIEW_LEVEL)
        setPermission(VIEW_ORDER, VIEW_LEVEL)

        setPermission(EDIT_PERSON, EDIT_LEVEL)
        setPermission(EDIT_SELL, EDIT_LEVEL)
        setPermission(EDIT_BUY, EDIT_LEVEL)
        setPermission(EDIT_RECIVE, EDIT_LEVEL)
        setPermission(EDIT_PAY, EDIT_LEVEL)
        setPermission(EDIT_CHEQUE, EDIT_LEVEL)
        setPermission(EDIT_PRODUCT, EDIT_LEVEL)
        setPermission(EDIT_INPUT, EDIT_LEVEL)
        setPermission(EDIT_OUTPUT, EDIT_LEVEL)
        setPermission(EDIT_STORE, EDIT_LEVEL)
        setPermission(EDIT_SERVICE, EDIT_LEVEL)
        setPermission(EDIT_FUND, EDIT_LEVEL)
        setPermission(EDIT_ACC, EDIT_LEVEL)
        setPermission(EDIT_DEPOSIT, EDIT_LEVEL)
        setPermission(EDIT_WITHDRAWAL, EDIT_LEVEL)
        setPermission(EDIT_COST, EDIT_LEVEL)
        // EDIT_BACK_BUY is written before EDIT_BACK_SELL here. The order does not matter because
        // each call writes only its own key.
        setPermission(EDIT_BACK_BUY, EDIT_LEVEL)
        setPermission(EDIT_BACK_SELL, EDIT_LEVEL)
        setPermission(EDIT_ORDER, EDIT_LEVEL)
    }


    /**
     * Each call opens its own editor and applies one value, so reset and load make one write per
     * key. A later call for the same key replaces the earlier value.
     */
    fun setPermission(permission: String?, level: Int) {
        PremiumManager.getPreferences().edit().putInt(permission, level).apply()
    }

    /**
     * True for any session not logged in as a marketer, such as the owner. A marketer is admin
     * only when the stored admin entry is exactly 1, so a missing entry (read as 0) or any other
     * number means not admin.
     */
    fun isAdmin(): Boolean {
        return !SessionManager.isLogAsMarketer() || PremiumManager
            .getPreferences().getInt(ADMIN, 0) == 1
    }

    /**
     * The permission screen stores each selector's index: admin and the add permissions
     * 0 = yes, 1 = no; view and edit 0 = all, 1 = own rows only, 2 = none. Levels are kept as
     * 0 none / 1 own / 2 all, and admin as 1 = yes.
     */
    private fun levelsOf(screen: JSONObject): JSONObject {
        // Built as a new object, so the screen object passed in is left as it was. Every input key
        // is copied, including keys that load never reads. Example:
        // {"admin":0,"add_sell":1,"view_sell":1,"edit_sell":0} becomes
        // {"admin":1,"add_sell":0,"view_sell":1,"edit_sell":2}.
        val levels = JSONObject()
        val keys = screen.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // A missing or non-numeric value gives -1, which becomes level 0 below, the level
            // canAccess refuses.
            val index = screen.optInt(key, -1)
            val level = when {
                index < 0 -> 0
                // Admin is tested before the prefix rule. Index 0 (yes) stores 1, and any other
                // index stores 0.
                key == ADMIN -> if (index == 0) 1 else 0
                // For yes/no selectors, index 0 gives FULL_LEVEL (2) and anything else gives 0.
                // Other keys fall to the else branch, 2 − index clamped at 0: index 0 gives 2, 1
                // gives 1, 2 gives 0, and any index above 2 also gives 0.
                key.startsWith("add_") || key == VIEW_REPORT_PART -> if (index == 0) FULL_LEVEL else 0
                else -> maxOf(0, FULL_LEVEL - index)
            }
            levels.put(key, level)
        }
        return levels
    }

    /** Stores the permissions the server keeps for the logged-in marketer. */
    fun load(screenJSONObject: JSONObject) {
        // Conversion comes first. reset then writes the defaults, and each line below overwrites
        // one key with its converted level.
        val permitionsJSONObject = levelsOf(screenJSONObject)
        reset()
        // Admin becomes 1 or 0 here, which decides isAdmin, and so getLevel, for every later
        // check.
        setPermission(ADMIN, Extensions.getJsonInt(permitionsJSONObject, ADMIN))
        setPermission(ADD_PERSON, Extensions.getJsonInt(permitionsJSONObject, ADD_PERSON))
        setPermission(ADD_SELL, Extensions.getJsonInt(permitionsJSONObject, ADD_SELL))
        setPermission(ADD_BUY, Extensions.getJsonInt(permitionsJSONObject, ADD_BUY))
        setPermission(ADD_RECIVE, Extensions.getJsonInt(permitionsJSONObject, ADD_RECIVE))
        setPermission(ADD_PAY, Extensions.getJsonInt(permitionsJSONObject, ADD_PAY))
        setPermission(ADD_CHEQUE, Extensions.getJsonInt(permitionsJSONObject, ADD_CHEQUE))
        setPermission(ADD_PRODUCT, Extensions.getJsonInt(permitionsJSONObject, ADD_PRODUCT))
        setPermission(ADD_INPUT, Extensions.getJsonInt(permitionsJSONObject, ADD_INPUT))
        setPermission(ADD_OUTPUT, Extensions.getJsonInt(permitionsJSONObject, ADD_OUTPUT))
        setPermission(ADD_STORE, Extensions.getJsonInt(permitionsJSONObject, ADD_STORE))
        setPermission(ADD_SERVICE, Extensions.getJsonInt(permitionsJSONObject, ADD_SERVICE))
        setPermission(ADD_FUND, Extensions.getJsonInt(permitionsJSONObject, ADD_FUND))
        setPermission(ADD_ACC, Extensions.getJsonInt(permitionsJSONObject, ADD_ACC))
        setPermission(ADD_DEPOSIT, Extensions.getJsonInt(permitionsJSONObject, ADD_DEPOSIT))
        setPermission(ADD_WITHDRAWAL, Extensions.getJsonInt(permitionsJSONObject, ADD_WITHDRAWAL))
        setPermission(ADD_COST, Extensions.getJsonInt(permitionsJSONObject, ADD_COST))
        setPermission(ADD_BACK_SELL, Extensions.getJsonInt(permitionsJSONObject, ADD_BACK_SELL))
        setPermission(ADD_BACK_BUY, Extensions.getJsonInt(permitionsJSONObject, ADD_BACK_BUY))
        setPermission(ADD_ORDER, Extensions.getJsonInt(permitionsJSONObject, ADD_ORDER))

        // View levels are 0, 1 or 2 after levelsOf. A 1 sends canAccess to the row-owner check.
        setPermission(VIEW_PERSON, Extensions.getJsonInt(permitionsJSONObject, VIEW_PERSON))
        setPermission(VIEW_SELL, Extensions.getJsonInt(permitionsJSONObject, VIEW_SELL))
        setPermission(VIEW_BUY, Extensions.getJsonInt(permitionsJSONObject, VIEW_BUY))
        setPermission(VIEW_RECIVE, Extensions.getJsonInt(permitionsJSONObject, VIEW_RECIVE))
        setPermission(VIEW_PAY, Extensions.getJsonInt(permitionsJSONObject, VIEW_PAY))
        setPermission(VIEW_CHEQUE, Extensions.getJsonInt(permitionsJSONObject, VIEW_CHEQUE))
        setPermission(VIEW_PRODUCT, Extensions.getJsonInt(permitionsJSONObject, VIEW_PRODUCT))
        setPermission(VIEW_BUY_PRICE, Extensions.getJsonInt(permitionsJSONObject, VIEW_BUY_PRICE))
        setPermission(VIEW_INVENTORY, Extensions.getJsonInt(permitionsJSONObject, VIEW_INVENTORY))
        setPermission(VIEW_INPUT, Extensions.getJsonInt(permitionsJSONObject, VIEW_INPUT))
        setPermission(VIEW_OUTPUT, Extensions.getJsonInt(permitionsJSONObject, VIEW_OUTPUT))
        setPermission(VIEW_STORE, Extensions.getJsonInt(permitionsJSONObject, VIEW_STORE))
        setPermission(VIEW_SERVICE, Extensions.getJsonInt(permitionsJSONObject, VIEW_SERVICE))
        setPermission(VIEW_FUND, Extensions.getJsonInt(permitionsJSONObject, VIEW_FUND))
        setPermission(VIEW_ACC, Extensions.getJsonInt(permitionsJSONObject, VIEW_ACC))
        setPermission(VIEW_DEPOSIT, Extensions.getJsonInt(permitionsJSONObject, VIEW_DEPOSIT))
        setPermission(VIEW_WITHDRAWAL, Extensions.getJsonInt(permitionsJSONObject, VIEW_WITHDRAWAL))
        setPermission(VIEW_COST, Extensions.getJsonInt(permitionsJSONObject, VIEW_COST))
        setPermission(VIEW_BACK_SELL, Extensions.getJsonInt(permitionsJSONObject, VIEW_BACK_SELL))
        setPermission(VIEW_BACK_BUY, Extensions.getJsonInt(permitionsJSONObject, VIEW_BACK_BUY))
        // Report part arrives as 0 or 2 only, like the add keys, so it never reaches the row
        // check.
        setPermission(VIEW_REPORT_PART, Extensions.getJsonInt(permitionsJSONObject, VIEW_REPORT_PART))
        setPermission(VIEW_ORDER, Extensions.getJsonInt(permitionsJSONObject, VIEW_ORDER))

        // Edit levels follow the same 0/1/2 scheme as view levels and share their tables in
        // canAccess.
        setPermission(EDIT_PERSON, Extensions.getJsonInt(permitionsJSONObject, EDIT_PERSON))
        setPermission(EDIT_SELL, Extensions.getJsonInt(permitionsJSONObject, EDIT_SELL))
        setPermission(EDIT_BUY, Extensions.getJsonInt(permitionsJSONObject, EDIT_BUY))
        setPermission(EDIT_RECIVE, Extensions.getJsonInt(permitionsJSONObject, EDIT_RECIVE))
        setPermission(EDIT_PAY, Extensions.getJsonInt(permitionsJSONObject, EDIT_PAY))
        setPermission(EDIT_CHEQUE, Extensions.getJsonInt(permitionsJSONObject, EDIT_CHEQUE))
        setPermission(EDIT_PRODUCT, Extensions.getJsonInt(permitionsJSONObject, EDIT_PRODUCT))
        setPermission(EDIT_INPUT, Extensions.getJsonInt(permitionsJSONObject, EDIT_INPUT))
        setPermission(EDIT_OUTPUT, Extensions.getJsonInt(permitionsJSONObject, EDIT_OUTPUT))
        setPermission(EDIT_STORE, Extensions.getJsonInt(permitionsJSONObject, EDIT_STORE))
        setPermission(EDIT_SERVICE, Extensions.getJsonInt(permitionsJSONObject, EDIT_SERVICE))
        setPermission(EDIT_FUND, Extensions.getJsonInt(permitionsJSONObject, EDIT_FUND))
        setPermission(EDIT_ACC, Extensions.getJsonInt(permitionsJSONObject, EDIT_ACC))
        setPermission(EDIT_DEPOSIT, Extensions.getJsonInt(permitionsJSONObject, EDIT_DEPOSIT))
        setPermission(EDIT_WITHDRAWAL, Extensions.getJsonInt(permitionsJSONObject, EDIT_WITHDRAWAL))
        setPermission(EDIT_COST, Extensions.getJsonInt(permitionsJSONObject, EDIT_COST))
        setPermission(EDIT_BACK_SELL, Extensions.getJsonInt(permitionsJSONObject, EDIT_BACK_SELL))
        setPermission(EDIT_BACK_BUY, Extensions.getJsonInt(permitionsJSONObject, EDIT_BACK_BUY))
        setPermission(EDIT_ORDER, Extensions.getJsonInt(permitionsJSONObject, EDIT_ORDER))
    }

    /**
     * Reads the stored level for one key. Owner sessions and admin marketers always get
     * DENIED_LEVEL (2) without reading preferences. Other marketers get the stored value, or 0
     * when the key was never written.
     */
    fun getLevel(permission: String?): Int {
        if (!SessionManager.isLogAsMarketer()) return DENIED_LEVEL
        if (isAdmin()) return DENIED_LEVEL

        return PremiumManager.getPreferences().getInt(permission, 0)
    }

    /**
     * True when the logged-in marketer is refused `access` (on the row `id`); the owner and
     * admin marketers are never refused. Callers stop the screen when it answers true.
     */
    fun canAccess(access: String, id: Long): Boolean {
        // A non-marketer session returns here before any level is read.
        if (!SessionManager.isLogAsMarketer()) return false
        if (getLevel(ADMIN) == 1) return false

        // An admin marketer gets DENIED_LEVEL from getLevel, so the next line lets it through.
        val level = getLevel(access)
        if (level == DENIED_LEVEL) return false

        // Level 0 refuses without looking at the row.
        if (level == 0) return true

        // Yes/no keys have no row to check, so any level other than 0 or 2 counts as allowed for
        // them.
        if (
            access == ADD_PERSON ||
            access == ADD_SELL ||
            access == ADD_BUY ||
            access == ADD_RECIVE ||
            access == ADD_PAY ||
            access == ADD_CHEQUE ||
            access == ADD_PRODUCT ||
            access == ADD_INPUT ||
            access == ADD_OUTPUT ||
            access == ADD_STORE ||
            access == ADD_SERVICE ||
            access == ADD_FUND ||
            access == ADD_ACC ||
            access == ADD_DEPOSIT ||
            access == ADD_WITHDRAWAL ||
            access == ADD_COST ||
            access == ADD_BACK_SELL ||
            access == ADD_BACK_BUY ||
            access == ADD_ORDER ||
            access == VIEW_REPORT_PART
        ) return false

        // Each key group below names the table that holds its rows. No key appears in two groups,
        // so at most one assignment runs, and a key that is in no group reads no table.
        var query = ""
        if (access == VIEW_PERSON
            || access == EDIT_PERSON
        ) query = buildQuery("person", id)

        if (access == VIEW_SELL
            || access == VIEW_BUY
            || access == EDIT_SELL
            || access == EDIT_BUY
        ) query = buildQuery("buy_sell", id)

        if (access == VIEW_RECIVE
            || access == VIEW_PAY
            || access == EDIT_RECIVE
            || access == EDIT_PAY
        ) query = buildQuery("pay_recive", id)

        if (access == VIEW_CHEQUE
            || access == EDIT_CHEQUE
        ) query = buildQuery("cheque", id)

        // Buy price and inventory views are checked against the product row, like the product
        // view.
        if (access == VIEW_PRODUCT
            || access == VIEW_BUY_PRICE
            || access == VIEW_INVENTORY
            || access == EDIT_PRODUCT
        ) query = buildQuery("product", id)

        if (access == VIEW_INPUT
            || access == VIEW_OUTPUT
            || access == EDIT_INPUT
            || access == EDIT_OUTPUT
        ) query = buildQuery("in_out", id)

        if (access == VIEW_STORE
            || access == EDIT_STORE
        ) query = buildQuery("store", id)

        if (access == VIEW_SERVICE
            || access == EDIT_SERVICE
        ) query = buildQuery("service", id)

        // Fund and account keys share one table, fund_acc.
        if (access == VIEW_FUND
            || access == VIEW_ACC
            || access == EDIT_FUND
            || access == EDIT_ACC
        ) query = buildQuery("fund_acc", id)

        if (access == VIEW_DEPOSIT
            || access == EDIT_DEPOSIT
        ) query = buildQuery("deposit", id)

        if (access == VIEW_WITHDRAWAL
            || access == EDIT_WITHDRAWAL
        ) query = buildQuery("withdrawal", id)

        if (access == VIEW_COST
            || access == EDIT_COST
        ) query = buildQuery("cost", id)

        if (access == VIEW_BACK_SELL
            || access == VIEW_BACK_BUY
            || access == EDIT_BACK_BUY
            || access == EDIT_BACK_SELL
        ) query = buildQuery("back_buy_sell", id)

        // The table name is passed to buildQuery exactly as orderr.
        if (access == VIEW_ORDER
            || access == EDIT_ORDER
        ) query = buildQuery("orderr", id)

        // Refused unless the row's creator equals the session user name. Example: a marketer m1
        // with view_sell at 1 who asks for row 42 is allowed only if buy_sell row 42 holds m1 in
        // that column; if it holds m2, the answer is true.
        return SessionManager.getUserName() != query
    }

    /**
     * Reads the string in the column that DbTableHelper names insertByUserColumn, for row id of
     * tableName. canAccess compares that string with the user name.
     */
    fun buildQuery(tableName: String, id: Long): String {
        return DbTableHelper().readString(
            tableName, DbTableHelper().insertByUserColumn, id
        )
    }
}
