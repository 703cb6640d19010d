/*
 * Robolectric tests of an order's life on MainActivity: push delivery, accepting or refusing, the
 * client-location dialog, starting and finishing with a paid amount, rating, appeal, cancel
 * pushes, map directions and coming reserves. The helpers build on one another. accepted() creates
 * an order and accepts it directly through the API, then writes it to preferences. onTheWay()
 * opens Main on that order and answers its dialog, and started() then starts the trip. Pushes are
 * delivered by calling onMessageReceived on a service Robolectric builds. Tests assert on the same
 * shared state: the inOrder and orderData preferences and the orders BackendStub holds.
 */
package com.galtevik.males

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.TextView
import backend.BackendStub
import com.galtevik.males.UI.Activities.ClientRateActivity
import com.galtevik.males.UI.Activities.MainActivity
import com.galtevik.males.UI.Activities.SplashActivity
import com.galtevik.males.UI.Activities.TripActivities.WeekTripsActivity
import com.galtevik.males.UI.Views.CustomClientLocationDialog
import com.galtevik.males.UI.Views.CustomNewOrderDialog
import com.galtevik.males.UI.Views.CustomTripCostDialog
import com.galtevik.males.UI.Views.ListDialog
import com.galtevik.males.fcm.MyFirebaseMessagingService
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.google.firebase.messaging.RemoteMessage
import kotlinx.android.synthetic.main.activity_client_rate.*
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_week_trips.*
import kotlinx.android.synthetic.main.custom_client_location_dialog.*
import kotlinx.android.synthetic.main.custom_new_order_dialog.*
import kotlinx.android.synthetic.main.custom_trip_cost_dialog.*
import kotlinx.android.synthetic.main.dialog_custom_layout.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Jobs 10-18: an order from push to rating / appeal / cancel, the map button and coming reserves. */
@RunWith(RobolectricTestRunner::class)
class TripTest {
    /**
     * The same mobile loggedIn uses by default, passed explicitly so that addOrder assigns each
     * order to the logged-in driver.
     */
    private val mobile = "0500000001"
    /**
     * The pickup text of the orders addOrder creates. The client-location dialog and Main's hint
     * must show it unchanged.
     */
    private val pickup = "King Fahd Road, Al Olaya, Riyadh"
    /**
     * A getter rather than a stored value, so each use builds a new manager or service and reads
     * values written after the test began.
     */
    private val prefs get() = TestSupport.prefs()
    private val api get() = RetroWeb.getClient().create(ServiceApi::class.java)

    @Before
    fun setUp() {
        // Mains of earlier tests never paused: a fresh broadcast manager keeps their receivers out of this test
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        // Logs in only after the broadcast manager is cleared, so a receiver registered during
        // login belongs to this test.
        TestSupport.loggedIn(mobile)
    }

    /**
     * setup runs create, start and resume. The controller is returned so tests can pause and stop
     * Main later.
     */
    private fun main(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Delivers a push as the push service does. */
    private fun push(type: String, orderId: Int) = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        .onMessageReceived(RemoteMessage(mapOf("type" to type, "order_id" to "$orderId")))

    /** The showing dialog of type T once [ready] holds (its own progress dialog may be the latest). */
    private inline fun <reified T : Dialog> dialog(crossinline ready: (T) -> Boolean = { true }): T {
        var found: T? = null
        // The lambda assigns the newest showing dialog of type T that satisfies ready. idleUntil
        // then stops once that dialog exists, or throws after 10 s.
        TestSupport.idleUntil { found = ShadowDialog.getShownDialogs().filterIsInstance<T>().lastOrNull { it.isShowing && ready(it) }; found != null }
        // found is non-null here, because idleUntil returns only after the lambda has set it.
        return found!!
    }

    /**
     * The check waits until the client name is filled in, because the dialog is shown before its
     * order request has been bound.
     */
    private fun newOrder() = dialog<CustomNewOrderDialog> { it.txv_new_order_client_name.text.toString() == "Ahmed Ali" }

    /** An order accepted on the server and stored as the new-order dialog stores it. */
    private fun accepted(): Int {
        val id = BackendStub.addOrder(mobile)
        // The order is fetched before the accept call. The stored copy therefore keeps the status
        // it had before acceptance, while the server moves on.
        val order = api.getOrder(prefs.token!!, "en", id).execute().body()!!.data
        api.acceptRefuseOrder(prefs.token!!, "en", id, "accept", 0.0, 0.0).execute()
        // The order is written to inOrder and orderData, which is how Main later finds the current
        // order.
        prefs.inOrder = true
        prefs.orderData = order
        return id
    }

    /** Main opened on the stored order, its client-location dialog answered "on the way". */
    private fun onTheWay(): MainActivity {
        val main = main().get()
        // Main, seeing a stored order, shows the client-location dialog. Pressing "on the way"
        // moves the flow on to Main's own buttons.
        dialog<CustomClientLocationDialog>().btn_client_location_on_the_way.performClick()
        return main
    }

    private fun started(): MainActivity {
        val main = onTheWay()
        // Start trip comes after Main's own on-the-way button. The toast confirms the server
        // accepted the start.
        main.btn_main_on_the_way.performClick()
        main.btn_main_start_trip.performClick()
        TestSupport.waitToast("Trip started")
        return main
    }

    @Test
    fun pushWithMainInFrontOpensNewOrderAndAcceptStoresIt() {
        // Main is resumed and in front, so the push shows the offer dialog directly instead of a
        // notification.
        main()
        val id = BackendStub.addOrder(mobile)
        push("client_new_order_pending", id)
        val offer = newOrder()
        assertEquals("Kingdom Centre, Riyadh", offer.txv_new_order_arrive.text.toString())
        offer.btn_new_order_accept.performClick()
        // The location dialog appears only after the accept reply is handled, so the state checks
        // that follow are ready.
        val location = dialog<CustomClientLocationDialog>()
        assertEquals("Order accepted", TestSupport.lastToast())
        assertFalse(offer.isShowing)
        assertEquals(pickup, location.txv_client_location_client_location_value.text.toString())
        assertTrue(prefs.inOrder)
        assertEquals(id, prefs.orderData.id)
        assertEquals("driver_accept_order", prefs.orderData.status) // the map button then routes here -> pickup
        assertEquals("driver_accept_order", BackendStub.st.orders.single().status)
    }

    @Test
    fun pushWithMainAwayPostsNotificationThatOpensNewOrder() {
        // Main is paused and stopped, so the push has to post a notification instead.
        main().pause().stop()
        val id = BackendStub.addOrder(mobile)
        push("client_new_order_pending", id)
        val app = RuntimeEnvironment.getApplication()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification's PendingIntent wraps the Intent that opens Main. Main reads the
        // notification_type extra to show the offer.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("client_new_order_pending", intent.getStringExtra("notification_type"))
        main(intent)
        val offer = newOrder()
        offer.btn_new_order_refuse.performClick()
        TestSupport.waitToast("Order refused")
        assertFalse(offer.isShowing)
        assertFalse(prefs.inOrder)
    }

    /** Main freshly started on top of the one that ran the order, which Android then closes. */
    private fun freshMain(from: Activity) {
        // freshMain consumes the next started intent and requires Main with
        // FLAG_ACTIVITY_CLEAR_TOP set, tested with a bitwise and.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun clientLocationContactCallsClientAndOnTheWayShowsPickupAndMainsContact() {
        accepted()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The permission is granted before Main is built, so the contact button calls the client
        // straight away.
        app.grantPermissions(Manifest.permission.CALL_PHONE)
        val main = main().get()
        val location = dialog<CustomClientLocationDialog>()
        location.btn_client_location_contact_client.performClick()
        // Consumes the call intent, so the later check for the second call reads a new one.
        val call = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:0551112233", call.dataString)
        location.btn_client_location_on_the_way.performClick()
        assertFalse(location.isShowing)
        assertEquals(View.VISIBLE, main.txv_main_traffic_hint.visibility)
        assertEquals(pickup, main.txv_main_traffic_hint.text.toString())
        assertEquals(View.VISIBLE, main.lin_main_submit.visibility)
        // With the permission denied, Main requests it under the dialog's MAKE_CALL code instead
        // of calling.
        app.denyPermissions(Manifest.permission.CALL_PHONE)
        main.btn_main_contact_client.performClick()
        assertEquals(CustomClientLocationDialog.MAKE_CALL, shadowOf(main).lastRequestedPermission.requestCode)
        app.grantPermissions(Manifest.permission.CALL_PHONE)
        main.btn_main_contact_client.performClick()
        assertEquals("tel:0551112233", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun startTripShowsCountdownAndFinishBar() {
        accepted()
        val main = started()
        assertEquals(View.GONE, main.btn_main_start_trip.visibility)
        assertEquals(View.VISIBLE, main.lin_main_finish_trip.visibility)
        assertEquals(View.VISIBLE, main.lin_main_time_to_arrive.visibility)
        assertEquals("driver_start_order", prefs.orderData.status)
        // idleFor moves the looper clock ahead two seconds, firing the scheduled countdown ticks
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("0:19:59", main.txv_main_time_to_arrive.text.toString()) // expected_time 1200 s, two ticks
    }

    @Test
    fun finishAsksPaidAmountFinishesOnServerAndOpensRate() {
        val id = accepted()
        val main = started()
        main.btn_main_finish_trip.performClick()
        val cost = dialog<CustomTripCostDialog>()
        // The dialog formats the due cost with six decimals, while the rate screen in
        // rateSendsChosenRateAndClearsOrder shows two.
        assertEquals("Amount due: 28.300000 SAR cash", cost.txv_trip_cost.text.toString())
        cost.btn_trip_cost_ok.performClick()
        // An empty amount is refused on the field, and no request is sent.
        assertEquals("Please enter the amount paid", cost.edt_trip_cost.error.toString())
        cost.edt_trip_cost.setText("30")
        cost.btn_trip_cost_ok.performClick()
        // Finishing is asynchronous, so the test waits for the rate screen to start.
        TestSupport.idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val rate = TestSupport.next(main, ClientRateActivity::class.java)
        // The rate screen gets the order id as an extra, which defaults to 0 if it is missing.
        assertEquals(id, rate.intent.getIntExtra("order_id", 0))
        assertFalse(prefs.inOrder)
        assertEquals("driver_finish_order", BackendStub.st.orders.single().status)
        // The server records the amount the driver entered, 30.0, not the amount due.
        assertEquals(30.0, BackendStub.st.orders.single().cache, 0.0)
    }

    @Test
    fun errorPagesShowTheConnectionErrorAndAnAmountThatIsNoNumberIsAskedAgain() {
        accepted()
        val main = started()
        main.btn_main_finish_trip.performClick()
        // The cost dialog and the appeal reasons are opened while the normal backend is up, so
        // both load before serverError switches the server.
        val cost = dialog<CustomTripCostDialog>()
        main.btn_main_appeal.performClick()
        val reasons = dialog<ListDialog> { it.rv_recycle.childCount == 3 }
        TestSupport.serverError()
        // "." is refused with the same message as an empty amount, and locally, so no request
        // reaches the error server.
        cost.edt_trip_cost.setText(".")
        cost.btn_trip_cost_ok.performClick()
        assertEquals("Please enter the amount paid", cost.edt_trip_cost.error.toString())
        cost.edt_trip_cost.setText("30")
        val steps = listOf(cost.btn_trip_cost_ok, reasons.rv_recycle.getChildAt(1).findViewById<View>(R.id.tv_row_title),
            main.btn_main_appeal, main.img_app_bar_main, main.btn_main_start_trip)
        for (step in steps) TestSupport.showsConnectionError { step.performClick() }
        // After all the failures, the cost dialog stays open and the order stays stored.
        assertTrue(cost.isShowing)
        assertTrue(prefs.inOrder)
    }

    @Test
    fun rateSendsChosenRateAndClearsOrder() {
        val id = accepted()
        // The trip is started and finished directly through the API with 30.0 paid, so the rate
        // screen opens on a finished order without going through Main.
        api.updateTrip("driver/start/trip", prefs.token!!, "en", id, 0.0, 0.0).execute()
        api.finishTrip(prefs.token!!, "en", id, 30.0, 0.0, 0.0).execute()
        val app = RuntimeEnvironment.getApplication()
        val rate = Robolectric.buildActivity(ClientRateActivity::class.java,
            Intent(app, ClientRateActivity::class.java).putExtra("order_id", id)).setup().get()
        // Waiting for the client name means the order request has been bound.
        TestSupport.idleUntil { rate.txv_client_rate_client_name.text.toString() == "Ahmed Ali" }
        assertEquals("28.30 SAR", rate.txv_client_rate_trip_cost.text.toString())
        // The second rating image sends a rate of 2, which the backend then stores.
        rate.img_client_rate_2.performClick()
        rate.btn_client_rate_send.performClick()
        TestSupport.waitToast("Rating sent")
        assertTrue(rate.isFinishing)
        assertFalse(prefs.inOrder)
        // Clearing the order resets orderData to an empty order, so its id reads 0.
        assertEquals(0, prefs.orderData.id)
        assertEquals(2, BackendStub.st.orders.single().rate)
        freshMain(rate)
    }

    @Test
    fun appealSendsChosenReasonAndClearsOrder() {
        accepted()
        val main = onTheWay()
        main.btn_main_appeal.performClick()
        val reasons = dialog<ListDialog> { it.rv_recycle.childCount == 3 }
        assertEquals("Choose a reason to appeal", reasons.tv_title.text.toString())
        // Row index 1 is the second reason. The backend stores it as appealId 2.
        val row = reasons.rv_recycle.getChildAt(1).findViewById<TextView>(R.id.tv_row_title)!!
        assertEquals("The client asked to cancel", row.text.toString())
        row.performClick()
        TestSupport.waitToast("Appeal sent")
        assertFalse(reasons.isShowing)
        assertFalse(prefs.inOrder)
        assertEquals(0, prefs.orderData.id)
        assertEquals(2, BackendStub.st.orders.single().appealId)
        freshMain(main)
    }

    @Test
    fun mapButtonGivesDirectionsByOrderStatus() {
        // With nothing stored, the map button only shows a toast.
        val main = main().get()
        main.ib_map.performClick()
        assertEquals("You have no current order", TestSupport.lastToast())
        // The order is created and fetched but not accepted. Its status is set in the loop below.
        val order = api.getOrder(prefs.token!!, "en", BackendStub.addOrder(mobile)).execute().body()!!.data
        prefs.inOrder = true
        // The driver's position is the location firstRun stored during login.
        val here = "24.774265,46.738586"
        val from = "24.7743,46.7386"
        val to = "24.7114,46.6744"
        // Accepted routes from the driver to the pickup, started from the driver to the
        // destination, and pending from the pickup to the destination.
        for ((status, route) in listOf("driver_accept_order" to "$here&daddr=$from", "driver_start_order" to "$here&daddr=$to",
                "client_new_order_pending" to "$from&daddr=$to")) {
            order.status = status
            // The order is written back on each pass, because Main reads the stored order on every
            // click.
            prefs.orderData = order
            main.ib_map.performClick()
            val directions = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, directions.action)
            assertEquals("http://maps.google.com/maps?saddr=$route", directions.dataString)
        }
    }

    @Test
    fun cancelPushClearsStoredOrderAndRestartsThroughSplash() {
        val id = accepted()
        val main = main().get()
        push("client_cancel_order", id)
        // The cancel push clears the order and finishes Main, so the test waits for isFinishing
        // before checking state.
        TestSupport.idleUntil { main.isFinishing }
        assertFalse(prefs.inOrder)
        assertEquals(0, prefs.orderData.id)
        val restart = shadowOf(main).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        // The restart goes through Splash with FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun cancelPushWithMainAwayOpensMainThatClearsOrderAndRestarts() {
        val id = accepted()
        val away = main()
        // Waits for the away Main's dialog, so that it is included in the count taken before the
        // push.
        dialog<CustomClientLocationDialog>()
        away.pause().stop()
        // Counts every location dialog shown so far, not only those still showing.
        fun locationDialogs() = ShadowDialog.getShownDialogs().count { it is CustomClientLocationDialog }
        val shown = locationDialogs()
        push("client_cancel_order", id)
        val app = RuntimeEnvironment.getApplication()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Opening Main from the notification finishes it during setup, so it is already finishing
        // when the asserts run.
        val main = main(shadowOf(notification.contentIntent).savedIntent).get()
        assertTrue(main.isFinishing)
        assertFalse(prefs.inOrder)
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // One second on the looper gives a delayed dialog time to appear before the count is
        // compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(shown, locationDialogs()) // the cancelled order is not offered again
    }

    @Test
    fun comingReserveOpensThatOrderOnMain() {
        // isLater makes the order a coming reserve, so the list shows one row.
        BackendStub.addOrder(mobile, isLater = true)
        val main = main().get()
        main.nav_view.menu.performIdentifierAction(R.id.nav_item_coming_reserves, 0)
        val week = TestSupport.next(main, WeekTripsActivity::class.java)
        TestSupport.idleUntil { week.rvRecycle.childCount == 1 }
        week.rvRecycle.getChildAt(0).performClick()
        // Tapping the row starts Main and finishes the list.
        TestSupport.next(week, MainActivity::class.java)
        assertTrue(week.isFinishing)
        val location = dialog<CustomClientLocationDialog>()
        // The Main opened from the reserve shows that order's pickup.
        assertEquals(pickup, location.txv_client_location_client_location_value.text.toString())
    }

    @Test
    fun newOrderDialogShowsServerMessagesAndConnectionError() {
        main()
        push("client_new_order_pending", 999)
        TestSupport.waitToast("Order not found") // 404 {"message"}
        val id = BackendStub.addOrder(mobile)
        // The order is refused directly through the API first, so accepting it from the dialog
        // gets the server's fail reply.
        api.acceptRefuseOrder(prefs.token!!, "en", id, "refuse", 0.0, 0.0).execute()
        push("client_new_order_pending", id)
        val offer = newOrder()
        offer.btn_new_order_accept.performClick()
        TestSupport.waitToast("This action is not possible in the order's current state") // 200, status "fail"
        TestSupport.offline()
        // With the app offline, accepting fails to connect and shows the connection-error toast.
        offer.btn_new_order_accept.performClick()
        TestSupport.waitToast("Connection error, please try again")
        // backend also resets the stub, so the final asserts check only local state: the offer is
        // still open and no order is stored.
        TestSupport.backend()
        assertTrue(offer.isShowing)
        assertFalse(prefs.inOrder)
    }
}
