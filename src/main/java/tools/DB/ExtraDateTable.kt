package tools.DB

/**
 * Extra rows kept on the device only (the SMS drafts): data_id is given by SQLite on insert,
 * extra_info holds DbHelper.sessionKey() of the user that wrote the row.
 */
object ExtraDateTable : DbTableHelper() {
    fun getColumns(): List<ColumnDef> =
        listOf(
            ColumnDef("data_id", primaryKeyType),
            ColumnDef("title", textType),
            ColumnDef("value", textType),
            ColumnDef("extra_info", textType)
        )
}
