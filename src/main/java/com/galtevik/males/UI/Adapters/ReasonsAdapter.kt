/*
 * Shows the appeal reasons for an order as tappable rows and posts the tapped one to the server.
 * Each row click runs orderAppeal with the constructor's token, language, order id and coordinates
 * plus that row's id, and shows a blocking progress dialog until Retrofit calls back. When the
 * body reports success, updateUI dismisses the dialog, clears the stored order in
 * SharedPrefManager and restarts MainActivity. Any other outcome leaves the list dialog open and
 * reports the message or exception through CommonUtil.
 */
package com.galtevik.males.UI.Adapters

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.galtevik.males.R
import com.galtevik.males.UI.Activities.MainActivity
import com.galtevik.males.UI.Views.ListDialog
import com.galtevik.males.models.BaseResponse
import com.galtevik.males.models.list.ListModel
import com.galtevik.males.models.order.OrderModel
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.preferences.SharedPrefManager
import com.galtevik.males.utils.CommonUtil
import com.galtevik.males.utils.DialogUtil


import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lists appeal reasons inside a ListDialog; tapping a row sends that reason for the order and, on
 * success, clears the stored order and opens the main screen afresh.
 */
class ReasonsAdapter(private var mainActivity: MainActivity,
                     private var dialog: ListDialog,
                     private var context: Context,
                     private var reasonsList: MutableList<ListModel>?,
                     private var title: String,
                     private var token: String,
                     private var lang: String,
                     private var orderId: Int,
                     private var latitude: Double,
                     private var longitude: Double,
                     private var sharedPref: SharedPrefManager): RecyclerView.Adapter<ReasonsAdapter.ViewHolder>() {

    /**
     * The list is taken as non-null, so a null reasonsList makes this call, and so the first
     * layout pass, throw NullPointerException.
     */
    override fun getItemCount() = reasonsList!!.size

    /**
     * Holds the dialog of the latest request so the Retrofit callback can dismiss it. It stays
     * null until the first tap.
     */
    private var mProgressDialog: ProgressDialog? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.recycler_dialog_list_row, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * The click listener captures the bound position, so the id sent is whatever sits at that
     * index in reasonsList when the row is tapped.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvRowTitle.text = reasonsList!![position].value
        holder.tvRowTitle.setOnClickListener {
            orderAppeal(token, lang, orderId, reasonsList!![position].id, latitude, longitude)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvRowTitle: TextView = itemView.findViewById(R.id.tv_row_title)
    }

    /**
     * Runs only after the server accepts the appeal. It marks the user as no longer in an order
     * and stores an empty OrderModel before the restart, so the new MainActivity reads a cleared
     * state.
     */
    private fun updateUI(){
        dialog.dismiss()
        sharedPref.inOrder = false
        sharedPref.orderData = OrderModel()
        // A fresh Main, in its starting state, replaces the one that ran this order.
        mainActivity.startActivity(Intent(mainActivity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    /**
     * The parameters shadow the same-named fields, and the click handler passes those fields, so
     * only appealId differs between rows. Coordinates go out as Double.toString text, so 24.7136
     * becomes "24.7136".
     */
    private fun orderAppeal(token: String, lang: String, orderId: Int, appealId: Int, latitude: Double, longitude: Double){
        showProgressDialog(context.getString(R.string.please_wait))
        val api = RetroWeb.getClient().create(ServiceApi::class.java)
        api.orderAppeal(token, lang, orderId, appealId, latitude.toString(), longitude.toString()).enqueue(object : Callback<BaseResponse> {

            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                // The dialog is hidden before any branch runs, so every response, accepted or not,
                // ends the wait.
                hideProgressDialog()
                // Success is checked at two levels: first the HTTP status, then the body's own
                // isSuccessful flag. The body is asserted non-null, so an empty successful
                // response throws here. Both a rejected and an accepted appeal toast the server's
                // message, but only an accepted one clears the order.
                if (response.isSuccessful){
                    if (response.body()!!.isSuccessful){
                        CommonUtil.makeToast(context, response.body()!!.message)
                        sharedPref.orderData = OrderModel()
                        sharedPref.inOrder = false
                        updateUI()
                    }else{
                        CommonUtil.makeToast(context, response.body()!!.message)
                    }
                }else{

                    // Error responses carry the reason in a JSON "message" field
                    // Uses the activity rather than the adapter context for this toast.
                    CommonUtil.makeToast(mainActivity, CommonUtil.errorMessage(mainActivity, response.errorBody()))

                }
            }

            // Reached on transport errors or when the response cannot be converted. The list
            // dialog stays open, so another reason can still be tapped.
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                hideProgressDialog()
                CommonUtil.handleException(context, t)
            }

        })
    }

    private fun showProgressDialog(message: String) {
        mProgressDialog = DialogUtil.showProgressDialog(context, message, false)
    }

    /**
     * The field is null only before the first request. The reference is not cleared after dismiss.
     */
    private fun hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog!!.dismiss()
        }
    }
}
