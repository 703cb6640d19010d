/*
 * Walks the five-step driver registration under Robolectric, starting either from the first form
 * or from login. Login resumes at the step that follows the driver's complete_register value: 1
 * opens step 3 and 2 opens step 4. Helpers play the user's part: pick answers the image chooser
 * with a content Uri backed by a temporary PNG, pickDate confirms a DatePickerDialog, and signIn
 * registers a driver at a given step and waits for login to start the next screen. The tests check
 * the order of field validation, what each step stores in BackendStub, server refusals and
 * connection errors, and that images which cannot be opened are dropped.
 */
package com.galtevik.males

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.DialogFragment
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import backend.BackendStub
import com.galtevik.males.UI.Activities.LoginActivity
import com.galtevik.males.UI.Activities.RegisterActivities.FifthRegisterActivity
import com.galtevik.males.UI.Activities.RegisterActivities.FirstRegisterActivity
import com.galtevik.males.UI.Activities.RegisterActivities.ForthRegisterActivity
import com.galtevik.males.UI.Activities.RegisterActivities.SecondRegisterActivity
import com.galtevik.males.UI.Activities.RegisterActivities.ThirdRegisterActivity
import com.galtevik.males.models.user.FirstRegister
import com.galtevik.males.utils.PermissionUtils
import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar
import kotlinx.android.synthetic.main.activity_fifth_register.*
import kotlinx.android.synthetic.main.activity_first_register.*
import kotlinx.android.synthetic.main.activity_forth_register.*
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_second_register.*
import kotlinx.android.synthetic.main.activity_third_register.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    /**
     * Current calendar year, used to build car model years that are valid (year - 1, year, year -
     * 5) and invalid (year - 6, year + 1) relative to today.
     */
    private val year = Calendar.getInstance().get(Calendar.YEAR)

    @Before
    fun setUp() {
        TestSupport.backend()
        TestSupport.firstRun()
    }

    /**
     * Grants every permission in IMAGE_PERMISSIONS to the application, so that a tap on an image
     * view can lead to the chooser that pick expects.
     */
    private fun grantImages() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*PermissionUtils.IMAGE_PERMISSIONS)

    /** Runs what a dialog button click posts to the main looper. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Writes TestSupport.png into a new temporary file; pick serves it as the picked image, and
     * step2 takes its path as the profile photo.
     */
    private fun photo() = File.createTempFile("photo", ".png").apply { writeBytes(TestSupport.png) }

    /** Taps [view] and answers the image chooser it opens with a gallery content Uri of a real PNG (or, not [found], of none). */
    private fun pick(activity: Activity, view: View, found: Boolean = true) {
        view.performClick()
        // The chooser must have been started for a result, because only that gives a request to
        // answer; otherwise the helper fails at once.
        val asked = shadowOf(activity).nextStartedActivityForResult ?: throw AssertionError("no image chooser")
        shadowOf(activity).nextStartedActivity // the same chooser, also listed among the started activities
        val file = photo()
        // The Uri's last segment comes from the hash of the file name, so each new temporary file
        // gets its own Uri.
        val uri = Uri.parse("content://media/external/images/media/" + file.name.hashCode())
        // When found is false, no stream is registered for the Uri, and the dropped-image test
        // relies on exactly this case.
        if (found) shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // Delivers RESULT_OK with the Uri as data to the same intent the chooser was started with,
        // which lets Robolectric match the request and call the activity's result handler.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Sets [date] on the DatePickerDialog that tapping [view] shows, and confirms it. */
    private fun pickDate(view: View, y: Int = 2030, m: Int = 0, d: Int = 31) {
        // Months are zero-based, so the defaults 2030, 0, 31 mean 31 January 2030, which step 4
        // sends as 2030-1-31.
        view.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(y, m, d); getButton(BUTTON_POSITIVE).performClick() }
        idle()
    }

    private fun signIn(mobile: String, completeRegister: Int): LoginActivity {
        // completeRegister records how far the driver got. Login then opens the step that follows
        // it, and the helper waits for that start without consuming it.
        BackendStub.addDriver(mobile, "123456", completeRegister)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.edt_login_mobile_number.setText(mobile)
        login.edt_login_password.setText("123456")
        login.btn_login_sign_in.performClick()
        TestSupport.idleUntil { shadowOf(login).peekNextStartedActivity() != null }
        return login
    }

    /**
     * Opens step 2 directly with a serialized FirstRegister, as step 1 would pass it. image is the
     * profile photo path (empty for none), and mobile is the number the signup uses.
     */
    private fun step2(image: String, mobile: String = "0551234567") = Robolectric.buildActivity(SecondRegisterActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SecondRegisterActivity::class.java).putExtra("first_register",
            FirstRegister(image, "Sami Driver", mobile, "sami@example.com", "1990-5-17", "", "1234567890", 2, "secret1"))).setup().get()

    private fun fillCar(s: SecondRegisterActivity) {
        // Valid car data: plate 1234 with letters A, B and C (stored by the server as 1234-ABC)
        // and last year's model.
        s.edt_second_register_car_type.setText("Camry"); s.edt_second_register_plate_number.setText("1234")
        s.edt_second_register_plate_letter_1.setText("A"); s.edt_second_register_plate_letter_2.setText("B")
        s.edt_second_register_plate_letter_3.setText("C"); s.edt_second_register_car_year.setText("${year - 1}")
        s.edt_second_register_serial_number.setText("SN-77")
    }

    private fun chooseColour(s: SecondRegisterActivity) {
        s.btn_second_register_car_color.performClick()
        // Chooses white from the colour popup, which the server then records as White.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.color_white, 0)
    }

    @Test
    fun step1FromLoginLinkCarriesFormPhotoAndBothBirthDatesToStep2() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.lin_login_go_register.performClick()
        val first = TestSupport.next(login, FirstRegisterActivity::class.java)
        // The spinners fill asynchronously, so the test waits for the expected item count before
        // it selects anything.
        TestSupport.idleUntil { first.spn_first_register_country.count == 3 }
        first.spn_first_register_country.setSelection(2)
        TestSupport.idleUntil { first.spn_first_register_city.count == 3 }
        // These country and city selections are what give mCityId 6 in the assertion below.
        first.spn_first_register_city.setSelection(2)
        first.img_first_register_profile_image.performClick()
        // Before permission is granted, tapping the photo must request exactly the
        // IMAGE_PERMISSIONS set.
        assertArrayEquals(PermissionUtils.IMAGE_PERMISSIONS, shadowOf(first).lastRequestedPermission.requestedPermissions)
        grantImages()
        pick(first, first.img_first_register_profile_image)
        // Month 4 is May, so the Gregorian date is sent as 1990-5-17, with no zero padding.
        pickDate(first.edt_first_register_birth_of_date, 1990, 4, 17)
        assertEquals(first.edt_first_register_user_name.currentTextColor, first.edt_first_register_birth_of_date.currentTextColor) // not the hint's grey
        first.edt_first_register_islamic_birth_of_date.performClick()
        // The Hijri picker is a fragment that appears later, so the test waits for its tag before
        // confirming the picker's unchanged date.
        TestSupport.idleUntil { first.fragmentManager.findFragmentByTag("HijriDatePickerDialog") != null }
        ((first.fragmentManager.findFragmentByTag("HijriDatePickerDialog") as DialogFragment).dialog as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        idle()
        first.edt_first_register_user_name.setText("Sami Driver")
        first.edt_first_register_mobile.setText("0551234567")
        first.edt_first_register_email.setText("sami@example.com")
        first.edt_first_register_identification.setText("1234567890")
        first.edt_first_register_password.setText("secret1")
        first.edt_first_register_confirm_password.setText("secret1")
        first.btn_first_register_go_next_register.performClick()
        val data = TestSupport.next(first, SecondRegisterActivity::class.java).intent.getSerializableExtra("first_register") as FirstRegister
        val h = UmmalquraCalendar()
        // The expected Hijri date is today's Umm al-Qura date in year-month-day form with a
        // one-based month, because the picker was confirmed without changes.
        assertEquals(listOf("Sami Driver", "0551234567", "1990-5-17", "${h.get(Calendar.YEAR)}-${h.get(Calendar.MONTH) + 1}-${h.get(Calendar.DAY_OF_MONTH)}", "6"),
            listOf(data.mFullName, data.mMobile, data.mDateOfBirth, data.mIslamicDateOfBirth, "${data.mCityId}"))
        // Step 1 must have copied the picked image to a file whose bytes match the PNG that was
        // served.
        assertArrayEquals(TestSupport.png, File(data.mImage).readBytes())
    }

    @Test
    fun step1ChecksEachFieldInTurn() {
        val first = Robolectric.buildActivity(FirstRegisterActivity::class.java).setup().get()
        TestSupport.idleUntil { first.spn_first_register_country.count == 3 }
        // Taps next and expects msg as the field's error or, when field is null, as the latest
        // toast; fix then clears that rule so the next one can fail.
        fun refuses(msg: Int, field: TextView?, fix: () -> Unit) {
            first.btn_first_register_go_next_register.performClick()
            assertEquals(first.getString(msg), if (field == null) TestSupport.lastToast() else field.error?.toString())
            fix()
        }
        // Each fix clears one check and trips the next, so the order of these calls is the order
        // the form validates in; for example, sami@ passes the empty-email check and fails only at
        // the final format check.
        refuses(R.string.please_fill_name, first.edt_first_register_user_name) { first.edt_first_register_user_name.setText("Sami") }
        refuses(R.string.please_filll_phone, first.edt_first_register_mobile) { first.edt_first_register_mobile.setText("05512") }
        refuses(R.string.mobile_less_than, first.edt_first_register_mobile) { first.edt_first_register_mobile.setText("0551234567") }
        refuses(R.string.please_fill_email, first.edt_first_register_email) { first.edt_first_register_email.setText("sami@") }
        refuses(R.string.please_fill_date_of_birth, null) { pickDate(first.edt_first_register_birth_of_date, 1990) }
        refuses(R.string.please_fill_identification_number, first.edt_first_register_identification) { first.edt_first_register_identification.setText("1") }
        refuses(R.string.please_fill_password, first.edt_first_register_password) { first.edt_first_register_password.setText("12345") }
        // A password of 12345 with confirmation 12346 fails as a mismatch first; once both are
        // 12345, the six-character minimum fails.
        refuses(R.string.please_fill_confirm, first.edt_first_register_confirm_password) { first.edt_first_register_confirm_password.setText("12346") }
        refuses(R.string.password_not_matches, first.edt_first_register_confirm_password) { first.edt_first_register_confirm_password.setText("12345") }
        refuses(R.string.password_less_six_letters, first.edt_first_register_password) {
            first.edt_first_register_password.setText("123456"); first.edt_first_register_confirm_password.setText("123456")
        }
        // Country 1 has five cities, and picking one clears the city rule, which leaves the email
        // format as the last check.
        refuses(R.string.choose_your_city_please, null) {
            first.spn_first_register_country.setSelection(1)
            TestSupport.idleUntil { first.spn_first_register_city.count == 5 }
            first.spn_first_register_city.setSelection(1)
        }
        refuses(R.string.invalid_email, first.edt_first_register_email) { first.edt_first_register_email.setText("sami@example.com") }
        // None of the refused attempts may have started step 2.
        assertEquals(null, shadowOf(first).peekNextStartedActivity())
        first.btn_first_register_go_next_register.performClick()
        TestSupport.next(first, SecondRegisterActivity::class.java)
    }

    @Test
    fun step2SignsUpWithProfilePhotoSavesTokenAndOpensStep3() {
        val second = step2(photo().path)
        grantImages()
        pick(second, second.img_second_register_car_image)
        chooseColour(second)
        fillCar(second)
        second.btn_second_register_go_next_register.performClick()
        TestSupport.idleUntil { shadowOf(second).peekNextStartedActivity() != null }
        TestSupport.next(second, ThirdRegisterActivity::class.java)
        val driver = BackendStub.st.driver("0551234567")!!
        // Expects the plate joined as number-dash-letters, city id 2 taken from FirstRegister, and
        // complete_register 1 after signup.
        assertEquals(listOf("White", "1234-ABC", "2", "1"), listOf(driver.car_color, driver.plate, driver.extra["city_id"], "${driver.complete_register}"))
        assertEquals(setOf("image", "car_image"), driver.uploads.keys)
        // Signup must save a bearer token in the preferences.
        assertTrue(TestSupport.prefs().token!!.startsWith("Bearer jwt"))
    }

    @Test
    fun step2ChecksCarThenNetworkFailureThenSignsUpWithoutPhoto() {
        val second = step2("")
        grantImages()
        val next = second.btn_second_register_go_next_register
        next.performClick()
        // With no car image, the first check fails as a toast before any field is validated.
        assertEquals(second.getString(R.string.choose_car_image), TestSupport.lastToast())
        pick(second, second.img_second_register_car_image)
        val fields = listOf(second.edt_second_register_car_type to R.string.please_fill_car_type, second.edt_second_register_plate_number to R.string.please_fill_plate_number,
            second.edt_second_register_plate_letter_1 to R.string.please_fill_plate_letter_1, second.edt_second_register_plate_letter_2 to R.string.please_fill_plate_letter_2,
            second.edt_second_register_plate_letter_3 to R.string.please_fill_plate_letter_3, second.edt_second_register_car_year to R.string.please_fill_car_year,
            second.edt_second_register_serial_number to R.string.please_fill_serial_number)
        fillCar(second)
        // Blanks one field at a time in an otherwise full form and then restores it, so each
        // message proves that field's own check.
        for ((field, msg) in fields) {
            val value = field.text.toString()
            field.setText("")
            next.performClick()
            assertEquals(second.getString(msg), field.error?.toString())
            field.setText(value)
        }
        // Model years older than five years or in the future are refused, while the boundaries
        // year and year - 5 pass below.
        for (old in listOf(year - 6, year + 1)) {
            second.edt_second_register_car_year.setText("$old")
            next.performClick()
            assertEquals(second.getString(R.string.car_year_older_than_5_years), second.edt_second_register_car_year.error?.toString())
        }
        for (ok in listOf(year, year - 5)) { // this year's model passes, as does one five years old
            second.edt_second_register_car_year.setText("$ok")
            next.performClick()
            // A passing year reaches the colour check; the toast is reset each round so the next
            // assertion sees a fresh one.
            assertEquals(second.getString(R.string.choose_car_color), TestSupport.lastToast())
            ShadowToast.reset()
        }
        chooseColour(second)
        // Offline, signup fails with the connection error; back online, the same tap succeeds.
        TestSupport.offline()
        next.performClick()
        TestSupport.waitToast(second.getString(R.string.connection_error))
        TestSupport.backend()
        next.performClick()
        TestSupport.idleUntil { shadowOf(second).peekNextStartedActivity() != null }
        TestSupport.next(second, ThirdRegisterActivity::class.java)
        // Only the car image is uploaded, because step 2 was opened with an empty profile photo
        // path.
        assertEquals(setOf("car_image"), BackendStub.st.driver("0551234567")!!.uploads.keys)
    }

    @Test
    fun step2RefusedMobileShowsServerMessageAndBackKeepsStep1Data() {
        // Pre-registers the signup number so the server refuses it with its duplicate-mobile
        // message.
        BackendStub.addDriver("0551234567", "123456")
        val second = step2("")
        grantImages()
        pick(second, second.img_second_register_car_image)
        chooseColour(second)
        fillCar(second)
        second.btn_second_register_go_next_register.performClick()
        TestSupport.waitToast("This mobile number is already registered")
        // Going back from step 2 must reopen step 1 with its fields filled from the FirstRegister,
        // the password confirmation included.
        second.onBackPressed()
        val first = TestSupport.next(second, FirstRegisterActivity::class.java)
        assertEquals(listOf("Sami Driver", "0551234567", "sami@example.com", "1990-5-17", "secret1"), listOf(first.edt_first_register_user_name,
            first.edt_first_register_mobile, first.edt_first_register_email, first.edt_first_register_birth_of_date, first.edt_first_register_confirm_password).map { it.text.toString() })
    }

    @Test
    fun loginAtStep1OpensStep3WherePackagesAreChosen() {
        val third = TestSupport.next(signIn("0500000011", 1), ThirdRegisterActivity::class.java)
        val rv = third.rvRecycle
        // Returns which of adapter positions 0 to 2 have their row radio button checked; rows not
        // laid out yet count as unchecked.
        fun checked() = (0..2).filter { rv.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<RadioButton>(R.id.rad_car_chose)?.isChecked == true }
        TestSupport.idleUntil { rv.findViewHolderForAdapterPosition(2) != null }
        // The first package is preselected when the list loads, and its name is shown as a toast.
        assertEquals(listOf(0), checked())
        assertEquals("Car chosen: Economy", TestSupport.lastToast())
        rv.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        TestSupport.idleUntil { checked() == listOf(2) }
        // a pull's end (its animation does not run here) calls the layout's refresh listener
        TestSupport.pull(third.swipeRefresh)
        // The progress layout shows while the refresh loads and hides when it ends, and the choice
        // of row 2 must survive the reload.
        assertEquals(View.VISIBLE, third.layProgress.visibility)
        TestSupport.idleUntil { third.layProgress.visibility == View.GONE && rv.findViewHolderForAdapterPosition(2) != null }
        assertEquals(listOf(2), checked())
        third.btn_third_register_choose_car.performClick()
        TestSupport.idleUntil { shadowOf(third).peekNextStartedActivity() != null }
        TestSupport.next(third, ForthRegisterActivity::class.java)
        // Choosing row 2 sends package_id 3 and moves the driver to complete_register 2.
        assertEquals(listOf("3", 2), BackendStub.st.driver("0500000011")!!.let { listOf(it.extra["package_id"], it.complete_register) })
    }

    @Test
    fun step3RefreshWithNoPackagesLeavesNoRowToTap() {
        val third = TestSupport.next(signIn("0500000014", 1), ThirdRegisterActivity::class.java)
        TestSupport.idleUntil { third.rvRecycle.findViewHolderForAdapterPosition(2) != null }
        // Empties the stub's package list before the refresh, so the reload shows the empty-state
        // layout and an adapter with no items.
        BackendStub.st.ref.packages = emptyList()
        TestSupport.pull(third.swipeRefresh)
        TestSupport.idleUntil { third.layNoItem.visibility == View.VISIBLE }
        assertEquals(0, third.rvRecycle.adapter!!.itemCount)
    }

    /** Picks the five documents and the four dates, chooses a special plate and taps next. */
    private fun sendDocuments(forth: ForthRegisterActivity) = forth.apply {
        listOf(img_forth_register_card_image, img_forth_register_licence_image, img_forth_register_form_image, img_forth_register_insurance_image,
            img_forth_register_negotiation_image).forEach { pick(this, it) }
        // Each of the four dates takes pickDate's default of 31 January 2030; the negotiation
        // image gets no date here, so its expiry is sent empty.
        listOf(edt_forth_register_card_expiration_date, edt_forth_register_license_expiration_date, edt_forth_register_form_expiration_date,
            edt_forth_register_insurance_expiration_date).forEach { pickDate(it) }
        rad_forth_register_plate_special.performClick()
        btn_forth_register_go_next_register.performClick()
    }

    @Test
    fun loginAtStep2OpensStep4WhichUploadsDocumentsAndOpensStep5() {
        val forth = TestSupport.next(signIn("0500000012", 2), ForthRegisterActivity::class.java)
        grantImages()
        sendDocuments(forth)
        TestSupport.idleUntil { shadowOf(forth).peekNextStartedActivity() != null }
        TestSupport.next(forth, FifthRegisterActivity::class.java)
        val driver = BackendStub.st.driver("0500000012")!!
        // Uploading the documents moves complete_register from 2 to 3 and stores all five images
        // under their upload names.
        assertEquals(3, driver.complete_register)
        assertEquals(setOf("identify_image", "insurance_license_image", "car_form_image", "driving_license_image", "negotiation_image"), driver.uploads.keys)
        assertEquals(listOf("2030-1-31", "", "special"), listOf("card_expiration_date", "negotiation_expiration_date", "board_type").map { driver.extra[it] })
    }

    @Test
    fun step4AsksForEachDocumentAndShowsFailStatusMessage() {
        shadowOf(signIn("0500000013", 1)).nextStartedActivity // the token of a driver who has not chosen a package yet
        // Built directly rather than from login, so step 4 runs for a driver whose package is
        // still unchosen.
        val forth = Robolectric.buildActivity(ForthRegisterActivity::class.java).setup().get()
        grantImages()
        forth.apply {
            // Pairs each document image with its expiry field and zips in the two messages for
            // that pair. For each pair the test expects the image toast and picks the image, then
            // expects the date toast and picks the date.
            listOf(img_forth_register_card_image to edt_forth_register_card_expiration_date, img_forth_register_licence_image to edt_forth_register_license_expiration_date,
                img_forth_register_form_image to edt_forth_register_form_expiration_date, img_forth_register_insurance_image to edt_forth_register_insurance_expiration_date)
                .zip(listOf(R.string.chose_card_image to R.string.please_fill_card_expiration_date, R.string.chose_driving_licence_image to R.string.please_fill_license_expiration_date,
                    R.string.chose_form_image to R.string.please_fill_form_expiration_date, R.string.chose_insurance_licence_image to R.string.please_fill_insurance_expiration_date))
                .forEach { (views, msgs) ->
                    btn_forth_register_go_next_register.performClick()
                    assertEquals(getString(msgs.first), TestSupport.lastToast())
                    pick(this, views.first)
                    btn_forth_register_go_next_register.performClick()
                    assertEquals(getString(msgs.second), TestSupport.lastToast())
                    pickDate(views.second)
                }
            btn_forth_register_go_next_register.performClick()
        }
        // With every document present, the checks pass and the server's refusal is shown, and no
        // screen may start.
        TestSupport.waitToast("Choose a car package first")
        assertEquals(null, shadowOf(forth).peekNextStartedActivity())
    }

    @Test
    fun aPickedImageThatCannotBeOpenedIsDroppedOnSteps1To4() {
        grantImages()
        val first = Robolectric.buildActivity(FirstRegisterActivity::class.java).setup().get()
        val second = step2("")
        val forth = Robolectric.buildActivity(ForthRegisterActivity::class.java).setup().get()
        for ((activity, view) in listOf(first to first.img_first_register_profile_image, second to second.img_second_register_car_image,
                forth to forth.img_forth_register_card_image)) {
            // The drawable from before the failed pick must be the same object afterwards, so
            // nothing was loaded from the unreadable Uri.
            val before = view.drawable
            pick(activity, view, found = false)
            assertSame(before, view.drawable)
        }
        // A dropped image also counts as missing when steps 2 and 4 validate.
        second.btn_second_register_go_next_register.performClick()
        assertEquals(second.getString(R.string.choose_car_image), TestSupport.lastToast())
        forth.btn_forth_register_go_next_register.performClick()
        assertEquals(forth.getString(R.string.chose_card_image), TestSupport.lastToast())
    }

    @Test
    fun anErrorPageShowsTheConnectionErrorOnSteps2To4() {
        val second = step2("")
        grantImages()
        pick(second, second.img_second_register_car_image)
        chooseColour(second)
        fillCar(second)
        // From here on, the recorded requests collect each error response; four are expected, one
        // for each action below.
        val seen = TestSupport.serverError()
        TestSupport.showsConnectionError { second.btn_second_register_go_next_register.performClick() }
        // The password may appear only in the second part of the recorded request, never in the
        // first.
        assertFalse(seen[0].first.contains("secret1"))
        assertTrue(seen[0].second.contains("secret1"))
        // Step 2's signup failed, so a token is set by hand for steps 3 and 4.
        TestSupport.prefs().token = "Bearer jwt-step2"
        lateinit var third: ThirdRegisterActivity
        // Creating step 3 loads the packages at once, so building the activity is the action that
        // meets the error.
        TestSupport.showsConnectionError { third = Robolectric.buildActivity(ThirdRegisterActivity::class.java).setup().get() } // the packages
        TestSupport.showsConnectionError { third.btn_third_register_choose_car.performClick() } // the choice
        TestSupport.showsConnectionError { sendDocuments(Robolectric.buildActivity(ForthRegisterActivity::class.java).setup().get()) }
        assertEquals(4, seen.size)
    }

    @Test
    fun step5ShowsHintThenLoginLink() {
        val fifth = Robolectric.buildActivity(FifthRegisterActivity::class.java).setup().get()
        // The login link stays hidden until next is tapped, and that tap also shows the hint and
        // hides the video layout.
        assertEquals(View.GONE, fifth.lin_fifth_register_go_login.visibility)
        fifth.btn_fifth_register_go_next_register.performClick()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), listOf(fifth.txv_fifth_register_hint, fifth.lin_fifth_register_go_login, fifth.lin_fifth_register_video).map { it.visibility })
        fifth.lin_fifth_register_go_login.performClick()
        TestSupport.next(fifth, LoginActivity::class.java)
    }
}
