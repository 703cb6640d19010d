/*
 * Checks the main screen of a logged-in driver under Robolectric. The map's camera and its single
 * marker start at the stored location and move to a tapped point, and the drawer header shows the
 * stored user. Each drawer item and the bell start their own screen, and the availability image
 * toggles the driver's state on the server. Every test calls TestSupport.loggedIn() before
 * building MainActivity, and the assertions then compare the screen with the stored preferences.
 */
package com.galtevik.males

import backend.BackendStub
import com.galtevik.males.UI.Activities.ComplaintsActivity
import com.galtevik.males.UI.Activities.GaltevikCardActivity
import com.galtevik.males.UI.Activities.InvitationActivities.InviteClientActivity
import com.galtevik.males.UI.Activities.InvitationActivities.InviteDriverActivity
import com.galtevik.males.UI.Activities.MainActivity
import com.galtevik.males.UI.Activities.NotificationsActivity
import com.galtevik.males.UI.Activities.QuestionsActivity
import com.galtevik.males.UI.Activities.SettingsActivity
import com.galtevik.males.UI.Activities.TripActivities.MyTripsActivity
import com.galtevik.males.UI.Activities.TripActivities.WeekTripsActivity
import com.galtevik.males.UI.Activities.WalletActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainTest {
    /**
     * setup() moves the activity through create, start, resume and visible, so its views, drawer
     * and map fragment exist when a test touches them.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun mapShowsStoredLocationTapMarksPointAndDrawerShowsUser() {
        TestSupport.loggedIn()
        val main = main()
        var map: GoogleMap? = null
        (main.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        assertEquals(TestSupport.prefs().location, map!!.cameraTarget)
        assertEquals(TestSupport.prefs().location, map!!.markers.single().position)
        val tap = LatLng(24.7, 46.6)
        map!!.performClick(tap)
        assertEquals(TestSupport.prefs().location, map!!.markers.single().position) // the tap does not wait on the Geocoder
        // The marker moves only after the lookup mentioned above completes, so the looper is idled
        // until its position equals the tapped point.
        TestSupport.idleUntil { map!!.markers.single().position == tap }
        // Robolectric's Geocoder finds no address, so the app's own fallback title is used
        assertEquals("No location detected", map!!.markers.single().title)
        val header = main.nav_view.getHeaderView(0)
        assertEquals("Driver 0001", header.findViewById<android.widget.TextView>(R.id.txv_nav_header_user_name)!!.text.toString())
        assertEquals("1234-ABC", header.findViewById<android.widget.TextView>(R.id.txv_nav_header_plate)!!.text.toString())
        assertEquals("GLT0001", header.findViewById<android.widget.TextView>(R.id.txv_nav_header_reefer_code)!!.text.toString())
    }

    @Test
    fun drawerItemsAndBellOpenTheirScreens() {
        TestSupport.loggedIn()
        val main = main()
        // Maps each drawer menu id to the activity it must start, and the loop checks them one by
        // one on the same MainActivity.
        val items = mapOf(R.id.nav_item_trips to MyTripsActivity::class.java, R.id.nav_item_coming_reserves to WeekTripsActivity::class.java,
            R.id.nav_item_wallet to WalletActivity::class.java, R.id.nav_item_galtevik_card to GaltevikCardActivity::class.java,
            R.id.nav_item_notifications to NotificationsActivity::class.java, R.id.nav_item_invite_client to InviteClientActivity::class.java,
            R.id.nav_item_invite_driver to InviteDriverActivity::class.java, R.id.nav_item_complaints to ComplaintsActivity::class.java,
            R.id.nav_item_common_questions to QuestionsActivity::class.java, R.id.nav_item_settings to SettingsActivity::class.java)
        for ((item, screen) in items) {
            // Before each item the drawer is opened without animation, so that every selection is
            // made from an open drawer.
            main.drawer_layout.openDrawer(main.nav_view, false)
            main.nav_view.menu.performIdentifierAction(item, 0)
            // nextStartedActivity takes the intent off the queue, so each pass reads only the
            // activity that its own item started.
            val started = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            // Only the coming-reserves item is also checked for the is_coming extra set to true.
            if (item == R.id.nav_item_coming_reserves) assertEquals(true, started.getBooleanExtra("is_coming", false))
        }
        main.img_app_bar_notifications.performClick()
        assertEquals(NotificationsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun availabilityImageTogglesOnServerAndShowsIt() {
        TestSupport.loggedIn()
        val main = main()
        // A fresh driver starts unavailable. One tap flips that, and afterwards the screen label,
        // the stored user and the stub's driver record must all read available.
        assertEquals("Unavailable", main.tv_availability.text.toString())
        main.img_app_bar_main.performClick()
        TestSupport.waitToast("You are now available")
        assertEquals("Available", main.tv_availability.text.toString())
        assertEquals("true", TestSupport.prefs().userData.available)
        assertEquals("true", BackendStub.st.driver("0500000001")!!.available)
    }

    @Test
    fun availabilityShowsRefusalMessageAndConnectionError() {
        TestSupport.loggedIn()
        val main = main()
        // An expired token makes the server refuse the toggle, and its own message is shown as the
        // toast.
        TestSupport.prefs().token = "Bearer expired"
        main.img_app_bar_main.performClick()
        TestSupport.waitToast("Unauthenticated, please log in again")
        // With no network, the same tap ends in the generic connection-error toast.
        TestSupport.offline()
        main.img_app_bar_main.performClick()
        TestSupport.waitToast("Connection error, please try again")
        // Restores the stub backend before the final checks, because neither failed tap may change
        // the label or the stored availability.
        TestSupport.backend()
        assertEquals("Unavailable", main.tv_availability.text.toString())
        assertEquals("false", TestSupport.prefs().userData.available)
    }
}
