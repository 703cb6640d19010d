/*
 * Extends BaseResponse with one UserModel, preset to an empty profile rather than null.
 */
package com.galtevik.males.models.user

import com.galtevik.males.models.BaseResponse

class UserResponse : BaseResponse() {
    var data = UserModel()
}
