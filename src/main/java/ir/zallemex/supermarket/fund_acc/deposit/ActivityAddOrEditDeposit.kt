/*
 * Records a deposit into one fund account, or edits an existing one, with an optional linked
 * withdrawal charged to a second fund account. onCreate builds the form and registers the amount,
 * date-time and note inputs in columns; in edit mode it then fills them through loadDeposit. The
 * bottom bar's center button runs onExitConfirmed, which inserts rows in add mode or hands over to
 * updateDeposit. The inherited fingerprintPending flag acts as the edit-mode switch. Deposit and
 * withdrawal rows point at each other through deposit_id and withdrawal_id.
 */
package ir.zallemex.supermarket.fund_acc.deposit

import fund.FundAccountRepository
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.LinearLayout
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.marketer.MarketerPermissions
import tools.AppUtils
import tools.Extensions
import tools.ImageLoader
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.custom_views.ButtonBarView
import tools.custom_views.FormFieldView
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.my_selector.other.ActivitySelectList

class ActivityAddOrEditDeposit : ActivityRoot() {

    lateinit var fundAccPicker: FormFieldView
    lateinit var nameInput: FormFieldView
    lateinit var depositInput: MyEditText
    lateinit var infoInput: MyEditText
    lateinit var dateTimeView: MyDateView
    private var depositId = 0L
    /**
     * Account that receives the deposit: taken from the intent in add mode, and from DepositTable
     * in edit mode.
     */
    private var fundAccId = 0L
    /**
     * Holds the fund account id chosen in the picker, not a withdrawal row id; 0 means no linked
     * withdrawal, and every branch below compares it against 0.
     */
    var withdrawalId = 0L
    private var price = 0.0
    /**
     * Filled from the row's update-time column in loadDeposit and passed to ImageLoader along with
     * the image name.
     */
    private var dateTime = 0L
    private lateinit var container: LinearLayout

    /**
     * Setting 0 makes onExitConfirmed skip the withdrawal insert, and makes updateDeposit treat
     * the link as removed.
     */
    private fun clearFundAcc(btn: View) {
        withdrawalId = 0L
        fundAccPicker.setTextContent("")
    }

    private fun pickFundAcc(btn: View) {
        // Opens the fund_acc selection list with fundAccId passed in; the callback stores the
        // chosen account id and shows its title.
        ActivitySelectList.launcher.startSelectionWithIntent(self, "fund_acc", fundAccId, null, null) { id ->
            withdrawalId = id
            fundAccPicker.setTextContent(FundAccountRepository.getFundAccTitle(id))
        }
    }

    override fun onExitConfirmed() {
        if (fingerprintPending) {
            updateDeposit()
        } else {
            // Add mode only rejects an empty field, while updateDeposit rejects any amount equal
            // to 0.0.
            if (depositInput.getString().length < 1) {
                depositInput.setHintDescRes(R.string.enter_deposit)
                return
            }
            // The id is generated before the image is saved so the file name deposit_<id>.jpg
            // matches the new row.
            depositId = DB.generateId("deposit")
            val bitmap = croppedBitmap
            if (bitmap != null)
                AppUtils.saveBitmapToFile(bitmap, "deposit_" + depositId + ".jpg")
            // The withdrawal id is generated up front so the deposit row can store it; with no
            // account picked it stays 0 and the deposit gets withdrawal_id "0".
            var newWithdrawalId = 0L
            if (withdrawalId > 0)
                newWithdrawalId = DB.generateId("withdrawal")
            val list = ArrayList<KeyValue>()
            // columns holds the amount, date-time and note inputs registered in onCreate, each
            // paired with its column name.
            for (col in columns)
                list.add(KeyValue(col.columnName, "" + AppUtils.getInputValue(col.edt)))
            list.add(KeyValue("fund_acc_id", "" + fundAccId))
            list.add(KeyValue(DepositTable.dateTimeColumn, "" + dateTimeView.getString()))
            list.add(KeyValue("deposit_id", "" + depositId))
            list.add(KeyValue("withdrawal_id", "" + newWithdrawalId))
            DB.insert("deposit", list, true)
            DbTableHelper.markRowForUpdate("fund_acc", fundAccId)

            // insert into withdrawal
            if (withdrawalId > 0L) {
                // The withdrawal mirrors the deposit: same amount and date, reciprocal ids, but
                // charged to the picked account instead of fundAccId.
                val list = ArrayList<KeyValue>()
                list.add(KeyValue("withdrawal_id", "" + newWithdrawalId))
                list.add(KeyValue("deposit_id", "" + depositId))
                list.add(KeyValue("price", "" + depositInput.getDouble()))
                list.add(KeyValue("fund_acc_id", "" + withdrawalId))
                list.add(KeyValue(WithdrawalTable.dateTimeColumn, "" + dateTimeView.getString()))
                DB.insert("withdrawal", list, true)
                DbTableHelper.markRowForUpdate("fund_acc", withdrawalId)
            }
            AppUtils.showToastRes(this, R.string.added_successfully)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_deposit)

        depositId = intent.getLongExtra("deposit_id", 0L)
        fundAccId = intent.getLongExtra("fund_acc_id", 0L)

        // A positive deposit_id extra switches the screen into edit mode.
        fingerprintPending = depositId > 0
        if (fingerprintPending) {
            // edit mode
            setPageTitle(getString(R.string.edit_deposit))
            if (depositId == 0L) {
                finish()
                AppUtils.showToastRes(this, R.string.deposit_not_found)
                return
            }
            // In edit mode the account is read back from the stored deposit, replacing the intent
            // extra; a zero result closes the screen with a toast.
            fundAccId = DepositTable.sumByFundAccId(depositId)
            if (fundAccId == 0L) {
                AppUtils.showToastRes(this, R.string.fund_acc_not_found)
                finish()
                return
            }
        } else {
            // add mode
            setPageTitle(getString(R.string.deposit_receive))
        }
        // access check
        if (fingerprintPending) {
            if (MarketerPermissions.canAccess(MarketerPermissions.editDeposit, depositId))
                showErrorAndFinish()
        } else {
            if (MarketerPermissions.canAccess(MarketerPermissions.addDeposit, 0))
                showErrorAndFinish()
        }
        // The save button runs onExitConfirmed wrapped in MyAsynTaskNew2.
        bottomView.setCenterClickListener(MyAsynTaskNew2({ onExitConfirmed() }))
        container = findViewById(R.id.lin1)
        imageView = MyImageView(self, container) { PopUps.showImagePicker(this) }.getImg()
        // The account's HTML text is reduced to plain text and used as the field label.
        val name = Html.fromHtml(FundAccountRepository.getFundAccHtml(fundAccId)).toString()
        nameInput = FormFieldView(self, container, name, false, false, "", 100)
        // The balance caption depends on whether the account's type equals the default type.
        if (FundAccountRepository.getFundAccType(fundAccId) == FundAccountRepository.getDefaultType())
            nameInput.setDescText1(getString(R.string.your_current_balance))
        else
            nameInput.setDescText1(getString(R.string.fund_acc_balance))

        depositInput = MyEditText(self, container, "", getString(R.string.receive_deposit), false, 0, MyEditText.decimalMode)
        // Registered under "price", so both insert and update write the entered amount to that
        // column.
        columns.add(EditColumn(depositInput, "price"))

        //  withdrawal opt
        val desc = getString(R.string.insert_withdrawal) + Extensions.removeSpaces(" (" + getString(R.string.optional) + ")")
        fundAccPicker = FormFieldView(self, container, "", false, false, desc)
        // The bar button clears the linked account; tapping the field itself opens the picker.
        ButtonBarView.setupButton(fundAccPicker, R.string.remove_or_not_set, onClick = { clearFundAcc(it) })
        fundAccPicker.setOnClickListener { pickFundAcc(it) }
        //  time
        val dateTitle = getString(R.string.date_time)
        val dateValue = AppUtils.getCurrentDateTime()
        // Starts at the current date-time; after a pick it shows the date and time joined by " -
        // ".
        dateTimeView = MyDateView(this, this.container, null, "", dateTitle, dateValue, 0, 0, true) { date, time, _ ->
            dateTimeView.setText(date + " - " + time)
        }
        columns.add(EditColumn(dateTimeView, DepositTable.dateTimeColumn))
        //  info
        infoInput = MyEditText(self, container, "", getString(R.string.note_plus_optional), false, 0, 0, 1000)
        columns.add(EditColumn(infoInput, DepositTable.infoColumn))
        // Runs last because loadDeposit writes into the views created above.
        if (fingerprintPending) loadDeposit()
    }

    fun loadDeposit() {
        val db = SupermarketApp.database
        // The loop keeps the values of the last matching row; with no row, the fields keep their
        // empty or zero defaults.
        val cursor = db.rawQuery("SELECT * FROM deposit WHERE deposit_id = '" + depositId + "'", null)
        var info = ""
        var dateTimeStr = ""
        var withdrawId = 0L
        while (cursor.moveToNext()) {
            price = Extensions.getDoubleColumn(cursor, "price")
            withdrawId = Extensions.getLongColumn(cursor, "withdrawal_id")
            info = Extensions.getStringColumn(cursor, DepositTable.infoColumn)
            dateTimeStr = Extensions.getStringColumn(cursor, DepositTable.dateTimeColumn)
            dateTime = Extensions.getLongColumn(cursor, DepositTable.updateTimeColumn)
        }
        cursor.close()
        // load image
        ImageLoader().displayImage(this, "deposit_" + depositId, imageView, dateTime, 0, "")
        nameInput.setTextContent("" + FundAccountRepository.getFundAccTitle(fundAccId))
        depositInput.setText("" + PriceFormatter.formatNumber(price))
        infoInput.setText("" + info)
        dateTimeView.setText("" + dateTimeStr)
        // check is there a withdrawal linked to this deposit
        withdrawalId = WithdrawalTable.findFundAccId(withdrawId)
        fundAccPicker.setTextContent(FundAccountRepository.getFundAccTitle(withdrawalId))
    }

    fun updateDeposit() {
        if (depositInput.getDouble() == 0.0) {
            depositInput.setHintDescRes(R.string.enter_deposit)
            return
        }
        val bitmap = croppedBitmap
        if (bitmap != null)
            AppUtils.saveBitmapToFile(bitmap, "deposit_" + depositId + ".jpg")
        // Withdrawal row id currently linked to this deposit, or 0 when none.
        val oldWithdrawalId = DepositTable.sumByWithdrawalId(depositId)
        // A fresh id is generated on every save but is only used when a link is newly added.
        val newWithdrawalId = DB.generateId("withdrawal")
        var list = ArrayList<KeyValue>()
        for (col in columns)
            list.add(KeyValue(col.columnName, "" + AppUtils.getInputValue(col.edt)))
        // case 1 : link was removed
        if (withdrawalId == 0L)
            list.add(KeyValue("withdrawal_id", "0"))
        // case 2 : new link was added
        else if (withdrawalId > 0L && oldWithdrawalId == 0L)
            list.add(KeyValue("withdrawal_id", "" + newWithdrawalId))
        list.add(KeyValue(DepositTable.dateTimeColumn, "" + dateTimeView.getString()))
        DB.updateOneWhere("deposit", list, KeyValue("deposit_id", "" + depositId), true)
        DbTableHelper.markRowForUpdate("fund_acc", fundAccId)

        // The existing withdrawal row is rewritten in place. For example, if it was on account 5
        // and the picker now holds 7, the row moves to 7 and the balances of both 5 and 7 are
        // recomputed.
        if (oldWithdrawalId > 0L && withdrawalId > 0L) {
            // we already have a withdrawal linked to this deposit
            val oldFundAccId = WithdrawalTable.findFundAccId(oldWithdrawalId)
            // update
            list = ArrayList<KeyValue>()
            list.add(KeyValue("price", "" + depositInput.getDouble()))
            list.add(KeyValue("fund_acc_id", "" + withdrawalId))
            list.add(KeyValue(WithdrawalTable.dateTimeColumn, "" + dateTimeView.getString()))
            DB.updateOneWhere("withdrawal", list, KeyValue("withdrawal_id", "" + oldWithdrawalId), true)
            // set fund accounts balance
            FundAccountRepository.updateBalance(oldFundAccId)
            FundAccountRepository.updateBalance(withdrawalId)
        } else if (oldWithdrawalId == 0L && withdrawalId > 0L) {
            // add new withdrawal linked to deposit
            list = ArrayList<KeyValue>()
            list.add(KeyValue("withdrawal_id", "" + newWithdrawalId))
            list.add(KeyValue("price", "" + depositInput.getDouble()))
            list.add(KeyValue("deposit_id", "" + depositId))
            list.add(KeyValue("fund_acc_id", "" + withdrawalId))
            list.add(KeyValue(WithdrawalTable.dateTimeColumn, "" + dateTimeView.getString()))
            DB.insert("withdrawal", list, true)
            // set fund acc balance
            FundAccountRepository.updateBalance(withdrawalId)
        }
        // If the link was removed, the old withdrawal row is marked deleted and resetBalances is
        // called. When there is no old link and no new pick, no withdrawal row is touched.
        if (oldWithdrawalId > 0L && withdrawalId == 0L) {
            // remove from withdrawals
            DB.markDeletedOne("withdrawal", KeyValue("withdrawal_id", "" + oldWithdrawalId), true)
            FundAccountRepository.resetBalances()
        }
        // The toast and finish are reached only after the amount check at the top has passed.
        AppUtils.showToastRes(this, R.string.changes_saved)
        finish()
    }


}
