/*
 * Runs the driver's main screen: a navigation drawer, a map centred on the stored location, and
 * the buttons that move an order from "on the way" to a started and then a finished trip. Profile,
 * login and order state are read from mSharedPrefManager, and server replies are written back to
 * it. Each server call is an enqueued Retrofit request that shows a progress dialog and hides it
 * in both callbacks. Order notifications arrive either as intent extras read once during setup or
 * as local broadcasts, which are only received between onResume and onPause. msgReceiver is a
 * lateinit assigned at the end of initializeComponents, so registering it in onResume needs that
 * setup to have run first.
 */
package com.galtevik.males.UI.Activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.support.design.widget.NavigationView
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.galtevik.males.R
import com.galtevik.males.UI.Activities.InvitationActivities.InviteClientActivity
import com.galtevik.males.UI.Activities.InvitationActivities.InviteDriverActivity
import com.galtevik.males.UI.Activities.TripActivities.MyTripsActivity
import com.galtevik.males.UI.Activities.TripActivities.WeekTripsActivity
import com.galtevik.males.UI.Views.CustomClientLocationDialog
import com.galtevik.males.UI.Views.CustomNewOrderDialog
import com.galtevik.males.UI.Views.CustomTripCostDialog
import com.galtevik.males.UI.Views.ListDialog
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.models.list.ListResponse
import com.galtevik.males.models.order.OrderModel
import com.galtevik.males.models.order.OrderResponse
import com.galtevik.males.models.user.UserResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.network.Urls
import com.galtevik.males.utils.CommonUtil
import com.galtevik.males.utils.PermissionUtils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.squareup.picasso.Picasso

import java.io.IOException
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_main.*


import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity is its own map callback and drawer listener, which is why `this` is passed to
 * getMapAsync and setNavigationItemSelectedListener.
 */
class MainActivity : ParentActivity(), OnMapReadyCallback, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned only in onMapReady; markOnMapClick reaches it only through the click listener set
     * there, so it is never read before assignment.
     */
    private lateinit var mMap: GoogleMap
    /**
     * Built in initializeComponents, registered in onResume and unregistered in onPause with the
     * same instance.
     */
    private lateinit var msgReceiver: BroadcastReceiver
    // The trip countdown's handler, so that destroying this screen stops its ticks
    private val countdown = Handler()
    /**
     * Source of the order id sent by the start and finish buttons and of the phone number dialled
     * by the contact button.
     */
    var orderModel = OrderModel()

    /**
     * Opens a new MainActivity from the given activity; nothing of this instance's state is passed
     * along.
     */
    fun startActivity(appCompatActivity: AppCompatActivity) {
        val intent = Intent(appCompatActivity, MainActivity::class.java)
        appCompatActivity.startActivity(intent)
    }

    /**
     * The "order_id" and "is_coming" extras are read back in initializeComponents to fetch that
     * order and show its client-location dialog.
     */
    fun startActivityForComingOrder(appCompatActivity: AppCompatActivity, isComing: Boolean, trip_id: Int) {
        val intent = Intent(appCompatActivity, MainActivity::class.java)
        intent.putExtra("order_id", trip_id)
        intent.putExtra("is_coming", isComing)
        appCompatActivity.startActivity(intent)
    }

    override fun getLayoutResource() = R.layout.activity_main
    override fun hideInputType() = false

    /**
     * Order of setup: optional order fetch, drawer and map wiring, drawer header, notification
     * extras, button listeners, resuming a stored order, and finally the broadcast receiver.
     */
    override fun initializeComponents() {
        setToolbarTitle(getString(R.string.main_page))

        // A missing "is_coming" extra counts as false, and a missing "order_id" would be sent as
        // 0.
        if (intent.getBooleanExtra("is_coming", false)) {
            showProgressDialog(getString(R.string.please_wait))
            // The `!!` on the token and language throws if either preference is null.
            RetroWeb.getClient().create(ServiceApi::class.java).getOrder(mSharedPrefManager.token!!, mLanguagePrefManager.appLanguage!!, intent.getIntExtra("order_id", 0))
                    .enqueue(object : Callback<OrderResponse> {
                        override fun onResponse(call: Call<OrderResponse>, response: Response<OrderResponse>) {
                            hideProgressDialog()
                            // A non-2xx reply only closes the progress dialog; a 2xx reply must
                            // have a body, or `!!` throws.
                            if (response.isSuccessful) {
                                CustomClientLocationDialog(this@MainActivity, mContext, response.body()!!.data).show()
                            }
                        }

                        override fun onFailure(call: Call<OrderResponse>, t: Throwable) {
                            hideProgressDialog()
                            CommonUtil.handleException(mContext, t)
                        }
                    })
        }

        // syncState after adding the listener makes the toolbar icon match the drawer's current
        // open or closed state.
        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()

        toolbar!!.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryTransparent))

        nav_view.setNavigationItemSelectedListener(this)

        // The nullable cast means a missing map fragment just skips getMapAsync, so onMapReady
        // never runs.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)

        // The drawer header is the first header view; its avatar, name, plate and code come from
        // the stored user data.
        val headerView = nav_view.getHeaderView(0)
        val imageProfile = headerView.findViewById<ImageView>(R.id.img_nav_header_image)
        val txvUserName = headerView.findViewById<TextView>(R.id.txv_nav_header_user_name)
        val txvPlate = headerView.findViewById<TextView>(R.id.txv_nav_header_plate)
        val txvReeferCode = headerView.findViewById<TextView>(R.id.txv_nav_header_reefer_code)

        // The avatar placeholder stays in place until Picasso finishes loading the stored image
        // URL.
        Picasso.with(mContext).load(mSharedPrefManager.userData.image).placeholder(R.drawable.profile_avatar).into(imageProfile)
        txvUserName.text = mSharedPrefManager.userData.full_name
        txvPlate.text = mSharedPrefManager.userData.plate
        txvReeferCode.text = mSharedPrefManager.userData.reefer_code

        // A null or blank type skips the block; only the two values below act, and any other type
        // is ignored.
        if (!intent.getStringExtra("notification_type").isNullOrBlank()) {
            when (intent.getStringExtra("notification_type")) {
                "client_new_order_pending" -> {
                    // Opens the accept/decline dialog for the notified order and hides the traffic
                    // hint behind it.
                    CustomNewOrderDialog(this, mContext, mSharedPrefManager, intent.getIntExtra("order_id", 0), mLanguagePrefManager).show()
                    txv_main_traffic_hint.visibility = View.GONE
                }

                "client_cancel_order" -> {
                    // A cancelled order clears the stored order state before the app restarts at
                    // the splash screen and this screen closes.
                    mSharedPrefManager.inOrder = false
                    mSharedPrefManager.orderData = OrderModel()
                    SplashActivity().startActivity(this)
                    finish()
                }
            }
        }

        // Only swaps buttons on screen; no request is sent until "start trip" is pressed.
        btn_main_on_the_way.setOnClickListener {
            btn_main_start_trip.visibility = View.VISIBLE
            btn_main_on_the_way.visibility = View.GONE
            btn_main_contact_client.visibility = View.GONE
        }

        btn_main_contact_client.setOnClickListener {
            // As in the client-location dialog: the user taps again once the permission is granted.
            if (PermissionUtils.hasPermissions(mContext, PermissionUtils.CALL_PHONE))
                // Dials with ACTION_CALL, so the call starts without a confirmation screen.
                startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:${orderModel.client_mobile}")))
            else if (PermissionUtils.canMakeSmores(Build.VERSION_CODES.LOLLIPOP_MR1))
                requestPermissions(PermissionUtils.CALL_PHONE, CustomClientLocationDialog.MAKE_CALL)
        }

        // String.toBoolean is true only for "true" in any letter case, so a value such as "1"
        // shows the driver as unavailable.
        setAvailability(mSharedPrefManager.userData.available.toBoolean())

        btn_main_start_trip.setOnClickListener {
            // Starting a trip sends the stored location with the order id; the START_TRIP URL also
            // selects the countdown branch in updateTrip.
            updateTrip(Urls.START_TRIP, mSharedPrefManager.token!!,
                    mLanguagePrefManager.appLanguage!!, orderModel.id, mSharedPrefManager.location.latitude, mSharedPrefManager.location.longitude)
        }

        btn_main_finish_trip.setOnClickListener {
            // Finishing goes through the TOTAL_COST endpoint, whose reply opens the trip cost
            // dialog.
            updateTrip(Urls.TOTAL_COST, mSharedPrefManager.token!!, mLanguagePrefManager.appLanguage!!, orderModel.id,
                    mSharedPrefManager.location.latitude, mSharedPrefManager.location.longitude)
        }

        btn_main_appeal.setOnClickListener {
            // The reasons list is requested with a fixed platform "android" and version "1.0.0".
            getReasons(Urls.APPEALS, mSharedPrefManager.token!!, "android", mLanguagePrefManager.appLanguage!!, "1.0.0")
        }

        img_app_bar_main.setOnClickListener {
            // The request carries only token and language, so the state shown afterwards is
            // whatever user data the server returns.
            availability(mSharedPrefManager.token!!, mLanguagePrefManager.appLanguage!!)
        }

        img_app_bar_notifications.setOnClickListener { NotificationsActivity().startActivity(this) }

        // Route endpoints depend on the stored order's status. With "driver_accept_order" it runs
        // from the current location to pickup, with "driver_start_order" from the current location
        // to the destination, and with any other status from pickup to destination.
        ib_map.setOnClickListener {
            if (mSharedPrefManager.inOrder) {

                val saddr: String
                val daddr: String

                if (mSharedPrefManager.orderData.status == "driver_accept_order") {
                    saddr = "${mSharedPrefManager.location.latitude},${mSharedPrefManager.location.longitude}"
                    daddr = "${mSharedPrefManager.orderData.start_location_lat},${mSharedPrefManager.orderData.start_location_lng}"
                } else if (mSharedPrefManager.orderData.status == "driver_start_order") {
                    saddr = "${mSharedPrefManager.location.latitude},${mSharedPrefManager.location.longitude}"
                    daddr = "${mSharedPrefManager.orderData.arrive_location_lat},${mSharedPrefManager.orderData.arrive_location_lng}"
                } else {
                    saddr = "${mSharedPrefManager.orderData.start_location_lat},${mSharedPrefManager.orderData.start_location_lng}"
                    daddr = "${mSharedPrefManager.orderData.arrive_location_lat},${mSharedPrefManager.orderData.arrive_location_lng}"
                }

                // Both endpoints are "lat,lng" strings in the saddr and daddr query parameters,
                // and ACTION_VIEW lets whichever installed app handles the URL show the route.
                val navigation = Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=$saddr&daddr=$daddr"))

                startActivity(navigation)
            } else {
                CommonUtil.makeToast(mContext, getString(R.string.no_orders))
            }
        }

        // Reopens the client-location dialog for an order still marked as in progress in
        // preferences.
        setOrderData()

        // Set here as well as in onResume, so the flag is already true during setup.
        active = true

        // Handles the same two actions as the "notification_type" extra above, but for
        // notifications arriving while the screen is in front.
        msgReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    "client_new_order_pending" -> {
                        CustomNewOrderDialog(this@MainActivity, mContext, mSharedPrefManager, intent.getIntExtra("order_id", 0), mLanguagePrefManager).show()
                        txv_main_traffic_hint.visibility = View.GONE
                    }

                    "client_cancel_order" -> {
                        mSharedPrefManager.inOrder = false
                        mSharedPrefManager.orderData = OrderModel()
                        SplashActivity().startActivity(this@MainActivity)
                        finish()
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so broadcasts sent while the screen is paused
        // are not delivered to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(msgReceiver)
        active = false
    }

    override fun onDestroy() {
        // A null token removes every pending runnable on the handler, including the countdown's
        // next tick.
        countdown.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        active = true
        // The filter must list exactly the actions the receiver's `when` handles.
        val intentFilter = IntentFilter()
        intentFilter.addAction("client_new_order_pending")
        intentFilter.addAction("client_cancel_order")

        LocalBroadcastManager.getInstance(this).registerReceiver(msgReceiver, intentFilter)
    }

    /**
     * Runs the fetch only when an order is marked in progress and its stored id is not 0, so an
     * empty stored order is skipped.
     */
    private fun setOrderData() {
        if (mSharedPrefManager.inOrder) {
            if (mSharedPrefManager.orderData.id != 0) {
                showProgressDialog(getString(R.string.please_wait))
                RetroWeb.getClient().create(ServiceApi::class.java).getOrder(mSharedPrefManager.token!!, mLanguagePrefManager.appLanguage!!, mSharedPrefManager.orderData.id)
                        .enqueue(object : Callback<OrderResponse> {
                            override fun onResponse(call: Call<OrderResponse>, response: Response<OrderResponse>) {
                                hideProgressDialog()
                                if (response.isSuccessful) {
                                    CustomClientLocationDialog(this@MainActivity, mContext, response.body()!!.data).show()
                                }
                            }

                            override fun onFailure(call: Call<OrderResponse>, t: Throwable) {
                                hideProgressDialog()
                                CommonUtil.handleException(mContext, t)
                            }
                        })
            }
        }
    }

    /**
     * Shared by the start and finish buttons; `url` selects the endpoint and also which follow-up
     * runs after a successful reply.
     */
    private fun updateTrip(url: String, token: String, appLanguage: String, orderId: Int, lat: Double, lng: Double) {
        showProgressDialog(getString(R.string.please_wait))
        RetroWeb.getClient().create(ServiceApi::class.java).updateTrip(url, token, appLanguage, orderId, lat, lng)
                .enqueue(object : Callback<OrderResponse> {
                    override fun onResponse(call: Call<OrderResponse>, response: Response<OrderResponse>) {
                        hideProgressDialog()
                        // There are two success levels: the HTTP status, and the body's own
                        // isSuccessful flag. The server message is toasted whenever the HTTP call
                        // succeeded.
                        if (response.isSuccessful) {
                            CommonUtil.makeToast(mContext, response.body()!!.message)

                            if (response.body()!!.isSuccessful) {
                                // The returned order replaces the stored one and marks the driver
                                // as in an order, which setOrderData and the map button rely on.
                                mSharedPrefManager.inOrder = true
                                mSharedPrefManager.orderData = response.body()!!.data
                                if (url == Urls.START_TRIP) {
                                    // expected_time is taken as seconds and converted to
                                    // milliseconds; for example 3725 becomes 3725000.
                                    var millisInFuture: Long = response.body()!!.data.expected_time * 1000

                                    // The first tick fires after one second. Each tick reposts
                                    // itself one second later and subtracts 1000, until the
                                    // remaining time reaches 0 and no more ticks are posted.
                                    countdown.postDelayed(object : Runnable {
                                        override fun run() {
                                            if (millisInFuture <= 0)
                                                //Time is up
                                                Log.v("status", "done")
                                            else {
                                                // Worked example: 3725000 ms gives 3725 s, which is
                                                // 62 min 5 s, then 1 h 2 min, shown as "1:2:5" with
                                                // no zero padding.
                                                var seconds = millisInFuture / 1000
                                                var minutes = seconds / 60
                                                seconds = seconds % 60
                                                var hours: Long = 0
                                                if (minutes >= 60) {
                                                    hours = minutes / 60
                                                    minutes = minutes % 60
                                                }

                                                txv_main_time_to_arrive.text = "$hours:$minutes:$seconds"

                                                millisInFuture -= 1000
                                                countdown.postDelayed(this, 1000)
                                            }
                                        }
                                    }, 1000)


                                    // Swaps the start button for the remaining-time row and the
                                    // finish controls.
                                    lin_main_time_to_arrive.visibility = View.VISIBLE
                                    btn_main_start_trip.visibility = View.GONE
                                    lin_main_finish_trip.visibility = View.VISIBLE
                                } else if (url == Urls.TOTAL_COST) {
                                    // The cost dialog receives the order id from this call, plus
                                    // the payment type and total cost from the reply.
                                    CustomTripCostDialog(this@MainActivity, mContext, orderId,
                                            response.body()!!.data.pay_type, response.body()!!.data.total_cost, mSharedPrefManager, mLanguagePrefManager).show()
                                }
                            }
                        } else {
                            // On a non-2xx reply, the error body is turned into a message by
                            // CommonUtil.
                            CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                        }
                    }

                    override fun onFailure(call: Call<OrderResponse>, t: Throwable) {
                        hideProgressDialog()
                        CommonUtil.handleException(mContext, t)
                    }
                })
    }

    /**
     * Loads the appeal reasons and shows them in a picker dialog; an empty list closes the
     * progress dialog and shows nothing.
     */
    private fun getReasons(url: String, token: String, os: String, appLanguage: String, appVersion: String) {
        showProgressDialog(getString(R.string.please_wait))
        RetroWeb.getClient().create(ServiceApi::class.java).getReasons(url, token, os, appLanguage, appVersion)
                .enqueue(object : Callback<ListResponse> {
                    override fun onResponse(call: Call<ListResponse>, response: Response<ListResponse>) {
                        hideProgressDialog()
                        if (response.isSuccessful) {
                            // The size check reads `data` through `!!`, so a 2xx reply with no
                            // body throws here.
                            if (response.body()!!.data.size > 0)
                                ListDialog(this@MainActivity, mContext, getString(R.string.chose_reason_to_appeal), response.body()!!.data, mSharedPrefManager, mLanguagePrefManager).show()
                        } else {
                            CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                        }
                    }

                    override fun onFailure(call: Call<ListResponse>, t: Throwable) {
                        hideProgressDialog()
                        CommonUtil.handleException(mContext, t)
                    }
                })
    }

    /**
     * On success the whole returned user record replaces the stored one, so the header data and
     * availability stay in step with the server.
     */
    private fun availability(token: String, appLanguage: String) {
        showProgressDialog(getString(R.string.please_wait))
        RetroWeb.getClient().create(ServiceApi::class.java).availability(token, appLanguage)
                .enqueue(object : Callback<UserResponse> {
                    override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                        hideProgressDialog()
                        if (response.isSuccessful) {
                            CommonUtil.makeToast(mContext, response.body()!!.message)

                            if (response.body()!!.isSuccessful) {
                                mSharedPrefManager.userData = response.body()!!.data
                                setAvailability(response.body()!!.data.available.toBoolean())
                            }
                        } else {
                            CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                        }
                    }

                    override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                        hideProgressDialog()
                        CommonUtil.handleException(mContext, t)
                    }
                })
    }

    override fun isEnableToolbar() = true
    override fun isFullScreen() = false

    override fun isRecycle() = false

    /**
     * Back first closes an open drawer; only with the drawer closed does it leave the screen.
     */
    override fun onBackPressed() {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START)
        else
            super.onBackPressed()
    }

    override fun isEnableBack() = false

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            CustomClientLocationDialog.MAKE_CALL -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        }
    }

    /**
     * Each drawer item starts its screen through that screen's helper; the upcoming-reservations
     * screen also gets true and the current date.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_item_galtevik_card -> GaltevikCardActivity().startActivity(this)
            R.id.nav_item_complaints -> ComplaintsActivity().startActivity(this)
            R.id.nav_item_invite_client -> InviteClientActivity().startActivity(this)
            R.id.nav_item_invite_driver -> InviteDriverActivity().startActivity(this)
            R.id.nav_item_notifications -> NotificationsActivity().startActivity(this)
            R.id.nav_item_settings -> SettingsActivity().startActivity(this)
            R.id.nav_item_trips -> MyTripsActivity().startActivity(this)
            R.id.nav_item_wallet -> WalletActivity().startActivity(this)
            R.id.nav_item_common_questions -> QuestionsActivity().startActivity(this)
            R.id.nav_item_coming_reserves -> WeekTripsActivity().startActivity(this,true, Date())
        }

        // The drawer closes after any tap, and returning true marks the item as handled.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Centres the map on the stored location at zoom 15 with the location icon, and sends later
     * taps to markOnMapClick.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        val location = mSharedPrefManager.location

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 15f))
        mMap.addMarker(MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(R.drawable.location)))
        mMap.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
            override fun onMapClick(latLng: LatLng) {
                markOnMapClick(latLng)
            }
        })
    }

    /**
     * Each tap replaces every marker on the map with a single marker at the tapped point, titled
     * with its address.
     */
    private fun markOnMapClick(latLng: LatLng) {
        val markerOptions = MarkerOptions()
        markerOptions.position(latLng)
        // The title comes from a reverse-geocode on a worker thread, so the tap handler does not
        // wait on the Geocoder; the marker is drawn on the UI thread once the title is known.
        Thread {
            markerOptions.title(getAddress(latLng.latitude, latLng.longitude))
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location))

            // Map objects may only be touched on the main thread, so clearing, camera movement and
            // the new marker are posted back there.
            runOnUiThread {
                mMap.clear()
                mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng))
                mMap.addMarker(markerOptions)
            }
        }.start()
    }

    /**
     * Blocking reverse geocode that returns the first address line. Both an empty result and an
     * IOException fall back to the same "No location detected" text.
     */
    private fun getAddress(lat: Double, lng: Double): String {
        val geocoder = Geocoder(mContext, Locale.getDefault())

        var address: String
        try {
            val addresses: List<Address> = geocoder.getFromLocation(lat, lng, 1) // at most one result

            // the geocoder may find no address for the point
            address = if (addresses.isNotEmpty()) addresses[0].getAddressLine(0) else "No location detected"

            Log.e("IGA", address)
        } catch (e: IOException) {
            address = "No location detected"
            Log.e("IGA", e.message)
        }

        return address
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Both availability menu items are consumed by returning true; any other item goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.main_available -> {
                return true
            }
            R.id.main_unavailable -> {
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Updates the label and the app-bar image together; the image is a colour resource, grey for
     * unavailable and green for available.
     */
    private fun setAvailability(available: Boolean) {
        if (!available) {
            tv_availability.text = getString(R.string.unavailable)
            img_app_bar_main.setImageResource(R.color.gray_taxi)
        } else {
            tv_availability.text = getString(R.string.available)
            img_app_bar_main.setImageResource(R.color.green)
        }
    }

    /**
     * A static flag, true from setup or resume until pause, and readable from elsewhere as
     * MainActivity.active.
     */
    companion object {
        var active = false
    }
}
