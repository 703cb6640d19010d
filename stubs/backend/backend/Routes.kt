// Stand-in for the app's backend: every ServiceApi endpoint (matched by the path's end) and its rules.
package backend

import backend.BackendStub.gson
import backend.BackendStub.obj
import backend.BackendStub.ok
import backend.BackendStub.url
import com.google.gson.JsonElement
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/** [auth]: needs "Authorization: Bearer <jwt>" (checked before anything else). */
class Route(val method: String, val path: String, val auth: Boolean = true, val h: State.(Req) -> JsonElement)

private fun State.user(d: Driver, jwt: String) = gson.toJsonTree(d).asJsonObject.apply {
    addProperty("wallet", wallet(d)); addProperty("image", url(d.image)); addProperty("jwt", jwt)
}

private fun State.order(o: Order, lang: String) = gson.toJsonTree(o).asJsonObject.apply {
    addProperty("client_name", o.tpl.client_name.t(lang)); addProperty("client_image", url(o.tpl.client_image))
    addProperty("driver_image", url(drivers.first { it.id == o.driver_id }.image))
    addProperty("start_location_address", o.tpl.start_location_address.t(lang))
    addProperty("arrive_location_address", o.tpl.arrive_location_address.t(lang))
}

/** The driver's own order named by order_id, else 404. */
private fun State.mine(r: Req) = r.int("order_id").let { id -> orders.find { it.id == id && it.driver_id == r.me.id } } ?: throw Fail(404, "order_not_found")

private fun State.notes(r: Req) = notes.filter { it.driverId == r.me.id }.sortedByDescending { it.id }.map {
    val min = ChronoUnit.MINUTES.between(it.at, LocalDateTime.now())
    val ago = when { min < 1 -> msg("ago_now", r.lang); min < 60 -> msg("ago_min", r.lang, min); min < 1440 -> msg("ago_hour", r.lang, min / 60); else -> msg("ago_day", r.lang, min / 1440) }
    obj("id" to it.id, "type" to it.type, "order_id" to it.orderId, "value" to msg("note_" + it.type, r.lang, *it.args.toTypedArray()),
        "is_seen" to it.seen, "created_at" to it.at.format(FMT), "ago" to ago)
}

private fun named(l: List<Named>, lang: String) = l.map { obj("id" to it.id, "name" to it.name.t(lang), "value" to it.name.t(lang)) }

private fun mobileOf(r: Req, n: String) = r.need(n).also { m -> if (m.length < 10 || !m.all { it.isDigit() || it == '+' }) throw Fail(422, "invalid", n) }

/** plate = car_number (1-4 digits) + "-" + car_char (3 letters), as the profile screen splits it. */
private fun plate(r: Req): String {
    val n = r.need("car_number"); val c = r.need("car_char")
    if (n.length > 4 || !n.all { it.isDigit() }) throw Fail(422, "invalid", "car_number")
    if (c.length != 3 || !c.all { it.isLetter() }) throw Fail(422, "invalid", "car_char")
    return "$n-$c"
}

/** Keeps an uploaded part (served back under files/) and records its name and size. */
private fun State.store(d: Driver, part: String, f: Pair<String, ByteArray>): String {
    val name = "${d.id}-${next()}-$part-" + f.first.replace(Regex("[^A-Za-z0-9._-]"), "_")
    files[name] = f.second; d.uploads[part] = "${f.first} (${f.second.size} bytes)"
    return name
}

/** The Saturday-to-Friday week holding `date` (Retrofit sends java.util.Date.toString(), or yyyy-MM-dd). */
private fun week(r: Req): Pair<LocalDate, LocalDate> {
    val s = r.need("date"); val t = s.split(Regex("\\s+"))
    val day = try {
        if (t.size >= 6) LocalDate.parse("${t[1]} ${t[2]} ${t.last()}", DateTimeFormatter.ofPattern("MMM d uuuu", Locale.US)) else LocalDate.parse(s.take(10))
    } catch (e: Exception) { throw Fail(422, "invalid", "date") }
    val start = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY))
    return start to start.plusDays(6)
}

private fun State.inWeek(r: Req) = week(r).let { (a, b) -> orders.filter { it.driver_id == r.me.id && it.created.toLocalDate() in a..b } }

/** total = main price + moving fees + waiting (wait_time minutes x minute price) + airport - discount. */
private fun cost(o: Order) {
    o.wait_amount = r2(o.wait_time / 60.0 * o.wait_minute_price)
    o.total_cost = r2(maxOf(0.0, o.main_price + o.moving_fees + o.wait_amount + o.plane_amount - o.discount_amount))
    o.actual_time = (System.currentTimeMillis() - o.startedAt) / 1000
    o.costed = true
}

val routes = listOf(
    Route("GET", "terms", false) { r -> ok(r, "ok", ref.terms.t(r.lang)) },
    Route("GET", "questions", false) { r -> ok(r, "ok", ref.questions.map { obj("title" to it.title.t(r.lang), "answer" to it.answer.t(r.lang)) }) },
    Route("GET", "communication/types", false) { r -> ok(r, "ok", named(ref.communication_types, r.lang)) },
    Route("GET", "countries", false) { r ->
        ok(r, "ok", ref.countries.map { c ->
            obj("id" to c.id, "name" to c.name.t(r.lang), "cities" to c.cities.map {
                obj("id" to it.id, "name" to it.name.t(r.lang), "country_id" to c.id, "country_name" to c.name.t(r.lang))
            })
        })
    },
    Route("POST", "auth/signup_as_provider", false) { r ->
        val mobile = mobileOf(r, "mobile"); val pw = r.need("password"); val name = r.need("full_name"); val idn = r.need("identitity_number")
        if (pw.length < 6) throw Fail(422, "password_short")
        val city = r.int("city_id")
        if (ref.countries.none { c -> c.cities.any { it.id == city } }) throw Fail(422, "invalid", "city_id")
        if (r.opt("date_of_birth").isEmpty() && r.opt("islamic_date_of_birth").isEmpty()) throw Fail(422, "required", "date_of_birth")
        val pl = plate(r); val carType = r.need("car_type"); val color = r.need("car_color")
        if (r.need("year").toIntOrNull() == null) throw Fail(422, "invalid", "year")
        r.need("serial_number")
        val car = r.part("car_image")
        if (driver(mobile) != null) throw Fail(422, "mobile_taken")
        val d = Driver(next(), mobile, pw).apply {
            full_name = name; email = r.opt("email"); identitity_number = idn; type = r.opt("type").ifEmpty { "driver" }
            date_of_birth = r.opt("date_of_birth").ifEmpty { r.opt("islamic_date_of_birth") }; plate = pl; car_type = carType; car_color = color
            r.q.forEach { (k, v) -> if (k != "password" && k !in r.parts) extra[k] = v }
        }
        store(d, "car_image", car)
        r.parts["image"]?.takeIf { it.second.isNotEmpty() }?.let { d.image = store(d, "image", it) }
        drivers += d
        ok(r, "signed_up", user(d, login(d)))
    },
    Route("POST", "auth/signin", false) { r ->
        val mobile = r.need("mobile"); val pw = r.need("password")
        val d = driver(mobile)?.takeIf { it.password == pw } ?: throw Fail(422, "login_failed")
        d.online = "true"; listOf("fcm_token", "latitude", "longitude").forEach { d.extra[it] = r.opt(it) }
        ok(r, "logged_in", user(d, login(d)))
    },
    Route("GET", "packages") { r ->
        ok(r, "ok", ref.packages.map {
            obj("id" to it.id, "name" to it.name.t(r.lang), "description" to it.description.t(r.lang), "image" to url(it.image),
                "minimum_price" to it.minimum_price, "maximum_price" to it.maximum_price)
        })
    },
    Route("POST", "auth/signup_as_provider_second") { r ->
        val id = r.int("package_id")
        if (ref.packages.none { it.id == id }) throw Fail(422, "invalid", "package_id")
        r.me.extra["package_id"] = "$id"
        if (r.me.complete_register < 2) r.me.complete_register = 2
        ok(r, "package_chosen", user(r.me, r.jwt))
    },
    Route("POST", "auth/signup_as_provider_third") { r ->
        val d = r.me
        if (d.complete_register < 2) throw Fail(200, "choose_package_first")
        val docs = listOf("identify_image", "insurance_license_image", "car_form_image", "driving_license_image").map { it to r.part(it) }
        val dates = listOf("card", "license", "insurance", "form").map { "${it}_expiration_date" }.map { it to r.need(it) }
        val board = r.need("board_type")
        docs.forEach { store(d, it.first, it.second) }
        r.parts["negotiation_image"]?.takeIf { it.second.isNotEmpty() }?.let { store(d, "negotiation_image", it) }
        d.extra += dates; d.extra["negotiation_expiration_date"] = r.opt("negotiation_expiration_date"); d.extra["board_type"] = board
        d.complete_register = 3
        ok(r, "documents_saved", user(d, r.jwt))
    },
    Route("POST", "auth/driver/update") { r ->
        val d = r.me; val mobile = mobileOf(r, "mobile"); val name = r.need("full_name"); val pl = plate(r)
        if (drivers.any { it !== d && it.mobile == mobile }) throw Fail(422, "mobile_taken")
        d.full_name = name; d.mobile = mobile; d.email = r.opt("email"); d.plate = pl
        r.opt("date_of_birth").takeIf { it.isNotEmpty() }?.let { d.date_of_birth = it }
        r.parts["image"]?.takeIf { it.second.isNotEmpty() }?.let { d.image = store(d, "image", it) }
        ok(r, "updated", user(d, r.jwt))
    },
    Route("POST", "auth/password_change") { r ->
        if (r.need("old_password") != r.me.password) throw Fail(422, "wrong_old_password")
        val pw = r.need("new_password")
        if (pw.length < 6) throw Fail(422, "password_short")
        r.me.password = pw
        ok(r, "password_changed", user(r.me, r.jwt))
    },
    Route("POST", "auth/toggle/available") { r ->
        r.me.available = (!r.me.available.toBoolean()).toString()
        ok(r, if (r.me.available == "true") "available_on" else "available_off", user(r.me, r.jwt))
    },
    Route("GET", "notification/toggle") { r ->
        r.me.is_notify = (!r.me.is_notify.toBoolean()).toString()
        ok(r, if (r.me.is_notify == "true") "notify_on" else "notify_off", user(r.me, r.jwt))
    },
    Route("GET", "notification") { r -> ok(r, "ok", notes(r)).also { notes.filter { it.driverId == r.me.id }.forEach { it.seen = 1 } } },
    Route("GET", "notification/delete") { r ->
        val id = r.int("notification_id")
        if (!notes.removeIf { it.id == id && it.driverId == r.me.id }) throw Fail(404, "notification_not_found")
        ok(r, "notification_deleted", notes(r))
    },
    Route("POST", "contact_us/create") { r ->
        val type = r.int("communication_type_id")
        if (ref.communication_types.none { it.id == type }) throw Fail(422, "invalid", "communication_type_id")
        contacts += mapOf("driver_id" to r.me.id, "type_id" to type, "user_name" to r.need("user_name"), "mobile" to r.need("mobile"), "details" to r.need("details"))
        ok(r, "contact_sent")
    },
    Route("POST", "driver/invite") { r ->
        val type = r.need("type"); val mobile = mobileOf(r, "mobile")
        if (type != "client" && type != "driver") throw Fail(422, "invalid", "type")
        if (invitations.any { it["driver_id"] == r.me.id && it["mobile"] == mobile && it["type"] == type }) throw Fail(200, "already_invited")
        invitations += mapOf("driver_id" to r.me.id, "type" to type, "mobile" to mobile)
        ok(r, "invited")
    },
    Route("GET", "appeals") { r -> ok(r, "ok", named(ref.appeals, r.lang)) },
    Route("GET", "driver/get/order") { r -> ok(r, "ok", order(mine(r), r.lang)) },
    Route("GET", "driver/action/order") { r ->
        val o = mine(r); val type = r.need("type")
        if (type != "accept" && type != "refuse") throw Fail(422, "invalid", "type")
        if (o.status != PENDING) throw Fail(200, "order_state")
        if (type == "accept" && o.pay_type == "cash" && wallet(r.me) <= ref.cash_limit) throw Fail(200, "cash_limit")
        o.status = if (type == "accept") ACCEPTED else NO_DRIVERS // the stand-in has no other driver to pass it to
        ok(r, if (type == "accept") "accepted" else "refused", order(o, r.lang))
    },
    Route("POST", "driver/start/trip") { r ->
        val o = mine(r)
        if (o.status != ACCEPTED) throw Fail(200, "order_state")
        o.status = STARTED; o.startedAt = System.currentTimeMillis(); o.expected_time = o.tpl.expected_time
        ok(r, "trip_started", order(o, r.lang))
    },
    Route("POST", "driver/cost/order") { r ->
        val o = mine(r)
        if (o.status != STARTED) throw Fail(200, "order_state")
        cost(o)
        ok(r, "cost_ready", order(o, r.lang))
    },
    Route("POST", "driver/finish/order") { r ->
        val o = mine(r); val paid = r.num("price")
        if (o.status != STARTED) throw Fail(200, "order_state")
        if (paid < 0) throw Fail(422, "invalid", "price")
        cost(o)
        o.price = o.total_cost; o.cache = paid; o.price_wallet = r2(maxOf(0.0, o.total_cost - paid))
        o.app_amount = r2(o.total_cost * ref.app_percent / 100); o.driver_amount = r2(o.total_cost - o.app_amount)
        o.status = FINISHED
        ok(r, "trip_finished", order(o, r.lang))
    },
    Route("POST", "driver/rate/order") { r ->
        val o = mine(r); val rate = r.int("rate")
        if (rate !in 1..5) throw Fail(422, "rate_range")
        if (o.status != FINISHED) throw Fail(200, "order_state")
        if (o.rate > 0) throw Fail(200, "already_rated")
        o.rate = rate
        ok(r, "rated")
    },
    Route("POST", "driver/appeal/order") { r ->
        val o = mine(r); val id = r.int("appeal_id")
        if (ref.appeals.none { it.id == id }) throw Fail(422, "invalid", "appeal_id")
        if (o.status != ACCEPTED && o.status != STARTED) throw Fail(200, "order_state")
        o.appealId = id; o.status = CANCELED
        ok(r, "appealed")
    },
    Route("POST", "driver/complaint/order") { r ->
        val o = mine(r)
        o.complaints += r.need("reason")
        ok(r, "complaint_sent")
    },
    Route("GET", "driver/later/orders") { r ->
        ok(r, "ok", orders.filter { it.driver_id == r.me.id && it.is_later == 1 && it.status in listOf(PENDING, ACCEPTED, STARTED) }.map { order(it, r.lang) })
    },
    Route("POST", "driver/my/trips/orders") { r -> ok(r, "ok", inWeek(r).sortedByDescending { it.id }.map { order(it, r.lang) }) },
    Route("POST", "driver/my/trips/details") { r ->
        val (a, b) = week(r); val all = inWeek(r); val fin = all.filter { it.status == FINISHED }
        val answered = all.filter { it.status != PENDING }; val took = answered.count { it.status != NO_DRIVERS }
        val earned = r2(fin.sumOf { it.driver_amount }); val cash = r2(fin.sumOf { it.cache })
        ok(r, "ok", obj("start" to a.toString(), "end" to b.toString(), "work_hours_in_seconds" to fin.sumOf { it.actual_time }.toInt(),
            "rate" to if (fin.isEmpty()) 0.0 else Math.round(fin.map { it.tpl.driver_rate }.average() * 10) / 10.0,
            "accept_rate" to if (answered.isEmpty()) 0.0 else Math.round(took * 1000.0 / answered.size) / 10.0,
            "price_for_week" to r2(fin.sumOf { it.total_cost }), "driver_amount" to earned, "driver_cache" to cash, "total_cache" to r2(earned - cash)))
    },
    Route("GET", "driver/wallet") { r ->
        val w = wallet(r.me)
        ok(r, "ok", obj("wallet" to w, "can_receive" to if (w > ref.cash_limit) 1 else 0, "hint" to msg("wallet_hint", r.lang, ref.cash_limit)))
    },
    Route("POST", "driver/shipping") { r ->
        val code = r.need("code")
        val card = ref.cards.find { it.code.equals(code, true) } ?: throw Fail(200, "card_unknown")
        if (usedCards.containsKey(card.code)) throw Fail(200, "card_used")
        usedCards[card.code] = r.me.id; r.me.topups += card.amount
        note(r.me, "card_top_up", 0, card.amount)
        ok(r, "card_charged", obj("wallet" to wallet(r.me)), card.amount)
    },
)
