package com.galtevik.males.models.order

import com.galtevik.males.models.BaseResponse

/**
 * Response carrying one OrderModel in data, defaulting to an empty order.
 */
class OrderResponse : BaseResponse() {
    var data: OrderModel = OrderModel()
}
