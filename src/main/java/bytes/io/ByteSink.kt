package bytes.io

import java.io.Closeable
import java.io.Flushable
import java.io.IOException

/**
 * A destination that bytes are written to.
 */
interface ByteSink : Closeable, Flushable {
    /** Removes `byteCount` bytes from `source` and writes them to this sink. */
    @Throws(IOException::class)
    fun write(source: Buffer2, byteCount: Long)

    /** Returns the timeout for this sink. */
    fun timeout(): IoTimeout

    /** Closes this sink. */
    @Throws(IOException::class)
    override fun close()

    /** Pushes buffered bytes to their destination. */
    @Throws(IOException::class)
    override fun flush()
}
