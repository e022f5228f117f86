/*
 * Lets the user edit the draft texts kept in DraftSettings. onCreate adds a note, a checkbox and
 * six text fields to the layout container, and prefills each from its DraftSettings property. The
 * checkbox value is stored as soon as it changes. The text fields are copied into DraftSettings
 * only by onExitConfirmed, which the bottom card triggers and which then shows a toast and closes
 * the screen.
 */
package ir.zallemex.supermarket.draft

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.rey.material.widget.CheckBox
import ir.zallemex.supermarket.R
import tools.AppUtils
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText
import tools.custom_views.ViewFactory

class ActivityMakeDraft : ActivityRoot() {
    lateinit var lytAll: LinearLayout
    lateinit var edtBuy: MyEditText
    lateinit var edtSell: MyEditText
    lateinit var edtPay: MyEditText
    lateinit var edtRecive: MyEditText
    lateinit var edtDebit: MyEditText
    lateinit var edtExtensionName: MyEditText
    lateinit var chkAddExtension: CheckBox
    /**
     * When isImageCropped is set, back shows showExitDialog instead of leaving; otherwise the
     * normal back handling runs, and this method writes no text field to DraftSettings.
     */
    public override fun onBackPressed() {
        if (isImageCropped) showExitDialog()
        else super.onBackPressed()
    }

    /**
     * Each DraftSettings setter stores its value right away under a key for the current user, so
     * the six fields are saved one after another before the toast.
     */
    override fun onExitConfirmed() {
        val settings = DraftSettings
        settings.personDebitDraft = edtDebit.string
        settings.buyDebit = edtBuy.string
        settings.sellDebit = edtSell.string
        settings.payDebit = edtPay.string
        settings.receiveDebit = edtRecive.string
        settings.extensionName = edtExtensionName.string
        AppUtils.showToastRes(this, R.string.msg_draft_saved)
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the cost group layout; only its R.id.layout container is used, as the parent for
        // every view built below.
        setContentView(R.layout.activity_add_cost_group)
        lytAll = findViewById(R.id.layout)
        setPageTitle(getString(R.string.title_for_replace))
        setTitleResId(R.string.title_draft_settings)
        bottomView.txtRight.visibility = View.GONE
        disableSwipeRefresh()

        // Highlighted note at the top, padded equally on all four sides by the dp10 dimension.
        var hintView = ViewFactory.createTextView(self, lytAll, getString(R.string.msg_can_be_empty), gravity = Gravity.START)
        hintView.setTextSize(AppUtils.getDimensionDp(R.dimen.sp_size2))
        hintView.setBackgroundResource(R.drawable.red_tomato)
        AppUtils.getDimensionPx(R.dimen.dp10).toInt().let { hintView.setPadding(it, it, it, it) }

        chkAddExtension = ViewFactory.createCheckBox(self, lytAll, getString(R.string.msg_add_name_of_person_at_the_end))

        // Views are added to lytAll in creation order, which sets their order on screen; each
        // field starts with the stored value, or with that property's default when nothing is
        // stored.
        edtExtensionName = MyEditText(self, lytAll, DraftSettings.extensionName
                , getString(R.string.msg_extension_of_name), inputType = 3, maxLength = 200)
        edtDebit = MyEditText(self, lytAll, DraftSettings.personDebitDraft
                , getString(R.string.msg_person_debit_draft), inputType = 7, maxLength = 2000)
        edtBuy = MyEditText(self, lytAll, DraftSettings.buyDebit
                , getString(R.string.msg_buy_debit), inputType = 7, maxLength = 2000)
        edtSell = MyEditText(self, lytAll, DraftSettings.sellDebit
                , getString(R.string.msg_sell_debit), inputType = 7, maxLength = 2000)
        edtPay = MyEditText(self, lytAll, DraftSettings.payDebit
                , getString(R.string.title_pay_debit), inputType = 7, maxLength = 2000)
        edtRecive = MyEditText(self, lytAll, DraftSettings.receiveDebit
                , getString(R.string.title_receive_debit), inputType = 7, maxLength = 2000)
        // The stored value is applied before the listener is attached below, so loading it does
        // not write it back.
        chkAddExtension.setCheckedImmediately(DraftSettings.insertPersonName)

        // Persists on every toggle, apart from the save button, so a change is kept even if the
        // user leaves with back.
        chkAddExtension.setOnCheckedChangeListener { checkBox, b -> DraftSettings.insertPersonName = b }
        // The bottom card is the one path in this screen that saves the text fields.
        bottomView.cardView.setOnClickListener { onExitConfirmed() }
    }
}
