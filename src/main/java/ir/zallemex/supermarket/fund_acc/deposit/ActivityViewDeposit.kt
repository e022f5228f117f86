/*
 * Shows one deposit as read-only form rows and offers edit and delete actions for it. reloadData
 * reads the deposit row by the id from the intent, stores its linked ids in fields and rebuilds
 * the rows inside lytAll. onResume, swipe refresh and a sync that reports changes all call it. The
 * companion functions build the edit/delete bottom sheet and the delete flow, which report screens
 * also call. After a delete, the shown row is removed from an ActivityReport's lists, or this
 * screen closes.
 */
package ir.zallemex.supermarket.fund_acc.deposit

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import de.hdodenhof.circleimageview.CircleImageView
import fund.FundAccountRepository
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import tools.AppUtils
import tools.BackgroundTask2
import tools.DB.Records
import tools.Extensions
import tools.ImageLoader
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.custom_views.FormFieldView
import tools.custom_views.MyImageView
import v0.SheetDialog

class ActivityViewDeposit : ActivityRoot() {

    /**
     * Container for all form rows. It is cleared and refilled on every reload, and it must be
     * assigned in onCreate before onResume first calls reloadData.
     */
    lateinit var lytAll: LinearLayout
    /**
     * Comes from the "deposit_id" extra and falls back to 0 when the extra is absent.
     */
    private var depositId = 0L
    /**
     * These fields are filled by the latest reloadData and stay at 0 until a row has been read.
     */
    private var fundAccId = 0L
    private var payReciveId = 0L
    private var chequeId = 0L
    private var personId = 0L
    private var withdrawalId = 0L
    private var price = 0.0
    private var updateTime: Long = 0

    /**
     * The getters return the cached values, so they read 0 if called before the first reload.
     */
    fun getFundAccId(): Long {
        return fundAccId
    }

    fun getPayReciveId(): Long {
        return payReciveId
    }

    fun getChequeId(): Long {
        return chequeId
    }

    fun getWithdrawalId(): Long {
        return withdrawalId
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.abstract_activity_add_edit)
        // The id must be read before the permission check, because the check takes it as an
        // argument.
        depositId = intent.getLongExtra("deposit_id", 0)
        if (MarketerPermissions.canAccess(MarketerPermissions.viewDeposit, depositId)) {
            showErrorAndFinish()
        }
        setTitle(getString(R.string.deposit))
        lytAll = findViewById(R.id.lytAll)

        val deposit = this
        // The activity is captured as deposit so the private handlers can reach its fields and
        // views.
        bottomView.txtRight.setOnClickListener { onMoreClick(deposit, it) }
        bottomView.cardView.setOnClickListener { onEditClick(deposit, it) }
        swipeRefresh.setOnRefreshListener { onRefreshSwipe(deposit) }
    }

    private fun onMoreClick(deposit: ActivityViewDeposit, view: View) {
        // Position 0 is only a placeholder: opened from this screen, the delete flow takes the
        // finish branch, which never reads the position.
        showBottomSheet(deposit.self, deposit.depositId, 0)
    }

    private fun onEditClick(deposit: ActivityViewDeposit, view: View) {
        deposit.self.startActivity(Intent(deposit.self, ActivityAddOrEditDeposit::class.java).putExtra("deposit_id", deposit.depositId))
    }

    private fun onRefreshSwipe(deposit: ActivityViewDeposit) {
        // The spinner stops at once. Data reloads now from the local database and again only if
        // the sync callback reports needsUpdate as true.
        deposit.swipeRefresh.setRefreshing(false)
        SupermarketApp.sync.start(deposit) { needsUpdate: Boolean ->
            if (needsUpdate) deposit.reloadData()
        }
        deposit.reloadData()
    }

    override fun onResume() {
        // Reloading on every resume makes edits saved in ActivityAddOrEditDeposit appear on
        // return.
        reloadData()
        super.onResume()
    }

    fun reloadData() {
        // Old rows are removed first, otherwise each reload would append a duplicate set.
        lytAll.removeAllViews()
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM deposit where deposit_id = '" + depositId + "'", null
        )
        var dateTime = ""
        var info = ""
        // Only the first matching row is read into the cached fields.
        if (cursor.moveToFirst()) {
            fundAccId = Extensions.getLongColumn(cursor, "fund_acc_id")
            payReciveId = Extensions.getLongColumn(cursor, "pay_recive_id")
            chequeId = Extensions.getLongColumn(cursor, "cheque_id")
            personId = Extensions.getLongColumn(cursor, "person_id")
            withdrawalId = Extensions.getLongColumn(cursor, "withdrawal_id")
            dateTime = Extensions.getStringColumn(cursor, DepositTable.dateTimeColumn)
            info = Extensions.getStringColumn(cursor, DepositTable.infoColumn)
            price = Extensions.getDoubleColumn(cursor, "price")
            updateTime = Extensions.getLongColumn(cursor, DepositTable.updateTimeColumn)
        }
        // With no row found, the screen shows a toast, closes the cursor and finishes before
        // building any view.
        if (cursor.count == 0) {
            AppUtils.showToastRes(this, R.string.noDataFound)
            cursor.close()
            finish()
            return
        }
        cursor.close()

        val img = MyImageView(self, lytAll).img
        setImageView(img)
        // The image is keyed as "deposit_<id>", and the row's updateTime is passed along with that
        // key.
        ImageLoader().displayImageWithDefaults(self, "deposit_$depositId", img, updateTime)

        val fundAccType = FundAccountRepository.fundAccType(fundAccId)
        // The field title shows the cash label when the account type equals the cash type, and the
        // fund-account label otherwise. Tapping the field opens that account.
        val isCash = fundAccType == FundAccountRepository.cashType()
        val txt = getString(if (isCash) R.string.source_cash else R.string.source_fund_acc)
        FormFieldView(self, lytAll, FundAccountRepository.fundAccName(fundAccId), title = txt) {
            FundAccountRepository.openFundAccount(this@ActivityViewDeposit, fundAccId)
        }

        FormFieldView(self, lytAll, PriceFormatter.formatNumber(price), title = getString(R.string.valueText) + " (" + SupermarketApp.currency + ")")
        FormFieldView(self, lytAll, dateTime, title = getString(R.string.dateTime))

        val describe = DepositTable.describeById(depositId)
        FormFieldView(self, lytAll, describe, title = getString(R.string.relatedOp)) {
            // The first positive id wins, checked as pay/receive, then cheque, then withdrawal,
            // which is the same order describeById uses. When all three are 0 the tap does
            // nothing.
            if (payReciveId > 0) {
                PayReciveTable.openViewActivity(self, payReciveId)
            } else if (chequeId > 0) {
                ChequeTable.openView(this@ActivityViewDeposit, chequeId)
            } else if (withdrawalId > 0) {
                WithdrawalTable.openWithdrawal(this@ActivityViewDeposit, withdrawalId)
            }
        }

        FormFieldView(self, lytAll, info, false, title = getString(R.string.info))
        Product.showRecord(this, lytAll, "deposit", depositId)
        AppUtils.applyFonts(lytAll)
    }

    companion object {

        fun showBottomSheet(activity: ActivityRoot, depositId: Long, position: Int) {
            // The record version is passed to the image loader together with the same
            // "deposit_<id>" key that the view screen uses.
            val version = Records.getById(depositId).version
            val mBottomSheetDialog = SheetDialog(activity)
            val sheetView = activity.layoutInflater.inflate(R.layout.bottom_sheet_photo_logo_title, null)
            val img = sheetView.findViewById<CircleImageView>(R.id.img)
            (sheetView.findViewById<View>(R.id.txtTitle) as TextView).setText(activity.getString(R.string.manageSubject))
            ImageLoader().displayImageWithDefaults(activity, "deposit_$depositId", img, version)
            val rows = sheetView.findViewById<LinearLayout>(R.id.lytAll)

            // The edit row starts the editor without dismissing the sheet, while the delete row
            // dismisses it after opening the popup.
            AppUtils.showActionRow(activity.self, rows, activity.getString(R.string.edit), activity.getString(R.string.lbl_edit)) {
                activity.startActivity(Intent(activity.self, ActivityAddOrEditDeposit::class.java).putExtra("deposit_id", depositId))
            }
            AppUtils.showActionRow(activity.self, rows, activity.getString(R.string.delete_txt), activity.getString(R.string.bottom_sheet_delete_sub)) {
                deletDepositPopup(activity, depositId, position)
                mBottomSheetDialog.dismiss()
            }

            AppUtils.showBottomSheet(activity.self, mBottomSheetDialog, sheetView)
        }

        fun deletDepositPopup(activity: ActivityRoot, depositId: Long, position: Int) {
            // When canAccess returns true, the calling activity is closed through
            // showErrorAndFinish and no popup appears.
            if (MarketerPermissions.canAccess(MarketerPermissions.editDeposit, depositId)) {
                activity.showErrorAndFinish()
                return
            }
            val title = AppUtils.wrapRed(activity.getString(R.string.delete_deposit))
            val desc = activity.getString(R.string.delete_subject_pop_up_desc)
            PopUps.showDefaultPopUp(activity, title, desc) {
                showDeleteConfirm(activity, depositId, activity, position)
            }
        }

        /**
         * thisApply and activity receive the same object in the only shown call. The first block
         * deletes and shows a toast, and the second block updates whichever screen started the
         * delete.
         */
        private fun showDeleteConfirm(thisApply: ActivityRoot, depositId: Long, activity: ActivityRoot, pos: Int) {
            BackgroundTask2(thisApply, {
                DepositTable.deleteById(depositId, true)
                AppUtils.showToastRes(thisApply, R.string.deleted)
            }) {
                // Remove the deleted row from the calling report's lists, or close this screen
                if (activity is ActivityReport) {
                    // The item is looked up through shownItems[pos] before removeAt runs. For pos
                    // = 3, the fourth shown item leaves allItems, the adapter is told about row 3,
                    // and only then is it dropped from shownItems.
                    activity.allItems.remove(activity.shownItems[pos])
                    activity.itemsAdapter.notifyItemRemoved(pos)
                    activity.shownItems.removeAt(pos)
                } else if (activity is ActivityViewDeposit) {
                    thisApply.finish()
                }
            }
        }
    }
}
