/*
 * Asks a list of ImageHeaderParser instances, in list order, for an ImageType or an int result,
 * and stops at the first parser that gives a definite answer. Each public method adapts one source
 * (an InputStream, a ByteBuffer or a ParcelFileDescriptorRewinder) into a private h_2 or g_2
 * callback. The shared loops h and d then run that callback for each parser. UNKNOWN and -1 serve
 * as the no-answer values, returned for a null source, an empty list, or when every parser
 * declines.
 */
package com.bumptech.glide.load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.resource.bitmap.o_2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class d_2 {

    @NonNull
    public static ImageHeaderParser.ImageType f(@NonNull List<ImageHeaderParser> parsers,
                                                @Nullable InputStream is, @NonNull final h.b_2 byteArrayPool)
            throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        // Streams without mark support are wrapped in o_2 with the array pool, so the mark and
        // reset calls below are made on the wrapper.
        if (!is.markSupported()) {
            is = new o_2(is, byteArrayPool);
        }

        // Under the InputStream contract, reset may fail once more than 5 * 1024 * 1024 bytes have
        // been read since this mark.
        is.mark(5242880 /* 5MB */);
        final InputStream finalIs = is;
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.b(finalIs);
                } finally {
                    // Rewind to the mark so the next parser reads the header from the start.
                    finalIs.reset();
                }
            }
        });
    }

    @NonNull
    public static ImageHeaderParser.ImageType g(@NonNull List<ImageHeaderParser> parsers,
                                                @Nullable final ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                return parser.a(buffer);
            }
        });
    }

    @NonNull
    @RequiresApi(21)
    public static ImageHeaderParser.ImageType e(@NonNull List<ImageHeaderParser> parsers,
                                                @NonNull final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder,
                                                @NonNull final h.b_2 byteArrayPool) throws IOException {
        // Each parser gets its own FileInputStream over the descriptor from
        // parcelFileDescriptorRewinder.a(), wrapped in o_2. After the parser returns or throws,
        // the stream is closed and a() is called again before the next parser.
        return h(parsers, new h_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                InputStream is = null;
                try {
                    is =
                            new o_2(
                                    new FileInputStream(parcelFileDescriptorRewinder.a().getFileDescriptor()),
                                    byteArrayPool);
                    return parser.b(is);
                } finally {
                    if (is != null) {
                        try {
                            // A failure while closing is swallowed, so it cannot replace the
                            // parser's result or exception.
                            is.close();
                        } catch (IOException e) {
                            // Ignored.
                        }
                    }
                    parcelFileDescriptorRewinder.a();
                }
            }
        });
    }

    /**
     * Returns the first non-UNKNOWN type. For example, with parsers [A answers UNKNOWN, B answers
     * a type, C], B's type is returned and C is never asked. An IOException from any parser ends
     * the loop and propagates.
     */
    @NonNull
    private static ImageHeaderParser.ImageType h(@NonNull List<ImageHeaderParser> parsers, h_2 reader)
            throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            ImageHeaderParser.ImageType type = reader.a(parser);
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }

        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Int counterpart of g: a null buffer gives -1, and otherwise each parser receives the buffer
     * together with the array pool.
     */
    public static int c(@NonNull List<ImageHeaderParser> parsers,
                        @Nullable final ByteBuffer byteBuffer, @NonNull final h.b_2 byteArrayPool)
            throws IOException {
        if (byteBuffer == null) {
            return -1;
        }
        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                return parser.c(byteBuffer, byteArrayPool);
            }
        });
    }

    /**
     * Int counterpart of f, with the same wrapping, the same 5 MB mark and a reset after every
     * parser.
     */
    public static int b(@NonNull List<ImageHeaderParser> parsers,
                        @Nullable InputStream is,  @NonNull final h.b_2 byteArrayPool)
            throws IOException {
        if (is == null) {
            return -1;
        }

        if (!is.markSupported()) {
            is = new o_2(is, byteArrayPool);
        }

        is.mark(5242880 /* 5MB */);
        final InputStream finalIs = is;
        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.d(finalIs, byteArrayPool);
                } finally {
                    // Rewind to the mark so the next parser reads the header from the start.
                    finalIs.reset();
                }
            }
        });
    }

    /**
     * Int counterpart of e: each parser gets a fresh wrapped stream that is closed afterwards,
     * followed by another rewinder a() call.
     */
    @RequiresApi(21)
    public static int a(@NonNull List<ImageHeaderParser> parsers,
                        @NonNull final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder,
                        @NonNull final h.b_2 byteArrayPool) throws IOException {
        return d(parsers, new g_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                InputStream is = null;
                try {
                    is =
                            new o_2(
                                    new FileInputStream(parcelFileDescriptorRewinder.a().getFileDescriptor()),
                                    byteArrayPool);
                    return parser.d(is, byteArrayPool);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // Ignored.
                        }
                    }
                    parcelFileDescriptorRewinder.a();
                }
            }
        });
    }

    /**
     * Same first-answer loop as h, with -1 as the no-answer value; an empty parser list returns -1
     * at once.
     */
    private static int d(@NonNull List<ImageHeaderParser> parsers, g_2 reader)
            throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            int orientation = reader.a(parser);
            if (orientation != -1) {
                return orientation;
            }
        }

        return -1;
    }

    /**
     * These two callbacks let h and d hold the loop once, while each public method supplies only
     * how a single parser is queried.
     */
    private interface g_2 {
        int a(ImageHeaderParser parser) throws IOException;

    }

    private interface h_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
    }
}
