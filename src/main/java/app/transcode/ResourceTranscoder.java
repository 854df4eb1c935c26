package app.transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import engine.Resource;
import options.TranscodeOptions;

/**
 * Converts a Resource of Z into a Resource of R under the given options; implementations such as
 * DrawableBytesTranscoder return null for unsupported input.
 */
public interface ResourceTranscoder<Z, R> {

    @Nullable
    Resource<R> transcode(@NonNull Resource<Z> toTranscode, @NonNull TranscodeOptions options);
}
