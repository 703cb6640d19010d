/*
 * Base view holder that forwards item clicks to an OnItemClickListener, passing the clicked view
 * and the adapter position as it is when the click happens.
 */
package com.galtevik.males.base

import android.support.v7.widget.RecyclerView
import android.view.View

import com.galtevik.males.listners.OnItemClickListener

open class ParentRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var clickableRootView: View? = null

    /**
     * The click target is chosen once, here, so setClickableRootView must be called first. A root
     * view set afterwards gets no listener, and clicks stay on itemView.
     */
    fun setOnItemClickListener(itemClickListener: OnItemClickListener?){
        if (clickableRootView != null)
            clickableRootView!!.setOnClickListener{
                itemClickListener?.onItemClick(it, adapterPosition)
            }
        else
            itemView.setOnClickListener {
                itemClickListener?.onItemClick(it, adapterPosition)
            }
    }

    fun setClickableRootView(clickableRootView: View) {
        this.clickableRootView = clickableRootView
    }

    fun findViewById(viewId: Int): View? {
        return itemView.findViewById(viewId)
    }

}
