/*
 * Serializable id, name and value record, defaulting to 0 and empty strings.
 */
package com.galtevik.males.models.list

import java.io.Serializable

class ListModel : Serializable {
    var id = 0
    var name: String = ""
    var value: String = ""
}
