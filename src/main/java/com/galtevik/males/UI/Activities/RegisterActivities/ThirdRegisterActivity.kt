/*
 * Lets a registering user pick a car package and submit it. On start and on each swipe-to-refresh,
 * getCarPackages loads the packages into carPackages, which CarsAdapter displays. The chosen
 * package is tracked both by its id in mCarPackageId and by an isSelected flag on the models, set
 * either during the load or by onItemClick. The choose button sends that id through chooseCar, and
 * a successful reply yields a new jwt, which updateUI stores before moving to
 * ForthRegisterActivity.
 */
package com.galtevik.males.UI.Activities.RegisterActivities

import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.galtevik.males.R
import com.galtevik.males.UI.Adapters.CarsAdapter
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.listners.OnItemClickListener
import com.galtevik.males.models.car.CarModel
import com.galtevik.males.models.car.CarsResponse
import com.galtevik.males.models.user.UserResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.utils.CommonUtil
import kotlinx.android.synthetic.main.activity_third_register.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ThirdRegisterActivity : ParentActivity(), OnItemClickListener {

    private lateinit var listAdapter: CarsAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var carPackages: ArrayList<CarModel>
    /**
     * Id of the chosen package, where 0 means none is chosen; chooseCar sends whatever value it
     * holds when the button is pressed.
     */
    private var mCarPackageId = 0

    override fun getLayoutResource(): Int {
        return R.layout.activity_third_register
    }

    override fun initializeComponents() {
        // Must exist before the adapter, which is built on this list; later loads replace it and
        // hand the new list over through updateAll.
        carPackages = ArrayList()

        // Initialize listAdapter
        listAdapter = CarsAdapter(mContext, carPackages, R.layout.item_cars_recycler)
        listAdapter.setOnItemClickListener(this)

        // Initialize layoutManager
        layoutManager = LinearLayoutManager(mContext)
        rvRecycle.layoutManager = layoutManager
        rvRecycle.adapter = listAdapter

        // The os and version values are fixed for every request here, and the !! throws if the
        // stored token or language is null.
        getCarPackages(mSharedPrefManager.token!!, "android", mLanguagePrefManager.appLanguage!!, "1.0.0")

        swipeRefresh.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue)
        // SetOnRefreshListener on SwipeRefreshLayout
        swipeRefresh.setOnRefreshListener {
            getCarPackages(mSharedPrefManager.token!!, "android", mLanguagePrefManager.appLanguage!!, "1.0.0")
        }

        btn_third_register_choose_car.setOnClickListener {
            chooseCar(mSharedPrefManager.token!!, "android", mLanguagePrefManager.appLanguage!!, "1.0.0", mCarPackageId)
        }

    }


    private fun getCarPackages(token: String, os: String, lang: String, version: String) {
        showProgressDialog(getString(R.string.please_wait))
        // Shows progress and hides the empty and no-connection panels, so only this request's
        // outcome decides which panel appears.
        layProgress.visibility = View.VISIBLE
        layNoInternet.visibility = View.GONE
        layNoItem.visibility = View.GONE

        val call = RetroWeb.getClient().create(ServiceApi::class.java).carPackages(token, os, lang, version)
        call.enqueue(object : Callback<CarsResponse> {
            override fun onResponse(call: Call<CarsResponse>, response: Response<CarsResponse>) {

                layProgress.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                hideProgressDialog()

                if (response.isSuccessful) {

                    // Forces a non-null body; the new list replaces the old one, and the adapter
                    // sees it only after updateAll below.
                    carPackages = response.body()!!.data
                    // A chosen package that the new list no longer offers counts as none chosen.
                    if (carPackages.none { it.id == mCarPackageId }) mCarPackageId = 0
                    if (carPackages.size == 0) {
                        layNoItem.visibility = View.VISIBLE
                        layNoInternet.visibility = View.GONE
                        tvNoContent.setText(R.string.no_data)
                        // Still passed to the adapter, so rows from an earlier load disappear.
                        listAdapter.updateAll(carPackages)
                    } else {
                        // On the first load, or when the earlier choice is no longer offered,
                        // nothing is chosen, so the first package is preselected and its id kept.
                        // On a later refresh the earlier choice is kept by id instead.
                        if (mCarPackageId == 0) {
                            for (carPackage in carPackages) {
                                carPackage.isSelected = false
                            }

                            // Example: a first load of ids 7, 9, 12 selects 7. After the user taps
                            // 12, a refresh returning 9, 12 keeps 12, while one returning 9, 15
                            // resets the id to 0 and selects 9.
                            carPackages[0].isSelected = true
                            mCarPackageId = carPackages[0].id
                            CommonUtil.makeToast(mContext, String.format("%s %s", getString(R.string.car_chosen), carPackages[0].name))
                        } else {
                            for (carPackage in carPackages) {
                                carPackage.isSelected = carPackage.id == mCarPackageId
                            }
                        }
                        listAdapter.updateAll(carPackages)

                        runLayoutAnimation(rvRecycle, R.anim.layout_animation_slide_left)
                    }

                } else {

                    // On an HTTP error the list and panels stay as they were, and only a toast is
                    // shown.
                    CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))

                }
            }

            override fun onFailure(call: Call<CarsResponse>, t: Throwable) {
                // The no-connection panel replaces the empty-list one, and the rows already shown
                // are left untouched.
                layNoInternet.visibility = View.VISIBLE
                layNoItem.visibility = View.GONE
                layProgress.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                hideProgressDialog()

                CommonUtil.handleException(mContext, t)
            }

        })

    }


    override fun onItemClick(view: View, position: Int) {

        // Relies on position indexing carPackages, the list last passed to updateAll.
        mCarPackageId = carPackages[position].id

        CommonUtil.makeToast(mContext, String.format("%s %s", getString(R.string.car_chosen), carPackages[position].name))

        // Clears every package whose id differs from the clicked one, then flags the clicked one,
        // so only that id is marked before the adapter refreshes.
        for (carPackage in carPackages) {
            if (carPackage.id != carPackages[position].id) {
                carPackage.isSelected = false
            }
        }
        carPackages[position].isSelected = true
        listAdapter.updateAll(carPackages)
    }


    private fun chooseCar(token: String, os: String, lang: String, version: String, packageId: Int) {
        showProgressDialog(getString(R.string.please_wait))

        val call = RetroWeb.getClient().create(ServiceApi::class.java).chooseCar(token, os, lang, version, packageId)
        call.enqueue(object : Callback<UserResponse> {
            override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                hideProgressDialog()

                if (response.isSuccessful) {
                    // A successful HTTP reply can still carry a failure flag in its body; in that
                    // case the body's message is shown and the screen stays open.
                    if (response.body()!!.isSuccessful) {
                        updateUI(response.body()!!.data.jwt)
                    } else {
                        CommonUtil.makeToast(mContext, response.body()!!.message)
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

    private fun updateUI(jwt: String) {
        // Replaces the stored token with the new jwt prefixed by Bearer, so later reads of the
        // token get the new one in that form.
        mSharedPrefManager.token = String.format("%s %s", "Bearer", jwt)
        ForthRegisterActivity().startActivity(this)

        // finish() drops this screen, so going back from the next step does not reopen package
        // selection.
        finish()
    }

    override fun isFullScreen(): Boolean {
        return true
    }

    override fun isEnableToolbar(): Boolean {
        return false
    }

    override fun hideInputType(): Boolean {
        return false
    }

    override fun isEnableBack(): Boolean {
        return false
    }

    override fun isRecycle(): Boolean {
        return true
    }


    /**
     * Builds the Intent from the passed activity and this class only, so no state of this instance
     * is used.
     */
    fun startActivity(appCompatActivity: AppCompatActivity) {
        appCompatActivity.startActivity(Intent(appCompatActivity, ThirdRegisterActivity::class.java))
    }
}
