/*
 * Provides Kotlin extension functions in a companion object, each with a static form, for reading
 * cursors, JSON and strings. They either forward to AppUtils or read the value themselves, falling
 * back to 0, false or an empty result. The String extensions other than the two long parsers, and
 * the text helpers at the end, wrap the text in one or two HTML tags through AppUtils's wrappers
 * for HtmlCompat display. Each static form calls the matching extension, with JvmName keeping the
 * two from clashing on the JVM.
 */
package tools

import android.app.Activity
import android.content.Context
import android.database.Cursor
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * The members live in the companion, so callers reach them as Extensions.x or by importing
 * Extensions.Companion.x; the class itself holds nothing.
 */
abstract class Extensions {

    companion object {

        /**
         * Puts the text inside AppUtils's green font tag and leaves the text itself unchanged.
         */
        fun String.stripSeparators(): String {
            return AppUtils.wrapGreen(this)
        }

        fun String.parseLongNormalized(): Long {
            // Normalizes to Latin digits and then calls parseLongSafe, which normalizes again. So
            // "12.7" gives 12 and unreadable text gives 0.
            return AppUtils.parseLongSafe(AppUtils.normalizeDigits(this))
        }

        /**
         * Returns the text inside b tags.
         */
        fun String.cleanText(): String {
            return AppUtils.wrapBold(this)
        }

        fun Activity.getColor(id: Int): Int {
            // Looks the colour up through ContextCompat, which also works on versions below API
            // 23.
            return ContextCompat.getColor(this, id)
        }

        fun Cursor.getDoubleColumn(colum_name: String): Double {
            return AppUtils.getDoubleColumn(this, colum_name)
        }

        fun JSONObject.getJsonInt(key: String): Int {
            var value = 0
            try {
                // getString throws for a missing key, which is caught and gives 0. A JSON null
                // comes back as "null", which parseIntSafe also reads as 0.
                value = AppUtils.parseIntSafe(getString(key))
            } catch (ignored: Exception) {
            }
            return value
        }

        fun Cursor.getLongColumn(colum_name: String): Long {
            var value: Long = 0
            try {
                // A missing column gives index -1 and reading it fails. A NULL cell gives null,
                // which normalizeDigits turns into an empty result, and parseLong rejects that as
                // well as decimal or grouped numbers. Every such case lands in the catch and
                // returns 0, so "12.5" gives 0 here, while AppUtils.getLongColumn gives 12.
                val raw = getString(getColumnIndex(colum_name))
                value = java.lang.Long.parseLong(AppUtils.normalizeDigits(raw).trim())
            } catch (ignored: Exception) {
            }
            return value
        }

        fun String.removeSpaces(): String {
            // Puts the text inside small tags.
            return AppUtils.wrapSmall(this)
        }

        fun String.normalizeDigits(): String {
            // Puts the text inside AppUtils's gold font tag.
            return AppUtils.wrapGold(this)
        }

        fun Cursor.getStringColumn(colum_name: String): String {
            return AppUtils.getColumnText(this, colum_name)
        }

        fun String.trimSpaces(): String {
            // Puts the text inside u tags.
            return AppUtils.wrapUnderline(this)
        }

        fun String.toLatinDigits(): String {
            // Puts the text inside AppUtils's red font tag.
            return AppUtils.wrapRed(this)
        }

        fun JSONObject.getJsonBoolean(key: String): Boolean {
            var value = false
            try {
                // getBoolean also accepts the strings "true" and "false" in any case. A missing
                // key or any other value gives false.
                value = getBoolean(key)
            } catch (ignored: Exception) {
            }
            return value
        }

        fun Cursor.getIntColumn(colum_name: String): Int {
            var value = 0
            try {
                val raw = getString(getColumnIndex(colum_name))
                // Has the same fallbacks as getLongColumn: a missing column, NULL, decimals and
                // values outside the Int range all give 0.
                value = java.lang.Integer.parseInt(AppUtils.normalizeDigits(raw).trim())
            } catch (ignored: Exception) {
            }
            return value
        }

        fun JSONObject.getJsonDouble(key: String): Double {
            var value = 0.0
            try {
                // A missing key ends in the catch. A JSON null reaches parseDouble as "null" and
                // gives 0.0.
                value = AppUtils.parseDouble(getString(key))
            } catch (ignored: Exception) {
            }
            return value
        }

        fun JSONObject.getJsonArray(key: String): JSONArray {
            return AppUtils.getJsonArray(this, key)
        }

        fun String.parseLongOrZero(): Long {
            // Nothing is trimmed and no separators are removed, so " 12" or "1,200" fails
            // parseLong and gives 0, unlike parseLongNormalized.
            val normalized = AppUtils.normalizeDigits(this)
            return if (!normalized.isEmpty()) {
                try {
                    java.lang.Long.parseLong(normalized)
                } catch (ignored: Exception) {
                    0L
                }

            } else {
                0L
            }
        }

        fun JSONObject.getJsonLong(key: String): Long {
            var value: Long = 0
            try {
                value = AppUtils.parseLongSafe(getString(key))
            } catch (ignored: Exception) {
            }
            return value
        }

        fun JSONObject.getJsonString(key: String): String {
            var value = ""
            try {
                // getString turns non-string values into text, so 5 becomes "5". Only a missing
                // key reaches the catch.
                value = getString(key)
            } catch (ignored: Exception) {
                value = ""
            }
            return value
        }
            // Static forms: callers write Extensions.x(receiver, …) as well as receiver.x(…).

        @JvmName("getStringColumnOf")
        fun getStringColumn(cursor: Cursor, colum_name: String): String = cursor.getStringColumn(colum_name)

        /**
         * Each static form calls its extension. JvmName is needed because the extension
         * Cursor.getLongColumn(String) and getLongColumn(Cursor, String) would have the same JVM
         * signature.
         */
        @JvmName("getLongColumnOf")
        fun getLongColumn(cursor: Cursor, colum_name: String): Long = cursor.getLongColumn(colum_name)

        @JvmName("getIntColumnOf")
        fun getIntColumn(cursor: Cursor, colum_name: String): Int = cursor.getIntColumn(colum_name)

        @JvmName("getDoubleColumnOf")
        fun getDoubleColumn(cursor: Cursor, colum_name: String): Double = cursor.getDoubleColumn(colum_name)

        /**
         * These plain names need no JvmName, since no extension shares their signatures.
         */
        fun getString(cursor: Cursor, colum_name: String): String = cursor.getStringColumn(colum_name)
        fun getLong(cursor: Cursor, colum_name: String): Long = cursor.getLongColumn(colum_name)
        fun getDouble(cursor: Cursor, colum_name: String): Double = cursor.getDoubleColumn(colum_name)

        @JvmName("getJsonIntOf")
        fun getJsonInt(json: JSONObject, key: String): Int = json.getJsonInt(key)

        @JvmName("getJsonLongOf")
        fun getJsonLong(json: JSONObject, key: String): Long = json.getJsonLong(key)

        @JvmName("getJsonDoubleOf")
        fun getJsonDouble(json: JSONObject, key: String): Double = json.getJsonDouble(key)

        @JvmName("getJsonStringOf")
        fun getJsonString(json: JSONObject, key: String): String = json.getJsonString(key)

        @JvmName("getJsonBooleanOf")
        fun getJsonBoolean(json: JSONObject, key: String): Boolean = json.getJsonBoolean(key)

        @JvmName("getJsonArrayOf")
        fun getJsonArray(json: JSONObject, key: String): JSONArray = json.getJsonArray(key)

        fun jsonLong(json: JSONObject, key: String): Long = json.getJsonLong(key)
        fun jsonString(json: JSONObject, key: String): String = json.getJsonString(key)

        @JvmName("cleanTextOf")
        fun cleanText(text: String): String = text.cleanText()

        @JvmName("removeSpacesOf")
        fun removeSpaces(text: String): String = text.removeSpaces()

        @JvmName("stripSeparatorsOf")
        fun stripSeparators(text: String): String = text.stripSeparators()

        @JvmName("toLatinDigitsOf")
        fun toLatinDigits(text: String): String = text.toLatinDigits()

        @JvmName("normalizeDigitsOf")
        fun normalizeDigits(text: String): String = text.normalizeDigits()

        @JvmName("trimSpacesOf")
        fun trimSpaces(text: String): String = text.trimSpaces()

        @JvmName("parseLongNormalizedOf")
        fun parseLongNormalized(text: String): Long = text.parseLongNormalized()

        @JvmName("parseLongOrZeroOf")
        fun parseLongOrZero(value: String): Long = value.parseLongOrZero()

        fun parseLong(text: String): Long = text.parseLongOrZero()

        /**
         * Plain HTML helpers: red, bold, green, gray or small tags around the text, nested as
         * written. formatShopName treats null as empty.
         */
        fun highlight(text: String): String = AppUtils.wrapRed(text)
        fun emphasize(text: String): String = AppUtils.wrapBold(text)
        fun colorize(text: String): String = AppUtils.wrapRed(text)
        fun hintSuffix(text: String): String = AppUtils.wrapSmall(AppUtils.wrapGray(text))
        fun useEnglishNumber(text: String): String = AppUtils.wrapRed(AppUtils.wrapBold(text))
        fun formatText(text: String): String = AppUtils.wrapGray(text)
        fun formatShopName(text: String?): String = AppUtils.wrapBold(text ?: "")
        fun highlightPositive(text: String): String = AppUtils.wrapGreen(text)
        fun wrapActive(text: String): String = AppUtils.wrapGreen(text)
        fun removeSeparators(text: String): String = AppUtils.wrapGreen(text)
        fun highlightNegative(text: String): String = AppUtils.wrapRed(text)
        fun wrapInactive(text: String): String = AppUtils.wrapRed(text)

        /**
         * These three names perform the same ContextCompat colour lookup.
         */
        fun getColor(context: Context, id: Int): Int = ContextCompat.getColor(context, id)
        fun resolveColor(context: Context, id: Int): Int = ContextCompat.getColor(context, id)
        fun getColorRes(context: Context, id: Int): Int = ContextCompat.getColor(context, id)
        fun Context.getColorCompat(id: Int): Int = ContextCompat.getColor(this, id)
    }
}

/** Lays a view's text out left to right (card and account numbers on a right-to-left screen). */
fun android.view.View.ltr() {
    // Both directions are set: the layout direction orders children and padding, and the text
    // direction orders the characters, so digits and dashes read left to right.
    layoutDirection = android.view.View.LAYOUT_DIRECTION_LTR
    textDirection = android.view.View.TEXT_DIRECTION_LTR
}
