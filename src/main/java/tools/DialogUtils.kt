/*
 * Builds the share dialogs for a person's account balance, for a buy/sell invoice and for a cheque
 * pay/receive record. Each one reuses the dialog_edit_number layout as an editable note prefilled
 * from DraftSettings templates, person data and record data. Checkboxes rebuild the note from
 * fixed text pieces. The confirm button passes the current note text and the person's phone to
 * showShareDialog, which sends it either to another app or by SMS after converting the digits.
 */
package tools

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.rey.material.widget.CheckBox

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.draft.DraftSettings
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person

import kotlin.math.max

import tools.DB.Records
import tools.custom_views.MyEditText
import tools.custom_views.ViewFactory

object DialogUtils {

    /**
     * Separator used in every note built here; applyCheckedTexts joins its text pieces with it.
     */
    private var newLine = "\n"


    // Rebuilds the note text from the base text and the parts selected by the two checkboxes.
    private fun applyCheckedTexts(
        cb2: CheckBox,
        cb1: CheckBox,
        etNote: MyEditText,
        personDebitDraft: String,
        buySellData: String,
        allDebitCredit: String
    ) {
        // The first checkbox argument decides whether buySellData is included, and the second
        // decides whether allDebitCredit is. The invoice callers pass their cb1 (current invoice)
        // first. With both checked the result is draft, newLine, buySellData, newLine,
        // allDebitCredit. Because buySellData already starts with newLine, a blank line separates
        // the draft from the items. Any manual edits in the note are replaced.
        if (cb2.isChecked) {
            if (cb1.isChecked) {
                val text = "$personDebitDraft$newLine$buySellData$newLine$allDebitCredit"
                etNote.setText(text)
            } else {
                val text = "$personDebitDraft$newLine$buySellData$newLine"
                etNote.setText(text)
            }
        } else {
            if (cb1.isChecked) {
                val text = "$personDebitDraft$newLine$allDebitCredit"
                etNote.setText(text)
            } else {
                val text = personDebitDraft
                etNote.setText(text)
            }
        }
    }


    /**
     * Shows the person's current balance as editable text and forwards it to the share dialog. The
     * dialog is shown before its views are filled, so the text and visibility changes below apply
     * to the live dialog. If the activity is finishing, show() is skipped but the views are still
     * configured.
     */
    fun showBalanceDialog(activity: Activity, personId: Long) {

        val mBuilder = AlertDialog.Builder(activity)
        val layoutInflater = activity.layoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_edit_number, null)
        mBuilder.setView(view)
        val dialog = mBuilder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (!activity.isFinishing) dialog.show()
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        // The balance checkbox and, further down, the close button are hidden because this layout
        // is shared with other dialogs.
        val cb = view.findViewById<View>(R.id.cb_show_money_balance)
        cb.visibility = View.GONE
        val tvOk = view.findViewById<TextView>(R.id.tv_ok)
        tvOk.text = activity.getText(R.string.copy_to_clipboard)
        tvTitle.setText(R.string.send_account_balance)
        val etNote = view.findViewById<MyEditText>(R.id.et_note)
        etNote.visibility = View.VISIBLE
        etNote.setMaxLine(50)
        etNote.setMaxLenght(5000)

        val phone = Person.getPhone(personId)
        val debitCredit = Person.getBalance(personId)
        val draftTexts = DraftSettings
        var personDebitDraft = ""
        // With insertPersonName on, the note starts with the person's name, a space and
        // extensionName, and the balance template is appended directly after it.
        if (draftTexts.insertPersonName) {
            personDebitDraft =
                Person.getName(personId) + " " + draftTexts.extensionName
        }
        personDebitDraft += draftTexts.personDebitDraft

        // A negative balance is labelled debit and shown with its sign flipped, so -1500 is
        // formatted from 1500. Zero and positive balances are labelled credit.
        if (debitCredit < 0) {
            val text = "$personDebitDraft $newLine " +
                    "${activity.getString(R.string.debit)} : " +
                    "${PriceFormatter.formatNumber(-debitCredit)} ${SupermarketApp.currency}"
            etNote.setText(text)
        } else {
            val text = "$personDebitDraft $newLine " +
                    "${activity.getString(R.string.credit)} : " +
                    "${PriceFormatter.formatNumber(debitCredit)} ${SupermarketApp.currency}"
            etNote.setText(text)
        }
        // Sends whatever the note holds at click time, so user edits are kept. This dialog is
        // dismissed after the share dialog is opened.
        tvOk.setOnClickListener {
            showShareDialog(activity, etNote.getString(), phone)
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.bt_close).visibility = View.GONE
        // Styling is applied to the whole inflated tree after all of its children have been set
        // up.
        AppUtils.styleViewGroup(view as ViewGroup)
    }


    /**
     * Builds an invoice summary for one buy/sell record. Two checkboxes are added at runtime to
     * optionally append the item list and the person's overall balance.
     */
    fun showInvoiceDialog(activity: Activity, buySellId: Long) {
        val mBuilder = AlertDialog.Builder(activity)
        val layoutInflater = activity.layoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_edit_number, null)
        mBuilder.setView(view)

        val dialog = mBuilder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing) dialog.show()

        val llCheckBox = view.findViewById<LinearLayout>(R.id.ll_check_box)
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val cb = view.findViewById<View>(R.id.cb_show_money_balance)
        cb.visibility = View.GONE
        val tvOk = view.findViewById<TextView>(R.id.tv_ok)
        tvOk.text = activity.getText(R.string.copy_to_clipboard)
        tvTitle.setText(R.string.invoice)
        val etNote = view.findViewById<MyEditText>(R.id.et_note)

        etNote.visibility = View.VISIBLE
        etNote.setMaxLine(50)
        etNote.setMaxLenght(5000)


        val cb1: CheckBox = ViewFactory.createCheckBox(
            activity,
            llCheckBox,
            activity.getString(R.string.print_current_invoice)
        )
        val cb2: CheckBox = ViewFactory.createCheckBox(
            activity,
            llCheckBox,
            activity.getString(R.string.print_duplicate_invoice)
        )
        cb1.applyStyle(R.style.TextMedium)
        cb2.applyStyle(R.style.TextMedium)
        cb1.setTextColor(Extensions.getColor(activity, R.color.colorPrimaryDark))
        cb2.setTextColor(Extensions.getColor(activity, R.color.colorPrimaryDark))


        // Chooses between the buyDebit and sellDebit draft templates further down.
        val isBuyer = BuySellRepo.isDefaultBuyer(buySellId)
        val buySellTemp = Records.getBuySell(buySellId)
        val personId: Long
        // Uses whichever of the buyer and seller ids is larger as the person whose name, balance
        // and phone are used. For example, buyerId 3 and sellerId 42 give 42.
        personId = max(buySellTemp.buyerId, buySellTemp.sellerId)
        val itemInvoiceText = activity.getString(R.string.items_text)
        val buySellData =
            newLine + itemInvoiceText + " : " + newLine + BuySellRepo.getInvoiceText(buySellId)

        // The amount already paid is the recorded pay plus the cheque amount linked to this
        // record. With amount 1000, pay 300 and cheques 200, the note shows 500 paid and 500
        // remaining.
        val preSum = buySellTemp.pay + ChequeTable.getBuySellAmount(buySellId)
        var personDebitDraft = ""

        val buySellDraftTexts = DraftSettings
        if (buySellDraftTexts.insertPersonName) {
            personDebitDraft =
                Person.getName(personId) + " " + buySellDraftTexts.extensionName
        }
        personDebitDraft += if (isBuyer) {
            buySellDraftTexts.buyDebit
        } else {
            buySellDraftTexts.sellDebit
        }
        val numberOfItems = activity.getString(R.string.items_number)
        val description = buySellTemp.note
        val finalPrice = activity.getString(R.string.final_price)
        val sAmount = PriceFormatter.formatNumber(buySellTemp.amount)
        val currency = SupermarketApp.currency
        val moneyDeposit = activity.getString(R.string.money_declared)
        val sPay = PriceFormatter.formatNumber(preSum)
        val remainder = activity.getString(R.string.remained_remaining)
        val sResidual = PriceFormatter.formatNumber(buySellTemp.amount - preSum)
        // Appends one labelled line each for the note, the final price, the paid amount and the
        // remainder, with the currency added after each amount.
        personDebitDraft += (newLine + numberOfItems + " : " + description + newLine
                + finalPrice + " : " + sAmount + " " + currency + newLine
                + moneyDeposit + " : " + sPay + " " + currency + newLine
                + remainder + " : " + sResidual + " " + currency)
        // Initial text matches the case where neither checkbox is checked in applyCheckedTexts.
        etNote.setText(personDebitDraft)

        val debitCredit = Person.getBalance(personId)
        val phone = Person.getPhone(personId)
        val priceFormatter = PriceFormatter
        // Same sign rule as in showBalanceDialog: below zero it is shown as debit with the
        // magnitude, otherwise as credit.
        val allDebitCredit: String = if (debitCredit < 0) {

            "${activity.getString(R.string.debit)} : " +
                    "${priceFormatter.formatNumber(-debitCredit)} ${SupermarketApp.currency}"
        } else {
            "${activity.getString(R.string.credit)} : " +
                    "${priceFormatter.formatNumber(debitCredit)} ${SupermarketApp.currency}"
        }

        // Both listeners ignore the event arguments and rebuild from the state of both boxes, so
        // toggling them in any order gives the same text for the same checked pair.
        cb2.setOnCheckedChangeListener { _, _ ->
            applyCheckedTexts(
                cb1,
                cb2,
                etNote,
                personDebitDraft,
                buySellData,
                allDebitCredit
            )
        }
        cb1.setOnCheckedChangeListener { _, _ ->
            applyCheckedTexts(
                cb1, cb2, etNote,
                personDebitDraft, buySellData, allDebitCredit
            )
        }
        tvOk.setOnClickListener {
            showShareDialog(activity, etNote.getString(), phone)
            dialog.dismiss()
        }
        view.findViewById<View>(R.id.bt_close).visibility = View.GONE
        AppUtils.styleViewGroup(view as ViewGroup)
    }


    /**
     * Builds the share text for one pay/receive record. A single checkbox appends the person's
     * overall balance.
     */
    fun showChequeDialog(activity: Activity, payReceiveId: Long) {
        val mBuilder = AlertDialog.Builder(activity)
        val layoutInflater = activity.layoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_edit_number, null)
        mBuilder.setView(view)

        val dialog = mBuilder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing) dialog.show()
        val llCheckBox = view.findViewById<LinearLayout>(R.id.ll_check_box)
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val cb = view.findViewById<View>(R.id.cb_show_money_balance)
        cb.visibility = View.GONE
        val tvOk = view.findViewById<TextView>(R.id.tv_ok)
        tvOk.text = activity.getText(R.string.copy_to_clipboard)

        val etNote = view.findViewById<MyEditText>(R.id.et_note)
        etNote.visibility = View.VISIBLE
        etNote.setMaxLine(50)
        etNote.setMaxLenght(5000)

        val cb1: CheckBox = ViewFactory.createCheckBox(
            activity, llCheckBox,
            activity.getString(R.string.print_duplicate_invoice)
        )
        cb1.applyStyle(R.style.TextMedium)
        cb1.setTextColor(Extensions.getColor(activity, R.color.colorPrimaryDark))

        val payReceiveRecord = Records.getPayReceive(payReceiveId)
        // As in the invoice dialog, the larger of the payer and receiver ids is taken as the
        // person.
        val personId = max(
            PayReciveTable.getPayerId(payReceiveId),
            PayReciveTable.getReceiverId(payReceiveId)
        )
        val debitCredit = Person.getBalance(personId)
        val phone = Person.getPhone(personId)
        val draftTexts = DraftSettings
        var text = ""

        if (draftTexts.insertPersonName) {
            text =
                Person.getName(personId) + " " + draftTexts.extensionName
        }
        // When the payer is CASH_PAYER_ID, the pay template and title are used; any other payer
        // gets the receive template and title.
        if (payReceiveRecord.payerId == Constants.CASH_PAYER_ID) {
            text += draftTexts.payDebit
            tvTitle.text = activity.getString(R.string.pay_deposit)
        } else {
            text += draftTexts.receiveDebit
            tvTitle.text = activity.getString(R.string.receive_deposit)
        }
        val textCheg = activity.getString(R.string.cheque)
        val description = payReceiveRecord.extraInfo
        val amount = activity.getString(R.string.amount)
        val sAmount = PriceFormatter.formatNumber(payReceiveRecord.amount)
        val currency = SupermarketApp.currency
        // The cheque line shows the record's extraInfo, and the amount line shows the formatted
        // amount plus the currency.
        text += (newLine + textCheg + " : " + description + newLine + amount + " : " + sAmount
                + " " + currency)

        val allDebitCredit = if (debitCredit < 0) {
            "${activity.getString(R.string.debit)} : " +
                    "${PriceFormatter.formatNumber(-debitCredit)} ${SupermarketApp.currency}"
        } else {
            "${activity.getString(R.string.credit)} : " +
                    "${PriceFormatter.formatNumber(debitCredit)} ${SupermarketApp.currency}"
        }
        // Fixed copies captured by the listener, which switches between the base text and the base
        // text plus a newLine and the balance.
        val finalText = text
        val finalAllBalance = allDebitCredit
        cb1.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                etNote.setText(finalText + newLine + finalAllBalance)
            } else {
                etNote.setText(finalText)
            }
        }
        // Sets the unchecked state's text after the listener is attached. Because the checkbox
        // starts unchecked, the base text is what first appears.
        etNote.setText(finalText)
        tvOk.setOnClickListener {
            showShareDialog(activity, etNote.getString(), phone)
            dialog.dismiss()
        }
        view.findViewById<View>(R.id.bt_close).visibility = View.GONE
        AppUtils.styleViewGroup(view as ViewGroup)
    }


    /**
     * Offers two ways to send textToShare: another app or SMS to phoneNumber. Both paths close
     * this dialog first and send the text with its digits converted by toPersianDigits, so the
     * shown note and the sent text can differ in their digits.
     */
    fun showShareDialog(activity: Activity, textToShare: String, phoneNumber: String) {

        val builder = AlertDialog.Builder(activity)
        val layoutInflater = activity.layoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_share, null)
        builder.setView(view)
        val dialog = builder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing) dialog.show()
        // Unlike the note dialogs, styling runs before the labels are set. The texts assigned
        // below are applied after that call.
        AppUtils.styleViewGroup(view as ViewGroup)
        val tvAnotherApp = view.findViewById<TextView>(R.id.tv_other_application)
        val tvSms = view.findViewById<TextView>(R.id.tv_sms)
        val tvOtherApplication = view.findViewById<TextView>(R.id.tv_other_application_text)
        val tvSmsText = view.findViewById<TextView>(R.id.tv_sms_text)
        tvAnotherApp.text = activity.getString(R.string.other_application)
        tvOtherApplication.text = activity.getString(R.string.other_application_text)
        tvSms.text = activity.getString(R.string.sms)
        tvSmsText.text = activity.getString(R.string.send_by_sms_text)
        val llShareAnotherApplication = view.findViewById<View>(R.id.ll_share_another_application)
        llShareAnotherApplication.setOnClickListener {
            dialog.dismiss()
            AppUtils.shareText(activity, AppUtils.toPersianDigits(textToShare))
        }
        val llShareSms = view.findViewById<View>(R.id.ll_share_sms)
        // The SMS path is the only one that uses phoneNumber, which comes from Person.getPhone in
        // each caller.
        llShareSms.setOnClickListener {
            dialog.dismiss()
            AppUtils.sendSms(activity, phoneNumber, AppUtils.toPersianDigits(textToShare))
        }
    }
}
