package tools.notifection

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import ir.zallemex.supermarket.ActivitySplash
import ir.zallemex.supermarket.R

/**
 * What PushAlarm, VersionAlarm and MissUAlarm share: a repeating inexact alarm that wakes their
 * receiver, and the notification the receivers post (a tap opens the app at its launcher).
 */
internal object AlarmNotifier {
    private const val CHANNEL_ID = "channelId"

    /**
     * Repeats every interval ms, first after one interval. The same receiver and request code give
     * the same PendingIntent, so calling this again on every app start replaces the alarm instead of
     * adding one.
     */
    fun schedule(context: Context, receiver: Class<out BroadcastReceiver>, requestCode: Int, interval: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return
        val intent = Intent(context, receiver)
        val pendingIntent = PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + interval,
            interval,
            pendingIntent
        )
    }

    fun notify(context: Context, id: Int, title: String, text: String) {
        val intent = Intent(context, ActivitySplash::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(
            context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.icon_larg)
            .setContentIntent(pendingIntent)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Same channel as MessagingService, so the app has one channel for all its notices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "اطلاعیه\u200cها", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        notificationManager.notify(id, builder.build())
    }
}
