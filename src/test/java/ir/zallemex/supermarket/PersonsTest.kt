package ir.zallemex.supermarket

import android.app.Activity
import android.view.View
import android.widget.TextView
import ir.zallemex.supermarket.AppRobot.dialogRoot
import ir.zallemex.supermarket.AppRobot.queryLong
import ir.zallemex.supermarket.person.group.ActivityAddOrEditPersonGroup
import ir.zallemex.supermarket.person.group.PersonGroupTable
import ir.zallemex.supermarket.person.person.ActivityAddOrEditPerson
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tools.DB.DB
import tools.DB.KeyValue
import tools.PriceFormatter
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive
import tools.excel.ActivityImportPersonFromExel

/** Persons: the list from the drawer, adding and editing a person, their card, its sheet and the record lists. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class PersonsTest {
    @Before
    fun server() {
        AppRobot.server()
    }

    @After
    fun reset() = AppRobot.reset()

    private fun openPersonList(userName: String): ActivityListPerson {
        val dashboard = AppRobot.signUpToDashboard(userName)
        dashboard.lytPersons.performClick()
        return AppRobot.next(ActivityListPerson::class.java)
    }

    private fun names(list: ActivityListPerson) = list.items.map { it.name }

    private fun addPerson(list: ActivityListPerson, name: String, phone: String) {
        list.findViewById<View>(R.id.addButton).performClick()
        val add = AppRobot.next(ActivityAddOrEditPerson::class.java)
        add.edtName.setText(name)
        add.edtPhone.setText(phone)
        add.onExitConfirmed()
        assertTrue(add.isFinishing)
        AppRobot.resume(list)
        try {
            AppRobot.waitUntil { !list.isLoading() && names(list).contains(name) }
        } catch (e: AssertionError) {
            val c = SupermarketApp.database.rawQuery("SELECT name, remove, person_group FROM person", null)
            val rows = ArrayList<String>()
            while (c.moveToNext()) rows.add("${c.getString(0)}/${c.getString(1)}/${c.getString(2)}")
            c.close()
            throw AssertionError("loading=${list.isLoading()} shown=${names(list)} all=${list.sourceList.map { it.name }} rows=$rows")
        }
    }

    private fun openCard(list: ActivityListPerson, name: String): ActivityViewPerson {
        AppRobot.settle(list)
        AppRobot.click(list.recyclerView, name)
        return AppRobot.next(ActivityViewPerson::class.java)
    }

    @Test
    fun aPersonIsAddedEditedAndShownOnTheirCard() {
        val list = openPersonList("tpersons_user1")
        addPerson(list, "Ali Rezaei", "09121234567")
        val card = openCard(list, "Ali Rezaei")
        assertEquals("09121234567", card.findViewById<TextView>(R.id.idPhone).text.toString())

        card.bottomView.cardView.performClick()
        val edit = AppRobot.next(ActivityAddOrEditPerson::class.java)
        assertEquals("Ali Rezaei", edit.edtName.string)
        edit.edtPhone.setText("09129990000")
        edit.onExitConfirmed()
        assertTrue(edit.isFinishing)
        AppRobot.resume(card)
        assertEquals("09129990000", card.findViewById<TextView>(R.id.idPhone).text.toString())
        val cursor = SupermarketApp.database.rawQuery("SELECT count(*) FROM person WHERE name = ?", arrayOf("Ali Rezaei"))
        cursor.moveToFirst()
        assertEquals(1, cursor.getInt(0))
        cursor.close()
    }

    @Test
    fun theListSearchesAndSortsByBalance() {
        val list = openPersonList("tpersons_user4")
        DB.insert("person", arrayListOf(KeyValue("name", "Reza Low"), KeyValue("phone", "0911"), KeyValue("sell", "100")), true)
        DB.insert("person", arrayListOf(KeyValue("name", "Mina High"), KeyValue("phone", "0922"), KeyValue("sell", "900")), true)
        list.reload()
        AppRobot.waitUntil { !list.isLoading() && names(list).size == 2 }

        list.searchBar.editText.setText("0922")
        AppRobot.waitUntil { names(list) == listOf("Mina High") }
        list.searchBar.editText.setText("")
        AppRobot.waitUntil { names(list).size == 2 }

        list.showSortPopup()
        AppRobot.click(dialogRoot(), list.getString(R.string.minBalance))
        AppRobot.waitUntil { !list.isLoading() && names(list) == listOf("Reza Low", "Mina High") }
        list.showSortPopup()
        AppRobot.click(dialogRoot(), list.getString(R.string.maxBalance))
        AppRobot.waitUntil { !list.isLoading() && names(list) == listOf("Mina High", "Reza Low") }
    }

    @Test
    fun aReceiptFromThePersonMovesTheirBalance() {
        val list = openPersonList("tpersons_user2")
        addPerson(list, "Sara Karimi", "09127654321")
        val card = openCard(list, "Sara Karimi")

        card.bottomView.txtRight.performClick()
        AppRobot.click(dialogRoot(), card.getString(R.string.pay_recive_pay_back))
        val pay = AppRobot.next(ActivityAddOrEditPayRecive::class.java)
        pay.edtPay.setText("50000")
        pay.onExitConfirmed()
        AppRobot.waitUntil { pay.isFinishing }

        val cursor = SupermarketApp.database.rawQuery(
            "SELECT amount FROM pay_recive WHERE payer_id = (SELECT person_id FROM person WHERE name = ?) AND remove = 0",
            arrayOf("Sara Karimi"))
        assertTrue(cursor.moveToFirst())
        assertEquals(50000.0, cursor.getDouble(0), 0.0)
        cursor.close()

        AppRobot.resume(card)
        AppRobot.waitUntil { card.bottomView.txtTitleBottom.text.contains(android.text.Html.fromHtml(PriceFormatter.formatPlain(50000.0)).toString()) }
    }

    @Test
    fun deletingOnlyThePersonFromTheCardRemovesTheirRow() {
        val list = openPersonList("tpersons_user5")
        addPerson(list, "Omid Delete", "09120000001")
        val card = openCard(list, "Omid Delete")

        card.bottomView.txtRight.performClick()
        AppRobot.click(dialogRoot(), card.getString(R.string.delete_options))
        AppRobot.click(dialogRoot(), card.getString(R.string.delete_person))
        dialogRoot().findViewById<View>(2131362894).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()

        val cursor = SupermarketApp.database.rawQuery("SELECT remove FROM person WHERE name = ?", arrayOf("Omid Delete"))
        assertTrue(cursor.moveToFirst())
        assertEquals(1, cursor.getInt(0))
        cursor.close()
        AppRobot.resume(list)
        AppRobot.waitUntil { !list.isLoading() && !names(list).contains("Omid Delete") }
    }

    @Test
    fun theFreePlanStopsAddingAtFivePersonsWithTheProPopup() {
        val list = openPersonList("tpersons_user3")
        for (i in 1..5) {
            SupermarketApp.database.execSQL("INSERT INTO person (person_id, name) VALUES (?, ?)", arrayOf<Any>(9000 + i, "Free $i"))
        }
        list.findViewById<View>(R.id.addButton).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(AppRobot.app()).nextStartedActivity)
        assertNotNull(ShadowDialog.getLatestDialog())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun theSellsListFiltersByDatePresetAndSearch() {
        val list = openPersonList("tpersons_user6")
        DB.insert("person", arrayListOf(KeyValue("person_id", "7001"), KeyValue("name", "Nima Today")), true)
        DB.insert("person", arrayListOf(KeyValue("person_id", "7002"), KeyValue("name", "Old Buyer")), true)
        DB.insert("buy_sell", arrayListOf(KeyValue("buyer_id", "7001"), KeyValue("seller_id", "-1"), KeyValue("amount", "900"),
            KeyValue("date_time", tools.AppUtils.getDateTimeLabel())), true)
        DB.insert("buy_sell", arrayListOf(KeyValue("buyer_id", "7002"), KeyValue("seller_id", "-1"), KeyValue("amount", "400"),
            KeyValue("date_time", "1399/01/01 - 10:00")), true)

        list.findViewById<View>(R.id.actionListShare).performClick()
        AppRobot.click(dialogRoot(), list.getString(2131953904))
        val sells = AppRobot.next(ActivityLists::class.java)
        AppRobot.waitUntil { sells.getShownItems().size == 2 }

        AppRobot.click(sells, sells.getString(R.string.last_week))
        AppRobot.waitUntil { sells.getShownItems().map { it.title.substringBefore(" ") } == listOf("Nima") }

        AppRobot.click(sells, sells.getString(R.string.cancel))
        AppRobot.waitUntil { sells.getShownItems().size == 2 }
        sells.findViewById<android.widget.EditText>(R.id.searchEdit).setText("Old")
        AppRobot.waitUntil { sells.getShownItems().map { it.title.substringBefore(" ") } == listOf("Old") }
    }

    @Test
    fun theCardCallsTextsAndShowsTheBalanceMessage() {
        val list = openPersonList("tpersons_user7")
        addPerson(list, "Hadi Contact", "09121112233")
        val card = openCard(list, "Hadi Contact")
        val app = shadowOf(AppRobot.app())

        card.findViewById<View>(R.id.imgCall).performClick()
        val dial = app.nextStartedActivity
        assertEquals(android.content.Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:09121112233", dial.dataString)

        card.findViewById<View>(R.id.imgSms).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        AppRobot.click(dialogRoot(), card.getString(R.string.custom_message))
        val sms = app.nextStartedActivity
        assertEquals(android.content.Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:09121112233", sms.dataString)

        card.findViewById<View>(R.id.imgSms).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        AppRobot.click(dialogRoot(), card.getString(R.string.amount_of_accounts))
        AppRobot.waitUntil { AppRobot.findByText(dialogRoot(), card.getString(R.string.send_account_balance)) != null }

        card.findViewById<View>(R.id.imgWhatsApp).performClick()
        assertEquals("https://api.whatsapp.com/send?phone=989121112233", app.nextStartedActivity.dataString)
        // WhatsApp's international form stays its own: a later call still dials the stored number.
        card.findViewById<View>(R.id.imgCall).performClick()
        assertEquals("tel:09121112233", app.nextStartedActivity.dataString)
    }
    /** A sale of 900 (one invoice line) to the person and a receipt of 400 from them, both today. */
    private fun saleAndReceipt(name: String): Long {
        val id = queryLong("SELECT person_id FROM person WHERE name = ?", name)
        val saleId = DB.generateId("buy_sell")
        DB.insert("buy_sell", arrayListOf(KeyValue("buy_sell_id", "$saleId"), KeyValue("buyer_id", "$id"), KeyValue("seller_id", "-1"),
            KeyValue("amount", "900"), KeyValue("date_time", tools.AppUtils.getDateTimeLabel())), true)
        DB.insert("in_out", arrayListOf(KeyValue("buy_sell_id", "$saleId"), KeyValue("name", "Service"), KeyValue("output", "1"),
            KeyValue("input", "0"), KeyValue("price", "900"), KeyValue("fee", "900")), true)
        DB.insert("pay_recive", arrayListOf(KeyValue("payer_id", "$id"), KeyValue("receiver_id", "-1"), KeyValue("amount", "400"),
            KeyValue("date_time", tools.AppUtils.getDateTimeLabel())), true)
        return id
    }

    /** From the card's sheet: the delete options, one of them, and its confirmation. */
    private fun deleteOption(card: ActivityViewPerson, option: Int) {
        card.bottomView.txtRight.performClick()
        AppRobot.click(dialogRoot(), card.getString(R.string.delete_options))
        AppRobot.click(dialogRoot(), card.getString(option))
        dialogRoot().findViewById<View>(2131362894).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun theChartOfThePersonShowsTheirSaleAndReceipt() {
        val list = openPersonList("tpersons_user8")
        addPerson(list, "Chart Person", "09121110000")
        saleAndReceipt("Chart Person")
        val card = openCard(list, "Chart Person")
        card.bottomView.txtRight.performClick()
        AppRobot.click(dialogRoot(), card.getString(R.string.chart_of_buy_and_pay))
        val chart = AppRobot.next(ActivityCharts::class.java)
        val values = chart.chart.lineChartData.lines.flatMap { line -> line.values.map { it.y } }
        assertTrue("$values", values.contains(900f) && values.contains(400f))
    }

    @Test
    fun clearingAPersonsRecordsKeepsThePerson() {
        val list = openPersonList("tpersons_user9")
        addPerson(list, "Clear Person", "09121110001")
        val id = saleAndReceipt("Clear Person")
        val card = openCard(list, "Clear Person")
        deleteOption(card, R.string.transactions_clearing)
        assertEquals(0L, queryLong("SELECT count(*) FROM buy_sell WHERE buyer_id = ? AND remove = 0", "$id"))
        assertEquals(0L, queryLong("SELECT count(*) FROM pay_recive WHERE payer_id = ? AND remove = 0", "$id"))
        assertEquals(0L, queryLong("SELECT remove FROM person WHERE person_id = ?", "$id"))
    }

    @Test
    fun removingAPersonRemovesAllTheirRecords() {
        val list = openPersonList("tpersons_user10")
        addPerson(list, "Gone Person", "09121110002")
        val id = saleAndReceipt("Gone Person")
        val card = openCard(list, "Gone Person")
        deleteOption(card, R.string.remove_person)
        assertTrue(card.isFinishing)
        assertEquals(1L, queryLong("SELECT remove FROM person WHERE person_id = ?", "$id"))
        assertEquals(0L, queryLong("SELECT count(*) FROM buy_sell WHERE buyer_id = ? AND remove = 0", "$id"))
        assertEquals(0L, queryLong("SELECT count(*) FROM pay_recive WHERE payer_id = ? AND remove = 0", "$id"))
    }

    @Test
    fun personsAreImportedFromAnXlsFileWithTheirOpeningDebt() {
        val dashboard = AppRobot.signUpToDashboard("tpersons_user11")
        dashboard.onClick(dashboard.findViewById(R.id.actionSetting))
        val setting = AppRobot.next(ActivitySetting::class.java)
        setting.findViewById<View>(R.id.btnImportPeople).performClick()
        val importer = AppRobot.next(ActivityImportPersonFromExel::class.java)

        val file = java.io.File(AppRobot.app().cacheDir, "persons.xls")
        org.apache.poi.hssf.usermodel.HSSFWorkbook().use { book ->
            val row = book.createSheet().createRow(0)
            row.createCell(0).setCellValue("Imported Ali")
            row.createCell(1).setCellValue(5000.0)
            row.createCell(2).setCellValue("09125550000")
            file.outputStream().use { book.write(it) }
        }
        shadowOf(AppRobot.app()).grantPermissions(*tools.AppUtils.getStoragePermissions())
        importer.bottomView.cardView.performClick()
        val picker = shadowOf(importer).nextStartedActivityForResult
        shadowOf(importer).receiveResult(picker.intent, Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(file)))
        AppRobot.waitUntil { importer.arrayList.size == 1 }

        importer.bottomView.cardView.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().dismiss()
        importer.bottomView.cardView.performClick()
        AppRobot.waitUntil { importer.arrayList.isEmpty() }

        val id = queryLong("SELECT person_id FROM person WHERE name = ? AND phone = ? AND remove = 0", "Imported Ali", "09125550000")
        assertEquals(5000L, queryLong("SELECT amount FROM pay_recive WHERE receiver_id = ? AND remove = 0", "$id"))
    }

    /**
     * The person form offers adding a group beside its group boxes, and a long press on a box renaming it
     * (an empty name refused); back in the form the group is offered under its name and kept.
     */
    @Test
    fun aPersonGroupIsAddedFromThePersonForm() {
        val list = openPersonList("tpersons_group")
        list.findViewById<View>(R.id.addButton).performClick()
        val form = AppRobot.next(ActivityAddOrEditPerson::class.java)
        AppRobot.click(form, form.getString(R.string.add_new))
        val add = AppRobot.next(ActivityAddOrEditPersonGroup::class.java)
        add.onExitConfirmed()
        assertTrue(!add.isFinishing)
        add.edtName.setText("Wholesalers")
        add.onExitConfirmed()
        assertTrue(add.isFinishing)

        AppRobot.resume(form)
        AppRobot.findByText(form.window.decorView, "Wholesalers").performLongClick()
        AppRobot.click(dialogRoot(), form.getString(R.string.rename))
        val rename = AppRobot.next(ActivityAddOrEditPersonGroup::class.java)
        assertEquals("Wholesalers", rename.edtName.string)
        rename.edtName.setText(" ")
        rename.onExitConfirmed()
        assertTrue(!rename.isFinishing)
        rename.edtName.setText("Retailers")
        rename.onExitConfirmed()
        assertTrue(rename.isFinishing)

        AppRobot.resume(form)
        form.edtName.setText("Grouped")
        AppRobot.click(form, "Retailers")
        form.onExitConfirmed()
        assertEquals(PersonGroupTable.getMaxId(), queryLong("SELECT person_group FROM person WHERE name = ?", "Grouped"))
    }
}
