/*
 * Shows a long toast whose view is inflated from a custom layout holding the message. Each
 * makeToast call builds and shows a new Toast from the stored context.
 */
package com.galtevik.males.UI.Views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.galtevik.males.R

class Toaster(mContext: Context) : Toast(mContext) {
    internal var mContext: Context

    init {
        this.mContext = mContext
    }

    fun makeToast(message: String) {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with a null parent, so the root's layout attributes are not applied.
        val layout = inflater.inflate(R.layout.toast_custom_layout, null)
        val text = layout.findViewById<TextView>(R.id.tv_toast_message)

        val toast = Toast(mContext)
        text.text = message
        toast.view = layout
        toast.duration = Toast.LENGTH_LONG
        toast.show()
    }

}
