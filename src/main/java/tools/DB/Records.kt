/*
 * Turns one row of a named table into a mutable record. Each getter passes its table, the id and a
 * fresh record to row, which runs one query on SupermarketApp.database. Only when a row comes back
 * does row let a fill lambda copy the columns through the CursorUtils readers. Because those
 * readers turn missing columns and nulls into 0 or "", a renamed column silently reads as a
 * default instead of failing. The short functions after each getter only forward to it. Every call
 * queries again; nothing is cached, and no getter writes to the database.
 */
package tools.DB

import android.database.Cursor
import ir.zallemex.supermarket.SupermarketApp
import tools.CursorUtils

/**
 * Rows of the current tables read into plain records. Each lookup reads the live or removed row
 * whose "<table>_id" is the given id; with no such row the record keeps its defaults (0, "").
 */
object Records {
    /**
     * Both return the object itself, so Records.instance.getProduct(id) and
     * Records.loader.getProduct(id) reach the same lookups as Records.getProduct(id).
     */
    val instance get() = this
    val loader get() = this

    /** Totals of a product, person or range: the meaning of each field is set by the caller. */
    class Summary {
        /**
         * No lookup in this object creates or fills a Summary; its fields stay at 0, 0.0 or ""
         * until a caller sets them.
         */
        var id = 0L
        var startId = 0L
        var endId = 0L
        var productId = 0L
        var quantity = 0.0
        var total = 0.0
        var subtotal = 0.0
        var paid = 0.0
        var rest = 0.0
        var balance = 0.0
        var expiryDate = ""
        var expiryDateType = 0
        var lotNumber = ""
    }

    /**
     * Filled by getBuySell, where note takes the info column; productId is not read there and
     * stays 0.
     */
    class BuySell {
        var id = 0L
        var buyerId = 0L
        var sellerId = 0L
        var amount = 0.0
        var pay = 0.0
        var off = 0.0
        var offPercent = 0.0
        var name = ""
        var note = ""
        var invoiceNumber = 0L
        var haveTax = 0
        var dateTime = ""
        var updateTime = 0L
        var productId = 0L
    }

    /**
     * Filled by getPayReceive, which copies the info column into both note and extraInfo, so the
     * two match right after a lookup; productId is not set and stays 0.
     */
    class PayReceive {
        var id = 0L
        var payerId = 0L
        var receiverId = 0L
        var fundAccountId = 0L
        var buySellId = 0L
        var amount = 0.0
        var off = 0.0
        /**
         * Holds the raw is_marketer number; getPayReceive does not limit it to 0 or 1.
         */
        var marketer = 0
        var method = ""
        var isDraft = 0
        var note = ""
        var extraInfo = ""
        var dateTime = ""
        var updateTime = 0L
        var productId = 0L
    }

    /**
     * Benefit prices a sold row as a SKU line when skuId > 0, else as a product line when
     * productId > 0, else as a service line when serviceId > 0. Which of these ids is set
     * therefore decides how the row counts toward profit.
     */
    class InOut {
        var id = 0L
        var productId = 0L
        var skuId = 0L
        var serviceId = 0L
        var invoiceCostId = 0L
        var storeId = 0L
        var buySellId = 0L
        var backBuySellId = 0L
        var backAttachId = 0L
        var personId = 0L
        /**
         * When sub is 1, the quantities are in the sub-unit, and Benefit divides them by the
         * product's zarib to get main units.
         */
        var input = 0.0
        var output = 0.0
        var sub = 0
        var finished = 0
        var noBenefit = 0
        var fee = 0.0
        var price = 0.0
        var off = 0.0
        var offPercent = 0.0
        var tax = 0.0
        var serviceFixPrice = 0.0
        var unit = ""
        var lotInfo = ""
        var lotNumber = ""
        var lotNote = ""
        var invoiceInfo = ""
        var dateTime = ""
        var expiryDate = ""
        var expiryDateType = 0
        /** The row's update time, which names the version of its image. */
        var extraId = 0L
    }

    /**
     * One line (in_out row) of an invoice as the return lists show it: personId is the user who
     * wrote it, serviceId the product, invoiceInfo the line's date, lotNote its note.
     */
    class Line {
        /**
         * Text, because insert_by_user is read with the string reader, so a missing value gives ""
         * rather than 0.
         */
        var id = 0L
        var personId = ""
        var serviceId = 0L
        var invoiceInfo = ""
        var lotNote = ""
    }

    /** The in_out row a return is attached to. */
    class BackAttach {
        /**
         * getBackAttach copies only these columns from the in_out row, and discount and tax
         * columns are left out.
         */
        var id = 0L
        var productId = 0L
        var skuId = 0L
        var price = 0.0
        var fee = 0.0
        var sub = 0
    }

    /**
     * Filled by getProduct. Fields such as count, which getProduct does not read, keep their
     * defaults.
     */
    class Product2 {
        var id = 0L
        var name = ""
        var productCode = ""
        var advanced = false
        var kind = 0
        var mainGroup = 0L
        var subGroup = 0L
        var tags = ""
        var unit = ""
        var unitSub = ""
        var zarib = 0.0
        var buyPrice = 0.0
        var sellPrice = 0.0
        var sellPrice2 = 0.0
        var buyPriceSub = 0.0
        var sellPriceSub = 0.0
        var sellPriceSub2 = 0.0
        var averagePrice = 0.0
        var weight = ""
        var width = ""
        var length = ""
        var height = ""
        var online = 0
        var onlineOff = ""
        var onlineInfo = ""
        var onlineKeyValue = ""
        var barCode = ""
        var alias = ""
        var invoiceInfo = ""
        var tax = 0.0
        var minExpire = 0L
        var minInventory = 0.0
        /**
         * No lookup here sets count, so it stays 0.0 after getProduct.
         */
        var count = 0.0
        /** The update time, which names the version of the product's image. */
        var ownerId = 0L
        /**
         * Both read id, so they equal the requested id only when the product row was found.
         */
        val productId get() = id
        val product_id get() = id
    }

    /**
     * getSku stores update_time_milli in both imageStamp and ownerId and sets averagePrice to
     * buyPrice; kind is not read and stays 0.
     */
    class Sku {
        var id = 0L
        var productId = 0L
        var name = ""
        var skuCode = ""
        var attributes = ""
        var kind = 0
        var buyPrice = 0.0
        var sellPrice = 0.0
        var sellPrice2 = 0.0
        var averagePrice = 0.0
        var barCode = ""
        var invoiceInfo = ""
        var imageStamp = 0L
        var ownerId = 0L
        var weight = ""
        var width = ""
        var length = ""
        var height = ""
        var online = 0
        var onlineOff = ""
        var minExpire = 0L
        var minInventory = 0.0
        val code get() = skuCode
    }

    /**
     * buy, sell, pay, receive and the two back totals are the sums stored on the person row;
     * getPerson copies them and does not recompute them from other tables.
     */
    class Person2 {
        var id = 0L
        var name = ""
        var phone = ""
        var address = ""
        var postalCode = ""
        var birthday = ""
        var nationalId = ""
        var economicCode = ""
        var personCode = ""
        var personGroup = ""
        var extraInfo = ""
        var buy = 0.0
        var sell = 0.0
        var pay = 0.0
        var receive = 0.0
        var backFromBuy = 0.0
        var backFromSell = 0.0
        var productId = 0L
        var location = ""
    }

    class Cheque {
        var id = 0L
        var fundAccountId = 0L
        var buySellId = 0L
        var payerId = 0L
        var receiverId = 0L
        var transferToId = 0L
        var amount = 0.0
        var name = ""
        var chequeNumber = ""
        var bankName = ""
        var payFor = ""
        var transferDateTime = ""
        var dueDate = ""
        var passed = 0
        var isDraft = 0
        var memo = ""
        var dateTime = ""
        /**
         * Reads name, so setting name also changes holderName.
         */
        val holderName get() = name
    }

    class Cost {
        var id = 0L
        var costGroupId = 0L
        var name = ""
        var price = 0.0
        var fromDate = ""
        var toDate = ""
        var payFromId = 0L
        var note = ""
        var dateTime = ""
        /**
         * Reads note, which costById fills from the info column.
         */
        val description get() = note
    }

    /** A deposit or withdrawal row. */
    class Transfer {
        /**
         * Shared by deposit and withdrawal rows. otherId takes withdrawal_id for a deposit and
         * deposit_id for a withdrawal, and costId is read only for withdrawals, so it stays 0 on a
         * deposit.
         */
        var id = 0L
        var fundAccountId = 0L
        var price = 0.0
        var personId = 0L
        var payReciveId = 0L
        var chequeId = 0L
        var costId = 0L
        var otherId = 0L
        var note = ""
        var dateTime = ""
        var updateTime = 0L
        val description get() = note
        /**
         * Reads updateTime, the row's update_time_milli.
         */
        val version get() = updateTime
    }

    /**
     * fundAccountById copies deposit, withdrawal and balance as stored and computes none of them
     * from the others.
     */
    class FundAccount {
        var id = 0L
        var name = ""
        var ownerName = ""
        var type = 0
        var bankBranch = ""
        var shabaNumber = ""
        var accountNumber = ""
        var cardNumber = ""
        var deposit = 0.0
        var withdrawal = 0.0
        var balance = 0.0
        var description = ""
    }

    class Service {
        var serviceId = 0L
        var name = ""
        var unit = ""
        /**
         * Benefit reads the row's own service_fix_price copy in in_out, not this field.
         */
        var fixPrice = 0.0
        var price = 0.0
        var tax = 0.0
        var invoiceInfo = ""
        /**
         * The id lives in serviceId and this getter only reads it, which is why getService assigns
         * serviceId.
         */
        val id get() = serviceId
    }

    class InvoiceCost {
        var invoiceCostId = 0L
        var name = ""
        var unit = ""
        var price = 0.0
        var invoiceInfo = ""
        /**
         * Like Service.id, a getter over invoiceCostId, which getInvoiceCost assigns.
         */
        val id get() = invoiceCostId
    }

    /** One marketer as the server describes it (id, user name, name, phone, info). */
    class ColumnSpec {
        /**
         * No lookup in this object fills a ColumnSpec; a caller sets every field.
         */
        var index = 0L
        var hint = ""
        /**
         * The generated setters are renamed to assignValueName, assignKey and assignLabel, because
         * the explicit setValueName, setKey and setLabel functions below would otherwise clash
         * with them on the JVM. From Kotlin, valueName = v calls the renamed setter.
         */
        @set:JvmName("assignValueName") var valueName = ""
        @set:JvmName("assignKey") var key = ""
        @set:JvmName("assignLabel") var label = ""
        fun setValueName(value: String) { valueName = value }
        fun setKey(value: String) { key = value }
        fun setLabel(value: String) { label = value }
    }

    // ─── reading ───

    private fun <T> row(table: String, id: Long, record: T, fill: T.(Cursor) -> Unit): T {
        // Only the id is bound, and the table name is spliced into the SQL, so it must be one of
        // the fixed names the getters pass. remove is not checked, so removed rows come back too,
        // and LIMIT 1 keeps the first row if an id repeats.
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM $table WHERE ${table}_id = ? LIMIT 1", arrayOf("" + id))
        // fill runs only when a row exists, and each getter sets id inside fill. So getBuySell(99)
        // with no such row returns a record whose id is 0, not 99, and id 0 marks a miss.
        if (cursor.moveToFirst()) record.fill(cursor)
        // Closed on both the found and the empty path before returning, so the record never holds
        // the cursor.
        cursor.close()
        return record
    }

    /**
     * Short readers for the fill lambdas; going through CursorUtils, a column the table lacks
     * gives 0 or "" instead of an exception.
     */
    private fun Cursor.l(column: String) = CursorUtils.getLongColumn(this, column)
    private fun Cursor.i(column: String) = CursorUtils.getIntColumn(this, column)
    private fun Cursor.d(column: String) = CursorUtils.getDoubleColumn(this, column)
    private fun Cursor.s(column: String) = CursorUtils.getStringColumn(this, column)

    fun getBuySell(id: Long): BuySell = row("buy_sell", id, BuySell()) {
        this.id = id
        buyerId = it.l("buyer_id"); sellerId = it.l("seller_id")
        amount = it.d("amount"); pay = it.d("pay"); off = it.d("off"); offPercent = it.d("off_percent")
        name = it.s("name"); note = it.s("info"); invoiceNumber = it.l("invoice_number")
        haveTax = it.i("have_tax"); dateTime = it.s("date_time"); updateTime = it.l("update_time_milli")
    }
    /**
     * This and the other one-line functions below only forward to the getter above them, so a
     * change to a getter reaches all of its aliases.
     */
    fun findBuySell(id: Long) = getBuySell(id)

    fun getPayReceive(id: Long): PayReceive = row("pay_recive", id, PayReceive()) {
        this.id = id
        payerId = it.l("payer_id"); receiverId = it.l("receiver_id"); fundAccountId = it.l("fund_acc_id")
        buySellId = it.l("buy_sell_id"); amount = it.d("amount"); off = it.d("off")
        marketer = it.i("is_marketer"); method = it.s("method"); isDraft = it.i("is_draft")
        note = it.s("info"); extraInfo = it.s("info"); dateTime = it.s("date_time")
        updateTime = it.l("update_time_milli")
    }
    fun getPayRecive(id: Long) = getPayReceive(id)
    fun findPayReceive(id: Long) = getPayReceive(id)

    fun getInOut(id: Long): InOut = row("in_out", id, InOut()) {
        this.id = id
        productId = it.l("product_id"); skuId = it.l("sku_id"); serviceId = it.l("service_id")
        invoiceCostId = it.l("invoice_cost_id"); storeId = it.l("store_id")
        buySellId = it.l("buy_sell_id"); backBuySellId = it.l("back_buy_sell_id")
        backAttachId = it.l("back_attach_id"); personId = it.l("person_id")
        input = it.d("input"); output = it.d("output"); sub = it.i("is_sub")
        finished = it.i("is_finish"); noBenefit = it.i("no_benefit")
        fee = it.d("fee"); price = it.d("price"); off = it.d("off"); offPercent = it.d("off_percent")
        tax = it.d("tax"); serviceFixPrice = it.d("service_fix_price"); unit = it.s("unit")
        // The name column goes to lotInfo, and the info column goes to both lotNumber and lotNote.
        lotInfo = it.s("name"); lotNumber = it.s("info"); lotNote = it.s("info")
        invoiceInfo = it.s("invoice_info"); dateTime = it.s("date_time")
        expiryDate = it.s("expiry_date"); expiryDateType = it.i("expiry_date_type")
        extraId = it.l("update_time_milli")
    }
    fun inOut(id: Long) = getInOut(id)
    /**
     * Reads in_out, not buy_sell: inOutId is matched against in_out_id, and only four columns are
     * copied into the Line.
     */
    fun loadBuySell(inOutId: Long): Line = row("in_out", inOutId, Line()) {
        this.id = inOutId
        personId = it.s("insert_by_user"); serviceId = it.l("product_id")
        invoiceInfo = it.s("date_time"); lotNote = it.s("info")
    }

    fun getBackAttach(inOutId: Long): BackAttach = row("in_out", inOutId, BackAttach()) {
        this.id = inOutId
        productId = it.l("product_id"); skuId = it.l("sku_id"); price = it.d("price")
        fee = it.d("fee"); sub = it.i("is_sub")
    }

    fun getProduct(id: Long): Product2 = row("product", id, Product2()) {
        this.id = id
        // advanced is true only for the value 1, while kind on the next line keeps the raw number,
        // so a stored 2 gives advanced false and kind 2.
        name = it.s("name"); productCode = it.s("product_code"); advanced = it.i("is_advanced_product") == 1
        kind = it.i("is_advanced_product"); mainGroup = it.l("main_group"); subGroup = it.l("sub_group"); tags = it.s("tags")
        unit = it.s("unit"); unitSub = it.s("unit_sub"); zarib = it.d("zarib")
        buyPrice = it.d("buy_price"); sellPrice = it.d("sell_price"); sellPrice2 = it.d("sell_price2")
        buyPriceSub = it.d("buy_price_sub"); sellPriceSub = it.d("sell_price_sub"); sellPriceSub2 = it.d("sell_price_sub2")
        // Set to the stored buy_price, not to an average over in_out input rows; Benefit computes
        // that average itself.
        averagePrice = buyPrice
        weight = it.s("weight"); width = it.s("width"); length = it.s("length"); height = it.s("height")
        online = it.i("is_online"); onlineOff = it.s("online_off"); onlineInfo = it.s("online_info")
        onlineKeyValue = it.s("online_key_value"); barCode = it.s("bar_code"); alias = it.s("info")
        invoiceInfo = it.s("invoice_info"); tax = it.d("tax"); minExpire = it.l("min_expire")
        minInventory = it.d("min_inventory"); ownerId = it.l("update_time_milli")
    }
    /**
     * Four more names for getProduct, and each one queries the product row again.
     */
    fun findProduct(id: Long) = getProduct(id)
    fun loadProduct(id: Long) = getProduct(id)
    fun product2(id: Long) = getProduct(id)
    fun productById(id: Long) = getProduct(id)

    fun getSku(id: Long): Sku = row("sku", id, Sku()) {
        this.id = id
        productId = it.l("product_id"); name = it.s("name"); skuCode = it.s("sku_code")
        attributes = it.s("attributes"); buyPrice = it.d("buy_price"); sellPrice = it.d("sell_price")
        sellPrice2 = it.d("sell_price2"); averagePrice = buyPrice; barCode = it.s("bar_code")
        invoiceInfo = it.s("invoice_info"); imageStamp = it.l("update_time_milli"); ownerId = imageStamp
        weight = it.s("weight"); width = it.s("width"); length = it.s("length"); height = it.s("height")
        online = it.i("is_online"); onlineOff = it.s("online_off")
        minExpire = it.l("min_expire"); minInventory = it.d("min_inventory")
    }
    fun findSku(id: Long) = getSku(id)
    fun loadSku(id: Long) = getSku(id)
    fun sku(id: Long) = getSku(id)

    fun getPerson(id: Long): Person2 = row("person", id, Person2()) {
        this.id = id
        name = it.s("name"); phone = it.s("phone"); address = it.s("address")
        postalCode = it.s("postal_code"); birthday = it.s("birthday")
        nationalId = it.s("code_shenase_meli"); economicCode = it.s("code_eghtesadi")
        // Set only when the row exists, so getPerson(42) gives "42", while a miss leaves "".
        personCode = "" + id; personGroup = it.s("person_group"); extraInfo = it.s("info")
        buy = it.d("buy"); sell = it.d("sell"); pay = it.d("pay"); receive = it.d("receive")
        backFromBuy = it.d("back_from_buy"); backFromSell = it.d("back_from_sell")
        location = it.s("location")
        // The image version, as for the other rows: the last change.
        productId = it.l("update_time_milli")
    }
    fun getPerson2(id: Long) = getPerson(id)

    fun findCheque(id: Long): Cheque = row("cheque", id, Cheque()) {
        this.id = id
        fundAccountId = it.l("fund_acc_id"); buySellId = it.l("buy_sell_id")
        payerId = it.l("payer_id"); receiverId = it.l("receiver_id"); transferToId = it.l("transfer_to_id")
        amount = it.d("amount"); name = it.s("name"); chequeNumber = it.s("cheque_number")
        bankName = it.s("bank_name"); payFor = it.s("pay_for"); transferDateTime = it.s("transfer_date_time")
        // The raw is_passed and is_draft numbers, copied without a check of their range.
        dueDate = it.s("due_date"); passed = it.i("is_passed"); isDraft = it.i("is_draft")
        memo = it.s("info"); dateTime = it.s("date_time")
    }
    fun loadCheque(id: Long) = findCheque(id)
    fun chequeById(id: Long) = findCheque(id)

    fun costById(id: Long): Cost = row("cost", id, Cost()) {
        this.id = id
        costGroupId = it.l("cost_group_id"); name = it.s("name"); price = it.d("price")
        fromDate = it.s("from_date"); toDate = it.s("to_date"); payFromId = it.l("pay_from_id")
        note = it.s("info"); dateTime = it.s("date_time")
    }

    fun getDeposit(id: Long): Transfer = row("deposit", id, Transfer()) {
        this.id = id
        fundAccountId = it.l("fund_acc_id"); price = it.d("price"); personId = it.l("person_id")
        payReciveId = it.l("pay_recive_id"); chequeId = it.l("cheque_id"); otherId = it.l("withdrawal_id")
        note = it.s("info"); dateTime = it.s("date_time"); updateTime = it.l("update_time_milli")
    }
    fun depositById(id: Long) = getDeposit(id)
    /**
     * getById returns a deposit, while findById below returns a withdrawal; each takes the id of
     * its own table.
     */
    fun getById(id: Long) = getDeposit(id)

    fun getWithdrawal(id: Long): Transfer = row("withdrawal", id, Transfer()) {
        this.id = id
        fundAccountId = it.l("fund_acc_id"); price = it.d("price"); personId = it.l("person_id")
        payReciveId = it.l("pay_recive_id"); chequeId = it.l("cheque_id"); costId = it.l("cost_id")
        otherId = it.l("deposit_id"); note = it.s("info"); dateTime = it.s("date_time")
        updateTime = it.l("update_time_milli")
    }
    fun withdrawalById(id: Long) = getWithdrawal(id)
    fun findById(id: Long) = getWithdrawal(id)

    /**
     * The table is fund_acc, so row matches on fund_acc_id, the same column that payments, cheques
     * and transfers use to link to an account.
     */
    fun fundAccountById(id: Long): FundAccount = row("fund_acc", id, FundAccount()) {
        this.id = id
        name = it.s("name"); ownerName = it.s("owner_name"); type = it.i("type")
        bankBranch = it.s("bank_branch"); shabaNumber = it.s("shaba_number")
        accountNumber = it.s("account_number"); cardNumber = it.s("card_number")
        deposit = it.d("deposit"); withdrawal = it.d("withdrawal"); balance = it.d("balance")
        description = it.s("info")
    }

    fun getService(id: Long): Service = row("service", id, Service()) {
        // Assigns serviceId because id on Service is a read-only getter over it.
        serviceId = id
        name = it.s("name"); unit = it.s("unit"); fixPrice = it.d("fix_price"); price = it.d("price")
        tax = it.d("tax"); invoiceInfo = it.s("invoice_info")
    }
    fun loadService(id: Long) = getService(id)

    fun getInvoiceCost(id: Long): InvoiceCost = row("invoice_cost", id, InvoiceCost()) {
        // Assigns invoiceCostId for the same reason as getService: id only reads it.
        invoiceCostId = id
        name = it.s("name"); unit = it.s("unit"); price = it.d("price"); invoiceInfo = it.s("invoice_info")
    }
    fun loadInvoiceCost(id: Long) = getInvoiceCost(id)
}

/** The record lookups under the names some screens import. */
val Loader get() = Records
/**
 * Like Loader, a top-level getter that returns the Records object, so RecordLookup.getSku(id) is
 * Records.getSku(id).
 */
val RecordLookup get() = Records
