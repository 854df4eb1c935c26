/*
 * Turns a string into a bitmap by having zxing encode it into a bit matrix and painting each set
 * module black and every other pixel white. The format is fixed when the builder builds the
 * encoder.
 */
package qr;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws a text as a barcode of the format set by its builder (zxing), black on white.
 */
public class QrEncoder {

    private final BarcodeFormat format;

    private QrEncoder(BarcodeFormat format) {
        this.format = format;
    }

    public Bitmap encode(String content, int width, int height, Bitmap.Config config) throws WriterException {
        // The bitmap is sized from the matrix's own width and height rather than from the
        // requested ones.
        BitMatrix matrix = new MultiFormatWriter().encode(content, format, width, height);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row-major fill: pixel (x, y) sits at y * w + x, the layout setPixels reads with
                // a stride of w.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    public static final class QrEncoderBuilder {
        /**
         * QR_CODE is used unless setFormat picks another format.
         */
        private BarcodeFormat format = BarcodeFormat.QR_CODE;

        public QrEncoderBuilder setFormat(BarcodeFormat format) {
            this.format = format;
            return this;
        }

        public QrEncoder build() {
            return new QrEncoder(format);
        }
    }
}
