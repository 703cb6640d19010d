package com.galtevik.males.models.notification

import java.io.Serializable

/**
 * Serializable notification record tied to an order id, with type, value, seen flag and time
 * fields.
 */
class NotificationModal : Serializable {
    var id: Int = 0
    var type: String = ""
    var order_id: Int = 0
    var value: String = ""
    /**
     * Seen state is an Int flag rather than a Boolean.
     */
    var is_seen: Int = 0
    var created_at: String = ""
    var ago: String = ""
}
