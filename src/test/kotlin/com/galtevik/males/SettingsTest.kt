/*
 * Robolectric tests for the screens a logged-in driver reaches from the main drawer: settings,
 * language, terms, the contact form, client and driver invitations, and common questions, with
 * their failure paths. setUp logs a driver in before every test. Each test then drives widgets
 * through their synthetic view properties and checks three things: what the screen shows, what
 * BackendStub recorded, and what was stored in preferences. Server replies arrive asynchronously,
 * so results are awaited with TestSupport.idleUntil or waitToast rather than asserted straight
 * after a click.
 */
package com.galtevik.males

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import backend.BackendStub
import com.galtevik.males.UI.Activities.ComplaintsActivity
import com.galtevik.males.UI.Activities.InvitationActivities.InviteClientActivity
import com.galtevik.males.UI.Activities.InvitationActivities.InviteDriverActivity
import com.galtevik.males.UI.Activities.LoginActivity
import com.galtevik.males.UI.Activities.MainActivity
import com.galtevik.males.UI.Activities.QuestionsActivity
import com.galtevik.males.UI.Activities.SettingsActivity
import com.galtevik.males.UI.Activities.SplashActivity
import com.galtevik.males.UI.Activities.TermsActivity
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import kotlinx.android.synthetic.main.activity_complaints.*
import kotlinx.android.synthetic.main.activity_invite_client.*
import kotlinx.android.synthetic.main.activity_invite_driver.*
import kotlinx.android.synthetic.main.activity_questions.*
import kotlinx.android.synthetic.main.activity_settings.*
import kotlinx.android.synthetic.main.activity_terms.*
import kotlinx.android.synthetic.main.item_questions_recycler.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * loggedIn restarts and resets the backend, registers mobile 0500000001 and stores English.
     * Every test therefore starts from the same single driver, even after a test that switches the
     * language.
     */
    @Before
    fun setUp() = TestSupport.loggedIn()

    @Test
    fun settingsShowUserFlipNotificationsRateAppAndLogOut() {
        // fromDrawer throws an AssertionError unless the drawer item really started
        // SettingsActivity.
        val settings = TestSupport.fromDrawer(R.id.nav_item_settings, SettingsActivity::class.java)
        // Name, mobile and email all come from the driver that loggedIn registered. The language
        // row reads English because firstRun stored "en".
        assertEquals(listOf("Driver 0001", "0500000001", "0500000001@example.com", "English"), TestSupport.texts(settings.txv_settings_profile_user_name_value,
            settings.txv_settings_profile_mobile_value, settings.txv_settings_profile_email_value, settings.txv_settings_general_language_value))
        assertTrue(settings.swh_settings_general_notifications_value.isChecked)
        settings.swh_settings_general_notifications_value.performClick()
        // The toggle sends a request behind a progress dialog. Waiting for the latest dialog to
        // stop showing is the sign the reply was handled; asserting earlier would see the old
        // server state.
        TestSupport.idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        // The backend holds the flag as the string "false", and the !! fails the test if the
        // driver is no longer registered.
        assertEquals("false", BackendStub.st.driver("0500000001")!!.is_notify)
        assertFalse(settings.swh_settings_general_notifications_value.isChecked)
        assertEquals("false", TestSupport.prefs().userData.is_notify) // stored, so Settings opened again shows it
        settings.rel_settings_general_rate_app.performClick()
        // nextStartedActivity consumes the intent. The rate row opens the store page for the app's
        // own package.
        assertEquals("market://details?id=com.galtevik.males", shadowOf(settings).nextStartedActivity.dataString)
        settings.txv_settings_about_app_log_out.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Log out is asynchronous, so the test waits until an activity has been started.
        TestSupport.idleUntil { shadowOf(settings).peekNextStartedActivity() != null }
        assertFalse(TestSupport.prefs().loginStatus)
        // next throws unless Splash was started. Splash must then send a logged-out user to Login,
        // and that call is itself the assertion.
        val splash = TestSupport.next(settings, SplashActivity::class.java)
        TestSupport.idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        TestSupport.next(splash, LoginActivity::class.java)
    }

    @Test
    fun languageChoiceRestartsTheAppInItThroughSplash() {
        // Each call builds a new Settings directly, picks a language from its popup menu and
        // follows the restart through Splash to Main, whose title shows the language in force.
        fun choose(item: Int): MainActivity {
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            settings.rel_settings_general_language.performClick()
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(item, 0)
            val splash = TestSupport.next(settings, SplashActivity::class.java)
            TestSupport.idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
            return TestSupport.next(splash, MainActivity::class.java)
        }
        // Arabic is chosen first and English second. Each result is checked against Main's action
        // bar title, so both directions of the switch are covered.
        assertEquals("الرئيسية", choose(R.id.lang_arabic).supportActionBar!!.title)
        assertEquals("Home", choose(R.id.lang_english).supportActionBar!!.title)
    }

    @Test
    fun termsOpenFromSettingsAsFormattedText() {
        // Built directly rather than through the drawer, so Settings must work without Main below
        // it.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.rel_settings_about_app_terms_conditions.performClick()
        val terms = TestSupport.next(settings, TermsActivity::class.java)
        // The terms arrive from the server asynchronously, so the test waits for non-empty text
        // before checking it.
        TestSupport.idleUntil { terms.txv_terms_data.text.isNotEmpty() }
        assertTrue(terms.txv_terms_data.text.startsWith("Terms and conditions\n\nDrivers must hold a valid licence"))
        // No '<' remains, so the markup was rendered rather than shown as raw tags.
        assertFalse(terms.txv_terms_data.text.contains("<"))
    }

    @Test
    fun contactUsSendsTheChosenTypeAndResetsTheForm() {
        val form = TestSupport.fromDrawer(R.id.nav_item_complaints, ComplaintsActivity::class.java)
        // The spinner is filled from the server. Waiting for four entries ensures positions 1 and
        // 2 exist; position 0 is the unchosen state, which the form refuses in
        // formChecksRefusalsEmptyQuestionsAndNoNetwork.
        TestSupport.idleUntil { form.spn_complaints_connection_type.adapter?.count == 4 }
        // Name and mobile are prefilled from the stored user, so only the type and the message
        // need input.
        assertEquals(listOf("Driver 0001", "0500000001"), TestSupport.texts(form.edt_complaints_user_name, form.edt_complaints_mobile_number))
        form.spn_complaints_connection_type.setSelection(2)
        // The label is set by the spinner's selection listener, which runs on the looper, so the
        // test waits for it.
        TestSupport.idleUntil { form.txv_complaints_connection_type.text == "Suggestion" }
        form.edt_complaints_message.setText("Please add a night mode")
        form.btn_complaints_send.performClick()
        TestSupport.waitToast("Your message has been sent")
        // After a successful send, the type label goes back to its prompt and the message is
        // cleared.
        assertEquals(listOf("Contact type", ""), TestSupport.texts(form.txv_complaints_connection_type, form.edt_complaints_message))
        // single() fails unless exactly one contact was recorded. Position 2 arrives at the
        // backend as type_id 2, stored as a number.
        assertEquals(listOf(2, "Please add a night mode"), BackendStub.st.contacts.single().let { listOf(it["type_id"], it["details"]) })
    }

    @Test
    fun inviteAClientAndADriver() {
        val client = TestSupport.fromDrawer(R.id.nav_item_invite_client, InviteClientActivity::class.java)
        client.edt_invite_client_mobile_number.setText("0551234567")
        client.btn_invite_client_send.performClick()
        TestSupport.waitToast("Invitation sent")
        // The client invite closes its screen as soon as the success toast is shown.
        assertTrue(client.isFinishing)
        val driver = TestSupport.fromDrawer(R.id.nav_item_invite_driver, InviteDriverActivity::class.java)
        driver.edt_invite_driver_mobile_number.setText("0557654321")
        driver.btn_invite_driver_send.performClick()
        TestSupport.idleUntil { driver.isFinishing }
        // Both invitations are recorded in the order they were sent, each with its type and
        // mobile.
        assertEquals(listOf("client" to "0551234567", "driver" to "0557654321"), BackendStub.st.invitations.map { it["type"] to it["mobile"] })
    }

    @Test
    fun commonQuestionsExpandAndRefresh() {
        val questions = TestSupport.fromDrawer(R.id.nav_item_common_questions, QuestionsActivity::class.java)
        // Waiting for three laid-out rows means the first question's row exists before it is
        // tapped.
        TestSupport.idleUntil { questions.rvRecycle.childCount == 3 }
        val row = questions.rvRecycle.getChildAt(0)
        assertEquals("How do I receive trips?", row.txv_question_item_header.text)
        // Tapping the header toggles the answer: the first tap shows it and the second hides it.
        row.txv_question_item_header.performClick()
        assertEquals(View.VISIBLE, row.txv_question_item_answer.visibility)
        assertTrue(row.txv_question_item_answer.text.startsWith("Turn your availability on"))
        row.txv_question_item_header.performClick()
        assertEquals(View.GONE, row.txv_question_item_answer.visibility)
        // The server list is cut to one question. A refresh must then show one item, which proves
        // the pull reloads from the server.
        BackendStub.st.ref.questions = BackendStub.st.ref.questions.take(1)
        TestSupport.pull(questions.swipeRefresh)
        TestSupport.idleUntil { questions.rvRecycle.adapter!!.itemCount == 1 }
    }

    @Test
    fun formChecksRefusalsEmptyQuestionsAndNoNetwork() {
        // Refusals come first. They are checked locally before any request, so the toast is
        // already shown when the assertion runs.
        val form = Robolectric.buildActivity(ComplaintsActivity::class.java).setup().get()
        TestSupport.idleUntil { form.spn_complaints_connection_type.adapter?.count == 4 }
        form.edt_complaints_message.setText("Hello")
        form.btn_complaints_send.performClick()
        assertEquals("Please choose a contact type", TestSupport.lastToast())
        form.spn_complaints_connection_type.setSelection(1)
        TestSupport.idleUntil { form.txv_complaints_connection_type.text == "Complaint" }
        // Only one field is blanked at a time and then restored, so each error that appears
        // belongs to that field alone.
        for ((field, message) in listOf(form.edt_complaints_user_name to "Please enter the name",
                form.edt_complaints_mobile_number to "Please enter the mobile number", form.edt_complaints_message to "Please write your message")) {
            val old = field.text.toString()
            field.setText("")
            form.btn_complaints_send.performClick()
            assertEquals(message, field.error)
            field.setText(old)
        }

        val invite = Robolectric.buildActivity(InviteClientActivity::class.java).setup().get()
        invite.btn_invite_client_send.performClick()
        // An empty mobile is caught on the field itself, and no request is sent.
        assertEquals("Please enter the mobile number", invite.edt_invite_client_mobile_number.error)
        invite.edt_invite_client_mobile_number.setText("12345")
        invite.btn_invite_client_send.performClick()
        // "12345" passes the local check, but the server rejects it, and its message is shown as a
        // toast.
        TestSupport.waitToast("The mobile field is invalid")
        // The number is invited once directly through the API with the stored Bearer token, so
        // sending it again from the screen is a duplicate.
        RetroWeb.getClient().create(ServiceApi::class.java).driverInvitation(TestSupport.prefs().token!!, "en", "client", "0551234567").execute()
        invite.edt_invite_client_mobile_number.setText("0551234567")
        invite.btn_invite_client_send.performClick()
        TestSupport.waitToast("You have already invited this number")
        // A refused invitation keeps the screen open, unlike a successful one.
        assertFalse(invite.isFinishing)

        BackendStub.st.ref.questions = emptyList()
        val empty = Robolectric.buildActivity(QuestionsActivity::class.java).setup().get()
        // An empty list from the server shows the no-item layout.
        TestSupport.idleUntil { empty.layNoItem.visibility == View.VISIBLE }
        assertEquals("No data", empty.tvNoContent.text)

        // offline points the app at a closed port, so the next Questions screen fails to connect
        // at startup.
        TestSupport.offline()
        val offline = Robolectric.buildActivity(QuestionsActivity::class.java).setup().get()
        TestSupport.waitToast("Connection error, please try again")
        assertEquals(View.VISIBLE, offline.layNoInternet.visibility)
        // backend also resets the stub, which brings back the three questions emptied above. That
        // is why the refresh expects three items.
        TestSupport.backend()
        TestSupport.pull(offline.swipeRefresh)
        TestSupport.idleUntil { offline.rvRecycle.adapter!!.itemCount == 3 }
        assertEquals(View.GONE, offline.layNoInternet.visibility)
    }

    @Test
    fun errorPagesShowTheConnectionError() {
        // These three activities are built while the normal backend is up, so their own startup
        // requests succeed. Only the clicks made after serverError reach the 502 server.
        val client = Robolectric.buildActivity(InviteClientActivity::class.java).setup().get()
        val driver = Robolectric.buildActivity(InviteDriverActivity::class.java).setup().get()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        TestSupport.serverError()
        // showsConnectionError clears earlier toasts, runs the block and waits for the
        // connection-error toast, so each block has to produce its own.
        val fails = TestSupport::showsConnectionError
        fails {
            client.edt_invite_client_mobile_number.setText("0551234567")
            client.btn_invite_client_send.performClick()
        }
        fails {
            driver.edt_invite_driver_mobile_number.setText("0557654321")
            driver.btn_invite_driver_send.performClick()
        }
        fails { settings.swh_settings_general_notifications_value.performClick() }
        // For Questions and Terms, setup itself sends the request, so building the activity is the
        // step.
        fails { Robolectric.buildActivity(QuestionsActivity::class.java).setup() }
        fails { Robolectric.buildActivity(TermsActivity::class.java).setup() }
        // Restores the normal backend, which TestSupport documents as undoing serverError.
        TestSupport.backend()
    }
}
