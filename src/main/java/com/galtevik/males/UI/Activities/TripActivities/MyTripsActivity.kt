/*
 * Shows a driver's weekly trip summary: on setup it fetches the current week's figures from the
 * server and writes them into text views. The arrow buttons move a shared date back or forward by
 * seven days and fetch again. Each request runs asynchronously through Retrofit with a progress
 * dialog shown until the callback. A successful body goes to updateUI, and any other outcome
 * becomes a toast.
 */
package com.galtevik.males.UI.Activities.TripActivities

import android.content.BroadcastReceiver
import android.content.Intent
import android.support.v7.app.AppCompatActivity

import com.galtevik.males.R
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.models.week.DriverWeekModel
import com.galtevik.males.models.week.DriverWeekResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.utils.CommonUtil

import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_my_trips.*


import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyTripsActivity : ParentActivity() {
    var active: Boolean = false
    private var msgReceiver: BroadcastReceiver? = null

    /**
     * Instance method, so callers build a throwaway instance to launch the screen, the same way
     * this class launches WeekTripsActivity.
     */
    fun startActivity(appCompatActivity: AppCompatActivity) {
        appCompatActivity.startActivity(Intent(appCompatActivity, MyTripsActivity::class.java))
    }

    override fun isFullScreen(): Boolean {
        return false
    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_my_trips
    }

    override fun isEnableBack(): Boolean {
        return true
    }

    override fun isEnableToolbar(): Boolean {
        return true
    }

    override fun hideInputType(): Boolean {
        return false
    }

    override fun isRecycle(): Boolean {
        return false
    }

    /**
     * Only the first week is fetched here; later fetches happen only through the arrow listeners.
     */
    override fun initializeComponents() {

        setToolbarTitle(getString(R.string.trips))

        // All three listeners capture this local var and share it, so after an arrow click the
        // details row opens with the newly selected week's date.
        var date = Date()
        // Both preference values are force-unwrapped, so a missing token or language throws before
        // any request is sent.
        driverWeek(mSharedPrefManager.token!!, mLanguagePrefManager.appLanguage!!, date)

        lin_my_week_trips_details.setOnClickListener {

            WeekTripsActivity().startActivity(this, false, date)
        }

        img_my_trips_previous_week.setOnClickListener {
            date = addDay(date, -7)
            driverWeek(mSharedPrefManager.token!!, mLanguagePrefManager.appLanguage!!, date)

        }

        img_my_trips_next_week.setOnClickListener {
            date = addDay(date, 7)
            driverWeek(mSharedPrefManager.token!!, mLanguagePrefManager.appLanguage!!, date)
        }



    }
    /**
     * Calendar handles month and year rollover, e.g. January 3 minus 7 days gives December 27 of
     * the previous year.
     */
    private fun addDay(date: Date, i: Int): Date {
        val cal = Calendar.getInstance()
        cal.time = date
        cal.add(Calendar.DAY_OF_YEAR, i)
        return cal.time
    }

    private fun driverWeek(token: String, language: String, date: Date) {
        // Both onResponse and onFailure hide this dialog, so it is dismissed however the call
        // ends.
        showProgressDialog(getString(R.string.please_wait))
        RetroWeb.getClient().create(ServiceApi::class.java)
            .driverWeek(token, language, date)
            .enqueue(object : Callback<DriverWeekResponse> {
                override fun onResponse(
                    call: Call<DriverWeekResponse>,
                    response: Response<DriverWeekResponse>
                ) {
                    hideProgressDialog()
                    if (response.isSuccessful) {
                        // An HTTP success can still carry an API-level failure flag; in that case
                        // the server's message is shown instead of updating the screen.
                        if (response.body()!!.isSuccessful) {
                            updateUI(response.body()!!.data)
                        } else
                            CommonUtil.makeToast(mContext, response.body()!!.message)
                    } else {
                        CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                    }
                }

                override fun onFailure(call: Call<DriverWeekResponse>, t: Throwable) {
                    hideProgressDialog()
                    CommonUtil.handleException(mContext, t)
                }
            })
    }

    private fun updateUI(data: DriverWeekModel) {
        // The week's start and end are joined with a colon, e.g. "start:end".
        txv_my_trips_week.text = String.format("%s:%s", data.start, data.end)

        // split the work time in seconds into hours, minutes and seconds
        val sec = data.work_hours_in_seconds % 60
        var minutes = data.work_hours_in_seconds / 60
        var hh: Int
        var mm: Int

        // Worked example: 3725 seconds gives sec 5, minutes 62, so hh 1 and mm 2, shown as "1:2:5"
        // without zero padding.
        if (minutes >= 60) {
            hh = minutes / 60
            mm = minutes % 60
        } else {
            hh = 0
            mm = minutes
        }
        val hours = "$hh:$mm:$sec"

        txv_my_trips_work_hours.text = hours
        txv_my_trips_rates.text = data.rate.toString()
        txv_my_trips_percentage.text = data.accept_rate.toString()
        // Money values are shown with two decimals followed by the currency string resource.
        txv_my_trips_week_balance.text =
            String.format("%.2f %s", data.price_for_week, getString(R.string.SAR))
        txv_my_trips_trips_income.text =
            String.format("%.2f %s", data.driver_amount, getString(R.string.SAR))
        txv_my_trips_income_cash.text =
            String.format("%.2f %s", data.driver_cache, getString(R.string.SAR))
        txv_my_trips_total.text =
            String.format("%.2f %s", data.total_cache, getString(R.string.SAR))

    }


}
