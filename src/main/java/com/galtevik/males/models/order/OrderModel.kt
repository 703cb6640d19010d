package com.galtevik.males.models.order

import java.io.Serializable

/**
 * Serializable ride order record covering the client, the driver, the car, pricing, timing,
 * payment type, status, and start and arrival places. Every field is a mutable property with a
 * zero or empty default.
 */
class OrderModel : Serializable {
    var id: Int = 0
    var client_id: Int = 0
    var driver_id: Int = 0
    /**
     * Deferred-order marker kept as an Int flag, not a Boolean.
     */
    var is_later: Int = 0
    var actual_time: Long = 0L
    var expected_time: Long = 0L
    var wait_time: Long = 0L
    /**
     * Money amounts are independent Doubles; nothing here computes one from another.
     */
    var price: Double = 0.0
    var main_price: Double = 0.0
    var moving_fees: Double = 0.0
    var discount_amount: Double = 0.0
    var wait_amount: Double = 0.0
    var plane_amount: Double = 0.0
    var plane_par: Double = 0.0
    var wait_minute_price: Double = 0.0
    var app_amount: Double = 0.0
    var driver_amount: Double = 0.0
    var expected_price = 0.0
    var total_cost = 0.0
    var client_name: String = ""
    var client_image: String = ""
    var client_mobile: String = ""
    var distance: Double = 0.0
    var driver_name: String = ""
    var driver_image: String = ""
    var driver_mobile: String = ""
    var car_type: String = ""
    var car_color: String = ""
    var plate: String = ""
    var status: String = ""
    var pay_type: String = ""

    /**
     * Coordinates are stored as strings and must be parsed before numeric use.
     */
    var start_location_lat: String = ""
    var start_location_lng: String = ""
    var start_location_address: String = ""
    var arrive_location_lat: String = ""
    var arrive_location_lng: String = ""
    var arrive_location_address: String = ""

    var date: String = ""
    var price_wallet = 0.0
    var cache = 0.0
}
