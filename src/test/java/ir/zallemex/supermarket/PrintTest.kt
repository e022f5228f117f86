/*
 * Drives the app under Robolectric through pre-invoices, sale invoices, their A4 and mini
 * previews, the invoice settings and Bluetooth receipt printing, checking results both on screen
 * and in the app's database tables. Each test signs up its own user, and most insert a person row
 * directly and start from that person's card. The helpers chain together: openPersonCard leads to
 * openInvoiceChoice, newPreInvoice adds one row and saves it, and pickPrinter pairs a shadow
 * Bluetooth device so the scan screen's result can be replayed into the mini receipt. The
 * RfcommPrinter shadow lets one test read the exact bytes the receipt sends to the printer.
 */
package ir.zallemex.supermarket

import android.content.Intent
import android.view.View
import android.widget.TextView
import ir.zallemex.supermarket.AppRobot.dialogRoot
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.invoice.ActivityInvoiceList
import ir.zallemex.supermarket.invoice.ActivityInvoiceMini
import ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker
import ir.zallemex.supermarket.invoice.utils.InvoiceSettings
import ir.zallemex.supermarket.invoice.utils.InvoiceTheme
import ir.zallemex.supermarket.invoice.utils.ThermalPrintEncoder
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import tools.thermal_printer.ui.ActivityScanPrinter
import java.io.File

/** Pre-invoices, the A4 and mini invoices, the invoice settings and the thermal printer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class PrintTest {
    /**
     * Calls AppRobot.server() before each test, ahead of the sign-up that every test performs.
     */
    @Before
    fun server() {
        AppRobot.server()
    }

    /**
     * JUnit runs this after each test, whether the test passed or failed.
     */
    @After
    fun reset() = AppRobot.reset()

    /**
     * True when any dialog that is still showing holds a view that AppRobot.findByText finds for
     * this text. The isShowing check skips dismissed dialogs, so an old dialog with the same label
     * cannot satisfy it.
     */
    private fun dialogShows(text: String): Boolean {
        return ShadowDialog.getShownDialogs().any { it.isShowing && AppRobot.findByText(it.window!!.decorView, text) != null }
    }

    /**
     * Does not wait for the dialog to appear, so the click that opens the dialog must have shown
     * it already.
     */
    private fun clickInDialog(text: String) = AppRobot.click(dialogRoot(), text)

    private fun row(sql: String, vararg args: String): Map<String, String?> {
        // use closes the cursor even when the early return is taken.
        SupermarketApp.database.rawQuery(sql, arrayOf(*args)).use {
            if (!it.moveToFirst()) return emptyMap()
            return it.columnNames.associateWith { name -> it.getString(it.getColumnIndexOrThrow(name)) }
        }
    }

    /** From the dashboard to the card of a person (written straight into the person table). */
    private fun openPersonCard(userName: String, personId: Long, name: String): ActivityViewPerson {
        val dashboard = AppRobot.signUpToDashboard(userName)
        // The person is added after sign-up with remove = 0 so the list shows it. The phone is
        // built from the id: 911 gives 0912000911.
        SupermarketApp.database.execSQL("INSERT INTO person (person_id, name, phone, remove) VALUES (?, ?, ?, 0)",
            arrayOf<Any>(personId, name, "0912000$personId"))
        dashboard.lytPersons.performClick()
        val list = AppRobot.next(ActivityListPerson::class.java)
        // The list fills asynchronously, so the test waits for the name before clicking it.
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
        // updateTotal runs after the row is added so that the sum the maker saves includes the
        // row. For 2 × 5000, that sum is the 10000 checked later.
        maker.listMaker.addYehoiRow(name, count, price)
        maker.updateTotal()
    }

    /** Saves through the back arrow and waits for the after-save choice. */
    private fun save(maker: ActivityPreInvoiceMaker) {
        // The current latest dialog is captured first, so the wait below passes only for a dialog
        // opened by this save and not for one left over from an earlier save.
        val before = ShadowDialog.getLatestDialog()
        maker.findViewById<View>(R.id.lytBack).performClick()
        // Two things must hold: a new latest dialog exists, and AppRobot.dialogShows finds the
        // after-save prompt.
        AppRobot.waitUntil { ShadowDialog.getLatestDialog() !== before && AppRobot.dialogShows(maker.getString(R.string.select_after_save)) }
    }

    /**
     * Leaves the after-save dialog open. The single Rice row gives a sum of 2 × 5000 = 10000.
     */
    private fun newPreInvoice(card: ActivityViewPerson): ActivityPreInvoiceMaker {
        openInvoiceChoice(card, R.string.new_invoice)
        val maker = AppRobot.next(ActivityPreInvoiceMaker::class.java)
        addRow(maker, "Rice", 2.0, 5000.0)
        save(maker)
        return maker
    }

    @Test
    fun preInvoiceIsCreatedEditedConvertedToASaleAndDeleted() {
        // Person id 911 is the value the saved pre_invoice.person_id must equal.
        val card = openPersonCard("tprint_user1", 911, "Ali")
        // Once saved, the new pre-invoice offers its options sheet.
        assertEquals(View.VISIBLE, newPreInvoice(card).bottomView.txtRight.visibility)
        // This test saves only one pre-invoice, so the first non-removed row is that pre-invoice.
        val saved = row("SELECT * FROM pre_invoice WHERE remove = 0")
        assertEquals("911", saved["person_id"])
        assertEquals(10000.0, saved["sum"]!!.toDouble(), 0.0)
        assertTrue(saved["content"]!!.contains("Rice"))
        val id = saved["pre_invoice_id"]!!

        // Returns to the card so its sheet can reach the list of old invoices.
        AppRobot.resume(card)
        openInvoiceChoice(card, R.string.old_invoices)
        val list = AppRobot.next(ActivityInvoiceList::class.java)
        // Rows load asynchronously. The first rowLayout belongs to the only pre-invoice.
        AppRobot.waitUntil { list.findViewById<View>(R.id.rowLayout) != null }
        list.findViewById<View>(R.id.rowLayout).performClick()
        val edit = AppRobot.next(ActivityPreInvoiceMaker::class.java)
        // The editor reloads the saved content, so only Rice is present before Tea is added.
        assertEquals(listOf("Rice"), edit.listMaker.structs.map { it.name })
        addRow(edit, "Tea", 1.0, 3000.0)
        save(edit)
        // The edit updates the same id: 10000 + 1 × 3000 = 13000. count(*) counts removed rows as
        // well, so a result of 1 shows that no second pre-invoice was inserted.
        assertEquals(13000.0, row("SELECT sum FROM pre_invoice WHERE pre_invoice_id = ?", id)["sum"]!!.toDouble(), 0.0)
        assertEquals("1", row("SELECT count(*) AS n FROM pre_invoice")["n"])

        // Its sheet turns it into a sale with the same rows.
        ShadowDialog.getLatestDialog().dismiss()
        edit.bottomView.txtRight.performClick()
        clickInDialog(edit.getString(R.string.add_to_factor))
        val sale = AppRobot.next(ActivityAddOrEditBuySell::class.java)
        // The sale screen fills its rows after it starts, so the test waits until both are
        // present.
        AppRobot.waitUntil { sale.listMaker.structs.size == 2 }
        assertEquals(listOf("Rice", "Tea"), sale.listMaker.structs.map { it.name })

        edit.bottomView.txtRight.performClick()
        clickInDialog(edit.getString(R.string.delete_invoice))
        clickInDialog(edit.getString(R.string.delete))
        assertTrue(edit.isFinishing)
        // Deleting keeps the row and sets remove to 1.
        assertEquals("1", row("SELECT remove FROM pre_invoice WHERE pre_invoice_id = ?", id)["remove"])
    }

    @Test
    fun personsPreInvoicesAreListedNewestFirstAndAWalkInBuyerNeedsAName() {
        // Person 912 gets two pre-invoices: 10000 from newPreInvoice, then 3 × 7000 = 21000 from
        // the second.
        val card = openPersonCard("tprint_user2", 912, "Reza")
        newPreInvoice(card)
        AppRobot.resume(card)
        openInvoiceChoice(card, R.string.new_invoice)
        val second = AppRobot.next(ActivityPreInvoiceMaker::class.java)
        addRow(second, "Oil", 3.0, 7000.0)
        save(second)

        AppRobot.resume(card)
        openInvoiceChoice(card, R.string.old_invoices)
        val list = AppRobot.next(ActivityInvoiceList::class.java)
        // The order asserted next is newest first, so 21000 comes before 10000.
        AppRobot.waitUntil { list.invoices.size == 2 }
        assertEquals(listOf(21000.0, 10000.0), list.invoices.map { it.sum })
        AppRobot.waitUntil {
            // Each check advances the main looper by 50 ms, so delayed UI work can run before the
            // amount text is read.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            // findViewById returns the first txtAmount it meets, which must show 21000 formatted
            // by PriceFormatter.
            list.findViewById<TextView>(R.id.txtAmount)?.text?.contains(tools.PriceFormatter.format(21000.0)) == true
        }

        // Without a person, a walk-in buyer must be named.
        val walkIn = org.robolectric.Robolectric.buildActivity(ActivityPreInvoiceMaker::class.java).setup().get()
        walkIn.chkRahgozar.isChecked = true
        walkIn.findViewById<View>(R.id.lytBack).performClick()
        assertTrue(dialogShows(walkIn.getString(R.string.enter_name)))
    }

    @Test
    fun preInvoiceA4ChangesPaperThemeAndTextSizeAndExportsJpegPages() {
        val card = openPersonCard("tprint_user3", 913, "Sara")
        newPreInvoice(card)
        // The after-save choice: its first button opens the A4 preview.
        clickInDialog(card.getString(R.string.edit_invoice))
        val a4 = AppRobot.next(ActivityInvoiceA4::class.java)
        AppRobot.findByText(a4.lytRoot, "Rice")!!
        // At the default paper size the page's first child is 800 wide. Choosing menu item 1 below
        // switches to paper size 2 and widens it to 1131.
        assertEquals(800, a4.lytRoot.getChildAt(0).layoutParams.width)

        // Opens the more menu, clicks the item at this index, then idles so its effect applies. In
        // this test, index 1 changes the paper, index 3 opens the theme list, and index 5 opens
        // the text-size dialog.
        fun option(index: Int) {
            a4.findViewById<View>(R.id.btnMore).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            shadowOf(dialog).clickOnItem(index)
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        option(1)
        assertEquals(2, InvoiceSettings.getPaperSize())
        assertEquals(1131, a4.lytRoot.getChildAt(0).layoutParams.width)

        option(3)
        // The theme list is a second dialog, and picking its item 1 must store
        // getThemeOptions()[1] as the last theme.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(InvoiceTheme.getThemeOptions()[1].id, InvoiceTheme.getLastTheme())

        option(5)
        val sizeDialog = ShadowAlertDialog.getLatestAlertDialog()
        // Depth-first search that returns the first MyEditText under the view, or null.
        fun firstField(view: View): tools.custom_views.MyEditText? = view as? tools.custom_views.MyEditText
            ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { firstField(g.getChildAt(it)) } }
        val field = firstField(sizeDialog.window!!.decorView)!!
        // A size of 40 is rejected, because the dialog stays open after the positive button. A
        // size of 20 is accepted.
        field.setText("40")
        sizeDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(sizeDialog.isShowing)
        field.setText("20")
        sizeDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // The size is stored per paper size, here read back for size 2, and is applied at once to
        // the page's text views.
        assertEquals(20f, InvoiceSettings.getInvoiceTextSize(2), 0f)
        assertEquals(20f, (AppRobot.findByText(a4.lytRoot, "Rice") as TextView).textSize, 0f)

        a4.findViewById<View>(R.id.btnSave).performClick()
        var viewer: Intent? = null
        // nextStartedActivity removes the intent from the queue when it returns it, so the intent
        // is kept in viewer the moment it appears.
        AppRobot.waitUntil { (shadowOf(AppRobot.app()).nextStartedActivity?.also { viewer = it }) != null }
        assertEquals(Intent.ACTION_VIEW, viewer!!.action)
        val pictures = a4.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)!!
        // Page files start with Invoice_ and end with the page number, so _1.jpg is the first
        // page.
        assertTrue(pictures.list()!!.any { it.startsWith("Invoice_") && it.endsWith("_1.jpg") })
    }

    /** The form fields inside root, in the order the screen adds them. */
    private fun fields(root: View): List<tools.custom_views.MyEditText> {
        val found = ArrayList<tools.custom_views.MyEditText>()
        // Depth-first in child order, so the fields come back in the order they sit on screen.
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
        // The settings screen stores each value in tools.SettingTable, and the asserts read it
        // back by key.
        val table = tools.SettingTable

        // Seller data through its editor.
        AppRobot.click(settings, settings.getString(R.string.seller_name))
        // The seller editor's first two fields are taken as the name and the phone.
        val seller = fields(dialogRoot())
        seller[0].setText("Corner Shop")
        seller[1].setText("02155550000")
        // The dialog's confirm button carries the settings label.
        clickInDialog(settings.getString(R.string.settings))
        assertEquals("Corner Shop", table.getLargeString("seller_name", ""))
        assertEquals("02155550000", table.getLargeString("seller_phone", ""))
        // The stored seller name is also shown on the settings screen itself.
        AppRobot.findByText(settings.lytAll, "Corner Shop")!!

        // The sale invoice's title.
        AppRobot.click(settings, settings.getString(R.string.invoice_number))
        fields(dialogRoot())[0].setText("Sale bill")
        clickInDialog(settings.getString(R.string.settings))
        assertEquals("Sale bill", table.getLargeString("invoice_title", ""))

        // Checking a box stores it at once; no save button is pressed before the reads below.
        settings.chkProductCode.isChecked = true
        settings.chkPreviosDebt.isChecked = true
        assertTrue(table.getBooleanOrDefault("show_product_code", false))
        assertTrue(table.getBooleanOrDefault("show_previos_debt", false))
        // The horizontal radio button stores paper size 2, the same value that menu item 1 gives
        // in the A4 preview.
        settings.radioBtnHorizontal.isChecked = true
        assertEquals(2, InvoiceSettings.getPaperSize())

        // The signature drawn on the pad.
        settings.imgSign.getChildAt(0).performClick()
        val sign = AppRobot.next(tools.signaturepad.ActivitySign::class.java)
        // The pen colour picked is the light orange the picker starts at, so its label turns dark.
        sign.cardViewColor.performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles so the picker's choice reaches the colour label before the label's text colour is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(sign.getColor(R.color.color_color_black), sign.txtColor.currentTextColor)
        // Four events share one down time and are spaced 20 ms apart, each 30 px right and 10 px
        // down from the last: (10,20), (40,30), (70,40), then (100,50). Together they form one
        // stroke.
        val time = android.os.SystemClock.uptimeMillis()
        for ((i, action) in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE,
                android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP).withIndex()) {
            sign.signPad.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + i * 20, action, 10f + i * 30, 20f + i * 10, 0))
        }
        sign.cardSave.performClick()
        AppRobot.waitUntil { sign.isFinishing }
        // Resuming the settings screen lets it reread the stored signature, after which its delete
        // link becomes visible.
        AppRobot.resume(settings)
        // The stored signature must be longer than one character.
        assertTrue(table.getLargeString("sign", "").length > 1)
        assertEquals(View.VISIBLE, settings.txtDeleteSign.visibility)
    }

    @Test
    fun saleMadeFromAPreInvoiceOpensItsA4AndTheMiniReceiptIsSavedAndShared() {
        val card = openPersonCard("tprint_user5", 915, "Nima")
        newPreInvoice(card)
        // Dismisses the after-save dialog left by newPreInvoice before the test returns to the
        // card.
        ShadowDialog.getLatestDialog().dismiss()
        AppRobot.resume(card)
        openInvoiceChoice(card, R.string.old_invoices)
        val list = AppRobot.next(ActivityInvoiceList::class.java)
        AppRobot.waitUntil { list.findViewById<View>(R.id.rowLayout) != null }
        // The row's delete view opens a menu whose add_to_factor entry starts a sale from this
        // pre-invoice.
        list.findViewById<View>(R.id.delete).performClick()
        clickInDialog(list.getString(R.string.add_to_factor))
        val sale = AppRobot.next(ActivityAddOrEditBuySell::class.java)
        AppRobot.waitUntil { sale.listMaker.structs.size == 1 }
        // With go-to-invoice checked, saving opens the A4 invoice of the new sale.
        sale.chkGoToInvoice.isChecked = true
        AppRobot.click(sale, sale.getString(R.string.btn_save))
        val a4 = AppRobot.next(ActivityInvoiceA4::class.java)
        val stored = row("SELECT * FROM buy_sell WHERE remove = 0")
        // The only live sale carries buyer 915 and the 10000 from the Rice row.
        assertEquals("915", stored["buyer_id"])
        assertEquals(10000.0, stored["amount"]!!.toDouble(), 0.0)
        AppRobot.findByText(a4.lytRoot, "Rice")!!
        AppRobot.findByText(a4.lytRoot, a4.getString(R.string.name) + " : Nima")!!

        // The small paper size is the mini receipt.
        a4.findViewById<View>(R.id.btnMore).performClick()
        // Menu item 2 on the A4 preview opens the mini receipt screen and stores paper size 8.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        val mini = AppRobot.next(ActivityInvoiceMini::class.java)
        assertEquals(8, InvoiceSettings.getPaperSize())
        AppRobot.findByText(mini.tableView, "Rice")!!
        assertEquals(mini.getString(R.string.customer) + " : Nima", mini.txtBuyerName.text.toString())

        mini.findViewById<View>(R.id.btnMore).performClick()
        AppRobot.click(dialogRoot(), mini.getString(R.string.bold))
        // The bold option is stored in SettingTable under its own key.
        assertTrue(tools.SettingTable.getBoolean("mini_invice_bold"))
        ShadowDialog.getLatestDialog().dismiss()

        mini.findViewById<View>(R.id.btnSave).performClick()
        // Saving needs the looper advanced by 600 ms. The assertion message lists the saved files
        // and the latest toast to help diagnose a failure.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        val pictures = mini.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)!!
        assertTrue("saved: ${pictures.list()?.toList()}, toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}",
            pictures.list()!!.any { it.startsWith("Invoice_") && it.endsWith(".jpg") })

        mini.findViewById<View>(R.id.btnShare).performClick()
        // Sharing starts a chooser that wraps an image/jpg intent, and the image is written to the
        // external cache directory.
        val chooser = shadowOf(AppRobot.app()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpg", shared.type)
        assertTrue(File(mini.externalCacheDir, "mini_invoice.jpg").length() > 0)

        // Printing: the paired printer is picked on the scan screen.
        val (scanRequest, scan) = pickPrinter(mini)
        // With Bluetooth turned off meanwhile, the receipt can't reach the printer and the app says so.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        // Replays the scan screen's result into the receipt, as the system would when the scan
        // screen returns.
        shadowOf(mini).receiveResult(scanRequest, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        // The printer is reached off the main thread, so the error shows once that work ends.
        AppRobot.waitUntil { dialogShows(mini.getString(R.string.unable_print_error)) }
    }

    /** The receipt's print button, then the paired printer picked on the scan screen it opens; gives the request and the screen. */
    private fun pickPrinter(mini: ActivityInvoiceMini): Pair<Intent, ActivityScanPrinter> {
        // Turns Bluetooth on, grants the scan permissions, and adds one bonded device at PRINTER,
        // so the scan screen has exactly one printer to list.
        val adapter = shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter())
        adapter.setEnabled(true)
        val printer = org.robolectric.shadows.ShadowBluetoothDevice.newInstance(PRINTER)
        shadowOf(AppRobot.app()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT,
            android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(printer).setName("Receipt printer")
        shadowOf(printer).setBondState(android.bluetooth.BluetoothDevice.BOND_BONDED)
        adapter.setBondedDevices(setOf(printer))
        mini.findViewById<View>(R.id.btnPrint).performClick()
        // The intent that the print button started is used to build a real scan activity, so that
        // activity's result can be handed back to the receipt later.
        val scanRequest = shadowOf(AppRobot.app()).nextStartedActivity
        val scan = org.robolectric.Robolectric.buildActivity(ActivityScanPrinter::class.java, scanRequest).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        // The system announces the discovery the scan started.
        scan.sendBroadcast(Intent(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        AppRobot.waitUntil { scan.printers.count == 1 }
        // The row is built straight from the adapter, so the test does not depend on the
        // ListView's own layout.
        val printerRow = scan.printers.adapter.getView(0, null, scan.printers)
        assertEquals("Receipt printer", printerRow.findViewById<TextView>(R.id.printerName).text.toString())
        // Picking the row finishes the scan screen and stores the device as the paired printer,
        // which the next asserts read.
        scan.printers.performItemClick(printerRow, 0, 0)
        assertTrue(scan.isFinishing)
        assertEquals(PRINTER, prefs.PrinterPrefs.getPairedPrinter()!!.address)
        return Pair(scanRequest, scan)
    }

    /**
     * Robolectric shadows the RFCOMM socket of createRfcommSocketToServiceRecord (one socket whose output ends in a
     * pipe the test reads); the receipt asks for the insecure one, which this hands the same socket.
     */
    @Implements(android.bluetooth.BluetoothDevice::class)
    class RfcommPrinter : org.robolectric.shadows.ShadowBluetoothDevice() {
        @Implementation
        protected fun createInsecureRfcommSocketToServiceRecord(uuid: java.util.UUID): android.bluetooth.BluetoothSocket =
            createRfcommSocketToServiceRecord(uuid)
    }

    /** A sale of the person's, made from their card with "go to invoice" checked; its A4 invoice is returned. */
    private fun saleInvoice(card: ActivityViewPerson): ActivityInvoiceA4 {
        // Fills the bottom inputs with Rice, 2 and 5000, adds the row, checks go-to-invoice, and
        // saves.
        card.bottomView.txtRight.performClick()
        clickInDialog(card.getString(R.string.bs_buy_back))
        val sale = AppRobot.next(ActivityAddOrEditBuySell::class.java)
        sale.listMaker.edtName.setText("Rice")
        sale.listMaker.edtCount.setText("2")
        sale.listMaker.edtPrice.setText("5000")
        sale.findViewById<View>(R.id.list_input_add_button).performClick()
        sale.chkGoToInvoice.isChecked = true
        sale.btnSave.performClick()
        return AppRobot.next(ActivityInvoiceA4::class.java)
    }

    @Test
    @Config(shadows = [RfcommPrinter::class])
    fun miniReceiptIsPrintedToThePairedPrinter() {
        val a4 = saleInvoice(openPersonCard("tprint_user6", 916, "Omid"))
        a4.findViewById<View>(R.id.btnMore).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        val mini = AppRobot.next(ActivityInvoiceMini::class.java)
        val (scanRequest, scan) = pickPrinter(mini)

        // Looks up the same device and UUID, so under RfcommPrinter the test holds the socket that
        // the receipt writes to.
        val socket = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER)
            .createRfcommSocketToServiceRecord(java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        val received = java.io.ByteArrayOutputStream()
        // A daemon thread drains the socket's output pipe into received. join returns when the
        // pipe ends or after 10 s.
        val printerSide = Thread { shadowOf(socket).outputStreamSink.copyTo(received) }
        printerSide.isDaemon = true
        printerSide.start()
        shadowOf(mini).receiveResult(scanRequest, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        printerSide.join(10_000)
        val encoder = ThermalPrintEncoder()
        // The expected bytes come from the same view passed through the same encoder steps:
        // bitmap, then pixel matrix, then print bytes.
        val expected = encoder.toPrintBytes(encoder.toPixelMatrix(mini.renderViewToBitmap(mini.lytAll)))
        // Rules out a match between two trivially short arrays.
        assertTrue(expected.size > 1000)
        assertArrayEquals(expected, received.toByteArray())
        // The receipt must close the socket once it has written.
        assertFalse("the socket is closed after printing", socket.isConnected)
        assertTrue(!dialogShows(mini.getString(R.string.unable_print_error)))
    }

    @Test
    fun aSaleInvoicePageThatCannotBeWrittenOpensNoViewer() {
        val a4 = saleInvoice(openPersonCard("tprint_user7", 917, "Hadi"))
        // The pictures folder is taken by a plain file, so the page's JPEG can't be written there.
        val pictures = File(a4.getExternalFilesDir(null), android.os.Environment.DIRECTORY_PICTURES)
        pictures.deleteRecursively()
        pictures.writeText("")
        a4.findViewById<View>(R.id.btnSave).performClick()
        // Gives the save's delayed start time to run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600))
        // The page is saved on a worker thread, which then hands the next step to the main thread.
        AppRobot.waitUntil { Thread.getAllStackTraces().keys.none { t -> t.stackTrace.any { it.className == "tools.BackgroundTask2" } } }
        // With the worker gone, idling runs the step it posted to the main thread.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The failed page leaves a single null entry in selectedImageUris, and no viewer is
        // started.
        assertEquals(listOf(null), a4.selectedImageUris)
        assertEquals(null, shadowOf(AppRobot.app()).nextStartedActivity)
    }

    companion object {
        /**
         * One address, shared by the shadow device built in pickPrinter, the stored paired
         * printer, and the socket looked up in the print test.
         */
        const val PRINTER = "00:11:22:33:44:55"
    }
}
