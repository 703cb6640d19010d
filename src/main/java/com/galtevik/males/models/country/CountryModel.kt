/*
 * Serializable country record; cities starts empty but may be set to null.
 */
package com.galtevik.males.models.country

import java.io.Serializable

class CountryModel : Serializable {
    var id = 0
    var name: String = ""
    var cities: ArrayList<CityModel>? = arrayListOf()
}
