package com.galtevik.males.fcm

object Config {
    // global topic to receive app wide push notifications
    val TOPIC_GLOBAL: String = "global"

    /**
     * These are plain string keys, so senders and receivers must use the same constant to match.
     */
    val REGISTRATION_COMPLETE: String = "registrationComplete"
    val PUSH_NOTIFICATION: String = "pushNotification"

    // id to handle the notification in the notification tray
    val NOTIFICATION_ID: Int = 100
    /**
     * A separate id keeps big-image notifications from replacing the standard one.
     */
    val NOTIFICATION_ID_BIG_IMAGE: Int = 101

    val SHARED_PREF:String = "ah_firebase"

}
