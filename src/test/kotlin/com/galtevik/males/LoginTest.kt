/*
 * Runs the login screen under Robolectric: each test types a mobile and password, taps sign in,
 * waits for the asynchronous reply, then checks the started screen, the saved preferences or the
 * toast. setUp registers driver 0500000001 with password 123456, and both the right-password and
 * wrong-password cases sign in against that number.
 */
package com.galtevik.males

import com.galtevik.males.UI.Activities.LoginActivity
import com.galtevik.males.UI.Activities.MainActivity
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before
    fun setUp() {
        TestSupport.backend()
        TestSupport.firstRun()
        backend.BackendStub.addDriver("0500000001", "123456")
    }

    private fun signIn(mobile: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.edt_login_mobile_number.setText(mobile)
        login.edt_login_password.setText(password)
        login.btn_login_sign_in.performClick()
        return login
    }

    @Test
    fun registeredDriverReachesMainWithUserSaved() {
        val login = signIn("0500000001", "123456")
        // The reply arrives asynchronously, so the test peeks for the started activity without
        // taking it off the queue, leaving it for next() to check.
        TestSupport.idleUntil { shadowOf(login).peekNextStartedActivity() != null }
        TestSupport.next(login, MainActivity::class.java)
        assertTrue(TestSupport.prefs().loginStatus)
        assertEquals("0500000001", TestSupport.prefs().userData.mobile)
        assertTrue(TestSupport.prefs().token!!.startsWith("Bearer "))
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        val login = signIn("0500000001", "wrong-pass")
        TestSupport.idleUntil { TestSupport.lastToast() != null }
        assertEquals("Invalid mobile or password", TestSupport.lastToast())
        assertEquals(null, shadowOf(login).peekNextStartedActivity())
    }

    @Test
    fun credentialsGoInTheBodyAndAnErrorPageShowsTheConnectionError() {
        val seen = TestSupport.serverError()
        val login = signIn("0500000001", "123456")
        TestSupport.waitToast(login.getString(R.string.connection_error))
        // Each recorded request is a pair: the password must be absent from its first part and
        // present as password=123456 in its second.
        assertFalse(seen[0].first.contains("123456"))
        assertTrue(seen[0].second.contains("password=123456"))
        // Once the backend.url property is cleared, the client's base URL is expected to use
        // HTTPS.
        System.clearProperty("backend.url")
        assertTrue(com.galtevik.males.network.RetroWeb.getClient().baseUrl().isHttps)
    }
}
