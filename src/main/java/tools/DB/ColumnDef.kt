package tools.DB

/**
 * One column of a table: its name and its SQLite type, as DbTableHelper.createOrUpdateTable writes them.
 */
class ColumnDef(val columeName: String, val dataType: String)
