/*
 * Full-screen, bottom-aligned dialog that shows an order's date and start address and offers two
 * actions on the hosting MainActivity. "On the way" closes the dialog, writes the address into the
 * activity's hint text, shows the activity's submit bar and stores the order in
 * mainActivity.orderModel. "Contact client" calls the order's client mobile number. Where
 * PermissionUtils says a permission check applies, it first checks CALL_PHONE and asks for it if
 * it is missing.
 */
package com.galtevik.males.UI.Views

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.galtevik.males.R
import com.galtevik.males.UI.Activities.MainActivity
import com.galtevik.males.app.Constant
import com.galtevik.males.models.order.OrderModel
import com.galtevik.males.utils.CommonUtil
import com.galtevik.males.utils.DialogUtil
import com.galtevik.males.utils.PermissionUtils
import kotlinx.android.synthetic.main.custom_client_location_dialog.*

class CustomClientLocationDialog : Dialog {

    // The activity is kept alongside mContext because the actions change the activity's own views
    // and field. Both the permission request and the call intent are also sent through the
    // activity.
    private var mainActivity: MainActivity
    private var orderData: OrderModel
    private var mProgressDialog: ProgressDialog? = null
    private val mContext: Context

    companion object {
        const val MAKE_CALL = 121
    }

    constructor(
        mainActivity: MainActivity,
        context: Context,
        orderData: OrderModel
    ) : super(context) {
        this.mainActivity = mainActivity
        this.mContext = context
        this.orderData = orderData
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_client_location_dialog)
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window!!.setGravity(Gravity.BOTTOM)
        val dialogColor : ColorDrawable = ColorDrawable (Color.TRANSPARENT)
        window!!.setBackgroundDrawable(dialogColor)
        setCancelable(true)
        initializeComponents()
        handleAction()
    }

    private fun handleAction() {
        btn_client_location_on_the_way.setOnClickListener {
            dismiss()
            // The hint view is looked up twice by id on the activity; it belongs to the activity,
            // so updating it still works after dismiss().
            mainActivity.findViewById<TextView>(R.id.txv_main_traffic_hint).setVisibility(View.VISIBLE)
            mainActivity.findViewById<TextView>(R.id.txv_main_traffic_hint).setText(orderData.start_location_address)
            // Setting the order on the activity leaves it reachable there after this dialog is
            // gone.
            mainActivity.orderModel = orderData
            mainActivity.findViewById<LinearLayout>(R.id.lin_main_submit).setVisibility(View.VISIBLE)
            txv_client_location_client_location_value.setText(orderData.start_location_address)

        }
        btn_client_location_contact_client.setOnClickListener {
            makeCallWithPermission(orderData.client_mobile)
        }
    }

    private fun makeCallWithPermission(clientNumber: String) {
        // When canMakeSmores(LOLLIPOP_MR1) is true and CALL_PHONE is not yet held, the permission
        // is only requested, and no call is placed on this tap. requestPermissions exists only
        // from API 23 (M), hence the inner version check.
        if (PermissionUtils.canMakeSmores(Build.VERSION_CODES.LOLLIPOP_MR1)) {
            if (!PermissionUtils.hasPermissions(mContext, PermissionUtils.CALL_PHONE)) {
                CommonUtil.PrintLogE("Permission not granted")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mainActivity.requestPermissions(PermissionUtils.CALL_PHONE, Constant.RequestPermission.PHOTO_CHOOSE)
                }
            } else {
                makeCall(clientNumber)
                CommonUtil.PrintLogE("Permission is granted before")
            }
        } else {
            // In this branch the call is placed without any permission check.
            CommonUtil.PrintLogE("SDK minimum than 23")
            makeCall(clientNumber)
        }
    }

    private fun makeCall(clientNumber: String) {
        // ACTION_CALL dials at once instead of opening the dialer, which is why CALL_PHONE
        // matters. For example, a mobile of "123" becomes the URI "tel:123".
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$clientNumber"))
        mainActivity.startActivity(intent)
    }

    private fun initializeComponents() {
        // The traffic-hint text view of the dialog shows the order's date, not traffic data.
        txv_client_location_traffic_hint.setText(orderData.date)
        txv_client_location_client_location_value.setText(orderData.start_location_address)
    }

    private fun showProgressDialog(message: String) {
        mProgressDialog = DialogUtil.showProgressDialog(mContext, message, false)
    }

    private fun hideProgressDialog() {
        mProgressDialog?.dismiss()

    }

}
