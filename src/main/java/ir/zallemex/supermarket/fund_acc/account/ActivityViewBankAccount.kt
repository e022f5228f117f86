/*
 * Shows one fund account's details and totals, and provides the options sheet used both here and
 * from the financial list. onCreate reads the account id from the intent. populateViews then
 * queries the fund_acc row, fills local fields, computes the balance and rebuilds the layout; it
 * runs on each resume, on refresh, and again when sync reports true. populateViews also writes the
 * companion's accountId, which showBottomSheet reads for the image, so the sheet uses the id from
 * whichever account was last populated. Deletion runs from showBottomSheet to confirmDelete to
 * delete, and delete then finishes this screen or updates an ActivityFinancial list.
 */
package ir.zallemex.supermarket.fund_acc.account

import android.annotation.SuppressLint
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

import de.hdodenhof.circleimageview.CircleImageView

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.fund_acc.deposit.ActivityAddOrEditDeposit
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityAddOrEditWithdrawal
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import fund.FundAccountRepository

import tools.AppUtils
import tools.Extensions
import tools.ImageLoader
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.custom_views.CollapsibleLayout
import tools.custom_views.FormFieldView
import tools.custom_views.MyImageView
import tools.custom_views.ViewFactory
import tools.ltr

import v0.SheetDialog

class ActivityViewBankAccount : ActivityRoot() {
    /**
     * Set from the "fund_acc_id" extra in onCreate; 0 means the extra was missing, because 0 is
     * the default passed to getLongExtra.
     */
    private var fundAccountId: Long = 0
    lateinit var lytAll: LinearLayout

    /**
     * The next three fields are overwritten on each populateViews from the queried row, and
     * balance decides which label the bottom bar and table show.
     */
    private var depositTotal = 0.0
    private var withdrawalTotal = 0.0
    private var balance = 0.0

    private fun openReport(view: View) {
        startActivity(
            Intent(self, ActivityReport::class.java)
                .putExtra("fund_acc_id", fundAccountId)
        )
    }

    private fun openEditAccount(view: View) {
        startActivity(
            Intent(self, ActivityAddOrEditAccount::class.java)
                .putExtra("fund_acc_id", fundAccountId)
        )
    }

    /**
     * arrayId 0 is passed because showBottomSheet only uses it when the host is an
     * ActivityFinancial, so the value has no effect from this screen.
     */
    private fun showOptions(view: View) { showBottomSheet(self, fundAccountId, 0) }

    /**
     * Stops the spinner at once and redraws from local data right away, then redraws again only if
     * the sync callback receives true.
     */
    private fun onRefresh() {
        swipeRefresh.isRefreshing = false
        SupermarketApp.sync.start(this) { if (it) populateViews() }
        populateViews()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.card_single_view)
        // A missing extra yields 0, which the check below turns into a toast and finish.
        fundAccountId = intent.getLongExtra("fund_acc_id", 0)

        if (fundAccountId == 0L) {
            AppUtils.showToastRes(this, R.string.data_record_not_found)
            finish()
            return
        }

        // Marketer permission guard
        if (MarketerPermissions.canAccess(MarketerPermissions.currentUser, fundAccountId)) {
            showErrorAndFinish()
        }

        setToolbarTitle(getString(R.string.fund_acc))
        lytAll = findViewById(R.id.lytAll)

        // Tapping the bottom card opens the edit screen, and tapping its right text opens the
        // options sheet.
        val clickEdit: (View) -> Unit = { view: View -> openEditAccount(view) }
        bottomView.cardView.setOnClickListener(clickEdit)
        bottomView.txtRight.setOnClickListener { view: View -> showOptions(view) }

        swipeRefresh.setOnRefreshListener { onRefresh() }
    }

    override fun onResume() {
        populateViews()
        super.onResume()
    }

    /**
     * Runs repeatedly (resume, refresh, sync), so it clears lytAll first; otherwise every call
     * would append a second copy of the layout.
     */
    fun populateViews() {
        FundAccountRepository.setCurrentAccount(fundAccountId)
        lytAll.removeAllViews()

        // The id is interpolated straight into the SQL text; an empty result shows a message,
        // closes the cursor and finishes before any view is built.
        val c = SupermarketApp.database.rawQuery("SELECT * FROM fund_acc where fund_acc_id = '$fundAccountId';", null)
        if (c.count == 0) {
            AppUtils.showMessage(this, getString(R.string.data_record_not_found))
            c.close(); finish(); return
        }

        // Defaults used if moveToFirst fails, so every field view still receives a string.
        var name = ""; var owner = ""; var accNumber = ""
        var cardNum = ""; var shebaNum = ""; var bankBranch = ""; var info = ""

        if (c.moveToFirst()) {
            name = Extensions.getStringColumn(c, "name")
            owner = Extensions.getStringColumn(c, "owner_name")
            accNumber = Extensions.getStringColumn(c, "account_number")
            cardNum = Extensions.getStringColumn(c, "card_number")
            shebaNum = Extensions.getStringColumn(c, "shaba_number")
            bankBranch = Extensions.getStringColumn(c, "bank_branch")
            info = Extensions.getStringColumn(c, FundAccountRepository.infoColumn)

            depositTotal = Extensions.getDoubleColumn(c, "deposit")
            withdrawalTotal = Extensions.getDoubleColumn(c, "withdrawal")

            // Stored in the companion so showBottomSheet, which has no instance, can pass it to
            // the image loader.
            accountId = Extensions.getLongColumn(c, FundAccountRepository.idColumn)
            // The withdrawal total is passed negated, so its sign decides the branch below.
            balance = AppUtils.sumAmounts(depositTotal, -withdrawalTotal)
        }
        c.close()

        val aImageView = MyImageView(self, lytAll)
        imageView = aImageView.getImg()
        // The image key combines "fund_acc_" with the account id, and the same key is used in
        // showBottomSheet.
        ImageLoader().displayImage(self, "fund_acc_" + fundAccountId, imageView, accountId )

        FormFieldView(self, lytAll, "" + name, title = getString(R.string.name))
        FormFieldView(self, lytAll, owner, title = getString(R.string.owner_name))

        // Only the totals table goes into this layout's lytBody; the field views after it are
        // constructed with lytAll.
        val collapsibleView = CollapsibleLayout(self, lytAll, title = getString(R.string.bank_account_details))
        FormFieldView(self, lytAll, accNumber, title = getString(R.string.account_number))

        val mCardNumber = FormFieldView(self, lytAll, cardNum, title = getString(R.string.card_number))
        mCardNumber.input.ltr()

        FormFieldView(self, lytAll, shebaNum, title = getString(R.string.shaba_number))
        FormFieldView(self, lytAll, bankBranch, title = getString(R.string.bank_branch))
        FormFieldView(self, lytAll, info, false, title = getString(R.string.info))

        val table = TableLayout(this)
        collapsibleView.lytBody.addView(table)

        ViewFactory.addTableRow(self, table, getString(R.string.deposit_total), PriceFormatter.formatPlain(depositTotal) + " " + SupermarketApp.currency)
        ViewFactory.addTableRow(self, table, getString(R.string.withdrawal_total), PriceFormatter.formatPlain(withdrawalTotal) + " " + SupermarketApp.currency)
        // Tapping the totals area opens the report for this account.
        collapsibleView.lytBody.setOnClickListener { view: View -> openReport(view) }

        // Zero counts as a balance rather than a debt; for example a balance of -300 takes the
        // debtor branch, and both the bottom title and the table row use the debtor label.
        if (balance >= 0.0) {
            val ftxtRight = Html.fromHtml(getString(R.string.balance) + " : " + PriceFormatter.formatUnsigned(balance) + "  " + SupermarketApp.currency)
            bottomView.txtTitleBottom.text = ftxtRight
            ViewFactory.addTableRow(self, table, getString(R.string.balance), PriceFormatter.formatUnsigned(balance) + " " + SupermarketApp.currency)
        } else {
            val ftxtLeft = Html.fromHtml(getString(R.string.debtor) + " : " + PriceFormatter.formatUnsigned(balance) + "  " + SupermarketApp.currency)
            bottomView.txtTitleBottom.text = ftxtLeft
            ViewFactory.addTableRow(self, table, getString(R.string.debtor), PriceFormatter.formatUnsigned(balance) + " " + SupermarketApp.currency)
        }

        ViewFactory.addHeader(self, table, "\n"+getString(R.string.product_sales_summary), gravity = Gravity.CENTER)
        ViewFactory.addDivider(self, table)

        // Builds the product records tied to this fund_acc id below the summary header added
        // above.
        Product.showRecord(this, lytAll, "fund_acc", fundAccountId)
        AppUtils.applyWindowInsets(window.decorView as ViewGroup)
    }

    companion object {
        /**
         * Written only by populateViews; read by showBottomSheet, including when it is called from
         * another activity.
         */
        var accountId: Long = 0
            private set

        /**
         * The trailing lambda is the popup's confirm action, so delete runs only through this
         * popup.
         */
        fun confirmDelete(activity: Activity, fundAccountId: Long, arrayId: Int) {
            PopUps.showDefaultPopUp(activity,
                activity.getString(R.string.delete_data_record),
                activity.getString(R.string.are_you_sure_delete_data_record),
                activity.getString(R.string.yes),
                activity.getString(R.string.cancel)
            ) {
                delete(fundAccountId, activity, arrayId)
            }
        }

        private fun delete(fundAccountId: Long, activity: Activity, arrayId: Int) {
            // Marks the record as deleted through the repository, then reacts according to the
            // calling activity; other activity types get only the toast.
            FundAccountRepository.markDeleted(fundAccountId, true)
            AppUtils.showToastRes(activity, R.string.deleted)

            when (activity) {
                is ActivityViewBankAccount -> activity.finish()

                is ActivityFinancial -> {
                    // arrayId is a position in filteredItems, so the object is looked up there
                    // before it is removed from both items and filteredItems, and the totals are
                    // then recomputed.
                    activity.adapter.notifyItemRemoved(arrayId)
                    activity.items.remove(activity.filteredItems[arrayId])
                    activity.filteredItems.remove(activity.filteredItems[arrayId])
                    activity.refreshTotals()
                }
            }
        }

        /**
         * The sheet view is inflated with no parent, which the suppression covers; the dialog
         * later receives it through the three-argument showBottomSheet.
         */
        @SuppressLint("InflateParams")
        fun showBottomSheet(activity: Activity, fundAccountId: Long, arrayId: Int) {
            val dialog = SheetDialog(activity)
            val v = activity.layoutInflater.inflate(R.layout.bottom_sheet_view_bank_account, null)

            val imageView = v.findViewById(R.id.imageView3) as CircleImageView
            val txtTitle = v.findViewById(R.id.txtTitle) as TextView
            val lytAll = v.findViewById(R.id.lytAll) as LinearLayout

            txtTitle.text = activity.getText(R.string.set_account_options)

            ImageLoader().displayImage(
                activity,
                "fund_acc_" + fundAccountId,
                imageView,
                accountId
            )

            // Inside this apply block, addRowView, showMessage and the final showBottomSheet call
            // resolve on AppUtils. Each row's lambda runs when that row is tapped.
            AppUtils.apply { // send money ( deposit )
                addRowView(
                activity, lytAll, activity.getString(R.string.deposit), activity.getString(R.string.send_money)
            ) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditDeposit::class.java)
                        .putExtra("fund_acc_id", fundAccountId)
                )
            }
            // withdrawal money
            addRowView(
                activity, lytAll, activity.getString(R.string.withdrawal), activity.getString(R.string.receive_money)
            ) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditWithdrawal::class.java)
                        .putExtra("fund_acc_id", fundAccountId)
                )
            } // report
            addRowView(
                activity, lytAll, activity.getString(R.string.report), activity.getString(R.string.show_report)
            ) {
                activity.startActivity(
                    Intent(activity, ActivityReport::class.java)
                        .putExtra("fund_acc_id", fundAccountId)
                )
            } // select as default
            addRowView(
                activity, lytAll, activity.getString(R.string.select_as_default), activity.getString(R.string.select_as_default_hint)
            ) {
                // Persists the default first. In an ActivityFinancial host it also clears the flag
                // on every item, sets it on the tapped one, and refills filteredItems from the
                // whole items list, so any filtered view is replaced by the full list.
                FundAccountRepository.setDefault(fundAccountId)
                showMessage(activity, activity.getString(R.string.default_account_selected))
                dialog.dismiss()
                if (activity is ActivityFinancial) {
                    val selected = activity.filteredItems[arrayId]
                    activity.items.forEach { it.isDefaultAccount = false }
                    selected.isDefaultAccount = true
                    activity.getString(R.string.default_account)
                    activity.filteredItems.clear()
                    activity.filteredItems.addAll(activity.items)
                    activity.adapter.notifyDataSetChanged()
                }
            } // edit
            addRowView(
                activity, lytAll, activity.getString(R.string.edit), activity.getString(R.string.edit_information)
            ) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditAccount::class.java)
                        .putExtra("fund_acc_id", fundAccountId)
                )
            } // delete
            addRowView(
                activity, lytAll, activity.getString(R.string.delete), activity.getString(R.string.delete_this_record)
            ) {
                // When canAccess returns true for deleteAccess, only the no-access toast is shown;
                // otherwise the sheet is dismissed before the confirmation popup opens.
                if ( MarketerPermissions.canAccess(MarketerPermissions.deleteAccess, fundAccountId)) {
                    AppUtils.showToastRes(activity, R.string.not_access_to_data_record)
                } else {
                    dialog.dismiss()
                    confirmDelete(activity, fundAccountId, arrayId)
                }

            }
            // This is the three-argument AppUtils overload, since dialog and v do not match this
            // method's Long and Int parameters.
            showBottomSheet(activity, dialog, v)
            }
        }
    }
}
