/*
 * Serializable weekly driver summary, with start and end kept as text.
 */
package com.galtevik.males.models.week

import java.io.Serializable

class DriverWeekModel : Serializable {
    var start = ""
    var end = ""
    /**
     * Whole seconds, so 7200 means two hours.
     */
    var work_hours_in_seconds = 0
    var rate = 0.0
    var accept_rate = 0.0
    var price_for_week = 0.0
    var driver_amount = 0.0
    var driver_cache = 0.0
    var total_cache = 0.0
}
