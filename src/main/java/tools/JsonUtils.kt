package tools

import org.json.JSONObject

/** Field reads from server JSON that give 0 or "" for a missing field. */
object JsonUtils {
    @JvmStatic
    fun getLong(json: JSONObject?, key: String): Long = AppUtils.getLongFromJson(json, key)

    @JvmStatic
    fun getString(json: JSONObject?, key: String): String = AppUtils.getStringFromJson(json, key)
}
