/*
 * Serializable trip record; unset fields default to 0 or an empty string.
 */
package com.galtevik.males.models.trip

import java.io.Serializable

class TripModel : Serializable {
    var id = 0
    var status = ""
    var start_location_address = ""
    var arrive_location_address = ""
    var date = ""
}
