/*
 * Serializable car type record with id, selection flag, price range, name, image and description.
 */
package com.galtevik.males.models.car

import java.io.Serializable

class CarModel : Serializable {
    var id = 0
    var isSelected = false

    var maximum_price = 0.0
    var minimum_price = 0.0
    var name: String = ""
    var image: String = ""
    var description: String = ""
}
