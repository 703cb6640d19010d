/*
 * Shows a dialog where the driver types a complaint reason for one order and sends it to the
 * server. The send button checks that the text is not empty, then driverComplaintOrder shows a
 * progress dialog and enqueues the request. The Retrofit callback hides the progress dialog, shows
 * the server's message, and closes the complaint dialog only when the response body reports
 * success. The mProgressDialog field is shared between the show and hide helpers.
 */
package com.galtevik.males.UI.Views

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import com.galtevik.males.R
import com.galtevik.males.models.BaseResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.preferences.LanguagePrefManager
import com.galtevik.males.preferences.SharedPrefManager
import com.galtevik.males.utils.CommonUtil
import com.galtevik.males.utils.DialogUtil
import com.galtevik.males.utils.ValidationUtils
import kotlinx.android.synthetic.main.custom_driver_complaint_dialog.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CustomDriverComplaintDialog(context: Context, private var mSharedPref: SharedPrefManager, private var mLangPref: LanguagePrefManager, private var orderId: Int) : Dialog(context) {

    val mContext = context
    private var mProgressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_driver_complaint_dialog)
        // Full width with content-wrapped height. The default window background is replaced with a
        // transparent one.
        window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        window!!.setGravity(Gravity.CENTER)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(true)

        initializeComponents()
    }

    private fun initializeComponents() {

        btn_driver_complaint_send.setOnClickListener {
            // Only an empty field is rejected, so whitespace-only text still reaches the server.
            // Empty input never starts a request; emptyValidation marks the field with the prompt
            // string instead.
            if (edt_driver_complaint_reason.text.isNotEmpty()) {
                // The token and language are forced non-null, so a missing value throws here
                // before any request is sent.
                driverComplaintOrder(mSharedPref.token!!, mLangPref.appLanguage!!, orderId, edt_driver_complaint_reason.text.toString())
            }
            else
                ValidationUtils.emptyValidation(edt_driver_complaint_reason, mContext.getString(R.string.enter_complaint_reason))
        }
    }

    private fun driverComplaintOrder(token: String, language: String, orderId: Int, reason: String) {
        showProgressDialog(mContext.getString(R.string.please_wait))
        // The call runs asynchronously. The progress dialog stays up until one of the two
        // callbacks hides it.
        RetroWeb.getClient().create(ServiceApi::class.java)
                .driverComplaintOrder(token, language, orderId, reason)
                .enqueue(object : Callback<BaseResponse> {
                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        hideProgressDialog()
                        // An HTTP success still carries the server's own isSuccessful flag. The
                        // message is toasted either way, but the dialog stays open for another try
                        // unless the flag is true.
                        if (response.isSuccessful) {
                            CommonUtil.makeToast(mContext, response.body()!!.message)

                            if (response.body()!!.isSuccessful) {
                                dismiss()
                            }
                        } else {
                            // For a non-2xx status, the toast text is built from the error body.
                            CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                        }
                    }

                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        hideProgressDialog()
                        // Network or parsing failures land here, with no response to read.
                        CommonUtil.handleException(mContext, t)
                    }
                })
    }

    private fun showProgressDialog(message: String) {
        // Only the latest progress dialog is kept. A second call overwrites the reference to the
        // earlier one.
        mProgressDialog = DialogUtil.showProgressDialog(mContext, message, false)
    }

    private fun hideProgressDialog() {
        // The field is null if hide runs before any show.
        if (mProgressDialog != null) {
            mProgressDialog!!.dismiss()
        }
    }
}
