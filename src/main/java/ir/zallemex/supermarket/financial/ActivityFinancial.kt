/*
 * Shows one of four financial lists (bank accounts, funds, cheques or costs) chosen by a selector
 * whose index, 0 to 3 in the order the tabs are added, drives loading, sorting, totals, row images
 * and row actions. Each load runs a per-tab loader in a background task that queries the database,
 * builds FinancialItem rows into items, applies the last saved sort, copies the rows into
 * filteredItems and notifies the adapter on the UI thread. refreshTotals then rewrites the summary
 * line. The adapter renders only filteredItems, so search, group filters and sort options all work
 * by rewriting that one list. Permission levels read in onCreate decide per tab whether nothing is
 * queried, only the current user's rows are kept, or every row is kept.
 */
package ir.zallemex.supermarket.financial

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fund.FundAccountRepository
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.cheque.ActivityAddOrEditCheque
import ir.zallemex.supermarket.cheque.ActivityViewCheque
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.cost.ActivityAddOrEditCost
import ir.zallemex.supermarket.cost.ActivityViewCost
import ir.zallemex.supermarket.cost.CostRepository
import ir.zallemex.supermarket.cost.group.CostGroupTable
import ir.zallemex.supermarket.fund_acc.account.ActivityAddOrEditAccount
import ir.zallemex.supermarket.fund_acc.account.ActivityViewBankAccount
import ir.zallemex.supermarket.fund_acc.fund.ActivityAddOrEditFund
import ir.zallemex.supermarket.fund_acc.fund.ActivityViewFund
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.person.Person
import tools.AppUtils
import tools.BackgroundTask2
import tools.Constants
import tools.DB.DbTableHelper
import tools.Extensions
import tools.ImageLoader
import tools.PriceFormatter
import tools.PopUps
import tools.SettingTable
import tools.activity.ActivityNavigationParent
import tools.activity.login.SessionManager
import tools.custom_views.CaptionBar
import tools.custom_views.MyImageView
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar
import tools.custom_views.ViewFactory
import tools.custom_views.createSearchButton
import tools.custom_views.my_selector.MySelector
import tools.my_selector.other.ActivitySelectList
import java.util.Collections
import java.util.Locale

class ActivityFinancial : ActivityNavigationParent() {
    lateinit var recyclerView: MyRecyclerView
    lateinit var mySelector: MySelector
    lateinit var edtSearch: EditText
    lateinit var txtInfo: TextView
    lateinit var searchBar: SearchBar
    lateinit var btnFilter: View
    lateinit var mAdapter: FinancialAdapter
    /**
     * Read-only alias of mAdapter for callers outside the class; like mAdapter, reading it before
     * onCreate assigns the adapter throws.
     */
    val adapter get() = mAdapter
    /**
     * Full result of the last load for the current tab. Each loader clears and refills it, and
     * filterItems searches it.
     */
    val items = ArrayList<FinancialItem>()
    /**
     * Rows the adapter actually shows. Loaders, search, group filters and sort options all rewrite
     * this list in place before notifying the adapter.
     */
    val filteredItems = ArrayList<FinancialItem>()
    /**
     * Sum shown in the summary line. refreshTotals resets it and recomputes it from filteredItems
     * each time it runs.
     */
    private var totalAmount = 0.0
    /**
     * Current user name, compared with each row's owner column when a tab's level is partialLevel.
     */
    private var filterOwnerId = ""
    /**
     * Starts at viewLevel and is replaced in onCreate. While it is viewLevel, the matching loader
     * shows a no-permission empty state and runs no query.
     */
    private var costFilterMode = MarketerPermissions.viewLevel
    private var chequeFilterMode = MarketerPermissions.viewLevel
    private var fundFilterMode = MarketerPermissions.viewLevel
    private var bankAccountFilterMode = MarketerPermissions.viewLevel
    /**
     * Kept in a field so code that writes the search box itself can detach it first, which stops
     * that text from triggering filterItems.
     */
    lateinit var textWatcher: TextWatcher
    /**
     * Cost group ids picked through the filter button. While non-empty, loadCost keeps only rows
     * of these groups, and filterItems returns at once.
     */
    lateinit var selectedCostGroups: ArrayList<Long>
    /**
     * Cheque type ids picked through the filter button. loadCheque matches them against each row's
     * statusKey.
     */
    lateinit var selectedChequeGroups: ArrayList<Long>
    private var currencyUnit = ""
    /**
     * Status string ids stored in FinancialItem.statusRes. showTotalsDialog compares against them
     * to decide which bucket a cheque amount goes into.
     */
    private val statusDueRes = R.string.due
    private val statusPassedRes = R.string.passed
    private val statusBouncedRes = R.string.bounced

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hidden until refreshTotals decides whether a summary is worth showing.
        findViewById<View>(R.id.opEmpty).visibility = View.GONE
        currencyUnit = SupermarketApp.currency
        searchBar = findViewById(R.id.searchBar)
        // Opens the sort options for whichever tab is selected when tapped.
        searchBar.createSearchButton(R.string.least_to_most) { handleSortPopup() }
        // Only tabs 3 (costs) and 2 (cheques) react. Their tab handlers make this button visible,
        // and the other two tabs hide it.
        btnFilter = searchBar.createSearchButton(R.string.filter) {
            if (mySelector.getCurrentSelectedItem() == 3)
                // The picked ids replace the old list. The narrowing itself happens inside
                // loadCost during the reload.
                ActivitySelectList.startSelection(this, "cost_group") { selectedIds ->
                    selectedCostGroups.clear()
                    selectedCostGroups.addAll(selectedIds)
                    loadData()
                }
            else if (mySelector.getCurrentSelectedItem() == 2)
                // Same flow as costs, but the ids are cheque types that loadCheque matches inside
                // each row's statusKey.
                ActivitySelectList.startSelection(this, ActivitySelectList.type_chequeTypes) { selectedIds ->
                    selectedChequeGroups.clear()
                    selectedChequeGroups.addAll(selectedIds)
                    loadData()
                }
        }

        // User and permission levels are read only here, so a change takes effect only when the
        // activity is created again.
        filterOwnerId = SessionManager.userName
        costFilterMode = MarketerPermissions.getPermissionLevel(MarketerPermissions.viewCost)
        chequeFilterMode = MarketerPermissions.getPermissionLevel(MarketerPermissions.viewCheque)
        fundFilterMode = MarketerPermissions.getPermissionLevel(MarketerPermissions.viewFund)
        bankAccountFilterMode = MarketerPermissions.getPermissionLevel(MarketerPermissions.viewBankAccount)
        // Created before any load can run, because the loaders, filterItems and refreshTotals's
        // callers all read these lists.
        selectedCostGroups = ArrayList()
        selectedChequeGroups = ArrayList()

        edtSearch = findViewById(R.id.edtSearch)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        mAdapter = FinancialAdapter()
        recyclerView.setAdapter(mAdapter)
        txtInfo = findViewById(R.id.txtInfo)

        // Re-runs the in-memory search after every edit of the search box.
        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                filterItems()
            }
        }

        mySelector = findViewById(R.id.mySelector)

        // Called before the first load, which runs from onResume, so that defaultAccountId is
        // available when fund and account rows are marked.
        FundAccountRepository.loadDefaults()

        // Every tab handler first empties the visible list and notifies the adapter, so rows from
        // the previous tab are never bound while the new index is current. It then clears the
        // search without filtering, sets the filter button visibility and loads.
        mySelector.addItem(getString(R.string.bank_accounts)) {
            filteredItems.clear()
            mAdapter.notifyDataSetChanged()
            resetSearchText()
            btnFilter.visibility = View.GONE
            loadData()
        }

        mySelector.addItem(getString(R.string.funds)) {
            filteredItems.clear()
            mAdapter.notifyDataSetChanged()
            resetSearchText()
            btnFilter.visibility = View.GONE
            loadData()
        }

        // Cheques and costs are the two tabs that show the filter button.
        mySelector.addItem(getString(R.string.cheques)) {
            filteredItems.clear()
            mAdapter.notifyDataSetChanged()
            resetSearchText()
            btnFilter.visibility = View.VISIBLE
            loadData()
        }

        mySelector.addItem(getString(R.string.costs)) {
            filteredItems.clear()
            mAdapter.notifyDataSetChanged()
            resetSearchText()
            btnFilter.visibility = View.VISIBLE
            loadData()
        }

        // Opens the editor that matches the selected tab index. Any other index does nothing.
        findViewById<View>(R.id.btnAdd).setOnClickListener {
            when (mySelector.getCurrentSelectedItem()) {
                0 -> startActivity(Intent(this, ActivityAddOrEditAccount::class.java))
                1 -> startActivity(Intent(this, ActivityAddOrEditFund::class.java))
                2 -> startActivity(Intent(this, ActivityAddOrEditCheque::class.java))
                3 -> startActivity(Intent(this, ActivityAddOrEditCost::class.java))
            }
        }

        // Pull-to-refresh drops both group filters and the search text before reloading. The
        // spinner is stopped immediately rather than when the background load ends.
        swipeRefresh.setOnRefreshListener {
            selectedCostGroups.clear()
            selectedChequeGroups.clear()
            resetSearchText()
            loadData()
            swipeRefresh.setRefreshing(false)
        }

        // The first data load is left to onResume, which runs after onCreate finishes.
        mySelector.selectLastWithoutAction()
        // Attached only after setup, so nothing done above runs filterItems.
        edtSearch.addTextChangedListener(textWatcher)

        AppUtils.applyFontsToViews(window.decorView as ViewGroup)
    }

    /**
     * Runs after onCreate and whenever the user returns from an add, view or edit screen, so every
     * such return reloads the helper state and the current tab.
     */
    override fun onResume() {
        super.onResume()
        DbTableHelper.reload()
        loadData()
    }

    /**
     * Loads the current tab at once, then starts a sync. If the sync reports a change, the same
     * tab is loaded a second time with the same dialog. Each call creates a new dialog and starts
     * a new sync.
     */
    fun loadData() {
        val dialog = AppUtils.createLoadingDialog(this)
        runLoadInBackground(dialog)
        SupermarketApp.sync.start(this) { isChange ->
            if (isChange) runLoadInBackground(dialog)
        }
        AppUtils.applyFontsToViews(window.decorView as ViewGroup)
    }

    /**
     * The first block calls the loader for the selected tab, and those loaders post their own UI
     * work with runOnUiThread. The second block recomputes the summary through refreshTotals and
     * dismisses the dialog.
     */
    private fun runLoadInBackground(dialog: Dialog) {
        BackgroundTask2(this, {
            when (mySelector.getCurrentSelectedItem()) {
                0 -> loadBankAccount()
                1 -> loadFund()
                2 -> loadCheque()
                3 -> loadCost()
            }
        }, {
            refreshTotals()
            dialog.dismiss()
        })
    }

    /**
     * The watcher is detached while the text is cleared, so clearing does not run filterItems
     * against a list that is about to be reloaded.
     */
    fun resetSearchText() {
        edtSearch.removeTextChangedListener(textWatcher)
        edtSearch.setText("")
        edtSearch.addTextChangedListener(textWatcher)
    }

    /**
     * Builds fund rows from fund_acc rows that are not removed and have the fund type. The SQL
     * returns them by the repository's sort column, and they are then re-sorted by the saved
     * lastSortFund key.
     */
    fun loadFund() {
        items.clear()
        // The hint is posted to the UI thread because this method runs inside the background task.
        runOnUiThread { edtSearch.setHint(R.string.filter_funds_hint) }

        // With viewLevel, items is left empty and the no-permission empty state is shown instead
        // of any query result.
        if (fundFilterMode == MarketerPermissions.viewLevel) {
            runOnUiThread { recyclerView.showEmptyState(R.drawable.animate_empty_people, R.string.no_permission) }
            runOnUiThread { mAdapter.notifyDataSetChanged() }
            return
        }

        val q = FundAccountRepository
        val defaultFundAccountId = q.defaultAccountId
        val sql = "SELECT * FROM fund_acc WHERE remove = 0 AND type = ${q.fundAccountType} order by ${q.sortColumn} desc;"
        val cur = SupermarketApp.database.rawQuery(sql, null)
        while (cur.moveToNext()) {
            // Under partialLevel, a row whose owner column differs from the current user name is
            // skipped.
            if (fundFilterMode == MarketerPermissions.partialLevel && Extensions.getStringColumn(cur, FundAccountRepository.ownerColumn) != filterOwnerId) continue

            val fundId = Extensions.getLongColumn(cur, "fund_acc_id")
            val deposit = Extensions.getDoubleColumn(cur, "deposit")
            val withdraw = Extensions.getDoubleColumn(cur, "withdrawal")
            val item = FinancialItem()

            item.title = AppUtils.wrapBold(Extensions.getStringColumn(cur, "name"))
            item.subtitle = "${getString(R.string.deposit)} : ${PriceFormatter.instance.formatPlain(deposit)} $currencyUnit"
            item.dueLine = "${getString(R.string.withdraw)} : ${PriceFormatter.instance.formatPlain(withdraw)} $currencyUnit"
            // The balance is deposit minus withdrawal. For example, deposit 500 and withdrawal 800
            // give -300, which gets the arrears label and formatUnsigned. Exactly 0 counts as a
            // balance.
            val balance = AppUtils.sum(deposit, -withdraw)
            if (balance >= 0) {
                item.dateLine = "${getString(R.string.balance)} : ${PriceFormatter.instance.formatPlain(balance)} $currencyUnit"
            } else {
                item.dateLine = "${getString(R.string.arrears)} : ${PriceFormatter.instance.formatUnsigned(balance)} $currencyUnit"
            }
            // The signed balance is also the row amount, which the amount sorts and the funds
            // total use.
            item.amount = AppUtils.sum(deposit, -withdraw)
            item.viewActivityName = ActivityViewFund::class.java.simpleName
            item.itemId = fundId
            val q1 = FundAccountRepository
            // Search-only text, joining the info column, the owner's name and the account, card,
            // shaba and branch fields. The adapter never displays it; only filterItems reads it.
            item.detailLine = "${Extensions.getStringColumn(cur, q1.infoColumn)} ${q1.nameById(Extensions.getLongColumn(cur, "owner_name"))} ${Extensions.getStringColumn(cur, "account_number")} ${Extensions.getStringColumn(cur, "card_number")} ${Extensions.getStringColumn(cur, "shaba_number")} ${Extensions.getStringColumn(cur, "bank_branch")}"
            // A default account gets a suffix after its title when the row is bound.
            if (fundId == defaultFundAccountId) {
                item.isDefaultAccount = true
            }
            // The update time is used as the default newest-first sort key and is passed to the
            // image loader.
            item.createdAt = Extensions.getLongColumn(cur, q1.updateTimeColumn)
            items.add(item)
        }
        cur.close()
        // An unknown or missing key falls to the else branch, which puts the largest createdAt
        // first. The other three keys are the ones the funds sort dialog saves.
        when (SettingTable.instance.getLargeString("lastSortFund", "new_to_old")) {
            "most_to_least" -> Collections.sort(items) { o1, o2 -> o2.amount.compareTo(o1.amount) }
            "least_to_most" -> Collections.sort(items) { o1, o2 -> o1.amount.compareTo(o2.amount) }
            "alphabet" -> Collections.sort(items) { o1, o2 -> o1.title.compareTo(o2.title) }
            else -> Collections.sort(items) { o1, o2 -> o2.createdAt.compareTo(o1.createdAt) }
        }

        // Every loaded row becomes visible. Text already in the search box is not applied again
        // here.
        filteredItems.clear()
        filteredItems.addAll(items)

        // Fonts are applied again after the list changes.
        runOnUiThread {
            mAdapter.notifyDataSetChanged()
            AppUtils.applyFontsToViews(window.decorView as ViewGroup)
        }
    }

    /**
     * Follows the same path as loadFund, but uses the bank account type and the lastSortAccount
     * key. Deposit and withdrawal are shown bold through formatNumber.
     */
    fun loadBankAccount() {
        items.clear()
        runOnUiThread { edtSearch.setHint(R.string.filter_bank_accounts_hint) }

        if (bankAccountFilterMode == MarketerPermissions.viewLevel) {
            runOnUiThread { recyclerView.showEmptyState(R.drawable.animate_empty_people, R.string.no_permission) }
            runOnUiThread { mAdapter.notifyDataSetChanged() }
            return
        }

        // Reset and summed per row here. refreshTotals, which runs after the load, resets it again
        // and recomputes it from filteredItems.
        totalAmount = 0.0
        val q = FundAccountRepository
        val defaultFundAccountId = q.defaultAccountId
        val sql = "SELECT * FROM fund_acc WHERE remove = 0 " +
                " AND type = ${q.bankAccountType}" +
                " order by ${q.sortColumn} desc;"
        val cur = SupermarketApp.database.rawQuery(sql, null)
        while (cur.moveToNext()) {
            if (bankAccountFilterMode == MarketerPermissions.partialLevel && Extensions.getStringColumn(cur, FundAccountRepository.ownerColumn) != filterOwnerId) continue

            val fundId = Extensions.getLongColumn(cur, "fund_acc_id")
            // Rows whose id is 0 are never listed.
            if (fundId == 0L) continue
            val deposit = Extensions.getDoubleColumn(cur, "deposit")
            val withdraw = Extensions.getDoubleColumn(cur, "withdrawal")
            val item = FinancialItem()

            item.title = AppUtils.wrapBold(Extensions.getStringColumn(cur, "name"))
            item.subtitle = "${getString(R.string.deposit)} : ${AppUtils.wrapBold(PriceFormatter.instance.formatNumber(deposit))} $currencyUnit"
            item.dueLine = "${getString(R.string.withdraw)} : ${AppUtils.wrapBold(PriceFormatter.instance.formatNumber(withdraw))} $currencyUnit"
            val balance = AppUtils.sum(deposit, -withdraw)
            if (balance >= 0) {
                item.dateLine = "${getString(R.string.account_balance)} : ${PriceFormatter.instance.formatPlain(balance)} $currencyUnit"
            } else {
                // A negative balance is shown as its absolute value under the arrears label. For
                // example, -300 appears as 300.
                item.dateLine = "${getString(R.string.account_arrears)} : ${PriceFormatter.instance.formatLocalized(Math.abs(balance))} $currencyUnit"
            }
            item.amount = AppUtils.sum(deposit, -withdraw)
            totalAmount = AppUtils.sum(totalAmount, item.amount)
            item.viewActivityName = ActivityViewBankAccount::class.java.simpleName
            item.itemId = fundId
            val q1 = FundAccountRepository
            item.detailLine = "${Extensions.getStringColumn(cur, q1.infoColumn)} ${q1.nameById(Extensions.getLongColumn(cur, "owner_name"))} ${Extensions.getStringColumn(cur, "account_number")} ${Extensions.getStringColumn(cur, "card_number")} ${Extensions.getStringColumn(cur, "shaba_number")} ${Extensions.getStringColumn(cur, "bank_branch")}"
            if (fundId == defaultFundAccountId) {
                item.isDefaultAccount = true
            }
            item.createdAt = Extensions.getLongColumn(cur, q1.updateTimeColumn)
            items.add(item)
        }
        cur.close()
        // Reads the key that the accounts sort dialog saves. Any other value sorts newest
        // createdAt first.
        when (SettingTable.instance.getLargeString("lastSortAccount", "new_to_old")) {
            "most_to_least" -> Collections.sort(items) { o1, o2 -> o2.amount.compareTo(o1.amount) }
            "least_to_most" -> Collections.sort(items) { o1, o2 -> o1.amount.compareTo(o2.amount) }
            "alphabet" -> Collections.sort(items) { o1, o2 -> o1.title.compareTo(o2.title) }
            else -> Collections.sort(items) { o1, o2 -> o2.createdAt.compareTo(o1.createdAt) }
        }
        filteredItems.clear()
        filteredItems.addAll(items)

        runOnUiThread { mAdapter.notifyDataSetChanged() }
    }

    /** One row of the financial list. */
    class FinancialItem {
        /**
         * HTML text, bold-wrapped by the loaders. For cheques it also carries a small
         * transferred-to suffix.
         */
        var title = ""
        /**
         * HTML second line: the deposit for funds and accounts, the price for costs, the receiver
         * for cheques.
         */
        var subtitle = ""
        /**
         * HTML third line: the withdrawal, the cost from-date (or empty), or the cheque amount.
         */
        var dueLine = ""
        /**
         * HTML fourth line: the balance or arrears, the cost to-date or registration date, or the
         * cheque due date.
         */
        var dateLine = ""
        /**
         * Signed balance for funds and accounts, price for costs, face amount for cheques. It is
         * the key for amount sorts, totals and the cheque dialog.
         */
        var amount = 0.0
        /**
         * String resource id of the cheque status. 0 means no status text is shown.
         */
        var statusRes = 0
        /**
         * The cheque's is_passed value as text, followed by 4 when the payer and 5 when the
         * receiver is SPECIAL_PERSON_ID. The cheque type filter matches against it.
         */
        var statusKey = ""
        /**
         * True only for cheques whose receiver is SPECIAL_PERSON_ID. It picks the status
         * background colour and the bucket used in the totals dialog.
         */
        var isOwn = false
        /**
         * Simple class name of the screen a row click opens. The adapter compares it with each
         * view screen's name.
         */
        var viewActivityName: String? = null
        /**
         * Extra text that only the search reads.
         */
        var detailLine: String? = null
        /**
         * Database id passed as an extra to the view screen and to the bottom sheet.
         */
        var itemId: Long = 0
        /**
         * Cost group id, compared with selectedCostGroups.
         */
        var groupId: Long = 0
        /**
         * Millisecond date used by the new/old sorts of costs and cheques.
         */
        var dateMillis: Long = 0
        /**
         * Update time, used by the default sort and passed to the image loader.
         */
        var createdAt: Long = 0
        var isDefaultAccount: Boolean = false
    }

    /**
     * While either group filter is active, the search box holds group names written by a loader,
     * so searching is skipped entirely.
     */
    fun filterItems() {
        if (selectedChequeGroups.size > 0) return
        if (selectedCostGroups.size > 0) return

        // The query is lowercased and its digits normalized. An empty query restores every loaded
        // row.
        val query = AppUtils.normalizeDigits(edtSearch.text.toString().lowercase(Locale.getDefault()))
        if (query.isEmpty()) {
            filteredItems.clear()
            filteredItems.addAll(items)
            mAdapter.notifyDataSetChanged()

            refreshTotals()
            return
        }
        // Each row is kept if the query appears in any of its five texts. Only the title is
        // lowercased. Commas are removed from the three number-bearing lines but not from the
        // query, so a formatted 1,500 becomes 1500 and matches the query 1500.
        filteredItems.clear()
        mAdapter.notifyDataSetChanged()
        var amount = 0.0
        // A copy: the background load may still be adding to items while one types.
        for (item in ArrayList(items)) {
            val title = AppUtils.normalizeDigits(item.title).lowercase(Locale.getDefault())
            val subtitle = AppUtils.normalizeDigits(item.subtitle).replace(",", "")
            val dueLine = AppUtils.normalizeDigits(item.dueLine).replace(",", "")
            val dateLine = AppUtils.normalizeDigits(item.dateLine).replace(",", "")
            val details = AppUtils.normalizeDigits(item.detailLine)
            if (title.contains(query) || subtitle.contains(query) || dueLine.contains(query) || dateLine.contains(query) || details.contains(query)) {
                filteredItems.add(item)
                amount = AppUtils.sum(amount, item.amount)
            }
        }

        // The list is notified once after matching, and the summary is then recomputed from the
        // matches.
        mAdapter.notifyDataSetChanged()

        refreshTotals()
    }

    /**
     * Runs on the UI thread. For tabs 0, 1 and 3 it sums filteredItems and builds an HTML label.
     * The label and its container are shown only when the sum is above 0, so a set of accounts
     * totalling -200, or an empty list, hides them.
     */
    fun refreshTotals() {
        runOnUiThread {

            totalAmount = 0.0
            var text = ""
            if (mySelector.getCurrentSelectedItem() == 3) {
                // calculate and show total costs amount

                filteredItems.forEach { totalAmount = AppUtils.sum(totalAmount, it.amount) }

                text = "${getString(R.string.total_costs)} : ${PriceFormatter.instance.formatAmount(totalAmount)} ${currencyUnit}"

            } else if (mySelector.getCurrentSelectedItem() == 2) {

            }
            // show total fund amount
            else if (mySelector.getCurrentSelectedItem() == 1) {

                try {
                    filteredItems.forEach { totalAmount = AppUtils.sum(totalAmount, it.amount) }
                } catch (ex: Exception) {
                }
                text = getString(R.string.funds_total) + " : ${PriceFormatter.instance.formatAmount(totalAmount)} $currencyUnit"
            }

            // show total bank account amount
            else if (mySelector.getCurrentSelectedItem() == 0) {

                try {
                    filteredItems.forEach { totalAmount = AppUtils.sum(totalAmount, it.amount) }
                } catch (ex: Exception) {
                }
                text = getString(R.string.accounts_total) + " : ${PriceFormatter.instance.formatAmount(totalAmount)} $currencyUnit"
            }

            val opEmpty = findViewById<LinearLayout>(R.id.opEmpty)
            // The price row is hidden on every tab.
            findViewById<LinearLayout>(R.id.lnrPrices).visibility = View.GONE
            if (totalAmount > 0) {
                txtInfo.text = Html.fromHtml(text)
                txtInfo.visibility = View.VISIBLE
                opEmpty.visibility = View.VISIBLE
            } else {
                txtInfo.text = ""
                txtInfo.visibility = View.GONE
                opEmpty.visibility = View.GONE
            }
            // Clears any earlier click action, so only the cheque tab ends up with a tappable
            // summary.
            opEmpty.setOnClickListener { }

            // for cheques
            if (mySelector.getCurrentSelectedItem() == 2) {
                txtInfo.visibility = View.VISIBLE
                opEmpty.visibility = View.VISIBLE
                txtInfo.text = getString(R.string.show_total_amounts)
                opEmpty.setOnClickListener {
                    showTotalsDialog()
                }
            }
        }
    }

    /**
     * Splits the visible cheques into two blocks. The first covers rows with isOwn set and the
     * second covers the rest. Within each block, amounts are summed by status, and the block total
     * includes every row, even one without a status. For example, own cheques of 100 passed and
     * 200 due give passed 100, due 200 and total 300.
     */
    fun showTotalsDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_two_buttons, null)
        val dialog = PopUps.createDialog(this, view)
        // The dialog is shown first, and its text views are added to lnrItems afterwards.
        if (!isFinishing) dialog.show()
        view.findViewById<TextView>(R.id.txtTitle).setText(getText(R.string.total_amounts))

        val lnrItems = view.findViewById<LinearLayout>(R.id.lnrItems)

        var totalPassed = 0.0
        var ownDuePrice = 0.0
        var ownUnpassedPrice = 0.0
        var ownTotalDue = 0.0
        var othersPassedPrice = 0.0
        var othersDuePrice = 0.0
        var othersUnpassedPrice = 0.0
        var totalOthersDue = 0.0
        for (item in filteredItems) {
            if (item.isOwn) {
                if (item.statusRes == statusDueRes) ownDuePrice += item.amount
                if (item.statusRes == statusBouncedRes) ownUnpassedPrice += item.amount
                if (item.statusRes == statusPassedRes) totalPassed += item.amount
                ownTotalDue += item.amount
            } else {
                if (item.statusRes == statusDueRes) othersDuePrice += item.amount
                if (item.statusRes == statusBouncedRes) othersUnpassedPrice += item.amount
                if (item.statusRes == statusPassedRes) othersPassedPrice += item.amount
                totalOthersDue += item.amount
            }
        }
        var content = Extensions.cleanText(Extensions.formatText(getString(R.string.cheques_others) + " : ")) + "\n"
        content += "${getString(R.string.total_are_passed)} : ${PriceFormatter.instance.formatPlain(totalPassed)} ${SupermarketApp.currency}\n"
        content += "${getString(R.string.total_due)} : ${PriceFormatter.instance.formatPlain(ownDuePrice)} ${SupermarketApp.currency}\n"
        content += "${getString(R.string.total_are_unpassed)} : ${PriceFormatter.instance.formatPlain(ownUnpassedPrice)} ${SupermarketApp.currency}\n"
        content += "${getString(R.string.total)} : ${PriceFormatter.instance.formatPlain(ownTotalDue)} ${SupermarketApp.currency}\n"
        ViewFactory.createTextView(this, lnrItems, content, R.color.text_color)
        ViewFactory.createTextView(this, lnrItems, "")
        // A caption bar with blank lines around it separates the two blocks.
        CaptionBar(this, lnrItems, color = getColorCompat(R.color.text_color))
        ViewFactory.createTextView(this, lnrItems, "")
        var others = Extensions.cleanText(Extensions.formatText(getString(R.string.cheques_profit) + " : ")) + "\n"
        others += "${getString(R.string.total_are_passed)} : ${PriceFormatter.instance.formatPlain(othersPassedPrice)} ${SupermarketApp.currency}\n"
        others += "${getString(R.string.total_due)} : ${PriceFormatter.instance.formatPlain(othersDuePrice)} ${SupermarketApp.currency}\n"
        others += "${getString(R.string.total_are_unpassed)} : ${PriceFormatter.instance.formatPlain(othersUnpassedPrice)} ${SupermarketApp.currency}\n"
        others += "${getString(R.string.total)} : ${PriceFormatter.instance.formatPlain(totalOthersDue)} ${SupermarketApp.currency}\n"
        ViewFactory.createTextView(this, lnrItems, others, R.color.text_color)
        AppUtils.applyFontsToViews(view as ViewGroup)
    }

    /**
     * Lists sort options for the selected tab. Each option sorts filteredItems in place, so the
     * current search result keeps its rows, then notifies the adapter, saves the key that the
     * matching loader reads on its next run, and closes the dialog.
     */
    private fun handleSortPopup() {
        val view = layoutInflater.inflate(R.layout.dialog_two_buttons, null)
        val dialog = PopUps.createDialog(this, view)
        if (!isFinishing) dialog.show()
        view.findViewById<TextView>(R.id.txtTitle).setText(getText(R.string.sort))
        val lnrItems = view.findViewById<LinearLayout>(R.id.lnrItems)

        when (mySelector.getCurrentSelectedItem()) {
            0 -> {
                AppUtils.showSortOption(self, lnrItems, getString(R.string.account_most_to_least), getString(R.string.most_to_least)) {
                    if (mAdapter == null) return@showSortOption
                    Collections.sort(filteredItems) { o1, o2 -> o2.amount.compareTo(o1.amount) }
                    mAdapter?.notifyDataSetChanged()
                    SettingTable.instance.putString("lastSortAccount", "most_to_least")
                    dialog.dismiss()
                }
                AppUtils.showSortOption(self, lnrItems, getString(R.string.account_least_to_most), getString(R.string.least_to_most)) {
                    Collections.sort(filteredItems) { o1, o2 -> o1.amount.compareTo(o2.amount) }
                    mAdapter.notifyDataSetChanged()
                    SettingTable.instance.putString("lastSortAccount", "least_to_most")
                    dialog.dismiss()
                }
                // The alphabet sort compares the title strings, which include the bold tags added
                // by wrapBold.
                AppUtils.showSortOption(self, lnrItems, getString(R.string.alphabet), getString(R.string.sort)) {
                    Collections.sort(filteredItems) { o1, o2 -> o1.title.compareTo(o2.title) }
                    mAdapter.notifyDataSetChanged()
                    SettingTable.instance.putString("lastSortAccount", "alphabet")
                    dialog.dismiss()
                }
            }

            1 -> {
                AppUtils.showSortOption(self, lnrItems, getString(R.string.fund_most_to_least), getString(R.string.most_to_least)) {
                    Collections.sort(filteredItems) { o1, o2 -> o2.amount.compareTo(o1.amount) }
                    mAdapter?.notifyDataSetChanged()
                    dialog.dismiss()
                    SettingTable.instance.putString("lastSortFund", "most_to_least")
                }
                AppUtils.showSortOption(self, lnrItems, getString(R.string.fund_least_to_most), getString(R.string.least_to_most)) {
                    Collections.sort(filteredItems) { o1, o2 -> o1.amount.compareTo(o2.amount) }
                    mAdapter?.notifyDataSetChanged()
                    dialog.dismiss()
                    SettingTable.instance.putString("lastSortFund", "least_to_most")
                }
                AppUtils.showSortOption(self, lnrItems, getString(R.string.alphabet), getString(R.string.sort)) {
                    Collections.sort(filteredItems) { o1, o2 -> o1.title.compareTo(o2.title) }
                    mAdapter?.notifyDataSetChanged()
                    SettingTable.instance.putString("lastSortFund", "alphabet")
                    dialog.dismiss()
                }
            }

            // cheques
            2 -> {
                // Cheques and costs sort by dateMillis for new/old, and the saved keys match the
                // branches in their loaders.
                AppUtils.showSortOption(self, lnrItems, getString(R.string.new_cheques), getString(R.string.new_to_old)) {
                    Collections.sort(filteredItems) { o1, o2 -> o2.dateMillis.compareTo(o1.dateMillis) }
                    mAdapter.notifyDataSetChanged()
                    dialog.dismiss()
                    SettingTable.instance.putString("lastSortCheque", "new_to_old")
                }
                AppUtils.showSortOption(self, lnrItems, getString(R.string.old_cheques), getString(R.string.old_to_new)) {
                    Collections.sort(filteredItems) { o1, o2 -> o1.dateMillis.compareTo(o2.dateMillis) }
                    mAdapter.notifyDataSetChanged()
                    dialog.dismiss()
                    SettingTable.instance.putString("lastSortCheque", "old_to_new")
                }
                AppUtils.showSortOption(self, lnrItems, getString(R.string.cheque_most_to_least), getString(R.string.most_to_least)) {
                    Collections.sort(filteredItems) { o1, o2 -> o2.amount.compareTo(o1.amount) }
                    mAdapter.notifyDataSetChanged()
                    dialog.dismiss()
                    SettingTable.instance.putString("lastSortCheque", "most_to_least")
                }
                AppUtils.showSortOption(self, lnrItems, getString(R.string.cheque_least_to_most), getString(R.string.least_to_most)) {
                    Collections.sort(filteredItems) { o1, o2 -> o1.amount.compareTo(o2.amount) }
                    mAdapter.notifyDataSetChanged()
                    dialog.dismiss()
                    SettingTable.instance.putString("lastSortCheque", "least_to_most")
                }
            }


            // costs
            3 -> {
                AppUtils.showSortOption(self, lnrItems, getString(R.string.new_cost), getString(R.string.new_to_old)) {
                    Collections.sort(filteredItems) { o1, o2 -> o2.dateMillis.compareTo(o1.dateMillis) }
                    mAdapter.notifyDataSetChanged()
                    dialog.dismiss()
                    SettingTable.instance.putString("lastSortCost", "new_to_old")
                }
                AppUtils.showSortOption(self, lnrItems, getString(R.string.old_cost), getString(R.string.old_to_new)) {
                    Collections.sort(filteredItems) { o1, o2 -> o1.dateMillis.compareTo(o2.dateMillis) }
                    mAdapter.notifyDataSetChanged()
                    dialog.dismiss()
                    SettingTable.instance.putString("lastSortCost", "old_to_new")
                }
                AppUtils.showSortOption(self, lnrItems, getString(R.string.cost_most_to_least), getString(R.string.most_to_least)) {
                    Collections.sort(filteredItems) { o1, o2 -> o2.amount.compareTo(o1.amount) }
                    mAdapter.notifyDataSetChanged()
                    dialog.dismiss()
                    SettingTable.instance.putString("lastSortCost", "most_to_least")
                }
                AppUtils.showSortOption(self, lnrItems, getString(R.string.cost_least_to_most), getString(R.string.least_to_most)) {
                    Collections.sort(filteredItems) { o1, o2 -> o1.amount.compareTo(o2.amount) }
                    mAdapter.notifyDataSetChanged()
                    dialog.dismiss()
                    SettingTable.instance.putString("lastSortCost", "least_to_most")
                }
            }
        }
        AppUtils.applyFontsToViews(view as ViewGroup)
    }

    /**
     * Builds cost rows that are not removed, with the application's year filter appended to the
     * SQL. Costs are then sorted by the saved lastSortCost key and optionally narrowed to the
     * selected cost groups.
     */
    fun loadCost() {
        items.clear()
        runOnUiThread { edtSearch.setHint(R.string.filter_costs_hint) }

        if (costFilterMode == MarketerPermissions.viewLevel) {
            runOnUiThread { recyclerView.showEmptyState(R.drawable.animate_empty_people, R.string.no_permission) }
            runOnUiThread { mAdapter.notifyDataSetChanged() }
            return
        }

        // Get all cost items
        val query = "SELECT * FROM cost WHERE remove = 0 ${SupermarketApp.yearFilter}"
        val cur = SupermarketApp.database.rawQuery(query, null)
        while (cur.moveToNext()) {

            // partial mode : filter by user
            if (costFilterMode == MarketerPermissions.partialLevel && Extensions.getStringColumn(cur, CostRepository.instance.ownerColumn) != filterOwnerId) continue


            val item = FinancialItem()
            val costId = Extensions.getLongColumn(cur, "cost_id")
            val price = Extensions.getDoubleColumn(cur, "price")
            totalAmount = AppUtils.sum(totalAmount, price)

            item.title = "${getString(R.string.title)} : ${AppUtils.wrapBold(Extensions.getStringColumn(cur, "name"))}"
            item.subtitle = "${getString(R.string.price)} : ${AppUtils.wrapBold(PriceFormatter.instance.formatNumber(price))} $currencyUnit"

            // due line
            item.dueLine = if (Extensions.getStringColumn(cur, "from_date").length > 0) {
                // show from-date
                "${getString(R.string.from_date)} : ${AppUtils.wrapBold(Extensions.getStringColumn(cur, "from_date"))}"
            } else {
                ""
            }

            // date line
            item.dateLine = if (Extensions.getStringColumn(cur, "to_date").length > 0) {
                "${getString(R.string.to_date)} : ${AppUtils.wrapBold(Extensions.getStringColumn(cur, "to_date"))}"
            } else {
                ""
            }

            // The date sort uses from_date when it is present, and the cost's date-time column
            // otherwise.
            if (Extensions.getStringColumn(cur, "from_date").length > 0) {
                item.dateMillis = AppUtils.parseTimeToLong(Extensions.getStringColumn(cur, "from_date"))
            } else {
                val q = CostRepository.instance
                item.dateMillis = AppUtils.parseTimeToLong(Extensions.getStringColumn(cur, q.dateTimeColumn))
                // When the date-time value contains a dash, the date line is replaced with the
                // cleaned text before the first dash. This overrides any to-date line set above.
                if (Extensions.getStringColumn(cur, q.dateTimeColumn).contains("-")) {
                    item.dateLine = "${getString(R.string.date_time)} : ${Extensions.cleanText(Extensions.getStringColumn(cur, q.dateTimeColumn).split("-").first())}"
                }
            }

            item.amount = price
            item.viewActivityName = ActivityViewCost::class.java.simpleName
            item.itemId = costId
            // The group filter below compares this id with the selected group ids.
            item.groupId = Extensions.getLongColumn(cur, "cost_group_id")
            val q = CostRepository.instance
            // Search text made of the info column, the name of the fund paid from, and the raw
            // price.
            item.detailLine = "${Extensions.getStringColumn(cur, q.infoColumn)} ${FundAccountRepository.nameById(Extensions.getLongColumn(cur, "pay_from_id"))} $price"
            item.createdAt = Extensions.getLongColumn(cur, q.updateTimeColumn)

            items.add(item)
        }
        cur.close()
        // Unlike the fund and account loaders, this one has explicit new_to_old and old_to_new
        // branches on dateMillis. Only an unknown key falls back to createdAt.
        when (SettingTable.instance.getLargeString("lastSortCost", "new_to_old")) {
            "most_to_least" -> Collections.sort(items) { o1, o2 -> o2.amount.compareTo(o1.amount) }
            "new_to_old" -> Collections.sort(items) { o1, o2 -> o2.dateMillis.compareTo(o1.dateMillis) }
            "least_to_most" -> Collections.sort(items) { o1, o2 -> o1.amount.compareTo(o2.amount) }
            "old_to_new" -> Collections.sort(items) { o1, o2 -> o1.dateMillis.compareTo(o2.dateMillis) }
            else -> Collections.sort(items) { o1, o2 -> o2.createdAt.compareTo(o1.createdAt) }
        }

        filteredItems.clear()
        // check if the user selected a cost group
        if (selectedCostGroups.size > 0) {
            // fill the list with the selected group only
            totalAmount = 0.0
            // A row is kept when its groupId equals one of the selected ids.
            for (item in items) {
                for (id in selectedCostGroups) {
                    if (item.groupId == id) filteredItems.add(item)
                }
            }
            // Writes the chosen group names, each followed by " - " (for example "A - B - "), into
            // the search box with the watcher detached. Clearing the search bar then drops the
            // group filter and reloads.
            runOnUiThread {
                edtSearch.removeTextChangedListener(textWatcher)
                var text = ""
                for (id in selectedCostGroups) {
                    text += "${CostGroupTable.nameById(id)} - "
                }
                edtSearch.setText(text)
                edtSearch.addTextChangedListener(textWatcher)
                searchBar.setOnClear {
                    selectedCostGroups.clear()
                    loadData()
                }
            }
        } else {
            // no group selected
            filteredItems.addAll(items)
        }
        runOnUiThread { mAdapter.notifyDataSetChanged() }
    }

    /**
     * Builds cheque rows that are not removed, year-filtered and ordered by ChequeTable's sort
     * column. They are then re-sorted by the saved lastSortCheque key and optionally narrowed by
     * cheque type.
     */
    fun loadCheque() {
        items.clear()
        runOnUiThread { edtSearch.setHint(R.string.filter_cheques_hint) }

        if (chequeFilterMode == MarketerPermissions.viewLevel) {
            runOnUiThread { recyclerView.showEmptyState(R.drawable.animate_empty_people, R.string.no_permission) }
            runOnUiThread { mAdapter.notifyDataSetChanged() }
            return
        }

        val sql = "SELECT * FROM cheque WHERE remove = 0 ${SupermarketApp.yearFilter}" +
                " order by ${ChequeTable.sortColumn} desc;"
        val cursor = SupermarketApp.database.rawQuery(sql, null)
        while (cursor.moveToNext()) {
            // owner filter
            if (chequeFilterMode == MarketerPermissions.partialLevel && Extensions.getStringColumn(cursor, ChequeTable.ownerColumn) != filterOwnerId) continue

            val id = Extensions.getLongColumn(cursor, "cheque_id")
            // skip cheques whose payer or receiver no longer exists
            val payerId = Extensions.getLongColumn(cursor, "payer_id")
            // A payer or receiver id of 0 or less skips the existence check, so such a cheque
            // stays listed.
            if (payerId > 0 && !Person.existsPerson(payerId)) continue
            val receiverId = Extensions.getLongColumn(cursor, "receiver_id")
            if (receiverId > 0 && !Person.existsPerson(receiverId)) continue
            val transferredTo = Extensions.getLongColumn(cursor, "transfer_to_id")
            // Values 1, 2 and 3 map to passed, due and bounced further down. Any other value
            // leaves statusRes at 0 and adds no status text.
            val status = Extensions.getIntColumn(cursor, "is_passed").toLong()
            val item = FinancialItem()

            // add from to title
            item.title = getString(R.string.from_user) + " : ${AppUtils.wrapBold(Person.getName(Extensions.getLongColumn(cursor, "payer_id")))}"
            // A positive transfer target adds that person's name to the title in small text.
            if (transferredTo > 0) {
                // transferred cheque. add the name
                item.title += AppUtils.wrapSmall(" (" + getString(R.string.transferred_to) + " : " + Person.getName(transferredTo) + ")")
            }
            item.subtitle = "${getString(R.string.to)} : ${AppUtils.wrapBold(Person.getName(Extensions.getLongColumn(cursor, "receiver_id")))}"
            item.dueLine = "${getString(R.string.amount)} : ${AppUtils.wrapBold(PriceFormatter.instance.formatNumber(Extensions.getDoubleColumn(cursor, "amount")))} $currencyUnit"
            item.dateLine = "${getString(R.string.due_date)} : ${AppUtils.wrapBold(Extensions.getStringColumn(cursor, "due_date"))}"
            item.amount = Extensions.getDoubleColumn(cursor, "amount")
            item.dateMillis = AppUtils.parseDateToLong(Extensions.getStringColumn(cursor, "due_date"))
            item.viewActivityName = ActivityViewCheque::class.java.simpleName
            item.itemId = id
            // isOwn depends only on the receiver.
            item.isOwn = receiverId == Constants.SPECIAL_PERSON_ID
            // Search text made of the info, cheque number and bank name, with the status text
            // appended below.
            item.detailLine = "${Extensions.getStringColumn(cursor, ChequeTable.infoColumn)} ${Extensions.getStringColumn(cursor, "cheque_number")} ${Extensions.getStringColumn(cursor, "bank_name")} ${Extensions.getStringColumn(cursor, "cheque_number")}"
            // For example, a due cheque (2) whose receiver is the special person gets the key
            // "25", and one whose payer is the special person gets "24".
            item.statusKey = "" + status
            if (payerId == Constants.SPECIAL_PERSON_ID) item.statusKey += "4" // special user
            if (receiverId == Constants.SPECIAL_PERSON_ID) item.statusKey += "5" // special user
            if (status == 2L) {
                item.statusRes = statusDueRes
                item.detailLine += getString(R.string.total_due)
            } else if (status == 1L) {
                item.statusRes = statusPassedRes
                item.detailLine += getString(R.string.total_are_passed)
            } else if (status == 3L) {
                item.statusRes = statusBouncedRes
                item.detailLine += getString(R.string.cheque_bounced)
            }
            // The update time is read through the column name held by CostRepository.
            item.createdAt = Extensions.getLongColumn(cursor, CostRepository.instance.updateTimeColumn)
            items.add(item)
        }
        cursor.close()
        // Reads the key that the cheque sort dialog saves. Unknown keys sort by createdAt, newest
        // first.
        when (SettingTable.instance.getLargeString("lastSortCheque", "new_to_old")) {
            "most_to_least" -> Collections.sort(items) { o1, o2 -> o2.amount.compareTo(o1.amount) }
            "new_to_old" -> Collections.sort(items) { o1, o2 -> o2.dateMillis.compareTo(o1.dateMillis) }
            "least_to_most" -> Collections.sort(items) { o1, o2 -> o1.amount.compareTo(o2.amount) }
            "old_to_new" -> Collections.sort(items) { o1, o2 -> o1.dateMillis.compareTo(o2.dateMillis) }
            else -> Collections.sort(items) { o1, o2 -> o2.createdAt.compareTo(o1.createdAt) }
        }
        filteredItems.clear()
        if (selectedChequeGroups.size > 0) {
            // keep only items whose status key contains every selected group id
            for (item in items) {
                // wasOk becomes false at the first selected id not found inside statusKey. For
                // example, selections 2 and 5 keep a row with key "25" and drop one with key "2".
                var wasOk = true
                for (idInGroup in selectedChequeGroups) {
                    if (item.statusKey.contains("$idInGroup") || !wasOk) continue
                    wasOk = false
                }
                if (wasOk) filteredItems.add(item)
            }
            runOnUiThread {
                edtSearch.removeTextChangedListener(textWatcher)
                var text = ""
                // Each selected id is turned into its type name. The first type with that id
                // supplies the name.
                val types = ActivitySelectList().loadChequeTypes()
                for (id in selectedChequeGroups) {
                    text += types.filter { it.id == id }[0].name + " - "
                }
                edtSearch.setText(text)
                edtSearch.addTextChangedListener(textWatcher)
                // Clearing the search bar drops the cheque type filter and reloads.
                searchBar.setOnClear {
                    selectedChequeGroups.clear()
                    loadData()
                }
            }
        } else filteredItems.addAll(items)

        runOnUiThread { mAdapter.notifyDataSetChanged() }
    }

    /**
     * inner class for adapter.
     */
    inner class FinancialAdapter : RecyclerView.Adapter<FinancialAdapter.ItemViewHolder>() {

        /**
         * The row count always follows filteredItems, so whatever was last written there is what
         * the list shows.
         */
        override fun getItemCount(): Int {
            return filteredItems.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = layoutInflater.inflate(R.layout.list_item_two_row_with_arrow, parent, false)
            return ItemViewHolder(view)
        }

        /**
         * Parses each text line as HTML and loads a thumbnail whose key is a per-tab prefix plus
         * itemId, with createdAt passed along.
         */
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val item = filteredItems[position]

            holder.getTitleText().text = Html.fromHtml(item.title)
            // The default-account suffix is appended as plain text after the parsed title.
            if (item.isDefaultAccount) holder.getTitleText().append(" " + getString(R.string.default_account))

            if (mySelector.getCurrentSelectedItem() == 3) {
                holder.getImageLoader().displayImage(self, "cost_${item.itemId}", holder.getImageView().imageView, item.createdAt)
            } else if (mySelector.getCurrentSelectedItem() == 2) {
                holder.getImageLoader().displayImage(self, "cheque_${item.itemId}", holder.getImageView().imageView, item.createdAt)
            } else if (mySelector.getCurrentSelectedItem() == 1) {
                holder.getImageLoader().displayImage(self, "fund_acc_${item.itemId}", holder.getImageView().imageView, item.createdAt)
            } else if (mySelector.getCurrentSelectedItem() == 0) {
                holder.getImageLoader().displayImage(self, "fund_acc_${item.itemId}", holder.getImageView().imageView, item.createdAt)
            }

            holder.getSubtitleText().text = Html.fromHtml(item.subtitle)
            holder.getDetailText().text = Html.fromHtml(item.dueLine)
            holder.getAmountText().text = Html.fromHtml(item.dateLine)
            holder.getStatusText().text = if (item.statusRes > 0) getString(item.statusRes) else ""
            // A cost without a from-date moves its date line up into the detail slot and blanks
            // the amount slot, so no empty line is left in the middle.
            if (mySelector.getCurrentSelectedItem() == 3 && item.dueLine.length == 0) {
                holder.getDetailText().text = Html.fromHtml(item.dateLine)
                holder.getAmountText().text = ""
            }
            // Rows whose isOwn is false, which includes every non-cheque row, use the green
            // background.
            holder.getStatusText().setBackgroundColor(ContextCompat.getColor(this@ActivityFinancial, if (item.isOwn) R.color.red_self else R.color.green_bought))
            // Chooses the view screen and extra key from viewActivityName. A null or unmatched
            // name does nothing.
            holder.getCardView().setOnClickListener {
                when (item.viewActivityName) {
                    ActivityViewCheque::class.java.simpleName -> startActivity(Intent(self, ActivityViewCheque::class.java).putExtra("cheque_id", item.itemId))
                    ActivityViewCost::class.java.simpleName -> startActivity(Intent(self, ActivityViewCost::class.java).putExtra("cost_id", item.itemId))
                    ActivityViewFund::class.java.simpleName -> startActivity(Intent(self, ActivityViewFund::class.java).putExtra("fund_acc_id", item.itemId))
                    ActivityViewBankAccount::class.java.simpleName -> startActivity(Intent(self, ActivityViewBankAccount::class.java).putExtra("fund_acc_id", item.itemId))
                }
            }
            // FinancialItem does not override equals, so indexOf finds this exact row object and
            // passes its current position in filteredItems.
            holder.getEditButton().setOnClickListener {
                when (mySelector.getCurrentSelectedItem()) {
                    0 -> ActivityViewBankAccount.showBottomSheet(self, item.itemId, filteredItems.indexOf(item))
                    1 -> ActivityViewFund.showBottomSheet(self, item.itemId, filteredItems.indexOf(item))
                    2 -> ActivityViewCheque.showBottomSheet(self, item.itemId, filteredItems.indexOf(item))
                    3 -> ActivityViewCost.showBottomSheet(self, item.itemId, filteredItems.indexOf(item))
                }
            }
        }

        /**
         * Looks each view up once per holder. Each holder owns its own ImageLoader.
         */
        inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val cardView: CardView = view.findViewById(R.id.cardView)
            private val titleText: TextView = view.findViewById(R.id.txtItemTitle)
            private val subtitleText: TextView = view.findViewById(R.id.txtSubtitle)
            private val detailText: TextView = view.findViewById(R.id.txtDetail)
            private val amountText: TextView = view.findViewById(R.id.txtAmount)
            private val statusText: TextView = view.findViewById(R.id.txtStatus)
            private val editButton: TextView = view.findViewById(R.id.lblEdit)
            private val imageView: MyImageView = view.findViewById(R.id.imgThumbnail)
            private val imageLoader: ImageLoader = ImageLoader()

            /**
             * Shows the thumbnail and the edit label on every row, and applies the app fonts to
             * the card once.
             */
            init {
                imageView.visibility = View.VISIBLE
                editButton.visibility = View.VISIBLE
                AppUtils.applyFontsToViews(cardView)
            }

            fun getCardView(): CardView {
                return cardView
            }

            fun getTitleText(): TextView {
                return titleText
            }

            fun getSubtitleText(): TextView {
                return subtitleText
            }

            fun getDetailText(): TextView {
                return detailText
            }

            fun getAmountText(): TextView {
                return amountText
            }

            fun getStatusText(): TextView {
                return statusText
            }

            fun getEditButton(): TextView {
                return editButton
            }

            fun getImageView(): MyImageView {
                return imageView
            }

            fun getImageLoader(): ImageLoader {
                return imageLoader
            }
        }
    }
}
