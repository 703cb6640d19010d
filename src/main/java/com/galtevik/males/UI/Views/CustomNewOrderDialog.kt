/*
 * Presents an incoming order to the driver in a full-screen dialog and sends the driver's accept
 * or refuse choice to the server. On creation it fetches the order by mOrderId; a successful fetch
 * replaces mOrderModel and fills the views through updateUI. Either button calls acceptRefuseOrder
 * with a type string and the location stored in shared preferences. On a successful accept, the
 * model is marked as accepted and saved to preferences, and a CustomClientLocationDialog opens
 * before this dialog closes. Accept uses whatever mOrderModel holds when its reply arrives, which
 * is the default OrderModel() until the fetch has succeeded.
 */
package com.galtevik.males.UI.Views

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.LinearLayout
import com.galtevik.males.R
import com.galtevik.males.UI.Activities.MainActivity
import com.galtevik.males.models.BaseResponse
import com.galtevik.males.models.order.OrderModel
import com.galtevik.males.models.order.OrderResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.preferences.LanguagePrefManager
import com.galtevik.males.preferences.SharedPrefManager
import com.galtevik.males.utils.CommonUtil
import com.galtevik.males.utils.DialogUtil
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.custom_new_order_dialog.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CustomNewOrderDialog(private var mainActivity: MainActivity, context: Context, private var mSharedPrefManager : SharedPrefManager, private var mOrderId : Int, private var mLanguagePrefManager : LanguagePrefManager) : Dialog(context) {

    private val mContext = context
    private var mProgressDialog: ProgressDialog? = null
    /**
     * Starts as an empty model and is replaced only by a successful getOrderData response.
     */
    var mOrderModel = OrderModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_new_order_dialog)
        // Fills the whole window and is anchored at the bottom, on a transparent background.
        window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        window!!.setGravity(Gravity.BOTTOM)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(true)

        initializeComponents()
    }

    private fun initializeComponents() {

        CommonUtil.makeToast(mContext, mOrderId.toString())

        // The token and language are read once for the first fetch. The button listeners read them
        // again at click time.
        val token = mSharedPrefManager.token!!
        val lang = mLanguagePrefManager.appLanguage!!
        getOrderData(token, lang, mOrderId)

        btn_new_order_accept.setOnClickListener {
            // The latitude and longitude come from the last location saved in preferences, not
            // from a fresh fix. The "accept" literal must match the check in the callback.
            acceptRefuseOrder(mSharedPrefManager.token!!, mLanguagePrefManager.appLanguage!!, mOrderId, "accept", mSharedPrefManager.location.latitude, mSharedPrefManager.location.longitude)
        }

        btn_new_order_refuse.setOnClickListener {
            // A successful refuse only closes the dialog. Nothing is saved.
            acceptRefuseOrder(mSharedPrefManager.token!!, mLanguagePrefManager.appLanguage!!, mOrderId, "refuse", mSharedPrefManager.location.latitude, mSharedPrefManager.location.longitude)
        }
    }

    private fun getOrderData(token: String, language: String, order_id: Int) {
        showProgressDialog(mContext.getString(R.string.please_wait))
        RetroWeb.getClient().create(ServiceApi::class.java)
                .getOrder(token, language, order_id)
                .enqueue(object : Callback<OrderResponse> {
                    override fun onResponse(call: Call<OrderResponse>, response: Response<OrderResponse>) {
                        hideProgressDialog()
                        if (response.isSuccessful) {
                            // A 2xx response whose body flag is false shows the server message and
                            // leaves the views empty.
                            if (response.body()!!.isSuccessful) {
                                mOrderModel = response.body()!!.data
                                updateUI(mOrderModel)
                            } else {
                                CommonUtil.makeToast(mContext, response.body()!!.message)
                            }
                        } else {
                            CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                        }
                    }

                    override fun onFailure(call: Call<OrderResponse>, t: Throwable) {
                        hideProgressDialog()
                        CommonUtil.handleException(mContext, t)
                    }
                })
    }

    private fun updateUI(orderData : OrderModel) {
        // Picasso loads the client image asynchronously, so the text fields may appear before the
        // picture does.
        Picasso.with(mContext).load(orderData.client_image).into(img_new_order_client_image)
        txv_new_order_client_name.text = orderData.client_name
        txv_new_order_client_address.text = orderData.start_location_address
        txv_new_order_start.text = orderData.start_location_address
        txv_new_order_arrive.text = orderData.arrive_location_address
        txv_new_order_pay_type.text = orderData.pay_type
    }

    private fun acceptRefuseOrder(token: String, language: String, order_id: Int, type : String, latitude: Double, longitude: Double) {
        showProgressDialog(mContext.getString(R.string.please_wait))
        RetroWeb.getClient().create(ServiceApi::class.java)
                .acceptRefuseOrder(token, language, order_id, type, latitude, longitude)
                .enqueue(object : Callback<BaseResponse> {
                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        hideProgressDialog()
                        if (response.isSuccessful) {
                            CommonUtil.makeToast(mContext, response.body()!!.message)

                            if (response.body()!!.isSuccessful) {

                                // This string comparison is what separates the accept path from
                                // refuse.
                                if (type == "accept") {
                                    // The status is set locally rather than taken from the server
                                    // reply, then saved with the order below.
                                    mOrderModel.status = "driver_accept_order"
                                    CustomClientLocationDialog(mainActivity, mContext, mOrderModel).show()
                                    // After inOrder is true, orderData holds the order the driver
                                    // took.
                                    mSharedPrefManager.inOrder = true
                                    mSharedPrefManager.orderData = mOrderModel
                                }

                                // Reached on any server-confirmed result. A body-level failure
                                // instead keeps the dialog open with the message shown, so the
                                // driver can try again.
                                dismiss()
                            }
                        } else {
                            CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                        }
                    }

                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        hideProgressDialog()
                        CommonUtil.handleException(mContext, t)
                        // The failure is logged under the ORDER_ERROR tag after the user-facing
                        // handling.
                        Log.e("ORDER_ERROR", t.message)
                    }
                })
    }

    private fun showProgressDialog(message: String) {
        // Each call overwrites the stored reference, so only the newest progress dialog can be
        // hidden.
        mProgressDialog = DialogUtil.showProgressDialog(mContext, message, false)
    }

    private fun hideProgressDialog() {
        // The field is null until the first show, which makes an early hide do nothing.
        if (mProgressDialog != null) {
            mProgressDialog!!.dismiss()
        }
    }
}
