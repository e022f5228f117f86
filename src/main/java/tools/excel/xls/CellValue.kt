/*
 * Holds one spreadsheet cell's text together with a numeric value.
 */
package tools.excel.xls

class CellValue(val text: String, val number: Double)
