/*
 * Sends schedule requests as JSON POSTs to the host of the chosen environment, using one lazily
 * built OkHttpClient with fixed timeouts, interceptors and a custom host name check. Each request
 * is enqueued asynchronously through the performance wrapper, and CallbackAdapter forwards the
 * outcome to the caller's ResponseCallback. getInstance keeps one shared client, so the
 * environment passed on the first call is the one every later call gets. The companion also builds
 * the default schedule JSON from the device's time zone and daylight saving state.
 */
package schedule.client

import android.util.Log
import androidx.annotation.IntRange
import app.data.AppLog
import app.executor.FeatureFlags
import app.util2.AppUtil
import app.util2.JsonUtil
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.GsonBuilder
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import schedule.CloudDefaultScheduleData
import schedule.GetScheduleData
import schedule.callback.ResponseCallback
import schedule.interceptor.DefaultInterceptor
import schedule.interceptor.InterceptorHolder
import schedule.network.CallbackAdapter
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

/**
 * Client for the cloud schedule service.
 */
class ScheduleClient(private val env: Environment) {

    /**
     * Built on the first request by HttpClientProvider and then reused for every call.
     */
    private val httpClient: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED, HttpClientProvider)
    /**
     * Shares httpClient, so Retrofit calls get the same timeouts, interceptors and host name check
     * as the direct requests.
     */
    private val apiService: ScheduleApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val retrofit = Retrofit.Builder()
                .baseUrl("https://${env.host}")
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        retrofit.create(ScheduleApi::class.java)
    }

    /**
     * Sending a getSchedule request to the cloud
     */
    fun getSchedule(data: GetScheduleData, listener: ResponseCallback) {
        val gson = GsonBuilder().create()
        val jsonData = gson.toJson(data)

        val req = Request.Builder()
                .url("https://${env.host}/GetSchedule")
                .post(jsonData.toRequestBody("application/json".toMediaType()))
                .build()
        val call = httpClient.newCall(req)
        // Returns at once; the response or failure reaches listener later through CallbackAdapter.
        FirebasePerfOkHttpClient.enqueue(call, CallbackAdapter(listener))
    }

    /**
     * Sending a setSchedule request to the cloud
     */
    fun setSchedule(json: String, listener: ResponseCallback) {
        // Unlike getSchedule, the body is sent exactly as given, with no serialization or
        // validation.
        val req = Request.Builder()
                .url("https://${env.host}/SetSchedule")
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
        val call = httpClient.newCall(req)
        FirebasePerfOkHttpClient.enqueue(call, CallbackAdapter(listener))
    }

    private object HttpClientProvider : () -> OkHttpClient {
        override fun invoke(): OkHttpClient =
                OkHttpClient.Builder().apply {
                    connectTimeout(30000L, TimeUnit.MILLISECONDS)
                    readTimeout(30000L, TimeUnit.MILLISECONDS)
                    writeTimeout(30000L, TimeUnit.MILLISECONDS)
                    hostnameVerifier(SuffixHostnameVerifier())
                    addInterceptor(DefaultInterceptor())
                    // The flag is read once, when the client is first built; later changes do not
                    // add or remove this interceptor.
                    if (FeatureFlags.enabled) {
                        addInterceptor(InterceptorHolder.create())
                    }
                }.build()

        /** Accepts hosts of the service domain whose certificate chain is long enough and matches the host name. */
        class SuffixHostnameVerifier : HostnameVerifier {
            override fun verify(hostname: String?, session: SSLSession?): Boolean {
                AppLog.debug("hostnameVerifier hostname=$hostname")
                session?.let {
                    it.peerCertificates?.let {
                        // Chains shorter than minChainLength (2) are rejected. A null session or a
                        // null certificate array skips this check.
                        if (minChainLength > it.size) {
                            Log.d("HostnameVerifier", "chain size is not correctly")
                            // Returns before the host name is looked at, so a short chain fails
                            // even for a matching host.
                            return false
                        }
                        for (cert in it) {
                            cert as X509Certificate
                            Log.d("HostnameVerifier",
                                    "issuerDN= ${cert.issuerDN} subjectDN=${cert.subjectDN}")
                        }
                    }
                }
                // Both conditions must hold: the host must end with the service domain, ignoring
                // case, and the platform's default verifier must accept it for this session.
                return hostname?.endsWith("vendor.example", true)!! &&
                        HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
            }
        }
    }

    /**
     * Cloud environments the client can connect to.
     */
    enum class Environment(private val endpoints: String) {
        QA("qa-switching.vendor.example"),
        PROD("prod-switching.vendor.example");

        /**
         * host and endpoint both return the same constructor string.
         */
        val host: String
            get() = endpoints;

        val endpoint: String
            get() = endpoints;


        open fun isSp2101wV3(model: String): Boolean =
                model.toUpperCase().contains("SP-2101W_V3")
    }

    companion object {

        /**
         * Only one instance will be created
         */
        @Volatile
        private var instance: ScheduleClient? = null

        /**
         * Minimum number of certificates expected in the server's chain
         */
        @IntRange(from = 0, to = 2)
        private val minChainLength: Int = 2


        /**
         * Returns the single instance of the class, creating it on first use
         */
        fun getInstance(env: Environment): ScheduleClient =
                synchronized(this) {
                    (instance ?: ScheduleClient(env)).apply { instance = this }
                }

        /**
         * Builds the default schedule JSON for a device, using the local time zone
         */
        fun buildDefaultScheduleJson(token: String, uuid: String, mac: String): String {
            val utcOffsetMs = AppUtil.getDefaultRawOffset()
            val defaultSchedule =  CloudDefaultScheduleData(token, uuid, mac).apply {
                val timeZone = java.util.TimeZone.getDefault()
                val isDst = AppUtil.isInDaylightTime(timeZone)
                // For a one hour raw offset (3600000 ms) during daylight saving this gives (60 +
                // 60) * -1 = -120 minutes; outside daylight saving it is -60.
                scheduleBody.timezoneOffset = ((utcOffsetMs / 60000 + if (isDst) +60 else 0) * -1)
                // Integer division drops partial hours, so an offset of 19800000 ms (5.5 h) is
                // stored as 5.
                scheduleBody.timeZoneInfo.utcOffsetHours = utcOffsetMs / 3600000
                scheduleBody.timeZoneInfo.daylightSaving = AppUtil.booleanToInt(isDst)
            }
            return JsonUtil.toJsonPlain(defaultSchedule)
        }
    }
}
