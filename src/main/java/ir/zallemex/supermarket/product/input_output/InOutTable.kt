package ir.zallemex.supermarket.product.input_output

import tools.DB.DbTableHelper

/** The in_out columns and reads the input/output form uses. */
object InOutTable : DbTableHelper() {
    fun isInput(inOutId: Long) = InOutDao.hasInput(inOutId)
    fun getTax(inOutId: Long) = InOutDao.getTax(inOutId)
}
