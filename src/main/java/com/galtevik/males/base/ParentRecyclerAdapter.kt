package com.galtevik.males.base

import android.content.Context
import android.support.v7.widget.RecyclerView

import com.galtevik.males.listners.OnItemClickListener

import java.util.ArrayList

/**
 * Holds the rows and the row layout; subclasses bind them. The 2-arg form is for adapters with a
 * fixed row layout.
 */
abstract class ParentRecyclerAdapter<T>(context: Context, protected var data: ArrayList<T>, protected val layoutId: Int) :
        RecyclerView.Adapter<ParentRecyclerViewHolder>() {

    protected val mcontext: Context = context
    protected var itemClickListener: OnItemClickListener? = null

    /**
     * layoutId 0 means this class supplies no row layout.
     */
    constructor(context: Context, data: ArrayList<T>) : this(context, data, 0)

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    fun updateAll(list: ArrayList<T>) {
        // The list itself is kept, not copied, so later changes by the caller show in the adapter.
        data = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = data.size
}
