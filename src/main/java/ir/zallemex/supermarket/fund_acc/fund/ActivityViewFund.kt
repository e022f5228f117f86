/*
 * Shows one fund account on its own screen and provides the operations sheet that both this screen
 * and ActivityFinancial's list open for a fund. loadFund reads the fund_acc row for the id passed
 * as the fund_acc_id extra and keeps its deposit, withdrawal and balance in fields. It then
 * rebuilds lytAll from scratch with the image, name, info and a collapsible summary table;
 * onResume and pull-to-refresh both call it. The companion's showBottomSheet sends deposit,
 * withdrawal, report and edit to other activities with the same extra, sets the default fund in
 * place, and passes deletion through confirmRemove to removeFund, which updates whichever host
 * activity called it.
 */
package ir.zallemex.supermarket.fund_acc.fund

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView

import fund.FundAccountRepository

import de.hdodenhof.circleimageview.CircleImageView

import v0.SheetDialog

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.fund_acc.deposit.ActivityAddOrEditDeposit
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityAddOrEditWithdrawal
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import kotlin.math.abs

import tools.AppUtils
import tools.Extensions
import tools.ImageLoader
import tools.PopUps
import tools.PriceFormatter
import tools.SettingTable
import tools.activity.ActivityRoot
import tools.custom_views.CollapsibleLayout
import tools.custom_views.FormFieldView
import tools.custom_views.MyImageView
import tools.custom_views.ViewFactory

class ActivityViewFund : ActivityRoot() {
    /**
     * Read from the fund_acc_id extra in onCreate, defaulting to 0 when the extra is absent;
     * loadFund queries by this id.
     */
    private var fundAccId = 0L
    /**
     * These three are overwritten on every loadFund, and balance's sign picks the credit or debt
     * layout of the bottom bar and summary.
     */
    private var deposit = 0.0
    private var withdrawal = 0.0
    private var balance = 0.0
    /**
     * Assigned in onCreate, which runs before onResume calls loadFund, so loadFund can rely on it.
     */
    lateinit var lytAll: LinearLayout

    companion object {
        // Id column of the most recently loaded fund record
        private var fundId = 0L

        /**
         * Since fundId lives in the companion, this gives the id of the last row loaded by any
         * ActivityViewFund, and 0 until one loads.
         */
        val lastFundId: Long
            get() = fundId

        /**
         * Deletes the fund, then updates the caller: a detail screen simply closes, while the list
         * drops the row at position and recomputes its totals.
         */
        private fun removeFund(fundId: Long, activity: Activity, position: Int) {
            FundAccountRepository.deleteFund(fundId, true)
            // Deleting the default fund makes fund 1 the default again
            if (fundId == SettingTable.getLongOrDefault("fund_def", 1)) {
                FundAccountRepository.setDefaultFund(1)
            }
            AppUtils.showToastRes(activity, R.string.delete_successfully)
            when (activity) {
                is ActivityViewFund -> {
                    activity.finish()
                }
                is ActivityFinancial -> {
                    activity.adapter.notifyItemRemoved(position)
                    // The items entry is found through filteredItems[position], so this removal
                    // has to run before that entry leaves filteredItems on the next line.
                    activity.items.remove(activity.filteredItems[position])
                    activity.filteredItems.remove(activity.filteredItems[position])
                    activity.refreshTotals()
                }
            }
        }

        /**
         * Runs two guards before asking the user. If hasLinkedRecords reports true it returns
         * here, and if canAccess reports true for editFund it shows the restricted-action toast
         * instead. Only a yes in the pop-up reaches removeFund.
         */
        fun confirmRemove(activity: Activity, fundId: Long, position: Int) {
            if (FundAccountRepository.hasLinkedRecords(activity, fundId)) return
            if (MarketerPermissions.canAccess(MarketerPermissions.editFund, fundId)) {
                AppUtils.showToastRes(activity, R.string.marketer_restricted_action)
                return
            }
            PopUps.showDefaultPopUp(
                activity,
                activity.getString(R.string.attention),
                activity.getString(R.string.confirm_remove),
                activity.getString(R.string.yes),
                activity.getString(R.string.no)
            ) {
                removeFund(fundId, activity, position)
            }
        }

        /**
         * Builds the operations sheet for fundId. The position argument indexes
         * ActivityFinancial.filteredItems and is read only when activity is that class, so other
         * callers may pass 0.
         */
        fun showBottomSheet(activity: Activity, fundId: Long, position: Int) {
            val sheetDialog = SheetDialog(activity)
            val view = activity.layoutInflater.inflate(R.layout.sheet_view_operation, null)
            val imgView = view.findViewById<CircleImageView>(R.id.profile_image)
            val title = view.findViewById<TextView>(R.id.title)
            title.text  = (activity.getText(R.string.select_operation))

            // The image key has the form fund_acc_<id>, so fund 7 loads fund_acc_7, the same key
            // loadFund uses.
            ImageLoader().displayImageWithDefaults(activity, "fund_acc_$fundId", imgView, fundId)

            val lytAll = view.findViewById<LinearLayout>(R.id.lyt_all)

            AppUtils.addRowView(activity, lytAll, activity.getString(R.string.deposit), activity.getString(R.string.do_deposit)) {
                activity.startActivity(Intent(activity, ActivityAddOrEditDeposit::class.java).putExtra("fund_acc_id", fundId))
            }
            AppUtils.addRowView(activity, lytAll, activity.getString(R.string.withdrawal), activity.getString(R.string.do_withdrawal)) {
                activity.startActivity(Intent(activity, ActivityAddOrEditWithdrawal::class.java).putExtra("fund_acc_id", fundId))
            }
            AppUtils.addRowView(activity, lytAll, activity.getString(R.string.report), activity.getString(R.string.report_trx)) {
                activity.startActivity(Intent(activity, ActivityReport::class.java).putExtra("fund_acc_id", fundId))
            }
            AppUtils.addRowView(activity, lytAll, activity.getString(R.string.default_set), activity.getString(R.string.select_operation)) {
                // The new default is saved through the repository first; the list below is updated
                // in memory without requery.
                FundAccountRepository.setDefaultFund(fundId)
                AppUtils.showMessage(activity, activity.getString(R.string.confirm_select_default))
                sheetDialog.dismiss()
                if (activity is ActivityFinancial) {
                    val rec = activity.filteredItems[position]
                    // Every item is cleared and the tapped one flagged. filteredItems is then
                    // refilled from the full items list, so a filtered subset is replaced by all
                    // items.
                    activity.items.forEach { it.isDefaultAccount = false }
                    rec.isDefaultAccount = true
                    activity.getString(R.string.update_done)
                    activity.filteredItems.clear()
                    activity.filteredItems.addAll(activity.items)
                    activity.adapter.notifyDataSetChanged()
                }
            }
            AppUtils.addRowView(activity, lytAll, activity.getString(R.string.edit), activity.getString(R.string.edit_title)) {
                activity.startActivity(Intent(activity, ActivityAddOrEditFund::class.java).putExtra("fund_acc_id", fundId))
            }
            AppUtils.addRowView(activity, lytAll, activity.getString(R.string.delete), activity.getString(R.string.delete_title)) {
                // Fund 1 is refused here; removeFund makes it the default whenever the default
                // fund is deleted.
                if (fundId == 1L) {
                    val title = activity.getString(R.string.can_not_remove_operation)
                    val note = activity.getString(R.string.can_not_remove_this_operation)
                    PopUps.showDefaultPopUp(activity, title, note)
                } else {
                    // The sheet is closed before confirmRemove so its pop-up is not shown under
                    // the sheet.
                    sheetDialog.dismiss()
                    confirmRemove(activity, fundId, position)
                }
            }
            AppUtils.showBottomSheet(activity, sheetDialog, view)
        }
    }







    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_saving_fund)

        fundAccId = intent.getLongExtra("fund_acc_id", 0)
        // When canAccess reports true for viewFund, the screen shows an error and finishes.
        if (MarketerPermissions.canAccess(MarketerPermissions.viewFund, fundAccId)) showErrorAndFinish()

        updateTitle(getString(R.string.description))
        lytAll = findViewById(R.id.lyt_all)

        // The options text opens the companion's sheet, and the bottom card goes straight to the
        // edit screen.
        bottomView.txtRight.setOnClickListener(::onOptionsClick)
        bottomView.cardView.setOnClickListener(::openEditFund)
        swipeRefresh.setOnRefreshListener { onRefresh() }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume picks up changes made in the edit, deposit and withdrawal
        // screens started from here.
        loadFund()
    }

    fun loadFund() {
        FundAccountRepository.currentFundId = fundAccId
        // Clearing first lets loadFund run repeatedly, from resume, refresh and the sync callback,
        // without duplicating rows.
        lytAll.removeAllViews()

        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM fund_acc where fund_acc_id = '$fundAccId'", null)
        // A missing row shows a message, closes the cursor and finishes before any view is built.
        if (cursor.count == 0) {
            AppUtils.showMessage(this, getString(R.string.no_record_found))
            cursor.close()
            finish()
            return
        }

        var fundName = ""
        var fundInfo = ""

        if (cursor.moveToFirst()) {
            fundName = Extensions.getStringColumn(cursor, "name")
            fundInfo = Extensions.getStringColumn(cursor, FundAccountRepository.infoColumn)
            deposit = Extensions.getDoubleColumn(cursor, "deposit")
            withdrawal = Extensions.getDoubleColumn(cursor, "withdrawal")
            // Stored in the companion field, which lastFundId exposes.
            fundId = Extensions.getLongColumn(cursor, FundAccountRepository.idColumn)
            // Withdrawal is negated before calculateBalance, so deposit 500 and withdrawal 200 are
            // passed as 500 and -200.
            balance = AppUtils.calculateBalance(deposit, withdrawal * -1)
        }
        cursor.close()

        imageView = MyImageView(self, lytAll).img

        ImageLoader().displayImageWithDefaults(self, "fund_acc_$fundAccId", imageView, fundId)

        FormFieldView(self, lytAll, fundName, title = getString(R.string.persian_name))
        FormFieldView(self, lytAll, fundInfo, false, title = getString(R.string.more_info))

        val collapsibleLayout = CollapsibleLayout(self, lytAll, titleText = getString(R.string.summery))
        val table = TableLayout(this)
        collapsibleLayout.lytBody.addView(table)

        ViewFactory.addTitleDescRow(self, table, getString(R.string.final_deposit), "${PriceFormatter.formatPlain( deposit)} ${SupermarketApp.currency}")
        ViewFactory.addTitleDescRow(self, table, getString(R.string.final_withdrawal), "${PriceFormatter.formatPlain(withdrawal)} ${SupermarketApp.currency}")

        // Zero counts as a positive account. A negative balance shows its absolute value in the
        // bottom bar, so -300 appears as 300 after the final_debt label, styled and parsed through
        // Html.
        if(balance>=0){
            bottomView.txtTitleBottom.text = getString(R.string.final_balance) + " : ${PriceFormatter.formatNumber(balance)} ${SupermarketApp.currency}"
            ViewFactory.addTitleDescRow(self, table, getString(R.string.positive_account), "${PriceFormatter.formatUnsigned( balance)} ${SupermarketApp.currency}")
        }else{
            bottomView.txtTitleBottom.text = Html.fromHtml(getString(R.string.final_debt) + " : ${AppUtils.styleText(PriceFormatter.formatNumber(abs(balance)),true,true)} ${SupermarketApp.currency}")
            ViewFactory.addTitleDescRow(self, table, getString(R.string.negative_account), "${PriceFormatter.formatUnsigned(balance)} ${SupermarketApp.currency}")
        }

        // Tapping the summary body opens the transaction report for this fund.
        collapsibleLayout.lytBody.setOnClickListener { openReport(it) }
        ViewFactory.createTextView(self, table, "\n"+getString(R.string.see_more_less_click_in_box), gravity = Gravity.CENTER)
        // Stripes are applied after every row, including the hint row above, has been added.
        ViewFactory.applyZebraStripes(self, table)

        Product.showRecord(this, lytAll, "fund_acc", fundAccId)
        AppUtils.applyWindowStyle(window.decorView as ViewGroup)
    }

    private fun openReport(view: View?) {
        startActivity(Intent(self, ActivityReport::class.java).putExtra("fund_acc_id", fundAccId))
    }

    private fun onOptionsClick(view: View?) {
        // Position 0 is only a placeholder, because the sheet reads position only for
        // ActivityFinancial.
        showBottomSheet(self, fundAccId, 0)
    }

    private fun openEditFund(view: View?) {
        startActivity(Intent(self, ActivityAddOrEditFund::class.java).putExtra("fund_acc_id", fundAccId))
    }

    /**
     * The spinner is hidden at once and the screen reloads right away from the local database
     * without waiting for sync. It loads again only if the sync callback reports true.
     */
    private fun onRefresh() {
        swipeRefresh.isRefreshing = false
        SupermarketApp.sync.start(this) {
            if (it){
                loadFund()
            }
        }
        loadFund()
    }
}
