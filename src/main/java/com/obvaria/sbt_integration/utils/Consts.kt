/*
 * Holds the app-wide settings (server endpoints, preference keys, an email pattern and drawable
 * tables), the mutable global session state, and the code that builds the Retrofit `Api` client.
 * `logOut` clears the stored login preferences first. It then asks `buildApiClient` for a client
 * and posts the device token, and clears `userLogged` from the asynchronous callback. Every client
 * from `buildApiClient` reads the `token` preference again on each request, so a token saved or
 * cleared after the client was built still takes effect on its next call.
 */
package com.obvaria.sbt_integration.utils

import android.content.Context
import android.util.Log
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.EventModel
import com.obvaria.sbt_integration.model.Login
import com.obvaria.sbt_integration.ui.news.Model.News
import com.obvaria.sbt_integration.ui.notes.model.NoteModel
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.github.nkzawa.socketio.client.Socket
import com.google.gson.GsonBuilder
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

const val URL_SOCKET = "https://ws.backend.example:3002"
const val URL_SOCKET_POSITION = "https://ws.backend.example:3003"
/**
 * Retrofit's `baseUrl` throws unless a URL with path segments ends in "/", so the trailing slash
 * must stay.
 */
const val BASE_URL = "https://panel.backend.example/api/Api/"
const val ACCESSIBILITY_TOAST_VOICE = "ACCESSIBILITY_TOAST_VOICE"
const val ACCESSIBILITY_CHANGE_CONTRAST = "ACCESSIBILITY_CHANGE_CONTRAST"
const val ACCESSIBILITY_SCREEN_TITTLE_VOICE = "ACCESSIBILITY_SCREEN_TITTLE_VOICE"
const val EMAIL_VALIDATE = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}"
/**
 * Reading either socket before something assigns it throws `UninitializedPropertyAccessException`.
 */
lateinit var mSocket: Socket
lateinit var mSocketPosition: Socket
var noteToSend: NoteModel? = null
/**
 * Set to null by `logOut`'s callbacks.
 */
var userLogged: Login? = null
var socketPosition: Socket? = null

/**
 * All three card tables list five drawables in the same color order (blue, green, purple, red,
 * yellow), so one index picks the same color on the home, school and bus cards.
 */
val CARD_COLOR_HOME_RES_ID = intArrayOf(
    R.drawable.card_id_blue_home, R.drawable.card_id_green_home,
    R.drawable.card_id_purple_home, R.drawable.card_id_red_home,
    R.drawable.card_id_yellow_home
)

val CARD_COLOR_SCHOOL_RES_ID = intArrayOf(
    R.drawable.card_id_blue_school, R.drawable.card_id_green_school,
    R.drawable.card_id_purple_school, R.drawable.card_id_red_school,
    R.drawable.card_id_yellow_school
)

val CARD_COLOR_BUS_RES_ID = intArrayOf(
    R.drawable.card_id_blue_bus, R.drawable.card_id_green_bus,
    R.drawable.card_id_purple_bus, R.drawable.card_id_red_bus,
    R.drawable.card_id_yellow_bus
)

/**
 * These lists are shared global instances, so every reader sees changes made to them from
 * anywhere.
 */
var events = arrayListOf<EventModel>()
var newsList = arrayListOf<News>()


/**
 * The preferences are cleared before the request is sent, so the local logout happens even if the
 * server call never completes.
 */
fun logOut(context: Context) {
    putStringPref("token", "", context)
    putStringPref("auto", "", context)
    // The non-null default means a missing `token_device` key gives "not_valid" rather than null,
    // and that value is still posted.
    val token = context.getSharedPreferences(
        "SHARED_PREFERENCES",
        Context.MODE_PRIVATE
    ).getString("token_device", "not_valid")
    val call = if (token != null) buildApiClient(context)!!.postLogout(token) else null
    if (call != null) {
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>?,
                response: Response<ResponseBody>?
            ) {
                // `userLogged` stays set only when the server answers with a non-2xx status.
                if (response != null && response.isSuccessful) {
                    userLogged = null
                }
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                // A network failure still clears the user, since the local logout has already
                // happened.
                userLogged = null
            }
        })
    }
}

/**
 * Any exception while building the client is caught, logged, and turned into a null return, so
 * callers must handle null.
 */
fun buildApiClient(context: Context): Api? {
    val client = OkHttpClient.Builder()
    return try {
        // Create a trust manager that does not validate certificate chains
        val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
            @Throws(CertificateException::class)
            override fun checkClientTrusted(
                chain: Array<X509Certificate>,
                authType: String
            ) {
            }

            @Throws(CertificateException::class)
            override fun checkServerTrusted(
                chain: Array<X509Certificate>,
                authType: String
            ) {
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> {
                return arrayOf()
            }
        })

        // The SSL context is initialised here but never set on the client
        val sslContext = SSLContext.getInstance("SSL")
        sslContext.init(null, trustAllCerts, SecureRandom())

        // Cookies are persisted through SharedPreferences, so server session cookies survive app
        // restarts.
        val cookieJar = PersistentCookieJar(
            SetCookieCache(),
            SharedPrefsCookiePersistor(context)
        )

        // All three timeouts are 90 seconds, so a stalled call can wait up to that long for each
        // phase before failing.
        val httpClient: OkHttpClient.Builder = client
            .connectTimeout(90, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .addInterceptor(object : Interceptor {
                // The token is read at request time rather than when the client is built, so one
                // client follows logins and logouts.
                override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                    val original = chain.request()
                    val sharedPreferences = context.getSharedPreferences(
                        "SHARED_PREFERENCES",
                        Context.MODE_PRIVATE
                    )
                    val token = sharedPreferences.getString("token", "")
                    val requestBuilder: Request
                    // With no stored token, only the `Accept` header is added, and no `token`
                    // header is sent.
                    if (token == "") {
                        requestBuilder = original.newBuilder()
                            .header("Accept", "application/json")
                            .method(original.method(), original.body())
                            .build()
                        return chain.proceed(requestBuilder)
                    }
                    requestBuilder = original.newBuilder()
                        .header("token", token)
                        .header("Accept", "application/json")
                        .method(original.method(), original.body())
                        .build()
                    return chain.proceed(requestBuilder)
                }
            })
        // Lenient parsing lets Gson accept loosely formed JSON, such as unquoted names, without
        // throwing.
        val gson = GsonBuilder().setLenient().create()
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(httpClient.cookieJar(cookieJar).build())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        retrofit.create(Api::class.java)
    } catch (e: Exception) {
        Log.e("ServiceGenerator", "No se ha podido generar correctamente retrofit")
        Log.e("ServiceGenerator", "Excepción obtenida: $e")
        null
    }
}

/**
 * Without the `JvmName`, this extension and the top-level `buildApiClient(Context)` would compile
 * to the same static JVM signature.
 */
@JvmName("buildApiClientOf")
fun Context.buildApiClient(): Api? = buildApiClient(this)


var GCM_DEFAULT_SENDER_ID = "YOUR_GCM_SENDER_ID"

/**
 * Notifications are enabled by default until something sets this to false.
 */
var receiveNotification: Boolean = true
var emailSupport = "support@backend.example"
