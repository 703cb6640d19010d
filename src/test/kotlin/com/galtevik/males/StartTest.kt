package com.galtevik.males

import com.galtevik.males.UI.Activities.LoginActivity
import com.galtevik.males.UI.Activities.SplashActivity
import com.galtevik.males.preferences.LanguagePrefManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun freshInstallSplashReachesLoginInArabic() {
        TestSupport.backend()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestSupport.idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        val login = TestSupport.next(splash, LoginActivity::class.java)
        assertEquals("ar", LanguagePrefManager(RuntimeEnvironment.getApplication()).appLanguage)
        assertEquals(24.774265, TestSupport.prefs().location.latitude, 1e-9)
        assertEquals("ar", login.resources.configuration.locale.language)
    }
}
