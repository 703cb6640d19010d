package com.galtevik.males.models.country

import java.io.Serializable

/**
 * Serializable city record that also holds its country's id and name.
 */
class CityModel : Serializable {
    var id = 0
    var name: String = ""
    var country_id = 0
    var country_name = ""
}
