/*
 * Drives the account screens under Robolectric: wallet balance and hint, Galtevik card top-ups,
 * the notifications list with swipe delete, profile editing with date, photo and password changes,
 * form validation, and server or network errors. Each test starts logged in and reaches screens
 * through clicks or built activities. It waits for the asynchronous Retrofit callbacks with
 * TestSupport.idleUntil or waitToast. Direct calls through api set up or verify server state.
 * Tests that call TestSupport.offline() or serverError() call TestSupport.backend() before
 * returning.
 */
package com.galtevik.males

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import backend.BackendStub
import com.galtevik.males.UI.Activities.GaltevikCardActivity
import com.galtevik.males.UI.Activities.MainActivity
import com.galtevik.males.UI.Activities.NotificationsActivity
import com.galtevik.males.UI.Activities.ProfileActivity
import com.galtevik.males.UI.Activities.SettingsActivity
import com.galtevik.males.UI.Activities.WalletActivity
import com.galtevik.males.UI.Views.CustomChangePasswordDialog
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import kotlinx.android.synthetic.main.activity_galtevik_card.*
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_notifications.*
import kotlinx.android.synthetic.main.activity_profile.*
import kotlinx.android.synthetic.main.activity_settings.*
import kotlinx.android.synthetic.main.activity_wallet.*
import kotlinx.android.synthetic.main.custom_change_password_dialog.*
import kotlinx.android.synthetic.main.item_notification_recycler.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Read from the preferences after login and used for the direct api calls. One test swaps the
     * stored token temporarily and then puts this value back.
     */
    private lateinit var token: String
    /**
     * A getter, so each use asks RetroWeb again and follows whatever base url it resolves at that
     * moment.
     */
    private val api get() = RetroWeb.getClient().create(ServiceApi::class.java)

    @Before
    fun setUp() {
        TestSupport.loggedIn()
        // The !! fails every test here if login left no token stored.
        token = TestSupport.prefs().token!!
    }

    /**
     * Reaches the profile the way a user does, through the settings screen's edit button, and
     * returns the activity that click started.
     */
    private fun profile(): ProfileActivity {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.btn_settings_profile_edit.performClick()
        return TestSupport.next(settings, ProfileActivity::class.java)
    }

    /** A finger dragged right across row [index], as ItemTouchHelper reads a swipe. */
    private fun swipe(rv: RecyclerView, index: Int) {
        // Vertical center of the row, so every event stays on that row.
        val y = rv.getChildAt(index).let { it.top + it.height / 2f }
        val t = SystemClock.uptimeMillis()
        (0..8).forEach { i ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == 8) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            // Nine events 10 ms apart: one down, seven moves and one up, with x running from 10 to
            // the width minus 10. For a 1080 px list, x steps by 132.5 px from 10 to 1070.
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 10f + i * (rv.width - 20) / 8f, y, 0))
        }
    }

    @Test
    fun walletShowsBalanceHintAndCashOrdersIcon() {
        // Tops the wallet up directly through the api before the screen opens, so its first load
        // already shows the balance.
        api.driverShipping(token, "en", "GAL-100-A1").execute()
        val wallet = TestSupport.fromDrawer(R.id.nav_item_wallet, WalletActivity::class.java)
        TestSupport.idleUntil { wallet.txv_wallet_balance_value.text == "100.000 SAR" }
        assertEquals("You receive cash trips while your balance is above -150.00 SAR. Top up with a Galtevik card.", wallet.txv_wallet_hint.text)
        // Index 0 of compoundDrawables is the left drawable; createdFromResId tells which resource
        // it came from.
        assertEquals(R.drawable.ic_wallet_cash_limit, shadowOf(wallet.txv_wallet_cash_limit.compoundDrawables[0]).createdFromResId)
    }

    @Test
    fun cardCodeTopsUpOnceAndASecondUseIsRefused() {
        val card = TestSupport.fromDrawer(R.id.nav_item_galtevik_card, GaltevikCardActivity::class.java)
        card.edt_galtevik_card_code.setText("GAL-50-B2")
        card.btn_galtevik_card_send.performClick()
        // The success toast shows and the activity finishes, matching the screen's rule of closing
        // only when the body reports success.
        TestSupport.waitToast("Your wallet has been topped up with 50.00 SAR")
        assertTrue(card.isFinishing)
        assertEquals(50.0, api.getWallet(token, "en", "1.0.0").execute().body()!!.data.wallet, 0.0)
        // A fresh screen that reuses the same code gets the refusal message and stays open.
        val again = Robolectric.buildActivity(GaltevikCardActivity::class.java).setup().get()
        again.edt_galtevik_card_code.setText("GAL-50-B2")
        again.btn_galtevik_card_send.performClick()
        TestSupport.waitToast("This card has already been used")
        assertFalse(again.isFinishing)
    }

    @Test
    fun notificationsListHighlightsUnseenAndASwipeDeletesOne() {
        val order = BackendStub.addOrder("0500000001")
        // Fetching the list once before the top-up leaves the order notification seen and the
        // top-up one unseen, which the background checks below expect.
        api.notification(token, "android", "en", "1.0.0").execute()
        api.driverShipping(token, "en", "GAL-25-D4").execute()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.img_app_bar_notifications.performClick()
        val list = TestSupport.next(main, NotificationsActivity::class.java)
        // Two rows: the newer, unseen top-up first, then the seen trip request.
        TestSupport.idleUntil { list.rvRecycle.childCount == 2 }
        val (unseen, seen) = listOf(list.rvRecycle.getChildAt(0), list.rvRecycle.getChildAt(1))
        assertEquals("Your wallet was topped up with 25.00 SAR", unseen.txv_notification_body.text)
        // The unseen row's data layout carries an opaque light gray background; the seen row has
        // none.
        assertEquals(0xFFEEEEEE.toInt(), (unseen.rel_notification_data.background as ColorDrawable).color)
        assertEquals("New trip request #$order", seen.txv_notification_body.text)
        assertNull(seen.background)
        TestSupport.pull(list.swipeRefresh) // both are seen now, the gray row is bound again
        TestSupport.idleUntil { list.rvRecycle.childCount == 2 && (0..1).all { list.rvRecycle.getChildAt(it).background == null } }
        // Swipes the second row, the trip request, leaving only the top-up.
        swipe(list.rvRecycle, 1)
        TestSupport.idleUntil { list.rvRecycle.adapter!!.itemCount == 1 }
        // Polls the server until it also reports a single notification, because the delete is
        // asynchronous.
        TestSupport.idleUntil { api.notification(token, "android", "en", "1.0.0").execute().body()!!.data.size == 1 }
    }

    @Test
    fun profileSavesABirthDateWithoutAndThenWithANewPhoto() {
        val profile = profile()
        // The stored user fills the name, the plate number and the three plate letters.
        assertEquals(listOf("Driver 0001", "1234", "A", "B", "C"), listOf(profile.edt_profile_user_name, profile.edt_profile_plate_number,
            profile.edt_profile_plate_letter_1, profile.edt_profile_plate_letter_2, profile.edt_profile_plate_letter_3).map { it.text.toString() })
        profile.edt_profile_birth_of_date.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Month is zero-based, so 4 is May, and the field shows "1991-5-20" without zero padding.
        picker.updateDate(1991, 4, 20)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idleUntil { profile.edt_profile_birth_of_date.text == "1991-5-20" }
        profile.edt_profile_user_name.setText("Saad Driver")
        profile.btn_profile_save_changes.performClick()
        TestSupport.idleUntil { TestSupport.prefs().userData.full_name == "Saad Driver" }
        assertEquals("1991-5-20", TestSupport.prefs().userData.date_of_birth)

        // Granted before the image click so the screen goes straight to the picker for a result.
        shadowOf(profile.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        profile.img_profile_image.performClick()
        val png = File(profile.cacheDir, "me.png")
        png.writeBytes(TestSupport.png)
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        profile.btn_profile_save_changes.performClick()
        // The saved user's image url has to end with -image-me.png. Its last path segment is then
        // the key into the stub's stored files.
        TestSupport.idleUntil { TestSupport.prefs().userData.image.endsWith("-image-me.png") }
        assertEquals(png.length(), BackendStub.st.files.getValue(TestSupport.prefs().userData.image.substringAfterLast('/')).size.toLong())
    }

    @Test
    fun profileLoadsAStoredPlateOfOneLetter() {
        TestSupport.prefs().userData = TestSupport.prefs().userData.apply { plate = "1234-A" }
        val profile = profile()
        // "1234-A" fills the number and the first letter and leaves the other two letters empty.
        assertEquals(listOf("1234", "A", "", ""), TestSupport.texts(profile.edt_profile_plate_number,
            profile.edt_profile_plate_letter_1, profile.edt_profile_plate_letter_2, profile.edt_profile_plate_letter_3))
    }

    @Test
    fun changePasswordChecksTheOldOne() {
        val profile = profile()
        profile.btn_profile_password.performClick()
        val dialog = ShadowDialog.getLatestDialog() as CustomChangePasswordDialog
        // A wrong old password comes first: the server refuses it and the dialog stays open.
        dialog.edt_change_password_old.setText("000000")
        dialog.edt_change_password_new.setText("654321")
        dialog.btn_change_password_submit.performClick()
        TestSupport.waitToast("The old password is incorrect")
        assertTrue(dialog.isShowing)
        // Only the old password changes here; the new one is still 654321, which the final login
        // uses.
        dialog.edt_change_password_old.setText("123456")
        dialog.btn_change_password_submit.performClick()
        TestSupport.waitToast("Password changed successfully")
        assertFalse(dialog.isShowing)
        assertTrue(api.login("android", "en", "1.0.0", "0500000001", "654321", "t", 0.0, 0.0).execute().body()!!.isSuccessful)
    }

    @Test
    fun accountFormsCheckTheirFields() {
        val card = Robolectric.buildActivity(GaltevikCardActivity::class.java).setup().get()
        card.btn_galtevik_card_send.performClick()
        // Validation runs before any request, so the error is set synchronously by the click.
        assertEquals("Please enter the card code", card.edt_galtevik_card_code.error)

        val profile = profile()
        // Each field is emptied on its own and restored afterwards, so every save fails on just
        // that field.
        for ((field, message) in listOf(profile.edt_profile_user_name to "Please enter the name",
                profile.edt_profile_mobile to "Please enter your phone number", profile.edt_profile_email to "Please enter your email")) {
            val old = field.text.toString()
            field.setText("")
            profile.btn_profile_save_changes.performClick()
            assertEquals(message, field.error)
            field.setText(old)
        }
        profile.edt_profile_birth_of_date.text = ""
        profile.btn_profile_save_changes.performClick()
        // An empty birth date is reported by toast, not as a field error.
        assertEquals("Please enter your date of birth", TestSupport.lastToast())

        profile.btn_profile_password.performClick()
        val dialog = ShadowDialog.getLatestDialog() as CustomChangePasswordDialog
        dialog.btn_change_password_submit.performClick()
        assertEquals("Please enter the old password", dialog.edt_change_password_old.error)
        dialog.edt_change_password_old.setText("123456")
        dialog.btn_change_password_submit.performClick()
        assertEquals("Please enter the new password", dialog.edt_change_password_new.error)
        // Five characters, one short of the six-character minimum.
        dialog.edt_change_password_new.setText("12345")
        dialog.btn_change_password_submit.performClick()
        assertEquals("The password must be at least 6 characters", dialog.edt_change_password_new.error)
    }

    @Test
    fun serverRefusalsAndNetworkFailures() {
        val profile = profile()
        // A digit as a plate letter gets past the app but is refused by the server, and the stored
        // plate stays 1234-ABC.
        profile.edt_profile_plate_letter_3.setText("7")
        profile.btn_profile_save_changes.performClick()
        TestSupport.waitToast("The car_char field is invalid")
        assertEquals("1234-ABC", TestSupport.prefs().userData.plate)

        // A token the server rejects: the wallet screen's first load shows the unauthenticated
        // message, and then the real token is restored.
        TestSupport.prefs().token = "Bearer expired"
        Robolectric.buildActivity(WalletActivity::class.java).setup()
        TestSupport.waitToast("Unauthenticated, please log in again")
        TestSupport.prefs().token = token

        BackendStub.addOrder("0500000001")
        val list = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        TestSupport.idleUntil { list.rvRecycle.childCount == 1 }
        TestSupport.offline()
        // The swipe removes the row, the offline call fails, and the activity restores the item,
        // so the count returns to 1.
        swipe(list.rvRecycle, 0)
        TestSupport.waitToast("Connection error, please try again")
        assertEquals(1, list.rvRecycle.adapter!!.itemCount)
        TestSupport.backend()
    }

    @Test
    fun errorPagesShowTheConnectionErrorAndPasswordsTravelInTheBody() {
        val profile = profile()
        // The returned list records each request as a url and body pair; its last entry is read
        // after the password attempt.
        val seen = TestSupport.serverError()
        // A function reference to TestSupport.showsConnectionError, called below with each action.
        val fails = TestSupport::showsConnectionError
        fails { profile.btn_profile_save_changes.performClick() }
        shadowOf(profile.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        profile.img_profile_image.performClick()
        val png = File(profile.cacheDir, "me.png")
        png.writeBytes(TestSupport.png)
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        fails { profile.btn_profile_save_changes.performClick() }
        profile.btn_profile_password.performClick()
        val dialog = ShadowDialog.getLatestDialog() as CustomChangePasswordDialog
        dialog.edt_change_password_old.setText("123456")
        dialog.edt_change_password_new.setText("654321")
        fails { dialog.btn_change_password_submit.performClick() }
        val (url, body) = seen.last()
        // The last request is the password change. Neither password may appear in its url; both
        // travel only as form fields in the body.
        assertFalse(url.contains("123456") || url.contains("654321"))
        assertTrue(body.contains("old_password=123456") && body.contains("new_password=654321"))
        TestSupport.backend()
    }
}
