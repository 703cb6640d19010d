/*
 * Serializable, mutable user profile whose fields default to 0, 0.0 or an empty string until
 * assigned.
 */
package com.galtevik.males.models.user

import java.io.Serializable

class UserModel : Serializable {
    /**
     * complete_register is an Int, not a Boolean, while flags such as active and online are
     * Strings.
     */
    var complete_register = 0
    var id = 0
    var wallet = 0.0

    var image = ""
    var full_name = ""
    var mobile = ""
    var email = ""
    var gender = ""
    var identitity_number = ""
    var type = ""
    var active = ""
    var is_notify = ""
    var online = ""
    var plate = ""
    var date_of_birth = ""
    var reefer_code = ""
    var car_type = ""
    var car_color = ""
    var available = ""

    var jwt = ""
}
