/*
 * Extends BaseResponse with one DriverWeekModel, preset to zeroed defaults rather than null.
 */
package com.galtevik.males.models.week

import com.galtevik.males.models.BaseResponse

class DriverWeekResponse: BaseResponse() {
    var data = DriverWeekModel()
}
