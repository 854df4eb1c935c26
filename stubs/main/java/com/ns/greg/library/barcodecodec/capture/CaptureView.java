/*
 * Stand-in for the QR capture view of the barcodecodec library (com.ns.greg.library), which no
 * registry serves; UserScanPage, Gateway_ScanPage and ManuallyAddScanPage extend it. While
 * scanning, it takes a frame from the camera (standin.PhoneCamera) every FRAME_INTERVAL_MS, decodes
 * it with zxing and hands the text it read, with the frame, to the analysis listener; a frame with
 * no readable QR code gives nothing. After a read it stops until startScan or restartScan. Frames
 * are taken on the UI thread and only while the view is attached (View.postDelayed). It draws the
 * scan area's bound in the subclass's style and color: style 0 marks the four corners, any other
 * style draws the whole frame.
 */
package com.ns.greg.library.barcodecodec.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Map;

import app.callback.ImageCallback;
import standin.PhoneCamera;

public abstract class CaptureView extends FrameLayout {

    static final long FRAME_INTERVAL_MS = 200;

    private final Paint boundPaint = new Paint();
    private final Runnable frameTask = this::analyzeFrame;
    private final Runnable startTask = this::startScan;
    private ImageCallback analysisListener;
    private boolean scanning;

    public CaptureView(Context context) {
        this(context, null, 0);
    }

    public CaptureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        boundPaint.setStyle(Paint.Style.STROKE);
    }

    /** 0: corner marks; other values: the whole frame. */
    protected abstract int getBoundStyle();

    protected abstract int getBoundColor();

    public void setAnalysisListener(ImageCallback listener) {
        analysisListener = listener;
    }

    public void startScan() {
        removeCallbacks(startTask);
        scanning = true;
        removeCallbacks(frameTask);
        postDelayed(frameTask, FRAME_INTERVAL_MS);
    }

    public void stopScan() {
        scanning = false;
        removeCallbacks(startTask);
        removeCallbacks(frameTask);
    }

    /** Stops now and scans again after delayMs. */
    public void restartScan(long delayMs) {
        stopScan();
        postDelayed(startTask, delayMs);
    }

    private void analyzeFrame() {
        if (!scanning) {
            return;
        }
        Bitmap frame = PhoneCamera.frame();
        String text = frame == null ? null : decode(frame);
        if (text == null) {
            postDelayed(frameTask, FRAME_INTERVAL_MS);
            return;
        }
        scanning = false;
        if (analysisListener != null) {
            analysisListener.onImageReady(text, frame);
        }
    }

    private static String decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new QRCodeReader().decode(image, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int side = Math.min(getWidth(), getHeight()) * 2 / 3;
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        float right = left + side;
        float bottom = top + side;
        boundPaint.setColor(getBoundColor());
        boundPaint.setStrokeWidth(Math.max(2f, side / 60f));
        if (getBoundStyle() != 0) {
            canvas.drawRect(left, top, right, bottom, boundPaint);
            return;
        }
        float mark = side / 8f;
        canvas.drawLines(new float[]{
                left, top, left + mark, top, left, top, left, top + mark,
                right, top, right - mark, top, right, top, right, top + mark,
                left, bottom, left + mark, bottom, left, bottom, left, bottom - mark,
                right, bottom, right - mark, bottom, right, bottom, right, bottom - mark}, boundPaint);
    }
}
