package tools

import tools.Extensions.Companion.parseLongOrZero

/** Number parsing that gives 0 for text that is not a number. */
object NumberUtils {
    @JvmStatic
    fun parseLongOrZero(text: String): Long = text.parseLongOrZero()
}
