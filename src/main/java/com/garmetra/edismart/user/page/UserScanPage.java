/*
 * A camera view that starts scanning QR codes as soon as it is built and registers itself to
 * receive each decoded result. When a code is read it shows the waiting overlay, stops the camera
 * and passes the text to MainActivity.loginWithQrCode. Its top bar shows a back button, which
 * stops scanning and returns to the previous page, and a QR button that, once storage read
 * permission is held, sends a local broadcast asking for a code from a picture and stops scanning.
 */
package com.garmetra.edismart.user.page;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edismart.MainActivity;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.PageTopBar;
import com.garmetra.edismart.common.TopBarListener;
import com.garmetra.edismart.smartplug.widget.CustomImageButton;
import com.ns.greg.library.barcodecodec.capture.CaptureView;

import app.callback.ImageCallback;

import broadcast.ActionBroadcaster;

public class UserScanPage extends CaptureView implements ImageCallback, TopBarListener, PageTopBar {
    /**
     * Kept as MainActivity because both the QR login and the permission request need the activity
     * itself, not a plain context.
     */
    private MainActivity activity;

    public UserScanPage(MainActivity context) {
        super(context);
        this.activity = context;
        // The listener is set before startScan, so the first decoded frame already has a receiver.
        setAnalysisListener(this);
        startScan();
    }

    @Override
    protected int getBoundStyle() {
        return 0;
    }

    @Override
    protected int getBoundColor() {
        return getResources().getColor(R.color.colorAccent);
    }

    @Override
    public void onImageReady(String text, Bitmap preview) {
        try {
            ActionBroadcaster.create("waiting.page")
                    .putExtra("waiting.page.visible", View.VISIBLE)
                    .send(getContext());
            // Scanning stops before the login call, so later frames cannot start a second login
            // with the same code.
            stopScan();
            activity.loginWithQrCode(text);
        } catch (Exception e) {
            // Any exception from the overlay broadcast, stopScan or the login call is only
            // printed.
            e.printStackTrace();
        }

    }

    @Override
    public void onDone() {

    }

    @Override
    public void onLeftClick() {
        stopScan();
        ActionBroadcaster.create("previous.page").send(getContext());
    }

    @Override
    public void onEditClick() {

    }

    @Override
    public void onRightClick() {
        // reading a QR code from a picture needs storage access first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // On this tap only the permission is requested; the broadcast is not sent, so the user
            // presses the button again once access is granted.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    123);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.garmetra.edilife.mainactivity.callback.action.get.qrcode");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            stopScan();
        }
    }

    @Override
    public void bindTopBar(CustomImageButton left, TextView title, CustomImageButton edit, CustomImageButton right, ImageView image) {
        // Unlike the other user pages, back and QR buttons are shown and enabled here, while the
        // edit button and image are left untouched.
        left.setImageResource(R.drawable.m_back);
        left.setVisibility(View.VISIBLE);
        left.setEnabled(true);
        right.setImageResource(R.drawable.m_qrcode);
        right.setVisibility(View.VISIBLE);
        right.setEnabled(true);
        title.setText(getResources().getString(R.string.app_name));
    }

    @Override
    public void release() {

    }

}
