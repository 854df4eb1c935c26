package schedule.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/** On every schedule request: asks the service for a JSON answer. */
class DefaultInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
            chain.proceed(chain.request().newBuilder().header("Accept", "application/json").build())
}
