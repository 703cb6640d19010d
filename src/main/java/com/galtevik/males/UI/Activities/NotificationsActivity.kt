/*
 * Loads the driver's notifications into a RecyclerView and deletes one on the server when its row
 * is swiped either way. The notifications field and the adapter are given the same ArrayList
 * object, both at construction and after each load, so positions read here line up with the
 * adapter's rows. Loading runs on start and on pull-to-refresh and switches between the progress,
 * no-internet and no-item layouts. A delete removes the row first and calls restoreItem at the
 * same position if the server refuses or the call fails.
 */
package com.galtevik.males.UI.Activities

import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View

import com.galtevik.males.R
import com.galtevik.males.UI.Adapters.NotificationsAdapter
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.models.notification.NotificationModal
import com.galtevik.males.models.notification.NotificationsResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.utils.CommonUtil

import kotlinx.android.synthetic.main.activity_notifications.*


import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lists the driver's notifications (unseen ones highlighted by the adapter); a swipe deletes one
 * on the server and puts it back when the server refuses.
 */
class NotificationsActivity : ParentActivity() {

    /**
     * Created in initializeComponents; touching it earlier throws.
     */
    private lateinit var listAdapter: NotificationsAdapter
    /**
     * Empty until the first successful load, which is what the adapter starts with. Each
     * successful load replaces it with the server's list.
     */
    private var notifications = ArrayList<NotificationModal>()

    fun startActivity(appCompatActivity: AppCompatActivity) {
        appCompatActivity.startActivity(Intent(appCompatActivity, NotificationsActivity::class.java))
    }

    override fun initializeComponents() {
        setToolbarTitle(getString(R.string.notifications))

        listAdapter = NotificationsAdapter(mContext, notifications, R.layout.item_notification_recycler)
        rvRecycle.adapter = listAdapter
        rvRecycle.layoutManager = LinearLayoutManager(mContext)

        // Drag flags of 0 disable moving. The swipe flags allow left and right, and both end in
        // the same delete.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // adapterPosition can be NO_POSITION while the adapter is updating, and
                // deleteNotification filters that case out.
                deleteNotification(viewHolder.adapterPosition)
            }
        }).attachToRecyclerView(rvRecycle)

        getNotifications()
        swipeRefresh.setOnRefreshListener { getNotifications() }
    }

    private fun getNotifications() {
        showProgressDialog(getString(R.string.please_wait))
        // Shows the loading state and hides both empty states, so a previous error page does not
        // stay visible during a reload.
        layProgress.visibility = View.VISIBLE
        layNoInternet.visibility = View.GONE
        layNoItem.visibility = View.GONE
        RetroWeb.getClient().create(ServiceApi::class.java)
                .notification(mSharedPrefManager.token!!, "android", mLanguagePrefManager.appLanguage!!, "1.0.0")
                .enqueue(object : Callback<NotificationsResponse> {
                    override fun onResponse(call: Call<NotificationsResponse>, response: Response<NotificationsResponse>) {
                        layProgress.visibility = View.GONE
                        // Stops the refresh spinner whatever the outcome, because both the first
                        // load and every pull land here.
                        swipeRefresh.isRefreshing = false
                        hideProgressDialog()
                        if (response.isSuccessful) {
                            if (response.body()!!.isSuccessful) {
                                // Swaps in the server's list and passes that same object to the
                                // adapter, which keeps the shared-list rule.
                                notifications = response.body()!!.data
                                listAdapter.updateAll(notifications)
                                // An empty list shows the no-data text. Otherwise the slide-left
                                // animation replays the rows, which also calls
                                // notifyDataSetChanged.
                                if (notifications.isEmpty()) showNoItem()
                                else runLayoutAnimation(rvRecycle, R.anim.layout_animation_slide_left)
                            } else {
                                CommonUtil.makeToast(mContext, response.body()!!.message)
                            }
                        } else {
                            CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                        }
                    }

                    override fun onFailure(call: Call<NotificationsResponse>, t: Throwable) {
                        // Only a transport failure shows the no-internet layout; HTTP errors and
                        // refusals just toast and keep the current rows.
                        layNoInternet.visibility = View.VISIBLE
                        layNoItem.visibility = View.GONE
                        layProgress.visibility = View.GONE
                        swipeRefresh.isRefreshing = false
                        hideProgressDialog()
                        CommonUtil.handleException(mContext, t)
                    }
                })
    }

    private fun deleteNotification(position: Int) {
        // NO_POSITION is -1 and would make the list lookup throw.
        if (position == RecyclerView.NO_POSITION) return
        // The item and its position are captured before removal, so a refusal can put this exact
        // item back where it was. For example, row 1 of 2 returns to index 1.
        val item = notifications[position]
        // Optimistic removal: the row disappears before the server answers.
        listAdapter.removeItem(position)
        RetroWeb.getClient().create(ServiceApi::class.java)
                .notificationDelete(mSharedPrefManager.token!!, "android", mLanguagePrefManager.appLanguage!!, "1.0.0", item.id)
                .enqueue(object : Callback<NotificationsResponse> {
                    override fun onResponse(call: Call<NotificationsResponse>, response: Response<NotificationsResponse>) {
                        if (response.isSuccessful) {
                            if (response.body()!!.isSuccessful) {
                                // Reads the list shared with the adapter; the no-data layout shows
                                // only if that list is empty by now.
                                if (notifications.isEmpty()) showNoItem()
                            } else {
                                listAdapter.restoreItem(item, position)
                                CommonUtil.makeToast(mContext, response.body()!!.message)
                            }
                        } else {
                            listAdapter.restoreItem(item, position)
                            CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                        }
                    }

                    override fun onFailure(call: Call<NotificationsResponse>, t: Throwable) {
                        // A network failure restores the row just as a refusal does, then reports
                        // through handleException.
                        listAdapter.restoreItem(item, position)
                        CommonUtil.handleException(mContext, t)
                    }
                })
    }

    /**
     * Hides the no-internet layout so only one empty state shows. It leaves layProgress untouched.
     */
    private fun showNoItem() {
        layNoItem.visibility = View.VISIBLE
        layNoInternet.visibility = View.GONE
        tvNoContent.setText(R.string.no_data)
    }

    override fun getLayoutResource() = R.layout.activity_notifications
    override fun isEnableToolbar() = true
    override fun isEnableBack() = true
    override fun isRecycle() = true
}
