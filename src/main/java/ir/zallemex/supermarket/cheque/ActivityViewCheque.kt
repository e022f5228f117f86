/*
 * Shows one cheque, taken from the "cheque_id" extra, as a form that loadCheque clears and
 * rebuilds on every resume and refresh. The user can move the cheque between the stored statuses 3
 * (waiting), 1 (back to waiting) and 2 (passed). Marking it passed goes one of two ways. When the
 * payer is Constants.selfPersonId, a confirmation may insert a withdrawal row against the cheque's
 * own fund account. Otherwise it may only set the status, or ask for a fund account and insert a
 * deposit row. The companion also serves the financial and report lists: it builds the edit/delete
 * bottom sheet and removes a deleted cheque's row by adapter position.
 */
package ir.zallemex.supermarket.cheque

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import de.hdodenhof.circleimageview.CircleImageView
import fund.FundAccountRepository
import v0.SheetDialog
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import tools.AppUtils
import tools.Constants
import tools.ImageLoader
import tools.PopUps
import tools.PriceFormatter
import tools.DB.DB
import tools.DB.KeyValue
import tools.DB.Records
import tools.activity.ActivityRoot
import tools.custom_views.CollapsibleLayout
import tools.custom_views.FormFieldView
import tools.custom_views.MyImageView
import tools.custom_views.my_selector.MySelector
import tools.my_selector.other.ActivitySelectList

/**
 * Holds the last loaded cheque's payer, receiver and transfer ids, which the status popups read,
 * so the popups depend on loadCheque having run first.
 */
class ActivityViewCheque : ActivityRoot() {

    companion object {

        val lastOpenedId = 0L

        /**
         * Asks for confirmation before deleting, and only the yes button reaches deleteCheque;
         * position is passed through unchanged for list callers.
         */
        fun confirmDelete(
            activity: ActivityRoot,
            chequeId: Long,
            position: Int
        ) {
            if (MarketerPermissions.canAccess(
                    MarketerPermissions.editCheque,
                    chequeId
                )
            ) {
                AppUtils.showToastRes(activity, R.string.not_access)
                return
            }
            PopUps.showDefaultPopUp(
                activity,
                activity.getString(R.string.delete_cheque),
                activity.getString(R.string.delete_alert),
                yesText = activity.getString(R.string.delete),
                noText = activity.getString(R.string.cancel),
                onYes = { deleteCheque(chequeId, activity, position) }
            )
        }

        /**
         * Builds a bottom sheet with the cheque's image and two rows, edit and remove. Each row
         * runs its action and then dismisses the sheet. The remove row opens the delete
         * confirmation, so nothing is deleted from the sheet alone.
         */
        fun showBottomSheet(
            activity: ActivityRoot,
            chequeId: Long,
            position: Int
        ) {
            val sheetDialog = SheetDialog(activity)
            val view = activity.layoutInflater.inflate(R.layout.include__bottom_sheet, null)
            val imageView = view.findViewById<CircleImageView>(R.id.imageView2)
            view.findViewById<TextView>(R.id.txtTitle).text = activity.getText(R.string.cheques)
            ImageLoader().displayImageWithDefaults(
                activity,
                "cheque_$chequeId",
                imageView,
                lastOpenedId
            )

            val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
            AppUtils.addRowView(
                activity, lytAll,
                activity.getString(R.string.edit),
                activity.getString(R.string.edit_cheque_desc),
                onClick = {
                    activity.startActivity(
                        Intent(activity, ActivityAddOrEditCheque::class.java)
                            .putExtra("cheque_id", chequeId)
                    )
                    sheetDialog.dismiss()
                }
            )
            AppUtils.addRowView(
                activity, lytAll,
                activity.getString(R.string.remove),
                activity.getString(R.string.remove_cheque_desc),
                onClick = {
                    confirmDelete(activity, chequeId, position)
                    sheetDialog.dismiss()
                }
            )
            AppUtils.showBottomSheet(activity, sheetDialog, view)
        }

        /**
         * Deletes the cheque and then updates whichever screen called this. The view screen simply
         * closes, while the financial and report lists drop the entry at position from both their
         * full and filtered lists.
         */
        private fun deleteCheque(
            chequeId: Long,
            activity: ActivityRoot,
            position: Int
        ) {
            ChequeTable.deleteCheque(chequeId, true)
            AppUtils.showToastRes(activity, R.string.cheque_deleted)
            if (activity is ActivityViewCheque) activity.finish()
            else if (activity is ActivityFinancial) {
                activity.adapter.notifyItemRemoved(position)
                // The element is looked up through filteredItems[position] and removed from items
                // before filteredItems itself changes. If the next line ran first, the same index
                // would point at the following element.
                activity.items.remove(activity.filteredItems[position])
                activity.filteredItems.remove(activity.filteredItems[position])
                activity.refreshTotals()
            } else if (activity is ActivityReport) {
                activity.adapter.notifyItemRemoved(position)
                // Same order as for the financial list: records loses the element while
                // filteredRecords still holds it at position.
                activity.records.remove(activity.filteredRecords[position])
                activity.filteredRecords.remove(activity.filteredRecords[position])
            }
        }
    }

    /**
     * Container for every field of the form; loadCheque empties and refills it. It is set in
     * onCreate, so a load before that throws.
     */
    lateinit var lytAll: LinearLayout

    var chequeId: Long = 0
        private set
    /**
     * Holds the cheque's payerId, despite its name. Comparing it with Constants.selfPersonId
     * decides which popup set_passed opens and which label the holder name gets.
     */
    var chequeType = 0L
        private set
    var personId = 0L
        private set
    /**
     * The cheque's transferToId. When it is positive, confirming the deposit path only sets the
     * status and skips choosing a fund account.
     */
    private var linkedPersonId = 0L

    /**
     * Display only; loadCheque disables it right after filling it.
     */
    private var statusSelector: MySelector? = null
    /**
     * Null until the first loadCheque. The popup handlers dereference it with !!, so they may only
     * run after a load.
     */
    var actionSelector: MySelector? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_cheque)
        // A missing extra yields 0, which is handled as "not found": the activity finishes and
        // returns before lytAll is set.
        chequeId = intent.getLongExtra("cheque_id", 0L)
        setPageTitle(getString(R.string.cheque_info))
        if (chequeId == 0L) {
            AppUtils.showToastRes(this, R.string.cheque_not_found)
            finish()
            return
        }
        if (MarketerPermissions.canAccess(
                MarketerPermissions.viewCheque,
                chequeId
            )
        ) showErrorAndFinish()
        lytAll = findViewById(R.id.lytAll)
        bottomView.txtRight.setOnClickListener { onMoreClick(it) }
        bottomView.cardView.setOnClickListener { onCardClick(it) }
        swipeRefresh.setOnRefreshListener { onRefresh() }
    }

    /**
     * Stops the spinner at once and reloads from local data. After that, sync calls loadCheque a
     * second time, but only when it reports success.
     */
    private fun onRefresh() {
        swipeRefresh.isRefreshing = false
        SupermarketApp.sync.start(this) { done -> if (done) loadCheque() }
        loadCheque()
    }

    private fun onCardClick(it: View?) {
        startActivity(
            Intent(self, ActivityAddOrEditCheque::class.java)
                .putExtra("cheque_id", chequeId)
        )
    }

    private fun onMoreClick(it: View?) {
        showBottomSheet(self, chequeId, 0)
    }

    /**
     * Runs when the user confirms a cheque whose payer is not self. With a transfer recipient, it
     * sets status 2 and locks the actions without any deposit. Otherwise the user picks a fund
     * account first.
     */
    private fun onDepositPopupOk() {
        if (linkedPersonId > 0L) {
            ChequeTable.updateStatus(chequeId, 2)
            actionSelector!!.setEnaible(false)
            AppUtils.showToastRes(this, R.string.passed_success)
            return
        }
        ActivitySelectList.startSelectionWithIntent(
            self,
            "fund_acc"
        ) { fundAccId ->
            if (DepositTable.findLastIdByChequeId(chequeId) > 0L) {
                ChequeTable.updateStatus(chequeId, 2)
                return@startSelectionWithIntent
            }
            val cheque = Records.findCheque(chequeId)
            // A zero amount inserts no deposit and changes no balance, but the code below still
            // marks the cheque passed.
            if (cheque.amount > 0.0) {
                val values = arrayListOf(
                    KeyValue("deposit_id", "$chequeId"),
                    KeyValue("fund_acc_id", "$fundAccId"),
                    KeyValue("price", "${cheque.amount}"),
                    KeyValue("person_id", "$chequeType"),
                    KeyValue("cheque_id", "$chequeId"),
                    KeyValue(DepositTable.removeColumn, "0"),
                    KeyValue(DepositTable.dateTimeColumn, AppUtils.getDateTimeLabel())
                )
                DB.insert("deposit", values, true)
                // Runs after the insert, so the account's recomputed balance includes the new row.
                FundAccountRepository.updateBalance(fundAccId)
            }
            actionSelector!!.setEnaible(false)
            ChequeTable.updateStatus(chequeId, 2)
            AppUtils.showToastRes(this, R.string.passed_success)
        }
    }

    /**
     * Runs when the withdraw popup is declined. It stores status 1 and moves the action selector
     * back to its second item, "return to wait".
     */
    private fun onStatusReset() {
        ChequeTable.updateStatus(chequeId, 1)
        actionSelector?.selectItem(1, true)
    }

    /**
     * Runs when the user confirms a self-paid cheque. An existing withdrawal for the cheque leads
     * only to setting status 2, which keeps repeated confirmations from adding rows.
     */
    private fun onWithdrawalConfirmed() {
        if (WithdrawalTable.findIdByCheque(chequeId) > 0L) {
            ChequeTable.updateStatus(chequeId, 2)
            return
        }
        val cheque = Records.findCheque(chequeId)
        // A row is inserted only when there is both a positive amount and a linked fund account.
        // If either is missing, the cheque is still marked passed with no withdrawal.
        if (cheque.amount > 0.0 && cheque.fundAccountId > 0L) {
            val values = arrayListOf(
                KeyValue("withdrawal_id", "$chequeId"),
                KeyValue("fund_acc_id", "${cheque.fundAccountId}"),
                KeyValue("price", "${cheque.amount}"),
                KeyValue("person_id", "$personId"),
                KeyValue("cheque_id", "$chequeId"),
                KeyValue(WithdrawalTable.removeColumn, "0"),
                KeyValue(WithdrawalTable.dateTimeColumn, AppUtils.getDateTimeLabel())
            )
            DB.insert("withdrawal", values, true)
            FundAccountRepository.updateBalance(cheque.fundAccountId)
        }
        actionSelector!!.setEnaible(false)
        ChequeTable.updateStatus(chequeId, 2)
        AppUtils.showToastRes(this, R.string.passed_success)
    }

    private fun onDepositCancelled() {
        ChequeTable.updateStatus(chequeId, 1)
        actionSelector?.selectItem(1, true)
    }

    /**
     * Opened by the set_passed action when the payer is not self: yes goes to onDepositPopupOk, no
     * to onStatusReset.
     */
    fun showWithdrawPopup() {
        PopUps.showDefaultPopUp(
            self,
            getString(R.string.return_to_wait_alert),
            getString(R.string.delete_withdrawal_desc),
            onNo = { onStatusReset() },
            onYes = { onDepositPopupOk() }
        )
    }

    /**
     * Opened by the set_passed action when the payer is self: yes goes to onWithdrawalConfirmed,
     * no back to status 1.
     */
    fun showDepositPopup() {
        PopUps.showDefaultPopUp(
            self, getString(R.string.confirm_dep),
            getString(R.string.cheque_deposit_desc),
            onNo = { onDepositCancelled() },
            onYes = { onWithdrawalConfirmed() }
        )
    }

    /**
     * Reloading here also shows edits made in ActivityAddOrEditCheque after returning from it.
     */
    override fun onResume() {
        super.onResume()
        loadCheque()
    }

    /**
     * Clearing first keeps repeated loads from stacking duplicate rows. Views appear in the order
     * they are created below. Every call replaces both selectors.
     */
    fun loadCheque() {
        lytAll.removeAllViews()
        val cheque = Records.findCheque(chequeId)
        chequeType = cheque.payerId
        personId = cheque.receiverId
        linkedPersonId = cheque.transferToId

        imageView = MyImageView(self, lytAll).img
        ImageLoader().displayImageWithDefaults(
            this,
            "cheque_$chequeId",
            imageView,
            lastOpenedId
        )

        statusSelector = MySelector(self, lytAll, title = getString(R.string.cheque_status))
        statusSelector!!.addItem(getString(R.string.passed), null)
        statusSelector!!.addItem(getString(R.string.non_passed), null)
        statusSelector!!.setEnaible(false)
        // The status selector is display-only. It shows "passed" only when the stored status
        // is 2.
        if (cheque.passed == 2) {
            statusSelector!!.setSelection(0, true)
        } else {
            statusSelector!!.selectLastWithoutAction()
        }

        // Item indexes map to statuses: 0 stores 3, 1 stores 1, and 2 opens a popup that may store
        // 2.
        actionSelector = MySelector(self, lytAll, title = getString(R.string.actions))
        actionSelector!!.addItem(getString(R.string.waiting)) {
            ChequeTable.updateStatus(chequeId, 3)
        }
        actionSelector!!.addItem(getString(R.string.return_to_wait)) {
            ChequeTable.updateStatus(chequeId, 1)
        }
        actionSelector!!.addItem(getString(R.string.set_passed)) {
            if (chequeType == Constants.selfPersonId) {
                showDepositPopup()
            } else {
                showWithdrawPopup()
            }
        }
        if (MarketerPermissions.canAccess(
                MarketerPermissions.editCheque,
                chequeId
            )
        ) actionSelector!!.setEnaible(false)
        // Mirrors the stored status onto the actions, for example passed 3 selects index 0
        // ("waiting"). A passed cheque (2) is selected and locked, so it cannot be changed from
        // here.
        if (cheque.passed == 1) {
            actionSelector!!.selectItem(1, true, false)
        } else if (cheque.passed == 2) {
            actionSelector!!.selectItem(2, true, false)
            actionSelector!!.setEnaible(false)
        } else if (cheque.passed == 3) {
            actionSelector!!.selectItem(0, true, false)
        }
        // A withdrawal link takes precedence, and the deposit link is shown only when no
        // withdrawal exists for the cheque.
        val withdrawalId = WithdrawalTable.findIdByCheque(chequeId)
        val depositId = DepositTable.findLastIdByChequeId(chequeId)
        if (withdrawalId > 0L) {
            val idAcc = WithdrawalTable.findFundAccId(withdrawalId)
            val label = FundAccountRepository.describeFundAccount(idAcc)
            FormFieldView(self, lytAll, label, label = getString(R.string.deposit)) {
                WithdrawalTable.openWithdrawal(this, withdrawalId)
            }
        } else if (depositId > 0L) {
            val idAcc = DepositTable.sumByFundAccId(depositId)
            val label = FundAccountRepository.describeFundAccount(idAcc)
            FormFieldView(self, lytAll, label, label = getString(R.string.withdrawal)) {
                DepositTable.openDeposit(this, depositId)
            }
        }

        // A payer id of 0 means no person record, so the cheque's own name text is shown instead
        // of a person lookup.
        FormFieldView(
            self, lytAll, if (chequeType == 0L) cheque.name else Person.getName(chequeType),
            label = getString(R.string.pay_to_this_person)
        ) { Person.openPersonView(self, chequeType) }

        FormFieldView(self, lytAll, Person.getName(personId), label = getString(R.string.receiver)) {
            Person.openPersonView(
                self,
                personId
            )
        }

        FormFieldView(
            self, lytAll, AppUtils.wrapBold(PriceFormatter.formatPlain(cheque.amount)),
            label = getString(R.string.amount) + " (" + SupermarketApp.currency + ")"
        )
        FormFieldView(self, lytAll, cheque.dueDate, label = getString(R.string.due_date))
        FormFieldView(self, lytAll, cheque.chequeNumber, label = getString(R.string.cheque_number))
        FormFieldView(self, lytAll, cheque.bankName, label = getString(R.string.bank_name))
        // The label follows the payer: "payee on cheque" when self pays, otherwise "cheque owner".
        FormFieldView(
            self, lytAll, cheque.holderName,
            label = getString(if (chequeType == Constants.selfPersonId) R.string.payee_on_cheque else R.string.cheque_owner)
        )
        FormFieldView(
            self,
            lytAll,
            cheque.memo,
            label = getString(R.string.description),
            maxLength = 1000,
            maxLines = 20
        )

        // Groups the transfer recipient and pass date into a section that can be collapsed.
        val ly = CollapsibleLayout(
            self,
            lytAll,
            title = getString(R.string.tracking)
        )
        FormFieldView(
            self,
            ly.lytBody,
            Person.getName(cheque.transferToId),
            label = getString(R.string.recipient)
        ) {
            // Opens a person only for a positive transfer id, so a cheque that was never
            // transferred does nothing on tap.
            if (cheque.transferToId > 0L) Person.openPersonView(
                self,
                cheque.transferToId
            )
        }
        FormFieldView(self, ly.lytBody, cheque.transferDateTime, label = getString(R.string.pass_date))

        // Self-paid cheques hide the tracking section entirely.
        if (chequeType == Constants.selfPersonId) ly.visibility = View.GONE

        Product.showRecord(this, lytAll, "cheque", chequeId)
        // Runs last so the fonts also reach the rows added by Product.showRecord.
        AppUtils.applyFonts(lytAll)
    }
}
