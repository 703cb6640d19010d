/*
 * Shows one trip's details on a map and in a list of text fields. When the Google map is ready,
 * the activity fetches the order named by the "order_id" intent extra through the Retrofit
 * ServiceApi. A successful reply places markers and a route line on the map and fills every value
 * field with formatted text. Starting the fetch from the map callback guarantees mMap is assigned
 * before the reply is drawn. The complaint button passes the same order id to a dialog.
 */
package com.galtevik.males.UI.Activities.TripActivities

import android.content.BroadcastReceiver
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import com.galtevik.males.R
import com.galtevik.males.UI.Views.CustomDriverComplaintDialog
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.models.order.OrderModel
import com.galtevik.males.models.order.OrderResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.utils.CommonUtil
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import kotlinx.android.synthetic.main.activity_trip_details.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The overrides below answer ParentActivity's setup hooks: a back arrow and toolbar, no full
 * screen, and the given layout.
 */
class TripDetailsActivity : ParentActivity(), OnMapReadyCallback {

    private lateinit var mMap: GoogleMap
    override fun isEnableBack(): Boolean = true
    override fun isFullScreen(): Boolean = false
    override fun isEnableToolbar(): Boolean = true
    override fun hideInputType(): Boolean = false
    override fun isRecycle(): Boolean = false
    override fun getLayoutResource(): Int =
        R.layout.activity_trip_details

    var active = false

    /**
     * A missing "order_id" extra falls back to 0, both here and in onMapReady.
     */
    override fun initializeComponents() {
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.trip_details_map) as SupportMapFragment
        // The order is loaded from onMapReady rather than here, because setOrderOnUI needs the map
        // to exist.
        mapFragment.getMapAsync(this)

        btn_trip_details_button.setOnClickListener {
            CustomDriverComplaintDialog(
                mContext,
                mSharedPrefManager,
                mLanguagePrefManager,
                intent.getIntExtra("order_id", 0)
            ).show()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // A stored token and app language are required; `!!` throws a NullPointerException if
        // either is null.
        val token = mSharedPrefManager.token!!
        val lang = mLanguagePrefManager.appLanguage!!
        getOrder(token, lang, intent.getIntExtra("order_id", 0))
    }

    private fun getOrder(token: String, lang: String, order_id: Int) {
        // The progress dialog is hidden in every callback path, whether the call succeeds, is
        // rejected or fails.
        showProgressDialog(getString(R.string.please_wait))
        RetroWeb.getClient().create(ServiceApi::class.java).getOrder(token, lang, order_id)
            .enqueue(object : Callback<OrderResponse> {
                override fun onResponse(call: Call<OrderResponse>, response: Response<OrderResponse>) {
                    hideProgressDialog()
                    // There are two levels of success: the HTTP status here, then the body's own
                    // isSuccessful flag, whose message is toasted when it is false.
                    if (response.isSuccessful) {
                        if (response.body()!!.isSuccessful) {
                            setOrderOnUI(response.body()!!.data)
                        } else
                            CommonUtil.makeToast(mContext, response.body()!!.message)
                    } else {
                        // Non-2xx replies carry no parsed body, so the toast text comes from the
                        // error body.
                        CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                    }
                }

                // This is reached on network or conversion errors, where no response exists.
                override fun onFailure(call: Call<OrderResponse>, t: Throwable) {
                    hideProgressDialog()
                    CommonUtil.handleException(mContext, t)
                }
            })
    }

    private fun setOrderOnUI(order: OrderModel) {
        val userLocation = mSharedPrefManager.location

        val startLocation: LatLng = if (order.start_location_lat.isNotEmpty() && order.start_location_lng.isNotEmpty())
            LatLng(order.start_location_lat.toDouble(), order.start_location_lng.toDouble())
        else LatLng(0.0, 0.0)

        val arriveLocation: LatLng = if (order.arrive_location_lat.isNotEmpty() && order.arrive_location_lng.isNotEmpty())
            LatLng(order.arrive_location_lat.toDouble(), order.arrive_location_lng.toDouble())
        else LatLng(0.0, 0.0)

        // The camera centres on the stored user location at zoom 10, not on the trip points.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 10f))
        mMap.addMarker(MarkerOptions().position(userLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.location)))
        // Each trip marker is added only when its point was present. For example, an empty
        // arrive_location_lat leaves only the user and start markers, and no line.
        if (startLocation != LatLng(0.0, 0.0))
            mMap.addMarker(MarkerOptions().position(startLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_man)))
        if (arriveLocation != LatLng(0.0, 0.0))
            mMap.addMarker(MarkerOptions().position(arriveLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.location)))
        // The line joins the two points only when neither is missing.
        if (startLocation != LatLng(0.0, 0.0) && arriveLocation != LatLng(0.0, 0.0))
            mMap.addPolyline(
                PolylineOptions().add(startLocation, arriveLocation).width(5f).color(getColor(R.color.colorPrimary))
            )

        txv_trip_details_start.text = order.start_location_address
        txv_trip_details_arrive.text = order.arrive_location_address

        txv_trip_details_date_value.text = order.date

        txv_trip_details_client_name_value.text = order.client_name


        txv_trip_details_pay_type_value.text = order.pay_type
        txv_trip_details_car_type_value.text = order.car_type

        // Three decimals plus the km label, e.g. 12.5 becomes "12.500" followed by the label.
        // String.format uses the default locale, so the decimal separator can vary.
        txv_trip_details_distance_value.text = String.format("%.3f %s", order.distance, getString(R.string.KM))

        // Whole seconds (expected_time is a Long), with the sec label.
        txv_trip_details_duration_value.text = String.format("%d %s", order.expected_time, getString(R.string.sec))

        // Waiting time in whole seconds, like the duration above; its price is shown below.
        txv_trip_details_waiting_duration_value.text = String.format("%d %s", order.wait_time, getString(R.string.sec))

        // Money values use two decimals plus the SAR label, e.g. 7.5 becomes "7.50" followed by
        // it.
        txv_trip_details_total_cash_value.text = String.format("%.2f %s", order.price, getString(R.string.SAR))

        txv_trip_details_cash_money_value.text = String.format("%.2f %s", order.cache, getString(R.string.SAR))

        txv_trip_details_balance_money_value.text = String.format("%.2f %s", order.price_wallet, getString(R.string.SAR))

        txv_trip_details_galtevik_income_value.text = String.format(
            "%.2f %s",
            order.app_amount,
            getString(R.string.SAR)
        )

        txv_trip_details_driver_income_value.text = String.format(
            "%.2f %s",
            order.driver_amount,
            getString(R.string.SAR)
        )

        txv_trip_details_expected_price_value.text = String.format(
            "%.2f %s",
            order.expected_price,
            getString(R.string.SAR)
        )

        txv_trip_details_moving_price_value.text = String.format(
            "%.2f %s",
            order.moving_fees,
            getString(R.string.SAR)
        )

        txv_trip_details_waiting_price_value.text = String.format(
            "%.2f %s",
            order.wait_amount,
            getString(R.string.SAR)
        )

        // These two fields show fixed resource text, not values from the order.
        txv_trip_details_traffic_cost_value.text = getString(R.string.traffic_cost)

        txv_trip_details_passing_cost_value.text = getString(R.string.passing_cost)

        // This shows order.price, the same value as the total cash field above.
        txv_trip_details_price_value.text = String.format(
            "%.2f %s",
            order.price,
            getString(R.string.SAR)
        )

    }

    /**
     * Puts order_id into the extra that initializeComponents and onMapReady read, then launches
     * this activity from the caller.
     */
    fun startActivity(appCompatActivity: AppCompatActivity, order_id: Int) {
        val intent = Intent(appCompatActivity, TripDetailsActivity::class.java)
        intent.putExtra("order_id", order_id)
        appCompatActivity.startActivity(intent)
    }

    private var msgReceiver: BroadcastReceiver? = null
}
