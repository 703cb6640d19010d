/*
 * Robolectric tests of the paths SplashActivity takes at launch: a fresh install, a logged-in
 * driver with a location fix and a push token, and GPS switched off. Each test prepares app state
 * (preferences, permissions, and the shadow LocationManager held in locations) before building the
 * splash. It then runs the looper until the splash has started an activity or shown a dialog.
 * Robolectric gives each test a new application, so the state set in one test does not carry into
 * the next.
 */
package com.galtevik.males

import android.content.DialogInterface.BUTTON_POSITIVE
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.galtevik.males.UI.Activities.LoginActivity
import com.galtevik.males.UI.Activities.MainActivity
import com.galtevik.males.UI.Activities.SplashActivity
import com.galtevik.males.fcm.MyFirebaseInstanceIDService
import com.galtevik.males.preferences.LanguagePrefManager
import com.galtevik.males.utils.PermissionUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun freshInstallSplashReachesLoginInArabic() {
        // Only the backend is started, with no firstRun or loggedIn, so the splash sees empty
        // preferences, as on a first install.
        TestSupport.backend()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestSupport.idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        val login = TestSupport.next(splash, LoginActivity::class.java)
        // A fresh install defaults to Arabic. The stored latitude equals the one
        // TestSupport.firstRun writes, which lets firstRun reproduce this state.
        assertEquals("ar", LanguagePrefManager(RuntimeEnvironment.getApplication()).appLanguage)
        assertEquals(24.774265, TestSupport.prefs().location.latitude, 1e-9)
        assertEquals("ar", login.resources.configuration.locale.language)
    }

    /**
     * app and locations are initialized per test instance and shared by its tests. locations is
     * the shadow used to enable providers and set fixes.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))

    @Test
    fun loggedInSplashAsksPushTokenStoresLastFixAndOpensMain() {
        TestSupport.loggedIn()
        shadowOf(app).grantPermissions(*PermissionUtils.GPS_PERMISSION)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // loggedIn stored the firstRun location, so a longitude of 39.8262 afterwards proves the
        // splash replaced it with this last known fix.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 21.4225; longitude = 39.8262 })
        // The preset token is expected to be replaced. The final check for the stub-fcm- prefix
        // shows that the splash requested a new one.
        MyFirebaseInstanceIDService.deviceToken = "token"
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestSupport.idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals(39.8262, TestSupport.prefs().location.longitude, 1e-9)
        assertTrue(MyFirebaseInstanceIDService.deviceToken.startsWith("stub-fcm-"))
    }

    @Test
    fun gpsOffOffersLocationSettings() {
        shadowOf(app).grantPermissions(*PermissionUtils.GPS_PERMISSION)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // GPS is disabled while the network provider is enabled and permission is granted, so the
        // splash shows a dialog instead of moving on.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestSupport.idleUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(splash.getString(R.string.your_gps_not_enabled), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(BUTTON_POSITIVE).performClick()
        // A condition of true runs exactly one 20 ms looper step, enough for the button's action
        // to be handled.
        TestSupport.idleUntil { true }
        // The sequence consumes started intents until one matches or the queue returns null, since
        // the splash may have started others first.
        assertTrue(generateSequence { shadowOf(splash).nextStartedActivity }.any { it.action == Settings.ACTION_LOCATION_SOURCE_SETTINGS })
    }
}
