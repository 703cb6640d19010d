package com.galtevik.males.models.notification

import com.galtevik.males.models.BaseResponse

/**
 * Response carrying a list of NotificationModal in data, empty by default.
 */
class NotificationsResponse : BaseResponse() {
    var data: ArrayList<NotificationModal> = arrayListOf()
}
