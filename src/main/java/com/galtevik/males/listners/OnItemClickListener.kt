/*
 * Receives the clicked row's view and its position in the adapter.
 */
package com.galtevik.males.listners

import android.view.View

interface OnItemClickListener {
    fun onItemClick(view: View, position: Int)
}
