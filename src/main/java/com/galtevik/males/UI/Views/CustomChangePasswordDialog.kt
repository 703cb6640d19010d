/*
 * Shows a centred, full-width dialog where the user types the old password and a new one and sends
 * them to the change-password endpoint. A submit click runs local checks first. Only when they
 * pass does it build the request from the stored token and app language. A progress dialog covers
 * the call and is hidden in both the response and the failure callbacks. On a confirmed success
 * the user sees a toast and the dialog closes; otherwise the server message, the error body or the
 * exception is reported, and the dialog stays open for another try.
 */
package com.galtevik.males.UI.Views

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import com.galtevik.males.R
import com.galtevik.males.models.user.UserResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.preferences.LanguagePrefManager
import com.galtevik.males.preferences.SharedPrefManager
import com.galtevik.males.utils.CommonUtil
import com.galtevik.males.utils.DialogUtil
import com.galtevik.males.utils.ValidationUtils
import kotlinx.android.synthetic.main.custom_change_password_dialog.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CustomChangePasswordDialog : Dialog {

    private var mSharedPref: SharedPrefManager
    /**
     * Holds the progress dialog of the request in flight, so the callbacks can dismiss it; it
     * stays null until the first submit.
     */
    private var mProgressDialog: ProgressDialog? = null
    private var mLangPref: LanguagePrefManager
    private var mContext: Context

    constructor(
        mContext: Context,
        mSharedPref: SharedPrefManager,
        mLangPref: LanguagePrefManager
    ) : super(mContext) {
        this.mContext = mContext
        this.mSharedPref = mSharedPref
        this.mLangPref = mLangPref
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_change_password_dialog)
        // A transparent window background lets the layout draw its own shape instead of the
        // default dialog frame.
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window!!.setGravity(Gravity.CENTER)
        val dialogColor : ColorDrawable = ColorDrawable (Color.TRANSPARENT)
        window!!.setBackgroundDrawable(dialogColor)
        setCancelable(true)
        handleAction()
    }

    private fun handleAction() {
        btn_change_password_submit.setOnClickListener {
            if (validations()) {
                // The token and the app language are asserted non-null, so a missing value throws
                // NullPointerException on the click. The OS name and version are fixed strings
                // sent with every request.
                changePassword(mSharedPref.token!!, "android", mLangPref.appLanguage!!, "1.0.0", edt_change_password_old.text.toString(), edt_change_password_new.text.toString())
            }
        }
    }

    private fun changePassword(token: String, os: String, lang: String, version: String, oldPassword: String, newPassword: String) {
        var progress_dialog_message = mContext.getString(R.string.please_wait)

        showProgressDialog(progress_dialog_message)
        RetroWeb.getClient().create(ServiceApi::class.java)
            .changePassword(token, os, lang, version, oldPassword, newPassword)
            .enqueue(object : Callback<UserResponse> {
                override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                    hideProgressDialog()
                    // Success is checked at two levels: the HTTP status first, then the
                    // isSuccessful flag inside the body, whose non-null state is asserted.
                    if (response.isSuccessful()) {
                        if (response.body()!!.isSuccessful) {
                            CommonUtil.makeToast(mContext, mContext.getString(R.string.password_changed_succ))
                            dismiss()
                        }
                        else
                            CommonUtil.makeToast(mContext, response.body()!!.message)
                    } else {
                        // A non-2xx status has no parsed body, so the text for the toast comes
                        // from the raw error body.
                        CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                    }
                }

                override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                    hideProgressDialog()
                    CommonUtil.handleException(mContext, t)
                }
            })
    }

    /**
     * The checks stop at the first failing field, so only one error is shown at a time. For
     * example, old "abc" and new "12345" pass both empty checks, then fail the length check
     * because 5 < 6.
     */
    private fun validations(): Boolean {
        // Only exactly empty text is rejected here; a value made only of spaces passes and is sent
        // as typed.
        if (edt_change_password_old!!.text.toString() == "") {
            ValidationUtils.emptyValidation(edt_change_password_old, mContext.getString(R.string.please_fill_old_password))
            return false
        }

        if (edt_change_password_new!!.text.toString() == "") {
            ValidationUtils.emptyValidation(edt_change_password_new, mContext.getString(R.string.please_fill_new_password))
            return false
        }

        if (edt_change_password_new!!.text.length < 6) {
            ValidationUtils.checkPassSize(edt_change_password_new, mContext.getString(R.string.password_less_six_letters), 6)
            return false
        }

        return true
    }

    private fun showProgressDialog(message: String) {
        mProgressDialog = DialogUtil.showProgressDialog(mContext, message, false)
    }

    private fun hideProgressDialog() {
        // Does nothing when no progress dialog has been created yet.
        mProgressDialog?.dismiss()

    }

}
