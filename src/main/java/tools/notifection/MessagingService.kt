/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. onMessageReceived logs the payload
 * and, when it has a notification part, passes its title and body to showNotification.
 * showNotification builds a notification on the channel "channelId", registers that channel on
 * Oreo and later, and posts it. onNewToken and getToken share the app preferences: onNewToken
 * writes the token under fire_base_token, and getToken reads it back.
 */
package tools.notifection

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

class MessagingService : FirebaseMessagingService() {
    private val tag = "y5e43y54yt54b"
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(tag, "onMessageReceived")
        remoteMessage.data.isNotEmpty()
        Log.d(tag, "data = " + remoteMessage.data)

        remoteMessage.data[""]
        val notification = remoteMessage.notification

        if (notification != null) {
            Log.d(tag, "notification title = " + notification.title)
            Log.d(tag, "notification body = " + notification.body)
            Log.d(tag, "notification link = " + notification.link)

            if (notification.body != null)
                // Only messages with a body are shown, so data-only messages raise no
                // notification. A null title is shown as an empty one.
                showNotification(notification.title ?: "", "${notification.body}", "")
        }
    }


    private fun showNotification(title: String, messageBody: String, type: String) {
        // Stays null if building the intent throws, since the exception is swallowed; the
        // notification is then posted with no tap action.
        var pendingIntent: PendingIntent? = null
        try {
            val intent: Intent = Intent(this, Class.forName(type).javaClass)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT)
        } catch (e: Exception) {
        }
        // The builder's sound is only used below Oreo; from Oreo on, the channel's own settings
        // decide the sound.
        val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, "channelId")
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setSmallIcon(R.drawable.icon_larg)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
        if (pendingIntent != null)
            notificationBuilder.setContentIntent(pendingIntent)


        val notificationManager: NotificationManager = getSystemService(
            NOTIFICATION_SERVICE
        ) as NotificationManager


        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists adds no second channel, so this can run
            // on every message.
            val channel: NotificationChannel = NotificationChannel(
                "channelId",
                "اطلاعیه\u200cها",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        // The fixed ID 0 means each new message replaces the notification still on screen instead
        // of stacking beside it.
        notificationManager
            .notify(0 /* ID of notification */, notificationBuilder.build())
    }

    override fun onNewToken(token: String) {
        // The send flag is raised on every refresh, even when the new token equals the stored one.
        SupermarketApp.getPreferences().edit().putBoolean("must_token_send_server", true).apply()
        if (getToken() != token) {
            SupermarketApp.getPreferences().edit().putString("fire_base_token", token).apply()
        }
    }

    companion object {
        fun getToken():String{
            // Concatenating with "" turns getString's nullable result into a non-null String, so
            // onNewToken can compare it directly with the new token.
            return SupermarketApp.getPreferences().getString("fire_base_token", "") + ""
        }
    }
}
