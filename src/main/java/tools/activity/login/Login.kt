package tools.activity.login

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.marketer.MarketerManager
import java.io.File
import tools.DB.DatabaseManager
import tools.DisplayUtils
import tools.MyAsynTaskNew
import tools.activity.ActivityMustLogin
import tools.activity.ActivityShowImage
import tools.activity.buy.PrefsHolder
import tools.activity.buy.PremiumManager

object Login {
    var imageFile :File?  =   null

    private fun openProfileImage(activity: Activity, image: View) {
        ActivityShowImage.start(activity, SupermarketApp.imageDirectory, "profile", 100000)
    }

    fun saveAccount(userName: String?, pass: String, shop_code: String, token: String, asMarketer: Boolean) {
        if(userName == null) {
            return
        }

        val preUser =   ArrayList<Account>()
        preUser.add(Account(userName, pass, shop_code, token, asMarketer))
        preUser.addAll(accounts)
        saveAccounts(preUser)
    }

    val accounts: ArrayList<Account>
        get() {
            val jsonAccounts    =   "" + PrefsHolder.prefs().getString("LogedAccounts", "")
            if (jsonAccounts.isNotEmpty()) {
                val accountsType    =   object : TypeToken<ArrayList<Account>>() {}.type
                return GsonBuilder().create().fromJson(jsonAccounts, accountsType)
            }
            return ArrayList()
        }

    var password: String
        get() = "" + PrefsHolder.prefs().getString("LogedPassword", "")
        set(value) {
            PrefsHolder.prefs().edit().putString("LogedPassword", value).apply()
        }

    var shopCode: String
        get() = "" + PrefsHolder.prefs().getString("LogedShopCode", "")
        set(value) {
            PrefsHolder.prefs().edit().putString("LogedShopCode", value).apply()
        }

    var storeName: String
        get() = "" + PrefsHolder.prefs().getString("LogedStoreName", "")
        set(value) {
            PrefsHolder.prefs().edit().putString("LogedStoreName", value).apply()
        }

    var userName: String
        get() = "" + PrefsHolder.prefs().getString("LogedUserName", "")
        set(value) {
            PrefsHolder.prefs().edit().putString("LogedUserName", value).apply()
        }

    var token: String
        get() = PrefsHolder.prefs().getString("LogedToken", "")
        set(value) {
            PrefsHolder.prefs().edit().putString("LogedToken", value).apply()
        }

    val accountCount: Int
        get() = accounts.size

    var logAsMarketer: Boolean
        get() = PrefsHolder.prefs().getBoolean("log_as_marketer", false)
        set(value) {
            PrefsHolder.prefs().edit().putBoolean("log_as_marketer", value).apply()
        }

    val quest: Boolean
        get() = userName == "Quest"

    val isLoggedIn: Boolean
        get() = userName.isNotEmpty() && password.isNotEmpty()

    fun hasAccount(userName: String): Boolean {
        accounts.forEach {
            if (it.userName == userName) {
                return true
            }
        }

        return false
    }

    fun loginAsQuest() {
        userName        =   "Quest"
        password        =   "Quest"
        storeName       =   SupermarketApp.context.getString(R.string.quest_user)
        logAsMarketer   =   false
        PrefsHolder.refresh()
    }

    // Removes the current account and switches to the next saved one, if any
    fun logout(activity: Activity) {

        PremiumManager.clearPremiumStatus()

        val removingAccount =   userName
        val accounts        =   this.accounts

        for (i in accounts) {
            if (i.userName == removingAccount) {
                accounts.remove(i)
                break
            }
        }

        saveAccounts(accounts)

        SupermarketApp.preferences.edit().putString("LogedUserName", "").apply()
        storeName       =   ""
        userName        =   ""
        password        =   ""
        shopCode        =   ""
        storeName       =   ""
        token           =   ""
        logAsMarketer   =   false
        MarketerManager.clearData()
        PrefsHolder.refresh()
        SupermarketApp.setDatabase(null)

        if (accountCount > 0) {
            userName         =   accounts[0].userName
            password        =   accounts[0].pass
            shopCode        =   accounts[0].shop_code
            token           =   accounts[0].token
            if (accounts[0].asMarketer) {
                MarketerManager.clearData()
                logAsMarketer   =   true
            }
            if (!File(SupermarketApp.usersDirectory + userName).exists()) {
                SupermarketApp.createUserDirectory(userName)
            }
            activity.startActivity(Intent(activity, ActivityViewAccount::class.java))
        } else {
            activity.finish()
            activity.startActivity(Intent(activity, ActivityMustLogin::class.java))
        }
    }

    fun saveAccounts(accounts: ArrayList<Account>) {
        val gson            =   Gson()
        val jsonAccounts    =   gson.toJson(accounts)
        PrefsHolder.prefs().edit().putString("LogedAccounts", jsonAccounts).apply()
    }

    class Account(val userName: String, val pass: String, val shop_code: String, val token: String, val asMarketer: Boolean)

    // Downloads the profile image when it changed since the last sync, otherwise shows the local copy
    fun loadUserImage(activity: Activity, img: ImageView, enableClickEvent : Boolean, username : String = "") {
        if (logAsMarketer) return
        val oldTime =   SupermarketApp.preferences.getLong(userName + "imgEditTimeMilli", 0)
        val newTime =   SupermarketApp.preferences.getLong(userName + "lastSyncProfileImage", 0)

        val user    =   if (username.isEmpty()) userName else username

        if (oldTime > newTime) {
            val url     =   "http://www.market-host.example/app/supermarket/login/userImages/$user.jpg"

            MyAsynTaskNew({
                try {
                    imageFile   =   Glide.with(activity).download(url + "?_=" + System.currentTimeMillis()).submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get()
                } catch (c : Exception) {

                }
            }, {
                SupermarketApp.preferences.edit().putLong(user + "lastSyncProfileImage", System.currentTimeMillis()).apply()

                imageFile?.apply {
                    DisplayUtils.copyFile(this, File(SupermarketApp.imageDirectory + "/" + SupermarketApp.profileImageName))
                }
            })

        } else {
            val f       =   File(SupermarketApp.usersDirectory + user + "/image/profile.jpg")
            if (f.exists()) {
                img.setImageBitmap(BitmapFactory.decodeFile(f.absolutePath))
                if (enableClickEvent)
                    img.setOnClickListener(View.OnClickListener { image -> openProfileImage(activity, image) })
            }
        }


        DatabaseManager.initialize(activity)
    }

}
