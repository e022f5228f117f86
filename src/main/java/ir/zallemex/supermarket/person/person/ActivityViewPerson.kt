/*
 * Shows one person's account, taken from the "person_id" intent extra, with a collapsing toolbar,
 * a report table, a details table and call, WhatsApp and SMS buttons. Each load() zeroes the
 * counts, starts a background totals update that calls load() again when it reports changes, reads
 * the person and its cheques, then calls loadCounts() to fill the counts, notes and record ids
 * that the report rows show and open. The balance is a signed sum of the person's stored totals
 * and the cheque amounts, and it picks the label and colour of both the last report row and the
 * bottom bar. The companion object holds the person menu sheet and the delete, clear and remove
 * confirmations, which other screens call with an Activity and, for the list screen, an item
 * position.
 */
package ir.zallemex.supermarket.person.person

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import de.hdodenhof.circleimageview.CircleImageView
import v0.SheetDialog
import ir.zallemex.supermarket.ActivityCharts
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.back_from_buy_sale.ActivityAddOrEditProductBack
import ir.zallemex.supermarket.cheque.ActivityAddOrEditCheque
import ir.zallemex.supermarket.invoice.ActivityInvoiceList
import ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import tools.AnimationHelper
import tools.AppUtils
import tools.BackgroundTask2
import tools.Benefit
import tools.Constants
import tools.DB.Records
import tools.DialogUtils
import tools.Extensions
import tools.ImageLoader
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.CollapsibleLayout
import tools.custom_views.MyImageView
import tools.custom_views.TitleDescRow
import tools.custom_views.ViewFactory
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive
import tools.sms_panel.SmsPanel
import kotlin.math.abs

/**
 * The suppression covers the deprecated single-argument Html.fromHtml calls used for the benefit
 * row and the bottom bar.
 */
@Suppress("DEPRECATION")
class ActivityViewPerson : ActivityRoot() {
    /**
     * Counts shown in small text beside each report amount. load() zeroes all eight; loadCounts()
     * sets the buy_sell, pay_recive and back_buy_sell ones from query row counts, while the two
     * cheque counts are incremented in load()'s cheque loop.
     */
    private var sellCount: Int = 0
    private var buyCount: Int = 0
    private var receiveCount: Int = 0
    private var payCount: Int = 0
    private var chequeSentCount: Int = 0
    private var chequeReceivedCount: Int = 0
    private var backSellCount: Int = 0
    private var backBuyCount: Int = 0
    /**
     * Despite the names, these hold the id of the record that loadCounts() picked for each role,
     * or 0 when none was picked. The report rows pass them to BuySellRepo.openBuySell and
     * PayReciveTable.openViewActivity. Other classes can read them but only this class sets them.
     */
    var sellDate: Long = 0
        private set
    var buyDate: Long = 0
        private set
    var receiveDate: Long = 0
        private set
    var payDate: Long = 0
        private set
    /**
     * Set from person.productId in every load() and passed to ImageLoader and to the menu sheet
     * together with the "person_<id>" image key.
     */
    private var imageVersion: Long = 0
    private var dialog: Dialog? = null
    /**
     * Root of the collapsible sections; assigned in onCreate before any load(), and cleared and
     * rebuilt on every load().
     */
    lateinit var lytAll: LinearLayout
    /**
     * Set once in onCreate from the intent; 0 means the extra was missing and the screen closes.
     */
    var personId = 0L
        private set
    /**
     * HTML fragments appended to the first four report rows. loadCounts() resets each to an empty
     * string and then fills it from the note of the chosen record, starting with a line break.
     */
    private var sellerNote = ""
    private var buyerNote = ""
    private var payerNote = ""
    private var receiverNote = ""
    /**
     * Setup order matters: lytAll and personId must be assigned before onResume calls load(), and
     * the listeners only capture views and personId, so no data is read here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_view_person)
        lytAll = findViewById(R.id.lytAll)
        // getLongExtra returns the default 0 when the extra is missing, and the next check turns
        // that into a toast and finish().
        personId = intent.getLongExtra("person_id", 0)
        if (personId == 0L) {
            AppUtils.showToastRes(this, R.string.personId)
            finish()
            return
        }
        // When canAccess returns true for viewPerson, showErrorAndFinish is called; there is no
        // return after it, so the rest of setup still runs.
        if (MarketerPermissions.canAccess(
                MarketerPermissions.viewPerson,
                personId
            )
        )
            showErrorAndFinish()

        setToolbarTitle(getString(R.string.details_person))

        val appBarLayout = findViewById<AppBarLayout>(R.id.appBar)
        val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbar)
        val txtToolbarTitle = findViewById<TextView>(R.id.txtToolbarTitle)
        val txtToolbarDesc = findViewById<TextView>(R.id.txtToolbarDesc)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        // FOLLOW_SYSTEM counts as night only when the system is showing a night theme; at night the
        // toolbar text colours are left as the layout sets them.
        val isNight =
            (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) || (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM &&
                    (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)

        // Maps the app bar offset to an alpha value, so the toolbar background goes from
        // transparent when expanded to opaque when fully collapsed.
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout1, offset ->
            val totalScrollRange = collapsingToolbar.height - toolbar.height
            // Worked example with a 300 px range: offset 0 gives value 255 and valueA 0; offset
            // -150 gives value 127 by integer division and valueA 128 ("80"); offset -300 gives
            // value 0 and valueA 255 ("ff").
            val value = (totalScrollRange - abs(offset)) * 255 / totalScrollRange
            val valueA = abs(value - 255)
            // The hex digits are padded to two so "#" + alpha + the fixed RGB part forms an
            // 8-digit #AARRGGBB string. Any other length leaves the background unchanged.
            var valueS = Integer.toHexString(valueA)
            if (valueS.length <= 1) {
                valueS = "0$valueS"
            }
            if (valueS.length == 2) {
                toolbar.setBackgroundColor(Color.parseColor("#" + valueS + "344955"))
            }

            // In day mode the title fades from black when expanded to white when collapsed. The
            // description stays black until valueA passes 240, so it turns white only close to
            // full collapse.
            if (!isNight) {
                txtToolbarTitle.setTextColor(

                    Color.rgb(
                        valueA,
                        valueA,
                        valueA
                    )

                )

                if (valueA > 240) {
                    txtToolbarDesc.setTextColor(
                        Color.rgb(
                            valueA,
                            valueA,
                            valueA
                        )

                    )
                } else
                    txtToolbarDesc.setTextColor(Color.rgb(0, 0, 0))
            }

        })


        // Opens the edit screen for this person; the edits show up here because onResume calls
        // load() again.
        bottomView.cardView.setOnClickListener {
            startActivity(
                Intent(this, ActivityAddOrEditPerson::class.java)
                    .putExtra("person_id", personId)
            )
        }

        // Opens the person menu with 0 as the list position, because this screen has no list item;
        // deletePopup passes it on, and the ActivityViewPerson branches never read it.
        bottomView.txtRight.setOnClickListener {
            showBottomSheet(this, personId, 0, imageVersion)
        }

        swipeRefresh.setOnRefreshListener {// Refresh items
            swipeRefresh.isRefreshing = false // Remove activityLoading screen
            // The sync callback reloads once more only when it reports true; the load() below runs
            // at once with the local data.
            SupermarketApp.sync.start(this) {
                if (it) load()
            }
            load() // Repopulate list
        }

    }

    // Reloads on every resume, so the card shows the changes made in the screens it opened.
    override fun onResume() {
        super.onResume()
        if (personId != 0L) load()
    }

    /**
     * Rebuilds the whole screen from the database on the calling thread. The order is: zero the
     * counts, start the totals task, clear lytAll, bind header fields, total the cheques, compute
     * the balance, run loadCounts(), then build the report section, the details section, the
     * bottom bar and the action buttons.
     */
    fun load() {
        sellCount = 0
        buyCount = 0
        receiveCount = 0
        payCount = 0
        chequeSentCount = 0
        chequeReceivedCount = 0
        backSellCount = 0
        backBuyCount = 0

        var haveChanges: Boolean = false
        // The task recomputes the person's stored totals off the main flow. Its completion calls
        // load() again only when updateTotals returned true, so the table built below may first
        // show the old totals and then be redrawn.
        BackgroundTask2(this, {
            haveChanges = Person.updateTotals(personId, true)
        }, {
            if (haveChanges) load()
        })

        // Removes the sections added by the previous load(), so repeated loads don't stack
        // duplicate tables.
        lytAll.removeAllViews()

        // Read fresh on every load, so the header, the totals and the details always come from the
        // current row.
        var person = Records.getPerson(personId)
        imageVersion = person.productId
        imageView = findViewById<MyImageView>(R.id.imgView).img
        val imageLoader = ImageLoader()
        imageLoader.displayImage(this, "person_$personId", imageView, imageVersion, personName = person.name)

        var txtToolbarTitle = findViewById<TextView>(R.id.txtToolbarDesc)
        txtToolbarTitle.text = person.name
        // An empty phone or address is shown as " - " instead of a blank line.
        findViewById<TextView>(R.id.idPhone).text = if (person.phone.isNotEmpty()) person.phone else " - "
        findViewById<TextView>(R.id.idAddress).text = if (person.address.isNotEmpty()) person.address else " - "


        //===========================Cheque
        var totalCheque = 0.0
        var totalChequeSent = 0.0
        // A local copy that shadows the property; the cheque query and the comparisons below use
        // it.
        var personId = personId
        // Selects every cheque row with remove = 0 in which this person is payer, receiver or
        // transfer target, further narrowed by the app-wide year filter text.
        var query =
            "SELECT * FROM cheque WHERE (payer_id = $personId OR receiver_id = $personId OR transfer_to_id = $personId)" +
                    " AND remove = 0 ${SupermarketApp.yearFilter}"
        val cursor = SupermarketApp.database.rawQuery(query, null)

        while (cursor.moveToNext()) {
            var isPassedLong = Extensions.getIntColumn(cursor, "is_passed")
            // Rows whose is_passed value is 3 are skipped and add to neither total nor count.
            if (isPassedLong == 3)
                continue
            var amount = Extensions.getDoubleColumn(cursor, "amount")
            var payerIdLong = Extensions.getLongColumn(cursor, "payer_id")
            var receiverIdLong = Extensions.getLongColumn(cursor, "receiver_id")
            var transferToLong = Extensions.getLongColumn(cursor, "transfer_to_id")

            // Only the first matching branch applies. A transfer to this person adds to the
            // received total without raising a count; otherwise a cheque whose payer is the cash
            // person counts as received, and one whose receiver is the cash person counts as sent.
            // A cheque matching none of these is ignored. Example: 500 transferred to the person
            // raises totalCheque by 500 and leaves chequeReceivedCount unchanged.
            if (transferToLong == personId)
                totalCheque = AppUtils.sumDoubles(totalCheque, amount)
            else if (payerIdLong == Constants.cashPersonId) {
                totalCheque = AppUtils.sumDoubles(totalCheque, amount)
                chequeReceivedCount++
            } else if (receiverIdLong == Constants.cashPersonId) {
                totalChequeSent = AppUtils.sumDoubles(totalChequeSent, amount)
                chequeSentCount++
            }
        }
        cursor.close()

        // Worked example: buy 1000, pay 300, sell 200, receive 0, backFromBuy 0, backFromSell 100,
        // totalCheque 500, totalChequeSent 0 gives -1000+300+200-0+0-100+500-0 = -100. That is
        // negative, so the acc_dec label is used and 100 is shown in red.
        val balance: Double = AppUtils.sumDoubles(
            -person.buy,
            person.pay,
            person.sell,
            -person.receive,
            person.backFromBuy,
            -person.backFromSell,
            totalCheque,
            -totalChequeSent
        )

        // Must run before the rows below, because they read the counts, notes and ids that
        // loadCounts() sets.
        loadCounts()

        // The report section is built open; the details section below is created without isOpen.
        val collapsible = CollapsibleLayout(
            this,
            lytAll,
            title = getString(R.string.report),
            isOpen = true
        )
        //=============================
        val tableLayout = TableLayout(this)
        // Each row below shows an amount with the currency and its count in small text. The first
        // four also append the chosen note and open the record whose id loadCounts() stored when
        // tapped.
        collapsible.lytBody.addView(tableLayout)
        //=============================
        TitleDescRow(
            self,
            tableLayout,
            getString(R.string.person_buy),
            "${PriceFormatter.formatNumber((person.buy))} ${SupermarketApp.currency} ${
                AppUtils.wrapSmall("($sellCount)")
            }$sellerNote", Gravity.START
        ) {
            // When loadCounts() picked no record, sellDate is 0 and that 0 is what gets passed
            // here.
            BuySellRepo.openBuySell(self, sellDate)
        }
        //=============================
        TitleDescRow(
            self,
            tableLayout,
            getString(R.string.paid),
            "${PriceFormatter.formatNumber(person.sell)} ${SupermarketApp.currency} ${
                AppUtils.wrapSmall("($buyCount)")
            }$buyerNote", Gravity.START
        ) {
            BuySellRepo.openBuySell(self, buyDate)
        }
        //=============================
        TitleDescRow(
            self,
            tableLayout,
            getString(R.string.cash_receipt),
            "${PriceFormatter.formatNumber(person.pay)} ${SupermarketApp.currency} ${
                AppUtils.wrapSmall("($receiveCount)")
            }$payerNote", Gravity.START
        ) {
            PayReciveTable.openViewActivity(self, receiveDate)
        }
        //=============================
        TitleDescRow(
            self,
            tableLayout,
            getString(R.string.payment),
            "${PriceFormatter.formatNumber(person.receive)} ${SupermarketApp.currency} ${
                AppUtils.wrapSmall("($payCount)")
            }$receiverNote", Gravity.START
        ) {
            PayReciveTable.openViewActivity(self, payDate)
        }
        //=============================
        TitleDescRow(
            self,
            tableLayout,
            getString(R.string.cheque_received),
            "${PriceFormatter.formatNumber(totalCheque)} ${SupermarketApp.currency} ${
                AppUtils.wrapSmall("($chequeReceivedCount)")
            }", Gravity.START
        )
        //=============================
        TitleDescRow(
            self,
            tableLayout,
            getString(R.string.cheque_sent),
            "${PriceFormatter.formatNumber(totalChequeSent)} ${SupermarketApp.currency} ${
                AppUtils.wrapSmall("($chequeSentCount)")
            }", Gravity.START
        )
        //=============================
        TitleDescRow(
            self,
            tableLayout,
            getString(R.string.sell_back),
            "${PriceFormatter.formatNumber(person.backFromBuy)} ${SupermarketApp.currency} ${
                AppUtils.wrapSmall("($backSellCount)")
            }", Gravity.START
        )
        //=============================
        TitleDescRow(
            self,
            tableLayout,
            getString(R.string.buy_back),
            "${PriceFormatter.formatNumber(person.backFromSell)} ${SupermarketApp.currency} ${
                AppUtils.wrapSmall("($backBuyCount)")
            }", Gravity.START
        )
        //=============================
        if (MarketerPermissions.isAdmin) {
            // The benefit row first shows totalChequeSent and an animated icon in a third column.
            // The callback stops the animation and writes the signed benefit into that view.
            var benefitRow = TitleDescRow(
                self,
                tableLayout,
                getString(R.string.benefit),
                "${PriceFormatter.formatNumber(totalChequeSent)} ${SupermarketApp.currency}",
                Gravity.CENTER
            )
            // Only the title is set to START here, while the row as a whole was built with CENTER;
            // the callback sets both title and description to START later.
            benefitRow.txtTitle.gravity = Gravity.START
            // This extra text view holds the animated icon until the benefit arrives, and then the
            // result.
            var txt = ViewFactory.createTextView(self, benefitRow, "")
            AnimationHelper.setIconText(self, txt)
            //---------------
            Benefit().showBenefit(this, "person", personId) { benefit ->
                txt.clearAnimation()
                txt.tag = "m"
                // resetLayout runs on the table after the animation stops and before the benefit
                // text is written.
                AppUtils.resetLayout(tableLayout)
                txt.text = Html.fromHtml(
                    "${
                        PriceFormatter.formatSigned(benefit)
                    } ${SupermarketApp.currency}"
                )
                benefitRow.txtTitle.gravity = Gravity.START
                benefitRow.txtDesc.gravity = Gravity.START
            }
        }
        //=============================
        if (balance >= 0) {
            TitleDescRow(
                self,
                tableLayout,
                getString(R.string.acc_inc),
                "${PriceFormatter.formatNumber(balance)} ${SupermarketApp.currency}",
                Gravity.START
            )
        } else {
            TitleDescRow(
                self,
                tableLayout,
                getString(R.string.acc_dec),
                "${AppUtils.wrapRed((PriceFormatter.formatNumber(-balance)))} ${SupermarketApp.currency}",
                Gravity.START
            )
        }

        // Stripes are applied after every row has been added, including the conditional benefit
        // row, so the pattern covers the full table.
        ViewFactory.applyZebraStripes(self, tableLayout)

        ViewFactory.createTextView(
            self, collapsible.lytBody,
            "\n${getString(R.string.show_report)}",
            gravity = Gravity.CENTER
        )

        // A tap anywhere on the report body, not just the "show report" text, opens the person
        // report.
        collapsible.lytBody.setOnClickListener {
            startActivity(
                Intent(self, ActivityReport::class.java)
                    .putExtra("person_id", personId)
            )
        }

        //========================================2
        val collapsible2 = CollapsibleLayout(
            self,
            lytAll,
            title = getString(R.string.person_info)
        )
        //=============================
        val tableDetails = TableLayout(self)
        collapsible2.lytBody.addView(tableDetails)

        //=============================
        val weights = arrayListOf<Number>(40, 10, 40, 10)
        TitleDescRow(
            self, tableDetails,
            getString(R.string.person_code), person.personCode, Gravity.START, weights
        )
        //=============================
        TitleDescRow(
            self, tableDetails,
            getString(R.string.postal_code), person.postalCode, Gravity.START, weights
        )
        //=============================
        TitleDescRow(
            self, tableDetails,
            getString(R.string.birthday), person.birthday, Gravity.START, weights
        )
        //=============================
        TitleDescRow(
            self, tableDetails,
            getString(R.string.national_id), person.nationalId, Gravity.START, weights
        )
        //=============================
        TitleDescRow(
            self, tableDetails,
            getString(R.string.economic_code), person.economicCode, Gravity.START, weights
        )
        //=============================
        TitleDescRow(
            self, tableDetails,
            getString(R.string.location), person.location, Gravity.START, weights
        )

        // The details table gets stripes with an extra false argument, unlike the report table.
        ViewFactory.applyZebraStripes(self, tableDetails, false)

        // The map row is added only when a location string is stored.
        if (person.location.isNotEmpty()) {
            collapsible2.lytBody.addView(
                ViewFactory.createIconTitleRow(
                    this,
                    Extensions.cleanText("\u0646\u0645\u0627\u06cc\u0634 \u062f\u0631 \u0646\u0642\u0634\u0647"),
                    R.string.show_on_map, null
                ) { v: View? ->

                    val gmmIntentUri: Uri
                    // Any failure in this block shows no_location: fewer than two comma parts
                    // throw when index 1 is read, and a missing handler for the intent throws from
                    // startActivity.
                    try {
                        var str: String = ""
                        // Worked example: a location of "35.7, 51.4" becomes "35.7,51.4", giving
                        // the URI google.navigation:q=35.7,51.4&mode=d.
                        str += person.location.split(",")[0].trim()
                        str += ","
                        str += person.location.split(",")[1].trim()
                        gmmIntentUri = Uri.parse("google.navigation:q=$str&mode=d")
                        val mapIntent = Intent(
                            Intent.ACTION_VIEW,
                            gmmIntentUri
                        )
                        // Limits the intent to the Google Maps package, so without that app
                        // installed startActivity throws and the catch runs.
                        mapIntent.setPackage("com.google.android.apps.maps")
                        startActivity(mapIntent)
                    } catch (ignored: Exception) {
                        AppUtils.showToastRes(this, R.string.no_location)
                    }

                }
            )
        }
        //=============================
        if (balance >= 0) {
            // The bottom bar uses formatPlain where the table uses formatNumber, with the same
            // sign rule: zero and above under acc_inc, below zero negated in red under acc_dec.
            bottomView.txtTitleBottom.text =
                Html.fromHtml("${getString(R.string.acc_inc)} ${PriceFormatter.formatPlain((balance))} ${SupermarketApp.currency}")
        } else {
            bottomView.txtTitleBottom.text =
                Html.fromHtml("${getString(R.string.acc_dec)} ${AppUtils.wrapRed((PriceFormatter.formatPlain(-balance)))} ${SupermarketApp.currency}")
        }

        // The buttons are rebound on every load, so they use the phone number as stored at that
        // moment.
        bindActionButtons()

        // Gets lytAll after both sections have been added, so whatever it adds comes after them.
        Person.showRecord(this, lytAll, "person", personId)

        // Resets the layout of the whole window after all views are added, then makes sure the
        // pull-to-refresh spinner is off.
        AppUtils.resetLayout(window.decorView as ViewGroup)
        swipeRefresh.isRefreshing = false
    }

    /**
     * Wires the WhatsApp, call and SMS buttons in the header to the phone number read through
     * Person.getPhone, rather than the person object that load() read.
     */
    fun bindActionButtons() {
        // One captured var is shared by all three buttons. The WhatsApp listener rewrites a local
        // copy, so Call and SMS taps keep the stored number.
        var phoneNumber = Person.getPhone(personId)

        // An empty number only shows no_phone; otherwise the number is normalised to an
        // international form without a plus sign before the link is built.
        findViewById<View>(R.id.imgWhatsApp).setOnClickListener {
            var phoneNumber = phoneNumber
            if (phoneNumber.isEmpty())
                AppUtils.showToastRes(this, R.string.no_phone)
            else
                try {
                    // Worked examples: "00989121234567" becomes "989121234567"; "9121234567" (10
                    // digits) becomes "989121234567"; "09121234567" (11 digits with a leading 0)
                    // drops the 0 and becomes "989121234567". A number already starting with "98"
                    // and 12 digits long passes through unchanged.
                    if (phoneNumber.startsWith("0098"))
                        phoneNumber = phoneNumber.replace("0098", "98")
                    if (phoneNumber.length == 10)
                        phoneNumber = "98$phoneNumber"
                    if (phoneNumber.length == 11 && phoneNumber.startsWith("0"))
                        phoneNumber = "98${phoneNumber.substring(1)}"

                    // Checked after the "98" rules. A number starting with "0093" becomes "93…"
                    // and then gets the same length rules with "93".
                    if (phoneNumber.startsWith("0093")) {
                        phoneNumber = phoneNumber.replace("0093", "93")
                        if (phoneNumber.length == 10)
                            phoneNumber = "93$phoneNumber"
                        if (phoneNumber.length == 11 && phoneNumber.startsWith("0"))
                            phoneNumber = "93${phoneNumber.substring(1)}"
                    }

                    // Builds the WhatsApp send URL with the normalised number and opens it with
                    // ACTION_VIEW. If no app can handle it, the catch shows whats_app_not_found.
                    val url = "https://api.whatsapp.com/send?phone=$phoneNumber"
                    val i2 = Intent(Intent.ACTION_VIEW)
                    i2.data = Uri.parse(url)
                    startActivity(i2)

                } catch (ignored: Exception) {
                    AppUtils.dismissSafely(dialog)
                    AppUtils.showToastRes(this, R.string.whats_app_not_found)
                }
        }
        //=================
        findViewById<View>(R.id.imgCall).setOnClickListener {
            // Call hands the captured number to AppUtils.dialNumber as it is; there is no empty
            // check here.
            AppUtils.dialNumber(self, phoneNumber)
        }
        //=================
        findViewById<View>(R.id.imgSms).setOnClickListener {
            // SMS needs a number; with one, a popup offers a custom message or the balance dialog.
            if (phoneNumber.isEmpty())
                AppUtils.showToastRes(this, R.string.no_phone)
            else {
                PopUps.showDefaultPopUp(
                    self,
                    title = getString(R.string.select_the_message_type),
                    "",
                    getString(R.string.custom_message),
                    getString(R.string.amount_of_accounts),
                    {
                        // This lambda opens the balance dialog for this person instead of
                        // composing a message.
                        DialogUtils.showBalanceDialog(this, personId)
                    }
                ) {
                    // The trailing lambda opens a custom message to this person.
                    AppUtils.sendSms(
                        this,
                        phoneNumber,
                        ""
                    )
                }
            }
        }
    }

    /**
     * Fills the six query-based counts and then, for each of the four roles, picks the record with
     * the largest productId and stores its note fragment and id. load() must call it before
     * building the report rows.
     */
    fun loadCounts() {
        // Each count is the number of rows returned, with remove = 0 and the year filter applied,
        // where this person is in the given role. Buyer rows go to buyCount and seller rows to
        // sellCount.
        var query = ("SELECT remove FROM buy_sell WHERE buyer_id = $personId AND remove = 0 ${SupermarketApp.yearFilter}"
                )
        var cursor = SupermarketApp.database.rawQuery(query, null)
        buyCount = cursor.count
        cursor.close()

        query = ("SELECT remove FROM buy_sell WHERE seller_id = $personId AND remove = 0 ${SupermarketApp.yearFilter}"
                )
        cursor = SupermarketApp.database.rawQuery(query, null)
        sellCount = cursor.count
        cursor.close()

        // In pay_recive, payer rows go to payCount and receiver rows to receiveCount; in
        // back_buy_sell below, buyer rows go to backBuyCount and seller rows to backSellCount.
        query = ("SELECT remove FROM pay_recive WHERE payer_id = $personId AND remove = 0 ${SupermarketApp.yearFilter} "
                )
        cursor = SupermarketApp.database.rawQuery(query, null)
        payCount = cursor.count
        cursor.close()

        query = ("SELECT remove FROM pay_recive WHERE receiver_id = $personId AND remove = 0 ${SupermarketApp.yearFilter}"
                )
        cursor = SupermarketApp.database.rawQuery(query, null)
        receiveCount = cursor.count
        cursor.close()

        query =
            ("SELECT remove FROM back_buy_sell WHERE buyer_id = $personId AND remove = 0 ${SupermarketApp.yearFilter}")
        cursor = SupermarketApp.database.rawQuery(query, null)
        backBuyCount = cursor.count
        cursor.close()

        query =
            ("SELECT remove FROM back_buy_sell WHERE seller_id = $personId AND remove = 0 ${SupermarketApp.yearFilter}")
        cursor = SupermarketApp.database.rawQuery(query, null)
        backSellCount = cursor.count
        cursor.close()

        // Multiple records of the same type
        var buySells = Person.getBuySells(personId)
        var payRecives = Person.getPayReceives(personId)

        //Buyer records
        var _buyerRecords = ArrayList<Records.BuySell>()
        buySells.forEach { if (it.buyerId == personId) _buyerRecords.add(it) }
        // Notes and ids are cleared before these loops. If no record has a productId above 0,
        // they stay "" and 0.
        buyerNote = ""
        buyDate = 0
        sellerNote = ""
        sellDate = 0
        receiverNote = ""
        payDate = 0
        payerNote = ""
        receiveDate = 0
        var _buyerId: Long = 0
        // Keeps the record with the largest productId above the running maximum, which starts at
        // 0. Example: productIds 3, 7, 5 select the record with 7. On a tie the first one seen is
        // kept, because the comparison is strictly greater.
        _buyerRecords.forEach {
            if (it.productId > _buyerId) {
                _buyerId = it.productId
                buyerNote =
                    "<br>" + AppUtils.wrapSmall(AppUtils.wrapGray("${getString(R.string.buyer_note)}: ${it.note}"))
                buyDate = it.id
            }
        }

        //Seller records
        var _sellerRecords = ArrayList<Records.BuySell>()
        buySells.forEach { if (it.sellerId == personId) _sellerRecords.add(it) }
        var _sellerId: Long = 0
        _sellerRecords.forEach {
            if (it.productId > _sellerId) {
                _sellerId = it.productId
                sellerNote =
                    "<br>" + AppUtils.wrapSmall(AppUtils.wrapGray("${getString(R.string.seller_note)}: ${it.note}"))
                sellDate = it.id
            }
        }

        //Payer records
        var _payerRecords = ArrayList<Records.PayReceive>()
        payRecives.forEach { if (it.payerId == personId) _payerRecords.add(it) }
        var _payerId: Long = 0
        _payerRecords.forEach {
            // Records where the person is payer fill receiverNote and payDate from extraInfo; the
            // receiver loop below fills payerNote and receiveDate. The report rows read them in
            // that pairing.
            if (it.productId > _payerId) {
                _payerId = it.productId
                receiverNote =
                    "<br>" + AppUtils.wrapSmall(AppUtils.wrapGray("${getString(R.string.receiver_note)}: ${it.extraInfo}"))
                payDate = it.id
            }
        }

        //Receiver records
        var _receiverRecords = ArrayList<Records.PayReceive>()
        payRecives.forEach { if (it.receiverId == personId) _receiverRecords.add(it) }
        var _receiverId: Long = 0
        _receiverRecords.forEach {
            if (it.productId > _receiverId) {
                _receiverId = it.productId
                payerNote =
                    "<br>" + AppUtils.wrapSmall(AppUtils.wrapGray("${getString(R.string.payer_note)}: ${it.extraInfo}"))
                receiveDate = it.id
            }
        }
    }

    /**
     * Menu and confirmation helpers that take any Activity. After an action they either finish an
     * ActivityViewPerson or update an ActivityListPerson in place.
     */
    companion object {

        /**
         * Asks for confirmation and then calls Person.removePersonRow. The gate differs from the
         * other two actions: when canAccess returns true for editPerson, it shows
         * marketer_no_permission and returns.
         */
        fun confirmDelete(activity: Activity, personId: Long, position: Int) {

            if (MarketerPermissions.canAccess(
                    MarketerPermissions.editPerson,
                    personId
                )
            ) {
                AppUtils.showToastRes(activity, R.string.marketer_no_permission)
                return
            }

            // The title puts the red-wrapped label before the person's name, read through
            // Person.getName at the moment the popup opens.
            val title =
                "${AppUtils.wrapRed(activity.getString(R.string.d_person))} : ${
                    Person.getName(
                        personId
                    )
                }"
            val message = activity.getString(R.string.ask_delete_person)

            PopUps.showDefaultPopUp(
                activity,
                title, message
            ) {
                Person.removePersonRow(personId, true)
                AppUtils.showToastRes(activity, R.string.toast_done)
                // On this screen the deleted person can't be shown any more, so the activity
                // closes; on the list screen the item is removed without a reload.
                if (activity is ActivityViewPerson) {
                    activity.finish()
                } else if (activity is ActivityListPerson) {
                    // The item is looked up by the position passed from the list. Its index is
                    // taken for notifyItemRemoved before it is removed from items and sourceList,
                    // and then refresh() runs.
                    val personItem = activity.items[position]
                    activity.adapter.notifyItemRemoved(activity.items.indexOf(personItem))
                    activity.sourceList.remove(personItem)
                    activity.items.remove(personItem)
                    activity.refresh()
                }
            }
        }

        /**
         * Admin only. On confirmation it calls Person.markPersonDeleted and reloads the list
         * screen; on this screen nothing is refreshed here.
         */
        fun confirmClear(activity: Activity, personId: Long) {
            if (!MarketerPermissions.isAdmin) {
                AppUtils.showToastRes(activity, R.string.marketer_no_permission)
                return
            }

            val title = "${AppUtils.wrapRed(activity.getString(R.string.transactions_clearing))} : ${
                Person.getName(
                    personId
                )
            }"
            val message = activity.getString(R.string.ask_clearing_person)
            PopUps.showDefaultPopUp(
                activity,
                title, message
            ) {
                Person.markPersonDeleted(personId)
                if (activity is ActivityListPerson) {
                    activity.reload()
                }
            }
        }

        /**
         * Admin only. Same flow as confirmDelete, but it calls Person.removePerson instead of
         * removePersonRow.
         */
        fun confirmRemove(activity: Activity, personId: Long, position: Int) {
            if (!MarketerPermissions.isAdmin) {
                AppUtils.showToastRes(activity, R.string.marketer_no_permission)
                return
            }

            val title = "${AppUtils.wrapRed(activity.getString(R.string.d_person))} : ${
                Person.getName(
                    personId
                )
            }"
            val message =
                activity.getString(R.string.ask_remove_person)

            PopUps.showDefaultPopUp(
                activity,
                title, message
            ) {
                Person.removePerson(personId, true)
                AppUtils.showToastRes(activity, R.string.toast_done)
                if (activity is ActivityViewPerson) {
                    activity.finish()
                } else if (activity is ActivityListPerson) {
                    val personItem = activity.items[position]
                    activity.adapter.notifyItemRemoved(activity.items.indexOf(personItem))
                    activity.sourceList.remove(personItem)
                    activity.items.remove(personItem)
                    activity.refresh()
                }

            }
        }

        /**
         * Builds the person menu sheet: a header with the person image, then one row per action,
         * shown through AppUtils.showBottomSheet. array_id is not used here except to pass it to
         * deletePopup as the list position.
         */
        fun showBottomSheet(
            activity: Activity,
            person_id: Long,
            array_id: Int,
            imgVersion: Long
        ) {
            val sheetDialog = SheetDialog(activity)
            val sheetView: View =
                activity.layoutInflater.inflate(R.layout.sheet_bottom_buy_sell, null)
            val imgPerson = sheetView.findViewById<CircleImageView>(R.id.imgPerson)
            val txtTitle = sheetView.findViewById<TextView>(R.id.txtTitle)
            txtTitle.text = activity.getString(R.string.person_menu)
            val imageLoader = ImageLoader()
            imageLoader.displayImage(
                activity,
                "person_$person_id",
                imgPerson,
                imgVersion
            )
            //===========
            val lytBorders = sheetView.findViewById<LinearLayout>(R.id.lytAll)

            // Opens a new buy-sell record with this person as buyer; the next row does the same
            // with the person as seller.
            AppUtils.addRowView(
                activity,
                lytBorders,
                activity.getString(R.string.bs_buy_back),
                activity.getString(R.string.bs_buy),
                R.color.row_buy
            ) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditBuySell::class.java)
                        .putExtra("buyer_id", person_id)
                )
            }

            AppUtils.addRowView(
                activity,
                lytBorders,
                activity.getString(R.string.bs_sell_back),
                activity.getString(R.string.bs_buy),
                R.color.row_sell
            ) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditBuySell::class.java)
                        .putExtra("seller_id", person_id)
                )
            }

            AppUtils.addRowView(
                activity,
                lytBorders,
                activity.getString(R.string.pay_recive_pay_back),
                activity.getString(R.string.pay_recive_pay),
                R.color.row_pay
            ) {
                // The pay and receive rows open the pay/receive editor with the person as payer or
                // as receiver.
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditPayRecive::class.java)
                        .putExtra("payer_id", person_id)
                )
            }

            AppUtils.addRowView(
                activity,
                lytBorders,
                activity.getString(R.string.receive_pay_back),
                activity.getString(R.string.pay_recive_pay),
                R.color.row_receive
            ) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditPayRecive::class.java)
                        .putExtra("receiver_id", person_id)
                )
            }

            AppUtils.addRowView(
                activity,
                lytBorders,
                activity.getString(R.string.cashing_cheque),
                activity.getString(R.string.cheque_menu)
            ) {
                // Opens the cheque editor with this person as payer and -1 as receiver_id.
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditCheque::class.java)
                        .putExtra("receiver_id", -1L)
                        .putExtra("payer_id", person_id)
                )
            }

            //================
            AppUtils.addRowView(
                activity,
                lytBorders,
                activity.getString(R.string.report_person),
                activity.getString(R.string.view_person)
            ) {
                activity.startActivity(
                    Intent(activity, ActivityReport::class.java)
                        .putExtra("person_id", person_id)
                )
            }

            //================
            AppUtils.addRowView(
                activity,
                lytBorders,
                activity.getString(R.string.d_person_tel),
                activity.getString(R.string.contact_menu)
            ) {
                // Reads the phone number when the row is tapped, so an edit made after the sheet
                // opened is still used.
                AppUtils.dialNumber(
                    activity,
                    Person.getPhone(
                        person_id
                    )
                )
            }

            //================ sms panel
            if (PremiumManager.isSmsPanel) {
                // This row is added only when PremiumManager.isSmsPanel is true; after
                // confirmation it calls SmsPanel.sendDebtSms for this person.
                AppUtils.addRowView(
                    activity,
                    lytBorders,
                    "\u0627\u0631\u0633\u0627\u0644 \u0645\u0627\u0646\u062f\u0647 \u062d\u0633\u0627\u0628 (\u0633\u0627\u0645\u0627\u0646\u0647 \u067e\u06cc\u0627\u0645\u06a9\u06cc)",
                    activity.getString(R.string.send_sms)
                ) {
                    PopUps.showDefaultPopUp(
                        activity,
                        "\u0627\u0631\u0633\u0627\u0644 \u0645\u0627\u0646\u062f\u0647 \u062d\u0633\u0627\u0628 (\u0633\u0627\u0645\u0627\u0646\u0647 \u067e\u06cc\u0627\u0645\u06a9\u06cc)",
                        "",
                        activity.getString(R.string.it_is_irreversible),
                        ""
                    ) {
                        SmsPanel.sendDebtSms(activity, person_id)
                    }
                }
            }
            //================ sms
            AppUtils.addRowView(
                activity,
                lytBorders,
                activity.getString(R.string.amount_of_accounts),
                activity.getString(R.string.send_sms)
            ) {
                // This popup offers a custom SMS to the person's current number or the balance
                // dialog.
                PopUps.showDefaultPopUp(
                    activity,
                    activity.getString(R.string.send_sms_title),
                    "",
                    activity.getString(R.string.custom_message),
                    activity.getString(R.string.balance_message),
                    {
                        DialogUtils.showBalanceDialog(
                            activity,
                            person_id
                        )
                    }
                ) {
                    AppUtils.sendSms(
                        activity,
                        Person.getPhone(person_id),
                        ""
                    )
                }
            }
            //================
            AppUtils.addRowView(
                activity,
                lytBorders,
                activity.getString(R.string.invoice),
                activity.getString(R.string.invoice_menu)
            ) {
                // One choice opens the invoice list for this person, the other the pre-invoice
                // maker.
                PopUps.showDefaultPopUp(
                    activity,
                    activity.getString(R.string.invoice),
                    activity.getString(R.string.what_do_you_want),
                    activity.getString(R.string.new_invoice),
                    activity.getString(R.string.old_invoices),
                    {
                        activity.startActivity(
                            Intent(
                                activity,
                                ActivityInvoiceList::class.java
                            )
                                .putExtra("person_id", person_id)
                        )
                    }
                ) {
                    activity.startActivity(
                        Intent(
                            activity,
                            ActivityPreInvoiceMaker::class.java
                        )
                            .putExtra(
                                "person_id",
                                person_id
                            )
                    )
                }
                // The sheet is dismissed as soon as the invoice popup appears, not after a choice.
                // The rows from the invoice row down dismiss the sheet; the earlier rows leave it
                // open behind the screen they start.
                sheetDialog.dismiss()
            }

            //================
            AppUtils.addRowView(
                activity,
                lytBorders,
                activity.getString(R.string.update_text),
                activity.getString(R.string.update_text_mini)
            ) {
                activity.startActivity(
                    Intent(
                        activity,
                        ActivityAddOrEditPerson::class.java
                    )
                        .putExtra("person_id", person_id)
                )
                sheetDialog.dismiss()
            }
            //================
            AppUtils.addRowView(

                activity,
                lytBorders,
                activity.getString(R.string.chart_of_buy_and_pay),
                activity.getString(R.string.need_two_items)
            ) {
                activity.startActivity(
                    Intent(
                        activity,
                        ActivityCharts::class.java
                    )
                        .putExtra("person_id", person_id)
                )
                sheetDialog.dismiss()
            }
            //================
            AppUtils.addRowView(

                activity,
                lytBorders,
                activity.getString(R.string.sells_expenses),
                activity.getString(R.string.expenses)
            ) {
                // Dismissing the sheet after showAddMenu has shown its popup leaves that popup on
                // screen.
                showAddMenu(activity, person_id)
                sheetDialog.dismiss()
            }
            //================
            AppUtils.addRowView(
                activity, lytBorders,
                activity.getString(R.string.delete_options),
                activity.getString(R.string.d_details)
            ) {
                // array_id reaches confirmDelete and confirmRemove as the list position.
                deletePopup(
                    activity,
                    person_id,
                    array_id
                )
                sheetDialog.dismiss()
            }
            //================
            AppUtils.showBottomSheet(
                activity, sheetDialog, sheetView
            )
        }



        /**
         * Admin only. Shows a dialog with three rows (delete, clear transactions, remove), each
         * running its confirmation and closing the dialog. Each confirmation checks its own
         * permission again.
         */
        fun deletePopup(activity: Activity, person_id: Long, array_id: Int) {
            if (!MarketerPermissions.isAdmin) {
                AppUtils.showToastRes(activity, R.string.marketer_no_permission)
                return
            }

            val alertDialog: Dialog
            val dialogView: View =
                activity.layoutInflater.inflate(R.layout.sheet_bottom_back, null)
            alertDialog = PopUps.createDialog(activity, dialogView)
            // The dialog is shown only while the activity is not finishing; its rows are added
            // after show() and then laid out by the resetLayout call at the end.
            if (!activity.isFinishing) {
                alertDialog.show()
            }
            val txtTitle = dialogView.findViewById<TextView>(R.id.txtTitle)
            txtTitle.setText(activity.getString(R.string.d_details))
            val lytBorders = dialogView.findViewById<LinearLayout>(R.id.lytAll)
            AppUtils.addRowView(
                activity,
                lytBorders,
                activity.getString(R.string.delete_person),
                activity.getString(R.string.d_details)
            ) {
                // The options dialog is dismissed right after the confirmation popup opens, so
                // only the popup stays.
                confirmDelete(
                    activity,
                    person_id,
                    array_id
                )
                alertDialog.dismiss()
            }


            AppUtils.addRowView(
                activity,
                lytBorders,
                activity.getString(R.string.transactions_clearing),
                activity.getString(R.string.d_details)
            ) {
                confirmClear(
                    activity,
                    person_id
                )
                alertDialog.dismiss()
            }
            AppUtils.addRowView(
                activity,
                lytBorders,
                activity.getString(R.string.remove_person),
                activity.getString(R.string.d_details)
            ) {
                confirmRemove(
                    activity,
                    person_id,
                    array_id
                )
                alertDialog.dismiss()
            }
            // Resets the layout of the dialog content after all three rows have been added.
            AppUtils.resetLayout(
                dialogView as ViewGroup
            )
        }



        /**
         * Asks which kind of return record to create. One choice opens the product-back editor
         * with this person as seller, the other with this person as buyer.
         */
        fun showAddMenu(activity: Activity, personId: Long) {
            var title: String? = activity.getString(R.string.sells_or_expenses)
            var message: String = activity.getString(R.string.what_do_you_want)
            var n: String = activity.getString(R.string.buy_back)
            var p: String = activity.getString(R.string.sell_back)
            PopUps.showDefaultPopUp(
                activity, title, message,
                n, p, {
                    var intent = Intent(activity, ActivityAddOrEditProductBack::class.java)
                        .putExtra("seller_id", personId)
                    activity.startActivity(intent)
                }
            ) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditProductBack::class.java)
                        .putExtra("buyer_id", personId)
                )
            }

        }

    }

}
