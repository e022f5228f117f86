/*
 * Shows a form that creates a store, or edits one when started with a store_id extra above 0.
 * onCreate reads the id and checks marketer permissions. For a new store it also checks the
 * active-store limit. It then builds the image picker and four text fields and registers each
 * field with its column name in columns. The center bottom button calls onExitConfirmed, which
 * inserts a new row or hands off to updateStore. Both save paths write every registered column
 * and, if a cropped bitmap exists, save it as store_<id>.jpg.
 */
package ir.zallemex.supermarket.product.store

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import v0.SheetDialog
import de.hdodenhof.circleimageview.CircleImageView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import tools.AppUtils
import tools.DB.DB
import tools.DB.KeyValue
import tools.Extensions.Companion.getLongColumn
import tools.Extensions.Companion.getStringColumn
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView

class ActivityAddOrEditStore : ActivityRoot() {
    /**
     * A value of 0 means a new store. It is set from the intent extra in onCreate, or from
     * DB.generateId just before inserting. It can be read from outside but is only assigned inside
     * this class.
     */
    var storeId: Long = 0
        private set
    /**
     * Holds the store row's update-time value, which is passed to ImageLoader.displayImage
     * together with the store_<id> name. It stays 0 for a new store.
     */
    private var imageId: Long = 0
    lateinit var edt_name: MyEditText
    lateinit var edt_phone: MyEditText
    lateinit var edt_address: MyEditText
    lateinit var edt_info: MyEditText
    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_recycler)

        titleResId = R.string.store_title
        storeId = intent.getLongExtra("store_id", 0)
        // isFingerprintPending serves as the edit-mode flag for the rest of the activity. It is
        // true only when a store_id above 0 was passed.
        isFingerprintPending = storeId > 0
        disableSwipeRefresh()
        setPageTitle(getString(if (isFingerprintPending) R.string.edit_store else R.string.add_new_store))

        if (isFingerprintPending) {
            if (MarketerPermissions.canAccess(MarketerPermissions.editStore, storeId))
                showErrorAndFinish()
        } else {
            if (MarketerPermissions.canAccess(MarketerPermissions.addStore, storeId))
                showErrorAndFinish()
            // The test uses <=, so with maxStore 3 and 3 active stores the screen closes before
            // any view is built. The return keeps the rest of onCreate from running.
            if (PremiumManager.maxStore <= StoreTable.countActive()) {
                AppUtils.showToastRes(this, R.string.max_store)
                finish()
                return
            }
        }

        lytAll = findViewById(R.id.lytAll)

        bottomView.txtRight.setOnClickListener { onRightClick() }
        // Saving is wired to the center button, wrapped in MyAsynTaskNew2. The right button opens
        // the options sheet instead.
        bottomView.setCenterClickListener(MyAsynTaskNew2({ onExitConfirmed() }))

        imageView = MyImageView(
            self,
            lytAll,
            onClick = { PopUps.showImportImageDialog(this) }).img

        edt_name = MyEditText(self, lytAll, hint = getString(R.string.store_fa_name))
        edt_phone = MyEditText(
            self,
            lytAll,
            hint = getString(R.string.phone_number),
            inputType = MyEditText.typeNumber(),
            maxLength = 20
        )
        edt_address = MyEditText(
            self,
            lytAll,
            hint = getString(R.string.address),
            maxLength = 400
        )
        edt_info = MyEditText(
            self,
            lytAll,
            hint = getString(R.string.desc),
            maxLength = 1000
        )
        // columns maps each field to its database column. Both insert and update build their
        // key-value lists from it, so a new field needs an entry here to be saved.
        columns.add(EditColumn(edt_name, "name"))
        columns.add(EditColumn(edt_phone, "phone"))
        columns.add(EditColumn(edt_address, "address"))
        columns.add(EditColumn(edt_info, StoreTable.infoColumn))

        // Loading runs only after the fields exist, because loadStore writes into them.
        if (isFingerprintPending) {
            loadStore()
        }
    }

    override fun onExitConfirmed() {
        if (isFingerprintPending) {
            updateStore()
            return
        }
        // An empty name stops the save and shows the hint text instead. The other three fields may
        // be left empty.
        if (edt_name.getString().isEmpty()) {
            edt_name.setHintDescRes(R.string.cant_be_empty)
            return
        }
        // The id is generated before the image is written, so the file name store_<id>.jpg matches
        // the new row's store_id.
        storeId = DB.generateId("store")

        if (croppedBitmap != null)
            AppUtils.saveBitmapToFile(croppedBitmap!!, "store_$storeId.jpg")

        val list: ArrayList<KeyValue> = ArrayList()
        for (item in columns)
            // Concatenating with an empty string turns whatever getInputValue returns into text
            // for KeyValue.
            list.add(KeyValue(item.columnName, "" + AppUtils.getInputValue(item.edt)))

        // store_id is not part of columns, so it is appended only on insert. The update path uses
        // it as the where key instead.
        list.add(KeyValue("store_id", "" + storeId))
        DB.insert("store", list, send_to_server = true)
        AppUtils.showToastRes(this, R.string.you_have_successfully_created_store)
        finish()
    }

    fun loadStore() {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM store where store_id = '$storeId' LIMIT 1",
            null
        )
        // If no row matches, the fields stay empty and imageId stays 0, but the image load and the
        // focus request still run.
        if (cursor.moveToFirst()) {
            edt_name.setText(cursor.getStringColumn("name"))
            edt_phone.setText(cursor.getStringColumn("phone"))
            edt_address.setText(cursor.getStringColumn("address"))
            edt_info.setText(cursor.getStringColumn(StoreTable.infoColumn))
            imageId = cursor.getLongColumn(StoreTable.updateTimeColumn)
        }
        cursor.close()

        ImageLoader().displayImage(this, "store_$storeId", imageView, imageId)
        edt_name.editText.requestFocus()
    }

    private fun onRightClick() {
        openBottomSheet(this)
    }

    /**
     * Builds an options sheet showing the store image and two rows. The edit row starts another
     * instance of this activity with the current storeId and then dismisses the sheet.
     */
    fun openBottomSheet(activity: Activity) {
        val dialog = SheetDialog(activity)
        val topView: View = activity.layoutInflater.inflate(R.layout.bottom_sheet_list, null)

        val extraList = topView.findViewById<LinearLayout>(R.id.lytAll)
        val imgProduct = topView.findViewById<CircleImageView>(R.id.imgUserPic)
        val title = topView.findViewById<TextView>(R.id.txtTitle)
        title.text = activity.getText(R.string.options)

        // Clears any bitmap already on the view before ImageLoader is asked for store_<id>.
        imgProduct.setImageBitmap(null)
        ImageLoader().displayImage(activity, "store_$storeId", imgProduct, imageId)

        AppUtils.addRowView(
            activity, extraList, activity.getString(R.string.edit_store),
            activity.getString(R.string.edit_store_desc),
            onClick = {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditStore::class.java)
                        .putExtra("store_id", storeId)
                )
                dialog.dismiss()
            }
        )

        AppUtils.addRowView(
            activity, extraList, activity.getString(R.string.delete_store),
            activity.getString(R.string.delete_store_desc),
            onClick = { dialog.dismiss() }
        )

        AppUtils.showBottomSheet(self, dialog, topView)
    }

    /**
     * Edit-mode save. It applies the same empty-name check and image save as the insert path, then
     * updates only the row whose store_id equals storeId, using the same column list. storeId
     * itself is not changed here.
     */
    fun updateStore() {
        if (edt_name.getString().isEmpty()) {
            edt_name.setHintDescRes(R.string.cant_be_empty)
            return
        }
        if (croppedBitmap != null)
            AppUtils.saveBitmapToFile(croppedBitmap!!, "store_$storeId.jpg")

        val list: ArrayList<KeyValue> = ArrayList()
        for (item in columns) {
            list.add(KeyValue(item.columnName, "" + AppUtils.getInputValue(item.edt)))
        }
        // send_to_server = true is passed here just as on insert.
        DB.updateOneWhere(
            "store", list,
            KeyValue("store_id", "" + storeId), send_to_server = true
        )
        AppUtils.showToastRes(this, R.string.you_successfully_changed_data)
        finish()
    }

}
