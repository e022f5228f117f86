package tools.notifection.push

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.activity.ActivityMessageBox
import tools.activity.login.SessionManager
import tools.notifection.AlarmNotifier

/**
 * Checks the server's message box twice a day for the logged-in user (ActivityMessageBox's
 * checkMessages) and tells the user when unread messages wait there. ActivitySplash calls schedule
 * on an instance and on the class; both do the same.
 */
class PushAlarm {
    fun schedule(context: Context) {
        Companion.schedule(context)
    }

    /** Declared in the manifest; woken by the alarm. */
    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (!SessionManager.isLoggedIn() || SessionManager.isQuest()) return
            // The count stored by the previous check; this check refreshes it for the next alarm
            // and for the message center.
            val unread = SupermarketApp.getPreferences().getInt(SessionManager.getUserName() + "have_new_message", 0)
            ActivityMessageBox.checkNewMessages()
            if (unread > 0) {
                AlarmNotifier.notify(
                    context, NOTIFICATION_ID,
                    context.getString(R.string.messages), context.getString(R.string.new_message_count, unread)
                )
            }
        }
    }

    companion object {
        private const val NOTIFICATION_ID = 101

        fun schedule(context: Context) {
            AlarmNotifier.schedule(context, Receiver::class.java, NOTIFICATION_ID, AlarmManager.INTERVAL_HALF_DAY)
        }
    }
}
