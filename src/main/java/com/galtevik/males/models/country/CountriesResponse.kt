package com.galtevik.males.models.country

import com.galtevik.males.models.BaseResponse

/**
 * Response carrying a list of CountryModel in data, empty by default.
 */
class CountriesResponse : BaseResponse() {
    var data: ArrayList<CountryModel> = arrayListOf()
}
