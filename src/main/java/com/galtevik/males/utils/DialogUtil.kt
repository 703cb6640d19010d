/*
 * Creates, shows and returns a ProgressDialog; the caller keeps the returned dialog so it can
 * dismiss it later.
 */
package com.galtevik.males.utils

import android.app.ProgressDialog
import android.content.Context

object DialogUtil {

    fun showProgressDialog(context: Context, message: String, cancelable: Boolean): ProgressDialog {
        val dialog = ProgressDialog(context)
        dialog.setMessage(message)
        dialog.setCancelable(cancelable)
        dialog.show()
        return dialog
    }
}
