/*
 * Shows the launch screen. On first run it seeds a default location and language, then plays a
 * fade animation. As the fade starts it fetches the push token and tries to store the device's
 * last known location. Location goes through getCurrentLocationWithPermission, which either
 * requests the GPS permission or calls getCurrentLocation. That method writes
 * mSharedPrefManager.location from the fused client, or writes fixed default coordinates and shows
 * a settings prompt when a provider is off. When the fade ends, the screen opens MainActivity or
 * LoginActivity based on the stored login status and finishes itself.
 */
package com.galtevik.males.UI.Activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout

import com.galtevik.males.R
import com.galtevik.males.app.Constant
import com.galtevik.males.base.ParentActivity
import com.galtevik.males.fcm.MyFirebaseInstanceIDService
import com.galtevik.males.gps.LocationTracker
import com.galtevik.males.utils.CommonUtil
import com.galtevik.males.utils.PermissionUtils
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

class SplashActivity : ParentActivity() {
    private lateinit var fade: Animation

    /**
     * Opens the splash screen with CLEAR_TOP and NEW_TASK. If a splash instance already sits in
     * the task, the activities above it are removed instead of stacking another copy on top.
     */
    fun startActivity(appCompatActivity: AppCompatActivity) {
        val intent = Intent(appCompatActivity, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        appCompatActivity.startActivity(intent)
    }

    /**
     * The check and the write after it make the defaults apply only while firstTime is still
     * false, so only the first launch sets them.
     */
    override fun initializeComponents() {
        // First time opening app
        if(!mSharedPrefManager.firstTime){
            mSharedPrefManager.location = LatLng(24.774265, 46.738586)
            mLanguagePrefManager.appLanguage = "ar"
        }
        mSharedPrefManager.firstTime = true
        fade = AnimationUtils.loadAnimation(mContext, R.anim.alpha)
        setSplash()
    }

    /**
     * Restarts the fade on the root layout and attaches the listener. onAnimationStart starts the
     * token and location work, and onAnimationEnd navigates. Navigation therefore waits only for
     * the animation, not for the asynchronous location result.
     */
    private fun setSplash() {
        fade = AnimationUtils.loadAnimation(mContext, R.anim.alpha)
        findViewById<RelativeLayout>(R.id.rel_splash).clearAnimation()
        //Start Alpha Animation to show the splash
        findViewById<RelativeLayout>(R.id.rel_splash).startAnimation(fade)
        fade.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                MyFirebaseInstanceIDService.getToken(mContext)
                getCurrentLocationWithPermission()
            }

            override fun onAnimationEnd(animation: Animation) {//Redirect to Home Screen after finishing Alpha Animation for Splash
                // loginStatus picks the next screen, and finish() removes the splash so Back does
                // not return to it.
                if (mSharedPrefManager.loginStatus)
                {
                    MainActivity().startActivity(this@SplashActivity)
                    finish()
                }
                else
                {
                    LoginActivity().startActivity(this@SplashActivity)
                    finish()
                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
    }

    /**
     * When canMakeSmores holds for LOLLIPOP_MR1 and the GPS permission is missing, this only
     * requests it (on M and above) with request code GPSEnabling and reads no location. When the
     * permission is granted, or canMakeSmores is false, it reads the location directly.
     */
    private fun getCurrentLocationWithPermission() {
        //check if permission is granted and enabled
        if (PermissionUtils.canMakeSmores(Build.VERSION_CODES.LOLLIPOP_MR1)) {
            if (!PermissionUtils.hasPermissions(mContext, PermissionUtils.GPS_PERMISSION)) {
                CommonUtil.PrintLogE("Permission not granted")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(PermissionUtils.GPS_PERMISSION, Constant.RequestPermission.GPSEnabling)
            }
            else {
                getCurrentLocation()
                CommonUtil.PrintLogE("Permission is granted before")
            }
        }
        else {
            CommonUtil.PrintLogE("SDK minimum than 23")
            getCurrentLocation()
        }
    }

    /**
     * Reads a location only when both the GPS and network providers are enabled. If either is off,
     * it stores the default coordinates and asks the user to turn location on.
     */
    private fun getCurrentLocation() {
        val locationTracker = LocationTracker(mContext)
        val manager = mContext.getSystemService( Context.LOCATION_SERVICE ) as LocationManager
        val GPSEnabled: Boolean = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val NetworkEnabled: Boolean = manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )
        if (GPSEnabled && NetworkEnabled) {
            locationTracker.startLocationTracking()
            // lastLocation is asynchronous, so the preference is written later by these listeners.
            // A null location and a failure both fall back to the same default coordinates.
            locationTracker.fusedLocationClient.lastLocation.addOnSuccessListener(object: OnSuccessListener<Location> {
                    override fun onSuccess(location: Location?) {
                        // No cached location yet: fall back to the default one
                        if (location != null)
                            mSharedPrefManager.location = locationTracker.handleLocationResult(location)
                        else
                            mSharedPrefManager.location = LatLng(24.774265, 46.738586)
                    }
            }).addOnFailureListener(object: OnFailureListener {
                override fun onFailure(it: Exception) {
                    mSharedPrefManager.location = LatLng(24.774265, 46.738586)
                }
            })
            // Runs right after the listeners are registered, before they have fired.
            locationTracker.stopLocationTracking()
        }
        else {
            mSharedPrefManager.location = LatLng(24.774265, 46.738586)
            buildAlertMessageNoGps()
        }
    }

    /**
     * The prompt is not cancelable, so Back or an outside tap cannot dismiss it. Yes opens the
     * system location settings, and No just closes the dialog, leaving the default location
     * stored.
     */
    private fun buildAlertMessageNoGps() {
        val builder = AlertDialog.Builder(mContext)
        builder.setMessage(resources.getString(R.string.your_gps_not_enabled))
            .setCancelable(false)
            .setPositiveButton(mContext.resources.getString(R.string.yes),
                object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    this@SplashActivity.startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
            })
            .setNegativeButton(mContext.resources.getString(R.string.no),
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        di.cancel()
                    }
            })
        val alert = builder.create()
        alert.show()
    }

    /**
     * These ParentActivity overrides give full screen, the activity_splash layout, no toolbar, no
     * back, and false for hideInputType and isRecycle.
     */
    override fun isFullScreen(): Boolean {
        return true
    }

    override fun getLayoutResource(): Int {
        return R.layout.activity_splash
    }

    override fun isEnableToolbar(): Boolean {
        return false
    }

    override fun isEnableBack(): Boolean {
        return false
    }

    override fun hideInputType(): Boolean {
        return false
    }

    override fun isRecycle(): Boolean {
        return false
    }
}
