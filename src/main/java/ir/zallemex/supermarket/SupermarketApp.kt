/*
 * Holds process-wide state for the app in a companion object: context, preferences, fonts, version
 * info, a lazily built Volley request queue, a lazily opened SQLite database, a Sync object and
 * the chosen financial year. onCreate must run first, because it stores the application context
 * that getContext, getPreferences, the request queue and the database all dereference with !!.
 * File paths are built by string concatenation from appDirectory through usersDirectory to the
 * signed-in user's folder, so the user name from SessionManager decides where the database,
 * images, logo, signature and stamp live. Cached values (year, currency, database, queue) are
 * filled on first read and can be replaced or cleared through the setters.
 */
package ir.zallemex.supermarket

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.os.Environment
import android.preference.PreferenceManager
import android.text.TextUtils
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.res.ResourcesCompat
import com.android.volley.Request
import com.android.volley.RequestQueue
import io.paperdb.Paper
import java.io.File
import network.RequestQueueFactory
import tools.DB.DatabaseHelper
import tools.DB.DatabaseManager
import tools.DB.year.YearTable
import tools.FeatureFlags
import tools.SettingTable
import tools.activity.login.SessionManager
import tools.sync.Sync

class SupermarketApp : Application() {

    /**
     * Order matters: appContext and instance are set before anything reads preferences or fonts,
     * because getPreferences and applyFontFamily go through getContext, which throws while
     * appContext is still null.
     */
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        instance = this
        FeatureFlags.initialize()
        // Defaults to true when the key has never been written.
        runAnimations =
            getPreferences().getBoolean("RunAnimations", true)
        fontTitle = ResourcesCompat.getFont(this, R.font.samim)
        fontLight = ResourcesCompat.getFont(this, R.font.iran_yekan_light)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        Paper.init(getContext())
        // A failing package lookup is swallowed, leaving versionCode at its default 15 and
        // versionName null.
        try {
            packageManager.getPackageInfo(packageName, 0).run {
                SupermarketApp.versionCode = this.versionCode
                SupermarketApp.versionName = this.versionName
            }
        } catch (_: Exception) {

        }
        // Fills the bold, regular, medium and thin faces; the title and light faces set above do
        // not depend on the font_family setting.
        applyFontFamily(getContext())
    }

    val preferences: SharedPreferences
        get() = getPreferences()

    fun getDefaultTypeface(): Typeface? = regularFont

    fun getIconTypeface(): Typeface? = getIconFont()

    companion object {
        private var prefs: SharedPreferences? = null
        lateinit var instance: SupermarketApp
        // Reported by appVersionCode whenever the package lookup in onCreate fails.
        private var versionCode = 15
        private var defaultText = ""
        private var queue: RequestQueue? = null
        private var dbRef: SQLiteDatabase? = null
        private var versionName: String? = null
        private var appContext: Context? = null
        private var currencyName: String? = null
        // Null means not yet resolved; the year getter fills it from preferences or the year table
        // on first read.
        private var selectedYear: Int? = null
        private var runAnimations = true
        private var fontTitle: Typeface? = null
        private var fontThin: Typeface? = null
        private var fontRegular: Typeface? = null
        private var fontMedium: Typeface? = null
        private var fontBold: Typeface? = null
        private var fontLight: Typeface? = null
        private var syncInstance: Sync? = null

        val titleFont: Typeface?
            get() = fontTitle
        val thinFont: Typeface?
            get() = fontThin
        val lightFont: Typeface?
            get() = fontLight
        val regularFont: Typeface?
            get() = fontRegular
        val mediumFont: Typeface?
            get() = fontMedium
        val boldFont: Typeface?
            get() = fontBold

        val appVersionCode: Int
            get() = versionCode

        val appVersionName: String?
            get() = versionName

        val selectedYearOrNull: Int?
            get() = selectedYear

        // The preference write is asynchronous through apply, but the in-memory cache is updated
        // at once, so later reads of year see the new id without waiting for the disk write.
        fun saveSelectedYear(yearId: Int) {
            getPreferences().edit().putInt("selected_year", yearId).apply()
            selectedYear = yearId
        }

        // A font_family of 0, or a missing key, picks the iran_yekan set and 1 picks the ppeversit
        // set; any other value sets nothing, leaving the previous faces in place, which are null
        // on first start. Calling it again after the preference changes swaps the faces only for
        // lookups made afterwards.
        fun applyFontFamily(context: Context) {
            when (getPreferences().getInt(
                "font_family",
                0
            )) {
                0 -> {
                    setFontBold(
                        ResourcesCompat.getFont(
                            context,
                            R.font.iran_yekan_bold
                        )
                    )
                    setFontRegular(
                        ResourcesCompat.getFont(
                            context,
                            R.font.iran_yekan_regular
                        )
                    )
                    setFontMedium(
                        ResourcesCompat.getFont(
                            context,
                            R.font.iran_yekan_medium
                        )
                    )
                    setFontThin(
                        ResourcesCompat.getFont(
                            context,
                            R.font.iran_yekan_thin
                        )
                    )
                }

                1 -> {
                    setFontBold(
                        ResourcesCompat.getFont(
                            context,
                            R.font.ppeversit_bold
                        )
                    )
                    setFontRegular(
                        ResourcesCompat.getFont(
                            context,
                            R.font.ppeversit_common
                        )
                    )
                    setFontMedium(
                        ResourcesCompat.getFont(
                            context,
                            R.font.ppeversit_default
                        )
                    )
                    setFontThin(
                        ResourcesCompat.getFont(
                            context,
                            2131296259
                        )
                    )
                }
            }
        }

        /**
         * The face for the views tagged "icon". res/font holds no separate icon font, so the icon
         * texts are drawn in the regular face of the chosen family.
         */
        fun getIconFont(): Typeface? = fontRegular

        fun setFontThin(typeface: Typeface?) {
            fontThin = typeface
        }

        // Created on the first call from the default shared preferences of the application
        // context, then reused; throws if called before onCreate has stored the context.
        fun getPreferences(): SharedPreferences {
            if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(getContext())
            return prefs!!
        }

        val preferences: SharedPreferences
            @JvmName("preferences") get() = getPreferences()

        // Wipes the user's whole folder, then recreates it and reinitialises DatabaseManager
        // through createUserDirectory. With an empty name the path is usersDirectory itself, and
        // createUserDirectory then returns without recreating anything.
        fun resetUser(userName: String) {
            deleteRecursively(File(usersDirectory + userName))
            createUserDirectory(userName)
        }

        // Built once through RequestQueueFactory on first read; setRequestQueue can replace or
        // null it, and a null value is rebuilt on the next read.
        val requestQueue: RequestQueue?
            get() {
                if (queue == null) queue = RequestQueueFactory.newRequestQueue(getContext())
                return queue
            }

        fun setCurrency(currency: String?) {
            currencyName = currency
        }

        // Only reassigns the reference; passing null makes the next read of database open a fresh
        // handle.
        fun setDatabase(database: SQLiteDatabase?) {
            dbRef = database
        }

        fun setRequestQueue(requestQueue: RequestQueue?) {
            queue = requestQueue
        }

        fun setRunAnimations(runAnimations: Boolean) {
            this.runAnimations = runAnimations
        }

        fun setFontRegular(fontRegular: Typeface?) {
            this.fontRegular = fontRegular
        }

        fun setFontMedium(fontMedium: Typeface?) {
            this.fontMedium = fontMedium
        }

        fun setFontBold(fontBold: Typeface?) {
            this.fontBold = fontBold
        }

        fun setSelectedYear(yearId: Int?) {
            selectedYear = yearId
        }

        fun getSync(): Sync = sync
        // Created on first read and reused afterwards; getSync and sync return the same instance.
        val sync: Sync
            @JvmName("sync") get() {
                if (syncInstance == null) syncInstance =
                    Sync()
                return syncInstance!!
            }

        /**
         * get selected year
         * مقدار آن ذخیره شده و در صورت صدا زدن سریع مقدار آن بر‌میگرداند
         *
         * @return stored selected year id, or the current year id
         */
        val year: Int
            get() {
                // Resolution order is the in-memory cache, then the stored selected_year, then the
                // year table's current id. Example: the preference holds 3, so year returns 3 and
                // caches it; after clearSelectedYear stores -1, the next read asks YearTable.
                if (selectedYear == null) {
                    val yearPref = getPreferences().getInt(
                        "selected_year",
                        -1
                    )

                    // Zero counts as a valid stored id; only negative values fall back.
                    if (yearPref >= 0) {
                        selectedYear = yearPref
                    } else {
                        selectedYear =
                            YearTable.getCurrentYearId()
                    }
                }
                return selectedYear!!
            }

        fun getYearFilter(): String = yearFilter
        val yearFilter: String
            // Meant to be appended to an existing WHERE clause: with year 5 it yields " AND year =
            // 5", starting with a space and AND, so it cannot stand as the first condition.
            @JvmName("yearFilter") get() = " AND year = $year"

        // Stores -1 rather than removing the key; the year getter treats any negative value as
        // unset.
        fun clearSelectedYear() {
            getPreferences().edit().putInt("selected_year", -1).apply()

            selectedYear = null
        }

        /** The signed-in user, whose name keys the per-user preference flags. */
        fun getUserId(): String = SessionManager.getUserName()

        /**
         * get user directory like "/user/test/"
         *
         * @return user directory (root)
         */
        val userDirectory: String
            get() {
                // With user test the result is filesDir plus "/app/user/test/"; each call reads
                // the current session, so the path follows whoever is signed in.
                val userName =
                    SessionManager.getUserName()
                return "${usersDirectory}$userName/"
            }

        val backupDirectory: String
            get() {
                // The backup and doc folders sit under the shared public Documents folder rather
                // than the per-user folder, so every user of the app gets the same path.
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath + "/StoreManager/backup/"
            }

        val dbDirectory: String
            get() {
                return "${userDirectory}db/"
            }

        val docDirectory: String
            get() {
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).absolutePath + "/StoreManager/doc/"
            }

        fun getImageDirectory(): String = imageDirectory
        val imageDirectory: String
            @JvmName("imageDirectory") get() {
                return "${userDirectory}image/"
            }

        /**
         *
         * @return app dir like : "/data/user/0/<package>/files/app/"
         */
        val appDirectory: String
            get() {
                // Root for the internal paths below: tempDirectory, usersDirectory and, through
                // it, each user's db, image and asset paths.
                return getContext().filesDir.absolutePath + "/app/"
            }

        val tempDirectory: String
            get() {
                return "${appDirectory}temp/"
            }

        val usersDirectory: String
            get() {
                return "${appDirectory}user/"
            }

        val shopLogoPath: String
            get() {
                return "${userDirectory}shop_logo.png"
            }

        val profileImageName: String
            get() {
                // Only a file name; callers join it with a directory themselves.
                return "profile.jpg"
            }

        val signaturePath: String
            get() {
                return "${userDirectory}sign.svg"
            }

        val stampPath: String
            get() {
                return "${userDirectory}stamp.png"
            }

        fun <T> addRequest(req: Request<T>, tag: String?) {
            // A null or empty tag is stored as the empty string, and caching is switched on for
            // every request sent through here. The queue is created on demand through
            // requestQueue.
            req.setTag(if (TextUtils.isEmpty(tag)) "" else tag!!)
            req.setShouldCache(true)
            requestQueue!!.add(req)
        }

        // Both aliases forward to addRequest unchanged.
        fun <T> addToRequestQueue(req: Request<T>, tag: String?) = addRequest(req, tag)
        fun <T> addToQueue(req: Request<T>, tag: String?) = addRequest(req, tag)

        fun getContext(): Context {
            return appContext!!
        }

        val context: Context
            @JvmName("context") get() = getContext()

        fun createUserDirectory(username: String) {
            // An empty name returns before touching the filesystem.
            if (username.isEmpty()) {
                return
            }
            val dir = File(usersDirectory + username + "/")
            // mkdirs creates the missing parent folders too; its result is ignored, so an existing
            // folder passes through. DatabaseManager is initialised only after the folder exists.
            dir.mkdirs()
            DatabaseManager.initialize(getContext())
        }

        fun getCurrency(): String = currency
        val currency: String
            @JvmName("currency") get() {
                // Read from SettingTable once, with the Persian default given here when no setting
                // exists, then cached; setCurrency(null) forces a reread on the next access.
                if (currencyRaw == null) setCurrency(SettingTable
                    .getLargeString(
                        "currency",
                        "تومان"
                    ))
                return currencyRaw!!
            }

        // All these aliases return the same lazily opened database.
        fun getDatabase(): SQLiteDatabase = database
        fun getDb(): SQLiteDatabase = database
        val db: SQLiteDatabase
            @JvmName("db") get() = database
        val rDB: SQLiteDatabase
            @JvmName("rDB") get() = database

        /** The user's folder under usersDirectory holds the db folder, so this plus a user name is that folder. */
        val databasePath: String
            get() = usersDirectory

        // Removes only the db folder of the named user, leaving images and other files in place;
        // the cached database reference is not cleared here.
        fun deleteUserDatabase(userName: String) {
            deleteRecursively(File(usersDirectory + userName + "/db/"))
        }

        fun deleteUserData(userName: String) = resetUser(userName)

        val database: SQLiteDatabase
            @JvmName("database") get() {
                // On first access, if db.sqlite is missing from the signed-in user's db folder,
                // DatabaseManager.initialize runs first. DatabaseHelper then opens it writable at
                // version 1, and the handle is cached until setDatabase replaces it, so the user
                // folder is chosen only at that first access.
                if (databaseOrNull == null) {
                    if (!File(dbDirectory + "db.sqlite").exists()) {
                        DatabaseManager.initialize(getContext())
                    }
                    setDatabase(
                        DatabaseHelper(
                            getContext(),
                            "db.sqlite", dbDirectory, 1
                        ).writableDatabase
                    )
                }
                return if (databaseOrNull == null) database else databaseOrNull!!
            }

        //region untils
        fun deleteRecursively(fileOrDirectory: File) {
            // Children are deleted before their parent because java.io.File.delete removes a
            // directory only when it is empty; the results of delete are ignored.
            if (fileOrDirectory.isDirectory) {
                for (child in fileOrDirectory.listFiles()) {
                    deleteRecursively(child)
                }
            }
            fileOrDirectory.delete()
        }
        //endregion

        val appContextOrNull: Context?
            get() = appContext

        val currencyRaw: String?
            get() = currencyName

        val databaseOrNull: SQLiteDatabase?
            get() = dbRef

        val requestQueueOrNull: RequestQueue?
            get() = queue

        // Loaded from RunAnimations in onCreate; setRunAnimations changes only this in-memory
        // value, not the stored preference.
        fun getRunAnimations(): Boolean {
            return runAnimations
        }
    }
}
