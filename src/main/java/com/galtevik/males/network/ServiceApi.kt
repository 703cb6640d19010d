/*
 * Declares the app's HTTP endpoints as a Retrofit interface. Retrofit generates the
 * implementation, and each method builds one request from its annotated parameters and returns an
 * unexecuted Call, which the caller must execute or enqueue. A Call runs only once, so clone it to
 * retry. Paths come from Urls constants, except for getReasons and updateTrip, which take the path
 * when called. The os, lang, version and Authorization headers are not set globally here, so each
 * caller passes the ones its method declares. Response bodies are turned into the model types by
 * whatever converter the Retrofit instance registers.
 */
package com.galtevik.males.network

import com.galtevik.males.models.BaseResponse
import com.galtevik.males.models.TermsResponse
import com.galtevik.males.models.car.CarsResponse
import com.galtevik.males.models.country.CountriesResponse
import com.galtevik.males.models.list.ListResponse
import com.galtevik.males.models.notification.NotificationsResponse
import com.galtevik.males.models.order.OrderResponse
import com.galtevik.males.models.question.QuestionsResponse
import com.galtevik.males.models.trip.TripsResponse
import com.galtevik.males.models.user.UserResponse
import com.galtevik.males.models.wallet.WalletResponse
import com.galtevik.males.models.week.DriverWeekResponse

import java.util.Date

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

interface ServiceApi {

    /**
     * Sends no credentials, so it can be called before any login.
     */
    @GET(Urls.TERMS)
    fun terms(@Header("os")  os : String,@Header("lang") lang : String,@Header("version") version : String): Call<TermsResponse>

    /**
     * Declares only the lang header, unlike most unauthenticated calls here, which also send os
     * and version.
     */
    @GET(Urls.COUNTRIES)
    fun getCountries(@Header("lang") lang : String): Call<CountriesResponse>

    /**
     * Driver sign-up without a profile image. Everything is sent in the URL query string except
     * the password and car image, which travel as multipart parts in the body. Doubles are written
     * with toString, so a latitude of 24.5 appears as latitude=24.5.
     */
    @POST(Urls.SIGN_UP_AS_DRIVER)
    @Multipart
    fun registerWithoutPic(@Header("os") os: String,
                           @Header("lang") lang: String,
                           @Header("version") version: String,
                           @Query("mobile") mobile: String,
                           @Query("city_id") cityId: Int,
                           @Query("identitity_number") identificationNumber: String,
                           @Query("full_name") fullName: String,
                           @Query("type") type: String,
                           @Part password: MultipartBody.Part,
                           @Query("email") email: String,
                           @Query("date_of_birth") dateOfBirth : String,
                           @Query("islamic_date_of_birth") islamicDateOfBirth : String,
                           @Query("latitude") latitude: Double,
                           @Query("longitude") longitude: Double,
                           @Part carImage: MultipartBody.Part,
                           @Query("car_type") carType: String,
                           @Query("car_color") carColor: String,
                           @Query("car_number") carNumber: String,
                           @Query("car_char") carChar: String,
                           @Query("year") year: String,
                           @Query("serial_number") serialNumber :String,
                           @Query("fcm_token") fcmToken: String): Call<UserResponse>


    /**
     * Same endpoint and fields as registerWithoutPic, plus one extra image part placed after
     * islamicDateOfBirth. The two methods exist so that a request without a profile picture sends
     * no image part at all.
     */
    @POST(Urls.SIGN_UP_AS_DRIVER)
    @Multipart
    fun registerWithPic(@Header("os") os: String,
                        @Header("lang") lang: String,
                        @Header("version") version: String,
                        @Query("mobile") mobile: String,
                        @Query("city_id") cityId: Int,
                        @Query("identitity_number") identificationNumber: String,
                        @Query("full_name") fullName: String,
                        @Query("type") type: String,
                        @Part password: MultipartBody.Part,
                        @Query("email") email: String,
                        @Query("date_of_birth") dateOfBirth : String,
                        @Query("islamic_date_of_birth") islamicDateOfBirth : String,
                        @Part image: MultipartBody.Part,
                        @Query("latitude") latitude: Double,
                        @Query("longitude") longitude: Double,
                        @Part carImage: MultipartBody.Part,
                        @Query("car_type") carType: String,
                        @Query("car_color") carColor: String,
                        @Query("car_number") carNumber: String,
                        @Query("car_char") carChar: String,
                        @Query("year") year: String,
                        @Query("serial_number") serialNumber :String,
                        @Query("fcm_token") fcmToken: String): Call<UserResponse>

    /**
     * Needs no Authorization header, so it can be called before login.
     */
    @GET(Urls.QUESTIONS)
    fun questions(@Header("os")  os : String,@Header("lang") lang : String,@Header("version") version : String): Call<QuestionsResponse>

    @POST(Urls.LOGIN)
    @FormUrlEncoded
    fun login(@Header("os")  os : String,
              @Header("lang") lang : String,
              @Header("version") version : String,
              @Field("mobile") mobile : String,
              @Field("password") password : String,
              @Query("fcm_token") fcmToken : String,
              @Query("latitude") latitude : Double,
              @Query("longitude") longitude : Double): Call<UserResponse>

    @POST(Urls.CONTACT_US_CREATE)
    fun contactUsCreate(@Header("Authorization") authorization: String,
                        @Header("os") os: String,
                        @Header("lang") lang: String,
                        @Header("version") version: String,
                        @Query("communication_type_id") communication_type_id : Int,
                        @Query("user_name") user_name : String,
                        @Query("mobile") mobile : String,
                        @Query("details") details : String): Call<BaseResponse>

    /**
     * The Authorization value is sent exactly as given, so the caller must include any scheme
     * prefix the server expects.
     */
    @GET(Urls.NOTIFICATION_TOGGLE)
    fun notificationToggle(        @Header("Authorization") authorization: String,
                                   @Header("os")  os : String,
                                   @Header("lang") lang : String,
                                   @Header("version") version : String): Call<UserResponse>

    /**
     * Same four headers as notificationToggle, returning a NotificationsResponse.
     */
    @GET(Urls.NOTIFICATION)
    fun notification(        @Header("Authorization") authorization: String,
                             @Header("os")  os : String,
                             @Header("lang") lang : String,
                             @Header("version") version : String): Call<NotificationsResponse>

    /**
     * Takes the id as an Int query parameter and returns a NotificationsResponse, not a
     * BaseResponse.
     */
    @GET(Urls.NOTIFICATION_DELETE)
    fun notificationDelete(        @Header("Authorization") authorization: String,
                                   @Header("os")  os : String,
                                   @Header("lang") lang : String,
                                   @Header("version") version : String,
                                   @Query("notification_id") notification_id : Int): Call<NotificationsResponse>

    /**
     * Sends only the selected package id as a query parameter, along with the auth headers. The
     * request body is empty.
     */
    @POST(Urls.SIGN_UP_AS_DRIVER_SECOND)
    fun chooseCar(        @Header("Authorization") authorization: String,
                          @Header("os")  os : String,
                          @Header("lang") lang : String,
                          @Header("version") version : String,
                          @Query("package_id") package_id : Int): Call<UserResponse>

    /**
     * Read-only GET carrying all four shared headers.
     */
    @GET(Urls.CAR_PACKAGES)
    fun carPackages(@Header("Authorization") authorization: String,
                    @Header("os") os: String,
                    @Header("lang") lang: String,
                    @Header("version") version: String): Call<CarsResponse>

    /**
     * Uploads five image parts plus their expiration dates as queries. negotiationImage is
     * nullable, and Retrofit leaves a null part out of the body entirely, while the matching
     * negotiation_expiration_date query is still sent as whatever string is passed.
     */
    @POST(Urls.SIGN_UP_AS_DRIVER_THIRD)
    @Multipart
    fun registerForth(
        @Header("Authorization") authorization: String,
        @Header("os")  os :String,
        @Header("lang") lang :String,
        @Header("version") version :String,
        @Part cardImage: MultipartBody.Part,
        @Part insuranceImage: MultipartBody.Part,
        @Part formImage: MultipartBody.Part,
        @Part licenceImage: MultipartBody.Part,
        @Part negotiationImage: MultipartBody.Part?,
        @Query("card_expiration_date") cardExpirationDate: String,
        @Query("license_expiration_date") licenseExpirationDate: String,
        @Query("insurance_expiration_date") insuranceExpirationDate: String,
        @Query("negotiation_expiration_date") negotiationExpirationDate: String,
        @Query("form_expiration_date") formExpirationDate: String,
        @Query("board_type") boardType: String): Call<UserResponse>

    /**
     * Declares no os header, unlike the profile and notification calls.
     */
    @GET(Urls.COMING_TRIPS)
    fun getComingTrips(
        @Header("Authorization") authorization: String,
        @Header("lang") lang: String,
        @Header("version") version: String): Call<TripsResponse>

    /**
     * Declares only Authorization, lang and version.
     */
    @GET(Urls.DRIVER_WALLET)
    fun getWallet(
        @Header("Authorization") authorization: String,
        @Header("lang") lang: String,
        @Header("version") version: String): Call<WalletResponse>

    /**
     * The Date query value is turned into text by a string converter registered on Retrofit or,
     * failing that, by Date.toString, so the server receives that format rather than a chosen
     * pattern.
     */
    @POST(Urls.DRIVER_WEEK)
    fun driverWeek(@Header("Authorization") authorization: String,
                   @Header("lang") lang: String,
                   @Query("date") date : Date): Call<DriverWeekResponse>

    /**
     * Sends the date the same way as driverWeek, but returns a TripsResponse.
     */
    @POST(Urls.MY_ORDERS)
    fun myTrips(@Header("Authorization") authorization: String,
                @Header("lang") lang: String,
                @Query("date") date : Date): Call<TripsResponse>

    /**
     * Sends the code as a query parameter on a POST with an empty body.
     */
    @POST(Urls.DRIVER_SHIPPING)
    fun driverShipping(@Header("Authorization") authorization: String,
                       @Header("lang") lang: String,
                       @Query("code") code: String): Call<BaseResponse>

    /**
     * type and mobile are free strings, and nothing here restricts their values.
     */
    @POST(Urls.DRIVER_INVITATION)
    fun driverInvitation(@Header("Authorization") authorization: String,
                         @Header("lang") lang: String,
                         @Query("type") type: String,
                         @Query("mobile") mobile: String): Call<BaseResponse>

    /**
     * GET for one order, identified by the order_id query.
     */
    @GET(Urls.DRIVER_ORDER)
    fun getOrder(@Header("Authorization") authorization: String,
                 @Header("lang") lang: String,
                 @Query("order_id") order_id: Int): Call<OrderResponse>

    @GET
    fun getReasons(
        @Url remainUrl: String,
        @Header("Authorization") authorization: String,
        @Header("os") os: String,
        @Header("lang") lang: String,
        @Header("version") version: String): Call<ListResponse>

    /**
     * A GET that changes state. Accepting or refusing is chosen by the type string, and the
     * driver's coordinates are sent as Double queries.
     */
    @GET(Urls.ACCEPT_REFUSE_ORDER)
    fun acceptRefuseOrder(@Header("Authorization") authorization: String,
                          @Header("lang") lang: String,
                          @Query("order_id") order_id: Int,
                          @Query("type") type: String,
                          @Query("latitude") latitude: Double,
                          @Query("longitude") longitude: Double): Call<BaseResponse>

    /**
     * price is a Double, so a value such as 12.5 is sent as price=12.5.
     */
    @POST(Urls.FINISH_TRIP)
    fun finishTrip(
        @Header("Authorization") authorization: String,
        @Header("lang") lang: String,
        @Query("order_id") order_id: Int,
        @Query("price") price: Double,
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double
    ): Call<OrderResponse>

    @POST
    fun updateTrip(
        @Url remainUrl: String,
        @Header("Authorization") authorization: String,
        @Header("lang") lang: String,
        @Query("order_id") order_id: Int,
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double): Call<OrderResponse>

    /**
     * Latitude and longitude are Strings here, not Doubles, so the caller controls their exact
     * text format.
     */
    @POST(Urls.RATE_ORDER)
    fun orderRate(        @Header("Authorization") authorization: String,
                          @Header("lang") lang: String,
                          @Query("order_id") order_id: Int,
                          @Query("rate") rate: Int,
                          @Query("latitude") latitude: String,
                          @Query("longitude") longitude: String
    ): Call<BaseResponse>

    /**
     * The reason is free text sent in the URL query, not in the body.
     */
    @POST(Urls.COMPLAINT_ORDER)
    fun driverComplaintOrder(        @Header("Authorization") authorization: String,
                                     @Header("lang") lang: String,
                                     @Query("order_id") order_id: Int,
                                     @Query("reason") reason: String): Call<BaseResponse>


    /**
     * Identifies the appeal by an Int id plus the order id, with coordinates passed as Strings.
     */
    @POST(Urls.APPEAL_ORDER)
    fun orderAppeal(        @Header("Authorization") authorization: String,
                            @Header("lang") lang: String,
                            @Query("order_id") order_id: Int,
                            @Query("appeal_id") appeal_id: Int,
                            @Query("latitude") latitude: String,
                            @Query("longitude") longitude: String): Call<BaseResponse>

    /**
     * Profile update without an image. It is not multipart, so every field, coordinates and birth
     * date included, goes into the query string.
     */
    @POST(Urls.DRIVER_UPDATE)
    fun clientUpdateWithoutPic(
        @Header("Authorization") authorization: String,
        @Header("lang") lang: String,
        @Query("full_name") fullName: String,
        @Query("email") email: String,
        @Query("mobile") mobile: String,
        @Query("car_char") carChar: String,
        @Query("car_number") carNumber: String,
        @Query("latitude") latitude: String,
        @Query("longitude") longitude: String,
        @Query("date_of_birth") dateOfBirth: String
    ): Call<UserResponse>

    @POST(Urls.DRIVER_UPDATE)
    @Multipart
    fun clientUpdateWithPic(
        @Header("Authorization") authorization: String,
        @Header("lang") lang: String,
        @Query("full_name") fullName: String,
        @Query("email") email: String,
        @Query("mobile") mobile: String,
        @Part image: MultipartBody.Part,
        @Query("car_char") carChar: String,
        @Query("car_number") carNumber: String,
        @Query("latitude") latitude: String,
        @Query("longitude") longitude: String,
        @Query("date_of_birth") dateOfBirth: String
    ): Call<UserResponse>

    /**
     * Form-encoded, so both passwords go in the request body rather than the URL.
     */
    @POST(Urls.CHANGE_PASSWORD)
    @FormUrlEncoded
    fun changePassword(       @Header("Authorization") authorization: String,
                              @Header("os") os: String,
                              @Header("lang") lang: String,
                              @Header("version") version: String,
                              @Field("old_password") old_password: String,
                              @Field("new_password") new_password: String): Call<UserResponse>


    /**
     * Carries no parameters beyond the two headers. The request body is empty and the result is a
     * UserResponse.
     */
    @POST(Urls.AVAILABLE)
    fun availability(@Header("Authorization") authorization: String,
                     @Header("lang") lang: String) : Call<UserResponse>


    /**
     * Needs no Authorization header. It returns the generic ListResponse that getReasons also
     * uses.
     */
    @GET(Urls.COMMUNICATION_TYPES)
    fun communicationTypes(
        @Header("os")  os : String,
        @Header("lang") lang : String,
        @Header("version") version : String): Call<ListResponse>


}
