/*
 * Exercises the financial hub end to end. It covers funds and bank accounts, deposits, withdrawals
 * and transfers between funds, costs and their groups, and received and paid cheques through their
 * statuses. Each test signs up a fresh user and opens the hub on one tab. It then drives the add,
 * view and edit screens by clicks, taking each started screen with AppRobot.next and waiting for
 * each saved screen to finish. Results are checked in the database through row and balance, and on
 * screen through findContaining. In every transfer the tests pick by the cash label, that fund is
 * stored as fund_acc_id 1.
 */
package ir.zallemex.supermarket

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.fund_acc.account.ActivityAddOrEditAccount
import ir.zallemex.supermarket.fund_acc.account.ActivityViewBankAccount
import ir.zallemex.supermarket.fund_acc.fund.ActivityAddOrEditFund
import ir.zallemex.supermarket.fund_acc.fund.ActivityViewFund
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.os.Looper
import ir.zallemex.supermarket.cheque.ActivityAddOrEditCheque
import ir.zallemex.supermarket.cheque.ActivityViewCheque
import ir.zallemex.supermarket.cost.ActivityAddOrEditCost
import ir.zallemex.supermarket.cost.ActivityViewCost
import ir.zallemex.supermarket.cost.group.ActivityAddOrEditCostGroup
import ir.zallemex.supermarket.fund_acc.deposit.ActivityAddOrEditDeposit
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityAddOrEditWithdrawal
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import tools.DB.DB
import tools.DB.KeyValue
import tools.SettingTable
import tools.activity.ActivityRoot
import tools.my_selector.other.ActivitySelectList
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

/** Finance: funds and bank accounts, deposits and withdrawals, costs, cheques and the financial hub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class FinanceTest {
    @Before
    fun server() {
        AppRobot.server()
    }

    @After
    fun reset() = AppRobot.reset()

    private fun row(sql: String, vararg args: String): Map<String, String?> {
        SupermarketApp.database.rawQuery(sql, arrayOf(*args)).use {
            if (!it.moveToFirst()) return emptyMap()
            return it.columnNames.associateWith { name -> it.getString(it.getColumnIndexOrThrow(name)) }
        }
    }

    /**
     * Signs up, opens the hub from the dashboard, then switches its selector to the tab whose
     * label has the given string id.
     */
    private fun hub(user: String, tab: Int): ActivityFinancial {
        val dashboard = AppRobot.signUpToDashboard(user)
        dashboard.lytFinancial.performClick()
        val hub = AppRobot.next(ActivityFinancial::class.java)
        AppRobot.click(hub.mySelector, hub.getString(tab))
        return hub
    }

    /**
     * True when any view in the activity's window shows the text, as AppRobot.findByText finds it.
     */
    private fun shows(activity: Activity, text: String) = AppRobot.findByText(activity.window.decorView, text) != null

    /** The first visible text view whose text contains the given text. */
    private fun findContaining(root: View, text: String): TextView? {
        // A view that is invisible or gone is skipped together with all of its children, so hidden
        // text never matches.
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString().contains(text)) return root
        // Children are searched in order and the first hit is returned at once. Matching is by
        // substring, so "Till" also finds "Till" followed by the default label.
        if (root is ViewGroup) for (i in 0 until root.childCount) findContaining(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Opens the option sheet of the hub row whose title contains the text. */
    private fun rowSheet(hub: ActivityFinancial, title: String): View {
        // Climbs from the matched title to its enclosing cardView. The title must sit inside one,
        // or the cast fails once the climb reaches the window root.
        var card: View = findContaining(hub.recyclerView, title)!!
        while (card.id != R.id.cardView) card = card.parent as View
        card.findViewById<View>(R.id.lblEdit).performClick()
        // Idling lets the sheet's dialog appear before its view is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    private fun dialogShows(text: String): Boolean {
        // Returns false while no dialog exists yet, so it can be polled inside waitUntil.
        val dialog = ShadowDialog.getLatestDialog() ?: return false
        return dialog.isShowing && findContaining(dialog.window!!.decorView, text) != null
    }

    /** Adds a fund through the hub's add button and waits until the hub lists it. */
    private fun addFund(hub: ActivityFinancial, name: String, balance: String): String {
        hub.findViewById<View>(R.id.btnAdd).performClick()
        val add = AppRobot.next(ActivityAddOrEditFund::class.java)
        add.fundName.setText(name)
        add.fundBalance.setText(balance)
        save(add)
        // Resuming the hub reloads its list. The wait covers the background load before the id is
        // read.
        AppRobot.resume(hub)
        AppRobot.waitUntil { findContaining(hub.recyclerView, name) != null }
        // The id is looked up by name, so fund names must be unique within a test.
        return row("SELECT fund_acc_id FROM fund_acc WHERE name = ?", name)["fund_acc_id"]!!
    }

    /** Picks the row showing the text in the selection list the screen opened. */
    /** Opens the cost called `name` from the hub's cost list and its edit form from there. */
    private fun editCost(hub: ActivityFinancial, name: String): ActivityAddOrEditCost {
        // The list loads in the background, so the row is waited for before its title is clicked.
        // That opens the cost view, whose bottom button opens the editor.
        AppRobot.waitUntil { findContaining(hub.recyclerView, name) != null }
        val title = findContaining(hub.recyclerView, name)!!
        AppRobot.click(title, title.text.toString())
        AppRobot.next(ActivityViewCost::class.java).bottomView.cardView.performClick()
        return AppRobot.next(ActivityAddOrEditCost::class.java)
    }

    private fun pick(text: String) {
        // The selection list fills in the background. The pick is made once the text shows, and
        // ends only when the list has closed.
        val list = AppRobot.next(ActivitySelectList::class.java)
        AppRobot.waitUntil { shows(list, text) }
        AppRobot.click(list, text)
        AppRobot.waitUntil { list.isFinishing }
    }

    /**
     * Reads the fund's stored balance column. The fund must exist, or the non-null assertion
     * throws.
     */
    private fun balance(id: String) = row("SELECT balance FROM fund_acc WHERE fund_acc_id = ?", id)["balance"]!!.toDouble()

    /** Presses the bottom bar's save button and waits until the screen closes. */
    private fun save(screen: ActivityRoot) {
        // Saving may finish the screen only after background work, so callers read the database
        // only once this returns.
        screen.bottomView.cardView.performClick()
        AppRobot.waitUntil { screen.isFinishing }
    }

    @Test
    fun aFundWithAnOpeningBalanceIsListedViewedAndRenamed() {
        val hub = hub("fin_user1", R.string.funds)
        hub.findViewById<View>(R.id.btnAdd).performClick()
        val add = AppRobot.next(ActivityAddOrEditFund::class.java)
        add.fundName.setText("Safe box")
        add.fundBalance.setText("500")
        save(add)

        // The opening balance of 500 is stored both as the fund's balance and as a first deposit
        // of 500. A fund has type 0, while the account test below expects 1.
        val fund = row("SELECT * FROM fund_acc WHERE name = ?", "Safe box")
        val id = fund["fund_acc_id"]!!
        assertEquals("0", fund["type"])
        assertEquals(500.0, fund["balance"]!!.toDouble(), 0.0)
        assertEquals(500.0, row("SELECT price FROM deposit WHERE fund_acc_id = ?", id)["price"]!!.toDouble(), 0.0)

        // The hub is resumed so it reloads and lists the new fund before it is opened.
        AppRobot.resume(hub)
        AppRobot.waitUntil { shows(hub, "Safe box") }
        AppRobot.click(hub, "Safe box")
        val view = AppRobot.next(ActivityViewFund::class.java)
        AppRobot.waitUntil { shows(view, "Safe box") }

        // The view's bottom button opens the same editor, prefilled with the name. Renaming keeps
        // the fund's id.
        view.bottomView.cardView.performClick()
        val edit = AppRobot.next(ActivityAddOrEditFund::class.java)
        assertEquals("Safe box", edit.fundName.getString())
        edit.fundName.setText("Main safe")
        save(edit)
        assertEquals("Main safe", row("SELECT name FROM fund_acc WHERE fund_acc_id = ?", id)["name"])
    }

    @Test
    fun aBankAccountWithAWrongCardNumberIsRefusedAndWithARightOneKeepsItsOpeningDeposit() {
        val hub = hub("fin_user2", R.string.bank_accounts)
        hub.findViewById<View>(R.id.btnAdd).performClick()
        val add = AppRobot.next(ActivityAddOrEditAccount::class.java)
        add.accountName.setText("Melli")
        add.cardNumber.setText("1234567812345678")
        add.accountBalance.setText("1200")
        // The first card number must bring up the card error and leave no fund_acc row, which the
        // empty map confirms.
        add.bottomView.cardView.performClick()
        AppRobot.waitUntil { shows(add, add.getString(R.string.error_card_number)) }
        assertEquals(emptyMap<String, String?>(), row("SELECT * FROM fund_acc WHERE name = ?", "Melli"))

        // With the second number the same screen saves. The account gets type 1 and keeps the card
        // number, and its 1200 opening balance is also written as a deposit.
        add.cardNumber.setText("4111111111111111")
        save(add)
        val account = row("SELECT * FROM fund_acc WHERE name = ?", "Melli")
        assertEquals("1", account["type"])
        assertEquals("4111111111111111", account["card_number"])
        assertEquals(1200.0, account["balance"]!!.toDouble(), 0.0)
        assertEquals(1200.0, row("SELECT price FROM deposit WHERE fund_acc_id = ?", account["fund_acc_id"]!!)["price"]!!.toDouble(), 0.0)

        AppRobot.resume(hub)
        AppRobot.waitUntil { shows(hub, "Melli") }
        AppRobot.click(hub, "Melli")
        val view = AppRobot.next(ActivityViewBankAccount::class.java)
        AppRobot.waitUntil { shows(view, "Melli") }
    }

    @Test
    fun theFallbackFundAndAFundWithRecordsAreNotDeletedAndAnotherFundBecomesTheDefault() {
        val hub = hub("fin_user3", R.string.funds)
        val till = addFund(hub, "Till", "100")

        // Deleting from the cash fund's sheet is refused with a dialog. That dialog is dismissed
        // so the next sheet becomes the latest dialog.
        AppRobot.click(rowSheet(hub, hub.getString(R.string.cash)), hub.getString(R.string.delete))
        AppRobot.waitUntil { dialogShows(hub.getString(R.string.can_not_remove_this_operation)) }
        ShadowDialog.getLatestDialog().dismiss()

        // Till already holds its opening deposit, so its delete is refused by a toast instead and
        // remove stays 0.
        AppRobot.click(rowSheet(hub, "Till"), hub.getString(R.string.delete))
        assertEquals(hub.getString(R.string.can_not_remove_this_operation), ShadowToast.getTextOfLatestToast())
        assertEquals("0", row("SELECT remove FROM fund_acc WHERE fund_acc_id = ?", till)["remove"])

        // Making Till the default stores its id under fund_def. Its hub row then shows the default
        // label after its name.
        AppRobot.click(rowSheet(hub, "Till"), hub.getString(R.string.default_set))
        assertEquals(till, SettingTable.getLargeString("fund_def", null))
        AppRobot.waitUntil { findContaining(hub.recyclerView, "Till " + hub.getString(R.string.default_account)) != null }
    }

    @Test
    fun aDepositTakenFromAnotherFundWithdrawsTheSameAmountThere() {
        val hub = hub("fin_user5", R.string.funds)
        val till = addFund(hub, "Till", "0")
        // The deposit editor is opened from Till's sheet, so Till receives the money. Choosing
        // cash as the source turns the deposit into a transfer.
        AppRobot.click(rowSheet(hub, "Till"), hub.getString(R.string.deposit))
        val deposit = AppRobot.next(ActivityAddOrEditDeposit::class.java)
        deposit.depositInput.setText("250")
        deposit.fundAccPicker.performClick()
        pick(hub.getString(R.string.cash))
        save(deposit)

        // The transfer is two linked rows: a 250 deposit into Till that points at a withdrawal
        // from fund 1, and that withdrawal pointing back at the deposit.
        val depositRow = row("SELECT * FROM deposit WHERE fund_acc_id = ?", till)
        assertEquals(250.0, depositRow["price"]!!.toDouble(), 0.0)
        val withdrawal = row("SELECT * FROM withdrawal WHERE withdrawal_id = ?", depositRow["withdrawal_id"]!!)
        assertEquals("1", withdrawal["fund_acc_id"])
        assertEquals(depositRow["deposit_id"], withdrawal["deposit_id"])
        AppRobot.resume(hub)
        AppRobot.waitUntil { findContaining(hub.recyclerView, "Till") != null }
        // Till goes 0 + 250 = 250 and cash 0 - 250 = -250, so a transfer may take cash below zero.
        assertEquals(250.0, balance(till), 0.0)
        assertEquals(-250.0, balance("1"), 0.0)
    }

    @Test
    fun aWithdrawalWithoutATransferLowersOnlyItsFund() {
        val hub = hub("fin_user6", R.string.funds)
        val till = addFund(hub, "Till", "400")
        AppRobot.click(rowSheet(hub, "Till"), hub.getString(R.string.withdrawal))
        val add = AppRobot.next(ActivityAddOrEditWithdrawal::class.java)
        add.edt_withdrawal.setText("150")
        save(add)
        // With no target fund, the withdrawal keeps deposit_id 0 and is linked to no deposit.
        val withdrawal = row("SELECT * FROM withdrawal WHERE fund_acc_id = ?", till)
        assertEquals(150.0, withdrawal["price"]!!.toDouble(), 0.0)
        assertEquals("0", withdrawal["deposit_id"])

        AppRobot.resume(hub)
        AppRobot.waitUntil { findContaining(hub.recyclerView, "Till") != null }
        // Till goes 400 - 150 = 250.
        assertEquals(250.0, balance(till), 0.0)
    }

    @Test
    fun aCostInAGroupIsPaidFromTheChosenFundAndACostAboveTheBalanceIsWarned() {
        val hub = hub("fin_user4", R.string.funds)
        val petty = addFund(hub, "Petty", "500")
        // The group is written as its editor would (adding it from the picker: aCostGroupIsAddedAndRenamedFromTheGroupList).
        DB.insert("cost_group", arrayListOf(KeyValue("name", "Rent")), true)
        AppRobot.click(hub.mySelector, hub.getString(R.string.costs))

        hub.findViewById<View>(R.id.btnAdd).performClick()
        val cost = AppRobot.next(ActivityAddOrEditCost::class.java)
        cost.costName.setText("May rent")
        cost.costPrice.setText("300")
        // The group and the fund are both chosen from selection lists. pick waits for each list to
        // close before the next field is used.
        cost.costGroup.performClick()
        pick("Rent")
        cost.edtFund.performClick()
        pick("Petty")
        save(cost)
        // The cost stores the chosen group's id and is paid by a withdrawal from Petty, linked by
        // cost_id. Petty goes 500 - 300 = 200.
        val costRow = row("SELECT * FROM cost WHERE name = ?", "May rent")
        assertEquals(row("SELECT cost_group_id FROM cost_group WHERE name = ?", "Rent")["cost_group_id"], costRow["cost_group_id"])
        val withdrawal = row("SELECT * FROM withdrawal WHERE cost_id = ?", costRow["cost_id"]!!)
        assertEquals(petty, withdrawal["fund_acc_id"])
        assertEquals(200.0, balance(petty), 0.0)

        hub.findViewById<View>(R.id.btnAdd).performClick()
        val second = AppRobot.next(ActivityAddOrEditCost::class.java)
        second.costName.setText("June rent")
        second.costPrice.setText("300")
        second.edtFund.performClick()
        pick("Petty")
        // The second 300 cost exceeds Petty's 200. The save stops at a warning, and no cost row
        // exists until yes_continue is chosen.
        second.bottomView.cardView.performClick()
        AppRobot.waitUntil { dialogShows(hub.getString(R.string.fund_acc_balance_is_not_enough)) }
        assertEquals(emptyMap<String, String?>(), row("SELECT * FROM cost WHERE name = ?", "June rent"))
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, hub.getString(R.string.yes_continue))
        AppRobot.waitUntil { second.isFinishing }
        // Continuing pays the cost anyway: 200 - 300 = -100.
        assertEquals(-100.0, balance(petty), 0.0)

        AppRobot.resume(hub)
        AppRobot.waitUntil { findContaining(hub.recyclerView, "May rent") != null }
        AppRobot.click(findContaining(hub.recyclerView, "May rent")!!, findContaining(hub.recyclerView, "May rent")!!.text.toString())
        val view = AppRobot.next(ActivityViewCost::class.java)
        AppRobot.waitUntil { findContaining(view.window.decorView, "May rent") != null }
        // txtRight opens the delete sheet, followed by an ok confirmation. Deleting the cost must
        // also soft-delete its withdrawal.
        view.bottomView.txtRight.performClick()
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, view.getString(R.string.delete))
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, view.getString(R.string.ok))
        AppRobot.waitUntil { view.isFinishing }
        assertEquals("1", row("SELECT remove FROM cost WHERE name = ?", "May rent")["remove"])
        assertEquals("1", row("SELECT remove FROM withdrawal WHERE cost_id = ?", costRow["cost_id"]!!)["remove"])
    }

    @Test
    fun aReceivedChequeIsPassedIntoAFundAndAPassedChequeIsNotEdited() {
        val hub = hub("fin_user7", R.string.cheques)
        // Persons are added on the persons screens; the payer is written as that editor would.
        DB.insert("person", arrayListOf(KeyValue("name", "Reza")), true)
        hub.findViewById<View>(R.id.btnAdd).performClick()
        val add = AppRobot.next(ActivityAddOrEditCheque::class.java)
        // Choosing received makes the payer the person to pick. The receiver is then stored as -1.
        AppRobot.click(add.payReciveTypeSelector, add.getString(R.string.received))
        add.payerName.performClick()
        pick("Reza")
        add.chequePrice.setText("900")
        add.chequeNumber.setText("123456")
        save(add)
        val cheque = row("SELECT * FROM cheque WHERE cheque_number = ?", "123456")
        assertEquals(row("SELECT person_id FROM person WHERE name = ?", "Reza")["person_id"], cheque["payer_id"])
        assertEquals("-1", cheque["receiver_id"])
        assertEquals(900.0, cheque["amount"]!!.toDouble(), 0.0)

        AppRobot.resume(hub)
        AppRobot.waitUntil { findContaining(hub.recyclerView, "Reza") != null }
        val title = findContaining(hub.recyclerView, "Reza")!!
        AppRobot.click(title, title.text.toString())
        val view = AppRobot.next(ActivityViewCheque::class.java)
        // Marking the cheque passed asks a yes/no question and then shows a fund list. Picking
        // cash writes a 900 deposit linked by cheque_id, sets is_passed to 2 and raises cash from
        // 0 to 900.
        AppRobot.click(view.actionSelector!!, view.getString(R.string.set_passed))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes_button).performClick()
        pick(view.getString(R.string.cash))
        val deposit = row("SELECT * FROM deposit WHERE cheque_id = ?", cheque["cheque_id"]!!)
        assertEquals("1", deposit["fund_acc_id"])
        assertEquals(900.0, deposit["price"]!!.toDouble(), 0.0)
        assertEquals("2", row("SELECT is_passed FROM cheque WHERE cheque_id = ?", cheque["cheque_id"]!!)["is_passed"])
        assertEquals(900.0, balance("1"), 0.0)

        // Editing a passed cheque is refused: the editor is already finishing when taken, and the
        // transferred toast is shown.
        view.bottomView.cardView.performClick()
        val edit = AppRobot.next(ActivityAddOrEditCheque::class.java)
        assertTrue(edit.isFinishing)
        assertEquals(view.getString(R.string.chequeTransferred), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theHubSearchesKeepsTheChosenSortAndShowsTheChequeTotals() {
        val hub = hub("fin_user8", R.string.funds)
        addFund(hub, "Alpha", "100")
        addFund(hub, "Beta", "900")
        // The sort menu opens from the searchBar label. Choosing alphabet is stored under
        // lastSortFund and reorders the list at once.
        AppRobot.click(hub.searchBar, hub.getString(R.string.least_to_most))
        assertTrue(hub.filteredItems[0].title.contains("Beta"))
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, hub.getString(R.string.alphabet))
        assertEquals("alphabet", SettingTable.getLargeString("lastSortFund", null))
        assertTrue(hub.filteredItems[0].title.contains("Alpha"))
        AppRobot.resume(hub)
        // the search below runs over the loaded rows: wait until the background load has ended
        AppRobot.waitUntil { hub.filteredItems.size == 3 && Thread.getAllStackTraces().keys.none { t -> t.stackTrace.any { it.className.startsWith("tools.BackgroundTask2") } } }
        // The three rows are cash, Alpha and Beta. After the reload, the stored alphabet sort
        // still puts Alpha first.
        assertTrue(hub.filteredItems[0].title.contains("Alpha"))

        // The lowercase query must match Beta, narrowing the list to that one fund.
        hub.edtSearch.setText("bet")
        assertEquals(1, hub.filteredItems.size)
        assertTrue(hub.filteredItems[0].title.contains("Beta"))

        AppRobot.click(hub.mySelector, hub.getString(R.string.cheques))
        // On the cheques tab, the info line offers the totals, and opEmpty opens them in a dialog.
        AppRobot.waitUntil { hub.txtInfo.text.toString() == hub.getString(R.string.show_total_amounts) }
        hub.findViewById<View>(R.id.opEmpty).performClick()
        AppRobot.waitUntil { dialogShows(hub.getString(R.string.total_amounts)) }
    }

    @Test
    fun aCostGroupIsAddedAndRenamedFromTheGroupList() {
        val hub = hub("fin_user9", R.string.costs)
        hub.findViewById<View>(R.id.btnAdd).performClick()
        val cost = AppRobot.next(ActivityAddOrEditCost::class.java)
        cost.costGroup.performClick()
        val list = AppRobot.next(ActivitySelectList::class.java)
        // Add new in the group picker opens the group editor. Resuming the list afterwards reloads
        // it with Rent.
        AppRobot.click(list, list.getString(R.string.add_new))
        val add = AppRobot.next(ActivityAddOrEditCostGroup::class.java)
        add.costName.setText("Rent")
        save(add)
        AppRobot.resume(list)
        AppRobot.waitUntil { shows(list, "Rent") }
        var item: View = AppRobot.findByText(list.window.decorView, "Rent")!!
        // Climbs to the first long-clickable ancestor of the text. A long press there opens the
        // group's editor, prefilled.
        while (!item.isLongClickable) item = item.parent as View
        item.performLongClick()
        val edit = AppRobot.next(ActivityAddOrEditCostGroup::class.java)
        assertEquals("Rent", edit.costName.getString())
        edit.costName.setText("Shop rent")
        save(edit)
        // Renaming updates the group in place, leaving exactly one live group called Shop rent.
        assertEquals("1", row("SELECT count(*) AS n FROM cost_group WHERE name = ? AND remove = 0", "Shop rent")["n"])
        AppRobot.resume(list)
        AppRobot.waitUntil { shows(list, "Shop rent") }
    }

    @Test
    fun aPaidChequeIsBouncedReturnedToWaitingAndDeleted() {
        val hub = hub("fin_user10", R.string.cheques)
        DB.insert("person", arrayListOf(KeyValue("name", "Ali")), true)
        hub.findViewById<View>(R.id.btnAdd).performClick()
        val add = AppRobot.next(ActivityAddOrEditCheque::class.java)
        AppRobot.click(add.payReciveTypeSelector, add.getString(R.string.received))
        // Switching to received and back to payed must leave the receiver as the person to pick.
        // The payer is then stored as -1.
        AppRobot.click(add.payReciveTypeSelector, add.getString(R.string.payed))
        add.reciverName.performClick()
        pick("Ali")
        add.chequePrice.setText("400")
        add.chequeNumber.setText("777")
        save(add)
        val cheque = row("SELECT * FROM cheque WHERE cheque_number = ?", "777")
        val id = cheque["cheque_id"]!!
        assertEquals("-1", cheque["payer_id"])

        AppRobot.resume(hub)
        AppRobot.waitUntil { findContaining(hub.recyclerView, "Ali") != null }
        val title = findContaining(hub.recyclerView, "Ali")!!
        AppRobot.click(title, title.text.toString())
        val view = AppRobot.next(ActivityViewCheque::class.java)
        // The waiting action sets is_passed to 3, which the hub then shows as bounced.
        // return_to_wait sets it back to 1.
        AppRobot.click(view.actionSelector!!, view.getString(R.string.waiting))
        assertEquals("3", row("SELECT is_passed FROM cheque WHERE cheque_id = ?", id)["is_passed"])
        AppRobot.resume(hub)
        AppRobot.waitUntil { shows(hub, hub.getString(R.string.bounced)) }
        AppRobot.click(view.actionSelector!!, view.getString(R.string.return_to_wait))
        assertEquals("1", row("SELECT is_passed FROM cheque WHERE cheque_id = ?", id)["is_passed"])

        view.bottomView.txtRight.performClick()
        // Removing asks for remove and then yes. The view closes and the cheque is soft-deleted.
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, view.getString(R.string.remove))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes_button).performClick()
        assertTrue(view.isFinishing)
        assertEquals("1", row("SELECT remove FROM cheque WHERE cheque_id = ?", id)["remove"])
    }

    @Test
    fun aBankAccountIsEditedFromItsCardAndAWrongCardNumberIsRefusedThere() {
        val hub = hub("fin_user11", R.string.bank_accounts)
        hub.findViewById<View>(R.id.btnAdd).performClick()
        val add = AppRobot.next(ActivityAddOrEditAccount::class.java)
        add.accountName.setText("Melli")
        save(add)
        val id = row("SELECT fund_acc_id FROM fund_acc WHERE name = ?", "Melli")["fund_acc_id"]!!
        AppRobot.resume(hub)
        AppRobot.waitUntil { shows(hub, "Melli") }
        AppRobot.click(hub, "Melli")
        val view = AppRobot.next(ActivityViewBankAccount::class.java)
        view.bottomView.cardView.performClick()
        val edit = AppRobot.next(ActivityAddOrEditAccount::class.java)
        assertEquals("Melli", edit.accountName.getString())
        edit.accountName.setText("Melli branch")
        edit.cardNumber.setText("1234567812345678")
        edit.bottomView.cardView.performClick()
        // With a bad card number the edit shows the error and keeps the stored name, so nothing is
        // saved in part.
        AppRobot.waitUntil { shows(edit, edit.getString(R.string.error_card_number)) }
        assertEquals("Melli", row("SELECT name FROM fund_acc WHERE fund_acc_id = ?", id)["name"])

        edit.cardNumber.setText("4111111111111111")
        save(edit)
        val account = row("SELECT * FROM fund_acc WHERE fund_acc_id = ?", id)
        assertEquals("Melli branch", account["name"])
        assertEquals("4111111111111111", account["card_number"])
        assertEquals("1", account["type"])
    }

    /** Opens the fund's ledger from its hub row and the sheet of its row with the given label. */
    private fun ledgerRowSheet(hub: ActivityFinancial, fund: String, label: Int): ActivityReport {
        // Report on the fund's sheet opens its ledger. The ledger row with the given label opens a
        // sheet whose edit entry starts the matching editor.
        AppRobot.click(rowSheet(hub, fund), hub.getString(R.string.report))
        val ledger = AppRobot.next(ActivityReport::class.java)
        AppRobot.waitUntil { shows(ledger, ledger.getString(label)) }
        AppRobot.click(ledger, ledger.getString(label))
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, ledger.getString(R.string.edit))
        return ledger
    }

    @Test
    fun aDepositEditedFromTheLedgerChangesItsAmountAndIsTakenFromAnotherFund() {
        val hub = hub("fin_user12", R.string.funds)
        val till = addFund(hub, "Till", "500")
        ledgerRowSheet(hub, "Till", R.string.deposit)
        val edit = AppRobot.next(ActivityAddOrEditDeposit::class.java)
        // The opening deposit is the one edited, so its editor arrives prefilled with 500.
        assertEquals(500.0, edit.depositInput.getDouble(), 0.0)
        edit.depositInput.setText("800")
        edit.fundAccPicker.performClick()
        pick(hub.getString(R.string.cash))
        save(edit)

        // Raising it to 800 and taking it from cash makes it a transfer. Till becomes 800 rather
        // than 500 + 800, because the opening deposit itself changed. Cash falls to -800.
        val deposit = row("SELECT * FROM deposit WHERE fund_acc_id = ?", till)
        assertEquals(800.0, deposit["price"]!!.toDouble(), 0.0)
        val withdrawal = row("SELECT * FROM withdrawal WHERE withdrawal_id = ?", deposit["withdrawal_id"]!!)
        assertEquals("1", withdrawal["fund_acc_id"])
        assertEquals(800.0, withdrawal["price"]!!.toDouble(), 0.0)
        AppRobot.resume(hub)
        AppRobot.waitUntil { findContaining(hub.recyclerView, "Till") != null }
        assertEquals(800.0, balance(till), 0.0)
        assertEquals(-800.0, balance("1"), 0.0)
    }

    @Test
    fun aWithdrawalEditedFromTheLedgerChangesItsAmountAndMovesItIntoAnotherFund() {
        val hub = hub("fin_user13", R.string.funds)
        val till = addFund(hub, "Till", "400")
        AppRobot.click(rowSheet(hub, "Till"), hub.getString(R.string.withdrawal))
        val add = AppRobot.next(ActivityAddOrEditWithdrawal::class.java)
        add.edt_withdrawal.setText("150")
        save(add)
        AppRobot.resume(hub)
        AppRobot.waitUntil { findContaining(hub.recyclerView, "Till") != null }

        // The 150 withdrawal is edited down to 100 and sent into cash, which creates a linked
        // deposit.
        ledgerRowSheet(hub, "Till", R.string.withdrawal)
        val edit = AppRobot.next(ActivityAddOrEditWithdrawal::class.java)
        edit.edt_withdrawal.setText("100")
        edit.edt_from_fund_acc.performClick()
        pick(hub.getString(R.string.cash))
        save(edit)

        val withdrawal = row("SELECT * FROM withdrawal WHERE fund_acc_id = ?", till)
        assertEquals(100.0, withdrawal["price"]!!.toDouble(), 0.0)
        val deposit = row("SELECT * FROM deposit WHERE withdrawal_id = ?", withdrawal["withdrawal_id"]!!)
        assertEquals("1", deposit["fund_acc_id"])
        assertEquals(100.0, deposit["price"]!!.toDouble(), 0.0)
        assertEquals(deposit["deposit_id"], withdrawal["deposit_id"])
        AppRobot.resume(hub)
        AppRobot.waitUntil { findContaining(hub.recyclerView, "Till") != null }
        // Till goes 400 - 100 = 300, because the edit replaces the 150 rather than adding to it.
        // Cash goes 0 + 100 = 100.
        assertEquals(300.0, balance(till), 0.0)
        assertEquals(100.0, balance("1"), 0.0)
    }

    @Test
    fun aCostEditedFromItsCardChangesItsWithdrawalToo() {
        val hub = hub("fin_user14", R.string.funds)
        val petty = addFund(hub, "Petty", "500")
        AppRobot.click(hub.mySelector, hub.getString(R.string.costs))
        hub.findViewById<View>(R.id.btnAdd).performClick()
        val cost = AppRobot.next(ActivityAddOrEditCost::class.java)
        cost.costName.setText("Power bill")
        cost.costPrice.setText("300")
        cost.edtFund.performClick()
        pick("Petty")
        save(cost)

        AppRobot.resume(hub)
        // Editing the 300 cost down to 120 updates its live withdrawal as well. Petty goes 500 -
        // 120 = 380.
        val edit = editCost(hub, "Power bill")
        assertEquals("Power bill", edit.costName.getString())
        edit.costPrice.setText("120")
        save(edit)

        val costRow = row("SELECT * FROM cost WHERE name = ?", "Power bill")
        assertEquals(120.0, costRow["price"]!!.toDouble(), 0.0)
        val withdrawal = row("SELECT * FROM withdrawal WHERE cost_id = ? AND remove = 0", costRow["cost_id"]!!)
        assertEquals(petty, withdrawal["fund_acc_id"])
        assertEquals(120.0, withdrawal["price"]!!.toDouble(), 0.0)
        assertEquals(380.0, balance(petty), 0.0)
    }

    @Test
    fun aCostSavedWithoutAFundIsPaidFromTheFundChosenOnEdit() {
        val hub = hub("fin_userA1", R.string.funds)
        val petty = addFund(hub, "Petty", "500")
        // A cost stored with no fund, so without a withdrawal.
        DB.insert("cost", arrayListOf(KeyValue("name", "Water bill"), KeyValue("price", "200")), true)
        AppRobot.click(hub.mySelector, hub.getString(R.string.costs))
        val edit = editCost(hub, "Water bill")
        // Picking Petty on edit creates the missing withdrawal for the full price. Petty goes 500
        // - 200 = 300.
        edit.edtFund.performClick()
        pick("Petty")
        save(edit)

        val costRow = row("SELECT * FROM cost WHERE name = ?", "Water bill")
        assertEquals(petty, row("SELECT * FROM withdrawal WHERE cost_id = ? AND remove = 0", costRow["cost_id"]!!)["fund_acc_id"])
        assertEquals(300.0, balance(petty), 0.0)
    }

    @Test
    fun aReceivedChequeTransferredToAnotherPersonIsPassedWithoutAFund() {
        val hub = hub("fin_user15", R.string.cheques)
        DB.insert("person", arrayListOf(KeyValue("name", "Reza")), true)
        DB.insert("person", arrayListOf(KeyValue("name", "Sara")), true)
        hub.findViewById<View>(R.id.btnAdd).performClick()
        val add = AppRobot.next(ActivityAddOrEditCheque::class.java)
        AppRobot.click(add.payReciveTypeSelector, add.getString(R.string.received))
        add.payerName.performClick()
        pick("Reza")
        add.chequePrice.setText("600")
        add.chequeNumber.setText("555")
        // Transferring the received cheque to Sara stores her person id in transfer_to_id.
        add.txt_transfer_to.performClick()
        pick("Sara")
        save(add)
        val cheque = row("SELECT * FROM cheque WHERE cheque_number = ?", "555")
        assertEquals(row("SELECT person_id FROM person WHERE name = ?", "Sara")["person_id"], cheque["transfer_to_id"])

        AppRobot.resume(hub)
        AppRobot.waitUntil { findContaining(hub.recyclerView, "Sara") != null }
        // The wait uses Sara's name, which shows once the list has loaded. The row is then found
        // and opened by its payer's name.
        val title = findContaining(hub.recyclerView, "Reza")!!
        AppRobot.click(title, title.text.toString())
        val view = AppRobot.next(ActivityViewCheque::class.java)
        AppRobot.click(view.actionSelector!!, view.getString(R.string.set_passed))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes_button).performClick()
        // Passing a transferred cheque asks for no fund: is_passed becomes 2 and no deposit row is
        // written.
        assertEquals("2", row("SELECT is_passed FROM cheque WHERE cheque_id = ?", cheque["cheque_id"]!!)["is_passed"])
        assertEquals(emptyMap<String, String?>(), row("SELECT * FROM deposit WHERE cheque_id = ?", cheque["cheque_id"]!!))
    }

    @Test
    fun theCostGroupFilterListsOnlyTheChosenGroupsCosts() {
        val hub = hub("fin_user16", R.string.costs)
        // Costs and groups are added on their own screens (tested above); here they are written as those would.
        for ((group, cost) in listOf("Rent" to "May rent", "Food" to "Lunch")) {
            // Each group is written before its cost, so the cost can carry that group's id.
            DB.insert("cost_group", arrayListOf(KeyValue("name", group)), true)
            val id = row("SELECT cost_group_id FROM cost_group WHERE name = ?", group)["cost_group_id"]!!
            DB.insert("cost", arrayListOf(KeyValue("name", cost), KeyValue("price", "10"), KeyValue("cost_group_id", id)), true)
        }
        AppRobot.resume(hub)
        // Both costs must be listed before the filter is applied.
        AppRobot.waitUntil { hub.filteredItems.size == 2 }
        AppRobot.click(hub.searchBar, hub.getString(R.string.filter))
        pick("Food")
        // the search box shows the chosen groups once the filtered load has ended
        AppRobot.waitUntil { hub.edtSearch.text.toString() == "Food - " }
        // Only Lunch, the cost in Food, remains.
        assertEquals(1, hub.filteredItems.size)
        assertTrue(hub.filteredItems[0].title.contains("Lunch"))
    }

    @Test
    fun theChequeTypeFilterListsOnlyTheChequesOfTheChosenStatus() {
        val hub = hub("fin_user17", R.string.cheques)
        // Cheques are added and their status changed on their own screens (tested above); here they are written as those would.
        for ((number, status) in listOf("101" to "1", "102" to "3")) {
            // One cheque is written with status 1 and one with status 3. The bounced filter must
            // keep only cheque 102.
            DB.insert("cheque", arrayListOf(KeyValue("cheque_number", number), KeyValue("amount", "50"), KeyValue("payer_id", "-1"), KeyValue("is_passed", status)), true)
        }
        AppRobot.resume(hub)
        AppRobot.waitUntil { hub.filteredItems.size == 2 }
        AppRobot.click(hub.searchBar, hub.getString(R.string.filter))
        pick(hub.getString(R.string.bounced))
        AppRobot.waitUntil { hub.edtSearch.text.toString() == hub.getString(R.string.bounced) + " - " }
        assertEquals(1, hub.filteredItems.size)
        // The cheque number shows in the detail line rather than the title.
        assertTrue(hub.filteredItems[0].detailLine!!.contains("102"))
    }

    @Test
    fun theCostTabsSortsAreKeptInSettingsAndUsedOnTheNextLoad() {
        val hub = hub("fin_user18", R.string.costs)
        // The older cost is also the cheaper one, so each sort puts a different row first.
        DB.insert("cost", arrayListOf(KeyValue("name", "Old small"), KeyValue("price", "100"), KeyValue("date_time", "1403/01/10 - 10:00")), true)
        DB.insert("cost", arrayListOf(KeyValue("name", "New big"), KeyValue("price", "300"), KeyValue("date_time", "1403/02/10 - 10:00")), true)
        AppRobot.resume(hub)
        AppRobot.waitUntil { hub.filteredItems.size == 2 }

        AppRobot.click(hub.searchBar, hub.getString(R.string.least_to_most))
        // Each chosen sort is stored as its key under lastSortCost and applied to the list at
        // once.
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, hub.getString(R.string.cost_least_to_most))
        assertEquals("least_to_most", SettingTable.getLargeString("lastSortCost", null))
        assertTrue(hub.filteredItems[0].title.contains("Old small"))
        AppRobot.click(hub.searchBar, hub.getString(R.string.least_to_most))
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, hub.getString(R.string.new_cost))
        assertEquals("new_to_old", SettingTable.getLargeString("lastSortCost", null))
        assertTrue(hub.filteredItems[0].title.contains("New big"))

        AppRobot.click(hub.searchBar, hub.getString(R.string.least_to_most))
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, hub.getString(R.string.old_cost))
        // The last choice is stored before the reload and applied by it, which puts Old small
        // first again.
        AppRobot.resume(hub)
        AppRobot.waitUntil { hub.filteredItems.size == 2 && hub.filteredItems[0].title.contains("Old small") }
        assertEquals("old_to_new", SettingTable.getLargeString("lastSortCost", null))
    }

    @Test
    fun aTabChosenWhileTheSelectorStillAnimatesIsTheOneHighlighted() {
        // The hub draws its last tab animated at the start; funds is chosen before that ends.
        val hub = hub("fin_user19", R.string.funds)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // After a second of idling, index 1 must be the selected item. Funds must carry the
        // white_96 highlight while costs does not.
        assertEquals(1, hub.mySelector.currentSelectedItem)
        val selected = androidx.core.content.ContextCompat.getColor(hub, R.color.white_96)
        assertEquals(selected, (AppRobot.findByText(hub.mySelector, hub.getString(R.string.funds)) as TextView).currentTextColor)
        assertTrue(selected != (AppRobot.findByText(hub.mySelector, hub.getString(R.string.costs)) as TextView).currentTextColor)
    }
}
