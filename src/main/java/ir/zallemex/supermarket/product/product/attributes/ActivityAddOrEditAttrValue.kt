/*
 * Lets the user create a product attribute or edit an existing one, together with its list of
 * values, each of which can carry a color. onCreate picks the mode from the sku_attribute_id
 * extra. A positive id means edit mode (isFingerprintPending): the stored row and values are
 * loaded through loadValues, and the center bottom button later routes to saveAttribute. Otherwise
 * the screen starts with one blank value row, and the button inserts a new sku_attribute row plus
 * its values. Each value row is a MyEditText whose tag holds its sku_value_id and whose txtExtra
 * text color holds its color, which both save paths read back.
 */
package ir.zallemex.supermarket.product.product.attributes

import android.animation.LayoutTransition
import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import v0.SheetDialog
import colorpicker.ColorPickerDialog
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import tools.AppUtils
import tools.DB.DB
import tools.DB.KeyValue
import tools.Extensions
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.ButtonBarView
import tools.custom_views.DotTextView
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.TitledView

class ActivityAddOrEditAttrValue : ActivityRoot() {
    /**
     * Zero while adding and the intent's id in edit mode. After a new insert it is reassigned so
     * that saveValue can link the values to the new row.
     */
    private var skuAttributeId: Long = 0

    lateinit var edtName: MyEditText
    lateinit var lytValues: LinearLayout
    lateinit var lytAll: LinearLayout

    /**
     * True when the attribute's type column is 1. It decides whether value rows show the color
     * control and whether saveValue stores a color_code.
     */
    private var isColorType = false


    /**
     * Handles the center bottom button. In edit mode it hands off to saveAttribute; otherwise it
     * validates the input, inserts the attribute and then inserts each value row.
     */
    override fun onExitConfirmed() {
        if (isFingerprintPending) {
            saveAttribute()
            return
        }
        val name = edtName.string.trim()
        // New attributes need at least 3 characters after trimming, so " ab " fails here, while
        // saveAttribute only rejects an empty name.
        if (name.length < 3) {
            edtName.setHintDescRes(R.string.error_name_invalid)
            return
        }

        val childCount = lytValues.childCount
        // This counts every child of lytValues, so a single blank row passes the check, and
        // saveValue then skips that row.
        if (childCount == 0) {
            AppUtils.showToastRes(this@ActivityAddOrEditAttrValue, R.string.please_fill_some_values)
            return
        }

        val values: ArrayList<KeyValue> = ArrayList()
        values.add(KeyValue("name", "" + name))

        // The stored type is 1 for a color attribute and 0 otherwise, matching the checks in
        // loadValues and onCreate.
        var addType = 0
        if (isColorType) {
            addType = 1
        }
        values.add(KeyValue("type", "" + addType))

        DB.insert("sku_attribute", values, true)

        // saveValue stamps every value with skuAttributeId, so it must be set from
        // AttributeTable.getNextId() after the insert and before the loop below.
        skuAttributeId = AttributeTable.getNextId()

        var i = 0
        // Only MyEditText children are value rows; any other child is passed over.
        while (i <= childCount) {
            val child = lytValues.getChildAt(i)
            if (child is MyEditText) {
                saveValue(child)
            }
            i++
        }
        AppUtils.showToastRes(this@ActivityAddOrEditAttrValue, R.string.attribute_added_successfully)
        finish()
    }

    /**
     * Edit-mode save: it renames the attribute, updates stored values by their tag id, and inserts
     * rows added during this session.
     */
    fun saveAttribute() {
        val name = edtName.string.trim()
        if (name.isEmpty()) {
            edtName.setHintDescRes(R.string.error_empty_product_attribute_name)
            return
        }

        val keyValue = KeyValue("name", name)
        DB.updateSingleKeyValue("sku_attribute", keyValue, KeyValue("sku_attribute_id", "" + skuAttributeId), true)

        val childCount = lytValues.childCount
        var check = false
        var i = 0
        while (i <= childCount) {
            val attrValueView = lytValues.getChildAt(i)
            if (attrValueView is MyEditText) {
                val textView = attrValueView.findViewById<TextView>(R.id.txtExtra)
                // Keeps only the RGB bits of the text color, so 0xFF1A2B3C becomes "#1A2B3C",
                // which is stored without the #.
                val colorCode = String.format("#%06X", 0xFFFFFF and textView.currentTextColor)
                val keyValues: ArrayList<KeyValue> = ArrayList()
                keyValues.add(KeyValue("name", "" + attrValueView.string))
                // Unlike saveValue, this update writes color_code whether or not the attribute is
                // a color type.
                keyValues.add(KeyValue("color_code", "" + colorCode.replace("#", "")))
                // the tag holds the sku_value_id, 0 for values not saved yet
                if (attrValueView.getTag() as Long > 0) {
                    DB.updateOneWhere("sku_value", keyValues, KeyValue("sku_value_id", "" + attrValueView.getTag()), true)
                } else {
                    saveValue(attrValueView)
                }
                // Set for any value row, even an empty one, so finishing only requires at least
                // one row on screen.
                check = true
            }
            i++
        }
        if (check) {
            finish()
        } else {
            AppUtils.showToastRes(this@ActivityAddOrEditAttrValue, R.string.please_fill_some_values)
        }
    }

    /**
     * Rebuilds the values from the database. removeAllViews also drops the blank row that onCreate
     * added, so only stored values appear.
     */
    fun loadValues() {
        lytValues.removeAllViews()

        val cursor = SupermarketApp.getDatabase().rawQuery("SELECT * FROM sku_attribute where remove = 0 AND sku_attribute_id = '" + skuAttributeId + "' LIMIT 1", null)
        if (cursor.moveToFirst()) {
            edtName.setText(Extensions.getStringColumn(cursor, "name"))
            // The type is read from the row here, and the value views created below use it to show
            // or hide the color control.
            isColorType = Extensions.getIntColumn(cursor, "type") == 1
        }
        cursor.close()

        val valuesCursor = SupermarketApp.getDatabase().rawQuery("SELECT * FROM sku_value where remove = 0 AND sku_attribute_id = '" + skuAttributeId + "' ;", null)
        while (valuesCursor.moveToNext()) {
            val skuValueId = Extensions.getLongColumn(valuesCursor, "sku_value_id")
            val mString = Extensions.getStringColumn(valuesCursor, "name")
            val colorCode = Extensions.getStringColumn(valuesCursor, "color_code")
            addValueView(skuValueId, mString, colorCode)
        }
        valuesCursor.close()
    }

    /**
     * Appends one value row. Rows not yet saved use id 0, which saveAttribute treats as new.
     */
    fun addValueView(skuValueId: Long, mString: String, colorCode: String) {
        val editText: MyEditText = MyEditText(self, null, mString, getString(R.string.the_value_item))
        editText.setTag(skuValueId)
        lytValues.addView(editText, lytValues.childCount)
        // The clear button asks for confirmation, then removes the row and marks its sku_value
        // record deleted.
        editText.clearBtn.setOnClickListener { onClearClicked(editText, skuValueId, it) }

        val valueText: DotTextView = ButtonBarView.addExtraText(editText, R.string.select_color)
        valueText.id = R.id.txtExtra // used to save the color code
        valueText.alpha = 1f
        // An empty code leaves the view's default text color, and the save methods will then read
        // that color.
        if (colorCode.isNotEmpty()) {
            valueText.setTextColor(Color.parseColor("#$colorCode"))
        }

        // For non-color attributes the color control is hidden but still present, so both save
        // paths can still find txtExtra.
        if (isColorType) {
            valueText.setOnClickListener { v -> onColorClicked(colorCode, valueText, v) }
        } else {
            valueText.visibility = View.GONE
        }
    }

    /**
     * Inserts one new sku_value row linked to skuAttributeId. Rows with empty text are skipped
     * without notice.
     */
    fun saveValue(editText: MyEditText) {
        val name = editText.string
        if (name.isEmpty()) {
            return
        }
        val textView = editText.findViewById<TextView>(R.id.txtExtra)
        val colorCode = String.format("#%06X", 0xFFFFFF and textView.currentTextColor)
        val keyValues: ArrayList<KeyValue> = ArrayList()
        // color_code is written only for color attributes.
        if (isColorType) {
            keyValues.add(KeyValue("color_code", "" + colorCode.replace("#", "")))
        }
        keyValues.add(KeyValue("name", "" + editText.string))
        keyValues.add(KeyValue("sku_attribute_id", "" + skuAttributeId))
        DB.insert("sku_value", keyValues, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_layout)
        skuAttributeId = intent.getLongExtra("sku_attribute_id", 0)
        // A positive id switches to edit mode. The flag also makes onExitConfirmed choose
        // saveAttribute instead of inserting.
        isFingerprintPending = skuAttributeId > 0
        if (isFingerprintPending) {
            setPageTitle(getString(R.string.edit_product_attribute))
            isColorType = AttributeTable.getAttributeType(skuAttributeId) == 1
            if (MarketerPermissions.getPermissionLevel(MarketerPermissions.editProduct) == MarketerPermissions.editLevel) {
                showErrorAndFinish()
            }
        } else {
            setPageTitle(getString(R.string.add_product_attribute))
            // In add mode the attribute type comes from the caller's type extra, where 1 means
            // color.
            isColorType = intent.getIntExtra("type", 0) == 1
            if (MarketerPermissions.getPermissionLevel(MarketerPermissions.addProduct) == MarketerPermissions.addLevel) {
                showErrorAndFinish()
            }
        }

        // The right bottom button opens the delete sheet for this attribute; position 0 has no use
        // on this screen.
        bottomView.txtRight.setOnClickListener { v -> onMoreClicked(v) }

        lytAll = findViewById(R.id.layContents)
        // The center button runs onExitConfirmed through MyAsynTaskNew2.
        bottomView.setCenterClickListener(MyAsynTaskNew2({ onExitConfirmed() }))

        edtName = MyEditText(self, lytAll, "", getString(R.string.product_item_choice) + " (" + getString(R.string.muscles) + ")")
        ButtonBarView.addExtraText(edtName, R.string.regulations_low) { v -> onInfoClicked(v) }

        TitledView(self, lytAll, getString(R.string.the_values), 0, 0, getColorCompat(R.color.titleViewColor2), false)
        lytValues = LinearLayout(self)
        lytValues.orientation = LinearLayout.VERTICAL
        // The LayoutTransition animates value rows as they are added or removed.
        run {
            val transition = LayoutTransition()
            lytValues.setLayoutTransition(transition)
        }

        lytAll.addView(lytValues)

        // Starts with one blank value row whose default color is the gray 888888.
        addValueView(0, "", "888888")

        MyBtn(self, lytAll, MyBtn.typeDefault, getString(R.string.add_new_value)) {
            addValueView(0, "", "888888")
            // Fonts are applied again because the new row was created after the earlier applyFont
            // pass.
            AppUtils.applyFont(lytAll)
        }

        // when editing an attribute, load its data from the database
        if (isFingerprintPending) {
            loadValues()
        }

        AppUtils.applyFont(window.decorView as ViewGroup)
    }

    private fun onInfoClicked(v: View?) {
        PopUps.showDefaultPopUp(self, getString(R.string.help_title_product_attribute), getString(R.string.help_your_product_attribute))
    }

    private fun onMoreClicked(v: View?) {
        showBottomSheet(self, skuAttributeId, 0)
    }

    /**
     * The picker starts from the code the row was created with. The chosen color goes into
     * valueText's text color, where saving reads it.
     */
    private fun onColorClicked(colorCode: String, valueText: DotTextView, v: View) {
        val listener = ColorPickerListener(valueText)
        ColorPickerDialog.ColorPickerBuilder(this)
                .setInitialColor(Color.parseColor("#$colorCode"))
                .setShowAlphaSlider(true)
                .setShowHexCode(true)
                .setShowTwoAdvancedTabs(true)
                .build()
                .show(v, listener)
    }

    /**
     * Delivers the picked color straight into the row's DotTextView. Its text color is the only
     * place the selection is kept.
     */
    class ColorPickerListener(private val view: DotTextView) : ColorPickerDialog.ColorSelectListener() {
        override fun onColorSelected(i: Int) {
            view.setTextColor(i)
        }
    }

    private fun onClearClicked(editText: MyEditText, skuValueId: Long, it: View?) {
        PopUps.showDefaultPopUp(self, getString(R.string.title_alert),
                getString(R.string.can_not_undo_this_action)) {
            removeValueView(editText, skuValueId, this@ActivityAddOrEditAttrValue)
        }
    }

    companion object {
        /**
         * Shared by this screen and the attribute list; position is the list row to drop after
         * deletion.
         */
        fun showBottomSheet(activity: Activity, skuAttributeId: Long, position: Int) {
            val dialog = SheetDialog(activity)
            val view = activity.layoutInflater.inflate(R.layout.popup_item_is_supermarket, null)
            val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
            txtTitle.text = activity.getText(R.string.more)
            val layContents = view.findViewById<LinearLayout>(R.id.layContents)

            AppUtils.addRowView(activity, layContents, activity.getString(R.string.delete), activity.getString(R.string.delete_item)) {
                showDeleteConfirm(activity, skuAttributeId, position)
                dialog.dismiss()
            }

            AppUtils.showBottomSheet(activity, dialog, view)
        }

        fun showDeleteConfirm(activity: Activity, skuAttributeId: Long, position: Int) {
            PopUps.showDefaultPopUp(activity, activity.getString(R.string.title_alert), activity.getString(R.string.can_not_undo_this_action),
                    activity.getString(R.string.yes_delete), activity.getString(R.string.cancel)) {
                deleteAttributeAndUpdate(skuAttributeId, activity, position)
            }
        }

        /**
         * Soft-deletes the attribute, then updates whichever screen asked: the editor closes, and
         * the list drops the row at position.
         */
        private fun deleteAttributeAndUpdate(skuAttributeId: Long, activity: Activity, position: Int) {
            AttributeTable.setRemoved(skuAttributeId, true)
            when (activity) {
                is ActivityAddOrEditAttrValue -> {
                    activity.finish()
                }
                is ActivityAttributeList -> {
                    activity.mAdapter.notifyItemRemoved(position)
                    activity.items.removeAt(position)
                }
            }
        }

        /**
         * Marks the value deleted by its id and takes its view off the screen.
         */
        private fun removeValueView(editText: MyEditText, skuValueId: Long, activity: ActivityAddOrEditAttrValue) {
            editText.setText("")
            DB.markDeletedOne("sku_value", KeyValue("sku_value_id", "" + skuValueId), true)
            activity.lytValues.removeView(editText)
        }
    }
}
