/*
 * One spreadsheet row, stored as an ordered list of CellValue cells.
 */
package tools.excel.xls

class XlsRow {
    val cells = ArrayList<CellValue>()

    fun addCell(text: String, number: Double = 1.0) {
        cells.add(CellValue(text, number))
    }
}
