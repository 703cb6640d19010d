// Stand-in for the app's backend: an in-process NanoHTTPD server on loopback, the surface tests and the start command use.
package backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response
import java.io.ByteArrayInputStream
import java.io.File

/** A refusal: HTTP [code] with {"status":"fail","message": messages[key] formatted with args}. */
class Fail(val code: Int, val key: String, vararg val args: Any) : Exception(key)

class Req(val s: NanoHTTPD.IHTTPSession, val q: Map<String, String>, val parts: Map<String, Pair<String, ByteArray>>, val st: State) {
    val lang = if (s.headers["lang"] == "ar") "ar" else "en"
    /** The jwt of "Authorization: Bearer <jwt>"; missing or unknown -> 401. */
    val jwt: String by lazy {
        val h = s.headers["authorization"] ?: ""
        h.removePrefix("Bearer ").takeIf { h.startsWith("Bearer ") && st.tokens.containsKey(it) } ?: throw Fail(401, "unauthorized")
    }
    val me: Driver by lazy { st.tokens.getValue(jwt) }
    fun opt(n: String) = q[n]?.trim() ?: ""
    fun need(n: String) = opt(n).ifEmpty { throw Fail(422, "required", n) }
    fun int(n: String) = need(n).toIntOrNull() ?: throw Fail(422, "invalid", n)
    fun num(n: String) = need(n).toDoubleOrNull() ?: throw Fail(422, "invalid", n)
    /** A file part that must be present and non-empty: (file name, bytes). */
    fun part(n: String) = parts[n]?.takeIf { it.second.isNotEmpty() } ?: throw Fail(422, "required", n)
}

object BackendStub {
    internal val gson = Gson()
    internal var st = State.load()
    internal var base = ""
    private var server: NanoHTTPD? = null
    // 1x1 PNG served for images nobody uploaded (avatars, packages, clients)
    private val png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")

    /** Starts once on a free loopback port; returns the base URL (ending "/api/") and sets "backend.url". */
    @Synchronized fun start(): String {
        if (server == null) {
            File(System.getProperty("java.io.tmpdir")).mkdirs() // NanoHTTPD keeps multipart uploads there
            val s = object : NanoHTTPD("127.0.0.1", 0) { override fun serve(session: IHTTPSession) = handle(session) }
            s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
            base = "http://127.0.0.1:${s.listeningPort}/api/"
            server = s
        }
        System.setProperty("backend.url", base)
        return base
    }

    /** Back to the data file's initial state. */
    @Synchronized fun reset() { st = State.load() }

    /** A pending client order offered to that driver; returns its id. */
    @Synchronized fun addOrder(driverMobile: String, isLater: Boolean = false): Int =
        st.offer(st.driver(driverMobile) ?: throw IllegalArgumentException("no driver $driverMobile"), isLater)

    /** A registered driver (complete_register 1..3) who can log in with mobile and password. */
    @Synchronized fun addDriver(mobile: String, password: String, completeRegister: Int = 3) {
        require(st.driver(mobile) == null) { "driver $mobile exists" }
        st.drivers += Driver(st.next(), mobile, password).apply {
            complete_register = completeRegister; full_name = "Driver ${mobile.takeLast(4)}"; email = "$mobile@example.com"
            identitity_number = "1000000000"; plate = "1234-ABC"; car_type = "Camry"; car_color = "White"; date_of_birth = "1990-1-1"
            extra["city_id"] = "1"; if (completeRegister >= 2) extra["package_id"] = "1"
        }
    }

    internal fun url(name: String) = base + "files/" + name

    internal fun obj(vararg p: Pair<String, Any?>) = JsonObject().apply { p.forEach { add(it.first, gson.toJsonTree(it.second)) } }

    internal fun ok(r: Req, key: String, data: Any? = null, vararg args: Any) =
        obj("status" to "ok", "message" to r.st.msg(key, r.lang, *args), "data" to data)

    private fun reply(code: Int, body: JsonElement): Response {
        val status = Response.Status.lookup(code) ?: object : Response.IStatus {
            override fun getDescription() = "$code Unprocessable Entity"
            override fun getRequestStatus() = code
        }
        return NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=utf-8", gson.toJson(body))
    }

    private fun handle(s: NanoHTTPD.IHTTPSession): Response {
        val files = HashMap<String, String>()
        try {
            if (s.method == NanoHTTPD.Method.POST) s.parseBody(files)
        } catch (e: Exception) {
            return reply(400, obj("status" to "fail", "message" to "bad request: $e"))
        }
        val path = s.uri.trimEnd('/')
        if (path.contains("/files/")) {
            val bytes = synchronized(this) { st.files[path.substringAfterLast('/')] } ?: png
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "image/png", ByteArrayInputStream(bytes), bytes.size.toLong())
        }
        val q = s.parameters.mapValues { it.value.firstOrNull() ?: "" }
        // NanoHTTPD 2.3.1 names every file part after the first with a number ("car_image1", also in parameters): drop it
        val parts = files.filterKeys { it != "postData" }.entries.associate { (k, v) -> k.trimEnd { it.isDigit() } to ((q[k] ?: k) to File(v).readBytes()) }
        synchronized(this) {
            val r = Req(s, q, parts, st)
            return try {
                val route = routes.find { path.endsWith("/" + it.path) } ?: throw Fail(404, "not_found")
                if (route.method != s.method.name) throw Fail(405, "method")
                if (route.auth) r.me
                reply(200, route.h(st, r))
            } catch (f: Fail) {
                reply(f.code, obj("status" to "fail", "message" to st.msg(f.key, r.lang, *f.args)))
            } catch (e: Exception) {
                reply(500, obj("status" to "fail", "message" to e.toString()))
            }
        }
    }
}
