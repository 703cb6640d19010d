/*
 * Shows the trip's total cost and pay type, takes the amount actually paid, and sends it to the
 * server to finish the order. onCreate sizes the window and calls initializeComponents. That
 * method wires the OK button, which checks the entry and calls finishTrip. finishTrip shows a
 * progress dialog and enqueues the request. Its callback closes the progress dialog on every path,
 * and only on a successful response body does it clear the stored order, open the rating screen
 * and dismiss this dialog.
 */
package com.galtevik.males.UI.Views

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.galtevik.males.R
import com.galtevik.males.UI.Activities.ClientRateActivity
import com.galtevik.males.UI.Activities.MainActivity
import com.galtevik.males.models.order.OrderModel
import com.galtevik.males.models.order.OrderResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.preferences.LanguagePrefManager
import com.galtevik.males.preferences.SharedPrefManager
import com.galtevik.males.utils.CommonUtil
import com.galtevik.males.utils.DialogUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * orderId is sent to the server and then passed to ClientRateActivity. mainActivity is used only
 * as the argument to that startActivity call.
 */
class CustomTripCostDialog(private var mainActivity: MainActivity, context: Context, private var orderId: Int, private var mPayType: String, private var mTotalCost: Double, private var mSharedPrefManager: SharedPrefManager, private var mLanguagePrefManager: LanguagePrefManager) : Dialog(context) {
    val mContext: Context = context
    private var mProgressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_trip_cost_dialog)
        // Full width and content height. The transparent background below replaces the default
        // window background, so only the inflated layout is drawn.
        window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        window!!.setGravity(Gravity.CENTER)
        val colorDrawable = ColorDrawable(Color.TRANSPARENT)
        window!!.setBackgroundDrawable(colorDrawable)
        setCancelable(true)
        initializeComponents()
    }

    private fun initializeComponents() {
        val tvTripCost = findViewById<TextView>(R.id.txv_trip_cost)
        // %f always prints six decimals, so a total of 25.5 shows as 25.500000 between the cost
        // label and the currency string, followed by the pay type.
        tvTripCost.text = String.format("%s: %f %s %s",
                mContext.getString(R.string.deserved_cost), mTotalCost, mContext.getString(R.string.SAR), mPayType)
        val btnOk = findViewById<Button>(R.id.btn_trip_cost_ok)
        btnOk.setOnClickListener {
            val edt_trip_cost = findViewById<EditText>(R.id.edt_trip_cost)
            // Accepts any text Kotlin can parse as a Double: "12.5" goes on to finishTrip, while
            // "" or "12,5" only sets the field error and nothing is sent.
            if (edt_trip_cost.text.toString().toDoubleOrNull() != null) {
                // The token and app language are forced non-null, so a missing value throws here.
                // Latitude and longitude come from the location stored in SharedPrefManager.
                finishTrip(mSharedPrefManager.token!!, mLanguagePrefManager.appLanguage!!, orderId, edt_trip_cost.text.toString().toDouble(), mSharedPrefManager.location.latitude, mSharedPrefManager.location.longitude)
            } else {
                edt_trip_cost.error = mContext.getString(R.string.please_fill_payed_cost)
            }
        }
    }

    private fun finishTrip(token: String, lang: String, order_id: Int, price: Double, latitude: Double, longitude: Double) {
        showProgressDialog(mContext.getString(R.string.please_wait))
        val mService = RetroWeb.getClient().create(ServiceApi::class.java)
        mService.finishTrip(token, lang, order_id, price, latitude, longitude).enqueue(object : Callback<OrderResponse> {
            override fun onResponse(call: Call<OrderResponse>, response: Response<OrderResponse>) {
                hideProgressDialog()
                // Two checks apply. response.isSuccessful is the HTTP status, and
                // body.isSuccessful is the server's own flag. Its message is shown as a toast in
                // both cases, but order state is reset only when the flag is true.
                if (response.isSuccessful) {
                    CommonUtil.makeToast(mContext, response.body()!!.message)
                    if (response.body()!!.isSuccessful) {
                        // Clears the in-order flag and stored order before moving to the rating
                        // screen, so the app no longer treats this trip as active.
                        mSharedPrefManager.inOrder = false
                        mSharedPrefManager.orderData = OrderModel()
                        ClientRateActivity().startActivity(mainActivity, orderId)
                        dismiss()
                    }
                } else {
                    // For a non-2xx HTTP status, the message is built from the error body instead
                    // of a parsed OrderResponse.
                    CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                }
            }

            // Network or conversion failure. The dialog stays open so the user can press OK again.
            override fun onFailure(call: Call<OrderResponse>, t: Throwable) {
                hideProgressDialog()
                CommonUtil.handleException(mContext, t)
            }
        })
    }

    private fun showProgressDialog(msg: String) {
        mProgressDialog = DialogUtil.showProgressDialog(mContext, msg, false)
    }

    private fun hideProgressDialog() {
        // The null check guards against hide being called before any progress dialog was created.
        if (mProgressDialog != null) {
            mProgressDialog!!.dismiss()
        }
    }
}
