/*
 * Runs the last registration screen, set up through ParentActivity's hooks as a full-screen page
 * with no toolbar and no back handling. The first button swaps the video panel for a hint and a
 * login link, and hides itself. The login link then opens LoginActivity and closes this screen, so
 * the two taps are expected in that order.
 */
package com.galtevik.males.UI.Activities.RegisterActivities

import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.galtevik.males.R
import com.galtevik.males.UI.Activities.LoginActivity
import com.galtevik.males.base.ParentActivity
import kotlinx.android.synthetic.main.activity_fifth_register.*

class FifthRegisterActivity : ParentActivity() {
    override fun getLayoutResource(): Int {
        return R.layout.activity_fifth_register
    }

    override fun initializeComponents() {
        btn_fifth_register_go_next_register.setOnClickListener {
            lin_fifth_register_video.visibility = View.GONE
            txv_fifth_register_hint.visibility = View.VISIBLE
            lin_fifth_register_go_login.visibility = View.VISIBLE
            btn_fifth_register_go_next_register.visibility = View.GONE
        }

        lin_fifth_register_go_login.setOnClickListener {
            LoginActivity().startActivity(this)

            // finish() removes this screen, so going back from login does not return to it.
            finish()
        }
    }

    override fun isFullScreen(): Boolean {
        return true
    }

    override fun isEnableToolbar(): Boolean {
        return false
    }

    override fun hideInputType(): Boolean {
        return false
    }

    override fun isEnableBack(): Boolean {
        return false
    }

    override fun isRecycle(): Boolean {
        return false
    }


    // Only the passed activity and this class are used to build the Intent, so any instance, even
    // a fresh one, can launch it.
    fun startActivity(appCompatActivity: AppCompatActivity) {
        appCompatActivity.startActivity(Intent(appCompatActivity, FifthRegisterActivity::class.java))
    }
}
