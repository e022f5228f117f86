/*
 * Lets the user add a new fund account or edit an existing one, depending on whether the intent
 * carries a positive "fund_acc_id". onCreate builds the form inside lytAll and registers the name
 * and info fields in the inherited columns list. In edit mode it then fills those fields through
 * loadFund. The bottom bar's center button runs onExitConfirmed. For an existing fund that hands
 * off to updateFund; otherwise it inserts a new fund_acc row, plus a deposit row when the entered
 * balance is positive.
 */
package ir.zallemex.supermarket.fund_acc.fund

import android.os.Bundle
import android.widget.LinearLayout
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
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import java.util.ArrayList

class ActivityAddOrEditFund : ActivityRoot(){

    /**
     * Zero means a new fund; onExitConfirmed replaces it with a generated id before anything is
     * written.
     */
    private var fundAccId:Long = 0
    lateinit var fundName:MyEditText
    lateinit var moreInfo:MyEditText
    /**
     * Initialized only when adding. The edit path returns from onExitConfirmed before reading it.
     */
    lateinit var fundBalance:MyEditText
    lateinit var lytAll:LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_other_fund)

        fundAccId = intent.getLongExtra("fund_acc_id",0)
        // Used here as the edit-mode flag: true only for an id above zero. A missing extra gives
        // 0, which means add mode.
        isFingerprintPending = (fundAccId > 0)

        lytAll = findViewById(R.id.lyt_all)
        if(isFingerprintPending){
            title = getString(R.string.edit_fund)
        }else{
            title = getString(R.string.add_fund)
        }



        bottomView.setCenterClickListener(MyAsynTaskNew2({onExitConfirmed()}))

        if(isFingerprintPending){
            if(MarketerPermissions.canAccess(
                MarketerPermissions.editFund,
                    fundAccId
            )){
                showErrorAndFinish()
            }
        }else{
            if(MarketerPermissions.canAccess(
                    MarketerPermissions.addFund,
                    fundAccId
                )
            ){
                showErrorAndFinish()
            }
        }

        imageView = MyImageView(self,lytAll, callback = {PopUps.showImportImageDialog(this)}).img

        fundName = MyEditText(self,
                lytAll,
                hint = getString(R.string.fund_manage_name),
            maxLength = 100,
            )
        // The balance field exists only for new funds, so editing cannot change the stored deposit
        // value.
        if(!isFingerprintPending){
        fundBalance =  MyEditText(self,
            lytAll,
                hint = getString(R.string.fund_initial_balance),
            inputType = MyEditText.decimalMode,
            maxLength = 100)
        }
        moreInfo = MyEditText(self,
            lytAll,
            hint = getString(R.string.description),
            maxLength = 1000,
        )


        // Both save paths iterate this list, so any column added here is written on insert and on
        // update alike.
        columns.clear()
        columns.add(EditColumn(fundName, "name"))
        columns.add(EditColumn(moreInfo, FundAccountRepository.instance.getInfoColumn()))
        if(isFingerprintPending){
            loadFund()
        }

    }



    fun updateFund(){
        // An empty name shows an error and aborts before any image or database write.
        if(fundName.getString().length < 1){
            fundName.showErrorOnUi(getString(R.string.enter_title))
            return
        }
        // The image file name uses the current id, so an edit overwrites the fund's existing
        // picture file.
        if(croppedBitmap != null){
            AppUtils.instance.saveBitmapToFile(croppedBitmap!!, "fund_acc_" + fundAccId + ".jpg")
        }
        val values = ArrayList<KeyValue>()
        for(b in columns){
            values.add(KeyValue(b.columnName,""+AppUtils.instance.getInputValue(b.edt)))
        }
        // Only the columns listed in onCreate are updated, matched by fund_acc_id; deposit and
        // type stay as they were.
        DB.instance.updateOneWhere("fund_acc",values,KeyValue("fund_acc_id",""+fundAccId),true)
        AppUtils.instance.showToastRes(this,R.string.updated_successfully)
        finish()
    }

    fun loadFund(){
        var lastVersion:Long = 0
        // Reads at most the first matching row. If there is none, the fields stay empty and
        // lastVersion stays 0.
        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM fund_acc where fund_acc_id = '$fundAccId'",null)
        if(cursor.moveToFirst()){
            fundName.setText(Extensions.getStringColumn(cursor, "name"))
            moreInfo.setText(Extensions.getStringColumn(cursor, FundAccountRepository.instance.getInfoColumn()))
            lastVersion = Extensions.getLongColumn(cursor, FundAccountRepository.instance.getUpdateTimeColumn())
        }
        cursor.close()
        // Runs whether or not a row was found, passing the stored update time as lastVersion.
        ImageLoader().displayImageWithDefaults(self, SupermarketApp.imageDirectory+"fund_acc_"+fundAccId, imageView, lastVersion)
    }

    override fun onExitConfirmed() {
        if(isFingerprintPending){
            updateFund()
            return
        }

        if(fundName.getString().length < 1){
            fundName.showErrorOnUi(getString(R.string.enter_title))
            return
        }

        // The id is generated only after the name check passes, so a rejected form consumes no id.
        fundAccId = DB.instance.generateId("fund_acc")
        if(croppedBitmap != null){
         AppUtils.instance.saveBitmapToFile(croppedBitmap!!, "fund_acc_" + fundAccId + ".jpg")
        }
        val values = ArrayList<KeyValue>()
        for(b in columns){
            val s = b.columnName
            val value = AppUtils.instance.getInputValue(b.edt)
            values.add(KeyValue(s,value))
        }
        // The stored deposit is the existing deposit sum for the new id plus the entered balance.
        // For example, a sum of 0 and a balance of 250.5 give "250.5".
        values.add(KeyValue("deposit",""+(FundAccountRepository.instance.sumDepositByFundAccId(fundAccId)+fundBalance.getDouble())))
        values.add(KeyValue("type",""+FundAccountRepository.instance.getTypeName()))
        values.add(KeyValue("fund_acc_id",""+fundAccId))

        DB.instance.insert("fund_acc",values,true)

        // the initial balance is recorded as the first deposit of the fund
        if(fundBalance.getDouble() > 0){
            // The deposit row records the fund id, the amount, the current date-time label and the
            // initial-balance text. Recalculation for the fund runs only after this row is
            // inserted.
            val values2 = ArrayList<KeyValue>()
            values2.add(KeyValue("fund_acc_id",""+fundAccId))
            values2.add(KeyValue("price",""+fundBalance.getDouble()))

            val dataTime = DepositTable.instance.getDateTimeColumn()
            values2.add(KeyValue(dataTime,""+AppUtils.instance.getDateTimeLabel()))

            values2.add(KeyValue(DepositTable.instance.getInfoColumn(),getString(R.string.fund_initial_balance)))

            DB.instance.insert("deposit",values2,true)
            FundAccountRepository.instance.recalculate(fundAccId)


        }



        AppUtils.instance.showToastRes(this,R.string.added_successfully)
        finish()
    }



}
