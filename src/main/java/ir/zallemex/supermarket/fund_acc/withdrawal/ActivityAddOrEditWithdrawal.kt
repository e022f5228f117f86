/*
 * Creates or edits a withdrawal from a fund account, optionally paired with a deposit into a
 * second fund account. onCreate reads the withdrawal and source account ids from the intent and
 * builds the form. Fields that map straight to withdrawal columns are registered in columns, and
 * in edit mode loadWithdrawal fills them. The bottom centre button runs onExitConfirmed, which
 * inserts a new withdrawal and deposit, or hands edit mode to saveEdit. fundAccId is the account
 * money leaves and toFundAccId the optional target; a paired deposit row stores the withdrawal's
 * id in its withdrawal_id column.
 */
package ir.zallemex.supermarket.fund_acc.withdrawal

import fund.FundAccountRepository
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.marketer.MarketerPermissions
import tools.AppUtils
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.FormFieldView
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.addTextButton
import tools.my_selector.other.ActivitySelectList
import tools.Extensions
import tools.PriceFormatter

class ActivityAddOrEditWithdrawal : ActivityRoot() {
    lateinit var edt_withdrawal: MyEditText
    lateinit var edt_from_fund_acc: FormFieldView
    lateinit var edt_info: MyEditText
    lateinit var edt_date_time: MyDateView

    /**
     * Zero means a new withdrawal; a positive value is the row being edited, and it also names the
     * saved image file.
     */
    private var withdrawalId = 0L
    /**
     * The account the money is taken from; it comes from the intent and, when editing, is replaced
     * by the value stored on the withdrawal.
     */
    private var fundAccId = 0L
    /**
     * The account that receives a paired deposit; zero means no deposit should exist.
     */
    private var toFundAccId = 0L
    private var price = 0.0
    /**
     * Read in loadWithdrawal and passed to ImageLoader together with the image key.
     */
    private var fileId = 0L

    lateinit var lytAll: LinearLayout
    lateinit var edt_name: FormFieldView


    /**
     * Setting the target to zero makes the next saveEdit remove any existing paired deposit.
     */
    private fun clearFromFundAcc(view: View) {
        toFundAccId = 0L
        edt_from_fund_acc.setTextContent("")
    }

    /**
     * Opens the selector with fundAccId as the current value; the callback stores the pick as the
     * target and shows its name.
     */
    private fun openFundAccSelector(view: View) {
        ActivitySelectList.startSelectionWithIntent(
            self,
            "fund_acc",
            fundAccId
        ) { selectedId ->
            updateToFundAccId(selectedId)
            val acc = FundAccountRepository.instance.getName(selectedId)
            edt_from_fund_acc.setTextContent(acc)
        }
    }

    fun updateToFundAccId(id: Long) {
        toFundAccId = id
    }

    /**
     * Edit path: rejects a non-positive price, writes the column values to the withdrawal row,
     * then reconciles the deposit by the stored depositId and toFundAccId. Example: depositId 5
     * with toFundAccId 0 sets deposit_id to 0 and marks deposit 5 deleted. depositId 0 with
     * toFundAccId 7 writes a new id to the withdrawal and inserts a deposit with that id into
     * account 7.
     */
    fun saveEdit() {
        if (edt_withdrawal.double <= 0) {
            edt_withdrawal.setHintDescRes(R.string.not_valid_price)
            return
        }

        croppedBitmap?.let { bitmap ->
            AppUtils.instance.saveBitmapToFile(bitmap, "withdrawal_${withdrawalId}.jpg")
        }
        val db = DB.instance
        val depositId = WithdrawalTable.findDepositId(withdrawalId)
        // Generated up front so the same id can go both on the withdrawal row and on the deposit
        // inserted below; it is only written when no deposit exists yet and a target is set.
        val depositNewId = db.generateId("deposit")
        val list = ArrayList<KeyValue>()
        columns.forEach {
            list.add(KeyValue(it.columnName, "${AppUtils.instance.getInputValue(it.edt)}"))
        }
        val where = KeyValue("withdrawal_id", "$withdrawalId")

        // When a deposit already exists and a target is still set, deposit_id is left unchanged.
        if (toFundAccId == 0L) list.add(KeyValue("deposit_id", "0"))
        else if (toFundAccId > 0 && depositId == 0L) {
            list.add(KeyValue("deposit_id", "$depositNewId"))
        }
        list.add(KeyValue(WithdrawalTable.dateTimeColumn, "${edt_date_time.string}"))
        db.updateOneWhere("withdrawal", list, where, true)
        DbTableHelper.markRowForUpdate("fund_acc", fundAccId)

        // The existing deposit is matched by withdrawal_id and given the new price, target account
        // and date. Balances are then recalculated for the value sumByFundAccId returns for the
        // old deposit and for the new target.
        if (depositId > 0 && toFundAccId > 0) {// تراکنش واریز قبلا ثبت شده بود، به‌روزرسانی میشود
            val oldFundAccId = DepositTable.instance.sumByFundAccId(depositId)
            val list2 = ArrayList<KeyValue>()
            list2.add(KeyValue("price", "${edt_withdrawal.double}"))
            list2.add(KeyValue("fund_acc_id", "$toFundAccId"))
            list2.add(KeyValue(DepositTable.instance.dateTimeColumn, "${edt_date_time.string}"))
            db.updateOneWhere("deposit", list2, where, true)
            FundAccountRepository.instance.refreshBalance(oldFundAccId)
            FundAccountRepository.instance.refreshBalance(toFundAccId)
        } else if (depositId == 0L && toFundAccId > 0) {// تراکنش واریز موجود نبود
            val list2 = ArrayList<KeyValue>()
            list2.add(KeyValue("deposit_id", "$depositNewId"))
            list2.add(KeyValue("price", "${edt_withdrawal.double}"))
            list2.add(KeyValue("withdrawal_id", "$withdrawalId"))
            list2.add(KeyValue("fund_acc_id", "$toFundAccId"))
            list2.add(KeyValue(DepositTable.instance.dateTimeColumn, "${edt_date_time.string}"))
            db.insert("deposit", list2, true)
            FundAccountRepository.instance.refreshBalance(toFundAccId)
        }

        // This separate check runs after the branch above: a deposit whose target was cleared is
        // marked deleted, and every balance is refreshed because the deposit's former account is
        // not looked up here.
        if (depositId > 0 && toFundAccId == 0L) {// تراکنشی برای واریز وجود داشت الان حذف میشود
            db.markDeletedOne("deposit", KeyValue("deposit_id", "$depositId"), true)
            FundAccountRepository.instance.refreshAllBalances()
        }
        AppUtils.instance.showToastRes(this, R.string.saved)
        finish()
    }

    /**
     * In edit mode this defers to saveEdit; otherwise it only requires a non-empty price field
     * before inserting.
     */
    override fun onExitConfirmed() {
        if (isFingerprintPending) saveEdit()
        else {
            if (edt_withdrawal.string.length < 1) {
                edt_withdrawal.setHintDescRes(R.string.not_valid_price)
                return
            }
            val db = DB.instance
            // The id is generated before the image is saved because the file name embeds it.
            withdrawalId = db.generateId("withdrawal")
            croppedBitmap?.let { bitmap ->
                AppUtils.instance.saveBitmapToFile(bitmap, "withdrawal_${withdrawalId}.jpg")
            }

            // Generated before the withdrawal insert so the withdrawal row can reference the
            // deposit; it stays zero when no target account is chosen.
            val depositId = if (toFundAccId > 0) db.generateId("deposit") else 0L
            val list = ArrayList<KeyValue>()
            columns.forEach {
                list.add(KeyValue("${it.columnName}", "${AppUtils.instance.getInputValue(it.edt)}"))
            }
            list.add(KeyValue("withdrawal_id", "$withdrawalId"))
            list.add(KeyValue("deposit_id", "$depositId"))
            list.add(KeyValue("fund_acc_id", "$fundAccId"))
            list.add(KeyValue(WithdrawalTable.dateTimeColumn, "${edt_date_time.string}"))
            db.insert("withdrawal", list, true)
            // Flags the source account row so its state is updated after the new withdrawal.
            DbTableHelper.markRowForUpdate("fund_acc", fundAccId)

            if (toFundAccId > 0) {
                val list2 = ArrayList<KeyValue>()
                list2.add(KeyValue("deposit_id", "$depositId"))
                list2.add(KeyValue("withdrawal_id", "$withdrawalId"))
                list2.add(KeyValue("price", "${edt_withdrawal.double}"))
                list2.add(KeyValue("fund_acc_id", "$toFundAccId"))
                list2.add(KeyValue(DepositTable.instance.dateTimeColumn, "${edt_date_time.string}"))
                db.insert("deposit", list2, true)
                // The target account row is flagged as well, since it received the deposit.
                DbTableHelper.markRowForUpdate("fund_acc", toFundAccId)
            }
            AppUtils.instance.showToastRes(this, R.string.saved_and_posted)
            finish()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_withdrawal)
        withdrawalId = intent.getLongExtra("withdrawal_id", 0L)
        // In this class, isFingerprintPending serves as the edit-mode flag: it is true exactly
        // when an existing withdrawal id was passed.
        isFingerprintPending = withdrawalId > 0
        fundAccId = intent.getLongExtra("fund_acc_id", 0L)

        if (isFingerprintPending) {
            // Edit and add check different permissions; the edit check is made against the
            // specific withdrawal id.
            if (MarketerPermissions.canAccess(MarketerPermissions.editWithdrawal, withdrawalId))
                showErrorAndFinish()
        } else {
            if (MarketerPermissions.canAccess(MarketerPermissions.addWithdrawal, 0L))
                showErrorAndFinish()
        }

        val bottomView = this.bottomView
        // The centre button of the bottom bar is the only save trigger wired here.
        bottomView.setCenterClickListener(MyAsynTaskNew2({
            onExitConfirmed()
        }))


        if (isFingerprintPending) {
            setPageTitle(getString(R.string.edit_or_post_withdrawal))

            if (withdrawalId == 0L) {
                finish()
                AppUtils.instance.showToastRes(this, R.string.unable_to_check_data)
                return
            }
            // In edit mode the source account comes from the stored withdrawal and overrides the
            // intent value; if none is stored, the screen closes.
            fundAccId = WithdrawalTable.findFundAccId(withdrawalId)
            if (fundAccId == 0L) {
                AppUtils.instance.showToastRes(this, R.string.select_fund_account_to_withdrawal)
                finish()
                return
            }
        } else {
            setPageTitle(getString(R.string.create_new_withdrawal))
        }
        var layout = findViewById<LinearLayout>(R.id.root_layout)
        lytAll = layout
        imageView = MyImageView(self, layout) {
            PopUps.showImportImageDialog(this)
        }.img
        val repository = FundAccountRepository.instance
        edt_name = FormFieldView(
            self, layout, Html.fromHtml(repository.getHtmlName(fundAccId)).toString(),
            maxLength = 100
        )

        // The description shown depends on whether the source account's kind equals the
        // repository's default kind.
        if (repository.getKind(fundAccId) == repository.getDefaultKind())
            edt_name.setDescText1(getString(R.string.default_virtual_fund_acc_withdrawal_desc))
        else
            edt_name.setDescText1(getString(R.string.not_default_fund_acc_withdrawal_desc))

        // مبلغ برداشت وجه
        edt_withdrawal = MyEditText(
            self,
            layout,
            hint = getString(R.string.withdrawal_price),
            inputType = MyEditText.decimalMode
        )
        // Only fields registered in columns are written generically on save; the target account
        // field is not registered and is handled through toFundAccId.
        columns.add(EditColumn(edt_withdrawal, "price"))

        // حساب پولی که مبلغ برداشت شده به آن واریز میشود
        edt_from_fund_acc = FormFieldView(
            self,
            layout,
            title = getString(R.string.deposit_to_fund_account) + Extensions.removeSpaces(" (${getString(R.string.optional)})")
        )
        edt_from_fund_acc.addTextButton(
            R.string.clear_this_title,
            onClick = { view -> clearFromFundAcc(view) }
        )

        // Tapping the field opens the account selector, while the attached text button clears the
        // selection.
        edt_from_fund_acc.setOnClickListener { view ->
            openFundAccSelector(view)
        }
        edt_date_time = MyDateView(
            this,
            layout,
            title = getString(R.string.date),
            dateTimeToShow = AppUtils.instance.getDateTimeLabel(),
            mode = MyDateView.modeDateTime
        ) { date, time, millis ->
            edt_date_time.setText("$date - $time")
        }
        columns.add(EditColumn(edt_date_time, WithdrawalTable.dateTimeColumn))

        // توضیحات برای برداشت وجه
        edt_info = MyEditText(
            self,
            layout,
            hint = getString(R.string.desc),
            maxLength = 1000
        )
        columns.add(EditColumn(edt_info, WithdrawalTable.infoColumn))

        // Runs last so every field exists before it is filled.
        if (isFingerprintPending) {
            loadWithdrawal()
        }
    }


    /**
     * Reads the withdrawal row that is not removed; if several rows match, the last one read wins,
     * and if none match the defaults stay. Withdrawals linked to a pay/receive record, a cost or a
     * cheque cannot be edited here, so the screen shows a message and closes before any field is
     * filled.
     */
    fun loadWithdrawal() {
        if (withdrawalId == 0L) {
            AppUtils.instance.showToastRes(this, R.string.unable_to_check_data)
            finish()
            return
        }

        val s_db = SupermarketApp.database
        val query =
            "SELECT * FROM withdrawal where remove = 0 AND withdrawal_id = '$withdrawalId' ;"
        val cursor = s_db.rawQuery(query, null)
        var dateTime = ""
        var depositId = 0L
        var info = ""
        var payReciveId = 0L
        var costId = 0L
        var chequeId = 0L

        while (cursor.moveToNext()) {
            price = Extensions.getDoubleColumn(cursor, "price")
            depositId = Extensions.getLongColumn(cursor, "deposit_id")
            info = Extensions.getStringColumn(cursor, WithdrawalTable.infoColumn)
            dateTime = Extensions.getStringColumn(cursor, WithdrawalTable.dateTimeColumn)
            payReciveId = Extensions.getLongColumn(cursor, "pay_recive_id")
            chequeId = Extensions.getLongColumn(cursor, "cheque_id")
            costId = Extensions.getLongColumn(cursor, "cost_id")
            fileId = Extensions.getLongColumn(cursor, WithdrawalTable.updateTimeColumn)
        }
        cursor.close()

        // The image is loaded before the link checks, so it is requested even when the screen then
        // closes.
        ImageLoader().displayImage(self, "withdrawal_$withdrawalId", imageView, fileId)

        if (payReciveId != 0L) {
            AppUtils.instance.showToastOnUiThread(this, getString(R.string.linked_withdrawal_pay_recive_edit_msg), Toast.LENGTH_LONG)
            finish()
            return
        } else if (costId != 0L) {
            AppUtils.instance.showToastOnUiThread(this, getString(R.string.linked_withdrawal_cost_edit_msg), Toast.LENGTH_LONG)
            finish()
            return
        } else if (chequeId != 0L) {
            AppUtils.instance.showToastOnUiThread(this, getString(R.string.linked_withdrawal_cheque_edit_msg), Toast.LENGTH_LONG)
            finish()
            return
        }

        val repo = FundAccountRepository.instance
        edt_name.setTextContent("${repo.getName(fundAccId)}")

        edt_withdrawal.setText("${PriceFormatter.formatNumber(price)}")
        edt_info.setText("$info")
        edt_date_time.setText("$dateTime")
        // The target comes from sumByFundAccId for the stored deposit id, and it is kept in
        // toFundAccId so that saving without changes keeps the pairing.
        toFundAccId = DepositTable.instance.sumByFundAccId(depositId)

        edt_from_fund_acc.setTextContent(repo.getName(toFundAccId))
    }
}
