package tools

import androidx.appcompat.app.AppCompatDelegate
import ir.zallemex.supermarket.SupermarketApp

/** App-wide switches read from the preferences; the theme (pref "app_theme": 1 dark, 0 light). */
object FeatureFlags {
    val instance: FeatureFlags
        get() = this

    /** Applies the saved theme at process start. */
    fun initialize() {
        AppCompatDelegate.setDefaultNightMode(
            if (isDarkMode()) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )
    }

    fun isDarkMode(): Boolean = SupermarketApp.getPreferences().getInt("app_theme", 0) == 1
}
