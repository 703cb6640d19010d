/*
 * Base class for server replies: status fields and error lists shared by every typed response
 * below.
 */
package com.galtevik.males.models

import java.io.Serializable

open class BaseResponse : Serializable {
    private var status_code = 0
    private var status: String = ""
    var message: String = ""
    var error: String = ""
    var action: String = ""
    var errors: ArrayList<String> = arrayListOf()

    /**
     * Compares status with "ok" exactly, so any other value, including the default, reads as
     * failure.
     */
    val isSuccessful: Boolean get() {
        return status == "ok"
    }
}
