/*
 * Shows one withdrawal record read-only and offers edit and delete actions for it. onCreate reads
 * the withdrawal_id extra, checks the view permission and wires the edit icon, the delete button
 * and pull-to-refresh. populate then rebuilds the whole form from the withdrawal row each time the
 * screen resumes or refreshes. The companion's showBottomSheet, confirmDelete and deleteWithdrawal
 * form a delete chain that other screens can also call, passing an index so a report list can drop
 * the row it shows. The id fields are filled by populate and read by the click handlers it
 * installs.
 */
package ir.zallemex.supermarket.fund_acc.withdrawal

import fund.FundAccountRepository
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import de.hdodenhof.circleimageview.CircleImageView
import v0.SheetDialog
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.cost.CostRepository
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import tools.AppUtils
import tools.Extensions.Companion.getDoubleColumn
import tools.Extensions.Companion.getLongColumn
import tools.Extensions.Companion.getStringColumn
import tools.ImageLoader
import tools.DB.RecordLookup
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.custom_views.FormFieldView
import tools.custom_views.MyImageView

class ActivityViewWithdrawal : ActivityRoot() {

    lateinit var lytAll: LinearLayout
    private var withdrawalId = 0L
    /**
     * populate sets these linked-record ids from the current row; the description field's click
     * handler treats only values above 0 as a link.
     */
    var chequeId = 0L
    var costId = 0L
    var depositId = 0L
    var payReciveId = 0L
    var fundAccId = 0L
    private var price = 0.0
    private var subtitle = ""
    private var titleText = ""
    private var imageId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.universal_base_view)
        // 0 is both the default for a missing extra and the value rejected below, so starting this
        // screen without an id shows a toast and closes it.
        withdrawalId = intent.getLongExtra("withdrawal_id", 0)
        if (withdrawalId == 0L) {
            AppUtils.showToastRes(this, R.string.something_wrong)
            finish()
            return
        }
        // permission check
        if (MarketerPermissions.checkAccessDenied(MarketerPermissions.viewWithdrawal, withdrawalId)) {
            showErrorAndFinish()
            return
        }
        setPageTitle(getString(R.string.type_withdrawal))

        lytAll = findViewById(R.id.lyt_all)

        findViewById<View>(R.id.layout_iconLeft).setOnClickListener {
            onEditClick(it)
        }

        bottomView.txtRight.setOnClickListener {
            onDeleteClick(it)
        }

        swipeRefresh.setOnRefreshListener {
            this.onRefresh()
        }
    }

    private fun onEditClick(v: View) {
        val intent = Intent(self, ActivityAddOrEditWithdrawal::class.java)
            .putExtra("withdrawal_id", withdrawalId)
        startActivity(intent)
    }

    private fun onDeleteClick(v: View) {
        // Index 0 is passed because this screen shows no list; deleteWithdrawal only uses the
        // index when the caller is an ActivityReport.
        showBottomSheet(self, withdrawalId, 0)
    }

    private fun onRefresh() {
        // The spinner is cleared at once; the trailing populate shows local data immediately, and
        // the sync callback repopulates only when it reports success.
        swipeRefresh.isRefreshing = false
        SupermarketApp.sync.start(this) { isSuccess ->
            if (isSuccess) {
                populate()
            }
        }
        populate()
    }

    override fun onResume() {
        super.onResume()
        // populate runs on every resume, so coming back from the edit screen shows the updated
        // row.
        populate()
    }

    fun populate() {
        // Every field is rebuilt from scratch, so repeated calls from onResume and onRefresh never
        // stack duplicate rows.
        lytAll.removeAllViews()

        var datetimeStr = ""
        var info = ""
        val rs =
            SupermarketApp.database.rawQuery(
                "SELECT * FROM withdrawal where withdrawal_id = '$withdrawalId';",
                null
            )
        // Only the first matching row is read; the count check below decides whether the record
        // exists at all.
        if (rs.moveToFirst()) {
            fundAccId = rs.getLongColumn(WithdrawalTable.fundAccColumn)
            payReciveId = rs.getLongColumn(WithdrawalTable.payReciveColumn)
            costId = rs.getLongColumn(WithdrawalTable.costColumn)
            chequeId = rs.getLongColumn(WithdrawalTable.chequeColumn)
            depositId = rs.getLongColumn(WithdrawalTable.depositColumn)
            datetimeStr = rs.getStringColumn(WithdrawalTable.dateTimeColumn)
            info = rs.getStringColumn(WithdrawalTable.infoColumn)
            price = rs.getDoubleColumn(WithdrawalTable.priceColumn)
            titleText = rs.getStringColumn(WithdrawalTable.updateByUserColumn)
            subtitle = rs.getStringColumn(WithdrawalTable.insertByUserColumn)
            imageId = rs.getLongColumn(WithdrawalTable.updateTimeColumn)
        }
        // No matching row means there is nothing to show, so the cursor is closed and the screen
        // ends before any view is built.
        if (rs.count == 0) {
            AppUtils.showToastRes(this, R.string.something_wrong)
            rs.close()
            finish()
            return
        }
        rs.close()

        val myImageView = MyImageView(self, lytAll)
        imageView = myImageView.img
        // The image key "withdrawal_<id>" is the same one showBottomSheet uses, so both places
        // show the same picture.
        ImageLoader().displayImage(
            self,
            "withdrawal_${withdrawalId}",
            imageView,
            imageId,
        )

        val fundAccField = FormFieldView(
            self, lytAll,
            text = FundAccountRepository.fundAccountTitle(fundAccId),
            title = getString(R.string.type_fundAcc),
        ) {
            if (fundAccId > 0L) {
                FundAccountRepository.openView(self, fundAccId)
            }
        }
        if (fundAccId > 0L) {
            FundAccountRepository.fundAccountTitle(fundAccId)
        }
        // Any fund type other than the cash type id is labeled as the established type.
        fundAccField.setDescText(
            (if (FundAccountRepository.getFundAccountType(fundAccId) == FundAccountRepository.cashTypeId) {
                R.string.fundType_cash
            } else {
                R.string.fundType_establish
            })
        )

        FormFieldView(
            self, lytAll,
            text = PriceFormatter.instance.formatNumber(price),
            title = getString(R.string.price) + " (${SupermarketApp.currency})",
        )

        FormFieldView(
            self, lytAll,
            text = datetimeStr,
            title = getString(R.string.add_datetime)
        )

        // Tapping opens the first linked record found in the order pay/receive, cheque, cost,
        // deposit, the same order getDescription uses to choose this text; with no link the tap
        // does nothing.
        FormFieldView(
            self, lytAll,
            text = WithdrawalTable.getDescription(withdrawalId),
            title = getString(R.string.description)
        ) {
            if (payReciveId > 0L) {
                PayReciveTable.openViewActivity(self, payReciveId)
            } else if (chequeId > 0L) {
                ChequeTable.openView(this, chequeId)
            } else if (costId > 0L) {
                CostRepository.openView(this, costId)
            } else if (depositId > 0L) {
                DepositTable.openDeposit(this, depositId)
            }
        }

        FormFieldView(
            self, lytAll,
            text = info,
            title = getString(R.string.info),
        )
        // Product records are attached under the "withdrawal" key and this withdrawal's id.
        Product.showRecord(this, lytAll, "withdrawal", withdrawalId)

        AppUtils.applyWindowInsets(window.decorView as ViewGroup)
    }

    companion object {
        /**
         * Builds a sheet with edit and delete rows for any withdrawal, so list screens can reuse
         * it; index is passed unchanged to confirmDelete for removing the list row.
         */
        fun showBottomSheet(activity: ActivityRoot, withdrawalId: Long, index: Int) {
            val imageId = RecordLookup.findById(withdrawalId).updateTime
            val sheetDialog = SheetDialog(activity)
            val view = activity.layoutInflater.inflate(R.layout.layout_view_bottomsheet, null)

            val imgView = view.findViewById<CircleImageView>(R.id.img_receipt)
            val txtTitle = view.findViewById<TextView>(R.id.txt_title)
            txtTitle.text = activity.getText(R.string.person_type_withdrawal)

            ImageLoader().displayImage(
                activity.self,
                "withdrawal_$withdrawalId",
                imgView,
                imageId
            )

            val lytRows = view.findViewById<LinearLayout>(R.id.lyt_all)
            AppUtils.addRowView(
                activity.self,
                lytRows,
                activity.getString(R.string.edit),
                activity.getString(R.string.add_less_receive)
            ) {
                val intent = Intent(activity.self, ActivityAddOrEditWithdrawal::class.java)
                    .putExtra("withdrawal_id", withdrawalId)
                activity.startActivity(intent)
            }
            AppUtils.addRowView(
                activity.self,
                lytRows,
                activity.getString(R.string.delete),
                activity.getString(R.string.receive_delete)
            ) {
                confirmDelete(activity, withdrawalId, index)
                // The sheet is dismissed right after confirmDelete opens its popup, so the popup
                // stays as the only dialog.
                sheetDialog.dismiss()
            }
            AppUtils.showBottomSheet(activity.self, sheetDialog, view)
        }

        fun confirmDelete(activity: ActivityRoot, withdrawalId: Long, index: Int) {
            // permission check
            if (MarketerPermissions.checkAccessDenied(MarketerPermissions.editWithdrawal, withdrawalId)) {
                activity.showErrorAndFinish()
                return
            }

            PopUps.showDefaultPopUp(
                activity.self,
                activity.getString(R.string.are_you_sure_delete),
                activity.getString(R.string.are_you_sure_delete_by_person),
            ) {
                // The same activity is passed as both root and activity; root is used for the
                // toast and for finishing.
                deleteWithdrawal(withdrawalId, activity, activity, index)
            }
        }

        private fun deleteWithdrawal(
            withdrawalId: Long,
            root: ActivityRoot,
            activity: ActivityRoot,
            index: Int
        ) {
            // true is passed as the sendToServer flag to WithdrawalTable.delete.
            WithdrawalTable.delete(withdrawalId, true)
            AppUtils.showToastRes(root, R.string.deleted_successfully)
            // On a report screen, the entry at index in the info list identifies the item to
            // remove from the displayed list, the adapter is told that position index is gone, and
            // the info entry at that index is then removed so both lists stay in step.
            if (activity is ActivityReport) {
                activity.let {
                    it.getList().remove(it.getPInfoList()[index])
                    it.getAdapter().notifyItemRemoved(index)
                    it.getPInfoList().removeAt(index)
                }
            }
            // The viewed record is gone, so this screen closes instead of repopulating.
            if (activity is ActivityViewWithdrawal) {
                root.finish()
            }
        }
    }

}
