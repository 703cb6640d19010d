package com.galtevik.males.models.car

import com.galtevik.males.models.BaseResponse

/**
 * Response carrying a list of CarModel in data, empty by default.
 */
class CarsResponse : BaseResponse() {
    var data: ArrayList<CarModel> = arrayListOf()
}
