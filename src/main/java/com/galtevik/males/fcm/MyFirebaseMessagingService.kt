/*
 * Turns a push's data map into either an in-app broadcast or a system notification. When
 * MainActivity.active is true, the message type becomes the broadcast action and the order id goes
 * along as an extra. Otherwise a tapped notification opens MainActivity carrying the same two
 * values.
 */
package com.galtevik.males.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager

import com.galtevik.males.R
import com.galtevik.males.UI.Activities.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Hands a push (data "type", "order_id") to Main: a local broadcast while Main is in front, else a
 * notification that opens Main with notification_type / order_id.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A message without a type is dropped entirely, with no broadcast and no notification.
        val type = remoteMessage.data["type"] ?: return
        // Missing or non-numeric ids become 0: "12" gives 12 and "abc" gives 0.
        val orderId = remoteMessage.data["order_id"]?.toIntOrNull() ?: 0

        if (MainActivity.active) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(type).putExtra("order_id", orderId))
            return
        }

        val intent = Intent(this, MainActivity::class.java)
                .putExtra("notification_type", type)
                .putExtra("order_id", orderId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The order id is the request code, so different orders keep separate pending intents.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id comes again.
        val pendingIntent = PendingIntent.getActivity(this, orderId, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(remoteMessage.data["message"] ?: type)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
        // Posting with an id that is already shown replaces that notification.
        manager.notify(Config.NOTIFICATION_ID, notification)
    }

    companion object {
        const val CHANNEL_ID = "orders"
    }
}
