/*
 * Builds the person form in code and saves it one of two ways, chosen by the person_id extra.
 * onCreate creates the fields and registers each one with its column through addColumn. In edit
 * mode it then fills them from the stored row, and onResume rebuilds the group check boxes without
 * losing their ticks. onExitConfirmed checks the name, writes the image and the row, and on add
 * may insert a debt row in pay_recive and recompute the person's totals. The contact picker
 * returns through onActivityResult to fill the name and phone.
 */
package ir.zallemex.supermarket.person.person

import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.widget.LinearLayout
import com.rey.material.widget.CheckBox
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.group.ActivityAddOrEditPersonGroup
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import tools.AppUtils
import tools.Constants
import tools.DB.DB
import tools.DB.KeyValue
import tools.Extensions.Companion.getLongColumn
import tools.Extensions.Companion.getStringColumn
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.ViewFactory

/**
 * Adds a person or, with a positive "person_id" extra, edits one. The fields are the person
 * columns the other screens read (and the sync writer sends); groups are stored '#'-joined. A
 * previous debt entered on add becomes the person's first pay_recive row, as the Excel import
 * writes it.
 */
class ActivityAddOrEditPerson : ActivityRoot() {

    /**
     * Zero until a stored id is read. On add, onExitConfirmed generates it just before the image
     * and the row are written.
     */
    private var personId = 0L
    /**
     * True only for a positive person_id extra. It decides the title, the permission checked,
     * whether the debt field exists and whether saving updates or inserts.
     */
    private var editMode = false

    lateinit var lytAll: LinearLayout
    lateinit var edtName: MyEditText
    lateinit var edtPhone: MyEditText
    lateinit var edtAddress: MyEditText
    lateinit var edtPostalCode: MyEditText
    lateinit var edtBirthday: MyDateView
    lateinit var edtNationalId: MyEditText
    lateinit var edtEconomicCode: MyEditText
    lateinit var edtLocation: MyEditText
    lateinit var edtInfo: MyEditText
    /**
     * Null in edit mode because the field is never created there.
     */
    private var edtDebt: MyEditText? = null
    /**
     * Each check box paired with its person_group_id. The order follows the query rows and gives
     * the index passed to the rename sheet.
     */
    private val groupBoxes = ArrayList<Pair<Long, CheckBox>>()

    /**
     * Request code that ties the contact pick to onActivityResult; results with any other code are
     * ignored there.
     */
    private val readContact = 98

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_person)

        // A missing extra gives 0, which selects add mode.
        personId = intent.getLongExtra("person_id", 0)
        editMode = personId > 0
        fingerprintPending = editMode
        updateTitle(getString(if (editMode) R.string.editPerson else R.string.addPerson))

        if (editMode) {
            if (MarketerPermissions.canAccess(MarketerPermissions.getEditEditPerson(), personId)) showErrorAndFinish()
        } else if (MarketerPermissions.canAccess(MarketerPermissions.getAddPerson(), 0)) showErrorAndFinish()

        lytAll = findViewById(R.id.lyt_all)
        bottomView.setCenterClickListener(MyAsynTaskNew2({ onExitConfirmed() }))

        val photo = MyImageView(this, lytAll)
        // img is shared with loadPerson, which loads the stored image into it.
        img = photo.getImg()
        photo.setOnClickListener { PopUps.importImagePopUp(this) }

        edtName = MyEditText(this, lytAll, hintDescText = getString(R.string.person_name), max_lenght = 50)
        edtPhone = MyEditText(this, lytAll, hintDescText = getString(R.string.phone), inputType = MyEditText.integerMode, max_lenght = 20)
        edtPhone.addButton(getString(R.string.contact_list), R.string.icon_list) { pickContact() }
        edtAddress = MyEditText(this, lytAll, hintDescText = getString(R.string.address), singleLine = false, maxLine = 5, max_lenght = 400)
        edtPostalCode = MyEditText(this, lytAll, hintDescText = getString(R.string.postal_code), inputType = MyEditText.integerMode, max_lenght = 20)
        edtBirthday = MyDateView(this, lytAll, hintDescText = getString(R.string.birthday), mode = MyDateView.modeDate, clearBtnVisibility = true)
        edtNationalId = MyEditText(this, lytAll, hintDescText = getString(R.string.national_id), inputType = MyEditText.integerMode, max_lenght = 20)
        edtEconomicCode = MyEditText(this, lytAll, hintDescText = getString(R.string.economic_code), inputType = MyEditText.integerMode, max_lenght = 20)
        edtLocation = MyEditText(this, lytAll, hintDescText = getString(R.string.location), max_lenght = 60)
        // The previous debt is only asked when adding; an edit changes it through the payments.
        if (!editMode) {
            edtDebt = MyEditText(this, lytAll, hintDescText = getString(R.string.previos_debt), inputType = MyEditText.decimalMode, max_lenght = 20)
        }
        edtInfo = MyEditText(this, lytAll, hintDescText = getString(R.string.more_info), singleLine = false, maxLine = 10, max_lenght = 1000)

        ViewFactory.createTextView(this, lytAll, getString(R.string.personGroup))
        ViewFactory.createTextView(this, lytAll, getString(R.string.add_new), listener = { startActivity(Intent(this, ActivityAddOrEditPersonGroup::class.java)) })
        // The boxes start with no ticks. loadPerson then ticks them, and onResume rebuilds them
        // while keeping those ticks.
        loadGroups()

        // Both insert and update build their values from this list.
        columns.clear()
        // Each field is tied to the column it fills, and loadPerson reads the same column names
        // back.
        addColumn(edtName, "name")
        addColumn(edtPhone, "phone")
        addColumn(edtAddress, "address")
        addColumn(edtPostalCode, "postal_code")
        addColumn(edtBirthday, "birthday")
        addColumn(edtNationalId, "code_shenase_meli")
        addColumn(edtEconomicCode, "code_eghtesadi")
        addColumn(edtLocation, "location")
        addColumn(edtInfo, Person.infoColumn)

        // Runs after loadGroups so the stored groups tick boxes that already exist.
        if (editMode) loadPerson()
    }

    override fun onResume() {
        super.onResume()
        // The first resume after onCreate rebuilds the boxes too, carrying over the ticks that
        // loadPerson set.
        loadGroups()
    }

    /** (Re)builds the group boxes at the end of the form, keeping the ticks, so a group added or renamed meanwhile shows; a long press offers renaming. */
    private fun loadGroups() {
        // Ticks are remembered by group id, not by box, because the boxes are replaced below.
        val checked = groupBoxes.filter { it.second.isChecked }.map { it.first }
        for ((_, box) in groupBoxes) lytAll.removeView(box)
        groupBoxes.clear()
        // Only groups whose remove flag is 0 get a box. Saving writes only ticked boxes, so a
        // stored group outside this list is dropped on the next save.
        val cursor = SupermarketApp.database.rawQuery("SELECT person_group_id, name FROM person_group WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val box = ViewFactory.createCheckBox(this, lytAll, cursor.getStringColumn("name"))
            val groupId = cursor.getLongColumn("person_group_id")
            // Captured for each box, so a long press tells the sheet this box's position.
            val index = groupBoxes.size
            groupBoxes.add(Pair(groupId, box))
            box.isChecked = checked.contains(groupId)
            box.setOnLongClickListener { ActivityAddOrEditPersonGroup.showBottomSheet(this, groupId, index); true }
        }
        cursor.close()
    }

    private fun loadPerson() {
        // These stay 0 and empty if no row matches, which leaves every field blank and no box
        // ticked.
        var version = 0L
        var groups = ""
        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM person WHERE person_id = ?", arrayOf("$personId"))
        if (cursor.moveToFirst()) {
            edtName.setText(cursor.getStringColumn("name"))
            edtPhone.setText(cursor.getStringColumn("phone"))
            edtAddress.setText(cursor.getStringColumn("address"))
            edtPostalCode.setText(cursor.getStringColumn("postal_code"))
            edtBirthday.setText(cursor.getStringColumn("birthday"))
            edtNationalId.setText(cursor.getStringColumn("code_shenase_meli"))
            edtEconomicCode.setText(cursor.getStringColumn("code_eghtesadi"))
            edtLocation.setText(cursor.getStringColumn("location"))
            edtInfo.setText(cursor.getStringColumn(Person.infoColumn))
            groups = cursor.getStringColumn("person_group")
            version = cursor.getLongColumn(Person.updateTimeColumn)
        }
        cursor.close()
        // Example: "3#12" gives ["3", "12"]. Matching whole strings keeps group 1 from matching
        // 12, and an empty value gives [""], which ticks nothing.
        val ids = groups.split("#")
        for ((groupId, box) in groupBoxes) box.isChecked = ids.contains("$groupId")
        // The image key person_<id> is the same name onExitConfirmed saves the cropped image
        // under; the stored update time goes along with it.
        ImageLoader().displayImage(this, "person_$personId", img, version)
    }

    private fun pickContact() {
        try {
            // With no app able to handle the pick, the start throws and a toast is shown instead.
            startActivityForResult(Intent(Intent.ACTION_PICK).setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE), readContact)
        } catch (e: Exception) {
            AppUtils.showToastRes(this, R.string.handler_not_found)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Another request code, a cancel, or a result without a URI leaves the form unchanged.
        if (requestCode != readContact || resultCode != RESULT_OK || data?.data == null) return
        val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)
        val c = contentResolver.query(data.data!!, projection, null, null, null)
        // Columns come back in projection order, 0 the display name and 1 the number; a null value
        // becomes an empty field.
        if (c != null && c.moveToFirst()) {
            edtName.setText(c.getString(0) ?: "")
            edtPhone.setText(c.getString(1) ?: "")
            Person.checkPhoneExists(this, edtPhone.string)
        } else {
            AppUtils.showToastRes(this, R.string.number_not_inserted)
        }
        c?.close()
    }

    override fun onExitConfirmed() {
        // A name made only of spaces counts as empty; the error shows on the field and nothing is
        // written.
        if (edtName.string.trim().isEmpty()) {
            edtName.showErrorOnUi(getString(R.string.enter_name))
            return
        }
        // The id is made before the image is written, so the file name person_<id>.jpg matches the
        // row.
        if (!editMode) personId = DB.generateId("person")
        if (croppedBitmap != null) AppUtils.saveBitmapToFile(croppedBitmap!!, "person_$personId.jpg")

        val values = ArrayList<KeyValue>()
        // Each registered field's value is read through AppUtils.getInputValue and stored under
        // its column name.
        for (column in columns) values.add(KeyValue(column.columnName, AppUtils.getInputValue(column.edt)))
        // Ticked group ids joined by '#': groups 3 and 12 become "3#12", and none ticked gives an
        // empty string.
        values.add(KeyValue("person_group", groupBoxes.filter { it.second.isChecked }.joinToString("#") { "${it.first}" }))

        if (editMode) {
            // The edit path stops here, so person_id is not added to the values and no debt row is
            // made.
            DB.updateOneWhere("person", values, KeyValue("person_id", "$personId"), true)
            AppUtils.showToastRes(this, R.string.updated_successfully)
            finish()
            return
        }

        values.add(KeyValue("person_id", "$personId"))
        DB.insert("person", values, true)
        // A previous debt is the shop paying the person, so the balance starts at that amount.
        val debt = edtDebt?.double ?: 0.0
        // A zero or negative amount writes nothing.
        if (debt > 0) {
            val debtValues = ArrayList<KeyValue>()
            debtValues.add(KeyValue("receiver_id", "$personId"))
            debtValues.add(KeyValue("payer_id", "${Constants.CASH_PERSON_ID}"))
            debtValues.add(KeyValue("amount", "$debt"))
            debtValues.add(KeyValue(PayReciveTable.dateTimeColumn, AppUtils.getDateTimeLabel()))
            debtValues.add(KeyValue(PayReciveTable.infoColumn, getString(R.string.debt)))
            DB.insert("pay_recive", debtValues, true)
            // Called only after the debt row exists, and only when one was written.
            Person.updateTotals(personId)
        }
        AppUtils.showToastRes(this, R.string.added_successfully)
        finish()
    }
}
