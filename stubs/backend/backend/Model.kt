// Stand-in for the app's backend: reference data (stubs/backend/data.json) and the in-memory records.
package backend

import com.google.gson.Gson
import java.io.File
import java.time.LocalDateTime

typealias Tr = Map<String, String>

fun Tr.t(lang: String) = this[lang] ?: this["en"] ?: ""

class Named { var id = 0; var name: Tr = emptyMap() }
class Country { var id = 0; var name: Tr = emptyMap(); var cities: List<Named> = emptyList() }
class Pkg { var id = 0; var name: Tr = emptyMap(); var description: Tr = emptyMap(); var image = ""; var minimum_price = 0.0; var maximum_price = 0.0 }
class Qa { var title: Tr = emptyMap(); var answer: Tr = emptyMap() }
class Card { var code = ""; var amount = 0.0 }

/** A client order of the data file; each added order copies one of them. */
class Tpl {
    var client_id = 0; var client_name: Tr = emptyMap(); var client_mobile = ""; var client_image = ""
    var pay_type = "cash"; var distance = 0.0; var expected_time = 0L; var wait_time = 0L; var driver_rate = 5
    var main_price = 0.0; var moving_fees = 0.0; var wait_minute_price = 0.0; var plane_amount = 0.0; var discount_amount = 0.0
    var start_location_lat = ""; var start_location_lng = ""; var start_location_address: Tr = emptyMap()
    var arrive_location_lat = ""; var arrive_location_lng = ""; var arrive_location_address: Tr = emptyMap()
}

class Ref {
    var app_percent = 0.0; var cash_limit = 0.0
    var messages: Map<String, Tr> = emptyMap()
    var countries: List<Country> = emptyList(); var packages: List<Pkg> = emptyList(); var questions: List<Qa> = emptyList()
    var terms: Tr = emptyMap(); var communication_types: List<Named> = emptyList(); var appeals: List<Named> = emptyList()
    var cards: List<Card> = emptyList(); var client_orders: List<Tpl> = emptyList()
}

/** Serialized as the app's UserModel (wallet, image url and jwt are added on output). */
class Driver(val id: Int, var mobile: String, @Transient var password: String) {
    var complete_register = 1; var full_name = ""; var email = ""; var gender = "male"; var identitity_number = ""
    var type = "driver"; var active = "active"; var is_notify = "true"; var online = "false"; var plate = ""
    var date_of_birth = ""; var reefer_code = "GLT%04d".format(id); var car_type = ""; var car_color = ""; var available = "false"
    @Transient var image = "avatar.png"
    @Transient var topups = 0.0
    @Transient val extra = HashMap<String, String>()   // other sign-up / document fields as received
    @Transient val uploads = HashMap<String, String>() // part name -> "file name (size bytes)"
}

/** Serialized as the app's OrderModel (addresses, client name and image urls are added on output). */
class Order(val id: Int, d: Driver, laterFlag: Boolean, t: Tpl) {
    @Transient val created: LocalDateTime = LocalDateTime.now()
    @Transient val tpl = t
    @Transient var startedAt = 0L
    @Transient var costed = false
    @Transient var rate = 0
    @Transient var appealId = 0
    @Transient val complaints = ArrayList<String>()
    var client_id = t.client_id; var driver_id = d.id; var is_later = if (laterFlag) 1 else 0
    var actual_time = 0L; var expected_time = 0L; var wait_time = t.wait_time
    var price = 0.0; var main_price = t.main_price; var moving_fees = t.moving_fees; var discount_amount = t.discount_amount
    var wait_amount = 0.0; var plane_amount = t.plane_amount; var plane_par = 0.0; var wait_minute_price = t.wait_minute_price
    var app_amount = 0.0; var driver_amount = 0.0
    var expected_price = t.main_price + t.moving_fees + t.plane_amount - t.discount_amount; var total_cost = 0.0
    var client_mobile = t.client_mobile; var distance = t.distance
    var driver_name = d.full_name; var driver_mobile = d.mobile; var car_type = d.car_type; var car_color = d.car_color; var plate = d.plate
    var status = PENDING; var pay_type = t.pay_type
    var start_location_lat = t.start_location_lat; var start_location_lng = t.start_location_lng
    var arrive_location_lat = t.arrive_location_lat; var arrive_location_lng = t.arrive_location_lng
    var date = created.format(FMT); var price_wallet = 0.0; var cache = 0.0
}

class Note(val id: Int, val driverId: Int, val type: String, val orderId: Int, val args: List<Any>) {
    val at: LocalDateTime = LocalDateTime.now()
    var seen = 0
}

const val PENDING = "client_new_order_pending"
const val ACCEPTED = "driver_accept_order"
const val STARTED = "driver_start_order"
const val FINISHED = "driver_finish_order"
const val CANCELED = "client_cancel_order"
const val NO_DRIVERS = "no_drivers_for_order"
val FMT: java.time.format.DateTimeFormatter = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** Everything the server knows; reset() builds a new one from the data file. */
class State(val ref: Ref) {
    val drivers = ArrayList<Driver>()
    val tokens = HashMap<String, Driver>()
    val orders = ArrayList<Order>()
    val notes = ArrayList<Note>()
    val usedCards = HashMap<String, Int>()
    val invitations = ArrayList<Map<String, Any>>()
    val contacts = ArrayList<Map<String, Any>>()
    val files = HashMap<String, ByteArray>()
    private var seq = 0
    fun next() = ++seq

    fun driver(mobile: String) = drivers.find { it.mobile == mobile }

    fun login(d: Driver) = ("jwt" + java.util.UUID.randomUUID().toString().replace("-", "")).also { tokens[it] = d }

    /** Driver's balance with the company: earned share minus the cash collected, plus card top-ups. */
    fun wallet(d: Driver) = r2(orders.filter { it.driver_id == d.id && it.status == FINISHED }.sumOf { it.driver_amount - it.cache } + d.topups)

    fun note(d: Driver, type: String, orderId: Int, vararg args: Any) { notes += Note(next(), d.id, type, orderId, args.toList()) }

    /** A pending order from the data file's client orders (round robin), offered to [d]. */
    fun offer(d: Driver, later: Boolean): Int {
        val o = Order(next(), d, later, ref.client_orders[orders.size % ref.client_orders.size])
        orders += o
        note(d, PENDING, o.id, o.id)
        return o.id
    }

    fun msg(key: String, lang: String, vararg args: Any) = String.format(java.util.Locale.US, ref.messages[key]?.t(lang) ?: key, *args)

    companion object {
        fun load() = State(Gson().fromJson(File("stubs/backend/data.json").readText(), Ref::class.java))
    }
}

fun r2(x: Double) = Math.round(x * 100) / 100.0
