/*
 * Sends the typed card code with the stored token and language to the driverShipping endpoint and
 * toasts the server's message. A click runs validation first, so an empty field never reaches the
 * network. A progress dialog covers the call. The activity finishes only when the server's body
 * reports success, and it stays open on refusals and on failures.
 */
package com.galtevik.males.UI.Activities

import android.content.Intent
import android.support.v7.app.AppCompatActivity

import com.galtevik.males.R
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.models.BaseResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.utils.CommonUtil
import com.galtevik.males.utils.ValidationUtils

import kotlinx.android.synthetic.main.activity_galtevik_card.*


import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Tops up the wallet with a Galtevik card code; the screen closes when the server accepts it.
 */
class GaltevikCardActivity : ParentActivity() {

    /**
     * An instance method, so it needs an existing GaltevikCardActivity object. It starts a fresh
     * one from the given activity with no extras.
     */
    fun startActivity(appCompatActivity: AppCompatActivity) {
        appCompatActivity.startActivity(Intent(appCompatActivity, GaltevikCardActivity::class.java))
    }

    override fun initializeComponents() {
        setToolbarTitle(getString(R.string.galtevik_card))

        btn_galtevik_card_send.setOnClickListener {
            if (ValidationUtils.emptyValidation(edt_galtevik_card_code, getString(R.string.please_fill_card_code))) {
                // Both !! throw if the token or language was never stored. The code is trimmed, so
                // " GAL-50-B2 " goes out as "GAL-50-B2".
                driverShipping(mSharedPrefManager.token!!, mLanguagePrefManager.appLanguage!!, edt_galtevik_card_code.text.toString().trim())
            }
        }
    }

    private fun driverShipping(token: String, lang: String, code: String) {
        showProgressDialog(getString(R.string.please_wait))
        RetroWeb.getClient().create(ServiceApi::class.java).driverShipping(token, lang, code).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    CommonUtil.makeToast(mContext, response.body()!!.message)
                    // The message is toasted for both outcomes; only the body's own flag decides
                    // whether the screen closes.
                    if (response.body()!!.isSuccessful) finish()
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

    override fun getLayoutResource() = R.layout.activity_galtevik_card
    override fun isEnableToolbar() = true
    override fun isEnableBack() = true
}
