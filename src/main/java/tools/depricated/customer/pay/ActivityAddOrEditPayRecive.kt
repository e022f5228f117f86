/*
 * Records one money movement between a person and a fund account: either a receipt from a person
 * or a withdrawal paid to a person, as a new pay_recive row or an edit of an existing one.
 * onCreate reads the intent extras, picks edit or new mode from whether a pay_recive_id was
 * passed, and picks the direction. load then builds the form into lytAll and, in edit mode, fills
 * it through loadFromDb. The bottom bar's centre button runs onExitConfirmed, which hands edits to
 * saveToDb or inserts the pay_recive row with a matching deposit or withdrawal row. The addColumn
 * calls in load pair fields with column names that both save paths turn into row values.
 */
package tools.depricated.customer.pay

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import fund.FundAccountRepository
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import java.util.ArrayList
import tools.AppUtils
import tools.Constants
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.DB.Records
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.FormFieldView
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.my_selector.other.ActivitySelectList
import tools.sms_panel.SmsPanel

class ActivityAddOrEditPayRecive : ActivityRoot() {
    /**
     * When above zero, load fixes the receiver to this id and takes its label from the "name"
     * extra, and person selection is never wired up.
     */
    private var marketerId: Long = 0
    lateinit var edtPayer: FormFieldView
    lateinit var edtReciver: FormFieldView
    lateinit var edtPay: MyEditText
    lateinit var edtDateTime: MyDateView
    /**
     * Both ids default to -1 when the intent has no extra, so a value below 1 means "no person
     * chosen" to the balance checks.
     */
    var payerId: Long = 0
    var receiverId: Long = 0
    private var payerName: String = ""
    private var receiverName: String = ""
    /**
     * A nonzero id passed in the intent means edit mode; otherwise onCreate generates a fresh id
     * before any save path uses it.
     */
    var payReciveId: Long = 0
        private set
    private var productId: Long = 0
    private var buySellId: Long = 0
    /**
     * True means money leaves a fund to the receiver, so only the receiver is selectable; false
     * means a receipt, so only the payer is.
     */
    private var isWithdrawal: Boolean = false
    /**
     * Draft mode hides the fill button and makes onExitConfirmed store an is_draft row, returning
     * its id to the caller instead of writing ledger rows.
     */
    private var isDraft: Boolean = false
    private var edtOff: MyEditText? = null
    lateinit var edtFund: FormFieldView
    var fundAccId: Long = 0
    lateinit var edtPayMethod: MyEditText
    lateinit var edtInfo: MyEditText
    lateinit var btnCheckOut: View
    lateinit var lytAll: LinearLayout


    /**
     * Does nothing for receipts. Otherwise it opens the person picker, shows the chosen name and
     * re-evaluates the fill button against the new person's balance.
     */
    private fun onReceiverClick(v: View) {
        if (isWithdrawal) {
            ActivitySelectList.select(
                self,
                "person"
            ) { result ->
                receiverId = result
                edtReciver.setTextContent(
                    Person.getName(
                        receiverId
                    )
                )
                // Only admins see the balance, appended after the name with the app currency, for
                // example "Name  (balance: -150 currency)".
                if (MarketerPermissions.isAdmin()) {
                    edtReciver.setTextContent(
                        Person.getName(
                            receiverId
                        ) + "  (" +
                                getString(R.string.balance) + ": " + PriceFormatter.formatSigned(
                            Person.getBalance(
                                receiverId
                            )
                        ) + " " +
                                SupermarketApp.currency + ")"
                    )
                }
                updateCheckOutButton()
            }
        }
    }

    /**
     * Mirror of onReceiverClick for receipts: the payer is the selectable side and withdrawals
     * ignore the click.
     */
    private fun onPayerClick(v: View) {
        if (!isWithdrawal) {
            ActivitySelectList.select(
                self,
                "person"
            ) { result ->
                payerId = result
                edtPayer.setTextContent(
                    Person.getName(
                        payerId
                    )
                )
                if (MarketerPermissions.isAdmin()) {
                    edtPayer.setTextContent(
                        Person.getName(
                            payerId
                        ) + "  (" +
                                getString(R.string.balance) + ": " + PriceFormatter.formatSigned(
                            Person.getBalance(
                                payerId
                            )
                        ) + " " +
                                SupermarketApp.currency + ")"
                    )
                }
                updateCheckOutButton()
            }
        }
    }

    /**
     * Copies the chosen person's outstanding balance into the amount field, but only when its sign
     * matches the direction, the same test updateCheckOutButton uses to show the button.
     */
    private fun onFillAmountClick(v: View) {
        // Math.max picks whichever side holds a real person id; with payer -1 and receiver 42 it
        // yields 42. Below 1 means neither side was chosen.
        if (Math.max(payerId, receiverId) < 1) {
            AppUtils.showToastRes(
                this,
                R.string.cannotTransferWithSamePersonSelected
            )
            return
        }

        // For a withdrawal a balance of -150 fills 150; a non-negative balance leaves the field
        // untouched. For a receipt only a positive balance is copied.
        val balance = Person.getBalance(Math.max(payerId, receiverId))
        if (isWithdrawal) {
            if (balance < 0) edtPay.setText(Math.abs(balance))
        } else {
            if (balance > 0) edtPay.setText(balance)
        }
    }

    /**
     * Builds every form field into lytAll in display order, so onCreate must assign lytAll before
     * calling this. Fields that other methods read are created here, and loadFromDb runs last so
     * it has fields to fill.
     */
    fun load() {
        imageView = MyImageView(
            self,
            lytAll
        ) { PopUps.showImportImageDialog(this) }.img

        // Initial labels come from the ids onCreate read from the intent; loadFromDb overwrites
        // them in edit mode.
        edtPayer = FormFieldView(
            self,
            lytAll,
            Person.getName(payerId),
            false,
            false,
            getString(R.string.payer)
        )
        edtReciver = FormFieldView(
            self,
            lytAll,
            Person.getName(receiverId),
            false,
            false,
            getString(R.string.receiver)
        )

        //--- event
        if (buySellId == 0L && marketerId == 0L && !hasFingerprintPending()) {
            // Person pickers are wired only for a new, stand-alone record: an invoice link, a
            // marketer or edit mode keeps both sides fixed.
            edtReciver.setOnClickListener { v: View ->
                this.onReceiverClick(
                    v
                )
            }
            edtPayer.setOnClickListener { v: View -> this.onPayerClick(v) }
        }

        // For receipts the label carries the currency in parentheses; withdrawals get the plain
        // amount label.
        edtPay = MyEditText(
            self,
            lytAll,
            "",
            if (isWithdrawal) getString(R.string.amount) else getString(R.string.payAmount) + " ( " +
                    SupermarketApp.currency + " )",
            inputType = MyEditText.decimalMode
        )

        // Binds the field to the "amount" column so both save paths write it into pay_recive.
        addColumn(edtPay, "amount")
        // btnCheckOut is assigned here and read by updateCheckOutButton, so the next call must
        // come after this line or the lateinit field is unset.
        btnCheckOut = edtPay.addButton(
            getString(R.string.fill),
            R.string.fillWithBalance
        ) { v: View -> this.onFillAmountClick(v) }

        updateCheckOutButton()

        // The form starts on the default fund account; the picker below replaces fundAccId and its
        // label.
        fundAccId = FundAccountRepository.getDefaultFundAccId()
        edtFund = FormFieldView(
            self,
            lytAll,
            FundAccountRepository.getName(fundAccId),
            false,
            false,
            (if (isWithdrawal) getString(R.string.payFund) else getString(R.string.reciveFund))
        ) {
            ActivitySelectList.select(
                self,
                "fund_acc"
            ) { result ->
                fundAccId = result
                edtFund.setTextContent(
                    FundAccountRepository.getName(fundAccId)
                )

                // The description line tells cash funds apart from all other fund types.
                if (FundAccountRepository.getType(fundAccId) == FundAccountRepository.getTypeCash()) {
                    edtFund.setDescText1(getString(R.string.cash))
                } else {
                    edtFund.setDescText1(getString(R.string.cashLessFund))
                }
            }
        }

        edtPayMethod = MyEditText(
            self,
            lytAll,
            "",
            getString(R.string.method)
        )
        addColumn(edtPayMethod, "method")


        edtInfo = MyEditText(
            self,
            lytAll,
            "",
            getString(R.string.more),
            maxLine = 10,
            maxLength = 1000
        )
        addColumn(edtInfo, PayReciveTable.getInfoColumn())


        edtDateTime = MyDateView(
            self,
            lytAll,
            null,
            "",
            if (isWithdrawal) getString(R.string.withdrawDate) else getString(R.string.receiveDate),
            AppUtils.getDateTimeLabel()
        )
        addColumn(edtDateTime, PayReciveTable.getDateTimeColumn())




        // A marketer record forces the receiver id after the person fields were built, so only the
        // label text is replaced here.
        if (marketerId > 0) {
            receiverId = marketerId
            edtReciver.setTextContent("" + intent.getStringExtra("name"))
            if (edtOff != null) edtOff!!.setVisibility(View.GONE)
        }

        // Edit mode: loadFromDb replaces the intent-derived ids and the empty field values with
        // the stored record.
        if (hasFingerprintPending()) {
            loadFromDb()
        }
    }


    /**
     * Edit path only, reached from onExitConfirmed when a pay_recive_id was passed. It updates or
     * creates the linked ledger row, rewrites the pay_recive row and queues every touched row for
     * server sync, then closes the screen.
     */
    fun saveToDb() {
        // --- ذخیره تصویر
        if (croppedBitmap != null) AppUtils.saveBitmapToFile(
            croppedBitmap!!, "pay_recive_$payReciveId.jpg"
        )


        // Read before the ledger row is rewritten, so a change of fund account can still queue the
        // previous account for sync.
        val oldFundAccId: Long
        if (isWithdrawal) {
            var values = ArrayList<KeyValue>()

            values.add(KeyValue("fund_acc_id", "" + fundAccId))
            values.add(KeyValue("price", "" + edtPay.double))
            values.add(
                KeyValue(
                    WithdrawalTable.getDateTimeColumn(),
                    edtDateTime.string
                )
            )

            // A result above 0 means a withdrawal is already linked to this pay_recive and is
            // updated in place; otherwise a new one is inserted.
            val oldWithdrawalId = WithdrawalTable.findIdByPayRecive(
                payReciveId
            )
            oldFundAccId = WithdrawalTable.findFundAccId(oldWithdrawalId)
            // Updating an existing withdrawal also rewrites its person and pay_recive link. A
            // fresh insert carries them as well, along with fund, price and date.
            if (oldWithdrawalId > 0) {
                values.add(KeyValue("person_id", "" + receiverId))
                values.add(KeyValue("pay_recive_id", "" + payReciveId))

                DB.updateOneWhere(
                    "withdrawal",
                    values,
                    KeyValue("withdrawal_id", "" + oldWithdrawalId),
                    true
                )
            } else {
                values.add(KeyValue("person_id", "" + receiverId))
                values.add(KeyValue("pay_recive_id", "" + payReciveId))
                DB.insert("withdrawal", values, true)
            }
        } else {
            var values = ArrayList<KeyValue>()

            values.add(KeyValue("fund_acc_id", "" + fundAccId))
            values.add(KeyValue("price", "" + edtPay.double))
            values.add(
                KeyValue(
                    DepositTable.getDateTimeColumn(),
                    edtDateTime.string
                )
            )

            // Deposits are found by the last id linked to this pay_recive. An update keeps the
            // stored person and link; only an insert adds them.
            val oldDepositId = DepositTable.findLastIdByPayReciveId(
                payReciveId
            )
            oldFundAccId = DepositTable.sumByFundAccId(oldDepositId)
            if (oldDepositId > 0) {
                DB.updateOneWhere(
                    "deposit",
                    values,
                    KeyValue("deposit_id", "" + oldDepositId),
                    true
                )
            } else {
                // New deposits record the payer as the person, while withdrawals use the receiver.
                values.add(KeyValue("pay_recive_id", "" + payReciveId))
                values.add(KeyValue("person_id", "" + payerId))
                DB.insert("deposit", values, true)
            }
        }


        // بروزرسانی اطلاعات
        val values2 = ArrayList<KeyValue>()
        // Every bound field (amount, method, info, date) is written from its current input, so
        // edited values replace the stored ones.
        for (editColumn in columns) {
            values2.add(
                KeyValue(
                    editColumn.columnName,
                    AppUtils.getInputValue(editColumn.edt)
                )
            )
        }

        // fund_acc_id is added separately because the fund picker is not a bound column.
        values2.add(KeyValue("fund_acc_id", "" + fundAccId))
        DB.updateOneWhere(
            "pay_recive",
            values2,
            KeyValue(
                "pay_recive_id",
                "" + payReciveId
            ),
            true
        )


        // افزودن به لیست به روز رسانی سرور
        DbTableHelper.markRowForUpdate(
            "fund_acc", fundAccId
        )
        // Both the new and the previous fund account are queued, so when the fund changed both
        // balances reach the server.
        DbTableHelper.markRowForUpdate(
            "fund_acc",
            oldFundAccId
        )
        DbTableHelper.markRowForUpdate(
            "person",
            payerId
        )
        DbTableHelper.markRowForUpdate(
            "person",
            receiverId
        )
        // Queued even when buySellId is 0.
        DbTableHelper.markRowForUpdate("buy_sell", buySellId)


        AppUtils.showToastRes(this, R.string.dataModifyedSuccessfully)

        // Closing here means no SMS offer and no Person.updateTotals call, unlike the new-record
        // path.
        finish()
    }

    /**
     * Save handler for the bottom button. Validation runs first, edits branch off to saveToDb, and
     * new records become one pay_recive row plus, for a positive amount, one deposit or withdrawal
     * row.
     */
    override fun onExitConfirmed() {
        // ثبت رکورد جدید برای دریافت و پرداخت
        if (payerId == Constants.SYSTEM_USER && receiverId == Constants.SYSTEM_USER && marketerId == 0L) {
            AppUtils.showToastRes(
                this,
                R.string.cannotTransferWithSystemUser
            )
            return
        }

        // Both sides still at their -1 default (or 0) means no person was chosen at all.
        if (payerId <= 0 && receiverId <= 0) {
            AppUtils.showToastRes(
                this,
                R.string.cannotTransferWithSamePersonSelected
            )
            return
        }


        // The edit path returns before the amount check, so a zero amount is only rejected for new
        // records.
        if (hasFingerprintPending()) {
            saveToDb()
            return
        }


        // Shows a hint on the field instead of a toast and keeps the screen open.
        if (edtPay.double == 0.0) {
            edtPay.setHintDescRes(R.string.enterDesiredAmount)
            return
        }

        // --- ذخیره تصویر
        if (croppedBitmap != null) {
            AppUtils.saveBitmapToFile(croppedBitmap!!, "pay_recive_$payReciveId.jpg")
        }


        // ثبت در دیتابیس محلی

        val values = ArrayList<KeyValue>()
        // The pre-generated id is stored explicitly so the image file name and the ledger rows
        // below share it.
        values.add(KeyValue("pay_recive_id", "" + payReciveId))
        values.add(KeyValue("buy_sell_id", "" + buySellId))
        values.add(KeyValue("payer_id", "" + payerId))
        values.add(KeyValue("receiver_id", "" + receiverId))
        values.add(KeyValue("fund_acc_id", "" + fundAccId))
        for (attr in columns) {
            values.add(
                KeyValue(
                    attr.columnName,
                    AppUtils.getInputValue(attr.edt)
                )
            )
        }

        // --- ذخیره پیش نویس
        if (isDraft) {
            // Drafts skip the ledger rows, the totals update and the SMS offer.
            values.add(KeyValue("is_draft", "1"))
            DB.insert("pay_recive", values, false)

            val data = Intent()
            // The caller receives the table's highest id as the new draft's id.
            data.putExtra("pay_recive_id", PayReciveTable.getMaxId())
            setResult(RESULT_OK, data)

            finish()
            return
        }

        if (buySellId > 0) {
            values.add(KeyValue("off", "" + (if (edtOff != null) edtOff!!.double else "0")))
        }

        // Marketer rows are flagged so they can be told apart from ordinary receipts.
        if (marketerId > 0) values.add(KeyValue("is_marketer", "1"))
        DB.insert("pay_recive", values, true)


        // --- ثبت برداشت برای صورت حساب شخص
        if (edtPay.double > 0) {
            if (isWithdrawal) {
                val values2 = ArrayList<KeyValue>()
                // Math.max again selects the real person side, as in onFillAmountClick.
                values2.add(KeyValue("person_id", "" + Math.max(payerId, receiverId)))
                values2.add(KeyValue("fund_acc_id", "" + fundAccId))
                values2.add(KeyValue("price", "" + edtPay.double))
                values2.add(KeyValue("pay_recive_id", "" + payReciveId))
                values2.add(
                    KeyValue(
                        WithdrawalTable.getDateTimeColumn(), edtDateTime.string
                    )
                )

                DB.insert("withdrawal", values2, true)
                // Called right after the ledger insert, so the fund account reflects the new
                // movement.
                FundAccountRepository.update(fundAccId)
            } else {
                val values2 = ArrayList<KeyValue>()
                values2.add(KeyValue("person_id", "" + Math.max(payerId, receiverId)))
                values2.add(KeyValue("fund_acc_id", "" + fundAccId))
                values2.add(KeyValue("price", "" + edtPay.double))
                values2.add(KeyValue("pay_recive_id", "" + payReciveId))
                values2.add(
                    KeyValue(
                        DepositTable.getDateTimeColumn(), edtDateTime.string
                    )
                )
                DB.insert("deposit", values2, true)
                FundAccountRepository.update(fundAccId)
            }
        }


        AppUtils.showToastRes(this, R.string.dataSavedSuccessfully)

        // بروزرسانی سرمایه دارایی ها برای هر دو شخص
        if (payerId != Constants.SYSTEM_USER) Person.updateTotals(payerId)
        if (receiverId != Constants.SYSTEM_USER) Person.updateTotals(receiverId)

        // The popup below is shown through runWithActivity after this activity has been asked to
        // finish.
        finish()


        // Offered only for receipts and only when the SMS panel feature is active; the receipt is
        // sent only from the popup's third callback.
        if (!isWithdrawal && PremiumManager.isSmsPanel()) {
            ActivityRoot.runWithActivity { activity ->
                PopUps.showDefaultPopUp(
                    activity,
                    getString(R.string.sendSms),
                    "\u062f\u0631\u06cc\u0627\u0641\u062a \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062b\u0628\u062a \u0634\u062f.",
                    "\u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u0627\u0645\u06a9",
                    "",
                    null as Runnable?,
                    null as Runnable?,
                    Runnable {
                        SmsPanel.sendReceiveSms(
                            this,
                            payReciveId
                        )
                    })
            }
        }
    }

    /**
     * Shows the fill button only when filling makes sense: not in edit or draft mode, a person is
     * chosen, and their balance has the sign for this direction. Runs from load and after each
     * person pick.
     */
    fun updateCheckOutButton() {
        if (hasFingerprintPending() || isDraft) {
            btnCheckOut.setVisibility(View.GONE)
            return
        }

        // Neither id is a real person yet (for example both -1), so there is no balance to fill
        // from.
        if (Math.max(payerId, receiverId) < 1) {
            btnCheckOut.setVisibility(View.GONE)
            return
        }

        // بررسی اینکه آیا اختلاف حساب وجود دارد یا خیر
        val balance = Person.getBalance(Math.max(payerId, receiverId))
        btnCheckOut.setVisibility(View.VISIBLE)
        // Withdrawals need a negative balance and receipts a positive one; a zero balance hides
        // the button in both cases.
        if (isWithdrawal) {
            if (balance >= 0) btnCheckOut.setVisibility(View.GONE)
        } else {
            if (balance <= 0) btnCheckOut.setVisibility(View.GONE)
        }
    }

    /**
     * Fills the already-built fields from the stored record for edit mode and adopts its payer,
     * receiver, product and fund ids, which saveToDb later writes back.
     */
    fun loadFromDb() {
        //--- تصویر فاکتور
        ImageLoader().displayImage(
            self,
            "pay_recive_$payReciveId",
            img,
            productId
        )


        val payRecive = Records.getPayRecive(payReciveId)

        // A record whose note equals the draft key closes the screen instead of being shown for
        // editing.
        if (payRecive.note == Constants.DRAFT_KEY) {
            finish()
            return
        }

        // These overwrite the -1 intent defaults, so later saves and balance checks use the stored
        // parties.
        payerId = payRecive.payerId
        receiverId = payRecive.receiverId
        productId = payRecive.productId
        fundAccId = payRecive.fundAccountId

        edtPayer.setTextContent(Person.getName(payRecive.payerId))
        edtReciver.setTextContent(Person.getName(payRecive.receiverId))

        edtPay.setText("" + PriceFormatter.formatNumber(payRecive.amount))
        edtPayMethod.setText(payRecive.method)
        edtInfo.setText(payRecive.note)
        // The date field is filled from the record's extraInfo value.
        edtDateTime.setText(payRecive.extraInfo)
        fundAccId = payRecive.fundAccountId
        edtFund.setTextContent(FundAccountRepository.getName(fundAccId))
    }



    /**
     * Reads the extras, fixes the mode and direction before anything is drawn, then builds the
     * form.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_pay_recive)

        // -1 is the "not chosen" default that the balance and validation checks rely on.
        payerId = intent.getLongExtra("payer_id", -1)
        receiverId = intent.getLongExtra("receiver_id", -1)
        marketerId = intent.getLongExtra("marketer_id", 0)
        payReciveId = intent.getLongExtra("pay_recive_id", 0)
        buySellId = intent.getLongExtra("buy_sell_id", 0)
        // The draft flag's extra key is the same constant loadFromDb compares notes against.
        isDraft = intent.getBooleanExtra(Constants.DRAFT_KEY, false)

        // The flag is set before the id is generated, so it stays false for new records.
        fingerprintPending = (payReciveId != 0L)

        // New records get their id up front because the image file name and the ledger rows need
        // it before the row exists.
        if (payReciveId == 0L) payReciveId =
            DB.generateId("pay_recive")


        payerName = Person.getName(payerId)
        receiverName = Person.getName(receiverId)

        // Edit mode asks the table whether the stored payer is cash; new mode treats a system-user
        // payer as a withdrawal.
        if (hasFingerprintPending()) {
            isWithdrawal = PayReciveTable.isPayerCash(payReciveId)
        } else {
            isWithdrawal = (payerId == Constants.SYSTEM_USER)
        }


        // Edit mode shows edit titles and a save-changes button label; new mode shows creation
        // titles.
        if (hasFingerprintPending()) {
            val sTitle =
                getString(if (isWithdrawal) R.string.editCash else R.string.editRecive)
            setHeaderTitle(sTitle)

            setTitleResId(R.string.saveChangesButton)
        } else {
            val stitle =
                getString(if (isWithdrawal) R.string.newWithdraw else R.string.newReceive)
            setHeaderTitle(stitle)
            setTitleResId(R.string.continueCreateFactor)
        }


        if (hasFingerprintPending()) {
            if (isWithdrawal) {
                if (MarketerPermissions.canAccess(
                        MarketerPermissions.getEditPay(), buySellId
                    )
                ) {
                    showErrorAndFinish()
                }
            } else {
                if (MarketerPermissions.canAccess(
                        MarketerPermissions.getEditRecive(), buySellId
                    )
                ) {
                    showErrorAndFinish()
                }
            }
        } else {
            if (isWithdrawal) {
                if (MarketerPermissions.canAccess(
                        MarketerPermissions.getAddPay(), buySellId
                    )
                ) {
                    showErrorAndFinish()
                }
            } else {
                if (MarketerPermissions.canAccess(
                        MarketerPermissions.getAddRecive(), buySellId
                    )
                ) {
                    showErrorAndFinish()
                }
            }
        }


        // Must be assigned before load, which adds every field to this layout.
        lytAll = findViewById(R.id.layout_all)
        // The save handler runs through MyAsynTaskNew2 instead of directly from the click.
        bottomView.setCenterClickListener(
            MyAsynTaskNew2(
                { this.onExitConfirmed() }
            )
        )

        // Called last, after mode, direction and layout are all set, since load reads every one of
        // them.
        load()
    }

}
