/*
 * Lets the user invite a mobile number as a driver, in the same way as the client invitation
 * screen but with its own layout, title and TYPE. On a button click, a non-empty number is sent
 * with the stored token and language through inviteDriver. inviteDriver shows a progress dialog,
 * makes an asynchronous Retrofit call and reports the result in a toast. The screen is finished
 * only on a server-confirmed success.
 */
package com.galtevik.males.UI.Activities.InvitationActivities

import android.content.BroadcastReceiver
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.galtevik.males.R
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.models.BaseResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.utils.CommonUtil
import com.galtevik.males.utils.ValidationUtils
import kotlinx.android.synthetic.main.activity_invite_driver.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InviteDriverActivity : ParentActivity() {

    private var msgReceiver: BroadcastReceiver? = null
    var active = false

    override fun isFullScreen(): Boolean {
        return false
    }

    override fun hideInputType(): Boolean {
        return false
    }

    override fun isRecycle(): Boolean {
        return false
    }

    override fun isEnableToolbar(): Boolean {
        return true
    }

    override fun isEnableBack(): Boolean {
        return true
    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_invite_driver
    }

    override fun initializeComponents() {

        val title = getString(R.string.invite_driver)
        setToolbarTitle(title)

        btn_invite_driver_send.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // isNotEmpty accepts whitespace-only input; a blank field is passed to
                // emptyValidation instead of starting a request.
                if (edt_invite_driver_mobile_number.text.isNotEmpty()){
                    // A null token or language fails at !! here, so nothing is sent.
                    inviteDriver(mSharedPrefManager.token!!,mLanguagePrefManager.appLanguage!!,TYPE,edt_invite_driver_mobile_number.text.toString())
                }else{
                    ValidationUtils.emptyValidation(edt_invite_driver_mobile_number,getString(R.string.please_fill_mobile_number))
                }
            }
        })
    }

    private fun inviteDriver( token :String ,lang :String ,type :String ,mobile :String) {
        // This dialog is hidden at the start of both onResponse and onFailure, so neither path
        // leaves it showing.
        showProgressDialog(getString(R.string.please_wait))
        val apiInterface = RetroWeb.getClient().create(ServiceApi::class.java)
        // Same endpoint as the client invitation; TYPE "driver" selects the invitation kind.
        apiInterface.driverInvitation( token , lang , type , mobile ).enqueue(object :Callback<BaseResponse>{
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    CommonUtil.makeToast(mContext, response.body()!!.message)
                    // A 2xx reply shows its message either way, but the screen closes only when
                    // the body's isSuccessful flag is true, so the user can retry after a
                    // rejection.
                    if (response.body()!!.isSuccessful) {
                        finish()
                    }
                } else {
                    // Non-2xx replies stay on screen, with the text that errorMessage derives from
                    // the error body.
                    CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                }
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                hideProgressDialog()
                CommonUtil.handleException(mContext, t)
            }
        })
    }

    /**
     * This is an instance method and starts a fresh InviteDriverActivity from the activity passed
     * in.
     */
    fun startActivity(appCompatActivity: AppCompatActivity) {
        val aIntent = Intent(appCompatActivity, InviteDriverActivity::class.java)
        appCompatActivity.startActivity(aIntent)
    }

    //region companion object
    companion object {
        const val TYPE = "driver"
    }

}
