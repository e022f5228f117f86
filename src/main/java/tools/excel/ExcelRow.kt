package tools.excel

/**
 * One spreadsheet row of the older report screens: the texts of its cells, left to right. The
 * first row of a table holds the column titles.
 */
class ExcelRow {
    @JvmField
    var cells = ArrayList<String>()
}
