package schedule.interceptor

import app.data.AppLog
import okhttp3.Interceptor

/** The extra interceptor of builds with FeatureFlags.enabled: logs each schedule request and its answer. */
object InterceptorHolder {
    fun create(): Interceptor = Interceptor { chain ->
        val request = chain.request()
        AppLog.debug("--> ${request.method} ${request.url}")
        val start = System.nanoTime()
        val response = chain.proceed(request)
        AppLog.debug("<-- ${response.code} ${request.url} (${(System.nanoTime() - start) / 1000000} ms)")
        response
    }
}
