/*
 * Glide DataRewinder for ByteBuffer data. The nested factory declares ByteBuffer as its data class
 * and wraps each buffer it receives. rewindAndGet sets the position back to 0 and returns the same
 * buffer, so each consumer can read it again from the start.
 */
package app.io;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferFetcher implements DataRewinder<ByteBuffer> {
    private final ByteBuffer buffer;

    public static class ByteBufferFetcherFactory implements DataRewinder.Factory<ByteBuffer> {
        @Override // com.bumptech.glide.load.data.DataRewinder.Factory
        @NonNull
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override // com.bumptech.glide.load.data.DataRewinder.Factory
        @NonNull
        public DataRewinder<ByteBuffer> build(ByteBuffer byteBuffer) {
            return new ByteBufferFetcher(byteBuffer);
        }
    }

    public ByteBufferFetcher(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * The cast binds the call to Buffer.position(int). ByteBuffer's covariant override exists only
     * from Java 9, so code built against newer JDKs still runs on older runtimes. The limit is
     * kept, and any mark beyond the new position is dropped.
     */
    @Override // com.bumptech.glide.load.data.DataRewinder
    @NonNull
    public ByteBuffer rewindAndGet() {
        ((Buffer) this.buffer).position(0);
        return this.buffer;
    }

    /**
     * Nothing is released; the buffer stays usable after cleanup.
     */
    @Override // com.bumptech.glide.load.data.DataRewinder
    public void cleanup() {
    }
}
