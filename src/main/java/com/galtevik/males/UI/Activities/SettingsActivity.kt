/*
 * Shows the stored user's profile fields and the app settings. From here the user can open profile
 * editing, toggle notifications, switch language, rate the app, read the terms, or log out. The
 * fields are filled from mSharedPrefManager.userData. The notification switch sends a toggle
 * request, and on success saves the returned user and redraws the fields from it, so the stored
 * copy and the screen match. Choosing a language or confirming logout starts SplashActivity and
 * finishes this activity.
 */
package com.galtevik.males.UI.Activities

import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.PopupMenu

import com.galtevik.males.R
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.models.user.UserModel
import com.galtevik.males.models.user.UserResponse
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.utils.CommonUtil

import kotlinx.android.synthetic.main.activity_settings.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response


class SettingsActivity : ParentActivity() {

    var active:Boolean = false
    private var msgReceiver: BroadcastReceiver? = null

    fun startActivity(appCompatActivity: AppCompatActivity) {
        val intent = Intent(appCompatActivity, SettingsActivity::class.java)
        appCompatActivity.startActivity(intent)
    }

    override fun initializeComponents() {
        setToolbarTitle(getString(R.string.settings))

        // The profile fields are read from preferences once, at setup. Afterwards they change only
        // when a notification toggle succeeds.
        setUserData(mSharedPrefManager.userData)

        btn_settings_profile_edit.setOnClickListener {
            ProfileActivity().startActivity(this)
        }

        // This uses a click listener, not a checked-change listener. The switch flips on tap, and
        // after a successful response setUserData sets it to the is_notify value the server
        // returned.
        swh_settings_general_notifications_value.setOnClickListener {
            // token and appLanguage are force-unwrapped, so a null stored value throws on tap
            // before any request is sent.
            notificationToggle(mSharedPrefManager.token!!, "android", mLanguagePrefManager.appLanguage!!, "1.0.0")
        }

        // Any stored language other than "en", including null, is shown as Arabic; setNewLanguage
        // repeats the same mapping.
        txv_settings_general_language_value.setText(if (mLanguagePrefManager.appLanguage == "en") "English" else "العربية")
        rel_settings_general_language.setOnClickListener {
            setNewLanguage()
        }
        rel_settings_general_rate_app.setOnClickListener {
            CommonUtil.RateApp(mContext as AppCompatActivity)
        }
        rel_settings_about_app_terms_conditions.setOnClickListener {
            TermsActivity().startActivity(this)
        }
        txv_settings_about_app_log_out.setOnClickListener {
            buildAlertMessageLogOut()
        }
    }

    private fun setUserData(userIn: UserModel) {
        txv_settings_profile_user_name_value.setText(userIn.full_name)
        txv_settings_profile_mobile_value.setText(userIn.mobile)
        txv_settings_profile_email_value.setText(userIn.email)
        swh_settings_general_notifications_value.setChecked(userIn.is_notify.toBoolean())
    }

    private fun notificationToggle(token: String, os: String, lang: String, version: String) {
        showProgressDialog(getString(R.string.please_wait))
        RetroWeb.getClient().create(ServiceApi::class.java).notificationToggle(token, os, lang, version).enqueue(object : Callback<UserResponse> {

            override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                hideProgressDialog()
                if (response.isSuccessful) {
                    if (response.body()!!.isSuccessful) {
                        // The returned user is saved before the fields are redrawn. That way a
                        // later visit to this screen, which reads preferences, shows the same
                        // value the server sent back.
                        mSharedPrefManager.userData = response.body()!!.data
                        setUserData(response.body()!!.data)
                    } else {
                        CommonUtil.makeToast(mContext, response.body()!!.message)
                    }
                } else {
                    CommonUtil.makeToast(mContext, CommonUtil.errorMessage(mContext, response.errorBody()))
                }
            }

            override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                hideProgressDialog()

                CommonUtil.handleException(mContext, t)
            }
        })
    }

    private fun setNewLanguage() {
        // If the tapped item matches neither id, this empty value is what gets stored. The label
        // mapping then shows it as Arabic.
        var chosenLanguage = ""
        val popup = PopupMenu(this, txv_settings_general_language_value)
        popup.menuInflater.inflate(R.menu.lang_popup, popup.menu)
        popup.setOnMenuItemClickListener { item ->
            when (item?.itemId) {
                R.id.lang_arabic -> {
                    chosenLanguage = "ar"
                }
                R.id.lang_english -> {
                    chosenLanguage = "en"
                }
            }
            // The new label is set here, but the activity finishes right after and the flow
            // restarts at SplashActivity.
            mLanguagePrefManager.appLanguage = chosenLanguage
            txv_settings_general_language_value.setText(if (mLanguagePrefManager.appLanguage == "en") "English" else "العربية")
            SplashActivity().startActivity(this)
            finish()
            // Returning true marks the menu click as handled.
            true
        }
        popup.show()
    }

    private fun buildAlertMessageLogOut() {
        val builder = AlertDialog.Builder(mContext)
        // Because the dialog is not cancelable, back presses and outside taps do nothing; only Yes
        // or No closes it.
        builder.setMessage(resources.getString(R.string.are_you_sure))
                .setCancelable(false)
                .setPositiveButton(mContext.resources.getString(R.string.yes), DialogInterface.OnClickListener { dialog, id ->
                    mSharedPrefManager.Logout()
                    SplashActivity().startActivity(this)
                    finish()
                })
                .setNegativeButton(mContext.resources.getString(R.string.no), DialogInterface.OnClickListener { dialog, id -> dialog.cancel() })
        val alert = builder.create()
        alert.show()
    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_settings
    }

    override fun hideInputType(): Boolean {
        return false
    }

    override fun isEnableBack(): Boolean {
        return true
    }

    override fun isEnableToolbar(): Boolean {
        return true
    }

    override fun isFullScreen(): Boolean {
        return false
    }

    override fun isRecycle(): Boolean {
        return false
    }

}
