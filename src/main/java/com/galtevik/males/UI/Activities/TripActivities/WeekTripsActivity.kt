/*
 * Shows a pull-to-refresh list of trips fetched from the server, in one of two modes picked by the
 * "is_coming" intent extra: upcoming reservations, or trips for a given date. initializeComponents
 * sets up the adapter and recycler, picks the mode, sends the first request and registers the same
 * request as the refresh action. Each callback hides the loading indicators, replaces the shared
 * trips list and switches between the list and the empty or no-connection layouts. Item clicks
 * index that same trips list, so it must match what the adapter shows.
 */
package com.galtevik.males.UI.Activities.TripActivities

import android.content.BroadcastReceiver
import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.View

import com.galtevik.males.R
import com.galtevik.males.UI.Activities.MainActivity
import com.galtevik.males.UI.Adapters.TripsAdapter
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.listners.OnItemClickListener
import com.galtevik.males.models.trip.TripModel
import com.galtevik.males.models.trip.TripsResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.utils.CommonUtil

import java.util.ArrayList
import java.util.Date

import kotlinx.android.synthetic.main.activity_week_trips.*


import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registers itself with the adapter as the item click listener, so taps come back to onItemClick
 * with a list position.
 */
class WeekTripsActivity : ParentActivity(),OnItemClickListener{

    /**
     * Replaced by each successful response; onItemClick reads it by adapter position.
     */
    private lateinit var trips:ArrayList<TripModel>
    private lateinit var listAdapter: TripsAdapter
    private lateinit var layoutManager: LinearLayoutManager

    private var msgReceiver: BroadcastReceiver? = null
    var active = false

    /**
     * An instance method, so callers build an instance only to launch this screen. Date is
     * Serializable, which is how initializeComponents reads it back with getSerializableExtra.
     */
    fun startActivity(appCompatActivity: AppCompatActivity,isComing:Boolean,date:Date) {
        val intent = Intent(appCompatActivity, WeekTripsActivity::class.java)
        intent.putExtra("is_coming", isComing)
        intent.putExtra("date", date)
        appCompatActivity.startActivity(intent)
    }

    override fun initializeComponents() {
        trips=ArrayList()

        // The adapter starts with the empty list; later responses reach it through updateAll.
        listAdapter= TripsAdapter(mContext,trips,R.layout.item_my_trips_recycler)
        listAdapter.setOnItemClickListener(this)

        layoutManager= LinearLayoutManager(mContext)

        rvRecycle.adapter=listAdapter
        rvRecycle.layoutManager=layoutManager

        // A missing extra reads as false and selects the date mode. That mode requires a "date"
        // extra, because a null value fails the cast to Date.
        val isComing=intent.getBooleanExtra("is_coming",false)
        if (isComing){
            setToolbarTitle(getString(R.string.coming_reserves))
            // The coming list is fetched with the literal version "1.0.0"; a pull fetches it again.
            getComingTrips(mSharedPrefManager.token!!,mLanguagePrefManager.appLanguage!!,"1.0.0")
            swipeRefresh.setOnRefreshListener {
                getComingTrips(mSharedPrefManager.token!!,mLanguagePrefManager.appLanguage!!,"1.0.0")
            }
        }else if (!isComing){
            setToolbarTitle(getString(R.string.trips))
            val date=intent.getSerializableExtra("date")as Date
            // A null token or language from the preference managers throws here, before any
            // request is sent.
            getMyTrips(mSharedPrefManager.token!!,mLanguagePrefManager.appLanguage!!,date)

            // The refresh spinner colours are set only in the date mode.
            swipeRefresh.setColorSchemeResources(R.color.orange,R.color.green,R.color.blue)
            swipeRefresh.setOnRefreshListener {
                getMyTrips(mSharedPrefManager.token!!,mLanguagePrefManager.appLanguage!!,date)
            }
        }
    }


    /**
     * Loads the trips for one date. The list, empty and no-connection layouts are reset first so
     * that a refresh never leaves a stale message behind.
     */
    private fun getMyTrips(token:String,lang:String,date:Date){

        showProgressDialog(getString(R.string.please_wait))
        layProgress.visibility = View.VISIBLE
        layNoInternet.visibility = View.GONE
        layNoItem.visibility=View.GONE

        Log.e("DATE_LOG",lang+"\n"+date)

        RetroWeb.getClient().create(ServiceApi::class.java)
            .myTrips(token,lang,date).enqueue(object : Callback<TripsResponse> {

                override fun onResponse(
                    call: Call<TripsResponse>,
                    response: Response<TripsResponse>
                ) {
                    // Both outcomes first clear the inline progress, the refresh spinner and the
                    // dialog.
                    layProgress.visibility=View.GONE
                    swipeRefresh.isRefreshing=false
                    hideProgressDialog()
                    if (response.isSuccessful) {

                        // The body is asserted non-null on any 2xx response, so a successful reply
                        // with an empty body throws.
                        trips=response.body()!!.data

                        if (trips.size==0){
                            // An empty result is still passed to the adapter so that rows from an
                            // earlier load are cleared before the no-data message shows.
                            listAdapter.updateAll(trips)
                            layNoItem.visibility=View.VISIBLE
                            layNoInternet.visibility=View.GONE
                            tvNoContent.setText(R.string.no_data)

                        }else{
                            listAdapter.updateAll(trips)
                            runLayoutAnimation(rvRecycle, R.anim.layout_animation_slide_left)
                        }

                    } else {
                        // For non-2xx replies the toast shows the parsed error body, and the empty
                        // layout shows the HTTP status message.
                        CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                        layNoItem.visibility=View.VISIBLE
                        layNoInternet.visibility=View.GONE
                        tvNoContent.text=response.message()
                    }

                }

                // Transport failures, such as having no connection, show the no-connection layout
                // instead of the empty one.
                override fun onFailure(call: Call<TripsResponse>, t: Throwable) {
                    layNoInternet.visibility=View.VISIBLE
                    layNoItem.visibility=View.GONE
                    layProgress.visibility=View.GONE
                    swipeRefresh.isRefreshing=false
                    hideProgressDialog()
                    CommonUtil.handleException(mContext, t)
                }
            })
    }


    /**
     * Mirrors getMyTrips but calls the upcoming-trips endpoint with a version string rather than a
     * date. The callbacks handle the layouts in the same way.
     */
    private fun getComingTrips(token:String,lang:String,version:String){

        showProgressDialog(getString(R.string.please_wait))
        layProgress.visibility = View.VISIBLE
        layNoInternet.visibility = View.GONE
        layNoItem.visibility=View.GONE

        RetroWeb.getClient().create(ServiceApi::class.java)
            .getComingTrips(token,lang,version).enqueue(object : Callback<TripsResponse> {

                override fun onResponse(
                    call: Call<TripsResponse>,
                    response: Response<TripsResponse>
                ) {
                    layProgress.visibility=View.GONE
                    swipeRefresh.isRefreshing=false
                    hideProgressDialog()
                    if (response.isSuccessful) {

                        trips=response.body()!!.data

                        if (trips.size==0){
                            listAdapter.updateAll(trips)
                            layNoItem.visibility=View.VISIBLE
                            layNoInternet.visibility=View.GONE
                            tvNoContent.setText(R.string.no_data)

                        }else{
                            listAdapter.updateAll(trips)
                            runLayoutAnimation(rvRecycle, R.anim.layout_animation_slide_left)
                        }

                    } else {
                        CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                        layNoItem.visibility=View.VISIBLE
                        layNoInternet.visibility=View.GONE
                        tvNoContent.text=response.message()
                    }

                }

                override fun onFailure(call: Call<TripsResponse>, t: Throwable) {
                    layNoInternet.visibility=View.VISIBLE
                    layNoItem.visibility=View.GONE
                    layProgress.visibility=View.GONE
                    swipeRefresh.isRefreshing=false
                    hideProgressDialog()
                    CommonUtil.handleException(mContext, t)
                }
            })
    }



    /**
     * Re-reads the mode from the intent. For upcoming trips it hands the trip id to MainActivity
     * and closes this screen, so back does not return here.
     */
    override fun onItemClick(view: View, position: Int) {
        val isComing=intent.getBooleanExtra("is_coming",false)
        if (isComing){
            MainActivity().startActivityForComingOrder(this@WeekTripsActivity,true,trips[position].id)
            finish()
        }else if (!isComing){
            // Only trips whose status is exactly "driver_finish_order" open the details screen.
            // Any other status shows a not-finished toast.
            if (trips[position].status=="driver_finish_order"){
                TripDetailsActivity().startActivity(this@WeekTripsActivity, trips[position].id)
            }else{
                CommonUtil.makeToast(mContext,getString(R.string.not_finished_yet))
            }
        }
    }


    /**
     * This layout supplies rvRecycle, swipeRefresh, the progress, empty and no-connection views
     * and tvNoContent, all reached through the synthetic import.
     */
    override fun getLayoutResource(): Int {
        return R.layout.activity_week_trips
    }

    override fun hideInputType(): Boolean {
        return false
    }

    /**
     * These overrides tell ParentActivity to show a toolbar with back navigation and not to go
     * full screen.
     */
    override fun isEnableBack(): Boolean {
        return true
    }

    override fun isEnableToolbar(): Boolean {
        return true
    }

    override fun isRecycle(): Boolean {
        return false
    }

    override fun isFullScreen(): Boolean {
        return false
    }

}
