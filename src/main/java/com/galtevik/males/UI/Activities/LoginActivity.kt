/*
 * Signs a user in with a phone number and password, sending them with the language, device token
 * and stored location to the login endpoint through Retrofit. The sign-in button calls login. Its
 * asynchronous callback stores a bearer token and passes the returned user to goNext, which routes
 * by registration stage. Only a fully registered account is saved as logged in before the main
 * screen opens.
 */
package com.galtevik.males.UI.Activities

import android.content.Intent
import android.support.v7.app.AppCompatActivity

import com.galtevik.males.R
import com.galtevik.males.UI.Activities.RegisterActivities.FirstRegisterActivity
import com.galtevik.males.UI.Activities.RegisterActivities.ForthRegisterActivity
import com.galtevik.males.UI.Activities.RegisterActivities.ThirdRegisterActivity
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.fcm.MyFirebaseInstanceIDService
import com.galtevik.males.models.user.UserModel
import com.galtevik.males.models.user.UserResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.utils.CommonUtil.Companion.handleException
import com.galtevik.males.utils.CommonUtil.Companion.errorMessage
import com.galtevik.males.utils.CommonUtil.Companion.makeToast

import kotlinx.android.synthetic.main.activity_login.*


import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : ParentActivity() {

    override fun getLayoutResource(): Int {
        return R.layout.activity_login
    }

    override fun isEnableBack(): Boolean {
        return false
    }

    override fun isEnableToolbar(): Boolean {
        return false
    }

    override fun isFullScreen(): Boolean {
        return true
    }

    override fun hideInputType(): Boolean {
        return false
    }

    override fun isRecycle(): Boolean {
        return false
    }

    override fun initializeComponents() {
        // Runs on each launch while not logged in, so the token slot holds the device token until
        // a successful login overwrites it.
        if (!mSharedPrefManager.loginStatus) { mSharedPrefManager.token = MyFirebaseInstanceIDService.deviceToken}//مره واحده نخزن التوكن في الشيرد
        btn_login_sign_in.setOnClickListener {
            val appLanguage = mLanguagePrefManager.appLanguage
            val phone  = edt_login_mobile_number.text.toString()
            val password  = edt_login_password.text.toString()
            val token = mSharedPrefManager.token
            // The os and version values are fixed, and the coordinates come from the location last
            // saved in preferences.
            login("android", appLanguage!!, "1.0.0",phone,password,token!!, mSharedPrefManager.location.latitude, mSharedPrefManager.location.longitude)
        }

        lin_login_go_register.setOnClickListener {
            FirstRegisterActivity().startActivity(this, null)
            finish()
        }
    }


    // loginService
    private fun login(os: String, lang: String, version: String, mobile: String, password: String, fcmToken: String, latitude: Double, longitude: Double) {
        // Both callback methods dismiss this dialog, so it is cleared whether the request
        // succeeds, fails or errors.
        showProgressDialog(getString(R.string.please_wait))
        val mApiService = RetroWeb.getClient().create(ServiceApi::class.java)
        val userResponseCall: Call<UserResponse> = mApiService.login(os, lang, version, mobile, password, fcmToken, latitude, longitude)
        userResponseCall.enqueue(object : Callback<UserResponse> {
            override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                hideProgressDialog()
                // A 2xx response can still carry an application-level failure, reported with the
                // body's message; non-2xx responses are reported from the error body.
                if (response.isSuccessful) {
                    if (response.body()!!.isSuccessful) {
                        // The token is stored in the form "Bearer <jwt>", so a jwt of abc is saved
                        // as "Bearer abc". This happens before goNext, whatever the registration
                        // stage.
                        mSharedPrefManager.token = String.format("%s %s", "Bearer", response.body()!!.data.jwt)
                        goNext(response.body()!!.data)
                    } else {
                        makeToast(mContext, response.body()!!.message)
                    }
                } else {
                    makeToast(mContext, errorMessage(mContext, response.errorBody()))
                }
            }

            override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                hideProgressDialog()
                handleException(mContext, t)
            }
        })
    }

    private fun goNext(userData: UserModel) {
        // If active is not "active", or complete_register is not 1, 2 or 3, nothing happens and
        // the user stays on this screen.
        if (userData.active == "active") {
            // Stages 1 and 2 resume registration at the third and fourth steps without setting
            // loginStatus.
            when (userData.complete_register) {
                1 -> {
                    ThirdRegisterActivity().startActivity(this)
                    finish()
                }
                2 -> {
                    ForthRegisterActivity().startActivity(this)
                    finish()
                }
                3 -> {
                    makeToast(mContext, getString(R.string.login_succeeded))
                    mSharedPrefManager.userData = userData
                    mSharedPrefManager.loginStatus = true
                    MainActivity().startActivity(this)
                    finish()
                }
            }
        }
    }

    /**
     * Starts a new LoginActivity from the given activity; the instance this is called on is used
     * only to reach the method.
     */
    fun startActivity(activity: AppCompatActivity) {
        val intent = Intent(activity, LoginActivity::class.java)
        activity.startActivity(intent)
    }
}
