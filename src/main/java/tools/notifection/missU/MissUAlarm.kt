package tools.notifection.missU

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.notifection.AlarmNotifier

/**
 * Once a day looks at when the app was last opened (pref lastAppOpen, written by ActivitySplash)
 * and reminds the user after MISS_DAYS days away. ActivitySplash calls schedule on an instance.
 */
class MissUAlarm {
    fun schedule(context: Context) {
        Companion.schedule(context)
    }

    /** Declared in the manifest; woken by the alarm. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val lastAppOpen = SupermarketApp.getPreferences().getLong("lastAppOpen", 0L)
            // Never opened yet: nothing to remind of.
            if (lastAppOpen == 0L) return
            if (System.currentTimeMillis() - lastAppOpen < MISS_DAYS * AlarmManager.INTERVAL_DAY) return
            AlarmNotifier.notify(
                context, NOTIFICATION_ID,
                context.getString(R.string.app_name), context.getString(R.string.miss_u_message)
            )
        }
    }

    companion object {
        private const val NOTIFICATION_ID = 103
        private const val MISS_DAYS = 7L

        fun schedule(context: Context) {
            AlarmNotifier.schedule(context, Receiver::class.java, NOTIFICATION_ID, AlarmManager.INTERVAL_DAY)
        }
    }
}
