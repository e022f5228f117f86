package tools.notifection.version_check

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.notifection.AlarmNotifier

/**
 * Once a day compares the installed version with the one the last check saw; after an update it
 * tells the user once that the new version's changes can be read in the app (drawer, version row).
 * ActivitySplash calls schedule on an instance and on the class; both do the same.
 */
class VersionAlarm {
    fun schedule(context: Context) {
        Companion.schedule(context)
    }

    /** Declared in the manifest; woken by the alarm. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val preferences = SupermarketApp.getPreferences()
            val current = SupermarketApp.appVersionCode
            val checked = preferences.getInt(KEY_CHECKED_VERSION, 0)
            if (checked == current) return
            preferences.edit().putInt(KEY_CHECKED_VERSION, current).apply()
            // The first check after installing only records the version: there is nothing new yet.
            if (checked == 0) return
            AlarmNotifier.notify(
                context, NOTIFICATION_ID,
                context.getString(R.string.version_changes),
                context.getString(R.string.version) + " : " + SupermarketApp.appVersionName
            )
        }
    }

    companion object {
        private const val NOTIFICATION_ID = 102
        private const val KEY_CHECKED_VERSION = "version_alarm_checked_version"

        fun schedule(context: Context) {
            AlarmNotifier.schedule(context, Receiver::class.java, NOTIFICATION_ID, AlarmManager.INTERVAL_DAY)
        }
    }
}
