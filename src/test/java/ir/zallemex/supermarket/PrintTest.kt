package ir.zallemex.supermarket

import android.content.Intent
import android.view.View
import android.widget.TextView
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.invoice.ActivityInvoiceList
import ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker
import ir.zallemex.supermarket.invoice.utils.InvoiceSettings
import ir.zallemex.supermarket.invoice.utils.InvoiceTheme
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Pre-invoices, the A4 and mini invoices, the invoice settings and the thermal printer (issue 12). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class PrintTest {
    @Before
    fun server() {
        AppRobot.server()
    }

    @After
    fun reset() = AppRobot.reset()

    private fun dialogRoot() = ShadowDialog.getLatestDialog().window!!.decorView

    private fun dialogShows(text: String): Boolean {
        return ShadowDialog.getShownDialogs().any { it.isShowing && AppRobot.findByText(it.window!!.decorView, text) != null }
    }

    private fun clickInDialog(text: String) = AppRobot.click(dialogRoot(), text)

    private fun row(sql: String, vararg args: String): Map<String, String?> {
        SupermarketApp.database.rawQuery(sql, arrayOf(*args)).use {
            if (!it.moveToFirst()) return emptyMap()
            return it.columnNames.associateWith { name -> it.getString(it.getColumnIndexOrThrow(name)) }
        }
    }

    /** From the dashboard to the card of a person (written straight into the person table). */
    private fun openPersonCard(userName: String, personId: Long, name: String): ActivityViewPerson {
        val dashboard = AppRobot.signUpToDashboard(userName)
        SupermarketApp.database.execSQL("INSERT INTO person (person_id, name, phone, remove) VALUES (?, ?, ?, 0)",
            arrayOf<Any>(personId, name, "0912000$personId"))
        dashboard.lytPersons.performClick()
        val list = AppRobot.next(ActivityListPerson::class.java)
        AppRobot.waitUntil { AppRobot.findByText(list.recyclerView, name) != null }
        AppRobot.click(list.recyclerView, name)
        return AppRobot.next(ActivityViewPerson::class.java)
    }

    /** The card's sheet, its invoice row, then one of the popup's two buttons ("new invoice" or "old invoices"). */
    private fun openInvoiceChoice(card: ActivityViewPerson, button: Int) {
        card.bottomView.txtRight.performClick()
        clickInDialog(card.getString(R.string.invoice))
        clickInDialog(card.getString(button))
    }

    /** A free-text row as the list's bottom inputs add it. */
    private fun addRow(maker: ActivityPreInvoiceMaker, name: String, count: Double, price: Double) {
        maker.listMaker.addYehoiRow(name, count, price)
        maker.updateTotal()
    }

    /** Saves through the back arrow and waits for the after-save choice. */
    private fun save(maker: ActivityPreInvoiceMaker) {
        maker.findViewById<View>(R.id.lytBack).performClick()
        AppRobot.waitUntil { dialogShows(maker.getString(R.string.select_after_save)) }
    }

    private fun newPreInvoice(card: ActivityViewPerson): ActivityPreInvoiceMaker {
        openInvoiceChoice(card, R.string.new_invoice)
        val maker = AppRobot.next(ActivityPreInvoiceMaker::class.java)
        addRow(maker, "Rice", 2.0, 5000.0)
        save(maker)
        return maker
    }

    @Test
    fun preInvoiceIsCreatedEditedConvertedToASaleAndDeleted() {
        val card = openPersonCard("tprint_user1", 911, "Ali")
        newPreInvoice(card)
        val saved = row("SELECT * FROM pre_invoice WHERE remove = 0")
        assertEquals("911", saved["person_id"])
        assertEquals(10000.0, saved["sum"]!!.toDouble(), 0.0)
        assertTrue(saved["content"]!!.contains("Rice"))
        val id = saved["pre_invoice_id"]!!

        AppRobot.resume(card)
        openInvoiceChoice(card, R.string.old_invoices)
        val list = AppRobot.next(ActivityInvoiceList::class.java)
        AppRobot.waitUntil { list.findViewById<View>(R.id.rowLayout) != null }
        list.findViewById<View>(R.id.rowLayout).performClick()
        val edit = AppRobot.next(ActivityPreInvoiceMaker::class.java)
        assertEquals(listOf("Rice"), edit.listMaker.structs.map { it.name })
        addRow(edit, "Tea", 1.0, 3000.0)
        save(edit)
        assertEquals(13000.0, row("SELECT sum FROM pre_invoice WHERE pre_invoice_id = ?", id)["sum"]!!.toDouble(), 0.0)
        assertEquals("1", row("SELECT count(*) AS n FROM pre_invoice")["n"])

        // Its sheet turns it into a sale with the same rows.
        ShadowDialog.getLatestDialog().dismiss()
        edit.bottomView.txtRight.performClick()
        clickInDialog(edit.getString(R.string.add_to_factor))
        val sale = AppRobot.next(ActivityAddOrEditBuySell::class.java)
        AppRobot.waitUntil { sale.listMaker.structs.size == 2 }
        assertEquals(listOf("Rice", "Tea"), sale.listMaker.structs.map { it.name })

        edit.bottomView.txtRight.performClick()
        clickInDialog(edit.getString(R.string.delete_invoice))
        clickInDialog(edit.getString(R.string.delete))
        assertTrue(edit.isFinishing)
        assertEquals("1", row("SELECT remove FROM pre_invoice WHERE pre_invoice_id = ?", id)["remove"])
    }

    /** The form fields inside root, in the order the screen adds them. */
    private fun fields(root: View): List<tools.custom_views.MyEditText> {
        val found = ArrayList<tools.custom_views.MyEditText>()
        fun walk(view: View) {
            if (view is tools.custom_views.MyEditText) found.add(view)
            else if (view is android.view.ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return found
    }

    @Test
    fun invoiceSettingsKeepSellerDataTitleCheckboxesPaperSizeAndDrawnSignature() {
        val dashboard = AppRobot.signUpToDashboard("tprint_user4")
        dashboard.findViewById<View>(R.id.actionSetting).performClick()
        val settingsScreen = AppRobot.next(ir.zallemex.supermarket.ActivitySetting::class.java)
        settingsScreen.findViewById<View>(R.id.btnInvoiceSetting).performClick()
        val settings = AppRobot.next(ir.zallemex.supermarket.invoice.utils.ActivityInvoiceSettings::class.java)
        val table = tools.SettingTable

        // Seller data through its editor.
        AppRobot.click(settings, settings.getString(R.string.seller_name))
        val seller = fields(dialogRoot())
        seller[0].setText("Corner Shop")
        seller[1].setText("02155550000")
        clickInDialog(settings.getString(R.string.settings))
        assertEquals("Corner Shop", table.getLargeString("seller_name", ""))
        assertEquals("02155550000", table.getLargeString("seller_phone", ""))
        AppRobot.findByText(settings.lytAll, "Corner Shop")!!

        // The sale invoice's title.
        AppRobot.click(settings, settings.getString(R.string.invoice_number))
        fields(dialogRoot())[0].setText("Sale bill")
        clickInDialog(settings.getString(R.string.settings))
        assertEquals("Sale bill", table.getLargeString("invoice_title", ""))

        settings.chkProductCode.isChecked = true
        settings.chkPreviosDebt.isChecked = true
        assertTrue(table.getBooleanOrDefault("show_product_code", false))
        assertTrue(table.getBooleanOrDefault("show_previos_debt", false))
        settings.radioBtnHorizontal.isChecked = true
        assertEquals(2, InvoiceSettings.getPaperSize())

        // The signature drawn on the pad.
        settings.imgSign.getChildAt(0).performClick()
        val sign = AppRobot.next(tools.signaturepad.ActivitySign::class.java)
        val time = android.os.SystemClock.uptimeMillis()
        for ((i, action) in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE,
                android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP).withIndex()) {
            sign.signPad.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + i * 20, action, 10f + i * 30, 20f + i * 10, 0))
        }
        sign.cardSave.performClick()
        AppRobot.waitUntil { sign.isFinishing }
        AppRobot.resume(settings)
        assertTrue(table.getLargeString("sign", "").length > 1)
        assertEquals(View.VISIBLE, settings.txtDeleteSign.visibility)
    }
}
