/*
 * Closes one financial year and opens the next by carrying every person, product, SKU, fund
 * account and passed cheque balance forward as opening rows stamped with the next year id. The
 * screen builds a backup button and a form, then checks for a title, authentication and
 * confirmation before running createOpeningBalances in a background task. createOpeningBalances
 * reads the running totals before it inserts the new year row and switches the selected year, so
 * each total still comes from the year that is being closed. After the switch it asks the
 * repositories to recalculate their cached totals.
 */
package tools.DB.year

import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import fund.FundAccountRepository
import inventory.InventoryRepository
import kotlin.math.absoluteValue
import tools.AppUtils
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.DB.Records
import tools.ExporterZIP
import tools.Extensions
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.login.SessionManager
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.ViewFactory

/**
 * Screen that collects the new year's title and description and starts the carry-forward.
 */
class ActivityAddYear : ActivityRoot()
{
    /**
     * Set in onCreate and read again by createOpeningBalances for the year name, so the
     * carry-forward can only run after the screen is built.
     */
    lateinit var edtName:MyEditText
    /**
     * Becomes the info column of the new year row.
     */
    lateinit var edtInfo:MyEditText
    /**
     * Container that onCreate fills with every card, button and field of the screen.
     */
    lateinit var lytAll:LinearLayout
    /**
     * Net effect of passed, non-removed cheques in the current year filter where the person is
     * payer, receiver or transfer target; -1 in a party column stands for the other side. Example:
     * a 500 cheque with payer -1 and receiver this person adds 500; a 500 cheque with this person
     * as payer and receiver -1, not transferred back to them, subtracts 500.
     */
    fun getChequeBalance(personId: Long): Double {
        var balance = 0.0
        // The year filter text is spliced between the remove test and the is_passed test, so it
        // must read as a continuation of the WHERE clause; personId is inserted straight into the
        // SQL text.
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM cheque WHERE remove = 0 ${SupermarketApp.yearFilter} and is_passed = 1 AND (payer_id = $personId OR receiver_id = $personId  OR transfer_to_id = $personId)" , null)
        while (cursor.moveToNext()) {
            val amount = Extensions.getDoubleColumn(cursor, "amount")
            val payerId = Extensions.getLongColumn(cursor, "payer_id")
            val receiverId = Extensions.getLongColumn(cursor, "receiver_id")
            val transferToId = Extensions.getLongColumn(cursor, "transfer_to_id")
            // The branches are checked in order: a -1 payer wins over a -1 receiver, and the
            // transfer check below runs whatever they decided.
            if (payerId == -1L) {
                balance = AppUtils.instance.sum(balance, amount)
            } else if (receiverId == -1L && transferToId != personId) {
                balance = AppUtils.instance.sum(balance, -amount)
            }
            // Being the transfer target adds the amount on top of whichever branch ran above.
            if (transferToId == personId) {
                balance = AppUtils.instance.sum(balance, amount)
            }
        }
        // Closed only after the loop, so an exception while reading rows leaves the cursor open.
        cursor.close()
        return balance
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_add_year)
        lytAll = findViewById(R.id.all_lyt)
        setPageTitle("افزودن سال مالی")
        disableSwipeRefresh()
        bottomView.hide()
        ViewFactory.addTextCard(this@ActivityAddYear, lytAll, "")
        ViewFactory.addTextCard(this@ActivityAddYear, lytAll, "قبل از ایجاد دوره مالی جدید حتما از اطلاعات فایل پشتیبان تهیه کنید.", gravity = Gravity.CENTER)
        // Backup needs the permission check to pass and a logged-in session; without a login the
        // user is offered the sign-in dialog instead of an export.
        MyBtn(this@ActivityAddYear, lytAll, text = "پشتیبان گیری", onClick = {
            if (AppUtils.instance.checkPermissions(this@ActivityAddYear)) {
                if (!SessionManager.isLoggedIn()) {
                    PopUps.showDefaultPopUp(
                        this@ActivityAddYear,
                        title = getString(R.string.confirm),
                        desc = getString(R.string.export_need_account),
                        yesText = getString(R.string.sign_in),
                        noText = getString(R.string.dont_export),
                        onYes = {
                            PopUps.showLogInOrSignInDialog(this@ActivityAddYear)
                        })
                } else {
                    ExporterZIP.exportBackUp(this@ActivityAddYear, SessionManager.getToken())
                }
            }
        })

        edtName = MyEditText(this, lytAll, "", "عنوان دوره مالی جدید")
        edtInfo = MyEditText(this, lytAll, "", "توضیحات بیشتر")
        // Steps run in a fixed order: a non-empty title, then authentication, then confirmation,
        // and only then the background carry-forward.
        MyBtn(this@ActivityAddYear, lytAll, text = "شروع فرایند ایجاد دوره مالی جدید", onClick = {
            if (edtName.getString().length==0)
                PopUps.showDefaultPopUp(this@ActivityAddYear,"خطا","عنوان دوره مالی نمیتواند خالی باشد")
            else
                requestAuthentication {
                    // The loading dialog is created before the task starts and dismissed in
                    // finishWork, so it stays up for the whole carry-forward.
                    PopUps.showDefaultPopUp(this@ActivityAddYear,"دوره مالی جدید", "آیا برای ثبت دوره مالی جدید مطمئن هستید؟",
                        yesText = "بله", onYes = {
                            var dialog = AppUtils.instance.createLoadingDialog(this@ActivityAddYear, false)
                            MyAsynTaskNew2(heavyWork = {
                                createOpeningBalances()
                            }, finishWork = {
                                dialog?.let { AppUtils.instance.dismissSafely(it) }
                                PopUps.showDefaultPopUp(this@ActivityAddYear, "شروع دوره مالی جدید", "عملیات با موفقیت به پایان رسید.")
                            }).start()
                        })
                }
        })
    }
    /**
     * Must run after onCreate because it reads edtName and edtInfo; the new year id is always the
     * current id plus one, so the ids must be consecutive.
     */
    fun createOpeningBalances() {
        // Called before any query, which suggests it readies the tables these reads and inserts
        // use.
        DbTableHelper.prepare()
        val oldYearId = YearTable.instance.currentYearId
        val currentYearId = oldYearId+1
        // 1. انتقال مانده حساب اشخاص
        val personCursor = SupermarketApp.database.rawQuery("SELECT person_id FROM person WHERE remove = 0", null)
        while (personCursor.moveToNext()) {
            val personId = Extensions.getLongColumn(personCursor, "person_id")
            // Example: a transaction balance of 1200 and a cheque balance of 200 give rawBalance
            // 1000, so one row of 1000 is written with the person as receiver.
            val transactionBalance = Person.getBalance(personId)
            val chequeBalance = getChequeBalance(personId)
            val rawBalance = AppUtils.instance.sum(transactionBalance,-chequeBalance)
            // Persons with a zero balance get no opening row at all.
            if (rawBalance == 0.0) continue

            val payReciveData = ArrayList<KeyValue>()
            payReciveData.add(KeyValue(PayReciveTable.instance.dateTimeColumn, AppUtils.instance.dateTimeLabel))
            payReciveData.add(KeyValue(PayReciveTable.instance.insertByUserColumn, "SYSTEM"))
            payReciveData.add(KeyValue(PayReciveTable.instance.updateByUserColumn, "SYSTEM"))
            payReciveData.add(KeyValue(PayReciveTable.instance.yearColumn, currentYearId.toString()))
            // The amount is stored unsigned; which side the person takes carries the sign.
            payReciveData.add(KeyValue("amount", rawBalance.absoluteValue.toString()))

            // A negative balance makes the person the payer against -1, a positive one the
            // receiver, and each case gets its own label.
            if (rawBalance < 0) {
                payReciveData.add(KeyValue("payer_id", personId.toString()))
                payReciveData.add(KeyValue("receiver_id", "-1"))
                payReciveData.add(KeyValue(PayReciveTable.instance.infoColumn, "طلب اول دوره"))
            } else {
                payReciveData.add(KeyValue("receiver_id", personId.toString()))
                payReciveData.add(KeyValue("payer_id", "-1"))
                payReciveData.add(KeyValue(PayReciveTable.instance.infoColumn, "بدهی اول دوره"))
            }
            // Each row goes into the next year, while the balances it comes from still use the old
            // year's selection.
            DB.instance.insert("pay_recive", payReciveData, true)
        }
        personCursor.close()

        // 2. انتقال موجودی کالا
        val productCursor = SupermarketApp.database.rawQuery("SELECT product_id,zarib FROM product WHERE remove = 0 and is_advanced_product = 0", null)
        while (productCursor.moveToNext()) {
            val productId = Extensions.getLongColumn(productCursor, "product_id")
            val zarib = Extensions.getDoubleColumn(productCursor, "zarib")
            val inventoryPair = InventoryRepository.instance.getStock(productId)
            // The stock pair combines into one quantity: with zarib 0 only the first value counts,
            // otherwise the second is divided by zarib. Example: first 3, second 6, zarib 12 give
            // 3.5.
            val currentZarib = if(zarib==0.0) inventoryPair.first else inventoryPair.first+inventoryPair.second/zarib
            if(currentZarib==0.0) continue
            val populateData = ArrayList<KeyValue>()
            populateData.add(KeyValue(InOutDao.dateTimeColumn, AppUtils.instance.dateTimeLabel))
            populateData.add(KeyValue("product_id", productId.toString()))
            // Every opening stock row is assigned to store 1.
            populateData.add(KeyValue("store_id", "1"))
            populateData.add(KeyValue(InOutDao.insertByUserColumn, "SYSTEM"))
            populateData.add(KeyValue(InOutDao.updateByUserColumn, "SYSTEM"))
            populateData.add(KeyValue(InOutDao.yearColumn, currentYearId.toString()))
            // A negative stock becomes an output at the sell price with no_benefit set to 1; a
            // positive one becomes an input at the buy price.
            if(currentZarib<0){
                val sellPrice = Product.getDoubleByColumn("sell_price", productId)
                populateData.add(KeyValue("fee", sellPrice.toString()))
                populateData.add(KeyValue("price", sellPrice.toString()))
                populateData.add(KeyValue("output", currentZarib.absoluteValue.toString()))
                populateData.add(KeyValue("no_benefit", "1"))
                populateData.add(KeyValue(InOutDao.infoColumn, "کسری اول دوره"))
            }
            else{
                val buyPrice = Product.getDoubleByColumn("buy_price", productId)
                populateData.add(KeyValue("fee", buyPrice.toString()))
                populateData.add(KeyValue("price", buyPrice.toString()))
                populateData.add(KeyValue("input", currentZarib.toString()))
                populateData.add(KeyValue(InOutDao.infoColumn, "موجودی اول دوره"))
            }
            DB.instance.insert("in_out", populateData, true)
        }
        productCursor.close()

        // Each non-removed SKU gets its own opening row with both sku_id and product_id, following
        // the same sign rules as products.
        val skuCursor = SupermarketApp.database.rawQuery("SELECT sku_id,product_id FROM sku WHERE remove = 0", null)
        while (skuCursor.moveToNext()) {
            val skuId = Extensions.getLongColumn(skuCursor, "sku_id")
            val productId = Extensions.getLongColumn(skuCursor, "product_id")
            // The second argument 0 is passed through unchanged to the stock sum.
            val zarib = InventoryRepository.instance.sumSkuStock(skuId, 0)
            if(zarib==0.0) continue
            val populateData = ArrayList<KeyValue>()
            populateData.add(KeyValue(InOutDao.dateTimeColumn, AppUtils.instance.dateTimeLabel))
            populateData.add(KeyValue("sku_id", skuId.toString()))
            populateData.add(KeyValue("product_id", productId.toString()))
            populateData.add(KeyValue("store_id", "1"))
            populateData.add(KeyValue(InOutDao.insertByUserColumn, "SYSTEM"))
            populateData.add(KeyValue(InOutDao.updateByUserColumn, "SYSTEM"))
            populateData.add(KeyValue(InOutDao.yearColumn, currentYearId.toString()))
            // A negative SKU stock is priced from sell_price even though the variable is named
            // buyPrice.
            if(zarib<0){
                val buyPrice = SkuQueries.instance.getPriceByColumn("sell_price", skuId)
                populateData.add(KeyValue("fee", buyPrice.toString()))
                populateData.add(KeyValue("price", buyPrice.toString()))
                populateData.add(KeyValue("output", zarib.absoluteValue.toString()))
                populateData.add(KeyValue("no_benefit", "1"))
                populateData.add(KeyValue(InOutDao.infoColumn, "کسری اول دوره"))
            }
            else{
                val buyPrice = SkuQueries.instance.getPriceByColumn("buy_price", skuId)
                populateData.add(KeyValue("fee", buyPrice.toString()))
                populateData.add(KeyValue("price", buyPrice.toString()))
                populateData.add(KeyValue("input", zarib.toString()))
                populateData.add(KeyValue(InOutDao.infoColumn, "موجودی اول دوره"))
            }
            DB.instance.insert("in_out", populateData, true)
        }
        skuCursor.close()
        // 3. انتقال موجودی وجوه
        val fundCursor = SupermarketApp.database.rawQuery("SELECT fund_acc_id FROM fund_acc WHERE remove = 0", null)
        while (fundCursor.moveToNext()) {
            val fundAccId = Extensions.getLongColumn(fundCursor, "fund_acc_id")
            val balance = FundAccountRepository.instance.getBalance(fundAccId)
            if (balance < 0) {
                val withdrawalData = ArrayList<KeyValue>()
                withdrawalData.add(KeyValue(WithdrawalTable.dateTimeColumn, AppUtils.instance.dateTimeLabel))
                withdrawalData.add(KeyValue("price", balance.absoluteValue.toString()))
                withdrawalData.add(KeyValue("fund_acc_id", fundAccId.toString()))
                withdrawalData.add(KeyValue(WithdrawalTable.infoColumn, "کسری اول دوره"))
                withdrawalData.add(KeyValue(WithdrawalTable.yearColumn,  currentYearId.toString()))
                DB.instance.insert("withdrawal", withdrawalData, true)
            } else if (balance > 0 ) {
                val depositData = ArrayList<KeyValue>()
                depositData.add(KeyValue(DepositTable.instance.dateTimeColumn, AppUtils.instance.dateTimeLabel))
                depositData.add(KeyValue("price", balance.toString()))
                depositData.add(KeyValue("fund_acc_id", fundAccId.toString()))
                depositData.add(KeyValue(DepositTable.instance.infoColumn, "موجودی اول دوره"))
                depositData.add(KeyValue(DepositTable.instance.yearColumn,  currentYearId.toString()))
                DB.instance.insert("deposit", depositData, true)
            }
        }
        fundCursor.close()
        // Read before the cheque copies so each copied memo can name the year it came from.
        val oldYearName = YearTable.instance.getYearName(oldYearId)
        // Unlike getChequeBalance, this query names the old year id directly instead of using the
        // year filter.
        val chequeCursor = SupermarketApp.database.rawQuery("SELECT * FROM cheque WHERE remove = 0 and is_passed = 1 and year = $oldYearId", null)
        while (chequeCursor.moveToNext()) {
            // Each cheque is reloaded in full by id, and every field is copied unchanged except
            // the year and the memo.
            val cheque = Records.loadCheque(Extensions.getLongColumn(chequeCursor, "cheque_id"))
            val chequeData = ArrayList<KeyValue>()
            chequeData.add(KeyValue("fund_acc_id", cheque.fundAccountId.toString()))
            chequeData.add(KeyValue("buy_sell_id", cheque.buySellId.toString()))
            chequeData.add(KeyValue("cheque_number", cheque.chequeNumber))
            chequeData.add(KeyValue("name", cheque.name))
            chequeData.add(KeyValue("bank_name", cheque.bankName))
            chequeData.add(KeyValue("payer_id", cheque.payerId.toString()))
            chequeData.add(KeyValue("receiver_id", cheque.receiverId.toString()))
            chequeData.add(KeyValue("transfer_to_id", cheque.transferToId.toString()))
            chequeData.add(KeyValue("pay_for", cheque.payFor))
            chequeData.add(KeyValue("amount", cheque.amount.toString()))
            chequeData.add(KeyValue("transfer_date_time", cheque.transferDateTime))
            chequeData.add(KeyValue("due_date", cheque.dueDate))
            chequeData.add(KeyValue("is_passed", cheque.passed.toString()))
            chequeData.add(KeyValue(ChequeTable.yearColumn, currentYearId.toString()))
            // The memo keeps the original text and appends the old year's name.
            chequeData.add(KeyValue(ChequeTable.infoColumn, "${cheque.memo} - انتقال از دوره مالی $oldYearName"))

            DB.instance.insert("cheque", chequeData, true)
        }
        chequeCursor.close()
        // 4. افزودن سال مالی جدید به دیتابیس
        val yearData = ArrayList<KeyValue>()
        // The year row is written only after all opening rows exist, with the id those rows
        // already carry.
        yearData.add(KeyValue("year_id", currentYearId.toString()))
        yearData.add(KeyValue("name", edtName.getString()))
        yearData.add(KeyValue(YearTable.instance.infoColumn, edtInfo.getString()))
        yearData.add(KeyValue(YearTable.instance.dateTimeColumn,AppUtils.instance.dateTimeLabel))
        DB.instance.insert("year", yearData,true)
        // The selected year changes only here, after every balance has been read under the old
        // selection.
        SupermarketApp.clearSelectedYear()
        // Only reads the property and discards the value.
        SupermarketApp.year
        SupermarketApp.saveSelectedYear(currentYearId)
        // With the new year selected, cached totals are recalculated for transactions, persons,
        // product stock and fund balances.
        BuySellRepo.recalculateRows()
        Person.recalculateDirty()
        InventoryRepository.instance.recalcAllProducts()
        FundAccountRepository.instance.refreshBalances()
    }
}
