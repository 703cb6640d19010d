/*
 * Runs the driver's trip screens under Robolectric against the in-process BackendStub: the weekly
 * summary with week paging, the week's trip list, the trip details page with map, figures and
 * complaint dialog, and the error paths. Each test creates its orders through BackendStub and the
 * app's own ServiceApi client before opening the screen, then waits for the asynchronous loads
 * before asserting. The expected texts follow from the stub's rules: finishing a trip stores the
 * cost split and the cash paid, and the weekly details route adds those up over the
 * Saturday-to-Friday week.
 */
package com.galtevik.males

import android.content.Intent
import android.view.View
import backend.BackendStub
import com.galtevik.males.UI.Activities.TripActivities.MyTripsActivity
import com.galtevik.males.UI.Activities.TripActivities.TripDetailsActivity
import com.galtevik.males.UI.Activities.TripActivities.WeekTripsActivity
import com.galtevik.males.UI.Views.CustomDriverComplaintDialog
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import kotlinx.android.synthetic.main.activity_my_trips.*
import kotlinx.android.synthetic.main.activity_trip_details.*
import kotlinx.android.synthetic.main.activity_week_trips.*
import kotlinx.android.synthetic.main.custom_driver_complaint_dialog.*
import kotlinx.android.synthetic.main.item_my_trips_recycler.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class TripsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so each test starts logged in and ServiceApi calls have a token.
     */
    @Before
    fun setUp() = TestSupport.loggedIn()

    /** An order of the stand-in's first client (28.30 SAR) driven to finished through the app's API, 30 SAR paid cash. */
    private fun finishedOrder(): Int {
        val api = RetroWeb.getClient().create(ServiceApi::class.java)
        // The `!!` throws if setUp left no token.
        val token = TestSupport.prefs().token!!
        // The order starts pending, and the stub's routes accept each step only from the previous
        // status: accept needs PENDING, start needs ACCEPTED, finish needs STARTED. The three
        // calls below must therefore stay in this order. Their responses are not checked, so a
        // refused step only shows up later as a failed assertion.
        val id = BackendStub.addOrder("0500000001")
        api.acceptRefuseOrder(token, "en", id, "accept", 24.7, 46.7).execute()
        api.updateTrip("driver/start/trip", token, "en", id, 24.7, 46.7).execute()
        // 30.0 is the cash the client paid. It becomes the order's cash value, which is why "30.00
        // SAR" appears as cash in the tests.
        api.finishTrip(token, "en", id, 30.0, 24.7, 46.7).execute()
        return id
    }

    @Test
    fun myTripsShowWeekFiguresStepByWeekAndOpenAFinishedTrip() {
        val id = finishedOrder()
        // A second order that stays pending. It appears in the week's list but adds nothing to the
        // finished figures. It also leaves the accept rate at 100.0, because pending orders are
        // not counted as answered.
        BackendStub.addOrder("0500000001")
        val trips = TestSupport.fromDrawer(R.id.nav_item_trips, MyTripsActivity::class.java)
        // The stub's weeks run from Saturday to Friday, so the label expected here is that
        // Saturday and the Friday six days later.
        val sat = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY))
        TestSupport.idleUntil { trips.txv_my_trips_week.text == "$sat:${sat.plusDays(6)}" }
        // The expected figures come from the details route. The week balance 28.30 is the sum of
        // finished total costs. The driver's share is 24.05 and the cash is 30.00. The total is
        // the share minus the cash: 24.05 - 30.00 = -5.95.
        assertEquals(listOf("5.0", "100.0", "28.30 SAR", "24.05 SAR", "30.00 SAR", "-5.95 SAR"), TestSupport.texts(trips.txv_my_trips_rates,
            trips.txv_my_trips_percentage, trips.txv_my_trips_week_balance, trips.txv_my_trips_trips_income, trips.txv_my_trips_income_cash, trips.txv_my_trips_total))
        trips.img_my_trips_previous_week.performClick()
        TestSupport.idleUntil { trips.txv_my_trips_week.text == "${sat.minusDays(7)}:${sat.minusDays(1)}" }
        // Both orders were created today, so the previous week has no finished trips and its
        // balance is zero.
        assertEquals("0.00 SAR", trips.txv_my_trips_week_balance.text.toString())
        trips.img_my_trips_next_week.performClick()
        TestSupport.idleUntil { trips.txv_my_trips_week.text == "$sat:${sat.plusDays(6)}" }
        trips.lin_my_week_trips_details.performClick()
        val week = TestSupport.next(trips, WeekTripsActivity::class.java)
        // The list is sorted by descending id. The finished order was created first, so it has the
        // lower id and is the second row (index 1), after the pending one.
        TestSupport.idleUntil { week.rvRecycle.childCount == 2 }
        val row = week.rvRecycle.getChildAt(1)
        assertEquals(listOf("Trip number: $id", "Finished"), TestSupport.texts(row.txv_item_trip_number, row.txv_item_trip_status))
        row.performClick()
        assertEquals(id, TestSupport.next(week, TripDetailsActivity::class.java).intent.getIntExtra("order_id", 0))
    }

    @Test
    fun finishedTripDetailsShowMapAndFiguresAndSendAComplaint() {
        val id = finishedOrder()
        val details = Robolectric.buildActivity(TripDetailsActivity::class.java,
            Intent(app, TripDetailsActivity::class.java).putExtra("order_id", id)).setup().get()
        // The details load asynchronously; a non-empty client name shows the response has been
        // bound.
        TestSupport.idleUntil { details.txv_trip_details_client_name_value.text.isNotEmpty() }
        var map: GoogleMap? = null
        (details.supportFragmentManager.findFragmentById(R.id.trip_details_map) as SupportMapFragment).getMapAsync { map = it }
        val pickup = LatLng(24.7743, 46.7386)
        val drop = LatLng(24.7114, 46.6744)
        assertEquals(listOf(LatLng(24.774265, 46.738586), pickup, drop), map!!.markers.map { it.position })
        // Exactly one polyline is expected, running from pickup straight to drop.
        assertEquals(listOf(pickup, drop), map!!.polylines.single().points)
        assertEquals(listOf("Ahmed Ali", "King Fahd Road, Al Olaya, Riyadh", "8.400 km", "1200 sec", "1.50 SAR", "28.30 SAR", "30.00 SAR", "4.25 SAR", "24.05 SAR"),
            TestSupport.texts(details.txv_trip_details_client_name_value, details.txv_trip_details_start, details.txv_trip_details_distance_value,
                details.txv_trip_details_duration_value, details.txv_trip_details_waiting_price_value, details.txv_trip_details_price_value,
                details.txv_trip_details_cash_money_value, details.txv_trip_details_galtevik_income_value, details.txv_trip_details_driver_income_value))
        details.btn_trip_details_button.performClick()
        val dialog = ShadowDialog.getLatestDialog() as CustomDriverComplaintDialog
        dialog.edt_driver_complaint_reason.setText("The client left litter")
        dialog.btn_driver_complaint_send.performClick()
        TestSupport.waitToast("Complaint sent")
        assertFalse(dialog.isShowing)
        // The complaint route appends the reason to the order's complaints in the backend state.
        // Reading BackendStub.st shows the request reached the server, not just the dialog.
        assertEquals(listOf("The client left litter"), BackendStub.st.orders.first { it.id == id }.complaints)
    }

    @Test
    fun unfinishedTripUnknownOrderEmptyComplaintAndNoNetwork() {
        BackendStub.addOrder("0500000001")
        val weekIntent = Intent(app, WeekTripsActivity::class.java).putExtra("is_coming", false).putExtra("date", Date())
        val week = Robolectric.buildActivity(WeekTripsActivity::class.java, weekIntent).setup().get()
        // Only the single pending order exists, so the list has one row.
        TestSupport.idleUntil { week.rvRecycle.childCount == 1 }
        week.rvRecycle.getChildAt(0).performClick()
        assertEquals("This trip is not finished yet", TestSupport.lastToast())
        // A trip that is not finished must not open the details screen.
        assertNull(shadowOf(week).nextStartedActivity)
        // Emptying the orders makes the next refresh return an empty list, which should show the
        // no-item layout.
        BackendStub.st.orders.clear()
        TestSupport.pull(week.swipeRefresh)
        TestSupport.idleUntil { week.layNoItem.visibility == View.VISIBLE }
        assertEquals(0, week.rvRecycle.adapter!!.itemCount)

        val details = Robolectric.buildActivity(TripDetailsActivity::class.java,
            Intent(app, TripDetailsActivity::class.java).putExtra("order_id", 999)).setup().get()
        TestSupport.waitToast("Order not found")
        details.btn_trip_details_button.performClick()
        val dialog = ShadowDialog.getLatestDialog() as CustomDriverComplaintDialog
        // The reason is left empty, so the dialog must show the field error instead of sending.
        dialog.btn_driver_complaint_send.performClick()
        assertEquals("Please enter the complaint reason", dialog.edt_driver_complaint_reason.error)

        TestSupport.offline()
        // The same week intent is reused, so only the missing connection differs from the first
        // load.
        val offline = Robolectric.buildActivity(WeekTripsActivity::class.java, weekIntent).setup().get()
        TestSupport.waitToast("Connection error, please try again")
        assertEquals(View.VISIBLE, offline.layNoInternet.visibility)
        TestSupport.backend()
    }

    @Test
    fun errorPagesShowTheConnectionError() {
        TestSupport.serverError()
        TestSupport.showsConnectionError { Robolectric.buildActivity(MyTripsActivity::class.java).setup() }
        TestSupport.showsConnectionError {
            Robolectric.buildActivity(TripDetailsActivity::class.java, Intent(app, TripDetailsActivity::class.java).putExtra("order_id", 1)).setup()
        }
        TestSupport.backend()
    }
}
