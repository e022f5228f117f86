/*
 * Creates a new cost group or edits an existing one, depending on the cost_group_id extra read in
 * onCreate. onCreate builds a name field and a more-info field, registers both in the inherited
 * columns list, and in edit mode fills them through loadGroup. The bottom center button runs
 * onExitConfirmed, which requires a non-empty name. It then either inserts a cost_group row built
 * from columns or hands off to updateGroup, and both paths show a toast and close the screen.
 */
package ir.zallemex.supermarket.cost.group

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import tools.AppUtils
import tools.Extensions
import tools.DB.DB
import tools.DB.KeyValue
import tools.MyAsynTaskNew2
import tools.activity.ActivityRoot
import tools.activity.ActivityRoot.EditColumn
import tools.custom_views.MyEditText

class ActivityAddOrEditCostGroup : ActivityRoot() {
    lateinit var costName: MyEditText
    lateinit var moreInfo: MyEditText
    /**
     * Zero when no id was passed, which selects add mode; otherwise it is the row key used by
     * loadGroup and updateGroup.
     */
    private var costGroupId: Long = 0
    private var container: LinearLayout? = null


    public override fun onExitConfirmed() {
        // A blank name writes nothing and keeps the screen open, showing a hint on the field
        // instead.
        if (costName.string.length < 1) {
            costName.setHintDescRes(R.string.title_enter)
            return
        }
        // In edit mode, saving goes straight to updateGroup, after the name check above.
        if (isFingerprintPending) {
            updateGroup()
            return
        }
        // One pair per registered column, so the new row gets exactly the name and more-info
        // values set up in onCreate.
        val keyValues = ArrayList<KeyValue>()
        for (column in columns)
            keyValues.add(KeyValue(column.columnName, "" + AppUtils.getInputValue(column.edt)))

        DB.insert("cost_group", keyValues, true)
        AppUtils.showToastRes(this, R.string.msg_saved)

        finish()
    }

    @SuppressLint("Recycle")
    fun loadGroup() {
        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM cost_group where cost_group_id = '" + costGroupId + "' ;", null)
        // Only the first matching row is read; with no match both fields stay as they were
        // created.
        if (cursor.moveToFirst()) {
            costName.setText(Extensions.getStringColumn(cursor, "name"))
            moreInfo.setText(Extensions.getStringColumn(cursor, CostGroupTable.nameColumn))
        }
        cursor.close()
    }

    /**
     * Reads the two views directly rather than going through columns, and changes only the row
     * whose cost_group_id equals costGroupId.
     */
    fun updateGroup() {
        val keyValues = ArrayList<KeyValue>()
        keyValues.add(KeyValue("name", costName.string))
        keyValues.add(KeyValue(CostGroupTable.nameColumn, moreInfo.string))
        DB.updateOneWhere("cost_group", keyValues, KeyValue("cost_group_id", "" + costGroupId), true)
        AppUtils.showToastRes(this, R.string.msg_updated)
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_cost_group)
        costGroupId = intent.getLongExtra("cost_group_id", 0)
        // A positive id means an existing group is being edited
        isFingerprintPending = costGroupId > 0
        if (isFingerprintPending) {
            if (MarketerPermissions.canAccess(MarketerPermissions.getEditCost(), costGroupId))
                showErrorAndFinish()
        } else if(MarketerPermissions.canAccess(MarketerPermissions.getAddCost(),0))
            showErrorAndFinish()

        container = findViewById(R.id.layout)
        findViewById<View>(R.id.imgProfile).visibility = View.GONE
        if (isFingerprintPending)
            setPageTitle(getString(R.string.msg_edit_cost_gruop))
        else setPageTitle(getString(R.string.msg_add_cost_gruop))
        bottomView.setCenterClickListener(MyAsynTaskNew2({ onExitConfirmed() }))
        costName = MyEditText(self, container, hint = getString(R.string.both_name), maxLength = 100)
        moreInfo = MyEditText(self, container, hint = getString(R.string.title_more_info), maxLength = 1000)
        // columns belongs to the base activity and is read by onExitConfirmed; clearing it first
        // keeps the insert to these two fields.
        columns.clear()
        columns.add(EditColumn(costName, "name"))
        columns.add(EditColumn(moreInfo, CostGroupTable.nameColumn))


        // Must run after both fields exist, since loadGroup writes into them.
        if (isFingerprintPending) loadGroup()
        AppUtils.styleViewGroup(window.decorView as ViewGroup)
    }
}
