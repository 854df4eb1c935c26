package bytes.io

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.logging.Level

/**
 * A timeout that closes [socket] once it elapses.
 */
internal class SocketAsyncTimeout(
    private val socket: Socket
) : Timeout() {

    /**
     * The timeout is reported as a SocketTimeoutException, and any underlying failure is chained
     * as its cause.
     */
    override fun newTimeoutException(cause: IOException?): IOException {
        val ioe = SocketTimeoutException("timeout")
        if (cause != null) {
            ioe.initCause(cause)
        }
        return ioe
    }

    override fun timedOut() {
        try {
            // Closing the socket makes reads or writes still blocked on it fail. Close failures
            // are logged and not rethrown.
            socket.close()
        } catch (e: Exception) {
            IoLogging.logger().log(Level.WARNING, "Failed to close timed out socket " + socket, e)
        } catch (e: AssertionError) {
            // Closing may fail with an AssertionError; only the known, harmless cases are logged.
            if (!SocketErrors.isIgnorableAssertion(e)) throw e
            IoLogging.logger().log(Level.WARNING, "Failed to close timed out socket " + socket, e)
        }
    }
}
