/*
 * Binds notification rows into a RecyclerView and lets callers take rows out and put them back
 * with item-level change notices. onCreateViewHolder inflates the layoutId given to the
 * constructor and passes itemClickListener to each holder. onBindViewHolder shades unseen rows and
 * fills three text views from data[position]. removeItem and restoreItem change the same data list
 * the binder reads, and each one issues its matching notify call right after the change.
 */
package com.galtevik.males.UI.Adapters

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.galtevik.males.R
import com.galtevik.males.base.ParentRecyclerAdapter
import com.galtevik.males.base.ParentRecyclerViewHolder
import com.galtevik.males.models.notification.NotificationModal
import java.util.ArrayList

class NotificationsAdapter(context: Context, data: ArrayList<NotificationModal>, layoutId: Int) : ParentRecyclerAdapter<NotificationModal>(context, data, layoutId) {
    private val mContext: Context = context

    override fun onBindViewHolder(holder: ParentRecyclerViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        val notificationModal = data[position]

        // Only unseen notifications (is_seen == 0) get the light gray background; any other value
        // clears it, so a reused row does not keep it.
        if (notificationModal.is_seen == 0) {
            viewHolder.relNotificationData.setBackgroundColor(ContextCompat.getColor(mContext, R.color.light_gray))
        } else {
            viewHolder.relNotificationData.background = null
        }

        viewHolder.txvNotificationTitle.text = notificationModal.ago
        viewHolder.txvNotificationTime.text = notificationModal.created_at
        viewHolder.txvNotificationBody.text = notificationModal.value

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentRecyclerViewHolder {
        val view = LayoutInflater.from(mContext).inflate(layoutId, parent, false)
        val viewHolder = ViewHolder(view)
        viewHolder.setOnItemClickListener(itemClickListener)
        return viewHolder
    }


    fun removeItem(position: Int) {
        // position must lie in 0 until data.size, otherwise removeAt throws. The removed item is
        // not returned, so a caller who wants to restore it must keep its own reference.
        data.removeAt(position)
        // notify the item removed by position
        // to perform recycler view delete animations
        // NOTE: don't call notifyDataSetChanged()
        notifyItemRemoved(position)
    }

    fun restoreItem(item: NotificationModal, position: Int) {
        // position may range from 0 to data.size, where data.size appends at the end. For example,
        // restoreItem(item, 2) after removeItem(2) puts the item back at index 2 if nothing else
        // changed in between.
        data.add(position, item)
        // notify item added by position
        notifyItemInserted(position)
    }

    internal class ViewHolder
    (itemView: View) : ParentRecyclerViewHolder(itemView) {
        val txvNotificationTitle: TextView = itemView.findViewById(R.id.txv_notification_title)
        val txvNotificationTime: TextView = itemView.findViewById(R.id.txv_notification_time)
        val txvNotificationBody: TextView = itemView.findViewById(R.id.txv_notification_body)
        val relNotificationData:RelativeLayout=itemView.findViewById(R.id.rel_notification_data) as RelativeLayout

        init {
            setClickableRootView(itemView)
        }
    }
}
