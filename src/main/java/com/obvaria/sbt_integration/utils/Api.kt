/*
 * Declares the HTTP endpoints the app calls, as a Retrofit service interface. Each method only
 * describes a request: calling it returns a Call<T> that sends nothing until execute() or
 * enqueue() runs, and a Call can run once, so a retry needs clone(). Paths have no leading slash,
 * so they resolve against the base URL the Retrofit instance is built with. Form methods send
 * url-encoded fields, multipart methods send named parts plus optional files, and one method sends
 * a JSON body. Typed results are decoded by the configured converter, while ResponseBody results
 * give back the raw body, which the caller must read and close.
 */
package com.obvaria.sbt_integration.utils

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.model.BookingVTC
import com.obvaria.sbt_integration.model.Card
import com.obvaria.sbt_integration.model.CardAux
import com.obvaria.sbt_integration.model.EventModel
import com.obvaria.sbt_integration.model.GenericResponse
import com.obvaria.sbt_integration.model.Login
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.ResponseBooking
import com.obvaria.sbt_integration.model.RouteBooking
import com.obvaria.sbt_integration.model.RoutePoint
import com.obvaria.sbt_integration.model.Survey
import com.obvaria.sbt_integration.model.SurveyFC
import com.obvaria.sbt_integration.ui.chat.model.FileUpload
import com.obvaria.sbt_integration.ui.chat.model.Message
import com.obvaria.sbt_integration.ui.chat.model.Room
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.ui.health.model.HealthNote
import com.obvaria.sbt_integration.ui.news.Model.Gallery
import com.obvaria.sbt_integration.ui.news.Model.News
import com.obvaria.sbt_integration.ui.notes.model.NoteModel
import com.obvaria.sbt_integration.ui.performance.model.ChartsPerf
import com.obvaria.sbt_integration.ui.performance.model.PerformanceChild
import com.obvaria.sbt_integration.ui.performance.model.PerformanceTeacher
import com.obvaria.sbt_integration.ui.sat.model.Child
import com.obvaria.sbt_integration.ui.sat.model.Schedule
import com.obvaria.sbt_integration.ui.sat.model.Subject
import com.obvaria.sbt_integration.ui.sat.model.SubjectExcuse
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.ui.sat.model.analytics.ChartsSat
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.ui.sbt.model.BusRoute
import com.obvaria.sbt_integration.ui.sbt.model.Facility
import com.obvaria.sbt_integration.ui.sbt.model.InfoLate
import com.obvaria.sbt_integration.ui.sbt.model.InfoSbt
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.ui.sbt.model.RouteChange
import com.obvaria.sbt_integration.ui.sbt.model.RouteDropOff
import com.obvaria.sbt_integration.ui.sbt.model.StudentRoute
import com.obvaria.sbt_integration.ui.schoolrun.model.GistChatDraftRequest
import com.obvaria.sbt_integration.ui.schoolrun.model.InfoRun
import com.obvaria.sbt_integration.ui.schoolrun.model.InfoTracking
import com.obvaria.sbt_integration.ui.schoolrun.model.Request
import com.obvaria.sbt_integration.ui.schoolrun.model.ResultDriver
import com.obvaria.sbt_integration.ui.schoolrun.model.SimpleDataRun

import java.util.ArrayList

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path

interface Api {


    /**
     * The five values go as form fields under the exact names given in the annotations. idSchool
     * is sent as its decimal text, so 7 goes as idSchool=7. The response body is decoded into
     * Login.
     */
    @FormUrlEncoded
    @POST("login")
    fun postLogin(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("token_app") token_app: String,
        @Field("device") device: String,
        @Field("idSchool") idSchool: Int
    )
            : Call<Login>

    @GET("gallery")
    fun getGallery(): Call<List<Gallery>>

    /**
     * Sends the same token_app field name that postLogin sends. Success or failure has to be read
     * from the raw ResponseBody.
     */
    @POST("logout")
    @FormUrlEncoded
    fun postLogout(
        @Field("token_app") token_app: String
    )
            : Call<ResponseBody>

    /**
     * Takes no parameters, so the request has no query and no body. The JSON array is decoded into
     * a list of Child.
     */
    @GET("getChildrenSat")
    fun getChildren(
    )
            : Call<List<Child>>

    @GET("getChildrenSbt")
    fun getChildrenSbt(
    )
            : Call<InfoSbt>

    /**
     * This lookup is a POST that carries the student id in the form body, not in the URL.
     */
    @POST("getChartSAT")
    @FormUrlEncoded
    fun postChartSat(
        @Field("idStudent") idStudent: Int
    )
            : Call<ChartsSat>

    /**
     * Retrofit fills the {idClass} placeholder with the argument and URL-encodes it. For example,
     * 12 produces the path getSubjects/idClass/12.
     */
    @GET("getSubjects/idClass/{idClass}")
    fun getSubjects(
        @Path("idClass") idClass: Int
    )
            : Call<List<Subject>>

    @POST("getMySubjectByStudent")
    @FormUrlEncoded
    fun postMySubjectsByStudent(
        @Field("idStudent") idStudent: Int
    )
            : Call<List<Subject>>


    /**
     * Both this method and getOtherClass decode into Schedule. This one takes no input; the next
     * one is a form POST keyed by class id.
     */
    @GET("getSubjectsAndExcuses")
    fun getSchedule()
            : Call<Schedule>

    @FormUrlEncoded
    @POST("getClass")
    fun getOtherClass(
        @Field("idClass") idClass: Int
    ): Call<Schedule>

    @FormUrlEncoded
    @POST("getStudentSubjectDate")
    fun postSubjectsByDate(
        @Field("idStudent") idStudent: Int,
        @Field("date") date: String
    )
            : Call<List<SubjectExcuse>>

    @POST("newExcuse")
    @Multipart
    fun postNewExcuse(

        @Part("idStudent") idStudent: Int,
        @Part("date") date: RequestBody,
        @Part("message") message: RequestBody,
        @PartMap fieldMap: Map<String, Int>,

        @Part image1: MultipartBody.Part?,
        @Part image2: MultipartBody.Part?,
        @Part file1: MultipartBody.Part?,
        @Part file2: MultipartBody.Part?

    )
            : Call<ResponseBody>

    @GET("getRoute")
    fun getRouteFromSchool(
    )
            : Call<ArrayList<Route>>

    @GET("card")
    fun getCards(
    )
            : Call<List<Card>>

    /**
     * The field name cardToken is shared with postPay and postDeleteCard. The result decodes into
     * CardAux, not Card.
     */
    @POST("card")
    @FormUrlEncoded
    fun postRegisterCard(
        @Field("cardToken") cardToken: String
    )
            : Call<CardAux>

    /**
     * amount is a Double and is written in the form with its toString text, so 12.5 goes as
     * amount=12.5. currency and code are passed through exactly as given.
     */
    @POST("pay")
    @FormUrlEncoded
    fun postPay(
        @Field("cardToken") cardToken: String,
        @Field("amount") amount: Double,
        @Field("currency") currency: String,
        @Field("code") code: String,
        @Field("id") id: Int
    )
            : Call<ResponseBody>

    @FormUrlEncoded
    @POST("cancelJourney")
    fun postCancelJourneys(
        @Field("idPassenger") idPassenger: Int
    )
            : Call<ResponseBody>

    /**
     * class is a reserved word in Kotlin, so the parameter is named idClass while the wire field
     * stays class. Changing the parameter name has no effect on the request.
     */
    @FormUrlEncoded
    @POST("getListUsers")
    fun postGetListUsers(
        @Field("name") name: String,
        @Field("page") page: Int,
        @Field("class") idClass: Int,
        @Field("distance") distance: Int,
        @Field("ageChild") ageChild: Int
    )
            : Call<ArrayList<ResultDriver>>

    /**
     * The field here is spelled weekdays in lowercase, while other endpoints in this interface use
     * weekDays. Wire names must be copied exactly for each endpoint, whatever the parameter is
     * called.
     */
    @FormUrlEncoded
    @POST("sendRequest")
    fun postSendRequest(
        @Field("idPassenger") idPassenger: Int,
        @Field("idUserDriver") idUserDriver: Int,
        @Field("dateStart") dateStart: String,
        @Field("dateEnd") dateEnd: String,
        @Field("weekdays") weekDays: String,
        @Field("typeTravel") typeTravel: String,
        @Field("idStop") idStop: Int

    )
            : Call<ResponseBody>

    /**
     * The request drafted from a chat goes as one JSON body; its answer tells success by flag or
     * code.
     */
    @POST("sendDraftChat")
    fun postSendDraftChat(
        @Body request: GistChatDraftRequest
    )
            : Call<GenericResponse>

    @GET("getRequests")
    fun getRequests(
    )
            : Call<ArrayList<Request>>

    /**
     * The status string is sent unchanged. Its allowed values are decided by the server.
     */
    @FormUrlEncoded
    @POST("changeRequestStatus")
    fun postChangeRequestStatus(
        @Field("idRequest") idRequest: Int,
        @Field("status") status: String

    )
            : Call<ResponseBody>

    @GET("getInfSchoolRun")
    fun getInfSchoolRun(

    )
            : Call<InfoRun>

    @GET("getSingleData")
    fun getSimpleData(

    )
            : Call<SimpleDataRun>

    /**
     * This POST declares no body. Retrofit still sends a POST, with an empty body. The reply
     * decodes into the same Login type that postLogin returns.
     */
    @POST("is_alive")
    fun postIsAlive(
    ): Call<Login>


    /**
     * The coordinates are sent as their Double toString text, together with the child id and a
     * status string.
     */
    @FormUrlEncoded
    @POST("changePassangersStatus")
    fun postChangePassengerStatus(
        @Field("latitude") latitude: Double,
        @Field("longitude") longitude: Double,
        @Field("idChild") idChild: Int,
        @Field("status") status: String
    )
            : Call<ResponseBody>

    /**
     * postStartRoute and postFinishRoute send the same two coordinate fields. Only the endpoint
     * path differs between them.
     */
    @FormUrlEncoded
    @POST("startRoute")
    fun postStartRoute(
        @Field("latitude") latitude: Double,
        @Field("longitude") longitude: Double

    )
            : Call<ResponseBody>

    @FormUrlEncoded
    @POST("endRoute")
    fun postFinishRoute(
        @Field("latitude") latitude: Double,
        @Field("longitude") longitude: Double


    )
            : Call<ResponseBody>

    @POST("delete_card")
    @FormUrlEncoded
    fun postDeleteCard(
        @Field("cardToken") cardToken: String

    )
            : Call<ResponseBody>

    @POST("like")
    @FormUrlEncoded
    fun postLike(
        @Field("idNews") idNews: Int
    )
            : Call<ResponseBody>

    @GET("getChildrenHealthParent")
    fun getChildrenHealthParent(

    )
            : Call<ArrayList<ChildHealth>>

    /**
     * Although the method is named get, it is a form POST. idRoom is a String and page is an Int;
     * both are sent as given.
     */
    @POST("getHistorySr")
    @FormUrlEncoded
    fun getHistory(
        @Field("idRoom") idRoom: String,
        @Field("page") page: Int
    )
            : Call<ArrayList<Message>>


    /**
     * The file part's name and filename come from the MultipartBody.Part the caller builds. The
     * reply decodes into FileUpload.
     */
    @POST("createFileSr")
    @Multipart
    fun uploadFile(
        @Part file: MultipartBody.Part?
    )
            : Call<FileUpload>

    @POST("changePassword")
    @FormUrlEncoded
    fun changePassword(
        @Field("password") password: String

    )
            : Call<ResponseBody>

    /**
     * All four fields are always sent, including password, on every profile update.
     */
    @POST("updateUserapp")
    @FormUrlEncoded
    fun postUpdateUser(
        @Field("password") password: String,
        @Field("name") name: String,
        @Field("surname1") surname1: String,
        @Field("surname2") surname2: String
    )
            : Call<ResponseBody>

    /**
     * Unlike the other multipart uploads in this interface, this part is non-null, so an image is
     * required.
     */
    @POST("updateUserappImg")
    @Multipart
    fun postUpdateUserImg(
        @Part file: MultipartBody.Part

    )
            : Call<ResponseBody>

    /**
     * Retrofit matches placeholders to parameters by name, not by position. idschool defaults to
     * BuildConfig.idSchool, so Kotlin callers can pass only device. For example, with idSchool 3
     * and device "abc" the path is notifications/idschool/3/device/abc. Java callers do not get
     * the default and must pass both arguments.
     */
    @GET("notifications/idschool/{idschool}/device/{device}")
    fun getNotifications(
        @Path("device") device: String,
        @Path("idschool") idschool: Int = BuildConfig.idSchool
    )
            : Call<List<Notification>>


    @GET("events")
    fun getEvents()

            : Call<List<EventModel>>

    /**
     * Unlike getNotifications, this method has no default for idSchool, so the caller passes it
     * explicitly.
     */
    @FormUrlEncoded
    @POST("signInSr")
    fun signUpSr(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("name") name: String,
        @Field("code") code: String,
        @Field("idSchool") idSchool: Int
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("generateCodeSr")
    fun generateCodeSr(
        @Field("email") email: String,
        @Field("idSchool") idSchool: Int
    ): Call<ResponseBody>


    /**
     * Sends the username and school id. The outcome is read from the raw body.
     */
    @FormUrlEncoded
    @POST("generateCodeForgotPassword")
    fun generateCodeForgotPassword(
        @Field("username") username: String,
        @Field("idSchool") idSchool: Int
    ): Call<ResponseBody>

    /**
     * Sends the same username and idSchool fields as generateCodeForgotPassword, plus the code and
     * the new password, all in one request.
     */
    @FormUrlEncoded
    @POST("checkCodeForgotPassword")
    fun checkCodeForgotPassword(
        @Field("username") username: String,
        @Field("idSchool") idSchool: Int,
        @Field("code") code: String,
        @Field("password") password: String
    ): Call<ResponseBody>

    @FormUrlEncoded
    @POST("forgotUsernameBSG")
    fun forgotUsername(
        @Field("email") email: String
    ): Call<ResponseBody>

    @GET("getInfTracking")
    fun getInfTracking(
    )
            : Call<InfoTracking>

    /**
     * Both ids are required Int fields. The chart data decodes into ChartsPerf.
     */
    @POST("getChartPerfomance")
    @FormUrlEncoded
    fun postChartPerformance(
        @Field("idStudent") idStudent: Int,
        @Field("idSubject") idSubject: Int
    )
            : Call<ChartsPerf>

    @POST("getPerformanceTeacher")
    @FormUrlEncoded
    fun postPerformanceTeacher(
        @Field("idClass") idClass: Int
    )
            : Call<PerformanceTeacher>

    @GET("getChildrenPerformance")
    fun getChildrenPerformance(
    )
            : Call<List<PerformanceChild>>

    @GET("news")
    fun getNews(
    )
            : Call<List<News>>

    /**
     * The response is decoded as a plain JSON array of strings.
     */
    @GET("getMarks")
    fun getMarks(
    ) : Call<List<String>>

    @GET("notes")
    fun getNotes()
            : Call<List<NoteModel>>

    @POST("readNote")
    @FormUrlEncoded
    fun postReadNote(
        @Field("idNote") idNote: Int
    )
            : Call<ResponseBody>

    @POST("readExcuse")
    @FormUrlEncoded
    fun postReadExcuse(
        @Field("idExcuse") idExcuse: Int
    )
            : Call<ResponseBody>

    /**
     * This method and the three after it each send one Int field named status to its own toggle
     * endpoint. postUpdateNotificationsSettings instead sends an arbitrary set of fields.
     */
    @POST("toggleChildStateChangeNotifications")
    @FormUrlEncoded
    fun postChildStateNotification(
        @Field("status") status: Int
    )
            : Call<ResponseBody>

    @POST("toggleRouteStartNotifications")
    @FormUrlEncoded
    fun postStartNotification(
        @Field("status") status: Int
    )
            : Call<ResponseBody>

    @POST("toggleOneStopAwayNotifications")
    @FormUrlEncoded
    fun postOneStopAwayNotification(
        @Field("status") status: Int
    )
            : Call<ResponseBody>

    @POST("toggleDestinationNotifications")
    @FormUrlEncoded
    fun postDestinationNotification(
        @Field("status") status: Int
    )
            : Call<ResponseBody>

    /**
     * Each map entry becomes one form field, with the key as the field name. Retrofit rejects null
     * keys or values, which Map<String, String> already rules out in Kotlin.
     */
    @POST("updateUserappNotificationsSettingsParent")
    @FormUrlEncoded
    fun postUpdateNotificationsSettings(
        @FieldMap fieldMap: Map<String, String>
    )
            : Call<ResponseBody>

    /**
     * Uses the same attachment scheme as postNewExcuse: null parts are omitted. It targets an
     * existing excuse by idExcuse and has no date part and no part map.
     */
    @POST("updateExcuse")
    @Multipart
    fun postUpdateExcuse(

        @Part("idExcuse") idExcuse: Int,
        @Part("message") message: RequestBody,
        @Part image1: MultipartBody.Part?,
        @Part image2: MultipartBody.Part?,
        @Part file1: MultipartBody.Part?,
        @Part file2: MultipartBody.Part?

    )
            : Call<ResponseBody>

    /**
     * inbound and outbound are sent as Int fields alongside the date range and the message.
     */
    @POST("noBusAttendance")
    @FormUrlEncoded
    fun postNoBusAttendance(
        @Field("idStudent") idStudent: Int,
        @Field("startDate") startDate: String,
        @Field("endDate") endDate: String,
        @Field("inbound") inbound: Int,
        @Field("outbound") outbound: Int,
        @Field("message") message: String
    )
            : Call<ResponseBody>

    @POST("removeNotifications")
    @FormUrlEncoded
    fun postRemoveNotifications(
        @Field("module") module: String
    )
            : Call<ResponseBody>

    @FormUrlEncoded
    @POST("getRoutesAssignedStudent")
    fun postGetRoutesAssigned(
        @Field("idStudent") idStudent: Int
    )
            : Call<RouteChange>

    /**
     * All ten fields are sent on every call, including exception as an Int and weekDays spelled in
     * camel case.
     */
    @FormUrlEncoded
    @POST("newChangeRoutePetition")
    fun postNewChangeRoute(
        @Field("idStudent") idStudent: Int,
        @Field("dateStart") dateStart: String,
        @Field("dateEnd") dateEnd: String,
        @Field("idNewRoute") idNewRoute: Int,
        @Field("idOldRoute") idOldRoute: Int,
        @Field("idStopUp") idStopUp: Int,
        @Field("idStopDown") idStopDown: Int,
        @Field("exception") exception: Int,
        @Field("weekDays") weekDays: String,
        @Field("reason") reason: String

    )
            : Call<ResponseBody>

    @FormUrlEncoded
    @POST("updateChoosenRoute")
    fun updateChoosenRoute(
        @Field("idRouteAM") idRouteAM: Int,
        @Field("idRoutePM") idRoutePM: Int
    )
            : Call<ResponseBody>

    @GET("getRoutes")
    fun getRoutes(
    )
            : Call<RouteChange>

    /**
     * The method name differs from the endpoint; the request goes to getBookings.
     */
    @GET("getBookings")
    fun getRoutesAssignments(
    )
            : Call<ArrayList<StudentRoute>>

    @GET("getInfoLateRoute")
    fun getInfoLate(
    )
            : Call<InfoLate>

    /**
     * Despite its name, this method sends a form POST with the student id.
     */
    @FormUrlEncoded
    @POST("getArrivinglate")
    fun getArrivinglate(
        @Field("idStudent") idStudent: Int
    )
            : Call<ArrayList<BusRoute>>

    @FormUrlEncoded
    @POST("sendArrivinglate")
    fun postSendArrivinglate(
        @Field("idStudent") idStudent: Int,
        @Field("idRoute") idRoute: Int

    )
            : Call<ResponseBody>

    /**
     * The return type is written fully qualified because the simple name Message is already
     * imported from the chat model. The two types must not be confused.
     */
    @FormUrlEncoded
    @POST("assignStudentLateRoute")
    fun postAssignStudentLate(
        @Field("idStudent") idStudent: Int,
        @Field("idRoute") idRoute: Int,
        @Field("idStopUp") idStopUp: Int,
        @Field("idStopDown") idStopDown: Int,
        @Field("dateStart") dateStart: String,
        @Field("dateEnd") dateEnd: String,
        @Field("weekDays") weekDays: String

    )
            : Call<com.obvaria.sbt_integration.model.Message>

    /**
     * The response decodes into a list of RouteBooking. routeType is sent as an Int.
     */
    @FormUrlEncoded
    @POST("getRoutesBookingParent")
    fun postGetRoutesBookingParent(
        @Field("postcode") postcode: String,
        @Field("routeType") routeType: Int,
        @Field("startDate") startDate: String,
        @Field("endDate") endDate: String
    )
            : Call<ArrayList<RouteBooking>>

    /**
     * The price comes back decoded into Booking and is based on the stop, period and weekdays
     * sent. The field is spelled weekdays in lowercase here.
     */
    @FormUrlEncoded
    @POST("calculatePriceBookingParent")
    fun postCalculatePriceBookingParent(
        @Field("idStop") idStop: Int,
        @Field("period") period: String,
        @Field("weekdays") weekDays: String

    )
            : Call<Booking>

    /**
     * The whole booking form comes from the map. Each entry becomes a field, and the reply decodes
     * into ResponseBooking.
     */
    @FormUrlEncoded
    @POST("insertBookingParent")
    fun postInsertBookingParent(
        @FieldMap fieldMap: Map<String, String>
    )
            : Call<ResponseBooking>

    /**
     * Uses the same fully qualified Message type as postAssignStudentLate.
     */
    @FormUrlEncoded
    @POST("unassignStudentLateRoute")
    fun postUnassignStudentLate(
        @Field("idRoute") idRoute: Int,
        @Field("idStudent") idStudent: Int
    )
            : Call<com.obvaria.sbt_integration.model.Message>

    @POST("getDropoff")
    @FormUrlEncoded
    fun getDropoff(
        @Field("idStudent") idStudent: Int
    ): Call<ArrayList<RouteDropOff>>

    /**
     * postSaveDropoff and postUnsaveDropoff post to the same saveDropoff path. They differ only in
     * which fields they send: this one sends student, route, status and dates, and the next one
     * sends status and idDropoff.
     */
    @POST("saveDropoff")
    @FormUrlEncoded
    fun postSaveDropoff(
        @Field("idStudent") idStudent: Int,
        @Field("idRoute") idRoute: Int,
        @Field("status") status: Int,
        @Field("startDate") startDate: String,
        @Field("endDate") endDate: String
    ): Call<ResponseBody>

    @POST("saveDropoff")
    @FormUrlEncoded
    fun postUnsaveDropoff(
        @Field("status") status: Int,
        @Field("idDropoff") idDropoff: Int
    ): Call<ResponseBody>

    @GET("getFacilities")
    fun getFacilities(
    ):
            Call<ArrayList<Facility>>

    @FormUrlEncoded
    @POST("getPointAlertParent")
    fun postGetPointAlertParent(
        @Field("idStudent") idStudent: Int
    )
            : Call<ArrayList<RoutePoint>>

    /**
     * latitude and longitude are Doubles and radius is an Int; all are form-encoded as text.
     */
    @POST("setPointAlertParent")
    @FormUrlEncoded
    fun postSetPointAlertParent(
        @Field("idRoute") idRoute: Int,
        @Field("latitude") latitude: Double,
        @Field("longitude") longitude: Double,
        @Field("radius") radius: Int
    )
            : Call<ResponseBody>

    @POST("deletePointAlertParent")
    @FormUrlEncoded
    fun postDeletePointAlert(
        @Field("idStudent") idStudent: Int,
        @Field("idRoute") idRoute: Int
    )
            : Call<ResponseBody>

    /**
     * The two ids are named parts converted by the configured converter. A null sign part is left
     * out of the request.
     */
    @Multipart
    @POST("signHomework")
    fun postSignHomework(
        @Part("idStudent") idStudent: Int,
        @Part("idHomework") idHomework: Int,
        @Part sign: MultipartBody.Part?
    )
            : Call<ResponseBody>

    /**
     * The fixed fields and the map's entries all go into one form body. If a map key repeats a
     * fixed field name, both values are sent.
     */
    @FormUrlEncoded
    @POST("createNote")
    fun postCreateNote(
        @Field("idClass") idClass: Int,
        @Field("title") title: String,
        @Field("subtitle") subtitle: String,
        @Field("content") content: String,
        @Field("date") date: String,
        @Field("type") type: String,
        @FieldMap fieldMap: Map<String, String>,
        @Field("needsSign") sign: Int

    ): Call<ResponseBody>

    /**
     * Each entry of fieldMap becomes a part named by its key, with an Int value. reason is sent as
     * a RequestBody, and a null sign part is left out.
     */
    @Multipart
    @POST("answerNote")
    fun postAnswerNote(
        @Part("idNote") idNote: Int,
        @PartMap fieldMap: Map<String, Int>,
        @Part("reason") reason: RequestBody,
        @Part sign: MultipartBody.Part?

    )
            : Call<ResponseBody>

    /**
     * The whole request body comes from the map, so the caller decides every field name.
     */
    @POST("answerSurvey")
    @FormUrlEncoded
    fun postAnswerSurvey(

        @FieldMap fieldMap: Map<String, String>
    )
            : Call<ResponseBody>

    @GET("get_surveys")
    fun getSurveys(

    )
            : Call<List<SurveyFC>>

    @POST("get_info_surveys")
    @FormUrlEncoded
    fun postInfoSurvey(
        @Field("idSurvey") idSurvey: Int
    )
            : Call<List<Survey>>

    @POST("hideNote")
    @FormUrlEncoded
    fun postHideNote(
        @Field("idNote") idNote: Int
    )
            : Call<ResponseBody>

    @GET("getClasses")
    fun getClasses(

    )
            : Call<List<SubjectTeacher>>

    /**
     * The fixed fields are sent first, followed by the map's entries in the map's iteration order.
     */
    @POST("startLesson")
    @FormUrlEncoded
    fun postStartLesson(
        @Field("idSubjectTimetable") idSubjectTimetable: Int,
        @Field("dateStart") dateStart: String,
        @FieldMap fieldMap: Map<String, String>
    )
            : Call<ResponseBody>

    @POST("updateLessonAttendance")
    @FormUrlEncoded
    fun postUpdateLesson(
        @Field("idSubjectTimetable") idSubjectTimetable: Int,
        @FieldMap fieldMap: Map<String, String>
    )
            : Call<ResponseBody>

    @POST("createUpdateExam")
    @FormUrlEncoded
    fun postCreateUpdateExam(
        @Field("idSubject") idSubject: Int,
        @Field("title") title: String,
        @Field("idExam") idExam: Int,
        @FieldMap fieldMap: Map<String, String>
    )
            : Call<ResponseBody>

    /**
     * The parameter is named idExam, but the field sent is idHomework. Only the annotation decides
     * the wire name.
     */
    @POST("createUpdateHomework")
    @FormUrlEncoded
    fun postCreateUpdateHomework(
        @Field("idSubject") idSubject: Int,
        @Field("description") description: String,
        @Field("title") title: String,
        @Field("idHomework") idExam: Int,

        @FieldMap fieldMap: Map<String, String>
    )
            : Call<ResponseBody>

    /**
     * Adding a health note sends no idHealthNote. Editing it in postEditNoteHealth sends the same
     * fields plus idHealthNote.
     */
    @POST("addHealthNote")
    @FormUrlEncoded
    fun postAddNoteHealth(
        @Field("idStudent") idStudent: Int,
        @Field("idHealthNoteSeverity") idHealthNoteSeverity: Int,
        @Field("idHealthNoteType") idHealthNoteType: Int,
        @Field("title") title: String,
        @Field("content") content: String,
        @Field("phone") phone: String
    )
            : Call<ResponseBody>

    @POST("editHealthNote")
    @FormUrlEncoded
    fun postEditNoteHealth(
        @Field("idStudent") idStudent: Int,
        @Field("idHealthNote") idHealthNote: Int,
        @Field("idHealthNoteSeverity") idHealthNoteSeverity: Int,
        @Field("idHealthNoteType") idHealthNoteType: Int,
        @Field("title") title: String,
        @Field("content") content: String,
        @Field("phone") phone: String
    )
            : Call<ResponseBody>

    @POST("editChildHealth")
    @FormUrlEncoded
    fun postEditChildHealth(
        @Field("idStudent") idStudent: Int,
        @Field("emergencyNumber") emergencyNumber: String,
        @Field("dateOfBirth") dateOfBirth: String
    )
            : Call<ResponseBody>

    /**
     * This method and postGiveChildHealthConsent send only idStudent. Only the path decides
     * whether consent is removed or given.
     */
    @POST("removeChildHealthConsent")
    @FormUrlEncoded
    fun postRemoveChildHealthConsent(
        @Field("idStudent") idStudent: Int
    )
            : Call<ResponseBody>

    @POST("giveChildHealthConsent")
    @FormUrlEncoded
    fun postGiveChildHealthConsent(
        @Field("idStudent") idStudent: Int
    )
            : Call<ResponseBody>

    @POST("getChildrenHealthDropdown")
    @FormUrlEncoded
    fun postGetChildrenHealt(
        @Field("idClass") idClass: Int
    )
            : Call<ArrayList<ChildHealth>>

    @POST("getChildHealthTeacher")
    @FormUrlEncoded
    fun postGetHealthTeacher(
        @Field("idStudent") idStudent: Int
    )
            : Call<ArrayList<HealthNote>>

    @POST("deleteHealthNote")
    @FormUrlEncoded
    fun postDeleteNoteHealth(
        @Field("idStudent") idStudent: Int,
        @Field("idHealthNote") idHealthNote: Int
    )
            : Call<ResponseBody>

    /**
     * The reply is decoded as a JSON array of strings.
     */
    @POST("getActualAssign")
    @FormUrlEncoded
    fun getActualAssign(
        @Field("idRoute") idRoute: Int,
        @Field("idStudent") idStudent: Int
    ): Call<ArrayList<String>>

    @POST("generateFirstTimePasswordBSG")
    @FormUrlEncoded
    fun postGenerateFirstTimePassword(
        @Field("email") email: String,
        @Field("idSchool") idSchool: Int
    )
            : Call<ResponseBody>

    /**
     * This method and postSendTypePassNextTerm send identical fields. Only the path differs.
     */
    @POST("sendTypePassBsg")
    @FormUrlEncoded
    fun postSendTypePass(
        @Field("typePass") typePass: String,
        @Field("idStudent") idStudent: Int
    )
            : Call<ResponseBody>

    @POST("sendTypePassNextTermBsg")
    @FormUrlEncoded
    fun postSendTypePassNextTerm(
        @Field("typePass") typePass: String,
        @Field("idStudent") idStudent: Int
    )
            : Call<ResponseBody>

    /**
     * Text values are wrapped by the caller as RequestBody. isTracking, carCapacity and isShare
     * are Ints converted by the configured converter. A null signImage is omitted.
     */
    @POST("setDriveSetting")
    @Multipart
    fun postSetDriveSetting(
        @Part("transportType") transportType: RequestBody,
        @Part("postalCode") postalcode: RequestBody,
        @Part("isTracking") isTracking: Int,
        @Part("carMake") carMake: RequestBody,
        @Part("carModel") carModel: RequestBody,
        @Part("carPlate") carPlate: RequestBody,
        @Part("carYear") carYear: RequestBody,
        @Part("carFuelType") carFuelType: RequestBody,
        @Part("dateStart") dateStart: RequestBody,
        @Part("dateEnd") dateEnd: RequestBody,
        @Part("weekdays") weekdays: RequestBody,
        @Part("carCapacity") carCapacity: Int,
        @Part("isShare") isShare: Int,
        @Part signImage: MultipartBody.Part?
    )
            : Call<ResponseBody>

    @GET("getVtcBookings")
    fun getVtcBookings()
            : Call<ArrayList<BookingVTC>>

    @POST("requestVTCBooking")
    @Multipart
    fun requestVTCBooking(
        @Part("passengersNumber") passengersNumber: Int,
        @Part("dateFrom") dateFrom: RequestBody,
        @Part("dateTo") dateTo: RequestBody,
        @Part("latitudeUp") latitudeUp: Double,
        @Part("longitudeUp") longitudeUp: Double,
        @Part("latitudeDown") latitudeDown: Double,
        @Part("longitudeDown") longitudeDown: Double,
        @Part("observations") observations: RequestBody,
        @PartMap fieldMap: Map<String, @JvmSuppressWildcards RequestBody>

    )
            : Call<ResponseBody>

    @POST("cancelVtcBooking")
    @FormUrlEncoded
    fun cancelVtcBooking(
        @Field("idVtcBooking") idVtcBooking: Int
    )
            : Call<ResponseBody>


    @POST("payBooking")
    @FormUrlEncoded
    fun postPayBooking(
        @Field("idBooking") idBooking: Int
    )
            : Call<ResponseBody>

    /**
     * The only field is idException, even though the path refers to deleting a booking.
     */
    @POST("deleteBooking")
    @FormUrlEncoded
    fun postDeleteBooking(
        @Field("idException") idException: Int
    )
            : Call<ResponseBody>

    /**
     * This method and postUnassignAchievement send the same two ids. Only the path differs.
     */
    @POST("assignAchievement")
    @FormUrlEncoded
    fun postAssignAchievement(
        @Field("idAchievement") idAchievement: Int,
        @Field("idStudent") idStudent: Int
    )
            : Call<ResponseBody>

    @POST("unassignAchievement")
    @FormUrlEncoded
    fun postUnassignAchievement(
        @Field("idAchievement") idAchievement: Int,
        @Field("idStudent") idStudent: Int
    )
            : Call<ResponseBody>

    @POST("createAchievement")
    @FormUrlEncoded
    fun postCreateAchievement(
        @Field("title") title: String,
        @Field("description") description: String,
        @Field("idImage") idImage: Int
    )
            : Call<ResponseBody>

    /**
     * The reply decodes into the chat Room type, not the model package.
     */
    @POST("createChat")
    @FormUrlEncoded
    fun postCreateChat(
        @Field("idOtherUser") idOtherUser: Int
    )
            : Call<Room>

    /**
     * hourInbound and hourOutbound are sent under the field names timeInbound and timeOutbound.
     */
    @POST("sendPetitionBooking")
    @FormUrlEncoded
    fun postSendBooking(
        @Field("numPassengers") numPassengers: Int,
        @Field("type") type: Int,
        @Field("dateInbound") dateInbound: String,
        @Field("timeInbound") hourInbound: String,
        @Field("dateOutbound") dateOutbound: String,
        @Field("timeOutbound") hourOutbound: String,
        @Field("description") description: String
    )
            : Call<ResponseBody>

    /**
     * status and reason are sent as free strings together with the excuse id.
     */
    @POST("validateExcuse")
    @FormUrlEncoded
    fun postValidateExcuse(
        @Field("idExcuse") idExcuse: Int,
        @Field("status") status: String,
        @Field("reason") reason: String
    )
            : Call<ResponseBody>

}
