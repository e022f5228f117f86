/*
 * Runs the app's start-up screen: it shows the business name, and for a logged-in user it uses
 * BackgroundTask2 for start-up work, then routes to the next screen with navigateNext. The
 * start-up work opens the database and runs a one-time date-time repair with repairRecords. It
 * also moves a per-user currency into SettingTable, makes an optional auto backup, and stores any
 * logo, stamp or signature image file as Base64 settings. A logged-in user who is not isQuest goes
 * to the start screen chosen by openStartActivity, behind authentication if a login password is
 * set and asking is on. Anyone else sees the intro once and then the login screen. onCreate also
 * installs CrashHandler, records the open time and schedules alarms.
 */
package ir.zallemex.supermarket

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import de.hdodenhof.circleimageview.CircleImageView

import ir.zallemex.supermarket.back_from_buy_sale.BackBuySellTable
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.cost.CostRepository
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.product.ActivityListProduct

import java.io.File

import tools.AppUtils
import tools.BackgroundTask2
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.KeyValue
import tools.ExporterZIP
import tools.Extensions
import tools.SettingTable
import tools.activity.ActivityCounter
import tools.activity.ActivityMustLogin
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.activity.intro.AppIntroViewPager
import tools.activity.login.SessionManager
import tools.notifection.missU.MissUAlarm
import tools.notifection.push.PushAlarm
import tools.notifection.version_check.VersionAlarm

class ActivitySplash : ActivityRoot() {
    /**
     * Hidden until a password is required; navigateNext then shows it, and tapping it asks for
     * authentication again.
     */
    lateinit var lytEnter: LinearLayout
    /**
     * Click handler for lytEnter; the block given to requestAuthentication closes the splash and
     * opens the start screen, and the tapped view is not used.
     */
    private fun finishOnClick(view: View) {
        this.requestAuthentication {
            finish()
            openStartActivity(this)
        }
    }

    /**
     * Picks the next screen from the session state; it is called directly for users who are not
     * logged in, and after the start-up work for those who are.
     */
    fun navigateNext() {
        if(!SessionManager.isQuest && SessionManager.isLoggedIn)
        {
            // An empty default means no login password is set, so the password step is skipped.
            val isHaveLoginPass = PremiumManager.preferences.getString("loginpass","")
            val isAskLoginPass = SupermarketApp.preferences.getBoolean("isAskPassOnOpenApp",false)

            // Stops a splash that is already finishing from opening the start screen or asking for
            // a password.
            if(!isFinishing())
            {
                // The password step needs both a stored login password and the isAskPassOnOpenApp
                // setting (saved by AskPassSaveAction).
                if(isHaveLoginPass.isNotEmpty() && isAskLoginPass)
                {
                    lytEnter.visibility = View.VISIBLE
                    lytEnter.setOnClickListener {
                        finishOnClick(it)
                    }
                    // Authentication is asked for at once; lytEnter stays visible so the user can
                    // ask again from the splash.
                    requestAuthentication {
                        finish()
                        openStartActivity(this)
                    }
                }
                else
                {
                    finish()
                    openStartActivity(this)
                }
            }
        }
        else{
            // mustViewIntro defaults to true, so the intro shows on the first run; clearing it
            // after starting the intro sends later runs to ActivityMustLogin.
            if(SupermarketApp.preferences.getBoolean("mustViewIntro",true))
            {
                startActivity(Intent(this,AppIntroViewPager::class.java))
                SupermarketApp.preferences.edit().putBoolean("mustViewIntro",false).apply()
                finish()
            }
            else{
                startActivity(Intent(this, ActivityMustLogin::class.java))
                finish()
            }
        }
    }
    /**
     * Needs the content view set first, since it looks up txt_business_name; a user who is not
     * logged in skips all start-up work.
     */
    fun loadApp(){
        val txtBusinessName = findViewById<TextView>(R.id.txt_business_name)
        val businessName = SessionManager.storeName
        // With no store name the plain app name is shown, otherwise the store name follows it
        // after a space.
        if(businessName.isNotEmpty()){
            txtBusinessName.text = "${getString(R.string.app_name_v2)} $businessName"
        }
        else{
            txtBusinessName.text = getString(R.string.app_name_v2)
        }
        // repairRecords and the per-user settings depend on a logged-in user, so routing happens
        // at once here.
        if(!SessionManager.isLoggedIn)
        {
            navigateNext()
            return
        }

        // The first block holds the start-up work and the second calls navigateNext; when each
        // block runs is up to BackgroundTask2.
        BackgroundTask2(this,{
            // Must come before repairRecords, which queries SupermarketApp.database.
            DatabaseManager.initialize(this)
            repairRecords()
            // A currency saved under the user name is copied into SettingTable, then set to "" so
            // the copy happens only once.
            val setCurrency = SupermarketApp.preferences.getString(SessionManager.userName+"currency","")
            if(setCurrency != null && setCurrency.isNotEmpty()){
                SettingTable.putString("currency",setCurrency)
                SupermarketApp.preferences.edit().putString(SessionManager.userName+"currency","").apply()
            }
            // An auto backup is made on every start while chkAutoBackUp is on.
            if(SupermarketApp.preferences.getBoolean("chkAutoBackUp",false)){
                ExporterZIP.exportBackUp(this,null,true)
            }
            //---Sign Process
            if (File(SupermarketApp.shopLogoPath).exists()) {
                // The file is deleted even when decoding returns null, so an image that cannot be
                // decoded is dropped and not retried on later starts.
                val bitmap = BitmapFactory.decodeFile(SupermarketApp.shopLogoPath)
                if (bitmap != null) {

                    SettingTable.putString(  "logo",  AppUtils.encodeBitmapToBase64(
                        bitmap, Bitmap.CompressFormat.PNG, 100)
                    )
                }
                File(SupermarketApp.shopLogoPath).delete()
            }
            // Same steps as the logo, stored under the "stamp" key.
            if (File(SupermarketApp.stampPath).exists()) {
                val bitmap = BitmapFactory.decodeFile(SupermarketApp.stampPath)
                if (bitmap != null) {
                    SettingTable.putString(  "stamp",  AppUtils.encodeBitmapToBase64(
                        bitmap, Bitmap.CompressFormat.PNG, 100)
                    )
                }
                File(SupermarketApp.stampPath).delete()
            }
            // Same steps as the logo, stored under the "sign" key.
            if (File(SupermarketApp.signaturePath).exists()) {
                val bitmap = BitmapFactory.decodeFile(SupermarketApp.signaturePath)
                if (bitmap != null) {
                    SettingTable.putString(  "sign",  AppUtils.encodeBitmapToBase64(
                        bitmap, Bitmap.CompressFormat.PNG, 100)
                    )
                }
                File(SupermarketApp.signaturePath).delete()
            }
        },{
            navigateNext()
        })
    }
    /**
     * setContentView comes before loadApp and before the view lookups, which all need the splash
     * layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        autoLoad = false
        lytEnter = findViewById(R.id.enter_layout)
        imageView = findViewById(R.id.imageView2)
        imageView.setImageResource(R.drawable.logo)
        // Called on every start, before this start's crash handler is installed.
        AppUtils.sendExceptionReport()
        // Installed before loadApp, so an uncaught exception in the start-up work on any thread
        // without its own handler reaches CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler())
        loadApp()
        // A logged-in user gets the logo first, and openProfileImage may then replace it with the
        // profile image.
        if(!SessionManager.isLoggedIn)
            imageView.setImageResource(R.drawable.logo)
        else{
            imageView.setImageResource(R.drawable.logo)
            SessionManager.openProfileImage(this,imageView,false)
        }
        // Stores the open time in milliseconds on every start.
        SupermarketApp.preferences.edit().putLong("lastAppOpen",System.currentTimeMillis()).apply()
        // The alarms are scheduled each time the splash opens.
        PushAlarm().schedule(this)
        VersionAlarm().schedule(this)
        MissUAlarm().schedule(this)

        VersionAlarm.schedule(this)
        PushAlarm.schedule(this)

    }
    /**
     * Saves the stack trace of an uncaught exception in preferences under "exeption", calls
     * AppUtils.sendExceptionReport, and then hands the exception to the handler that came before
     * it.
     */
    class CrashHandler: Thread.UncaughtExceptionHandler {
        // The handler that was the default before this one was created (a splash started again
        // finds its own earlier CrashHandler there, so that one's previous handler is taken)
        private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
            .let { if (it is CrashHandler) it.defaultHandler else it }

        // Override the method to handle uncaught exceptions
        override fun uncaughtException(t: Thread, e: Throwable) {
            // commit writes at once instead of in the background like apply, so the trace is saved
            // before control passes on and the process may end.
            SupermarketApp.preferences.edit().putString("exeption",e.stackTraceToString()).commit()
            AppUtils.sendExceptionReport()

            // Pass the exception to the previous handler to preserve the original behavior
            defaultHandler?.uncaughtException(t, e) ?: throw e
        }
    }

    /**
     * Appends ":00" to every date-time value that is exactly 18 characters long in the buy_sell,
     * pay_recive, in_out, back_buy_sell, deposit, withdrawal, cheque and cost tables. The work is
     * done once per user name. For example, an 18-character value X becomes X + ":00", 21
     * characters, which the length check skips after that.
     */
    fun repairRecords() {
        if(!SessionManager.isLoggedIn)
            return
        // Date-times stored without seconds (18 characters) get ":00" appended, once per user
        if(!SupermarketApp.preferences.getBoolean(SessionManager.userName+"_repair_secound",false))
        {
            //buy sell
            var cursor = SupermarketApp.database.rawQuery("select ${BuySellRepo.dateTimeColumn} , buy_sell_id from buy_sell",null)
            // Each table is scanned in full and its rows are updated one at a time by id; values
            // of any other length are left as they are.
            while(cursor.moveToNext())
            {
                val dateTime = Extensions.getStringColumn(cursor,BuySellRepo.dateTimeColumn)
                if(dateTime.length == 18)
                {
                    val newDateTime = "$dateTime:00"
                    // The row id is read from the same cursor row, so the update hits only the row
                    // whose value was just read.
                    val buy_sell_id = Extensions.getLongColumn(cursor,"buy_sell_id")
                    DB.updateSingleKeyValue("buy_sell",
                        KeyValue(BuySellRepo.dateTimeColumn,newDateTime),
                        KeyValue("buy_sell_id","$buy_sell_id"),true)
                }
            }
            cursor.close()

            //pay_recive
            cursor = SupermarketApp.database.rawQuery("select ${PayReciveTable.dateTimeColumn} , pay_recive_id from pay_recive",null)
            while(cursor.moveToNext())
            {
                val dateTime = Extensions.getStringColumn(cursor,PayReciveTable.dateTimeColumn)
                if(dateTime.length == 18)
                {
                    val newDateTime = "$dateTime:00"
                    // buy_sell_id holds the pay_recive_id here, and in the loops below it holds
                    // each table's own id.
                    val buy_sell_id = Extensions.getLongColumn(cursor,"pay_recive_id")
                    DB.updateSingleKeyValue("pay_recive",
                        KeyValue(PayReciveTable.dateTimeColumn,newDateTime),
                        KeyValue("pay_recive_id","$buy_sell_id"),true)
                }
            }
            cursor.close()

            //out_in
            cursor = SupermarketApp.database.rawQuery("select ${InOutDao.dateTimeColumn} , in_out_id from in_out",null)
            while(cursor.moveToNext())
            {
                val dateTime = Extensions.getStringColumn(cursor, InOutDao.dateTimeColumn)
                if(dateTime.length == 18)
                {
                    val newDateTime = "$dateTime:00"
                    val buy_sell_id = Extensions.getLongColumn(cursor,"in_out_id")
                    DB.updateSingleKeyValue("in_out",
                        KeyValue(InOutDao.dateTimeColumn,newDateTime),
                        KeyValue("in_out_id","$buy_sell_id"),true)
                }
            }
            cursor.close()

            //back_buy_sell
            cursor = SupermarketApp.database.rawQuery("select ${BackBuySellTable.dateTimeColumn} , back_buy_sell_id from back_buy_sell",null)
            while(cursor.moveToNext())
            {
                val dateTime = Extensions.getStringColumn(cursor,BackBuySellTable.dateTimeColumn)
                if(dateTime.length == 18)
                {
                    val newDateTime = "$dateTime:00"
                    val buy_sell_id = Extensions.getLongColumn(cursor,"back_buy_sell_id")
                    DB.updateSingleKeyValue("back_buy_sell",
                        KeyValue(BackBuySellTable.dateTimeColumn,newDateTime),
                        KeyValue("back_buy_sell_id","$buy_sell_id"),true)
                }
            }
            cursor.close()

            //deposit
            cursor = SupermarketApp.database.rawQuery("select ${DepositTable.dateTimeColumn} , deposit_id from deposit",null)
            while(cursor.moveToNext())
            {
                val dateTime = Extensions.getStringColumn(cursor,DepositTable.dateTimeColumn)
                if(dateTime.length == 18)
                {
                    val newDateTime = "$dateTime:00"
                    val buy_sell_id = Extensions.getLongColumn(cursor,"deposit_id")
                    DB.updateSingleKeyValue("deposit",
                        KeyValue(DepositTable.dateTimeColumn,newDateTime),
                        KeyValue("deposit_id","$buy_sell_id"),true)
                }
            }
            cursor.close()


            //withdrawal
            cursor = SupermarketApp.database.rawQuery("select ${WithdrawalTable.dateTimeColumn} , withdrawal_id from withdrawal",null)
            while(cursor.moveToNext())
            {
                val dateTime = Extensions.getStringColumn(cursor,WithdrawalTable.dateTimeColumn)
                if(dateTime.length == 18)
                {
                    val newDateTime = "$dateTime:00"
                    val buy_sell_id = Extensions.getLongColumn(cursor,"withdrawal_id")
                    DB.updateSingleKeyValue("withdrawal",
                        KeyValue(WithdrawalTable.dateTimeColumn,newDateTime),
                        KeyValue("withdrawal_id","$buy_sell_id"),true)
                }
            }
            cursor.close()

            //cheque
            cursor = SupermarketApp.database.rawQuery("select ${ChequeTable.dateTimeColumn} , cheque_id from cheque",null)
            while(cursor.moveToNext())
            {
                val dateTime = Extensions.getStringColumn(cursor,ChequeTable.dateTimeColumn)
                if(dateTime.length == 18)
                {
                    val newDateTime = "$dateTime:00"
                    val buy_sell_id = Extensions.getLongColumn(cursor,"cheque_id")
                    DB.updateSingleKeyValue("cheque",
                        KeyValue(ChequeTable.dateTimeColumn,newDateTime),
                        KeyValue("cheque_id","$buy_sell_id"),true)
                }
            }
            cursor.close()

            //cost
            cursor = SupermarketApp.database.rawQuery("select ${CostRepository.dateTimeColumn} , cost_id from cost",null)
            while(cursor.moveToNext())
            {
                val dateTime = Extensions.getStringColumn(cursor,CostRepository.dateTimeColumn)
                if(dateTime.length == 18)
                {
                    val newDateTime = "$dateTime:00"
                    val buy_sell_id = Extensions.getLongColumn(cursor,"cost_id")
                    DB.updateSingleKeyValue("cost",
                        KeyValue(CostRepository.dateTimeColumn,newDateTime),
                        KeyValue("cost_id","$buy_sell_id"),true)
                }
            }
            cursor.close()

            cursor = SupermarketApp.database.rawQuery("select ${CostRepository.dateTimeColumn} , cost_id from cost",null)
            while(cursor.moveToNext())
            {
                val dateTime = Extensions.getStringColumn(cursor,CostRepository.dateTimeColumn)
                if(dateTime.length == 18)
                {
                    val newDateTime = "$dateTime:00"
                    val buy_sell_id = Extensions.getLongColumn(cursor,"cost_id")
                    DB.updateSingleKeyValue("cost",
                        KeyValue(CostRepository.dateTimeColumn,newDateTime),
                        KeyValue("cost_id","$buy_sell_id"),true)
                }
            }
            cursor.close()

            // The flag is set only after all tables are done; if the work stops part way, the next
            // start runs it again, and rows already at 21 characters are not touched.
            SupermarketApp.preferences.edit().putBoolean(SessionManager.userName+"_repair_secound",true).apply()
        }
    }

    companion object {

        /**
         * Opens the start screen saved as intro_activity by IntroActivitySaver: 1 is the person
         * list, 2 the product list and 3 financial, while 0, the default and any other value open
         * ActivityCounter. It does not finish the caller.
         */
        fun openStartActivity(activity: Activity){
            when(SupermarketApp.preferences.getInt("intro_activity",0)){
                1->{
                    activity.startActivity(Intent(activity, ActivityListPerson::class.java))
                }
                2->{
                    activity.startActivity(Intent(activity, ActivityListProduct::class.java))
                }
                3->{
                    activity.startActivity(Intent(activity, ActivityFinancial::class.java))
                }
                else ->{
                    activity.startActivity(Intent(activity, ActivityCounter::class.java))
                }
            }
        }
    }
}
