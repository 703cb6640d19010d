package com.galtevik.males

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.widget.TextView
import backend.BackendStub
import com.galtevik.males.network.RetroWeb
import com.galtevik.males.network.ServiceApi
import com.galtevik.males.preferences.LanguagePrefManager
import com.galtevik.males.UI.Activities.MainActivity
import com.galtevik.males.preferences.SharedPrefManager
import com.google.android.gms.maps.model.LatLng
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.android.synthetic.main.activity_main.*

/** Helpers shared by the tests and the start command: backend, looper, toasts, screens. */
object TestSupport {
    /** A 1x1 PNG, the picked photo of the upload tests. */
    val png: ByteArray = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")

    // Every helper that redirects backend.url is undone by this. It also resets the server data,
    // so tests do not share orders or settings.
    fun backend(): String {
        val url = BackendStub.start()
        BackendStub.reset()
        return url
    }

    /**
     * Runs the main looper, its clock moving 20 ms a step, until [done] holds (Retrofit replies
     * arrive on other threads).
     */
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        // The deadline uses the wall clock, because the looper's clock is moved virtually and
        // measures no real waiting.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each step advances the virtual clock 20 ms, so timers fall due. For example, 2 s of
            // countdown takes 100 steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            // done() is checked before the deadline, so a condition met on the last step still
            // passes.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            // The real sleep gives network threads time to post their replies to the main looper.
            Thread.sleep(20)
        }
    }

    /** Points the app at a closed loopback port, so its next request fails to connect; backend() undoes it. */
    fun offline() = System.setProperty("backend.url", "http://127.0.0.1:1/")

    /**
     * Points the app at a loopback server that answers every request 502 with an HTML page, as a
     * failing proxy does, and returns the requests it gets as (URL, body); backend() undoes it.
     */
    fun serverError(): MutableList<Pair<String, String>> {
        // The list is cleared on each call, so it holds only the requests made since.
        seen.clear()
        // The port is the one the OS picked, and the path mimics the app's "/api/" base.
        System.setProperty("backend.url", "http://127.0.0.1:${errorServer.address.port}/api/")
        return seen
    }

    // The list is synchronized because the server's handler thread adds to it while the test
    // thread reads it.
    private val seen = java.util.Collections.synchronizedList(ArrayList<Pair<String, String>>())
    // The server is lazy, so one server per JVM starts on the first serverError call. Port 0 lets
    // the OS choose a free port.
    private val errorServer by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { x ->
                seen += x.requestURI.toString() to String(x.requestBody.readBytes())
                val b = "<html>Bad Gateway</html>".toByteArray()
                // The exact length is sent so the body is not chunked.
                x.sendResponseHeaders(502, b.size.toLong())
                x.responseBody.use { it.write(b) }
            }
            start()
        }
    }

    /** Runs [step] and waits for the connection error that it must show (earlier toasts cleared). */
    fun showsConnectionError(step: () -> Unit) {
        ShadowToast.reset()
        step()
        waitToast(RuntimeEnvironment.getApplication().getString(R.string.connection_error))
    }

    // The text is read from the custom toast layout. A toast without tv_toast_message gives null.
    fun lastToast(): String? =
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_toast_message)?.text?.toString()

    fun waitToast(text: String) = idleUntil { lastToast() == text }

    fun prefs() = SharedPrefManager(RuntimeEnvironment.getApplication())

    /** The state a first run of Splash leaves (location and language), in English. */
    fun firstRun(lang: String = "en") {
        // These are the same coordinates that StartTest expects from a first run and that loggedIn
        // sends on login.
        prefs().location = LatLng(24.774265, 46.738586)
        prefs().firstTime = true
        LanguagePrefManager(RuntimeEnvironment.getApplication()).appLanguage = lang
    }

    /** A registered driver logged in as LoginActivity leaves it: token, user, login status. */
    fun loggedIn(mobile: String = "0500000001", password: String = "123456") {
        // backend() must run first because the login below is a real request to it.
        backend()
        firstRun()
        BackendStub.addDriver(mobile, password)
        val user = RetroWeb.getClient().create(ServiceApi::class.java)
            .login("android", "en", "1.0.0", mobile, password, "token", 24.774265, 46.738586).execute().body()!!.data
        // The stored token carries the "Bearer " prefix, and the API calls in tests pass it as
        // stored.
        prefs().token = "Bearer " + user.jwt
        prefs().userData = user
        prefs().loginStatus = true
    }

    /** Opens Main and taps drawer [item], which must open [type]. */
    fun <T : Activity> fromDrawer(item: Int, type: Class<T>): T {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // performIdentifierAction runs the drawer's item listener as a tap would.
        main.nav_view.menu.performIdentifierAction(item, 0)
        return next(main, type)
    }

    /** What a pull-down ends in (under Robolectric a dragged pull leaves the spinner refreshing without calling it). */
    fun pull(srl: SwipeRefreshLayout) = ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(srl, "mListener").onRefresh()

    fun texts(vararg v: TextView) = v.map { it.text.toString() }

    /** Starts the activity that [from] asked for, as Android would. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // nextStartedActivity consumes the intent, so a second call sees the next started activity
        // or null.
        val intent: Intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started")
        if (intent.component?.className != type.name) throw AssertionError("started " + intent.component?.className)
        // The intent is passed on so its extras reach the new activity.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        // createBitmap throws on zero width or height, which a view that was never laid out has.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality value has no effect.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
