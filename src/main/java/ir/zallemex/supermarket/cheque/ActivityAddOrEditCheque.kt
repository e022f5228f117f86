/*
 * Provides a form screen for adding a new cheque or editing an existing one, which it stores in
 * the cheque table. onCreate reads the intent extras to choose the mode: a positive cheque_id
 * means editing. It then builds the views in order and finally calls initFieldBindings, which ties
 * the inputs to column names and, when editing, fills them through loadCheque. The centre bottom
 * button runs onExitConfirmed, which checks the form and inserts a new row, or hands editing over
 * to saveTransfer, which updates only the editable columns. All these methods share payerId,
 * receiverId, fundAccId and transferToId, and on each of the two party ids, -1 marks the user's
 * own side.
 */
package ir.zallemex.supermarket.cheque

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import fund.FundAccountRepository
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.person.Person
import tools.AnimationHelper
import tools.AppUtils
import tools.Constants
import tools.DB.DB
import tools.DB.KeyValue
import tools.Extensions
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.custom_views.CollapsibleLayout
import tools.custom_views.FormFieldView
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.my_selector.MySelector
import tools.my_selector.other.ActivitySelectList

/**
 * Each save builds KeyValue pairs from the bound columns plus explicit id columns. Editing can
 * change the amount, dates, bank details, account and transfer fields, but not the payer, receiver
 * or direction.
 */
class ActivityAddOrEditCheque : ActivityRoot() {

    lateinit var moreInfo: MyEditText

    lateinit var payerName: FormFieldView

    lateinit var reciverName: FormFieldView

    lateinit var chequeNumber: MyEditText

    lateinit var bankName: MyEditText

    lateinit var chequePrice: MyEditText

    lateinit var dueDate: MyDateView

    lateinit var account: FormFieldView

    lateinit var recive_date: MyDateView

    lateinit var transfer_data: MyDateView

    /**
     * Read from the buy_sell_id extra. When it is positive, onCreate fixes both parties from the
     * intent and locks the direction selector.
     */
    private var buySellId: Long = 0

    /**
     * -1 means the user's own side, 0 means no person picked, and a positive value is a person id.
     * receiverId uses the same encoding.
     */
    var payerId: Long = 0

    var receiverId: Long = 0

    private var chequeId: Long = 0

    /**
     * Set from the Constants.IS_DRAFT extra. A draft locks the person pickers and is inserted with
     * is_draft set to 1.
     */
    var isDraft = false
        private set

    /**
     * 0 when no account is chosen or after the account field's clear button is pressed.
     */
    var fundAccId = 0L

    /**
     * 0 means no transfer target. The clear button on txt_transfer_to resets it to 0.
     */
    var transferToId = 0L

    /**
     * Read by loadCheque from ChequeTable.updateTimeColumn and passed to ImageLoader with the
     * cheque photo.
     */
    private var ownerId: Long = 0


    lateinit var txt_transfer_to: FormFieldView


    lateinit var lytAll: LinearLayout

    /**
     * Item 0 is the paid direction (payer is myself) and item 1 is the received direction
     * (receiver is myself).
     */
    lateinit var payReciveTypeSelector: MySelector

    lateinit var transfer_expand: CollapsibleLayout

    // Passe à false quand l'utilisateur ignore l'avertissement de payeur/receveur manquant
    private var checkPersons = true


    /**
     * Runs the checks in a fixed order, and the first failing check returns without saving: both
     * parties empty, transfer target equal to a party, missing person (which can be ignored), then
     * empty price.
     */
    override fun onExitConfirmed() {
        if (isFingerprintPending) {
            // En mode édition : mise à jour du chèque existant
            saveTransfer()
            return
        }

        // -1 marks the "myself" side set by the selector, and 0 means no person was picked. The
        // save is rejected only when neither side is set at all.
        if (payerId == 0L && receiverId == 0L) {
            AppUtils.showToastRes(this, R.string.receiverAndPayerCantBeEmpty)
            return
        }

        // For example, with payerId 42 and transferToId 42, the save is refused and the transfer
        // field is animated. A value of 0 skips this check.
        if (transferToId > 0 && (transferToId == payerId || transferToId == receiverId)) {
            AnimationHelper.playLoadedAnimation(self, txt_transfer_to)
            AppUtils.showToastRes(this, R.string.senderCantBeReceipent)
            return
        }

        // In paid mode the missing side is the receiver, and in received mode it is the payer.
        // Choosing ignore sets checkPersons to false and re-enters this method, so later saves on
        // this screen skip the prompt too.
        if (checkPersons) {
            if (payReciveTypeSelector.currentSelectedItem == 0) {
                if (receiverId == 0L) {
                    PopUps.showDefaultPopUp(
                        self,
                        getString(R.string.notice),
                        getString(R.string.msg_noPayer_fill),
                        getString(R.string.ignore),
                        getString(R.string.cancel),
                        onYes = { skipPayerCheck() }
                    )
                    return
                }
            } else {
                if (payerId == 0L) {
                    PopUps.showDefaultPopUp(
                        self,
                        getString(R.string.notice),
                        getString(R.string.msg_noReceriver_fill),
                        getString(R.string.ignore),
                        getString(R.string.cancel),
                        onYes = { skipReceiverCheck() }
                    )
                    return
                }
            }
        }

        // An empty amount stops the save and marks the price field instead of showing a toast.
        if (chequePrice.string.length < 1) {
            chequePrice.setHintDescRes(R.string.price)
            return
        }

        // A new id is generated on every save attempt that gets this far, and the photo file is
        // named after it, so the id must exist before the bitmap is written.
        chequeId = DB.generateId("cheque")

        if (croppedBitmap != null) AppUtils.saveBitmapToFile(croppedBitmap!!, "cheque_" + chequeId + ".jpg")

        val list = ArrayList<KeyValue>()

        // Each bound column is stored as text, with the "" prefix turning the input value into a
        // string.
        for (editViewCoulumns in columns) {
            list.add(
                KeyValue(
                    editViewCoulumns.columnName,
                    "" + AppUtils.getInputValue(editViewCoulumns.edt)
                )
            )
        }

        list.add(KeyValue("cheque_id", "" + chequeId))
        list.add(KeyValue("buy_sell_id", "" + buySellId))
        list.add(KeyValue("payer_id", "" + payerId))
        list.add(KeyValue("receiver_id", "" + receiverId))
        list.add(KeyValue("fund_acc_id", "" + fundAccId))
        // New cheques are stored with is_passed 1. loadCheque refuses to edit a row whose
        // is_passed is 2.
        list.add(KeyValue("is_passed", "1"))
        list.add(KeyValue("transfer_to_id", "" + transferToId))
        list.add(KeyValue("transfer_date_time", "" + transfer_data.string))
        // Because the user's own side is -1, taking the larger id picks the other party. For
        // example, max(-1, 42) gives 42, and that person's name is stored.
        list.add(KeyValue("name", "" + Person.getName(Math.max(payerId,receiverId))))

        // Drafts are inserted with a false final argument and return ChequeTable.lastInsertedId as
        // cheque_id, while normal saves return the generated chequeId.
        if (isDraft) {
            list.add( KeyValue("is_draft", "1"))
            DB.insert("cheque", list, false)
            val returnIntent = Intent()
            returnIntent.putExtra("cheque_id", ChequeTable.lastInsertedId)
            setResult(Activity.RESULT_OK,returnIntent)
            finish()
            return
        }
        DB.insert("cheque", list,true)
        val returnIntent = Intent()
        returnIntent.putExtra("cheque_id", chequeId)
        setResult(Activity.RESULT_OK,returnIntent)
        finish()
    }

    /**
     * Called from the ignore button of the missing-receiver popup, then retries the save without
     * the person check.
     */
    private fun skipPayerCheck() {
        checkPersons = false
        onExitConfirmed()
    }

    /**
     * Called from the ignore button of the missing-payer popup, then retries the save without the
     * person check.
     */
    private fun skipReceiverCheck() {
        checkPersons = false
        onExitConfirmed()
    }

    /**
     * Must run after every bound view exists. onCreate calls it last, and loadCheque depends on it
     * to fill the fields when editing.
     */
    fun initFieldBindings() {
        // Clearing drops the binding that onCreate added earlier, so the list holds just these
        // six. Both save paths write transfer_date_time explicitly instead.
        columns.clear()
        columns.add(EditColumn(dueDate, "due_date"))
        columns.add(EditColumn(recive_date, ChequeTable.dateTimeColumn))
        columns.add(EditColumn(chequePrice, "amount"))
        columns.add(EditColumn(bankName, "bank_name"))
        columns.add(EditColumn(chequeNumber, "cheque_number"))
        columns.add(EditColumn(moreInfo, ChequeTable.infoColumn))
        if (isFingerprintPending) {
            loadCheque()
        }
    }

    /**
     * Updates the existing row by cheque_id with the bound columns plus account, transfer fields
     * and the counterparty name. Payer, receiver, buy_sell_id and the draft flag are left
     * unchanged.
     */
    fun saveTransfer() {
        if (chequePrice.string.length == 0) {
            AppUtils.showToastRes(this, R.string.price)
            return
        }

        if (transferToId > 0 && (transferToId == payerId || transferToId == receiverId)) {
            AnimationHelper.playLoadedAnimation(self, txt_transfer_to)
            AppUtils.showToastRes(this, R.string.senderCantBeReceipent)
            return
        }

        // The photo is written under the existing cheque id, replacing the file loaded for this
        // cheque.
        if (croppedBitmap != null) {
            AppUtils.saveBitmapToFile(croppedBitmap!!, "cheque_" + chequeId + ".jpg")
        }

        val list = ArrayList<KeyValue>()
        for (editViewCoulumns in columns) {
            list.add(
                KeyValue(
                    editViewCoulumns.columnName,
                    "" + AppUtils.getInputValue(editViewCoulumns.edt)
                )
            )
        }
        list.add(KeyValue("fund_acc_id", "" + fundAccId))
        list.add(KeyValue("transfer_to_id", "" + transferToId))
        list.add(KeyValue("transfer_date_time", "" + transfer_data.string))
        list.add(KeyValue("name", "" + Person.getName(Math.max(payerId, receiverId))))

        DB.updateOneWhere(
            "cheque", list,
            KeyValue("cheque_id", "" + chequeId), true
        )
        AppUtils.showToastRes(this, R.string.transferRegisterdSuccesfuly)
        finish()
    }

    /**
     * Reads the row for chequeId into the fields and the shared ids, switches the selector to the
     * stored direction, and finally shows the saved photo.
     */
    fun loadCheque(){
        // Charger toutes les données du chèque depuis la base
        val cursor: Cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM cheque where cheque_id = '" + chequeId + "' ;",
            null
        )

        if (cursor.moveToFirst()) {
            payerId = Extensions.getLongColumn(cursor, "payer_id")
            receiverId = Extensions.getLongColumn(cursor, "receiver_id")
            payerName.setTextContent(Person.getName(payerId))
            reciverName.setTextContent(Person.getName(receiverId))
            bankName.setText(Extensions.getStringColumn(cursor, "bank_name"))
            moreInfo.setText(Extensions.getStringColumn(cursor, ChequeTable.infoColumn))
            chequeNumber.setText(Extensions.getStringColumn(cursor, "cheque_number"))
            val priceStr = PriceFormatter.formatNumber(Extensions.getDoubleColumn(cursor, "amount"))
            chequePrice.setText(priceStr)
            fundAccId = Extensions.getLongColumn(cursor, "fund_acc_id")
            transferToId = Extensions.getLongColumn(cursor, "transfer_to_id")
            transfer_data.setText(Extensions.getStringColumn(cursor, "transfer_date_time"))
            ownerId = Extensions.getLongColumn(cursor, ChequeTable.updateTimeColumn)
            val dueDateStr = Extensions.getStringColumn(cursor, "due_date")
            val receiveDateStr = Extensions.getStringColumn(cursor, ChequeTable.dateTimeColumn)
            // A cheque with is_passed 2 is reported as transferred and the screen closes before
            // any further field is filled. The cursor is closed on this path too.
            if( Extensions.getIntColumn(cursor, "is_passed") == 2) {
                AppUtils.showToastRes(this, R.string.chequeTransferred)
                finish()
                cursor.close()
                return
            }else if( payerId == Constants.NO_ID) {
                payReciveTypeSelector.setSelection(0, true)
                account.setTextContent(FundAccountRepository.getNameById(fundAccId) )
                transfer_expand.setVisibility(View.GONE)
            } else {
                payReciveTypeSelector.selectLastWithoutAction()
                transfer_expand.setVisibility(View.VISIBLE)
            }

            if(transferToId > 0){
                txt_transfer_to.setTextContent(Person.getName(transferToId))
            }

            // Empty stored dates are skipped so the date views keep their own defaults.
            if (dueDateStr.length > 0) dueDate.setText(dueDateStr)
            if (receiveDateStr.length > 0) recive_date.setText(receiveDateStr)
        }
        cursor.close()

        ImageLoader().displayImage(self, SupermarketApp.imageDirectory + "cheque_" + chequeId, img,ownerId)
    }

    /**
     * View creation order matters: the selector handlers, the person pickers and initFieldBindings
     * use fields that are assigned only later in this method.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_cheque)
        chequeId = intent.getLongExtra("cheque_id", 0)
        // A positive cheque id switches the screen to edit mode, which isFingerprintPending then
        // reports throughout.
        fingerprintPending = chequeId > 0
        // A default of -1 makes an absent extra mean the user's own side, which picks the initial
        // direction further down.
        payerId = intent.getLongExtra("payer_id", -1L)
        receiverId = intent.getLongExtra("receiver_id", -1L)
        buySellId = intent.getLongExtra("buy_sell_id", 0L)
        isDraft = intent.getBooleanExtra(Constants.IS_DRAFT, false)

        if(isFingerprintPending){
            if(MarketerPermissions.canAccess(MarketerPermissions.editCheque, chequeId)){
                showErrorAndFinish()
            }
        }else{
            if(MarketerPermissions.canAccess(MarketerPermissions.addCheque, 0L)){
                showErrorAndFinish()
            }
        }

        lytAll = findViewById(R.id.lytAll)
        lytAll.setGravity(Gravity.CENTER)

        // The save is started through MyAsynTaskNew2 rather than called directly.
        bottomView.setCenterClickListener( MyAsynTaskNew2({ this.onExitConfirmed() }))

        img = MyImageView(self, lytAll, title = getString(R.string.photo)) { PopUps.showImportImageDialog(this) }.img

        payReciveTypeSelector = MySelector(self, lytAll, title = getString(R.string.find))


        // Paid direction: the user pays, and the one person id from the intent becomes the
        // receiver. For example, extras payer -1 and receiver 42 give receiverId 42, and with no
        // extras, max(-1, -1) is clamped to 0, leaving the receiver empty. In edit mode the
        // handler does nothing.
        payReciveTypeSelector.addItem(getString(R.string.payed), work = {
            Log.i("ewvfwevwe","MySelector = payed ")
            if(!isFingerprintPending) {
                val value = Math.max(
                    intent.getLongExtra("payer_id", -1L),
                    intent.getLongExtra("receiver_id", -1L)
                ).let { if (it < 0L) 0L else it }
                receiverId = value
                payerId = -1L
                payerName.setTextContent(getString(R.string.myself))
                account.visibility = View.VISIBLE
                transfer_expand.visibility = View.GONE
                reciverName.setTextContent(if (receiverId == 0L) "" else Person.getName(receiverId))
            }
        })

        // Received direction mirrors the paid one: the intent's person becomes the payer, the
        // account field is hidden and the transfer section is shown.
        payReciveTypeSelector.addItem(getString(R.string.received), work = {
            Log.i("ewvfwevwe","MySelector = recived ")
            if(!isFingerprintPending) {
                val value = Math.max(
                    intent.getLongExtra("payer_id", -1L),
                    intent.getLongExtra("receiver_id", -1L)
                ).let { if (it < 0L) 0L else it }
                payerId = value
                receiverId = -1L
                reciverName.setTextContent(getString(R.string.myself))
                account.visibility = View.GONE
                transfer_expand.visibility = View.VISIBLE
                payerName.setTextContent(if (payerId == 0L) "" else Person.getName(payerId))
            }
        })

        if(isFingerprintPending){
            payReciveTypeSelector.setEnaible(false)
        }

        payerName = FormFieldView(
            self, lytAll,
            label = getString(R.string.whoPayedCompanyApplyCheque), onClick = {
                if (!isFingerprintPending && !isDraft) {
                    // The payer can be picked only in received mode, because in paid mode the
                    // payer is the user. Picking is blocked when editing or in a draft.
                    if (payReciveTypeSelector.currentSelectedItem != 0) ActivitySelectList.launcher.startSelectionWithIntent(
                        self, "person", onResult = { id ->
                        payerId = id
                        payerName.setTextContent(Person.getName(id))
                    })
                }
            }
        )

        reciverName = FormFieldView(
            self, lytAll,
            label = getString(R.string.whoRecivedCheque), onClick = {
                if (!isFingerprintPending && !isDraft) {
                    // The receiver can be picked only in paid mode, and picking is blocked when
                    // editing or in a draft.
                    if (payReciveTypeSelector.currentSelectedItem == 0) ActivitySelectList.launcher.startSelectionWithIntent(
                        self, "person", onResult = { id ->
                        receiverId = id
                        reciverName.setTextContent(Person.getName(id))
                    })
                }
            }
        )

        chequePrice = MyEditText(self, lytAll, hint = getString(R.string.cashPrice), inputType = MyEditText.decimalMode)

        account = FormFieldView(
            self, lytAll,
            label = getString(R.string.account), onClick = {
                ActivitySelectList.launcher.startSelectionWithIntent(
                    self, ActivitySelectList.launcher.typeAccount, onResult = { id ->
                    fundAccId = id
                    account.setTextSpanned(Html.fromHtml(FundAccountRepository.getNameHtmlById(id)))
                })
            }
        )
        account.showClearButton {
            fundAccId = 0
        }

        // The account field is hidden when the receiver is Constants.NO_ID.
        if(receiverId == Constants.NO_ID) account.visibility = View.GONE

        dueDate = MyDateView(
            this, lytAll,
            title = getString(R.string.dueDate), mode = MyDateView.modeDate
        )

        recive_date = MyDateView(
            this, lytAll,
            title = getString(R.string.recivedCheque), dateTimeToShow = AppUtils.dateTimeLabel
        )

        bankName = MyEditText(self, lytAll, hint = getString(R.string.bank))
        chequeNumber = MyEditText(self, lytAll, hint = getString(R.string.chequeNumber))
        moreInfo = MyEditText(self, lytAll, hint = getString(R.string.moreInfo),maxLength = 1000)

        transfer_expand = CollapsibleLayout(self,lytAll, title = getString(R.string.transfer))

        // The transfer-to picker passes the current payerId as existingId.
        txt_transfer_to = FormFieldView(
            self, transfer_expand.lytBody,
            label = getString(R.string.transferTo), onClick = {
                ActivitySelectList.launcher.startSelectionWithIntent(
                    self, "person", existingId = payerId, onResult = { id ->
                        transferToId = id
                        txt_transfer_to.setTextContent(Person.getName(id))
                })
        })

        txt_transfer_to.showClearButton {
            transferToId = 0
            txt_transfer_to.setTextContent("")
        }

        transfer_data = MyDateView(
            self, transfer_expand.lytBody,
            title = getString(R.string.transferDate), mode = MyDateView.modeDate
        )

        columns.add(EditColumn(transfer_data, "transfer_date_time"))

        if (isFingerprintPending) {
            setPageTitle(getString(R.string.persianEditCheque))
            payReciveTypeSelector.setEnaible(false)
        } else {
            setPageTitle(getString(R.string.addCheque))
            // With no party extras both ids are -1, so item 0 and then item 1 are selected, and
            // the screen opens in received mode.
            if (payerId == -1L) payReciveTypeSelector.selectItem(0)
            if (receiverId == -1L) payReciveTypeSelector.selectItem(1)
        }

        // Cheques from a buy/sell read the extras again with a default of 0 instead of -1. The
        // direction is chosen by whether the payer is Constants.NO_ID, without running the item
        // actions, and then locked.
        if (buySellId > 0) {
            payerId = intent.getLongExtra("payer_id", 0)
            receiverId = intent.getLongExtra("receiver_id", 0)
            payerName.setTextContent(Person.getName(payerId))
            reciverName.setTextContent(Person.getName(receiverId))
            if (payerId == Constants.NO_ID) payReciveTypeSelector.selectItem(0,false,false) else payReciveTypeSelector.selectItem(1,false,false)
            payReciveTypeSelector.setEnaible(false)
        }

        // Drafts show the intent's parties as given, lock the direction and hide the transfer
        // section.
        if (isDraft) {
            payReciveTypeSelector.setEnaible(false)
            payerName.setTextContent(Person.getName(payerId))
            reciverName.setTextContent(Person.getName(receiverId))
            transfer_expand.visibility = View.GONE
        }

        // Called last so that every bound view is assigned before the columns are built and, when
        // editing, before loadCheque fills them.
        initFieldBindings()
    }

}
