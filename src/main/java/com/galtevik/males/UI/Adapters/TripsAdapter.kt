/*
 * Fills trip-history rows from a list of TripModel, using the data, layoutId and itemClickListener
 * held by ParentRecyclerAdapter. onCreateViewHolder inflates the given layout and hands the base
 * adapter's click listener to each new holder, whose init registers the row's root view as
 * clickable. onBindViewHolder then writes the trip number, date, both addresses and a localized
 * status label into that row.
 */
package com.galtevik.males.UI.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.galtevik.males.R
import com.galtevik.males.base.ParentRecyclerAdapter
import com.galtevik.males.base.ParentRecyclerViewHolder
import com.galtevik.males.models.trip.TripModel

import java.util.ArrayList

class TripsAdapter(context: Context, data: ArrayList<TripModel>, layoutId: Int) : ParentRecyclerAdapter<TripModel>(context, data, layoutId) {

    /**
     * Kept because the constructor parameter is not a property. It is used for inflating rows and
     * reading string resources.
     */
    private val mContext: Context = context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentRecyclerViewHolder {
        val view = LayoutInflater.from(mContext).inflate(layoutId, parent, false)
        val viewHolder = ViewHolder(view)
        // Passes the itemClickListener held at creation time to this holder.
        viewHolder.setOnItemClickListener(itemClickListener)
        return viewHolder
    }


    /**
     * Three statuses, pending, driver accepted and driver started, all show the current label. Any
     * other or null status shows an empty string, so a new server status appears blank until it is
     * added to the when.
     */
    override fun onBindViewHolder(holder: ParentRecyclerViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        val tripModel = data[position]
        // Formatted with the default locale: if the trip_number string were "Trip" and the id 42,
        // the text is "Trip: 42".
        viewHolder.txvItemTripNumber.text = String.format("%s: %d", mContext.getString(R.string.trip_number), tripModel.id)
        viewHolder.txvItemTripDate.text = tripModel.date
        viewHolder.txvItemTripStart.text = tripModel.start_location_address
        viewHolder.txvItemTripArrive.text = tripModel.arrive_location_address
        // Map the server-side order status to a display label
        viewHolder.txvItemTripStatus.text = when (tripModel.status) {

            "client_new_order_pending" -> mContext.getString(R.string.current)
            "client_cancel_order" -> mContext.getString(R.string.canceled)
            "no_drivers_for_order" -> mContext.getString(R.string.un_completed)

            "driver_accept_order" -> mContext.getString(R.string.current)
            "driver_finish_order" -> mContext.getString(R.string.finished)
            "driver_start_order" -> mContext.getString(R.string.current)
            else -> ""

        }
    }

    /**
     * Looks up the five row views once per holder, so binding only sets text.
     */
    class ViewHolder(itemView: View) : ParentRecyclerViewHolder(itemView) {

        val txvItemTripNumber: TextView = itemView.findViewById(R.id.txv_item_trip_number)
        val txvItemTripDate: TextView = itemView.findViewById(R.id.txv_item_trip_date)
        val txvItemTripStart: TextView = itemView.findViewById(R.id.txv_item_trip_start)
        val txvItemTripArrive: TextView = itemView.findViewById(R.id.txv_item_trip_arrive)
        val txvItemTripStatus: TextView = itemView.findViewById(R.id.txv_item_trip_status)

        /**
         * Registers the root view with the base holder so that a tap anywhere on the row counts as
         * an item click.
         */
        init {
            setClickableRootView(itemView)
        }

    }

}
