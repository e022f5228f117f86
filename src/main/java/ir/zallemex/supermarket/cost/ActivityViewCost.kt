/*
 * Shows one cost record as a read-only column of form fields and offers edit and delete through a
 * bottom sheet. onCreate reads the "cost_id" extra and wires the toolbar button, the card and
 * swipe-to-refresh. onResume rebuilds the content through loadCost each time the screen returns.
 * The companion functions take any Activity, so the financial list screen can reuse the same sheet
 * and delete flow. After a delete they either close this screen or remove the row from that list.
 * fundAccountId is shared state: loadCost writes it and the sheet's image load reads it.
 */
package ir.zallemex.supermarket.cost

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import fund.FundAccountRepository
import de.hdodenhof.circleimageview.CircleImageView
import v0.SheetDialog
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.cost.group.CostGroupTable
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.product.Product
import tools.AppUtils
import tools.Extensions
import tools.ImageLoader
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.custom_views.FormFieldView
import tools.custom_views.MyImageView

class ActivityViewCost : ActivityRoot() {
    /**
     * Cost key taken from the "cost_id" extra; 0 means no extra was passed.
     */
    private var costId = 0L
    /**
     * Container that loadCost clears and refills with one row per field.
     */
    lateinit var lytAll: LinearLayout


    companion object{
        /**
         * The only assignment shown is in loadCost, so showBottomSheet passes ImageLoader whatever
         * value the latest load left here.
         */
        var fundAccountId = 0L
            private set

        /**
         * Flags the cost as removed instead of deleting its row, deletes the withdrawal linked to
         * it, then updates the screen that started the flow; any other activity type gets only the
         * toast.
         */
        private fun onDeleteConfirmed(costId: Long, activity: Activity, position: Int) {
            CostRepository.setRemoved(costId, true)
            val withdrawalId = WithdrawalTable.findIdByCost(costId)
            WithdrawalTable.delete(withdrawalId, true)
            AppUtils.showToastRes(activity, R.string.delete_item_success)
            if(activity is ActivityViewCost){
                activity.finish()
            } else if(activity is ActivityFinancial){
                // position indexes filteredItems, so the element at that position is removed from
                // items by object lookup first and then from filteredItems itself, before the
                // totals are recomputed.
                activity.adapter.notifyItemRemoved(position)
                activity.items.remove(activity.filteredItems[position])
                activity.filteredItems.remove(activity.filteredItems[position])
                activity.refreshTotals()
            }
        }

        /**
         * position matters only when the caller is ActivityFinancial; this screen passes 0.
         */
        fun confirmDelete(activity: Activity,costId: Long,position: Int){
            // When canAccess returns true, the flow ends with a no-permission toast before any
            // popup appears.
            if(MarketerPermissions.canAccess(MarketerPermissions.editCost, costId)){
                AppUtils.showToastRes(activity,R.string.no_permission)
                return
            }
            val title = activity.getString(R.string.popup_confirm_delete)
            val message = activity.getString(R.string.popup_confirm_delete_item)
            val ok = activity.getString(R.string.ok)
            val cancel = activity.getString(R.string.cancel)
            // The delete runs only from the popup's confirm callback; cancelling leaves everything
            // unchanged.
            PopUps.showDefaultPopUp(activity,title,message,ok,cancel) {
                onDeleteConfirmed(costId, activity, position)
            }
        }

        /**
         * Builds a settings sheet with an edit row and a delete row; each row starts its action
         * and then dismisses the sheet.
         */
        fun showBottomSheet(activity: Activity, costId: Long, position: Int){
            val dialog = SheetDialog(activity)
            val view: View = activity.layoutInflater.inflate(R.layout.includable_sheet_dialog, null)
            val imgProfile = view.findViewById<CircleImageView>(R.id.imgProfile)
            val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
            txtTitle.text = activity.getText(R.string.settings)
            // Uses the same "cost_" + id image key as loadCost, so the sheet shows the cost's
            // picture.
            ImageLoader().displayImage(activity, "cost_$costId", imgProfile, fundAccountId)

            val lytSettings = view.findViewById<LinearLayout>(R.id.lytAll)

            AppUtils.addRow(activity,lytSettings,
                activity.getString(R.string.edit),
                activity.getString(R.string.edit_cost)
            ) {
                activity.startActivity(
                    Intent(
                        activity,
                        ActivityAddOrEditCost::class.java
                    ).putExtra("cost_id", costId)
                )
                dialog.dismiss()
            }

            AppUtils.addRow(activity,lytSettings,
                activity.getString(R.string.delete),
                activity.getString(R.string.delete_cost)
            ) {
                // confirmDelete opens its own popup, so the sheet can close straight away.
                confirmDelete(activity, costId, position)
                dialog.dismiss()
            }

            AppUtils.showBottomSheet(activity, dialog, view)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_fields)

        costId = intent.getLongExtra("cost_id", 0L)

        if(MarketerPermissions.canAccess(MarketerPermissions.viewCost, costId)){
            showErrorAndFinish()
        }

        // A zero id means there is no cost to show, so the screen closes before any views are set
        // up.
        if(costId == 0L){
            AppUtils.showToastRes(this, R.string.item_not_found)
            finish()
            return
        }

        setToolbarTitle(getString(R.string.view_cost))
        lytAll = findViewById(R.id.lytAll)

        // Opens the edit/delete sheet with position 0, which onDeleteConfirmed ignores when the
        // caller is this activity.
        bottomView.txtRight.setOnClickListener{
            showBottomSheet(this,costId,0)
        }

        bottomView.cardView.setOnClickListener {
            startActivity(Intent(this,ActivityAddOrEditCost::class.java).putExtra("cost_id",costId))
        }

        val swipe = swipeRefresh
        swipe.setOnRefreshListener {
            // Hides the spinner at once, reloads right away from local data, and reloads a second
            // time only if the sync reports new data.
            swipe.isRefreshing = false
            SupermarketApp.sync.start(this) { hasNew ->
                if (hasNew) loadCost()
            }
            loadCost()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so edits saved in ActivityAddOrEditCost appear on return.
        loadCost()
    }

    fun loadCost(){
        // Cleared first so repeated loads don't stack duplicate rows.
        lytAll.removeAllViews()

        // Rows flagged as removed are excluded.
        val sql = "SELECT * FROM cost where cost_id = '$costId'  AND  remove = 0 ;"
        var name = ""
        var date = ""
        var toDate = ""
        var dateTime = ""
        var info = ""
        var price = 0.0
        var group = ""

        val cursor = SupermarketApp.database.rawQuery(sql, null)
        // If no row matches, the defaults stay: empty text fields and a price of 0.0.
        if (cursor.moveToFirst()) {
            name = Extensions.getStringColumn(cursor, "name")
            group = CostGroupTable.nameById(Extensions.getLongColumn(cursor, "cost_group_id"))
            date = Extensions.getStringColumn(cursor, "from_date")
            toDate = Extensions.getStringColumn(cursor, "to_date")
            dateTime = Extensions.getStringColumn(cursor, CostRepository.dateTimeColumn)
            info = Extensions.getStringColumn(cursor, CostRepository.infoColumn)
            price = Extensions.getDoubleColumn(cursor, "price")
            fundAccountId = Extensions.getLongColumn(cursor, CostRepository.updateTimeColumn)
        }

        cursor.close()


        imageView = MyImageView(self, lytAll).img
        ImageLoader().displayImage(this, "cost_$costId", imageView, fundAccountId)

        FormFieldView(self, lytAll, name, title = getString(R.string.cost_name))
        FormFieldView(self, lytAll, group, title = getString(R.string.cost_group))
        FormFieldView(self, lytAll,
            PriceFormatter.formatNumber(price), title = getString(R.string.price) + " (" + SupermarketApp.currency + ")")
        FormFieldView(self, lytAll, date, title = getString(R.string.from_date))
        FormFieldView(self, lytAll, toDate, title = getString(R.string.to_date))
        FormFieldView(self, lytAll, info, false, title = getString(R.string.description), maxLength = 1000)

        // The fund account is found through the withdrawal linked to this cost, not read from the
        // cost row.
        val withdrawalId = WithdrawalTable.findIdByCost(costId)
        val fundAccId = WithdrawalTable.findFundAccId(withdrawalId)
        val isIncome = FundAccountRepository
        val fundAccount = isIncome.typeOf(fundAccId)

        // The row appears only when a positive account id was found. Its title depends on whether
        // the account's type equals incomeType, and tapping it opens that account.
        if(fundAccId>0) {
            val title =  getString(if(fundAccount == isIncome.incomeType) R.string.from_fund_acc_income else R.string.from_fund_acc)
            FormFieldView(self,lytAll, isIncome.labelOf(fundAccId),  title = title
            ) {
                isIncome.openView(this, fundAccId)
            }
        }


        FormFieldView(self, lytAll, dateTime, title = getString(R.string.refresh_date_time))

        Product.showRecord(this,lytAll,"cost",costId)

        AppUtils.animateChildren(lytAll)
    }
}
