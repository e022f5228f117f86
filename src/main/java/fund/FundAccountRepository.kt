package fund

import android.app.Activity
import android.content.Intent
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.fund_acc.account.ActivityViewBankAccount
import ir.zallemex.supermarket.fund_acc.fund.ActivityViewFund
import tools.CursorUtils
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.SettingTable

/**
 * The fund_acc table: cash funds (type 0, the default fund is fund_acc_id 1) and bank accounts
 * (type 1). deposit, withdrawal and balance are totals of the deposit and withdrawal rows of each
 * row in the selected fiscal year (an opening balance is its first deposit row; a new year starts
 * with one opening row per fund); they are recomputed for rows flagged with must_update, or on
 * demand. The default fund/account for new payments is the setting "fund_def".
 */
object FundAccountRepository : DbTableHelper() {
    val instance get() = this
    val table get() = this

    const val FUND_TYPE = 0
    const val ACCOUNT_TYPE = 1
    private const val DEFAULT_FUND_ID = 1L
    private const val DEFAULT_KEY = "fund_def"

    fun getColumns(): List<ColumnDef> =
        listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("fund_acc_id", integerType),
            ColumnDef("name", textType),
            ColumnDef("owner_name", textType),
            ColumnDef("type", integerDefaultZeroType),
            ColumnDef("bank_branch", textType),
            ColumnDef("shaba_number", textType),
            ColumnDef("account_number", textType),
            ColumnDef("card_number", textType),
            ColumnDef("deposit", textType),
            ColumnDef("withdrawal", textType),
            ColumnDef("balance", textType),
            ColumnDef(infoColumn, textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(mustUpdateFlag, integerDefaultZeroType)
        )

    /** fund_acc rows carry no date_time: reports filter them by their insert time (millis). */
    override val dateColumn: String get() = insertTimeColumn

    // ─── types ───
    fun getTypeName() = FUND_TYPE
    fun accountType() = ACCOUNT_TYPE
    val fundAccountType get() = FUND_TYPE
    val bankAccountType get() = ACCOUNT_TYPE
    val cashTypeId get() = FUND_TYPE
    fun getPrimaryType() = ACCOUNT_TYPE
    fun getSecondaryType() = FUND_TYPE
    fun getTypeCash() = FUND_TYPE
    fun getCashType() = FUND_TYPE
    fun cashType() = FUND_TYPE
    fun getDefaultType() = FUND_TYPE
    fun depositType() = FUND_TYPE
    fun withdrawalType() = ACCOUNT_TYPE
    /** The default kind is the cash fund, which takes the shop's cash income. */
    fun getDefaultKind() = FUND_TYPE
    val incomeType get() = FUND_TYPE

    fun getType(id: Long) = readInt("fund_acc", "type", id)
    fun getTypeById(id: Long) = getType(id)
    fun getFundType(id: Long) = getType(id)
    fun getFundAccType(id: Long) = getType(id)
    fun getFundAccountType(id: Long) = getType(id)
    fun fundAccType(id: Long) = getType(id)
    fun typeOf(id: Long) = getType(id)
    fun getKind(id: Long) = getType(id)

    // ─── names ───
    fun getName(id: Long) = readString("fund_acc", "name", id)
    fun getNameById(id: Long) = getName(id)
    fun nameById(id: Long) = getName(id)
    fun fundAccName(id: Long) = getName(id)
    fun getFundAccountName(id: Long) = getName(id)
    fun fundAccountTitle(id: Long) = getName(id)
    fun getFundAccTitle(id: Long) = getName(id)
    fun describeFund(id: Long) = getName(id)
    fun describeFundAccount(id: Long) = getName(id)
    fun labelOf(id: Long) = getName(id)

    /** The name in bold; a bank account adds its account number. */
    fun getDescriptionHtml(id: Long): String {
        val number = readString("fund_acc", "account_number", id)
        return "<b>" + getName(id) + "</b>" + if (getType(id) == ACCOUNT_TYPE && number.isNotEmpty()) " <small>$number</small>" else ""
    }
    fun getNameHtmlById(id: Long) = getDescriptionHtml(id)
    fun getFundAccHtml(id: Long) = getDescriptionHtml(id)
    fun getHtmlName(id: Long) = getDescriptionHtml(id)

    fun getBalance(id: Long) = readDouble("fund_acc", "balance", id)
    fun balanceOf(id: Long) = getBalance(id)

    fun lastInsertedId() = DatabaseManager.getLastId("fund_acc")

    // ─── default and current rows ───
    fun getDefaultFundAccId(): Long = SettingTable.getLongOrDefault(DEFAULT_KEY, DEFAULT_FUND_ID)
    fun getCurrentFundAccountId() = getDefaultFundAccId()
    /** A new cost starts on the default fund/account. */
    fun nextId() = getDefaultFundAccId()

    /** The default id as last read by loadDefaults. */
    var defaultAccountId: Long = DEFAULT_FUND_ID
    fun loadDefaults() {
        defaultAccountId = getDefaultFundAccId()
    }

    fun setDefault(id: Long) {
        SettingTable.putString(DEFAULT_KEY, "" + id)
        defaultAccountId = id
    }
    fun setDefaultFund(id: Long) = setDefault(id)

    /** The fund or account whose screen is open. */
    var currentFundId: Long = 0
    fun setCurrentAccount(id: Long) {
        currentFundId = id
    }

    /** The default cash fund (fund_acc_id 1) exists in every database. */
    fun ensureDefaults() {
        if (DB.exists("fund_acc", arrayListOf(KeyValue("fund_acc_id", "" + DEFAULT_FUND_ID)))) return
        DB.insert("fund_acc", arrayListOf(
            KeyValue("fund_acc_id", "" + DEFAULT_FUND_ID),
            KeyValue("name", SupermarketApp.getContext().getString(R.string.cash)),
            KeyValue("type", "" + FUND_TYPE),
            KeyValue(insertByUserColumn, "SYSTEM"),
            KeyValue(updateByUserColumn, "SYSTEM")
        ), false)
    }

    fun openFundAccount(activity: Activity, id: Long) {
        val target = if (getType(id) == ACCOUNT_TYPE) ActivityViewBankAccount::class.java else ActivityViewFund::class.java
        activity.startActivity(Intent(activity, target).putExtra("fund_acc_id", id))
    }
    fun openView(activity: Activity, id: Long) = openFundAccount(activity, id)

    fun markDeleted(id: Long, send: Boolean) = DB.markDeletedOne("fund_acc", KeyValue("fund_acc_id", "" + id), send)
    fun deleteFund(id: Long, send: Boolean) = markDeleted(id, send)

    /**
     * True (and a toast says why) when live deposit, withdrawal, payment, cheque or cost rows
     * still use the fund/account.
     */
    fun hasLinkedRecords(activity: Activity, id: Long): Boolean {
        val linked = listOf(
            "SELECT 1 FROM deposit WHERE fund_acc_id = ? AND remove = 0 LIMIT 1",
            "SELECT 1 FROM withdrawal WHERE fund_acc_id = ? AND remove = 0 LIMIT 1",
            "SELECT 1 FROM pay_recive WHERE fund_acc_id = ? AND remove = 0 LIMIT 1",
            "SELECT 1 FROM cheque WHERE fund_acc_id = ? AND remove = 0 LIMIT 1",
            "SELECT 1 FROM cost WHERE pay_from_id = ? AND remove = 0 LIMIT 1"
        ).any { sql ->
            val c = SupermarketApp.database.rawQuery(sql, arrayOf("" + id))
            val found = c.count > 0
            c.close()
            found
        }
        if (linked) tools.AppUtils.showToastRes(activity, R.string.can_not_remove_this_operation)
        return linked
    }

    // ─── totals ───
    private fun sum(table: String, id: Long): Double {
        val c = SupermarketApp.database.rawQuery(
            "SELECT price FROM $table WHERE fund_acc_id = ? AND remove = 0 ${SupermarketApp.yearFilter}", arrayOf("" + id))
        var total = java.math.BigDecimal.ZERO
        while (c.moveToNext()) total = total.add(java.math.BigDecimal.valueOf(CursorUtils.getDoubleColumn(c, "price")))
        c.close()
        return total.toDouble()
    }

    fun sumDepositByFundAccId(id: Long) = sum("deposit", id)
    fun sumWithdrawalByFundAccId(id: Long) = sum("withdrawal", id)

    /** Recomputes deposit, withdrawal and balance of one row and clears its must_update flag. */
    fun update(id: Long) {
        if (id == 0L) return
        val deposit = sumDepositByFundAccId(id)
        val withdrawal = sumWithdrawalByFundAccId(id)
        val balance = java.math.BigDecimal.valueOf(deposit).subtract(java.math.BigDecimal.valueOf(withdrawal)).toDouble()
        SupermarketApp.database.execSQL(
            "UPDATE fund_acc SET deposit = ?, withdrawal = ?, balance = ?, $mustUpdateFlag = 0 WHERE fund_acc_id = ?",
            arrayOf<Any>("" + deposit, "" + withdrawal, "" + balance, id))
    }
    fun refreshBalance(id: Long) = update(id)
    fun updateBalance(id: Long) = update(id)
    fun recalculate(id: Long) = update(id)

    private fun updateWhere(where: String) {
        val c = SupermarketApp.database.rawQuery("SELECT fund_acc_id FROM fund_acc WHERE $where", null)
        val ids = ArrayList<Long>()
        while (c.moveToNext()) ids.add(CursorUtils.getLongColumn(c, "fund_acc_id"))
        c.close()
        ids.forEach { update(it) }
    }

    /** Rows flagged with must_update. */
    fun recalcFundAccounts() = updateWhere("$mustUpdateFlag = 1")

    /** Every live row. */
    fun recalcDirtyFundAccounts() = updateWhere("$removeColumn = 0")
    fun refreshBalances() = recalcDirtyFundAccounts()
    fun refreshAllBalances() = recalcDirtyFundAccounts()
    fun resetBalances() = recalcDirtyFundAccounts()
    fun recalculateAll() = recalcDirtyFundAccounts()
}
