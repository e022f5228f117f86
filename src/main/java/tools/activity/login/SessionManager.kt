/*
 * Holds the logged-in session (user name, password, shop code, store name, token, marketer flag)
 * as separate preference entries read and written through PremiumManager.getPreferences, and keeps
 * saved accounts as a Gson JSON list under "LogedAccounts". The properties only forward to the
 * getters, so every read goes back to preferences and nothing is cached. addAccount puts an
 * account at the front of the list; logout removes the current one, blanks the session, then
 * either restores the first remaining account or opens ActivityMustLogin. loadProfileImage
 * compares two timestamps to decide whether to download the profile image or read the local file.
 */
package tools.activity.login

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.android.volley.toolbox.ImageRequest
import com.google.gson.reflect.TypeToken
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import java.io.File
import java.io.FileOutputStream
import tools.AppUtils
import tools.activity.ActivityMustLogin
import tools.activity.ActivityShowImage
import tools.activity.buy.PremiumManager

object SessionManager {



    /**
     * Gson writes and reads these constructor fields; shopName may be null in stored JSON, and
     * logout turns that null into an empty store name.
     */
    class SavedAccount(val userName: String, val shopName: String?, val pass: String
                       , val shop_code: String, val token: String, val marketer: Boolean) {
        val isMarketer get() = marketer
        val shopCode get() = shop_code
    }

    // The session values as properties; the getters below read the same preferences.
    @get:JvmName("userNameValue") val userName: String get() = getUserName()
    /**
     * JvmName renames each generated getter; without it, accessors such as getPassword would clash
     * on the JVM with the functions of the same name below.
     */
    @get:JvmName("passwordValue") val password: String get() = getPassword()
    @get:JvmName("shopCodeValue") val shopCode: String get() = getShopCode()
    @get:JvmName("storeNameValue") val storeName: String get() = getStoreName()
    /**
     * shopName and storeName both read the same "LogedStoreName" entry.
     */
    val shopName: String get() = getStoreName()
    /** The server keeps a user's files (product images…) under the user name. */
    val userId: String get() = getUserName()
    @get:JvmName("accountsValue") val accounts: ArrayList<SavedAccount> get() = getAccounts()
    @get:JvmName("loggedIn") val isLoggedIn: Boolean get() = isLoggedIn()
    @get:JvmName("quest") val isQuest: Boolean get() = isQuest()
    @get:JvmName("logAsMarketer") val isLogAsMarketer: Boolean get() = isLogAsMarketer()

    /**
     * Aliases that forward to the functions below.
     */
    fun getIsLoggedIn() = isLoggedIn()
    fun getIsQuest() = isQuest()
    fun setIsMarketer(value: Boolean) = setLogAsMarketer(value)
    fun getAccountFolder() = getUserName()
    fun openProfileImage(activity: Activity, img: ImageView, openOnClick: Boolean) =
        loadProfileImage(activity, img, openOnClick)

    /** True when a backup file (.smx, manual or automatic) was written in the last 7 days. */
    val hasRecentBackup: Boolean
        get() {
            // Seven days in milliseconds is 604,800,000; a backup modified eight days ago fails
            // the lastModified check. walkTopDown also searches subfolders.
            val since = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
            return File(SupermarketApp.backupDirectory).walkTopDown()
                .any { it.isFile && it.name.endsWith(".smx") && it.lastModified() >= since }
        }

    fun getAccounts(): ArrayList<SavedAccount> {
        val listStr = PremiumManager.getPreferences().getString("LogedAccounts", "") + ""
        // An empty stored string means no accounts have been saved, and a new empty list is
        // returned.
        if (listStr.isNotEmpty()) {
            val type = TypeToken.getParameterized(
                MutableList::class.java,
                SavedAccount::class.java
            ).type
            val list: MutableList<SavedAccount> = GsonBuilder().create().fromJson(listStr, type)
            // Gson builds a java.util.ArrayList for a List type, so this cast succeeds for lists
            // it has read.
            return list as ArrayList<SavedAccount>
        }
        return ArrayList()
    }

    fun saveAccounts(accounts: ArrayList<SavedAccount>) {
        // The whole list is serialized and replaces the stored value; apply writes it
        // asynchronously.
        val value = Gson().toJson(accounts)
        PremiumManager.getPreferences().edit().putString("LogedAccounts", value).apply()
    }

    /**
     * A null user name stores nothing; otherwise the new account goes first and the stored entries
     * follow in their old order, without being compared to it.
     */
    fun addAccount(userName: String?, shopName: String, pass: String,shop_code :String,token:String, marketer:Boolean) {

        if (userName == null)
            return

        val list = ArrayList<SavedAccount>()
        list.add(SavedAccount(userName, shopName, pass,shop_code,token, marketer))
        list.addAll(getAccounts())

        saveAccounts(list)
    }

    /**
     * A linear, case-sensitive scan that compares only user names.
     */
    fun hasAccount(userName: String): Boolean {
        val list = getAccounts()
        for (acc in list)
            if (acc.userName == userName)
                return true

        return false
    }

    fun getPassword(): String {
        return PremiumManager.getPreferences().getString("LogedPassword", "") + ""
    }

    fun setPassword(password: String) {
        PremiumManager.getPreferences().edit().putString("LogedPassword", password).apply()
    }

    fun getUserName(): String {
        return PremiumManager.getPreferences().getString("LogedUserName", "") + ""
    }

    /**
     * Clears the selected year first, because that value belongs to the previous user.
     */
    fun setUserName(username: String) {
        SupermarketApp.clearSelectedYear()
        PremiumManager.getPreferences().edit().putString("LogedUserName", username).apply()
    }

    fun getShopCode(): String {
        return PremiumManager.getPreferences().getString("LogedShopCode", "") + ""
    }

    fun setShopCode(store_code: String) {
        PremiumManager.getPreferences().edit().putString("LogedShopCode", store_code).apply()
    }

    fun getStoreName(): String {
        return PremiumManager.getPreferences().getString("LogedStoreName", "") + ""
    }

    fun setStoreName(storeName: String) {
        PremiumManager.getPreferences().edit().putString("LogedStoreName", storeName).apply()
    }

    fun getToken(): String {
        return PremiumManager.getPreferences().getString("LogedToken", "")
    }

    fun setToken(token: String) {
        PremiumManager.getPreferences().edit().putString("LogedToken", token).apply()
    }

    /**
     * Loads profile image from server, on condition of time.
     * @param img this would have profile image
     * @param openOnClick if true, click listener will open activity to show image
     * @param username profile is for this user
     */
    fun loadProfileImage(activity: Activity, img: ImageView, openOnClick: Boolean, username: String = "") {

        if (isLogAsMarketer())
            return

        val oldEditTime = SupermarketApp.getPreferences().getLong(getUserName() + "imgEditTimeMilli", 0)
        val newEditTime = SupermarketApp.getPreferences().getLong(getUserName() + "lastSyncProfileImage", 0)

        var ref = username
        if (username.isEmpty())
            ref = getUserName()

        // download again when the image was edited after the last sync
        if (oldEditTime > newEditTime) {

            // Without a network connection the method returns and leaves the image view unchanged.
            if (!AppUtils.isNetworkConnected())
                return


            val imageUrl = "http://www.supermarket-app.example/app/supermarket/login/userImages/" + ref + ".jpg"
            // The decoded image is limited to 300 by 300 pixels, and download errors go to
            // NoOpErrorListener, which ignores them.
            val imageRequest = ImageRequest(imageUrl, ProfileImageListener(ref, img),
                300, 300, null, NoOpErrorListener())

            SupermarketApp.addRequest(imageRequest, "")
        } else {
            // Reads profile.jpg from the user's image folder; if the file is missing, the view is
            // left unchanged and no click listener is set.
            val f = File(SupermarketApp.usersDirectory + ref + "/image/profile.jpg")

            if (f.exists()) {
                val bitmap = BitmapFactory.decodeFile(f.absolutePath)

                // The file is decoded on the calling thread, and only setting the bitmap is posted
                // to the UI thread.
                activity.runOnUiThread { img.setImageBitmap(bitmap) }
                if (openOnClick)
                    img.setOnClickListener { ActivityShowImage.start(activity, SupermarketApp.imageDirectory, "profile", 100000) }
            }


        }
    }

    /**
     * Ignores every failed image download, so the view keeps its current content.
     */
    class NoOpErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError?) {

        }
    }

    /**
     * Saves the downloaded image as PNG (the quality argument has no effect for PNG) to
     * imageDirectory under profileImageName, records the sync time under ref, and then shows the
     * image.
     */
    class ProfileImageListener(private val ref: String, private var img : ImageView) : Response.Listener<Bitmap> {
        override fun onResponse(response: Bitmap?) {
            saveBitmap(response)
        }

        private fun saveBitmap(bitmap: Bitmap?) {
            if (bitmap == null)
                return

            val out = FileOutputStream(File(
                SupermarketApp.imageDirectory + "/" + SupermarketApp.profileImageName))
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)

            // remember when the image was synced
            SupermarketApp.getPreferences().edit().putLong(ref + "lastSyncProfileImage", System.currentTimeMillis()).apply()
            img.setImageBitmap(bitmap)
        }
    }

    /**
     * A "Quest" user name and password make both isLoggedIn and isQuest true; no entry is added to
     * the saved-account list.
     */
    fun loginAsQuest() {
        setUserName("Quest")
        setPassword("Quest")
        val StoreName = SupermarketApp.getContext().getString(R.string.nemo_quest)
        setStoreName(StoreName)
        setLogAsMarketer(false)
        PremiumManager.clearPremiumStatus()

    }

    fun isQuest(): Boolean {
        return getUserName() == "Quest"
    }

    /**
     * Logged in means both the stored user name and the stored password are non-empty.
     */
    fun isLoggedIn(): Boolean {
        return getUserName().length > 0 && getPassword().length > 0
    }

    fun getAccountCount(): Int {
        return getAccounts().size
    }

    fun setLogAsMarketer(value: Boolean) {
        PremiumManager.getPreferences().edit().putBoolean("log_as_marketer", value).apply()
    }

    fun isLogAsMarketer(): Boolean {
        return PremiumManager.getPreferences().getBoolean("log_as_marketer", false)
    }

    /**
     * Runs a sync while the old session values are still in place, because everything below blanks
     * them.
     */
    fun logout(activity: Activity) {

        SupermarketApp.sync.sync()

        // remove the current account from the saved accounts
        val currentUsername = getUserName()

        val list = getAccounts()
        // Removes only the first entry with the current user name; the break stops the loop right
        // after the remove.
        for (acc in list)
            if (acc.userName == currentUsername) {
                list.remove(acc)
                break
            }

        saveAccounts(list)

		// Also blanks "LogedUserName" in the SupermarketApp preferences, in addition to the
		// PremiumManager preferences that setUserName writes.
		SupermarketApp.getPreferences().edit().putString("LogedUserName", "").apply()
        setStoreName("")
        setUserName("")
        setPassword("")
        setShopCode("")
        setStoreName("")
        setToken("")
        setLogAsMarketer(false)
        MarketerPermissions.resetPermissions()

        PremiumManager.clearPremiumStatus()
        SupermarketApp.setDatabase(null)
        SupermarketApp.setCurrency(null)

        // launch view account or Must login activity if no accounts available
        if (getAccountCount() > 0) {
            setUserName(getAccounts()[0].userName)
            setPassword(getAccounts()[0].pass)
            setShopCode(getAccounts()[0].shopCode)
            setStoreName(getAccounts()[0].shopName ?: "")
            setToken(getAccounts()[0].token)
            if (getAccounts()[0].marketer) {
                MarketerPermissions.resetPermissions()
                setLogAsMarketer(true)
            }
            // Recreates the restored user's folder if it does not exist.
            if (!File(SupermarketApp.usersDirectory + getUserName()).exists())
                SupermarketApp.createUserDirectory(getUserName())
            activity.startActivity(Intent(activity, ActivityViewAccount::class.java))
        } else {
            // With no accounts left, this activity is finished and the login screen is opened.
            activity.finish()
            activity.startActivity(Intent(activity, ActivityMustLogin::class.java))
        }

    }
}
