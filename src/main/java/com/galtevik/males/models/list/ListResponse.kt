package com.galtevik.males.models.list

import com.galtevik.males.models.BaseResponse

/**
 * Response carrying a list of ListModel in data, empty by default.
 */
class ListResponse : BaseResponse() {
    var data: ArrayList<ListModel> = arrayListOf()
}
