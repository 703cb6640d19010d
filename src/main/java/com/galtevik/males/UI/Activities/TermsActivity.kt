/*
 * Shows the terms and conditions. On start it sets the toolbar title and requests the terms text
 * for the current app language, then renders the returned HTML into a text view. The request runs
 * asynchronously through Retrofit, and every outcome closes the progress dialog before showing
 * either the text or a toast.
 */
package com.galtevik.males.UI.Activities

import android.content.BroadcastReceiver
import android.content.Intent
import android.support.v4.text.HtmlCompat
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

import com.galtevik.males.R
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.models.TermsResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.utils.CommonUtil


import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TermsActivity : ParentActivity() {
    var active = false
    private var msgReceiver: BroadcastReceiver? = null

    fun startActivity(appCompatActivity: AppCompatActivity) {
        appCompatActivity.startActivity(Intent(appCompatActivity, TermsActivity::class.java))
    }

    override fun initializeComponents() {
        setToolbarTitle(getString(R.string.terms_and_conditions))
        // Platform and version are fixed strings, and appLanguage is asserted non-null, so a
        // missing language throws here.
        getTerms("android", mLanguagePrefManager.appLanguage!!, "1.0.0")
    }

    private fun getTerms(os: String, lang: String, version: String) {
        showProgressDialog(getString(R.string.please_wait))
        RetroWeb.getClient().create(ServiceApi::class.java).terms(os, lang, version)
                .enqueue(object : Callback<TermsResponse> {
                    // There are two failure levels. A non-2xx response toasts the parsed error
                    // body, while a 2xx body whose isSuccessful is false toasts its own message.
                    // Only the remaining case renders data, using legacy HTML mode.
                    override fun onResponse(call: Call<TermsResponse>, response: Response<TermsResponse>) {
                        hideProgressDialog()
                        if (response.isSuccessful) {
                            if (response.body()!!.isSuccessful) {
                                val data = response.body()!!.data
                                val txvTerms = findViewById<TextView>(R.id.txv_terms_data)
                                txvTerms.text = HtmlCompat.fromHtml(data, HtmlCompat.FROM_HTML_MODE_LEGACY)
                            }
                            else
                                CommonUtil.makeToast(mContext, response.body()!!.message)
                        }
                        else
                            CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                    }

                    // Transport or conversion errors end here and are passed to handleException
                    // after the dialog closes.
                    override fun onFailure(call: Call<TermsResponse>, t: Throwable) {
                        hideProgressDialog()
                        CommonUtil.handleException(mContext, t)
                    }
                })
    }

    /**
     * A standard screen with the toolbar and back enabled, using activity_terms.
     */
    override fun isFullScreen(): Boolean {
        return false
    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_terms
    }

    override fun isEnableToolbar(): Boolean {
        return true
    }

    override fun isEnableBack(): Boolean {
        return true
    }

    override fun hideInputType(): Boolean {
        return false
    }

    override fun isRecycle(): Boolean {
        return false
    }

}
