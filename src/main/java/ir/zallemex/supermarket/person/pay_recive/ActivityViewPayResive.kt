/*
 * Shows one pay/receive record as a read-only form and offers edit, status and delete actions on
 * it. onCreate reads the record id from the intent and wires the edit card, the "more" button and
 * pull-to-refresh. onResume calls loadPayRecive, which clears the container and rebuilds every
 * field from Records.getPayReceive each time. The companion's showBottomSheet builds the action
 * menu and can be called from other activities with a list position. confirmDelete and
 * removeAfterDelete delete the row, then either close this screen or remove the item at that
 * position from an ActivityReport or ActivityLists list.
 */
package ir.zallemex.supermarket.person.pay_recive

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import de.hdodenhof.circleimageview.CircleImageView

import ir.zallemex.supermarket.ActivityLists
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.marketer.MarketerLoader
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import fund.FundAccountRepository

import tools.AppUtils
import tools.Constants
import tools.DialogUtils
import tools.ImageLoader
import tools.PopUps
import tools.PriceFormatter
import tools.DB.Records
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.FormFieldView
import tools.custom_views.MyImageView
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive
import tools.sms_panel.SmsPanel

import v0.SheetDialog

class ActivityViewPayResive : ActivityRoot() {

    /**
     * Record id from the "pay_recive_id" extra; 0 means none was passed, and onCreate then closes
     * the screen.
     */
    private var payReciveId: Long = 0
    /**
     * Version handed to ImageLoader with the record's image; it is filled from the record's
     * productId on every load.
     */
    private var imageVersion: Long = 0
    /**
     * Linked buy/sell id from the record; other code can read it, but only loadPayRecive sets it,
     * and a value above 0 adds a link to ActivityViewBuySell.
     */
    var buySellId: Long = 0
        private set
    /**
     * True when the record has no payer or is a marketer record; it chooses the title, several
     * labels and which permission is checked.
     */
    private var incoming = false
    /**
     * Assigned in onCreate only after the id check; calling finish() inside onCreate means
     * onResume does not run, so loadPayRecive never sees it unset.
     */
    private lateinit var container: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_resive_details)
        payReciveId = intent.getLongExtra("pay_recive_id", 0L)
        if (payReciveId == 0L) {
            AppUtils.showToastRes(this, R.string.notRecord)
            finish()
            return
        }
        container = findViewById(R.id.container)

        // Opens the edit form for the same id; the edits appear on return because onResume reloads
        // everything.
        bottomView.cardView.setOnClickListener {
            startActivity(Intent(this, ActivityAddOrEditPayRecive::class.java).apply {
                putExtra("pay_recive_id", payReciveId)
            })
        }
        findViewById<View>(R.id.txtMore).setOnClickListener {
            // Position 0 is passed because it is only used for list screens; when the delete
            // starts from here, removeAfterDelete just finishes this activity.
            showBottomSheet(self, payReciveId, 0)
        }
        // The spinner is hidden at once; the screen is rebuilt immediately from local data and
        // again if sync reports success.
        swipeRefresh.setOnRefreshListener {
            swipeRefresh.isRefreshing = false
            SupermarketApp.sync.start(this) { success ->
                if (success) loadPayRecive()
            }
            loadPayRecive()
        }
    }

    override fun onResume() {
        super.onResume()
        loadPayRecive()
    }

    @SuppressLint("SetTextI18n")
    fun loadPayRecive() {
        // Clearing the views and columns first keeps repeated calls, on every resume and refresh,
        // from stacking duplicate fields.
        container.removeAllViews()
        columns.clear()

        val pr = Records.getPayReceive(payReciveId)
        imageVersion = pr.productId
        buySellId = pr.buySellId

        // A record with neither a payer nor a receiver is treated as not found.
        if (pr.payerId == Constants.NO_ID && pr.receiverId == Constants.NO_ID) {
            AppUtils.showToastRes(this, R.string.notFoundRecord)
            finish()
            return
        }
        // Example: payerId NO_ID and receiverId 5 gives incoming true; a record with marketer == 1
        // counts as incoming whatever its payer is.
        incoming = pr.payerId == Constants.NO_ID
        if (pr.marketer == 1) incoming = true

        if (incoming) {
            updateTitle(getString(R.string.e255))
        } else {
            updateTitle(getString(R.string.e256))
        }

        // The permission key follows the direction, viewPay for incoming and viewRecive otherwise;
        // when canAccess returns true, the error is shown and the activity ends before any field
        // is built.
        if (incoming) {
            if (MarketerPermissions.canAccess(MarketerPermissions.viewPay, payReciveId)) {
                showErrorAndFinish()
                return
            }
        } else {
            if (MarketerPermissions.canAccess(MarketerPermissions.viewRecive, payReciveId)) {
                showErrorAndFinish()
                return
            }
        }

        imageView = MyImageView(self, container, null, R.string.e441).img
        ImageLoader().displayImage(this, "pay_recive_$payReciveId", imageView, imageVersion)
        // The "" + prefix makes the name a String; a tap opens the person only when that side has
        // an id.
        FormFieldView(self, container, ""+ Person.getName(pr.payerId), false, false, getString(R.string.c832), 0, 0, 0, 0) {
            if (pr.payerId != Constants.NO_ID) Person.openPersonView(this, pr.payerId)
        }
        // Kept in a variable because the marketer branch below replaces its text, buttons and
        // click action.
        val fieldBenef = FormFieldView(self, container, ""+ Person.getName(pr.receiverId), false, false, getString(R.string.vayrendeh_vojh), 0, 0, 0, 0) {
            if (pr.receiverId != Constants.NO_ID) Person.openPersonView(this, pr.receiverId)
        }
        FormFieldView(self, container, PriceFormatter.formatPlain(pr.amount), false, false, getString(R.string.e436) + " (${SupermarketApp.currency})", 0, 0, 0, 0)


        // The clickable fund field is added only when a deposit row (incoming) or a withdrawal row
        // (outgoing) references this record; its label depends on whether the fund type equals the
        // cash type.
        if (incoming) {
            if (DepositTable.findLastIdByPayReciveId(payReciveId) > 0) {
                FormFieldView(self, container, FundAccountRepository.describeFund(pr.fundAccountId), false, false, getString(if (FundAccountRepository.getFundType(pr.fundAccountId) == FundAccountRepository.getCashType()) R.string.e300 else R.string.e303), 0, 0, 0, 0) {
                    FundAccountRepository.openFundAccount(this, pr.fundAccountId)
                }
            }
            // The bottom bar shows a direction-specific prefix, the amount formatted by
            // formatNumber and then the currency.
            bottomView.txtTitleBottom.text = getString(R.string.daryafti) + PriceFormatter.formatNumber(pr.amount) + " " + SupermarketApp.currency
        } else {
            if (WithdrawalTable.findIdByPayRecive(payReciveId) > 0) {
                FormFieldView(self, container, FundAccountRepository.describeFund(pr.fundAccountId), false, false, getString(if (FundAccountRepository.getFundType(pr.fundAccountId) == FundAccountRepository.getCashType()) R.string.e641 else R.string.e640), 0, 0, 0, 0) {
                    FundAccountRepository.openFundAccount(this, pr.fundAccountId)
                }
            }
            bottomView.txtTitleBottom.text = getString(R.string.e257) + PriceFormatter.formatNumber(pr.amount) + " " + SupermarketApp.currency
        }
        // This fund line is added in every case and has no click action, after the optional linked
        // one above.
        FormFieldView(self, container, FundAccountRepository.describeFund(pr.fundAccountId), false, false, getString(if (incoming) R.string.e301 else R.string.e635), 0, 0, 0, 0)
        FormFieldView(self, container, pr.method, false, false, getString(if (incoming) R.string.sherh_dariafti else R.string.sherhtahkimi), 0, 0, 0, 0)
        FormFieldView(self, container, pr.note, false, false, getString(R.string.e487), 0, 0, 0, 0)

        FormFieldView(self, container, pr.extraInfo, false, false, getString(if (incoming) R.string.em447 else R.string.e634), 0, 0, 0, 0)
        // A buySellId of 0 or less means no linked buy/sell, so no link row is added; the value
        // and label pair follow the direction.
        if (buySellId > 0) {
            if (incoming) {
                FormFieldView(self, container, getString(R.string.e310), false, false, getString(R.string.e247), 0, 2, 0, 0) {
                    startActivity(Intent(self, ActivityViewBuySell::class.java).apply { putExtra("buy_sell_id", buySellId) })
                }
            } else {
                FormFieldView(self, container, getString(R.string.e642), false, false, getString(R.string.e250), 0, 2, 0, 0) {
                    startActivity(Intent(self, ActivityViewBuySell::class.java).apply { putExtra("buy_sell_id", buySellId) })
                }
            }
        }

        // Marketer records need admin rights and a network connection, otherwise the screen
        // closes. The receiver field then shows a wait button until MarketerLoader calls back,
        // then shows the loaded key and drops its buttons.
        if (pr.marketer == 1) {
            if (!MarketerPermissions.isAdmin) {
                showErrorAndFinish()
                return
            }
            if (!AppUtils.isNetworkConnected()) {
                AppUtils.showToastRes(this, R.string.kontarl_etsalkhod)
                finish()
                return
            }
            fieldBenef.showWaitBtn()
            MarketerLoader.loadMarketer(this, pr.receiverId) { sub ->
                fieldBenef.setTextContent(sub.key.toString())
                fieldBenef.clearButtons()
            }
            // The empty listener replaces the person-opening click set when the field was created.
            fieldBenef.setOnClickListener { }
        }

        // Appends Product.showRecord's rows for the "pay_recive" type and this id after all the
        // fields.
        Product.showRecord(this, container, "pay_recive", payReciveId)
        // Insets are applied last, once all views are in place.
        AppUtils.applyWindowInsets(window.decorView as ViewGroup)
    }

    companion object {
        @SuppressLint("SetTextI18n")
        fun showBottomSheet(activity: ActivityRoot, id: Long, position: Int) {
            val pr = Records.getPayReceive(id)
            val receiverId = pr.receiverId
            val payerId = pr.payerId
            val imageVersion = pr.productId
            // Here a missing payer sets isPayment; that hides the SMS row and selects the editPay
            // permission for delete.
            val isPayment = payerId == Constants.NO_ID

            val bs = SheetDialog(activity)
            val v = activity.layoutInflater.inflate(R.layout.popup_bottom_image_menu, null)
            val img: CircleImageView = v.findViewById(R.id.imageAvatar)
            val txtTitle: TextView = v.findViewById(R.id.txtTitle)
            val container: LinearLayout = v.findViewById(R.id.container)

            txtTitle.text = activity.getString(R.string.e441)
            ImageLoader().displayImage(activity, "pay_recive_$id", img, imageVersion)

            // پیامک
            if (PremiumManager.isSmsPanel && !isPayment) {
                AppUtils.addRowView(activity, container,
                    activity.getString(R.string.e483) + " (" + activity.getString(R.string.sms_panel_hint) + ")",
                    activity.getString(R.string.vazeiyat)) {
                    // The SMS is sent only when the popup is confirmed; the sheet is dismissed
                    // right away in either case.
                    val message = activity.getString(R.string.em297)
                    PopUps.showDefaultPopUp(activity,
                        "ارسال پیامک دریافت", "", message, "") {
                        SmsPanel.sendReceiveSms(activity, id)
                    }
                    bs.dismiss()
                }
            }

            // This row opens the edit form and, unlike the others, leaves the sheet open.
            AppUtils.addRowView(activity, container, activity.getString(R.string.e252), activity.getString(R.string.virayeshe_etelaat)) {
                val intent = Intent(activity, ActivityAddOrEditPayRecive::class.java)
                intent.putExtra("pay_recive_id", id)
                activity.startActivity(intent)
            }
            AppUtils.addRowView(activity, container, activity.getString(R.string.em444), activity.getString(R.string.vazeiyat)) {
                DialogUtils.showChequeDialog(activity.self, id)
                bs.dismiss()
            }
            AppUtils.addRowView(activity, container, activity.getString(R.string.em273), activity.getString(R.string.hazf_etelaat)) {
                // As in loadPayRecive, canAccess returning true counts as denied, and the calling
                // activity shows its error and finishes.
                val denied = if (isPayment) {
                    MarketerPermissions.canAccess(MarketerPermissions.editPay, id)
                } else {
                    MarketerPermissions.canAccess(MarketerPermissions.editRecive, id)
                }
                if (denied) {
                    activity.showErrorAndFinish()
                    bs.dismiss()
                    return@addRowView
                }
                confirmDelete(activity, id, position)
                bs.dismiss()
            }

            AppUtils.showBottomSheet(activity.self, bs, v)
        }

        fun confirmDelete(activity: ActivityRoot, id: Long, position: Int) {
            // The direction is read again through PayReciveTable.getPayerId; a missing payer
            // selects the em263 and em262 texts.
            val isPayment = PayReciveTable.getPayerId(id) == Constants.NO_ID
            val message = activity.getString(if (isPayment) R.string.em263 else R.string.em279)
            val messageDetails = activity.getString(if (isPayment) R.string.em262 else R.string.em320)

            PopUps.showDefaultPopUp(activity, message, messageDetails) {
                removeAfterDelete(id, activity, activity, position)
            }
        }
        /**
         * confirmDelete passes the same object as ctx and activity. Other activity types only get
         * the toast after the delete.
         */
        private fun removeAfterDelete(id: Long, ctx: ActivityRoot, activity: ActivityRoot, position: Int) {
            PayReciveTable.delete(id, true)
            AppUtils.showToastRes(ctx, R.string.delete_successful)
            // On this screen the activity just finishes; on both list screens the item at position
            // is removed from allItems and the adapter is notified, and only then is it dropped
            // from shownItems.
            when (activity) {
                is ActivityViewPayResive -> ctx.finish()
                is ActivityReport -> {
                    // Order matters: allItems.remove looks up the object at shownItems[position]
                    // before removeAt shifts the later items down.
                    activity.allItems.remove(activity.shownItems[position])
                    activity.adapter.notifyItemRemoved(position)
                    activity.shownItems.removeAt(position)
                }
                is ActivityLists -> {
                    activity.allItems.remove(activity.shownItems[position])
                    activity.adapter.notifyItemRemoved(position)
                    activity.shownItems.removeAt(position)
                }
            }
        }
    }
}
