/*
 * Extends BaseResponse with a TripModel list that starts empty, not null.
 */
package com.galtevik.males.models.trip

import com.galtevik.males.models.BaseResponse

class TripsResponse : BaseResponse() {
    var data = ArrayList<TripModel>()
}
