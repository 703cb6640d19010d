/*
 * Shows the rating screen for one finished order and sends the user's 1 to 5 rating to the server.
 * The order id comes in as the "order_id" intent extra, which the startActivity helper at the
 * bottom puts there; getOrder and the send button both read it. initializeComponents runs
 * getOrder, which fills in the trip cost and the client's name and photo, and then wires the five
 * rating icons. The icons and the send button share mOrderRate: each tap stores a number there,
 * and send reads it. When the rating is accepted, orderRate clears the stored order state and
 * hands control back to MainActivity.
 */
package com.galtevik.males.UI.Activities

import android.content.BroadcastReceiver
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.galtevik.males.R
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.models.BaseResponse
import com.galtevik.males.models.order.OrderModel
import com.galtevik.males.models.order.OrderResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.utils.CommonUtil
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_client_rate.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Most overrides below only return a fixed value to a ParentActivity hook; the real flow is
 * initializeComponents, getOrder and orderRate.
 */
class ClientRateActivity : ParentActivity() {
    override fun isEnableToolbar(): Boolean {
        return false
    }

    override fun isFullScreen(): Boolean {
        return true
    }

    /**
     * The views used below (img_client_rate_*, txv_client_rate_*, btn_client_rate_send) are bound
     * from this layout through the kotlinx synthetic import.
     */
    override fun getLayoutResource(): Int {
        return R.layout.activity_client_rate
    }

    override fun initializeComponents() {
        // The fetch is asynchronous, so the listeners below are active right away. A rating can be
        // sent before the order details have arrived.
        getOrder()

        // Every icon follows the same pattern: store its number in mOrderRate, then repaint all
        // five icons from that number.
        img_client_rate_1.setOnClickListener {
            mOrderRate = 1
            updateRateView(mOrderRate)
        }
        img_client_rate_2.setOnClickListener {
            mOrderRate = 2
            updateRateView(mOrderRate)
        }
        img_client_rate_3.setOnClickListener {
            mOrderRate = 3
            updateRateView(mOrderRate)
        }
        img_client_rate_4.setOnClickListener {
            mOrderRate = 4
            updateRateView(mOrderRate)
        }
        img_client_rate_5.setOnClickListener {
            mOrderRate = 5
            updateRateView(mOrderRate)
        }
        btn_client_rate_send.setOnClickListener {
            // The double bang on token and language throws if either preference is unset. A
            // missing extra makes the order id 0. Latitude and longitude are sent as their
            // toString text.
            orderRate(mSharedPrefManager.token!!, mLanguagePrefManager.appLanguage!!, intent.getIntExtra("order_id", 0), mOrderRate,
                    mSharedPrefManager.location.latitude.toString(), mSharedPrefManager.location.longitude.toString())
        }
    }

    private fun getOrder() {
        // Both callbacks hide this dialog before doing anything else, so it closes on success, on
        // a server error and on a network failure.
        showProgressDialog(getString(R.string.please_wait))
        val service = RetroWeb.getClient().create(ServiceApi::class.java)
        // Retrofit on Android delivers these callbacks on the main thread, which is why they can
        // touch the views directly.
        service.getOrder(mSharedPrefManager.token!!, mLanguagePrefManager.appLanguage!!, intent.getIntExtra("order_id", 0))
                .enqueue(object : Callback<OrderResponse> {
                    override fun onResponse(call: Call<OrderResponse>, response: Response<OrderResponse>) {
                        hideProgressDialog()
                        // There are two checks: response.isSuccessful is the HTTP status, and
                        // body().isSuccessful is the server's own flag. A 2xx reply with a null
                        // body would throw at the double bang.
                        if (response.isSuccessful) {
                            if (response.body()!!.isSuccessful) {
                                // The price is shown with two decimals followed by the currency
                                // string. For example, a price of 12.5 becomes "12.50 " plus that
                                // string. String.format uses the device's default locale, so the
                                // decimal separator can vary.
                                txv_client_rate_trip_cost.text = String.format("%.2f %s", response.body()!!.data.price, getString(R.string.SAR))
                                Picasso.with(mContext).load(response.body()!!.data.client_image).into(img_client_rate_client_image)
                                txv_client_rate_client_name.text = response.body()!!.data.client_name
                            } else {
                                CommonUtil.makeToast(mContext, response.body()!!.message)
                            }
                        } else {
                            // For a non-2xx status, CommonUtil turns the error body into the
                            // message shown in the toast.
                            CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                        }
                    }

                    override fun onFailure(call: Call<OrderResponse>, t: Throwable) {
                        hideProgressDialog()
                        // Network or parsing failures end here. The screen stays open with empty
                        // order details.
                        CommonUtil.handleException(mContext, t)
                    }
                })
    }

    /**
     * Starts at 5, so tapping send without choosing an icon submits a rating of 5. updateRateView
     * is not called at startup, so the first highlighted state comes from the layout.
     */
    private var mOrderRate = 5

    // Highlights the chosen rating icon and label, dims the others
    private fun updateRateView(rate: Int) {
        // Each branch sets all five icon and label pairs, so exactly one ends up highlighted. A
        // value outside 1 to 5 matches no branch and leaves the views as they are.
        when (rate) {
            1 -> {
                img_client_rate_1.setImageResource(R.drawable.rate_very_bad_on)
                txv_client_rate_1.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary))

                img_client_rate_2.setImageResource(R.drawable.rate_bad_off)
                txv_client_rate_2.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))

                img_client_rate_3.setImageResource(R.drawable.rate_good_off)
                txv_client_rate_3.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))

                img_client_rate_4.setImageResource(R.drawable.rate_very_good_off)
                txv_client_rate_4.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))

                img_client_rate_5.setImageResource(R.drawable.rate_unbelievable_off)
                txv_client_rate_5.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))
            }
            2 -> {
                img_client_rate_1.setImageResource(R.drawable.rate_very_bad_off)
                txv_client_rate_1.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))

                img_client_rate_2.setImageResource(R.drawable.rate_bad_on)
                txv_client_rate_2.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary))

                img_client_rate_3.setImageResource(R.drawable.rate_good_off)
                txv_client_rate_3.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))

                img_client_rate_4.setImageResource(R.drawable.rate_very_good_off)
                txv_client_rate_4.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))

                img_client_rate_5.setImageResource(R.drawable.rate_unbelievable_off)
                txv_client_rate_5.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))
            }
            3 -> {
                img_client_rate_1.setImageResource(R.drawable.rate_very_bad_off)
                txv_client_rate_1.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))

                img_client_rate_2.setImageResource(R.drawable.rate_bad_off)
                txv_client_rate_2.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))

                img_client_rate_3.setImageResource(R.drawable.rate_good_on)
                txv_client_rate_3.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary))

                img_client_rate_4.setImageResource(R.drawable.rate_very_good_off)
                txv_client_rate_4.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))

                img_client_rate_5.setImageResource(R.drawable.rate_unbelievable_off)
                txv_client_rate_5.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))
            }
            4 -> {
                img_client_rate_1.setImageResource(R.drawable.rate_very_bad_off)
                txv_client_rate_1.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))

                img_client_rate_2.setImageResource(R.drawable.rate_bad_off)
                txv_client_rate_2.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))

                img_client_rate_3.setImageResource(R.drawable.rate_good_off)
                txv_client_rate_3.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))

                img_client_rate_4.setImageResource(R.drawable.rate_very_good_on)
                txv_client_rate_4.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary))

                img_client_rate_5.setImageResource(R.drawable.rate_unbelievable_off)
                txv_client_rate_5.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))
            }
            5 -> {
                img_client_rate_1.setImageResource(R.drawable.rate_very_bad_off)
                txv_client_rate_1.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))

                img_client_rate_2.setImageResource(R.drawable.rate_bad_off)
                txv_client_rate_2.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))

                img_client_rate_3.setImageResource(R.drawable.rate_good_off)
                txv_client_rate_3.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))

                img_client_rate_4.setImageResource(R.drawable.rate_very_good_off)
                txv_client_rate_4.setTextColor(ContextCompat.getColor(mContext, R.color.gray_taxi))

                img_client_rate_5.setImageResource(R.drawable.rate_unbelievable_on)
                txv_client_rate_5.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
            }
        }
    }

    /**
     * The arguments are passed to ServiceApi.orderRate in this order. The caller supplies them
     * from preferences and the intent, not from fields of this class.
     */
    private fun orderRate(token: String, lang: String, order_id: Int, rate: Int, lat: String, lng: String) {
        showProgressDialog(getString(R.string.please_wait))
        // This logs the outgoing values at error level under the tag "RATE".
        Log.e("RATE", "$order_id - $rate - $lat - $lng")
        val service = RetroWeb.getClient().create(ServiceApi::class.java)
        service.orderRate(token, lang, order_id, rate, lat, lng).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    if (response.body()!!.isSuccessful) {
                        CommonUtil.makeToast(mContext, response.body()!!.message)
                        // The stored order is replaced with an empty OrderModel and inOrder is
                        // cleared before leaving. Code that reads these preferences then sees no
                        // active order.
                        mSharedPrefManager.orderData = OrderModel()
                        mSharedPrefManager.inOrder = false
                        // updateUI starts MainActivity and finishes this screen. The finish call
                        // after it runs on an activity that is already finishing.
                        updateUI()
                        finish()
                    } else {
                        // If the server refuses the rating, its message is shown and the screen
                        // stays open, so the user can pick again and resend.
                        CommonUtil.makeToast(mContext, response.body()!!.message)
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

    private fun updateUI() {
        // A fresh Main, in its starting state, replaces the one that ran this order.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    override fun hideInputType(): Boolean {
        return false
    }

    override fun isEnableBack(): Boolean {
        return true
    }

    var active = false

    private var msgReceiver: BroadcastReceiver? = null
    override fun isRecycle(): Boolean {
        return false
    }

    /**
     * This is an instance method, so calling it needs a ClientRateActivity object. It puts
     * order_id into the extra that getOrder and the send button read back with getIntExtra.
     */
    fun startActivity(appCompatActivity: AppCompatActivity, order_id: Int) {
        val intent = Intent(appCompatActivity, ClientRateActivity::class.java)
        intent.putExtra("order_id", order_id)
        appCompatActivity.startActivity(intent)
    }
}
