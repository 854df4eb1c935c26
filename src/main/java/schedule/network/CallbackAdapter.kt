package schedule.network

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import request.RequestStatus
import schedule.callback.ResponseCallback
import java.io.IOException

/**
 * Hands an OkHttp call's outcome to a ResponseCallback, on OkHttp's thread: the body with OK for a
 * 2xx answer, the body with FAIL for any other answer, and the exception with IO_EXCEPTION when
 * the call or the reading of the body fails.
 */
class CallbackAdapter(private val listener: ResponseCallback) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        listener.onResponse(null, RequestStatus.IO_EXCEPTION, e)
    }

    override fun onResponse(call: Call, response: Response) {
        val body = try {
            response.use { it.body?.string() }
        } catch (e: IOException) {
            listener.onResponse(null, RequestStatus.IO_EXCEPTION, e)
            return
        }
        listener.onResponse(body, if (response.isSuccessful) RequestStatus.OK else RequestStatus.FAIL, null)
    }
}
