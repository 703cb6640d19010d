/*
 * Groups fixed keys: the SharedPreferences file name and entry keys, plus the request codes for
 * photo picking, GPS enabling and image requests.
 */
package com.galtevik.males.app

object Constant {

    object SharedPrefKey {
        const val SHARED_PREF_NAME = "galtevik_pref"
        const val FIRST_TIME = "first_time"
        const val LOGIN_STATUS = "login_status"
        const val USER = "user"
        const val LOCATION = "location"
        const val TOKEN = "token"
        const val IN_ORDER = "in_order"
        const val ORDER = "order"
        const val PAY_TYPE = "pay_type"
        const val GUEST_STATUS = "guest_status"
        const val VIBRATION = "vibration"
        const val RING_TONE = "ring_tone"
    }

    object RequestPermission {
        /**
         * Distinct ints, so result and permission callbacks can tell these requests apart.
         */
        const val PHOTO_CHOOSE = 1
        const val GPSEnabling = 2
        const val REQUEST_IMAGES = 3
    }
}
