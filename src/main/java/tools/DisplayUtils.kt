/*
 * Gives the older screens one static helper per task, each a one-line forward to AppUtils, so that
 * Java callers can call them as static methods. Helpers that need a Context but take none get it
 * from SupermarketApp through the private context property. Some names share one body: dateToStamp
 * and dateToLong make the same call, and so do applyStyle and styleListRow.
 */
package tools

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.database.Cursor
import android.view.View
import android.view.ViewGroup
import com.android.volley.VolleyError
import ir.zallemex.supermarket.SupermarketApp
import org.json.JSONArray
import java.io.File

/**
 * The helper set the older screens call, on the same bodies as AppUtils. Dates are Persian date
 * texts ("1403/05/09") and day numbers (14030509) as in AppUtils.parseTimeToLong.
 */
object DisplayUtils {
    /**
     * This is a getter, not a stored field, so each toast or error message asks SupermarketApp for
     * the context at the moment it is shown.
     */
    private val context: Context
        get() = SupermarketApp.getContext()

    @JvmStatic fun todayDate(): String = AppUtils.getPersianToday()
    @JvmStatic fun todayStamp(): Long = AppUtils.getPersianTodayNumber()
    @JvmStatic fun dateToStamp(date: String?): Long = AppUtils.parseTimeToLong(date)
    @JvmStatic fun dateToLong(date: String?): Long = AppUtils.parseTimeToLong(date)
    @JvmStatic fun dateTimeToLong(date: String?): Long = AppUtils.parseDateToLong(date)
    @JvmStatic fun dateToMillis(date: String?): Long = AppUtils.persianDateToMillis(date)
    /**
     * The count is negated before the call: minusDays(date, 3) passes -3 to addDaysToPersianDate.
     */
    @JvmStatic fun minusDays(date: String?, days: Int): String = AppUtils.addDaysToPersianDate(date, -days)
    /**
     * The third argument to formatDateString is always false from here; only withTime can be
     * chosen, and it defaults to true.
     */
    @JvmStatic fun formatDateTime(date: String?, withTime: Boolean = true): String = AppUtils.formatDateString(date, withTime, false)

    @JvmStatic fun readString(cursor: Cursor, columnName: String): String = AppUtils.getColumnText(cursor, columnName)
    @JvmStatic fun readLong(cursor: Cursor, columnName: String): Long = AppUtils.getLongColumn(cursor, columnName)
    @JvmStatic fun readDouble(cursor: Cursor, columnName: String): Double = AppUtils.getDoubleColumn(cursor, columnName)
    @JvmStatic fun sumAmounts(vararg values: Double): Double = AppUtils.sum(*values)

    @JvmStatic fun showToast(resId: Int) = AppUtils.showToastRes(context, resId)
    @JvmStatic fun showToastText(text: String?) = AppUtils.showToast(context, text)
    @JvmStatic fun showLoadingDialog(activity: Activity): Dialog = AppUtils.showLoadingDialog(activity)
    @JvmStatic fun dismissDialog(dialog: Dialog?) = AppUtils.dismissSafely(dialog)
    @JvmStatic fun handleVolleyError(error: VolleyError?) = AppUtils.showVolleyError(context, error)

    @JvmStatic fun isNetworkAvailable(): Boolean = AppUtils.isNetworkConnected()
    @JvmStatic fun baseParams(): MutableMap<String, String> = AppUtils.buildRequestParams()
    @JvmStatic fun toJsonArray(text: String?): JSONArray = AppUtils.parseJsonArray(text)

    @JvmStatic fun applyStyle(root: View?) = AppUtils.applyFonts(root)
    @JvmStatic fun styleListRow(root: View?) = AppUtils.applyFonts(root)
    /**
     * A null text becomes an empty string before wrapping, here and in toDateHtml, where the gray
     * wrap goes first and the small wrap goes around it.
     */
    @JvmStatic fun toTitleHtml(text: String?): String = AppUtils.wrapBold(text ?: "")
    @JvmStatic fun toDateHtml(text: String?): String = AppUtils.wrapSmall(AppUtils.wrapGray(text ?: ""))
    @JvmStatic fun getDimension(resId: Int): Float = AppUtils.getDimensionPx(resId)

    /**
     * Adds a row to layout through AppUtils.addRowView with a fixed 0 as its fifth argument, and
     * returns the new row.
     */
    @JvmStatic
    fun addPopupItem(activity: Activity, layout: ViewGroup, title: String?, description: String?, onClick: () -> Unit): View =
        AppUtils.addRowView(activity, layout, title, description, 0, onClick)

    @JvmStatic fun copyToClipboard(context: Context?, text: String?) = AppUtils.copyToClipboard(context, text)
    @JvmStatic fun copyFile(source: File, target: File) = AppUtils.copyFile(source, target)
}
