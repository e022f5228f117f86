/*
 * Builds backup archives of the app's user data and restores them. Export copies the users
 * directory (for one user or for all) into a scratch folder. A background block then zips that
 * copy into a timestamped .smx file and reports back through popups, a toast or a share chooser.
 * Close-day mode writes the archive quietly into a per-weekday folder instead. Import resolves the
 * picked file and requires the smx extension. It checks that every entry stays inside the app
 * directory, extracts over it and moves any user DB folder into the database directory before
 * reinitialising the database.
 */
package tools

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider

import net.lingala.zip4j.ZipFile

import ir.zallemex.supermarket.ActivitySetting
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Calendar
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import net.lingala.zip4j.exception.ZipException

import tools.DB.DatabaseManager
import tools.activity.login.SessionManager

object ExporterZIP {
    private fun showBackUpInfo( activity: Activity) {
        PopUps.logInOrSignIn(activity)
    }

    private fun exportAllBackUp( activity: Activity) {
        exportBackUp( activity)
    }

    private fun exportUserBackUp(activity: Activity) {
        exportBackUp(activity, SessionManager.getUserName())
    }

    private fun shareFile( recievedFile: File,  activity: Activity) {
        if (recievedFile.exists()) {
            // The authority is the package name plus ".provider", so getUriForFile only succeeds
            // if a FileProvider with that authority covers the file's location.
            val fileProvider = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", recievedFile)
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "application/zip"
            intent.putExtra(Intent.EXTRA_STREAM, fileProvider)
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                activity.getString(R.string.label_export_backup_title)
            )
            intent.putExtra(
                Intent.EXTRA_TEXT,
                activity.getString(R.string.info_backup_for_user) + " " + SessionManager.getUserName()
            )
            activity.startActivity(
                Intent.createChooser(
                    intent,
                    activity.getString(R.string.label_export_backup_title)
                )
            )
        }
    }

    private fun  doNothing() {
        //Do Nothing
    }

    /**
     * Each entry name is resolved against the canonical base, which removes ".." segments. For
     * example, with base /a/app, the entry "../x" becomes /a/x and is rejected. The added
     * separator stops a sibling such as /a/app2 from passing the prefix test. An IOException on
     * open is rethrown as ZipException so that extractBackUp's single catch reports it.
     */
    private fun checkEntriesInside(archive: File, baseDir: File) {
        val base = baseDir.canonicalFile
        val zip = try {
            java.util.zip.ZipFile(archive)
        } catch (e: java.io.IOException) {
            throw ZipException(e.message ?: e.toString())
        }
        zip.use {
            for (entry in it.entries()) {
                val target = File(base, entry.name).canonicalFile
                if (target != base && !target.path.startsWith(base.path + File.separator)) {
                    throw ZipException("Invalid entry: " + entry.name)
                }
            }
        }
    }



    /**
     * length is the number of leading characters cut from each absolute path to form the entry
     * name. With parent /t/backup and file /t/backup/user/ali/x.db, the entry becomes
     * "/user/ali/x.db".
     */
    private fun zipFolderRecursive(out: ZipOutputStream, dir: File, length: Int) {
        for (file in dir.listFiles()) {
            if (file.isDirectory) {
                var removeFolder = false
                // A directory at any depth whose name matches an account flagged isMarketer is
                // left out with all its contents. Once a match sets the flag, later accounts
                // cannot clear it.
                for (account in SessionManager.getAccounts()) {
                    if (file.getName() == account.userName && !removeFolder) removeFolder = account.isMarketer
                }
                if (!removeFolder) zipFolderRecursive(out, file, length)
            } else {
                // The file is copied in 2048-byte chunks, and the entry keeps the file's
                // modification time.
                val buffer = ByteArray(2048)
                val filePath = file.path
                val unmodifiedFilePath = filePath.substring(length)
                val fi = FileInputStream(filePath)
                val origin = BufferedInputStream(fi, buffer.size)
                try {
                    val entry = ZipEntry(unmodifiedFilePath)
                    entry.time = file.lastModified()
                    out.putNextEntry(entry)
                    var count: Int

                    while (origin.read(buffer, 0, buffer.size).also { count = it } != -1) {
                        out.write(buffer, 0, count)
                    }
                } finally {
                    // Only the input is closed here; the zip stream stays open for the next entry
                    // and is closed by the caller.
                    origin.close()
                }
            }
        }
    }

    fun exportBackUp(activity: Activity, user: String? = null, closeDay: Boolean = false) {
        // Without storage permission, it returns without any message.
        if (!AppUtils.hasStoragePermission(activity)) return
        // In close-day mode every dialog, toast and error message is suppressed, so no wait popup
        // is created.
        val waitDialog = if(!closeDay) AppUtils.showWaitPopup(activity) else null
        var isExportFileSaved = false
        lateinit var outputPath: String
        // Produces names such as "all_<timestamp>.smx" or "<user>_<timestamp>.smx".
        outputPath = SupermarketApp.backupDirectory + (if(user == null) "all" else user) + "_" + AppUtils.getFileSafeTimestamp() + ".smx"
        if(closeDay){
            val cal = Calendar.getInstance()
            // DAY_OF_WEEK counts Sunday as 1, so subtracting 1 maps Sunday to index 0, "sunday".
            val day = arrayOf("sunday","monday","tuesday","wednesday","thursday","friday","saturday","end_day")[cal.get(Calendar.DAY_OF_WEEK) - 1]
            val folderPath = SupermarketApp.backupDirectory + "auto/" + day + "/"
            outputPath = folderPath +  "all_" + AppUtils.getFileSafeTimestamp() + ".smx"


            // Delete Overriding Files.
            try {
                val newFolder = File(folderPath)
                newFolder.mkdirs()
                if(newFolder.isDirectory){
                    val folderList = newFolder.listFiles()
                    // When a weekday folder already holds three or more entries, all of them are
                    // deleted before the new archive is added. The folder therefore cycles through
                    // holding one, two and then three archives.
                    if(folderList != null && folderList.size > 2){
                        for(file in folderList) SupermarketApp.deleteRecursively(file)
                    }
                }

            } catch(ee: Exception) { }

        }

        File(SupermarketApp.backupDirectory).mkdirs()
        File(SupermarketApp.tempDirectory).mkdirs()
        // The folder is created and then emptied so that leftovers from an earlier export never
        // reach the archive. It is created again afterwards for the copy.
        val tempUserDirectory = File(SupermarketApp.tempDirectory + "backup/user/")
        tempUserDirectory.mkdirs()
        AppUtils.deleteRecursively(tempUserDirectory)
        tempUserDirectory.mkdirs()
        val userToCopy = if(user != null) File(SupermarketApp.usersDirectory + user) else File(SupermarketApp.usersDirectory)
        // A single user's copy goes under user/<name>/, so its entries keep the same folder level
        // as in an all-users archive.
        val tempUserToCopy = if(user != null) File(SupermarketApp.tempDirectory + "backup/user/" + user + "/") else File(SupermarketApp.tempDirectory + "backup/user/")
        AppUtils.copyRecursively(userToCopy, tempUserToCopy)

        BackgroundTask2(activity,
            {
                try{
                    val targetFile = FileOutputStream(File(outputPath))
                    val dest = ZipOutputStream(BufferedOutputStream(targetFile))
                    val tmpUserPath = SupermarketApp.tempDirectory + "backup/user/"
                    val tmlUserDir = File(tmpUserPath)
                    // use closes the zip stream, which finishes the archive, before the saved flag
                    // is set.
                    dest.use { zipFolderRecursive(dest, tmlUserDir, tmlUserDir.parent.length) } // tmp/backup/user/
                    // This flag is written only inside this block and read by the following block
                    // to choose between the result popup and the failure toast.
                    isExportFileSaved = true
                    // The scratch copy is removed only on success; after a failure it stays until
                    // the next export clears it.
                    AppUtils.deleteRecursively(tempUserDirectory)
                }
                catch(e: Exception){
                    // A closed partial archive would read as a whole backup, so it is removed.
                    File(outputPath).delete()
                    // The message shows the exception text after the error prefix.
                    if(!closeDay) AppUtils.showMessage(activity, activity.getString(R.string.ERROR_PREFIX) + "\n\n" + e.message)
                }

            },
            {
                AppUtils.dismissSafely(waitDialog)
                if(isExportFileSaved){
                    val recievedFile = File(outputPath)
                    if(!closeDay &&recievedFile.exists()){
                        // The result popup is shown only outside close-day mode and only if the
                        // archive file still exists.
                        showExportResult( activity, recievedFile)
                    }

                }
                else{
                    if(!closeDay)  AppUtils.showToastRes(activity, R.string.msg_file_not_save)
                }

            })

    }

    fun importBackUp(activity: Activity, oldPath: File, path: Uri?) {
        var isImportSucsesful = false
        // The URI is resolved only when oldPath is missing; if resolution throws, oldPath is used
        // as it is.
        val tempFile = if(!oldPath.exists()) {
            try {
                FileUriResolver.from(activity, path)
            } catch (e: Exception) {
                oldPath
            }
        } else{
            oldPath
        }

        // The text after the last dot is compared case-sensitively, so "b.SMX" is rejected. A path
        // with no dot is compared as a whole.
        if (!tempFile.absolutePath.substring(tempFile.absolutePath.lastIndexOf(".") + 1).equals("smx")) {
            PopUps.showDefaultPopUp(activity, activity.getString(R.string.str_import_backup_title), activity.getString(R.string.msg_invalid_backup_file))
            return
        }

        val pd = AppUtils.showWaitPopup(activity)

        BackgroundTask2(activity,{
            isImportSucsesful = extractBackUp( activity,tempFile, File(SupermarketApp.appDirectory))
        }, {
            // The cached database and currency are cleared whatever the import result, before the
            // outcome is reported.
            SupermarketApp.setDatabase(null)
            SupermarketApp.setCurrency(null)
            AppUtils.dismissSafely(pd)
            when {
                isImportSucsesful -> {
                    AppUtils.showToastRes(activity, R.string.MSG_LOGIN_AFTER_IMPORT)
                    // After a successful import the user is asked to log in again and the database
                    // manager is initialised once more.
                    DatabaseManager.initialize(activity)
                }

                else -> AppUtils.showToastRes(activity, R.string.msg_file_not_open)
            }

        }
        )
    }

    fun openFilePicker(activity: Activity) {
        val intent1 =  Intent(Intent.ACTION_GET_CONTENT)
        intent1.addCategory(Intent.CATEGORY_OPENABLE)
        intent1.type = "*/*"
        val intent2 =  Intent("com.sec.android.app.myfiles.PICK_DATA").apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        }

        // The vendor picker action is preferred when something resolves it, and the generic
        // GET_CONTENT intent is added as an extra choice. Otherwise the chooser wraps GET_CONTENT
        // alone.
        val openInSelect = if (activity.packageManager.resolveActivity(intent2, 0) != null) {
            Intent.createChooser(intent2, activity.getString(R.string.label_file_open)).apply {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(intent1))
            }
        } else {
            Intent.createChooser(intent1, activity.getString(R.string.label_file_open))
        }

        try {
            // The picked file returns through onActivityResult under ActivitySetting's request
            // code.
            activity.startActivityForResult(openInSelect, ActivitySetting.getRequestCode())
        } catch (exception: ActivityNotFoundException) {
            AppUtils.showToastRes(activity, R.string.err_file_explorer_not_found)
        }
    }

    fun startBackUpFlow(activity: Activity){
        // Without permission the flow stops here.
        if(!AppUtils.requestStoragePermission(activity)) return
        // Logged-out users get a popup that leads to PopUps.logInOrSignIn.
        if(!SessionManager.isLoggedIn()){
            PopUps.showDefaultPopUp(
                activity,
                activity.getString(R.string.title_need_log_in),
                activity.getString(R.string.msg_need_log_in_for_backup),
                activity.getString(R.string.label_log_in),
                activity.getString(R.string.label_close)
            ) { showBackUpInfo(activity) }

        }
        else {
            // With fewer than two accounts, only the current user is exported. Otherwise the popup
            // offers both the current user's export and the all-users export.
            if(SessionManager.getAccountCount() < 2)
                exportBackUp(activity, SessionManager.getUserName())
            else PopUps.showDefaultPopUp(activity,
                activity.getString(R.string.label_backup_export_title), activity.getString(R.string.info_backup_select_user_export_profile_users), activity.getString(R.string.label_all_user),
                activity.getString(R.string.label_cancel),
                { exportUserBackUp(activity) }) { exportAllBackUp(activity) }
        }
    }

    fun showExportResult( activity: Activity, recievedFile: File) {
        val exportTitle = activity.getString(R.string.label_export_backup_title)
        // The U+066A character in the message text is the placeholder replaced by the file name
        // between line breaks.
        val exportMessage = activity.getString(R.string.msg_backup_file_saved_complete).replace("\u066a", "<br>" + recievedFile.name + "<br>")
        val openMessage = activity.getString(R.string.MSG_OPEN_BACKUP_FILE)
        val closeMessage = activity.getString(R.string.label_close)
        PopUps.showDefaultPopUp(activity, exportTitle, exportMessage, openMessage, closeMessage,
            { doNothing()}
        ) { shareFile( recievedFile, activity) }
    }

    /**
     * استخراج نسخه پشتیبان
     *
     * @param path : آدرس فایل برای واکشی
     * @return   :  وضعیت عملیات
     */
    fun extractBackUp(activity: Activity, path: File?, tempDir: File?): Boolean{
        // Only ZipException is caught. Path-check and open failures arrive as that type and yield
        // false after an error message.
        return try{
            if (path != null) checkEntriesInside(path, File(SupermarketApp.appDirectory))
            val zipFile = ZipFile(path)
            // Extraction targets the same appDirectory that the entry check used as its base.
            zipFile.extractAll(SupermarketApp.appDirectory)
            val targetDirectory = File(SupermarketApp.dbDirectory)
            val userDBPath = File(SupermarketApp.userDirectory + "DB/")

            // A DB folder delivered inside the user directory is copied into the database
            // directory and then deleted, so it does not stay in both places.
            if(userDBPath.exists()){
                AppUtils.copyRecursively(userDBPath, targetDirectory)
                userDBPath.deleteRecursively()
            }
            true
        }
        catch(e: ZipException){
            AppUtils.showMessage(activity, activity.getString(R.string.ERROR_EXTRACT_PREFIX) + " - " + e.message)
            false
        }
    }

}
