/*
 * Shows the user's wallet. On start it fetches the balance with the stored token and app language,
 * then fills the balance, hint and cash-limit icon views. The Retrofit call is asynchronous and
 * closes the progress dialog on every outcome. updateUI runs only when both the HTTP status and
 * the body's isSuccessful flag report success.
 */
package com.galtevik.males.UI.Activities

import android.content.BroadcastReceiver
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

import com.galtevik.males.R
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.models.wallet.WalletModel
import com.galtevik.males.models.wallet.WalletResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.utils.CommonUtil


import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WalletActivity : ParentActivity() {
    var active = false
    private var msgReceiver: BroadcastReceiver? = null

    fun startActivity(appCompatActivity: AppCompatActivity) {
        appCompatActivity.startActivity(Intent(appCompatActivity, WalletActivity::class.java))
    }

    override fun initializeComponents() {
        setToolbarTitle(getString(R.string.my_wallet))
        // Both token and appLanguage are asserted non-null, so this screen throws if opened
        // without a stored token.
        getWallet(mSharedPrefManager.token!!, mLanguagePrefManager.appLanguage!!, "1.0.0")
    }

    private fun getWallet(token: String, lang: String, version: String) {
        showProgressDialog(getString(R.string.please_wait))
        RetroWeb.getClient().create(ServiceApi::class.java).getWallet(token, lang, version)
                .enqueue(object : Callback<WalletResponse> {
                    override fun onResponse(call: Call<WalletResponse>, response: Response<WalletResponse>) {
                        hideProgressDialog()
                        if (response.isSuccessful) {
                            // A false isSuccessful flag in a 2xx body leaves the views unchanged
                            // with no message. An HTTP error instead toasts the parsed error body.
                            if (response.body()!!.isSuccessful)
                                updateUI(response.body()!!.data)
                        }
                        else
                            CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                    }

                    override fun onFailure(call: Call<WalletResponse>, t: Throwable) {
                        hideProgressDialog()
                        CommonUtil.handleException(mContext, t)
                    }
                })
    }

    private fun updateUI(data: WalletModel) {
        // Formats the balance with three decimals followed by the currency string; for example,
        // wallet 12.5 gives "12.500 " followed by R.string.SAR.
        findViewById<TextView>(R.id.txv_wallet_balance_value).text = String.format("%.3f %s", data.wallet, getString(R.string.SAR))
        findViewById<TextView>(R.id.txv_wallet_hint).text = data.hint
        // The icon goes in the left slot for English and in the right slot for any other language.
        // A can_receive of 1 selects ic_wallet_cash_limit, and any other value selects
        // wallet_cash_limit.
        if (mLanguagePrefManager.appLanguage == "en") {
            if (data.can_receive == 1) {
                findViewById<TextView>(R.id.txv_wallet_cash_limit).setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_wallet_cash_limit), null, null, null);
            }
            else {
                findViewById<TextView>(R.id.txv_wallet_cash_limit).setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.wallet_cash_limit), null, null, null);
            }
        } else {
            if (data.can_receive == 1) {
                findViewById<TextView>(R.id.txv_wallet_cash_limit).setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(mContext, R.drawable.ic_wallet_cash_limit), null);
            }
            else {
                findViewById<TextView>(R.id.txv_wallet_cash_limit).setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(mContext, R.drawable.wallet_cash_limit), null);
            }
        }
    }

    /**
     * A standard screen with the toolbar and back enabled, using activity_wallet.
     */
    override fun isFullScreen(): Boolean {
        return false
    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_wallet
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
