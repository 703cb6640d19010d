/*
 * Shows a list of names as rows that alternate in colour, each using the fixed
 * recycler_dialog_list_row layout. A tap on a row's title is reported to the adapter's
 * itemClickListener together with the row's position.
 */
package com.galtevik.males.UI.Adapters

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galtevik.males.R
import com.galtevik.males.base.ParentRecyclerAdapter
import com.galtevik.males.base.ParentRecyclerViewHolder
import com.galtevik.males.models.list.ListModel
import java.util.ArrayList

class ListDialogsAdapter(context: Context, data: ArrayList<ListModel>) : ParentRecyclerAdapter<ListModel>(context, data) {

    override fun onBindViewHolder(holder: ParentRecyclerViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder

        val model = data[position]

        viewHolder.tv_row_title.text = model.name


        when {
            // Even positions get white and odd ones get the accent colour, so position 0 is white
            // and position 3 is accent. Both branches set a colour, so a reused row never keeps
            // its previous one.
            position % 2 == 0 -> viewHolder.tv_row_title.setBackgroundColor(ContextCompat.getColor(mcontext, R.color.colorWhite))
            else -> viewHolder.tv_row_title.setBackgroundColor(ContextCompat.getColor(mcontext, R.color.colorAccent))
        }

        viewHolder.tv_row_title.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // Passes the position captured at bind time. itemClickListener must be set before
                // any title is tapped, because !! throws on null.
                itemClickListener!!.onItemClick(view,position)
            }
        })
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParentRecyclerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_dialog_list_row, parent, false)
        return ViewHolder(view)
    }


    protected inner class ViewHolder(itemView: View) : ParentRecyclerViewHolder(itemView) {

        var tv_row_title: TextView

        init {
            setClickableRootView(itemView)
            tv_row_title = itemView.findViewById<TextView>(R.id.tv_row_title)
        }

    }

}
