package tools.DB

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import tools.activity.ActivityIncorrectDB

/**
 * Opens the database file `name` inside `directory` (a path ending with a separator) instead of
 * the app's default database folder. The tables are not made here: DatabaseManager.initialize
 * creates each missing table and adds each missing column on every start, so a new version only
 * extends the ColumnDef lists.
 */
open class DatabaseHelper(private val context: Context?, name: String, directory: String, version: Int) :
    SQLiteOpenHelper(context, File(directory, name).absolutePath, null, version, DatabaseErrorHandler { }) {

    /**
     * A file SQLite can't read ("file is not a database") is kept, where the default handler would
     * delete it for an empty database: the corrupt-database screen opens, whose own button deletes
     * it, the screen that asked (the splash) goes no further, and meanwhile the program works on an
     * empty database in memory.
     */
    override fun getWritableDatabase(): SQLiteDatabase = try {
        super.getWritableDatabase()
    } catch (e: SQLiteDatabaseCorruptException) {
        context?.startActivity(Intent(context, ActivityIncorrectDB::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        (context as? Activity)?.finish()
        SQLiteDatabase.create(null)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Tables come from DatabaseManager.initialize (createOrUpdateTable per ColumnDef list).
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Columns added in a later version are added by DatabaseManager.initialize.
    }
}

/** The same helper, used to open another database file (e.g. the older version's) for reading. */
class DbOpenHelper(context: Context?, name: String, directory: String, version: Int) :
    DatabaseHelper(context, name, directory, version)
