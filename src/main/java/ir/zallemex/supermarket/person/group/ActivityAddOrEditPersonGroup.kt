/*
 * Adds a new person group or renames an existing one, depending on whether a positive
 * person_group_id extra arrives. onCreate reads the id, sets isFingerprintPending from it, builds
 * the name field and, in edit mode, fills that field from PersonGroupTable. The bottom bar's
 * center action runs onExitConfirmed, which either inserts a person_group row or hands off to
 * updateGroup. Both paths reject a blank name and finish the activity after writing.
 */
package ir.zallemex.supermarket.person.group

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import v0.SheetDialog
import ir.zallemex.supermarket.R
import tools.AppUtils
import tools.DB.DB
import tools.DB.KeyValue
import tools.MyAsynTaskNew2
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

class ActivityAddOrEditPersonGroup : ActivityRoot() {

    lateinit var lytAll: LinearLayout
    lateinit var edtName: MyEditText

    private var groupId = 0L

    companion object {
        /**
         * Opens this screen in edit mode by passing attr_id as the person_group_id extra that
         * onCreate reads.
         */
        fun edit(activity: Activity, attr_id: Long, array_id: Int) {
            activity.startActivity(Intent(activity, ActivityAddOrEditPersonGroup::class.java).putExtra("person_group_id", attr_id))
        }

        /**
         * Builds a bottom sheet with a single rename option; tapping it opens the edit screen for
         * attr_id and then dismisses the sheet.
         */
        fun showBottomSheet(activity: Activity, attr_id: Long, array_id: Int) {
            val bottomSheetSingleLevelEditDialog = SheetDialog(activity)

            // create a new BottomSheetDialog

            //get view
            val view = activity.layoutInflater.inflate(R.layout.bottomsheet, null)

            // set view
            view.findViewById<TextView>(R.id.txt_title).text = activity.getText(R.string.person_group)

            AppUtils.addOptionItem(
                activity,
                view.findViewById(R.id.lyt_all),
                activity.getString(R.string.rename),
                activity.getString(R.string.rename_desc)
            ) {
                edit(activity, attr_id, array_id)
                bottomSheetSingleLevelEditDialog.dismiss()
            }

            AppUtils.showBottomSheet(activity, bottomSheetSingleLevelEditDialog, view)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_or_edit_person_group)

        // A missing extra yields 0, which means add mode.
        groupId = intent.getLongExtra("person_group_id", 0)

        // Any id above zero switches to edit mode; both onCreate and onExitConfirmed branch on
        // this flag.
        isFingerprintPending = groupId > 0

        bottomView.txtRight.setOnClickListener { showBottomSheet(activity, groupId, 0) }

        lytAll = findViewById(R.id.lyt_all)

        bottomView.setCenterClickListener(MyAsynTaskNew2({ onExitConfirmed() }))

        // Created before onEditMode runs, since that call writes the stored name into this field.
        edtName = MyEditText(activity, lytAll, "", getString(R.string.enter_person_group_name))

        if (isFingerprintPending) onEditMode()

        AppUtils.setupViews(window.decorView as ViewGroup)
    }

    override fun onExitConfirmed() {
        if (isFingerprintPending) {
            updateGroup()

            return
        }

        // Trimmed so a name made only of spaces counts as empty and shows the error hint instead
        // of saving.
        val name = edtName.string.trim()

        if (name.isEmpty()) {
            edtName.setHintDescRes(R.string.can_not_empty)

            return
        }

        val keyValues = arrayListOf<KeyValue>()
        keyValues += KeyValue("name", name)

        DB.insert("person_group", keyValues, true)

        groupId = PersonGroupTable.getMaxId()

        AppUtils.showToastRes(this, R.string.added)

        finish()
    }

    fun onEditMode() {
        edtName.setText(PersonGroupTable.getNameById(groupId))
    }

    fun updateGroup() {
        val name = edtName.string.trim()

        if (name.isEmpty()) {
            edtName.setHintDescRes(R.string.can_not_empty)

            return
        }

        val keyValues = arrayListOf<KeyValue>()
        keyValues += KeyValue("name", name)

        // Only the name column is written, on the row whose person_group_id equals groupId.
        DB.updateOneWhere("person_group", keyValues, KeyValue("person_group_id", "$groupId"), true)

        AppUtils.showToastRes(this, R.string.added)

        finish()
    }
}
