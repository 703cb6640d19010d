/*
 * Keeps the app's session state in one private SharedPreferences file: flags for first launch,
 * login, guest, an active order, vibration and ring tone, plus the token, pay type, and the user,
 * order and location objects. Each property reads straight from the file on every get and writes
 * with apply() on every set, so nothing is cached here and two instances over the same context see
 * the same values. Objects are stored as Gson JSON strings and parsed again on each read. Logout
 * wipes the whole file, so every property returns to its getter default.
 */
package com.galtevik.males.preferences

import android.content.Context
import android.content.SharedPreferences

import com.galtevik.males.app.Constant
import com.galtevik.males.models.order.OrderModel
import com.galtevik.males.models.user.UserModel
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

class SharedPrefManager(internal var mContext: Context) {
    /**
     * Opened once in init under Constant.SharedPrefKey.SHARED_PREF_NAME and used by every
     * property; the custom getters and setters have no backing fields, so their position above
     * init does not matter.
     */
    private var mSharedPreferences: SharedPreferences
    //**  [Check First Time]  **//
    //**  [return Stored Value]  **//
    //**  [Add New Value]  **//
    var firstTime: Boolean
        get() = mSharedPreferences.getBoolean(Constant.SharedPrefKey.FIRST_TIME, false)
        set(status) = mSharedPreferences.edit().putBoolean(Constant.SharedPrefKey.FIRST_TIME, status).apply()


    //**  [Check Login Status]  **//
    //**  [return Stored Value]  **//
    var loginStatus: Boolean
        get() = mSharedPreferences.getBoolean(Constant.SharedPrefKey.LOGIN_STATUS, false)
        set(status) = mSharedPreferences.edit().putBoolean(Constant.SharedPrefKey.LOGIN_STATUS, status).apply()

    /**
     * Saved as Gson JSON under USER; each read parses a fresh UserModel, so changing the returned
     * object changes nothing stored until it is assigned back.
     */
    var userData: UserModel
        get() {
            val gson = Gson()
            return gson.fromJson(mSharedPreferences.getString(Constant.SharedPrefKey.USER, null), UserModel::class.java)
        }
        set(userModel) = mSharedPreferences.edit().putString(Constant.SharedPrefKey.USER, Gson().toJson(userModel)).apply()

    var location: LatLng
        get() {
            val gson = Gson()
            return gson.fromJson(mSharedPreferences.getString(Constant.SharedPrefKey.LOCATION, null), LatLng::class.java)
        }
        set(location) = mSharedPreferences.edit().putString(Constant.SharedPrefKey.LOCATION, Gson().toJson(location)).apply()

    //**  [Save Token ]  **//
    //**  [Get Token ]  **//
    var token: String?
        get() = mSharedPreferences.getString(Constant.SharedPrefKey.TOKEN, "")
        set(token) = mSharedPreferences.edit().putString(Constant.SharedPrefKey.TOKEN, token).apply()

    //**  [Check if in order]  **//
    //**  [return Stored Value]  **//
    var inOrder: Boolean
        get() = mSharedPreferences.getBoolean(Constant.SharedPrefKey.IN_ORDER, false)
        set(inOrder) = mSharedPreferences.edit().putBoolean(Constant.SharedPrefKey.IN_ORDER, inOrder).apply()
    //**  [Set Order Data]  **//
    //**  [Get Order Data]  **//
    var orderData: OrderModel
        get() {
            val gson = Gson()
            return gson.fromJson(mSharedPreferences.getString(Constant.SharedPrefKey.ORDER, null), OrderModel::class.java)
        }
        set(orderData) = mSharedPreferences.edit().putString(Constant.SharedPrefKey.ORDER, Gson().toJson(orderData)).apply()

    //**  [Save Pay type chosen]  **//
    //**  [get pay type chosen]  **//
    var payType: String?
        get() = mSharedPreferences.getString(Constant.SharedPrefKey.PAY_TYPE, "cash")
        set(payType) = mSharedPreferences.edit().putString(Constant.SharedPrefKey.PAY_TYPE, payType).apply()

    //**  [Set User is Guest or Not]  **//
    //**  [Get User is Guest or Not]  **//
    var guest: Boolean
        get() = mSharedPreferences.getBoolean(Constant.SharedPrefKey.GUEST_STATUS, false)
        set(guest) = mSharedPreferences.edit().putBoolean(Constant.SharedPrefKey.GUEST_STATUS, guest).apply()
    //**  [Vibration setting]  **//
    var vibration: Boolean
        get() = mSharedPreferences.getBoolean(Constant.SharedPrefKey.VIBRATION, false)
        set(vibration) = mSharedPreferences.edit().putBoolean(Constant.SharedPrefKey.VIBRATION, vibration).apply()
    //**  [Ring tone setting]  **//
    var ringTone: Boolean
        get() = mSharedPreferences.getBoolean(Constant.SharedPrefKey.RING_TONE, false)
        set(ringTone) = mSharedPreferences.edit().putBoolean(Constant.SharedPrefKey.RING_TONE, ringTone).apply()

    init {
        mSharedPreferences = mContext.getSharedPreferences(Constant.SharedPrefKey.SHARED_PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Clears every key in this preferences file, not only login data, so firstTime, vibration,
     * ringTone and payType also fall back to their defaults (false, false, false, "cash").
     */
    fun Logout() {
        mSharedPreferences.edit().clear().apply()
    }
}
