/*
 * Shows a form for creating a new cost or editing an existing one, and keeps the fund withdrawal
 * that pays for it in step. onCreate builds the fields and pairs most of them with cost columns in
 * the inherited columns list. When the intent carries a cost_id above zero, onCreate sets
 * isFingerprintPending and fills the form through loadCost. The bottom bar's center button calls
 * onExitConfirmed: in edit mode it hands off to updateCost, otherwise it validates the form and
 * inserts a cost row plus a withdrawal. The selection callbacks write fundAccId and costGroupId,
 * which the save paths then read.
 */
package ir.zallemex.supermarket.cost

import fund.FundAccountRepository
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.cost.group.CostGroupTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.marketer.MarketerPermissions
import tools.AppUtils
import tools.DB.DB
import tools.DB.KeyValue
import tools.Extensions.Companion.getDoubleColumn
import tools.Extensions.Companion.getLongColumn
import tools.Extensions.Companion.getStringColumn
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.FormFieldView
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.my_selector.other.ActivitySelectList

class ActivityAddOrEditCost : ActivityRoot() {
    /**
     * Zero means a new cost. It is set from the intent in onCreate and keys the cost row, the
     * withdrawal lookup and the image name "cost_<id>".
     */
    private var costId: Long = 0
    /**
     * Set by loadCost or the group selector. It is saved separately as cost_group_id because the
     * group field is not in columns.
     */
    var costGroupId: Long = 0

    lateinit var costName: MyEditText
    lateinit var costGroup: FormFieldView
    lateinit var costPrice: MyEditText
    lateinit var moreInfo: MyEditText
    lateinit var fromDate: MyDateView
    lateinit var toDate: MyDateView
    lateinit var edtFund: FormFieldView
    lateinit var addDate: MyDateView
    private lateinit var container: LinearLayout
    /**
     * Account the withdrawal is charged to. The save paths insert a withdrawal only when this is
     * above zero.
     */
    var fundAccId: Long = 0
    /**
     * Only skipFundCheckAndSave turns this off, and nothing turns it back on, so the balance
     * warning is skipped for the rest of the activity.
     */
    private var fundCheckEnabled = true

    /**
     * Fills the fields from the cost row matching costId. If no row matches, the fields keep their
     * defaults, but the fund and image lookups still run.
     */
    fun loadCost() {
        var mediaUpdateTime: Long = 0
        SupermarketApp.database.rawQuery(
            "SELECT * FROM cost where cost_id = '${costId}'",
            null
        ).apply {
            if (moveToFirst()) {
                costGroupId = getLongColumn("cost_group_id")
                costName.setText(getStringColumn("name"))
                costGroup.setTextContent(CostGroupTable.nameById(costGroupId))
                costPrice.setText(getDoubleColumn("price"))
                fromDate.setText(getStringColumn("from_date"))
                toDate.setText(getStringColumn("to_date"))
                addDate.setText(getStringColumn(CostTable.dateTimeColumn))
                moreInfo.setText(getStringColumn(CostTable.infoColumn))
                // Passed to displayImage with the image key. It stays 0 when no row was found.
                mediaUpdateTime = getLongColumn(CostTable.updateTimeColumn)
            }
            close()
        }
        // The cost row has no fund column, so the account is found through the withdrawal that
        // references this cost. fundAccId takes the result in every case, but the label changes
        // only for a positive id.
        val withdrawalId = WithdrawalTable.findIdByCost(costId)
        fundAccId = WithdrawalTable.findFundAccId(withdrawalId)
        if (fundAccId > 0)
            edtFund.setTextSpanned(Html.fromHtml(FundAccountRepository.getDescriptionHtml(fundAccId)))
        ImageLoader().displayImage(this, "cost_" + costId, imageView, mediaUpdateTime)
    }

    private fun onCostGroupClick(vw: View) {
        // Opens the list selector for "cost_group". The callback updates both the shown name and
        // costGroupId, so the saved id matches the label.
        ActivitySelectList.launcher.startSelectionWithIntent(self, "cost_group") { id ->
            costGroup.setTextContent(CostGroupTable.nameById(id))
            costGroupId = id
        }
    }

    /**
     * Edit mode goes straight to updateCost. For a new cost, the checks run in order, and the
     * first failing one shows its message and stops without saving anything.
     */
    override fun onExitConfirmed() {
        val costGroupIdKey = "cost_group_id"
        if (isFingerprintPending) {
            updateCost()
        } else {
            when {
                costName.getString().length < 1 -> {
                    costName.setHintDescRes(R.string.enter_entropy_fund_name)
                }
                costPrice.getString().length < 1 -> {
                    costPrice.setHintDescRes(R.string.price_required)
                }
                // The dates are compared as parsed longs. For example, from 1000 and to 900 gives
                // -100, which is rejected as an invalid range.
                AppUtils.parseDateToLong(toDate.getString()) - AppUtils.parseDateToLong(fromDate.getString()) < 0 -> {
                    AppUtils.showToastRes(this, R.string.invalid_date_range)
                }
                (toDate.getString().isNotEmpty() && fromDate.getString().isEmpty()) -> {
                    // Rejects a range with only one end filled, in either direction. Leaving both
                    // dates empty passes these two checks.
                    AppUtils.showToastRes(this, R.string.set_start_and_end_date)
                }
                (fromDate.getString().isNotEmpty() && toDate.getString().isEmpty()) -> {
                    AppUtils.showToastRes(this, R.string.set_start_and_end_date)
                }

                // Warn when the selected fund account cannot cover the price; the user may continue anyway.
                fundCheckEnabled && fundAccId > 0 &&
                        (FundAccountRepository.getBalance(fundAccId)) < costPrice.getDouble() -> {
                    // Example: a balance of 500 against a price of 800 shows this popup. Nothing
                    // is saved unless the user confirms, and confirming reruns the checks with the
                    // warning off.
                    PopUps.showDefaultPopUp(self, getString(R.string.error),
                        getString(R.string.fund_acc_balance_is_not_enough),
                        getString(R.string.yes_continue), "") {
                        skipFundCheckAndSave()
                    }
                }
                else -> {
                    // Each registered field becomes a key-value pair of its column name and its
                    // input value turned into a string.
                    val kvs = ArrayList<KeyValue>()
                    for (c in columns) {
                        kvs.add(KeyValue(c.columnName, "" + AppUtils.getInputValue(c.edt)))
                    }
                    kvs.add(KeyValue(costGroupIdKey, "" + costGroupId))
                    DB.insert("cost", kvs, true)
                    // The id used for the image file and the withdrawal comes from
                    // CostTable.nextId(), read after the insert.
                    val costId = CostTable.nextId()
                    croppedBitmap?.let {
                        AppUtils.saveBitmapToFile(it, "cost_" + costId + ".jpg")
                    }
                    val price = costPrice.getDouble()
                    // A withdrawal is written only when an account is chosen and the price is
                    // positive. recalculate then runs after the insert, so the account total
                    // includes the new withdrawal.
                    if (fundAccId > 0 && price > 0) {
                        insertWithdrawal(costId, price)
                        FundAccountRepository.recalculate(fundAccId)
                    }
                    AppUtils.showToastRes(this, R.string.cost_added)
                    finish()
                }
            }
        }

    }

    /** The withdrawal that pays the cost `costId` from the chosen fund, on the form's date. */
    private fun insertWithdrawal(costId: Long, price: Double) {
        // All values are stored as strings. fundAccId is read from the field, so the caller
        // depends on it already being set.
        DB.insert(
            "withdrawal", arrayListOf(
                KeyValue("fund_acc_id", "" + fundAccId),
                KeyValue("price", "" + price),
                KeyValue("cost_id", "" + costId),
                KeyValue(WithdrawalTable.dateTimeColumn, "" + addDate.getString())
            ), true
        )
    }

    // Saves again without the fund balance warning.
    private fun skipFundCheckAndSave() {
        // The flag must flip before the call, so the second pass skips the balance warning but
        // still reruns the earlier checks.
        fundCheckEnabled = false
        onExitConfirmed()
    }

    /**
     * Applies the same price and date checks as the new-cost path, then saves the image, updates
     * the cost row and reconciles its withdrawal.
     */
    fun updateCost() {
        when {
            costPrice.getString().length < 1 -> {
                AppUtils.showToastRes(this, R.string.price_required)
            }
            AppUtils.parseDateToLong(toDate.getString()) - AppUtils.parseDateToLong(fromDate.getString()) < 0 -> {
                AppUtils.showToastRes(this, R.string.invalid_date_range)
            }
            (toDate.getString().isNotEmpty() && fromDate.getString().isEmpty()) -> {
                AppUtils.showToastRes(this, R.string.set_start_and_end_date)
            }
            (fromDate.getString().isNotEmpty() && toDate.getString().isEmpty()) -> {
                AppUtils.showToastRes(this, R.string.set_start_and_end_date)
            }
            else -> {
                croppedBitmap?.let {
                    AppUtils.saveBitmapToFile(
                        it,
                        "cost_" + costId + ".jpg"
                    )
                }
                val kvs = ArrayList<KeyValue>()
                for (c in columns) {
                    kvs.add(KeyValue(c.columnName, "" + AppUtils.getInputValue(c.edt)))
                }
                kvs.add(KeyValue("cost_group_id", "" + costGroupId))
                DB.updateOneWhere(
                    "cost",
                    kvs,
                    KeyValue("cost_id", "" + costId),
                    true
                )
                val price = costPrice.getDouble()
                // The old account is read before any write, so the balance it had carried can be
                // recalculated after the withdrawal moves away from it.
                val withdrawalId = WithdrawalTable.findIdByCost(costId)
                val oldFundAccId = WithdrawalTable.findFundAccId(withdrawalId)
                // Positive price with an existing withdrawal: update it with the current account.
                // Positive price with no withdrawal and a chosen account: insert one. Price of
                // zero or less: delete the withdrawal.
                if (price > 0) {
                    if (withdrawalId > 0) {
                        DB.updateOneWhere(
                            "withdrawal", arrayListOf(
                                KeyValue("fund_acc_id", "" + fundAccId),
                                KeyValue("price", "" + price),
                                KeyValue(WithdrawalTable.dateTimeColumn, "" + addDate.getString())
                            ), KeyValue("withdrawal_id", "" + withdrawalId), true
                        )
                    } else if (fundAccId > 0) {
                        insertWithdrawal(costId, price)
                    }
                    // Both accounts are recalculated because the amount may have moved. Example:
                    // moving 300 from account 2 to account 5 changes both balances.
                    FundAccountRepository.recalculate(fundAccId)
                    FundAccountRepository.recalculate(oldFundAccId)
                } else {
                    WithdrawalTable.delete(withdrawalId, true)
                }

                AppUtils.showToastRes(this, R.string.all_cost_updates_saved)
                finish()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_linear_out)
        // Must be read before the permission check and the title, which both depend on edit mode.
        costId = intent.getLongExtra("cost_id", 0)
        isFingerprintPending = costId > 0
        if (isFingerprintPending) {
            // Edit mode checks editCost with the cost id, while add mode checks addCost with 0.
            if (MarketerPermissions.canAccess(MarketerPermissions.editCost, costId)) {
                showErrorAndFinish()
            }
        } else {
            if (MarketerPermissions.canAccess(MarketerPermissions.addCost, 0)) {
                showErrorAndFinish()
            }
        }
        container = findViewById(R.id.main_container)
        findViewById<View>(R.id.fab).visibility = View.GONE
        setToolbarTitle(if (isFingerprintPending) getString(R.string.editing_entropy) else getString(R.string.added_costs))
        // Submitting goes through onExitConfirmed, wrapped in MyAsynTaskNew2.
        bottomView.setCenterClickListener(MyAsynTaskNew2({
            onExitConfirmed()
        }))

        // Tapping the image opens the import dialog.
        setImageView(MyImageView(self, container) {
            PopUps.showImportImageDialog(this)
        }.img)

        costName = MyEditText(self, container, "", getString(R.string.entropy_fund_name), false, maxLine = 100)
        costGroup = FormFieldView(
            self,
            container,
            "",
            false,
            true,
            getString(R.string.cost_group)
        )
        costPrice = MyEditText(
            self,
            container,
            "",
            getString(R.string.cost_price),
            false,
            inputType = MyEditText.defaultInputType
        )
        fromDate = MyDateView(self, container, null, "", getString(R.string.from_date), "", mode = MyDateView.modeDate)
        toDate = MyDateView(self, container, null, "", getString(R.string.to_date), "", mode = MyDateView.modeDate)
        addDate = MyDateView(
            self,
            container,
            null,
            "",
            getString(R.string.submit_time),
            AppUtils.getCurrentDateTime()
        )
        moreInfo = MyEditText(self, container, "", getString(R.string.more_info_opt), false, maxLine = 1000)

        edtFund = FormFieldView(
            self,
            container,
            "",
            false,
            false,
            getString(R.string.select_fund_acc)
        ) {
            ActivitySelectList.launcher.startSelectionWithIntent(
                self,
                "fund_acc"
            ) { id ->
                fundAccId = id
                edtFund.setTextSpanned(Html.fromHtml(FundAccountRepository.getDescriptionHtml(id)))
            }
        }
        // A new cost starts with the account from FundAccountRepository.nextId(). In edit mode,
        // loadCost later replaces it with the withdrawal's account.
        fundAccId = FundAccountRepository.nextId()
        edtFund.setTextSpanned(Html.fromHtml(FundAccountRepository.getDescriptionHtml(fundAccId)))
        // Cleared before adding, so the list holds exactly these six pairs. The group and fund
        // fields are left out and saved by hand.
        columns.clear()
        columns.add(ActivityRoot.EditColumn(costName, "name"))
        columns.add(ActivityRoot.EditColumn(costPrice, "price"))
        columns.add(ActivityRoot.EditColumn(fromDate, "from_date"))
        columns.add(ActivityRoot.EditColumn(toDate, "to_date"))
        columns.add(ActivityRoot.EditColumn(addDate, CostTable.dateTimeColumn))
        columns.add(ActivityRoot.EditColumn(moreInfo, CostTable.infoColumn))
        costGroup.setOnClickListener {
            onCostGroupClick(it)
        }

        if (isFingerprintPending) {
            // Runs after every field and columns exist, because loadCost writes into those views.
            loadCost()
        }
        // Runs last, so every view added above gets the fonts.
        AppUtils.applyFontsRecursively(window.decorView as ViewGroup)
    }


}
