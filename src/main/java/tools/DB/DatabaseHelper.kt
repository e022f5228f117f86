package tools.DB

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

/**
 * Opens the database file `name` inside `directory` (a path ending with a separator) instead of
 * the app's default database folder. The tables are not made here: DatabaseManager.initialize
 * creates each missing table and adds each missing column on every start, so a new version only
 * extends the ColumnDef lists.
 */
open class DatabaseHelper(context: Context?, name: String, directory: String, version: Int) :
    SQLiteOpenHelper(context, File(directory, name).absolutePath, null, version) {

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
