/*
 * Produces the raw bytes of a GIF by copying the drawable's backing ByteBuffer into a new array
 * wrapped as a ByteArrayResource; the options argument is not used.
 */
package app.transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import engine.Resource;
import gif.GifDrawable;
import app.io.ByteArrayResource;
import nio.ByteBufferUtil;
import options.TranscodeOptions;

import java.nio.ByteBuffer;

public class GifBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {

    @Nullable
    @Override
    public Resource<byte[]> transcode(@NonNull Resource<GifDrawable> toTranscode,
                                      @NonNull TranscodeOptions options) {
        GifDrawable gifData = toTranscode.get();
        ByteBuffer byteBuffer = gifData.getBuffer();
        return new ByteArrayResource(ByteBufferUtil.toBytes(byteBuffer));
    }
}
