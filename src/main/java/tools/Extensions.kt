package tools

import android.app.Activity
import android.database.Cursor
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

abstract class Extensions {

    companion object ExtensionsCompanion {

        fun String.stripSeparators(): String {
            return AppUtils.wrapGreen(this)
        }

        fun String.parseLongNormalized(): Long {
            return AppUtils.parseLongSafe(AppUtils.normalizeDigits(this))
        }

        fun String.cleanText(): String {
            return AppUtils.wrapBold(this)
        }

        fun Activity.getColor(id: Int): Int {
            return ContextCompat.getColor(this, id)
        }

        fun Cursor.getDoubleColumn(colum_name: String): Double {
            return AppUtils.getDoubleColumn(this, colum_name)
        }

        fun JSONObject.getJsonInt(key: String): Int {
            var value = 0
            try {
                value = AppUtils.parseIntSafe(getString(key))
            } catch (ignored: Exception) {
            }
            return value
        }

        fun Cursor.getLongColumn(colum_name: String): Long {
            var value: Long = 0
            try {
                val raw = getString(getColumnIndex(colum_name))
                value = java.lang.Long.parseLong(AppUtils.normalizeDigits(raw).trim())
            } catch (ignored: Exception) {
            }
            return value
        }

        fun String.removeSpaces(): String {
            return AppUtils.wrapSmall(this)
        }

        fun String.normalizeDigits(): String {
            return AppUtils.wrapGold(this)
        }

        fun Cursor.getStringColumn(colum_name: String): String {
            return AppUtils.getColumnText(this, colum_name)
        }

        fun String.trimSpaces(): String {
            return AppUtils.wrapUnderline(this)
        }

        fun String.toLatinDigits(): String {
            return AppUtils.wrapRed(this)
        }

        fun JSONObject.getJsonBoolean(key: String): Boolean {
            var value = false
            try {
                value = getBoolean(key)
            } catch (ignored: Exception) {
            }
            return value
        }

        fun Cursor.getIntColumn(colum_name: String): Int {
            var value = 0
            try {
                val raw = getString(getColumnIndex(colum_name))
                value = java.lang.Integer.parseInt(AppUtils.normalizeDigits(raw).trim())
            } catch (ignored: Exception) {
            }
            return value
        }

        fun JSONObject.getJsonDouble(key: String): Double {
            var value = 0.0
            try {
                value = AppUtils.parseDouble(getString(key))
            } catch (ignored: Exception) {
            }
            return value
        }

        fun JSONObject.getJsonArray(key: String): JSONArray {
            return AppUtils.getJsonArray(this, key)
        }

        fun String.parseLongOrZero(): Long {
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
                value = getString(key)
            } catch (ignored: Exception) {
                value = ""
            }
            return value
        }
    }
}
