/*
 * Lets the user invite a mobile number as a client. The boolean overrides and layout resource
 * configure the ParentActivity screen, and initializeComponents wires the send button. A click
 * checks the number field, then passes the stored token, app language, TYPE and number to
 * inviteClient. inviteClient sends the request asynchronously behind a progress dialog and closes
 * the screen only when the server reports success.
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
import kotlinx.android.synthetic.main.activity_invite_client.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InviteClientActivity : ParentActivity() {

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
        return R.layout.activity_invite_client
    }

    override fun initializeComponents() {

        val title = getString(R.string.invite_client)
        setToolbarTitle(title)

        btn_invite_client_send.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // Only emptiness is checked, so a value such as " " is still sent; an empty field
                // goes to emptyValidation with the fill-number message, and no request is made.
                if (edt_invite_client_mobile_number.text.isNotEmpty()){
                    // The !! calls throw if no token or language is stored, before any dialog or
                    // request starts.
                    inviteClient(mSharedPrefManager.token!!,mLanguagePrefManager.appLanguage!!,TYPE,edt_invite_client_mobile_number.text.toString())
                }else{
                    ValidationUtils.emptyValidation(edt_invite_client_mobile_number,getString(R.string.please_fill_mobile_number))
                }
            }
        })
    }

    private fun inviteClient( token :String ,lang :String ,type :String ,mobile :String) {
        // The dialog opens before the call, and both callbacks hide it first, so it closes on
        // every outcome.
        showProgressDialog(getString(R.string.please_wait))
        val apiInterface = RetroWeb.getClient().create(ServiceApi::class.java)
        // Both invitation screens use driverInvitation; only the type argument, here "client",
        // tells them apart.
        apiInterface.driverInvitation( token , lang , type , mobile ).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    CommonUtil.makeToast(mContext, response.body()!!.message)
                    // An HTTP success can still carry a failed result: the message is shown either
                    // way, but the screen finishes only when the body's isSuccessful flag is true.
                    if (response.body()!!.isSuccessful) {
                        finish()
                    }
                } else {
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
     * This is an instance method, so a caller needs an InviteClientActivity object to launch a new
     * one from the given activity.
     */
    fun startActivity(appCompatActivity: AppCompatActivity) {
        val aIntent = Intent(appCompatActivity, InviteClientActivity::class.java)
        appCompatActivity.startActivity(aIntent)
    }

    //region companion object
    companion object {
        const val TYPE = "client"
    }

}
