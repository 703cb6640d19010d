/*
 * Serializable, read-only set of first-step registration inputs; each constructor argument is
 * stored once in a matching m-prefixed val.
 */
package com.galtevik.males.models.user

import java.io.Serializable

/**
 * The parameters are plain arguments, not properties, so only the m-prefixed vals can be read
 * later.
 */
class FirstRegister(image: String, fullName: String, mobile: String, email: String, dateOfBirth: String, islamicDateOfBirth: String, identification: String, cityId: Int, password: String) : Serializable{
    val mImage = image
    val mFullName = fullName
    val mMobile = mobile
    val mEmail = email
    val mDateOfBirth = dateOfBirth
    val mIslamicDateOfBirth = islamicDateOfBirth
    val mIdentification = identification
    val mCityId = cityId
    val mPassword = password
}
