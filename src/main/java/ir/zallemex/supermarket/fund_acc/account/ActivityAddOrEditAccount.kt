/*
 * Screen for creating or editing one row of the fund_acc table. onCreate reads fund_acc_id from
 * the intent, and a positive id sets isFingerprintPending, which means edit mode: the form is
 * built and then filled by loadAccount. Most fields are registered in columns as field-to-column
 * pairs, so both save paths build their KeyValue lists by looping over them, while the card number
 * is normalized and added on its own. The centre bottom button calls onExitConfirmed. For an
 * existing row it hands off to updateAccount; otherwise it inserts a new row and, when the initial
 * balance is positive, also a deposit row.
 */
package ir.zallemex.supermarket.fund_acc.account

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.marketer.MarketerPermissions
import fund.FundAccountRepository
import tools.AppUtils
import tools.DB.DB
import tools.DB.KeyValue
import tools.Extensions
import tools.ImageLoader
import tools.KeyboardUtils
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView

class ActivityAddOrEditAccount : ActivityRoot() {

    /**
     * Row id taken from the intent, where 0 means a new account; on insert it is replaced by
     * DB.generateId before the image file is named.
     */
    private var accountId: Long = 0

    lateinit var headerText: TextView
    lateinit var accountName: MyEditText
    lateinit var ownerName: MyEditText
    lateinit var accountNumber: MyEditText
    /**
     * Only created in add mode; edit mode never builds it, so only the insert path may read it.
     */
    lateinit var accountBalance: MyEditText
    /**
     * Kept out of columns; each save path writes it itself as card_number after digit
     * normalization.
     */
    lateinit var cardNumber: MyEditText
    lateinit var shaba: MyEditText
    lateinit var branchName: MyEditText
    lateinit var lytAll: LinearLayout
    lateinit var moreInfo: MyEditText

    /**
     * Validates the input, saves any cropped image under the current id, then overwrites every
     * registered column plus card_number in the row whose fund_acc_id matches, and finishes. The
     * name must be non-empty; the card number may be empty but otherwise must pass
     * isValidCardNumber. Failing either check shows the error on that field and saves nothing.
     */
    fun updateAccount() {
        if (accountName.getString().length < 1) {
            accountName.showErrorOnUi(getString(R.string.name_empty))
            return
        }

        if (!cardNumber.getString().isNullOrEmpty() && !AppUtils.isValidCardNumber(cardNumber.getString()))
        {
            cardNumber.showErrorOnUi(getString(R.string.error_card_number));
            return
        }

        // When no new image was cropped, this method writes no image file.
        if (croppedBitmap != null) {
            AppUtils.saveBitmapToFile(croppedBitmap!!, "fund_acc_$accountId.jpg")
        }

        val keyValues = ArrayList<KeyValue>()

        // Each registered field becomes one KeyValue of its column name and current input; the
        // deposit column is not part of this update.
        for (column in columns) {
            val keyValue = KeyValue(
                column.columnName, "" + AppUtils.getInputValue(column.edt)
            )
            keyValues.add(keyValue)
        }

        keyValues.add(
            KeyValue(
                "card_number",
                "" + AppUtils.normalizeDigits(cardNumber.getString())
            )
        );
        DB.updateOneWhere(
            "fund_acc", keyValues,
            KeyValue("fund_acc_id", "" + accountId), true
        )

        AppUtils.showToastRes(this, R.string.done_successfully)
        finish()
    }

    /**
     * Centre-button handler: in edit mode it hands off to updateAccount, otherwise it repeats the
     * same validation and runs the insert path.
     */
    override fun onExitConfirmed() {
        if (isFingerprintPending) {
            updateAccount()
        } else {
            if (accountName.getString().length < 1) {
                accountName.showErrorOnUi(getString(R.string.name_empty))
                return
            }

            if (!cardNumber.getString().isNullOrEmpty() && !AppUtils.isValidCardNumber(cardNumber.getString())) {
                cardNumber.showErrorOnUi(getString(R.string.error_card_number));
                return
            }

            // The id is generated before the image is saved, so the file name fund_acc_<id>.jpg
            // uses the same id written below as fund_acc_id.
            accountId = DB.generateId("fund_acc");

            if (croppedBitmap != null) {
                AppUtils.saveBitmapToFile(croppedBitmap!!, "fund_acc_$accountId.jpg");
            }

            val keyValues = ArrayList<KeyValue>();

            for (column in columns) {
                val keyValue = KeyValue(
                    column.columnName, AppUtils.getInputValue(column.edt)
                )
                keyValues.add(keyValue);
            }

            keyValues.add(
                KeyValue("fund_acc_id", "" + accountId)
            );
            // The stored deposit is balanceOf for the new id plus the entered amount; e.g. if
            // balanceOf returns 0 and 500 is entered, the text 500.0 is stored.
            keyValues.add(
                KeyValue(
                    "deposit", "" +
                            (FundAccountRepository.table.balanceOf(accountId) + accountBalance.getDouble())
                )
            );
            keyValues.add(
                KeyValue("type", "" + FundAccountRepository.table.accountType())
            );
            keyValues.add(
                KeyValue(
                    "card_number",
                    "" + AppUtils.normalizeDigits(cardNumber.getString())
                )
            );
            DB.insert(
                "fund_acc",
                keyValues,
                true
            );

            // This local accountId, read from lastInsertedId, is the one the deposit row and the
            // recalculate call below use.
            val accountId = FundAccountRepository.table.lastInsertedId();
            // A positive initial balance is also recorded as the account's first deposit
            if (accountBalance.getDouble() > 0) {
                val depositKeyValues = ArrayList<KeyValue>();
                depositKeyValues.add(
                    KeyValue(
                        "fund_acc_id", "" + accountId
                    )
                );
                depositKeyValues.add(
                    KeyValue("price", "" + accountBalance.getDouble())
                );
                depositKeyValues.add(
                    KeyValue(DepositTable.table.dateTimeColumn, "" + AppUtils.getDateTimeLabel())
                );
                depositKeyValues.add(
                    KeyValue(DepositTable.table.infoColumn, "" + getString(R.string.initial_deposit))
                );
                DB.insert("deposit", depositKeyValues, true);
                // Called after the deposit insert, so the deposit row already exists when
                // recalculation runs for this id.
                FundAccountRepository.table.recalculate(accountId)
            }


            AppUtils.showToastRes(this, R.string.completed_successfully);

            finish()
        }
    }

    /**
     * Reads the row for accountId and copies its text columns into the form; if no row matches,
     * the fields stay empty and updateTime stays 0. The cursor is closed before the image load,
     * which receives the path fund_acc_<id> in the image directory along with the stored update
     * time.
     */
    fun loadAccount() {
        var updateTime: Long = 0
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM fund_acc where fund_acc_id = '" + accountId + "' ;", null
        )


        if (cursor.moveToFirst()) {
            accountName.setText(Extensions.getStringColumn(cursor, "name"))
            moreInfo.setText(Extensions.getStringColumn(cursor, FundAccountRepository.table.infoColumn))
            ownerName.setText(
                Extensions.getStringColumn(
                    cursor,
                    "owner_name"
                )
            )
            accountNumber.setText(
                Extensions.getStringColumn(
                    cursor,
                    "account_number"
                )
            )
            cardNumber.setText(
                Extensions.getStringColumn(
                    cursor,
                    "card_number"
                )
            )
            shaba.setText(
                Extensions.getStringColumn(
                    cursor,
                    "shaba_number"
                )
            )
            branchName.setText(
                Extensions.getStringColumn(
                    cursor,
                    "bank_branch"
                )
            )
            updateTime = Extensions.getLongColumn(
                cursor,
                FundAccountRepository.table.updateTimeColumn
            )
        }

        cursor.close()

        val imagePath = SupermarketApp.getImageDirectory() +
                "fund_acc_$accountId"
        val imageLoader = ImageLoader()
        imageLoader.displayImageWithDefaults(activity, imagePath, img, updateTime)
    }

    /**
     * The mode must be set first, because the title, the permission check, the balance field and
     * the call to loadAccount all branch on isFingerprintPending.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_account)
        accountId = intent.getLongExtra(
            "fund_acc_id", 0
        )
        isFingerprintPending = accountId > 0;

        lytAll = findViewById(R.id.lytAll)
        headerText = findViewById(R.id.headerText)

        if (isFingerprintPending) {
            setTitle(getString(R.string.edit_account))
        } else {
            setTitle(getString(R.string.add_account))
        }

        // Edit mode checks editAcc and add mode checks addAcc, each with the current id; when
        // canAccess returns true, showErrorAndFinish is called.
        if (isFingerprintPending) {
            if (MarketerPermissions.canAccess(
                    MarketerPermissions.editAcc, accountId
                )
            ) {
                showErrorAndFinish()
            }
        } else {
            if (MarketerPermissions.canAccess(
                    MarketerPermissions.addAcc, accountId
                )
            ) {
                showErrorAndFinish()
            }
        }

        // The save logic is wrapped in MyAsynTaskNew2, with onExitConfirmed as its body.
        bottomView.setCenterClickListener(MyAsynTaskNew2({
            onExitConfirmed()
        }))

        // Tapping the image area opens the import-image dialog; the img view of the created
        // MyImageView is kept in imageView.
        imageView = MyImageView(
            activity, lytAll
        ) { PopUps.showImportImageDialog(this) }.img

        accountName = MyEditText(activity, lytAll, "", getString(R.string.account_name))

        // Registering a field in columns is what makes both save paths write it; a field without
        // an EditColumn entry is skipped by those loops.
        columns.add(EditColumn(accountName, "name"))

        ownerName = MyEditText(activity, lytAll, "", getString(R.string.account_owner))
        columns.add(EditColumn(ownerName, "owner_name"))

        accountNumber =
            MyEditText(activity, lytAll, "", getString(R.string.account_number), inputType = MyEditText.textMode)
        columns.add(
            EditColumn(accountNumber, "account_number")
        )
        // Not added to columns, so its value reaches the database only through the normalized
        // card_number entry in each save path.
        cardNumber = MyEditText(activity, lytAll, "", getString(R.string.card_number), )
        KeyboardUtils.hideOnOutsideTap(cardNumber.editText);

        shaba = MyEditText(
            activity, lytAll, "", getString(R.string.shaba_number_bank),
            maxLength = 80
        )
        columns.add(EditColumn(shaba, "shaba_number"))

        branchName = MyEditText(activity, lytAll, "", getString(R.string.branch_name))
        columns.add(EditColumn(branchName, "bank_branch"))

        // Initial balance is only entered when a new account is created
        if (!isFingerprintPending) {
            accountBalance = MyEditText(
                activity, lytAll, "", getString(R.string.initial_deposit),
                inputType = MyEditText.decimalMode
            )
        }

        moreInfo = MyEditText(activity, lytAll, "", getString(R.string.more_info), maxLength = 1000)
        // The repository's infoColumn names the column, the same one loadAccount reads into
        // moreInfo.
        columns.add(EditColumn(moreInfo, FundAccountRepository.table.infoColumn))

        // Loading runs only after every field exists, because loadAccount sets text on all of
        // them; calling it earlier would touch lateinit fields that are not yet initialized.
        if (isFingerprintPending) {
            loadAccount()
        }

        // The font is applied last, over the whole decor view, so it reaches every view created
        // above.
        val rootView = window.decorView as ViewGroup
        AppUtils.applyFontToViewTree(rootView)
    }


}
