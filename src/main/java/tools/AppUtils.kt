/*
 * Holds helpers shared across the app in one object. They cover Volley POST requests for the
 * server's exception and getContactUs actions, decimal arithmetic, digit conversion between
 * Persian, Arabic-Indic and Latin, and parsing that falls back to zero. They also cover Persian
 * and Gregorian date text, cursor and JSON reads with empty defaults, intents, files, permissions,
 * toasts, dialogs and generated list rows. Many public names are aliases that forward to one body,
 * so changing sum, parseDouble, getDateTimeLabel, applyFonts or addRowView changes every alias at
 * once. Apart from the lazily created main-thread Handler, the object keeps no state and reads
 * settings from SupermarketApp's preferences on each call.
 */
package tools

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.SpannableStringBuilder
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import network.JsonPostRequest
import org.json.JSONArray
import org.json.JSONObject
import tools.activity.ActivityRoot
import tools.activity.login.SessionManager
import tools.custom_views.MyDateView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLConnection
import java.util.Calendar
import java.util.Locale

object AppUtils {

    /**
     * Posts the stored crash trace with the base parameters plus action "exeption" and the
     * session's username and password. The "" + prefix turns a null message or credential into the
     * text null instead of failing the map's non-null type.
     */
    class ExceptionReportRequest(
        endpointUrl: String,
        private val errorMessage: String?,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, endpointUrl, listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = buildRequestParams()
            params["action"] = "exeption"
            params["error"] = "" + errorMessage
            params["username"] = "" + SessionManager.getUserName()
            params["password"] = "" + SessionManager.getPassword()
            return params
        }
    }

    /**
     * The getContactUs requests differ only in the key they send, either a ContactLinks constant
     * or a literal, and the server answers with the single link for that key. fetchContact reads
     * that answer.
     */
    class ContactEmailRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = buildRequestParams()
            params["action"] = "getContactUs"
            params["key"] = ContactLinks.Email
            return params
        }
    }

    class ContactWebsiteRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = buildRequestParams()
            params["action"] = "getContactUs"
            params["key"] = ContactLinks.Website
            return params
        }
    }

    class ContactGooglePlayRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = buildRequestParams()
            params["action"] = "getContactUs"
            params["key"] = "google_download_link"
            return params
        }
    }

    class ContactWhatsAppRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = buildRequestParams()
            params["key"] = ContactLinks.WhatsAppDirect
            params["action"] = "getContactUs"
            return params
        }
    }

    class ContactTelegramDirectRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = buildRequestParams()
            params["key"] = ContactLinks.TelegramDirect
            params["action"] = "getContactUs"
            return params
        }
    }

    class ContactTelegramRequest(
        private val countryCode: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = buildRequestParams()
            // Only the exact text "afganestan" selects the Afghanistan channel key. Any other
            // value, including a two-letter code such as "af", gets the general channel key.
            if (countryCode == "afganestan") {
                params["key"] = ContactLinks.TelegramChannelAfghanestan
            } else {
                params["key"] = ContactLinks.TelegramChannel
            }
            params["action"] = "getContactUs"
            return params
        }
    }

    class ContactInstagramRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = buildRequestParams()
            params["action"] = "getContactUs"
            params["key"] = ContactLinks.Instagram
            return params
        }
    }

    // ---- access --------------------------------------------------------------------------------

    /** Callers written against a singleton accessor (AppUtils.instance.x, Java too) reach the object itself. */
    @JvmField
    val instance: AppUtils = this

    /**
     * Each use asks SupermarketApp for the application context. The members that take no Context
     * parameter (formatTimeAgo, getDimensionPx, getDimensionDp, isNetworkConnected,
     * loadConfigJson) depend on it.
     */
    private val context: Context
        get() = SupermarketApp.getContext()

    /**
     * Created on first use and bound to the main looper, so toasts and message dialogs requested
     * from worker threads are posted to the UI thread through it.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    // ---- numbers: precise sums (one body, many names) ------------------------------------------

    /** Sums the values in decimal arithmetic, so 0.1 + 0.2 gives 0.3 and not 0.30000000000000004. */
    fun sum(vararg values: Double): Double {
        var total = BigDecimal.ZERO
        for (value in values) {
            // NaN and infinite values are skipped because BigDecimal cannot represent them and
            // valueOf would throw. So sum(1.5, NaN) gives 1.5, and sum() with no values gives 0.0.
            if (value.isNaN() || value.isInfinite()) continue
            // BigDecimal.valueOf goes through the double's shortest decimal text, which is why 0.1
            // enters as exactly 0.1 rather than as its binary approximation.
            total = total.add(BigDecimal.valueOf(value))
        }
        return total.toDouble()
    }

    /**
     * Every alias from here through calculateBalance passes the same varargs to sum unchanged.
     */
    fun add(vararg values: Double): Double = sum(*values)
    fun addAmount(vararg values: Double): Double = sum(*values)
    fun addAmounts(vararg values: Double): Double = sum(*values)
    fun addDecimal(vararg values: Double): Double = sum(*values)
    fun addDoubles(vararg values: Double): Double = sum(*values)
    fun addNumbers(vararg values: Double): Double = sum(*values)
    fun addPrecise(vararg values: Double): Double = sum(*values)
    fun sumAmounts(vararg values: Double): Double = sum(*values)
    fun sumDoubles(vararg values: Double): Double = sum(*values)
    fun sumMoney(vararg values: Double): Double = sum(*values)
    fun sumValues(vararg values: Double): Double = sum(*values)
    fun calculateBalance(vararg values: Double): Double = sum(*values)

    /** A price moved by a (possibly negative) amount. */
    fun adjustPrice(price: Double, change: Double): Double = sum(price, change)

    /** A price less a discount amount. */
    fun applyDiscount(price: Double, discount: Double): Double = sum(price, -discount)

    /** Product in decimal arithmetic. */
    fun multiplyDoubles(a: Double, b: Double): Double {
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).toDouble()
    }

    /** value scaled by ratio. */
    fun scaleByRatio(value: Double, ratio: Double): Double = multiplyDoubles(value, ratio)

    /** Quotient in decimal arithmetic; a zero divisor gives 0. */
    fun divideDoubles(a: Double, b: Double): Double {
        // A zero divisor returns 0.0 instead of the ArithmeticException that BigDecimal.divide
        // would throw.
        if (b == 0.0) return 0.0
        // The quotient is kept to ten fraction digits, rounded half up: 1.0 / 3.0 gives
        // 0.3333333333 and 2.0 / 3.0 gives 0.6666666667.
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), 10, RoundingMode.HALF_UP).toDouble()
    }

    fun divide(a: Double, b: Double): Double = divideDoubles(a, b)

    /** The same decimal sums, products and quotients written on the left operand: a.add(b). */
    fun Double.add(other: Double): Double = sum(this, other)
    /**
     * Without a distinct JVM name, the extension Double.multiplyDoubles(other) would compile to
     * the same (double, double) signature as multiplyDoubles(a, b) and clash with it. The same
     * applies to divideDoubles.
     */
    @JvmName("multiplyBy")
    fun Double.multiplyDoubles(other: Double): Double = multiplyDoubles(this, other)
    @JvmName("divideBy")
    fun Double.divideDoubles(other: Double): Double = divideDoubles(this, other)

    // ---- digits and parsing --------------------------------------------------------------------

    private const val PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹"
    /**
     * Both digit strings list the ten digits in order, so a character's index in either string is
     * its numeric value.
     */
    private const val ARABIC_DIGITS = "٠١٢٣٤٥٦٧٨٩"

    /** Persian and Arabic-Indic digits become Latin ones; other characters stay. */
    fun normalizeDigits(text: String?): String {
        if (text == null) return ""
        val out = StringBuilder(text.length)
        for (ch in text) {
            // indexOf gives the digit's value from 0 to 9, or -1 when the character is not in the
            // string, and '0' plus that value is the matching Latin digit.
            val persian = PERSIAN_DIGITS.indexOf(ch)
            val arabic = ARABIC_DIGITS.indexOf(ch)
            when {
                persian >= 0 -> out.append(('0' + persian))
                arabic >= 0 -> out.append(('0' + arabic))
                // The Arabic decimal separator becomes '.' and the Arabic thousands separator
                // becomes ','. Later parsing can then read the first and strip the second.
                ch == '٫' -> out.append('.')
                ch == '٬' -> out.append(',')
                else -> out.append(ch)
            }
        }
        return out.toString()
    }

    /** Latin digits become Persian ones. */
    fun toPersianDigits(text: String?): String {
        if (text == null) return ""
        val out = StringBuilder(text.length)
        // Normalizing first means Arabic-Indic input also ends up as Persian digits, and Latin
        // input is left to the loop below.
        for (ch in normalizeDigits(text)) {
            if (ch in '0'..'9') out.append(PERSIAN_DIGITS[ch - '0']) else out.append(ch)
        }
        return out.toString()
    }

    /**
     * Any value is turned into text first, so toPersian(1500) gives 1500 in Persian digits, and
     * null gives an empty result.
     */
    fun toPersian(text: Any?): String = toPersianDigits(if (text == null) "" else "" + text)
    fun replaceDigitsWithPersian(text: String?): String = toPersianDigits(text)

    /** Digits as the user chose to see them in the app (setting faNumbersInApp). */
    fun toLocal(text: String?): String {
        // The preference is read on each call, so changing faNumbersInApp affects the next text
        // without a restart. When it is off, which is the default, digits are forced to Latin.
        val persian = SupermarketApp.getPreferences().getBoolean("faNumbersInApp", false)
        return if (persian) toPersianDigits(text) else normalizeDigits(text)
    }

    /** A number text with Latin digits and no group separators or spaces. */
    fun normalizeNumericString(text: String?): String {
        // Commas and spaces are removed after Arabic separators have already become ',', so
        // "1,234" and "1 234" both end as "1234".
        return normalizeDigits(text).replace(",", "").replace(" ", "").trim()
    }

    fun isNumeric(text: String?): Boolean {
        val s = normalizeNumericString(text)
        return s.isNotEmpty() && s.toDoubleOrNull() != null
    }

    /**
     * Unparsable, empty or null text gives 0.0, which cannot be told apart from a real zero.
     * isNumeric makes that distinction.
     */
    fun parseDouble(text: String?): Double = normalizeNumericString(text).toDoubleOrNull() ?: 0.0
    fun parseDoubleSafe(text: String?): Double = parseDouble(text)
    fun parseNumber(text: String?): Double = parseDouble(text)
    fun parseFloatSafe(text: String?): Float = parseDouble(text).toFloat()

    fun parseLongSafe(text: String?): Long {
        val s = normalizeNumericString(text)
        // Whole-number text parses directly. Otherwise a decimal is truncated toward zero, so
        // "12.9" gives 12 and "-12.9" gives -12, and any other text gives 0.
        return s.toLongOrNull() ?: (s.toDoubleOrNull()?.toLong() ?: 0L)
    }

    fun toLongSafe(text: String?): Long = parseLongSafe(text)

    /**
     * toInt keeps only the low 32 bits, so values outside the Int range wrap around instead of
     * being clamped.
     */
    fun parseIntSafe(text: String?): Int = parseLongSafe(text).toInt()

    /** The number typed into an EditText. */
    fun parseTextDouble(editText: EditText): Double = parseDouble(editText.text.toString())

    /** The value a field view holds, for a database column: numbers without group separators. */
    fun getInputValue(view: View?): String {
        // The lookup tries a MyDateView's own EditText, then the first EditText found depth-first
        // under view, then the first TextView, and returns an empty result when none is found.
        // Numeric text comes back without separators, so "1,250" becomes "1250", and any other
        // text is kept as typed.
        val edit = (view as? tools.custom_views.MyDateView)?.getEditTextView() ?: findEditText(view) ?: findEditText(view, true) ?: return ""
        val text = edit.text.toString()
        return if (isNumeric(text)) normalizeNumericString(text) else text
    }

    /**
     * The search is depth-first in child order. A plain TextView can match only on the second pass
     * with orText, which runs only after the first pass found no EditText anywhere, so an EditText
     * always wins.
     */
    private fun findEditText(view: View?, orText: Boolean = false): TextView? {
        if (view is EditText) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val found = findEditText(view.getChildAt(i), orText)
                if (found != null) return found
            }
        }
        return if (orText && view is TextView) view else null
    }

    /** A Luhn-valid 16-digit bank card number (separators ignored). */
    fun isValidCardNumber(cardNumber: String?): Boolean {
        // Persian or Arabic digits, dashes and spaces are allowed in the input. After cleaning,
        // the text must be exactly 16 Latin digits.
        val digits = normalizeDigits(cardNumber).replace("-", "").replace(" ", "").trim()
        if (digits.length != 16 || !digits.all { it in '0'..'9' }) return false
        var total = 0
        for (i in digits.indices) {
            var d = digits[i] - '0'
            // This is the Luhn check. With 16 digits, the even indices (0, 2, …, 14) are the ones
            // doubled, and a doubled digit above 9 has 9 subtracted, so 7 counts as 14 - 9 = 5.
            // The number is valid when the total is a multiple of 10.
            if (i % 2 == 0) {
                d *= 2
                if (d > 9) d -= 9
            }
            total += d
        }
        return total % 10 == 0
    }

    /** A scanned code with Latin digits and without spaces or control characters. */
    fun normalizeBarcode(barcode: String?): String {
        // Whitespace and control characters are removed everywhere in the text, not only at the
        // ends.
        return normalizeDigits(barcode).filter { !it.isWhitespace() && !it.isISOControl() }
    }

    /** The digits of a text read as one number, 0 when there are none. */
    fun parseDateDigits(text: String?): Long {
        val digits = normalizeDigits(text).filter { it in '0'..'9' }
        if (digits.isEmpty()) return 0L
        // All digits are joined whatever separates them, so "1403/05/09" gives 14030509. Only the
        // first 18 digits are kept, so the value always fits in a Long.
        return digits.take(18).toLong()
    }

    fun replaceFirst(text: String, oldValue: String, newValue: String): String = text.replaceFirst(oldValue, newValue)

    /**
     * Replaces only the last occurrence, so replaceLast("a-b-c", "-", "+") gives "a-b+c". Text
     * that does not contain oldValue is returned unchanged.
     */
    fun replaceLast(text: String, oldValue: String, newValue: String): String {
        val index = text.lastIndexOf(oldValue)
        if (index < 0) return text
        return text.substring(0, index) + newValue + text.substring(index + oldValue.length)
    }

    fun replaceText(text: String, oldValue: String, newValue: String): String = text.replace(oldValue, newValue)

    // ---- html text -----------------------------------------------------------------------------

    private fun colored(text: Any?, color: String): String = "<font color='$color'>$text</font>"

    /**
     * These wrappers build HTML fragments for HtmlCompat.fromHtml from the value's toString, so a
     * null value becomes the text null inside the tag.
     */
    fun wrapBold(text: Any?): String = "<b>$text</b>"
    fun wrapSmall(text: Any?): String = "<small>$text</small>"
    fun wrapUnderline(text: Any?): String = "<u>$text</u>"
    /**
     * The coloured wrappers share colored, which emits a font tag with a fixed hex colour.
     */
    fun wrapRed(text: Any?): String = colored(text, "#E53935")
    fun wrapGreen(text: Any?): String = colored(text, "#43A047")
    fun wrapGold(text: Any?): String = colored(text, "#C9A227")
    fun wrapGray(text: Any?): String = colored(text, "#8A8A8A")

    /**
     * Each alias forwards to one wrapper or to a nesting of two. For example, highlight puts the
     * bold tag inside the red font tag.
     */
    fun bold(text: Any?): String = wrapBold(text)
    fun boldIt(text: Any?): String = wrapBold(text)
    fun emphasize(text: Any?): String = wrapBold(text)
    fun formatTitle(text: Any?): String = wrapBold(text)
    fun formatLabel(text: Any?): String = wrapBold(text)
    fun formatName(text: Any?): String = wrapBold(text)
    fun small(text: Any?): String = wrapSmall(text)
    fun formatSubtitle(text: Any?): String = wrapSmall(wrapGray(text))
    fun formatDisplayText(text: Any?): String = wrapSmall(text)
    fun red(text: Any?): String = wrapRed(text)
    fun txtRed(text: Any?): String = wrapRed(text)
    fun highlight(text: Any?): String = wrapRed(wrapBold(text))

    /** Text made bold and/or blue, for Html.fromHtml. */
    fun styleText(text: String, bold: Boolean = false, blue: Boolean = false): String {
        // Bold is applied inside the colour, so setting both flags gives a font tag around a b tag
        // around the text.
        var styled = text
        if (bold) styled = wrapBold(styled)
        if (blue) styled = colored(styled, "#1E88E5")
        return styled
    }

    /** A count or amount text with the app's number format. */
    fun formatNumberText(text: String?): String = wrapBold(PriceFormatter.formatNumber(parseDouble(text)))

    /** A typed number with group separators, keeping a trailing decimal point while typing. */
    fun formatNumberWithSeparators(text: String?): String {
        // Examples: "1234567.8" gives "1,234,567.8", "12." keeps its trailing point while the user
        // is still typing, and an empty text or a lone "-" is returned as it is.
        val plain = normalizeNumericString(text)
        if (plain.isEmpty() || plain == "-") return plain
        val dot = plain.indexOf('.')
        val intPart = if (dot >= 0) plain.substring(0, dot) else plain
        val fraction = if (dot >= 0) plain.substring(dot) else ""
        // An integer part that does not parse as a Long, for example because it is too long,
        // returns the cleaned text without grouping.
        val number = intPart.toLongOrNull() ?: return plain
        val grouped = java.text.NumberFormat.getInstance(Locale.US).format(number)
        // Formatting a Long loses the sign of minus zero, so for "-0.5" the minus is added back
        // when the integer part began with "-" and parsed to 0.
        return (if (intPart.startsWith("-") && number == 0L) "-" else "") + grouped + fraction
    }

    // ---- dates ---------------------------------------------------------------------------------

    private fun two(n: Int): String = if (n < 10) "0$n" else "" + n

    /**
     * persianMonth is 0-based, so 1 is added. Month and day are zero-padded to two digits, while
     * the year is written as it is.
     */
    private fun persianDate(calendar: PersianCalendar): String =
        calendar.persianYear.toString() + "/" + two(calendar.persianMonth + 1) + "/" + two(calendar.persianDay)

    /**
     * Uses the 24-hour clock with each field zero-padded, so 3:05:07 pm is written "15:05:07".
     */
    private fun timeOf(calendar: Calendar): String =
        two(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + two(calendar.get(Calendar.MINUTE)) + ":" + two(calendar.get(Calendar.SECOND))

    private fun gregorianDate(calendar: Calendar): String =
        calendar.get(Calendar.YEAR).toString() + "/" + two(calendar.get(Calendar.MONTH) + 1) + "/" + two(calendar.get(Calendar.DAY_OF_MONTH))

    fun now(): Long = System.currentTimeMillis()

    /** Today in the Persian calendar, "1403/05/09". */
    fun getPersianToday(): String = persianDate(PersianCalendar())

    /** Now as the app stores date_time columns: "1403/05/09 - 15:16:17". */
    fun getDateTimeLabel(): String {
        // A single calendar feeds both the date and the time, so they describe the same moment
        // even when the call runs across midnight.
        val calendar = PersianCalendar()
        return persianDate(calendar) + " - " + timeOf(calendar)
    }

    /**
     * The property's getter would compile to getDateTimeLabel() and clash with the function of
     * that name, so the getter gets another JVM name.
     */
    @get:JvmName("dateTimeLabelValue")
    val dateTimeLabel: String
        get() = getDateTimeLabel()

    fun dateTimeLabel(): String = getDateTimeLabel()
    fun getCurrentDateTime(): String = getDateTimeLabel()
    fun currentDateTime(): String = getDateTimeLabel()

    /** Today in the Gregorian calendar, "2024/07/30". */
    fun getCurrentDate(): String = gregorianDate(Calendar.getInstance())

    /** Today as a day number of the Persian calendar (14030509), the unit of parseTimeToLong. */
    fun getCurrentTime(): Long = parseTimeToLong(getPersianToday())
    fun getPersianTodayNumber(): Long = getCurrentTime()

    fun getCurrentYear(): String = "" + PersianCalendar().persianYear

    /** {year, month, day} of today in the Persian calendar. */
    fun getPersianDateParts(): Array<String> = getPersianToday().split("/").toTypedArray()

    /** {year, month, day} of today in the Gregorian calendar. */
    fun getGregorianDateParts(): Array<String> = getCurrentDate().split("/").toTypedArray()

    /** A timestamp usable in file names: "1403_05_09_15_16_17". */
    fun getFileSafeTimestamp(): String = normalizeDigits(getDateTimeLabel()).replace(" - ", "_").replace("/", "_").replace(":", "_")
    fun todayStamp(): String = getFileSafeTimestamp()

    /** Year, month and day numbers of a date text ("1403/5/9", "1403/05/09 - 12:00:00"). */
    private fun dateNumbers(date: String?): IntArray? {
        // The date part is whatever comes before the first '-' or space. So "1403/05/09 - 12:00"
        // and "1403/5/9 12:00" both give 1403/5/9, while a dashed date such as "2024-07-30" leaves
        // only "2024" and yields null.
        val datePart = normalizeDigits(date).trim().split("-", " ")[0].trim()
        val parts = datePart.split("/")
        // Fewer than three slash-separated parts, or any part that is not a number, gives null.
        // Callers turn that into 0, an empty result or today.
        if (parts.size < 3) return null
        val y = parts[0].trim().toIntOrNull() ?: return null
        val m = parts[1].trim().toIntOrNull() ?: return null
        val d = parts[2].trim().toIntOrNull() ?: return null
        return intArrayOf(y, m, d)
    }

    /** The day of a date text as a sortable number: "1403/5/9 - 10:00" gives 14030509; 0 when unreadable. */
    fun parseTimeToLong(date: String?): Long {
        val n = dateNumbers(date) ?: return 0L
        // The result is year × 10000 + month × 100 + day, so later days give larger numbers:
        // 1403/5/9 gives 14030509, which is below 14031201. Parts are not range-checked, so
        // 1403/13/40 gives 14031340.
        return n[0] * 10000L + n[1] * 100L + n[2]
    }

    fun parseDateToLong(date: String?): Long = parseTimeToLong(date)

    /** Calendar at the start of the day of a date text; years below 1700 are read as Persian. */
    private fun calendarOf(date: String?): Calendar? {
        val n = dateNumbers(date) ?: return null
        // Years below 1700 are read as Persian dates and other years as Gregorian ones, with
        // months passed 0-based in both cases. Both branches build a PersianCalendar, which is
        // what lets addDaysToPersianDate and addDaysAsInt cast the result.
        return if (n[0] < 1700) {
            val calendar = PersianCalendar()
            calendar.setPersianDate(n[0], n[1] - 1, n[2])
            startOfDay(calendar)
        } else {
            val calendar = PersianCalendar()
            calendar.set(n[0], n[1] - 1, n[2])
            startOfDay(calendar)
        }
    }

    /**
     * Clearing the time fields makes two dates differ by whole days of milliseconds, apart from
     * clock changes, which the callers absorb by rounding.
     */
    private fun startOfDay(calendar: Calendar): Calendar {
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    /** Milliseconds at the start of the day of a Persian date text, 0 when unreadable. */
    fun persianDateToMillis(date: String?): Long = calendarOf(date)?.timeInMillis ?: 0L

    /** A Persian date text moved by a number of days, "1403/05/09". */
    fun addDaysToPersianDate(date: String?, days: Int): String {
        // An unreadable date falls back to today. The result is always written in Persian calendar
        // form, even when the input was a Gregorian date.
        val calendar = (calendarOf(date) ?: startOfDay(PersianCalendar())) as PersianCalendar
        calendar.add(Calendar.DAY_OF_MONTH, days)
        return persianDate(calendar)
    }

    /** The day number (as parseTimeToLong) of a date moved by days, in the date's own calendar. */
    fun addDaysAsInt(date: String?, days: Int): Long {
        val n = dateNumbers(date) ?: return 0L
        // The result stays in the input's own calendar. Persian 1403/05/31 plus 1 day gives
        // 14030601, while a Gregorian input gives a Gregorian day number.
        val calendar = (calendarOf(date) ?: return 0L) as PersianCalendar
        calendar.add(Calendar.DAY_OF_MONTH, days)
        return if (n[0] < 1700) parseTimeToLong(persianDate(calendar)) else parseTimeToLong(gregorianDate(calendar))
    }

    /** Whole days from today to the date (negative for past dates). */
    fun getDaysFromNow(date: String?, type: Int = MyDateView.modeNone): Long {
        val n = dateNumbers(date) ?: return 0L
        val target = PersianCalendar()
        // The modeText type forces a Gregorian reading even for small years. Otherwise the same
        // 1700 rule as calendarOf decides the calendar.
        if (type == MyDateView.modeText || n[0] >= 1700) target.set(n[0], n[1] - 1, n[2]) else target.setPersianDate(n[0], n[1] - 1, n[2])
        startOfDay(target)
        val today = startOfDay(PersianCalendar())
        // Both ends are at midnight. Rounding instead of truncating absorbs an hour gained or lost
        // to a clock change, so a span of 23 hours still counts as one day.
        return Math.round((target.timeInMillis - today.timeInMillis) / 86400000.0)
    }

    /** Whole days from the second date to the first. */
    fun daysBetweenDates(toDate: String?, fromDate: String?): Long {
        val to = calendarOf(toDate) ?: return 0L
        val from = calendarOf(fromDate) ?: return 0L
        // The result is positive when toDate is later, so daysBetweenDates("1403/05/10",
        // "1403/05/09") gives 1. Either date being unreadable gives 0.
        return Math.round((to.timeInMillis - from.timeInMillis) / 86400000.0)
    }

    /** A moment as a Persian date, with the time when withTime. */
    fun formatDateTime(millis: Long, withTime: Boolean = true): String {
        val calendar = PersianCalendar(millis)
        return if (withTime) persianDate(calendar) + " - " + timeOf(calendar) else persianDate(calendar)
    }

    /**
     * formatTimestamp and formatDate(Long) are formatDateTime with withTime fixed to true and to
     * false.
     */
    fun formatTimestamp(millis: Long): String = formatDateTime(millis, true)
    fun formatDate(millis: Long): String = formatDateTime(millis, false)
    /**
     * This overload reformats a date text rather than a moment, and always drops the time.
     */
    fun formatDate(date: String?): String = formatDateString(date, false, false)

    /**
     * A date text shown to the user: the date alone unless withTime, Persian digits when persian.
     * Server dates in Gregorian ("2024-07-30 10:00:00") are turned into Persian ones.
     */
    fun formatDateString(date: String?, withTime: Boolean = true, persian: Boolean = false): String {
        val text = normalizeDigits(date).trim()
        if (text.isEmpty()) return ""
        // Matches a leading "yyyy-m-d", optionally followed by a time after a space or 'T'. The
        // time group captures hours and minutes, plus seconds when present.
        val gregorian = Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[ T](\\d{1,2}:\\d{1,2}(?::\\d{1,2})?))?").find(text)
        // Only a dashed date with a year of 1700 or more is converted. "2024-07-30 10:00:00"
        // becomes that day's Persian date, with " - 10:00:00" added when withTime is set. Any
        // other text passes through, cut at " - " and then at the first space when the time is not
        // wanted.
        var result = if (gregorian != null && gregorian.groupValues[1].toInt() >= 1700) {
            val calendar = PersianCalendar()
            calendar.set(gregorian.groupValues[1].toInt(), gregorian.groupValues[2].toInt() - 1, gregorian.groupValues[3].toInt())
            val time = gregorian.groupValues[4]
            persianDate(calendar) + if (withTime && time.isNotEmpty()) " - $time" else ""
        } else if (withTime) text else text.split(" - ")[0].split(" ")[0]
        // Persian digits are applied last, so the regex and the splitting above always work on
        // Latin digits.
        if (persian) result = toPersianDigits(result)
        return result
    }

    fun formatAddDate(date: String?): String = wrapSmall(formatDateString(date, true, false))
    fun formatLastSeen(date: String?, withTime: Boolean = true): String = formatDateString(date, withTime, false)

    /** A Gregorian "yyyymmdd" or "yyyy-mm-dd" text written with slashes. */
    fun formatDateSlashes(date: String?): String {
        val text = normalizeDigits(date).trim()
        // Eight digits are read as yyyymmdd, so "20240730" gives "2024/07/30". Any other text only
        // has its dashes replaced with slashes.
        if (text.length == 8 && text.all { it in '0'..'9' }) {
            return text.substring(0, 4) + "/" + text.substring(4, 6) + "/" + text.substring(6, 8)
        }
        return text.replace("-", "/")
    }

    /** How long ago a moment was: "5 Minute", "3 Hour", "2 Day", or "Today". */
    fun formatTimeAgo(millis: Long): String {
        // A moment in the future counts as 0 minutes. Units are whole and truncated: 59 minutes
        // gives 59 with the minute string, 90 minutes gives 1 with the hour string, and 3000
        // minutes gives 2 with the day string.
        val diff = Math.max(0L, now() - millis)
        val minutes = diff / 60000
        return when {
            minutes < 60 -> "" + minutes + " " + context.getString(R.string.minute)
            minutes < 24 * 60 -> "" + minutes / 60 + " " + context.getString(R.string.hour)
            else -> "" + minutes / (24 * 60) + " " + context.getString(R.string.day)
        }
    }

    fun formatTimeAgo(number: Number): String = formatTimeAgo(number.toLong())

    /** How long ago a stored date_time text was. */
    fun formatTimeAgo(dateTime: String?): String {
        val calendar = calendarOf(dateTime) ?: return ""
        // The time is taken from after the first '-', so it must be written as "date - hh:mm".
        // Without it the moment is the start of that day, and seconds are always ignored.
        val time = normalizeDigits(dateTime).split("-").getOrNull(1)?.trim()?.split(":")
        if (time != null && time.size >= 2) {
            calendar.set(Calendar.HOUR_OF_DAY, time[0].trim().toIntOrNull() ?: 0)
            calendar.set(Calendar.MINUTE, time[1].trim().toIntOrNull() ?: 0)
        }
        return formatTimeAgo(calendar.timeInMillis)
    }

    fun formatDateTimeAgo(dateTime: String?): String = formatTimeAgo(dateTime)

    // ---- cursor reads --------------------------------------------------------------------------

    /** The column's text, "" when the column is missing or null. */
    fun getColumnText(cursor: Cursor, columnName: String): String {
        // A missing column gives index -1 and a SQL NULL is reported by isNull. Both cases return
        // an empty result instead of throwing or returning null.
        val index = cursor.getColumnIndex(columnName)
        if (index < 0 || cursor.isNull(index)) return ""
        return cursor.getString(index) ?: ""
    }

    /**
     * The extension would compile to the same getColumnText(Cursor, String) signature as the
     * function above, so it gets a different JVM name.
     */
    @JvmName("columnText")
    fun Cursor.getColumnText(columnName: String): String = getColumnText(this, columnName)

    /**
     * The numeric reads parse the column's text. NULL, missing or non-numeric cells give 0, and
     * text with Persian digits or group separators still parses.
     */
    fun getLongColumn(cursor: Cursor, columnName: String): Long = parseLongSafe(getColumnText(cursor, columnName))
    fun readLong(cursor: Cursor, columnName: String): Long = getLongColumn(cursor, columnName)
    fun readCursorLong(cursor: Cursor, columnName: String): Long = getLongColumn(cursor, columnName)
    fun getIntColumn(cursor: Cursor, columnName: String): Int = parseIntSafe(getColumnText(cursor, columnName))
    fun getDoubleColumn(cursor: Cursor, columnName: String): Double = parseDouble(getColumnText(cursor, columnName))
    fun getFloatColumn(cursor: Cursor, columnName: String): Float = getDoubleColumn(cursor, columnName).toFloat()

    // ---- json ----------------------------------------------------------------------------------

    /** The text parsed as a JSON object; an empty object when it is not one. */
    fun parseJsonObject(text: String?): JSONObject {
        return try {
            // A null text is parsed as an empty string, which JSONObject rejects, so null, blank
            // and malformed input all end up as an empty object.
            JSONObject(text ?: "")
        } catch (e: Exception) {
            JSONObject()
        }
    }

    fun parseJsonObjectWithLog(text: String?): JSONObject {
        return try {
            JSONObject(text ?: "")
        } catch (e: Exception) {
            // Gives the same result as parseJsonObject but logs the parse failure first.
            logException(e)
            JSONObject()
        }
    }

    fun parseJsonArray(text: String?): JSONArray {
        return try {
            JSONArray(text ?: "")
        } catch (e: Exception) {
            JSONArray()
        }
    }

    /**
     * The value may be a nested object or a string holding JSON. A missing key or a null json
     * falls through to parsing nothing and gives an empty object.
     */
    fun getJsonObject(json: JSONObject?, key: String): JSONObject = json?.optJSONObject(key) ?: parseJsonObject(json?.optString(key))
    fun getJsonArray(json: JSONObject?, key: String): JSONArray = json?.optJSONArray(key) ?: parseJsonArray(json?.optString(key))
    /**
     * Checking isNull first means a JSON null gives an empty result rather than the text "null"
     * that optString would return.
     */
    fun getStringFromJson(json: JSONObject?, key: String): String = if (json == null || json.isNull(key)) "" else json.optString(key, "")
    fun getLongFromJson(json: JSONObject?, key: String): Long = parseLongSafe(getStringFromJson(json, key))
    fun getIntFromJson(json: JSONObject?, key: String): Int = parseIntSafe(getStringFromJson(json, key))
    fun getDoubleFromJson(json: JSONObject?, key: String): Double = parseDouble(getStringFromJson(json, key))

    fun getStringFromArray(array: JSONArray?, index: Int): String = if (array == null || array.isNull(index)) "" else array.optString(index, "")
    fun getLongFromArray(array: JSONArray?, index: Int): Long = parseLongSafe(getStringFromArray(array, index))
    fun getDoubleFromArray(array: JSONArray?, index: Int): Double = parseDouble(getStringFromArray(array, index))

    /** The app's bundled config.json from assets (country list, prices…); empty when absent. */
    fun loadConfigJson(): JSONObject {
        return try {
            // use closes the reader even when reading fails.
            context.assets.open("config.json").bufferedReader().use { parseJsonObject(it.readText()) }
        } catch (e: Exception) {
            JSONObject()
        }
    }

    // ---- network -------------------------------------------------------------------------------

    /** The keys every request to the app's server carries. */
    fun buildRequestParams(): MutableMap<String, String> {
        // A new mutable map is made per call, so each request can add its own action and key
        // without affecting another request. The language defaults to "fa" when the preference is
        // absent.
        val params: MutableMap<String, String> = HashMap()
        params["charset"] = "utf-8"
        params["version_code"] = "" + SupermarketApp.appVersionCode
        params["version_name"] = "" + SupermarketApp.appVersionName
        params["language"] = SupermarketApp.getPreferences().getString("language", "fa") ?: "fa"
        params["token"] = SessionManager.getToken()
        return params
    }

    fun getBaseParams(): MutableMap<String, String> = buildRequestParams()

    fun isNetworkConnected(): Boolean {
        // A missing connectivity service counts as offline, and activeNetworkInfo is null when no
        // network is active.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        @Suppress("DEPRECATION")
        val info = manager.activeNetworkInfo
        @Suppress("DEPRECATION")
        return info != null && info.isConnected
    }

    /**
     * The property's getter would compile to isNetworkConnected() and clash with the function of
     * the same name, so it gets another JVM name.
     */
    @get:JvmName("networkConnected")
    val isNetworkConnected: Boolean
        get() = isNetworkConnected()

    /** Network state, with a toast when there is none. */
    fun checkNetwork(activity: Context): Boolean {
        if (isNetworkConnected()) return true
        showToastRes(activity, R.string.no_internet)
        return false
    }

    /** A Volley failure told to the user: no connection, or a server error. */
    fun showVolleyError(activity: Context?, error: VolleyError?) {
        if (activity == null) return
        logError("volley: " + error?.toString())
        // NoConnectionError, TimeoutError or any error while the device is offline shows the
        // connection message. Everything else, including error responses from the server and a
        // null error while online, shows the server-error message.
        if (error is NoConnectionError || error is TimeoutError || !isNetworkConnected()) {
            showToastRes(activity, R.string.connection_error)
        } else {
            showToastRes(activity, R.string.server_error)
        }
    }

    /** Sends the stored crash trace (pref "exeption") to the server and clears it once delivered. */
    fun sendExceptionReport() {
        val preferences = SupermarketApp.getPreferences()
        // The trace stays stored until the server answers with success, so a failed send is
        // repeated on the next call. An empty trace or no network skips the request.
        val trace = preferences.getString("exeption", "") ?: ""
        if (trace.isEmpty() || !isNetworkConnected()) return
        val request = ExceptionReportRequest(
            "https://www.market.example/app/supermarket/actions.php", trace,
            Response.Listener { preferences.edit().putString("exeption", "").apply() },
            Response.ErrorListener { error -> logError("exception report: $error") })
        SupermarketApp.addRequest(request, "")
    }

    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER ?: ""
        val model = Build.MODEL ?: ""
        // When the model text already starts with the manufacturer, only the model is returned, so
        // the name is not doubled.
        return if (model.startsWith(manufacturer)) model else "$manufacturer $model"
    }

    /** Two-letter country of the SIM or network, else of the locale ("ir", "af"…). */
    fun getCountryCode(activity: Context): String {
        val telephony = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val sim = telephony?.simCountryIso
        // The SIM's country is tried first, then the registered network's, then the default
        // locale's. Each is lower-cased with the US locale, so the result does not depend on the
        // device language.
        if (!sim.isNullOrEmpty()) return sim.lowercase(Locale.US)
        val network = telephony?.networkCountryIso
        if (!network.isNullOrEmpty()) return network.lowercase(Locale.US)
        return Locale.getDefault().country.lowercase(Locale.US)
    }

    fun logError(message: String?) {
        Log.e("supermarket", "" + message)
    }

    fun logException(e: Throwable?) {
        Log.e("supermarket", "" + e?.message, e)
    }

    // ---- contact links (server keys in ContactLinks) -------------------------------------------

    /** Runs a getContactUs request and hands the link the server answers to onLink. */
    private fun fetchContact(activity: Activity, request: (Response.Listener<String>, Response.ErrorListener) -> Request<String>, onLink: (String) -> Unit) {
        // The order is: network check with a toast, a cancelable wait dialog, then the request.
        // Both listeners close the dialog first, and a blank answer or the literal "error" is
        // treated as a server failure.
        if (!checkNetwork(activity)) return
        val wait = showWaitDialog(activity, true)
        val listener = Response.Listener<String> { response ->
            dismissSafely(wait)
            val link = response.trim()
            if (link.isEmpty() || link == "error") showToastRes(activity, R.string.server_error) else onLink(link)
        }
        val errorListener = Response.ErrorListener { error ->
            dismissSafely(wait)
            showVolleyError(activity, error)
        }
        SupermarketApp.addRequest(request(listener, errorListener), "")
    }

    /**
     * Each contact action pairs one request class with what to do with the returned link. Most of
     * them open the link with a view intent.
     */
    fun fetchTelegramContact(activity: Activity) =
        fetchContact(activity, { l, e -> ContactTelegramDirectRequest(l, e) }) { openViewIntent(activity, it) }

    fun openChannel(activity: Activity, countryCode: String) =
        fetchContact(activity, { l, e -> ContactTelegramRequest(countryCode, l, e) }) { openViewIntent(activity, it) }

    fun fetchCountryInfo(activity: Activity, countryCode: String) = openChannel(activity, countryCode)

    fun fetchWhatsappInfo(activity: Activity) =
        fetchContact(activity, { l, e -> ContactWhatsAppRequest(l, e) }) { openViewIntent(activity, it) }

    /** The website link, shown in a message the user can copy from. */
    fun fetchWithDialog(activity: Activity) =
        fetchContact(activity, { l, e -> ContactWebsiteRequest(l, e) }) { link ->
            showMessage(activity, link)
            // The website link is both shown and copied, so the user has it whether or not they
            // read the dialog.
            copyToClipboard(activity, link)
        }

    fun fetchAndShowEmailResult(activity: Activity) =
        fetchContact(activity, { l, e -> ContactEmailRequest(l, e) }) { email ->
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
            // When no app handles mailto, the address is copied and shown instead.
            try {
                activity.startActivity(intent)
            } catch (e: Exception) {
                copyToClipboard(activity, email)
                showMessage(activity, email)
            }
        }

    fun fetchAndShowResult(activity: Activity) =
        fetchContact(activity, { l, e -> ContactInstagramRequest(l, e) }) { openViewIntent(activity, it) }

    fun rateApp(activity: Activity) {
        // The store's own link is tried first. Only when no app handles it is the server asked for
        // the download link, which is then opened with any viewer.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            fetchContact(activity, { l, er -> ContactGooglePlayRequest(l, er) }) { openViewIntent(activity, it) }
        }
    }

    // ---- intents and files ---------------------------------------------------------------------

    fun openViewIntent(activity: Context, url: String?) {
        // Null or empty links are ignored. A context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity, and a link nothing can open shows the
        // error_network toast instead of throwing.
        if (url.isNullOrEmpty()) return
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (activity !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (e: Exception) {
            showToastRes(activity, R.string.error_network)
        }
    }

    fun shareText(activity: Context, text: String?) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text ?: "")
        val chooser = Intent.createChooser(intent, activity.getString(R.string.share))
        if (activity !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Unlike openViewIntent, a missing chooser target here is not caught.
        activity.startActivity(chooser)
    }

    fun shareFile(activity: Context, path: String?) {
        if (path.isNullOrEmpty()) return
        val file = File(path)
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", file)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = URLConnection.guessContentTypeFromName(file.name) ?: "*/*"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(intent, activity.getString(R.string.share))
        if (activity !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(chooser)
    }

    fun sendSms(activity: Context, phoneNumber: String?, text: String?) {
        // Persian or Arabic digits in the number are turned into Latin ones before the smsto: URI
        // is built.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + normalizeDigits(phoneNumber)))
        intent.putExtra("sms_body", text ?: "")
        if (activity !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    fun dialNumber(activity: Context, phoneNumber: String?) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + normalizeDigits(phoneNumber)))
        if (activity !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    fun copyToClipboard(activity: Context?, text: String?) {
        if (activity == null) return
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text ?: ""))
    }

    fun copyFile(source: File, target: File) {
        // Missing parent directories are created first, and an existing target is overwritten. use
        // closes both streams even if the copy fails.
        target.parentFile?.mkdirs()
        source.inputStream().use { input -> target.outputStream().use { output -> input.copyTo(output) } }
    }

    fun copyFile(source: File, targetPath: String) = copyFile(source, File(targetPath))
    fun copyFile(sourcePath: String, targetPath: String) = copyFile(File(sourcePath), File(targetPath))

    /** Copies a file or a whole directory tree. */
    fun copyRecursively(source: File, target: File) {
        if (source.isDirectory) {
            target.mkdirs()
            // listFiles returns null on an I/O error or when access is denied, and the directory
            // is then created empty. A source that does not exist copies nothing.
            source.listFiles()?.forEach { copyRecursively(it, File(target, it.name)) }
        } else if (source.exists()) {
            copyFile(source, target)
        }
    }

    fun copyRecursively(source: String, target: String) = copyRecursively(File(source), File(target))

    fun deleteRecursively(fileOrDirectory: File) {
        // Children are deleted first because File.delete fails on a non-empty directory. Failed
        // deletions are not reported.
        if (fileOrDirectory.isDirectory) fileOrDirectory.listFiles()?.forEach { deleteRecursively(it) }
        fileOrDirectory.delete()
    }

    fun deleteRecursively(path: String) = deleteRecursively(File(path))

    /** Saves the picture as a JPEG under the user's image directory; returns the file. */
    fun saveBitmapToFile(bitmap: Bitmap, fileName: String): File {
        val directory = File(SupermarketApp.imageDirectory)
        directory.mkdirs()
        val file = File(directory, fileName)
        // Saves as JPEG at quality 90, overwriting any file with the same name.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    fun encodeBitmapToBase64(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): String {
        val stream = ByteArrayOutputStream()
        bitmap.compress(format, quality, stream)
        // Base64.DEFAULT inserts line breaks every 76 characters. decodeBase64Bitmap uses the same
        // flag, so it reads those breaks back.
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
    }

    fun decodeBase64Bitmap(encoded: String?): Bitmap? {
        if (encoded.isNullOrEmpty()) return null
        return try {
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            // Malformed Base64 throws IllegalArgumentException, which is caught here. Bytes that
            // are not an image make decodeByteArray return null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            null
        }
    }

    // ---- permissions ---------------------------------------------------------------------------

    fun getStoragePermissions(): Array<String> {
        // From Android 13 (TIRAMISU) on, only image reading is requested. Older versions need both
        // read and write external storage.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun hasStoragePermission(context: Context): Boolean = getStoragePermissions().all { hasPermission(context, it) }
    fun hasStoragePermissions(context: Context): Boolean = hasStoragePermission(context)

    /**
     * True when the permissions are held; otherwise asks for them and returns false. On the app's
     * screens the retry is kept as the screen's permissionCallback, which runs once they are granted.
     */
    fun checkPermissions(activity: Activity, permissions: Array<String> = getStoragePermissions(), retry: (() -> Unit)? = null): Boolean {
        // When every permission is already held, the result is true with no prompt. Otherwise the
        // system dialog is shown and the answer arrives later through the activity's permission
        // result, not through this return value.
        if (permissions.all { hasPermission(activity, it) }) return true
        // Only the app's ActivityRoot screens can keep the retry. On any other activity it is not
        // stored.
        if (activity is ActivityRoot) activity.permissionCallback = retry
        ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST)
        return false
    }

    private const val PERMISSION_REQUEST = 1403

    fun checkStoragePermission(activity: Activity, retry: (() -> Unit)? = null): Boolean = checkPermissions(activity, getStoragePermissions(), retry)
    fun requestStoragePermission(activity: Activity): Boolean = checkStoragePermission(activity)
    fun checkCameraPermission(activity: Activity, retry: (() -> Unit)? = null): Boolean = checkPermissions(activity, arrayOf(Manifest.permission.CAMERA), retry)
    fun checkCameraAccess(activity: Activity): Boolean = checkCameraPermission(activity)
    fun checkSmsPermission(activity: Activity, retry: (() -> Unit)? = null): Boolean = checkPermissions(activity, arrayOf(Manifest.permission.SEND_SMS), retry)
    fun hasSmsPermission(activity: Context): Boolean = hasPermission(activity, Manifest.permission.SEND_SMS)

    fun checkLocationPermission(activity: Activity, retry: (() -> Unit)? = null): Boolean =
        checkPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), retry)

    /** Export needs storage access on the Android versions that have it as a permission. */
    fun isExportAllowed(activity: Activity): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || checkStoragePermission(activity)

    fun isAudioDevice(device: BluetoothDevice?): Boolean {
        // A SecurityException when reading the class, or a null device, counts as not being an
        // audio device.
        val bluetoothClass = try { device?.bluetoothClass } catch (e: SecurityException) { null } ?: return false
        return bluetoothClass.majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO
    }

    // ---- locale, keyboard, measures, colours ---------------------------------------------------

    /** Applies the language chosen in settings (pref "language", Persian when none). */
    fun setFarsiLocale(activity: Context) {
        val language = SupermarketApp.getPreferences().getString("language", "fa") ?: "fa"
        // An empty preference also falls back to Persian. Locale.setDefault changes formatting for
        // the whole process, and updateConfiguration changes this context's resources, so strings
        // loaded from them afterwards use the chosen language.
        val locale = Locale(if (language.isEmpty()) "fa" else language)
        Locale.setDefault(locale)
        val configuration = Configuration(activity.resources.configuration)
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        activity.resources.updateConfiguration(configuration, activity.resources.displayMetrics)
    }

    fun showKeyboard(activity: Activity) {
        // Falls back to the window's decor view when nothing has focus. SHOW_IMPLICIT is only a
        // request, which the system may decline.
        val view = activity.currentFocus ?: activity.window.decorView
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** A dimension resource in pixels. */
    fun getDimensionPx(resId: Int): Float = context.resources.getDimension(resId)

    /** A dimension resource in sp/dp units, as TextView.textSize takes it. */
    fun getDimensionDp(resId: Int): Float = context.resources.getDimension(resId) / context.resources.displayMetrics.scaledDensity

    /**
     * Returns the scaled sp value, not pixels: 24 px with a scaledDensity of 2 gives 12. Use
     * getDimensionPx for pixels.
     */
    fun getDimension(resId: Int): Float = getDimensionDp(resId)

    /** True when dark text reads better on the colour. */
    fun isLightColor(color: Int): Boolean {
        // Computes perceived brightness with the weights 0.299, 0.587 and 0.114, scaled to 0–1.
        // Pure yellow (255, 255, 0) gives 0.886 and counts as light, while pure blue gives 0.114
        // and counts as dark.
        val luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return luminance > 0.5
    }

    /** The colour with its red, green and blue scaled by factor (0.8f gives a darker shade), alpha kept. */
    fun dimColor(color: Int, factor: Float): Int {
        // Each channel is rounded and capped at 255, so a factor above 1 brightens up to white. A
        // red of 200 with 0.8f becomes 160.
        return Color.argb(
            Color.alpha(color),
            Math.min(255, Math.round(Color.red(color) * factor)),
            Math.min(255, Math.round(Color.green(color) * factor)),
            Math.min(255, Math.round(Color.blue(color) * factor))
        )
    }

    /** The view's bounds on screen. */
    fun getScreenRect(view: View): Rect {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // Screen coordinates include the status bar area, unlike coordinates measured within the
        // window.
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }

    // ---- fonts and styling (one body) ----------------------------------------------------------

    /**
     * Gives every text view under root the app's font (bold text keeps the bold face) and, when
     * Persian digits are chosen in settings (faNumbersInApp), Persian digits (typed input is left
     * as is); with animate, and animations on in settings, the root fades in.
     */
    fun applyFonts(root: View?, animate: Boolean = false) {
        if (root == null) return
        // The digit preference is read once for the whole tree and passed down the recursion.
        applyFontTo(root, SupermarketApp.getPreferences().getBoolean("faNumbersInApp", false))
        if (animate && SupermarketApp.getRunAnimations()) {
            root.startAnimation(AnimationUtils.loadAnimation(root.context, R.anim.fade_in))
        }
    }

    private fun applyFontTo(view: View, persianDigits: Boolean) {
        if (view is TextView) {
            val current = view.typeface
            // A view counts as bold when it already has the app's bold font or any bold typeface,
            // so running this twice keeps bold views bold. The typeface is reassigned only when it
            // differs, and nothing changes when the app's fonts are null.
            val bold = current != null && (current == SupermarketApp.boldFont || current.isBold)
            val typeface = if (bold) SupermarketApp.boldFont else SupermarketApp.regularFont
            if (typeface != null && typeface != current) view.typeface = typeface
            // EditTexts are skipped, so input the user typed is left with the digits they entered.
            if (persianDigits && view !is EditText) localizeDigits(view)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) applyFontTo(view.getChildAt(i), persianDigits)
        }
    }

    /** Swaps the digits of the view's text in place, so styled (html) text keeps its spans. */
    private fun localizeDigits(view: TextView) {
        val text = view.text ?: return
        // The builder is created at the first Latin digit, so text without digits is never
        // reassigned. Each replacement swaps one character for one, so the indices of text and
        // builder stay aligned while the loop advances.
        var builder: SpannableStringBuilder? = null
        for (i in text.indices) {
            val ch = text[i]
            if (ch in '0'..'9') {
                if (builder == null) builder = SpannableStringBuilder(text)
                builder.replace(i, i + 1, PERSIAN_DIGITS[ch - '0'].toString())
            }
        }
        if (builder != null) view.text = builder
    }

    /**
     * Every name from here through animateChildren forwards to applyFonts. The last three always
     * pass animate = true.
     */
    fun applyFont(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun applyFontToViewTree(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun applyFontToViews(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun applyFontsRecursively(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun applyFontsToViews(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun applyTypeface(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun applyStyle(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun applyViewStyle(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun applyCardStyle(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun applyClickEffect(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun applyContainerStyle(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun applyItemStyle(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun applyLayoutDirection(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun applyRowStyle(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun applyWindowInsets(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun applySystemBars(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun applyWindowStyle(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun applyDecorView(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun adjustPadding(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun adjustWindowInsets(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun disable3DEffect(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun finishTable(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun refreshLayout(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun refreshViews(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun resetLayout(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun setCardEnabled(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun setChildrenEnabled(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun setClickEffect(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun setDecorStyle(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun setEnabledRecursive(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun setLayoutDirection(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun setViewEnabled(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun setViewVisibility(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun setViewVisible(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun setWindowDecorStyle(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun setupBackground(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun setupContainer(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun setupTable(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun setupViewGroup(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun setupViews(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun setupWindowDecor(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun showDialogView(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun showInSheet(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun showSheet(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun showViewGroup(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun styleContainer(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun styleViewGroup(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun styleViews(root: View?, animate: Boolean = false) = applyFonts(root, animate)
    fun animateIn(root: View?) = applyFonts(root, true)
    fun animateView(root: View?) = applyFonts(root, true)
    fun animateChildren(root: View?) = applyFonts(root, true)

    // ---- toasts, messages, waiting dialogs -----------------------------------------------------

    /** A toast on the main thread, from any thread. */
    fun showToastOnUiThread(context: Context?, text: String?, duration: Int = Toast.LENGTH_SHORT) {
        // A null context or empty text shows nothing.
        if (context == null || text.isNullOrEmpty()) return
        // The application context is used, so the toast does not keep the calling activity alive.
        // On the main thread it shows at once; from other threads it is posted through
        // mainHandler.
        val show = Runnable { Toast.makeText(context.applicationContext, text, duration).show() }
        if (Looper.myLooper() == Looper.getMainLooper()) show.run() else mainHandler.post(show)
    }

    fun showToast(context: Context?, text: String?) = showToastOnUiThread(context, text, Toast.LENGTH_SHORT)
    fun showToast(context: Context?, resId: Int) = showToastRes(context, resId)
    fun showToastRes(context: Context?, resId: Int) {
        if (context == null) return
        showToastOnUiThread(context, context.getString(resId), Toast.LENGTH_SHORT)
    }

    fun toast(context: Context?, resId: Int) = showToastRes(context, resId)
    fun toast(context: Context?, text: String?) = showToast(context, text)

    /** A message dialog (html text) with an OK button; from another thread it is posted to the main thread (and null returned). */
    fun showMessage(activity: Context?, message: String?): Dialog? {
        if (activity == null) return null
        // Off the main thread the call reposts itself to mainHandler and returns null, so the
        // caller gets no dialog to hold. A finishing activity also gets no dialog.
        if (Looper.myLooper() != Looper.getMainLooper()) return null.also { mainHandler.post { showMessage(activity, message) } }
        if (activity is Activity && activity.isFinishing) return null
        val dialog = AlertDialog.Builder(activity)
            .setMessage(HtmlCompat.fromHtml(message ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY))
            .setPositiveButton(R.string.ok) { d, _ -> d.dismiss() }
            .create()
        dialog.show()
        return dialog
    }

    /** A text popup shown under anchor that closes on touch outside. */
    fun showPopup(activity: Activity, html: String, anchor: View): PopupWindow {
        // The popup text is HTML on a white background, with 12 dp padding and the app font.
        // Passing focusable true together with outside touch lets a tap outside close it, and a
        // finishing activity gets the popup back without it being shown.
        val text = TextView(activity)
        text.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
        val padding = (12 * activity.resources.displayMetrics.density).toInt()
        text.setPadding(padding, padding, padding, padding)
        text.setBackgroundColor(Color.WHITE)
        applyFonts(text)
        val popup = PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.isOutsideTouchable = true
        if (!activity.isFinishing) popup.showAsDropDown(anchor)
        return popup
    }

    /**
     * A modal waiting dialog with a spinner and a message; cancelable decides whether back and
     * outside touches close it. Built but not shown.
     */
    fun createMessageDialog(context: Context, cancelable: Boolean = false, message: String? = null): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER_VERTICAL
        val padding = (20 * context.resources.displayMetrics.density).toInt()
        layout.setPadding(padding, padding, padding, padding)
        layout.addView(ProgressBar(context))
        val text = TextView(context)
        // The message is read as HTML, and a null message uses the please_wait string.
        text.text = HtmlCompat.fromHtml(message ?: context.getString(R.string.please_wait), HtmlCompat.FROM_HTML_MODE_LEGACY)
        text.setPadding(padding, 0, padding, 0)
        layout.addView(text)
        applyFonts(layout)
        dialog.setContentView(layout)
        // The same flag controls cancelling both by the back button and by touching outside.
        dialog.setCancelable(cancelable)
        dialog.setCanceledOnTouchOutside(cancelable)
        return dialog
    }

    fun createLoadingDialog(context: Context, cancelable: Boolean = false): Dialog = createMessageDialog(context, cancelable, null)
    fun createProgressDialog(context: Context, cancelable: Boolean = false): Dialog = createMessageDialog(context, cancelable, null)

    /** The waiting dialog, shown. */
    fun showProgressDialog(context: Context, cancelable: Boolean = false, message: String? = null): Dialog {
        val dialog = createMessageDialog(context, cancelable, message)
        // A finishing activity gets the dialog back without it being shown, while any other
        // context shows it at once. Callers keep the returned dialog and close it with
        // dismissSafely.
        if (context !is Activity || !context.isFinishing) dialog.show()
        return dialog
    }

    fun showLoadingDialog(context: Context, cancelable: Boolean = false): Dialog = showProgressDialog(context, cancelable)
    fun showWaitDialog(context: Context, cancelable: Boolean = false): Dialog = showProgressDialog(context, cancelable)
    fun showWaitPopup(context: Context, cancelable: Boolean = false): Dialog = showProgressDialog(context, cancelable)
    fun showLoading(context: Context, cancelable: Boolean = false): Dialog = showProgressDialog(context, cancelable)

    /** Closes a dialog if it is open, ignoring a window that is already gone. */
    fun dismissSafely(dialog: DialogInterface?) {
        // Dialogs that are not showing are left alone. Any exception from dismissing, such as the
        // window having already gone with its activity, is swallowed.
        try {
            if (dialog is Dialog) {
                if (dialog.isShowing) dialog.dismiss()
            } else {
                dialog?.dismiss()
            }
        } catch (ignored: Exception) {
        }
    }

    fun dismissDialog(dialog: DialogInterface?) = dismissSafely(dialog)
    fun hideLoading(dialog: DialogInterface?) = dismissSafely(dialog)

    // ---- rows in lists and bottom sheets (one body) --------------------------------------------

    /**
     * Adds a tappable row with a bold title and a smaller description to layout; colorRes, when
     * given, tints the title. Returns the row.
     */
    fun addRowView(activity: Context, layout: ViewGroup, title: String?, description: String?, colorRes: Int = 0, onClick: () -> Unit): View {
        // Rows are vertical with 12 dp padding. The theme's selectableItemBackground gives touch
        // feedback when the theme defines it; a resourceId of 0 means it does not, and the
        // background is left unset.
        val density = activity.resources.displayMetrics.density
        val row = LinearLayout(activity)
        row.orientation = LinearLayout.VERTICAL
        val padding = (12 * density).toInt()
        row.setPadding(padding, padding, padding, padding)
        val outValue = android.util.TypedValue()
        activity.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        if (outValue.resourceId != 0) row.setBackgroundResource(outValue.resourceId)
        val titleView = TextView(activity)
        titleView.text = HtmlCompat.fromHtml(title ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
        // Bold is applied as a style on the current typeface. applyFonts then sees the view as
        // bold and gives it the app's bold font.
        titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        if (colorRes != 0) titleView.setTextColor(ContextCompat.getColor(activity, colorRes))
        row.addView(titleView)
        // A null or empty description adds no second line, so the row holds only the title.
        if (!description.isNullOrEmpty()) {
            val descriptionView = TextView(activity)
            descriptionView.text = HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_LEGACY)
            descriptionView.textSize = 12f
            row.addView(descriptionView)
        }
        row.setOnClickListener { onClick() }
        layout.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Fonts are applied after both text views exist, so the description is covered too.
        applyFonts(row)
        return row
    }

    /**
     * Each alias here passes every argument to addRowView unchanged.
     */
    fun addListItem(activity: Context, layout: ViewGroup, title: String?, description: String?, colorRes: Int = 0, onClick: () -> Unit): View = addRowView(activity, layout, title, description, colorRes, onClick)
    fun addSheetItem(activity: Context, layout: ViewGroup, title: String?, description: String?, colorRes: Int = 0, onClick: () -> Unit): View = addRowView(activity, layout, title, description, colorRes, onClick)
    fun addSheetOption(activity: Context, layout: ViewGroup, title: String?, description: String?, colorRes: Int = 0, onClick: () -> Unit): View = addRowView(activity, layout, title, description, colorRes, onClick)
    fun addSortOption(activity: Context, layout: ViewGroup, title: String?, description: String?, colorRes: Int = 0, onClick: () -> Unit): View = addRowView(activity, layout, title, description, colorRes, onClick)
    fun showSortOption(activity: Context, layout: ViewGroup, title: String?, description: String?, colorRes: Int = 0, onClick: () -> Unit): View = addRowView(activity, layout, title, description, colorRes, onClick)
    fun addOptionItem(activity: Context, layout: ViewGroup, title: String?, description: String?, colorRes: Int = 0, onClick: () -> Unit): View = addRowView(activity, layout, title, description, colorRes, onClick)
    fun showActionRow(activity: Context, layout: ViewGroup, title: String?, description: String?, colorRes: Int = 0, onClick: () -> Unit): View = addRowView(activity, layout, title, description, colorRes, onClick)
    fun addAlertRow(activity: Context, layout: ViewGroup, title: String?, description: String?, colorRes: Int = 0, onClick: () -> Unit): View = addRowView(activity, layout, title, description, colorRes, onClick)
    fun addTextRowView(activity: Context, layout: ViewGroup, title: String?, description: String?, colorRes: Int = 0, onClick: () -> Unit): View = addRowView(activity, layout, title, description, colorRes, onClick)
    fun addRow(activity: Context, layout: ViewGroup, title: String?, description: String?, colorRes: Int = 0, onClick: () -> Unit): View = addRowView(activity, layout, title, description, colorRes, onClick)
    fun addActionRow(activity: Context, layout: ViewGroup, title: String?, description: String?, colorRes: Int = 0, onClick: () -> Unit): View = addRowView(activity, layout, title, description, colorRes, onClick)
    fun showOptionsSheet(activity: Context, layout: ViewGroup, title: String?, description: String?, colorRes: Int = 0, onClick: () -> Unit): View = addRowView(activity, layout, title, description, colorRes, onClick)

    /** A language row: the flag picture beside the language name. */
    fun addLanguageItem(activity: Context, layout: ViewGroup, name: String, flagRes: Int, onClick: () -> Unit): View {
        // Reuses a title-only row and turns it horizontal, then inserts a 32 dp flag at index 0
        // with a 12 dp end margin, so the flag sits before the name.
        val row = addRowView(activity, layout, name, null, 0, onClick) as LinearLayout
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        val flag = ImageView(activity)
        flag.setImageResource(flagRes)
        val size = (32 * activity.resources.displayMetrics.density).toInt()
        val params = LinearLayout.LayoutParams(size, size)
        params.marginEnd = (12 * activity.resources.displayMetrics.density).toInt()
        row.addView(flag, 0, params)
        return row
    }

    /** An html text block in the named font family; tapping it runs onClick. */
    fun addRichText(activity: Context, layout: ViewGroup, html: String, fontName: String?, onClick: () -> Unit): TextView {
        val text = TextView(activity)
        text.text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
        val padding = (8 * activity.resources.displayMetrics.density).toInt()
        text.setPadding(padding, padding, padding, padding)
        layout.addView(text)
        applyFonts(text)
        // The named family is used only when the app's regular font is missing, because otherwise
        // applyFonts has just set that font.
        if (!fontName.isNullOrEmpty() && SupermarketApp.regularFont == null) text.typeface = Typeface.create(fontName, Typeface.NORMAL)
        text.setOnClickListener { onClick() }
        return text
    }

    /** Puts view into the bottom-sheet dialog, styles it and shows the sheet. */
    fun showBottomSheet(activity: Activity, dialog: Dialog, view: View) {
        // The content is set and styled before the sheet is shown, so it appears already styled. A
        // finishing activity leaves the sheet unshown.
        dialog.setContentView(view)
        applyFonts(view)
        if (!activity.isFinishing) dialog.show()
    }

    fun showSheetDialog(activity: Activity, dialog: Dialog, view: View) = showBottomSheet(activity, dialog, view)
}
