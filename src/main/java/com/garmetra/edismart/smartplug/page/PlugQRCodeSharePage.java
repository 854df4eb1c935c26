/*
 * Builds a QR code from the plug's login. It gathers DeviceConfig's username, password, MAC, model
 * and name, plus the fragment's device uid and a timestamp, into a DeviceCredentials. That is
 * turned into JSON, encrypted by DatabaseManager, and drawn as a 480x480 QR bitmap. The fragment's
 * top bar and the broadcast-based back navigation drive the rest.
 */
package com.garmetra.edismart.smartplug.page;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.garmetra.edismart.R;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.text.SimpleDateFormat;
import java.util.Locale;

import app.data.DeviceConfig;
import app.dialog.MainFragment2;
import app.net.json.DeviceCredentials;
import app.net.json.JsonCodec;
import app.util2.AppUtil;
import qr.QrEncoder;
import utils.DateFormatUtil;

/**
 * Target 18 of the plug screen: the plug's login as a QR code for another phone to scan, in the
 * encrypted DeviceCredentials form that ManuallyAddScanPage reads (valid for a day from its time).
 */
public class PlugQRCodeSharePage extends BasePage {

    private final MainFragment2 fragment;
    private final ImageView qrImage;

    public PlugQRCodeSharePage(MainFragment2 fragment) {
        // The application context outlives the activity, so the inflated page does not hold on to
        // the fragment's activity.
        super(fragment.getActivity().getApplicationContext());
        this.fragment = fragment;
        LayoutInflater.from(getContext()).inflate(R.layout.sp_plug_qrcode_share_page, this, true);
        qrImage = (ImageView) findViewById(R.id.sp_share_qrcode_iv);
        // Draws the code at construction, so the page already shows one when it first slides in.
        refresh();
    }

    @Override
    public void refresh() {
        DeviceConfig config = DeviceConfig.getInstance();
        DeviceCredentials data = new DeviceCredentials();
        data.username = config.username;
        data.password = config.password;
        data.macAddress = config.mac;
        data.devId = fragment.getDeviceUid();
        data.model = config.model;
        data.deviceName = config.deviceName;
        // The text follows the yyyy-MM-dd HH:mm:ss pattern, and Locale.US keeps its digits ASCII
        // whatever the phone's language.
        data.timestamp = DateFormatUtil.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US));
        // The QR content is the encrypted JSON string, not the plain JSON, so only a reader that
        // can decrypt it can use the login.
        String content = DatabaseManager.getInstance().encryptQrString(JsonCodec.toJson(data));
        try {
            Bitmap bitmap = new QrEncoder.QrEncoderBuilder().setFormat(BarcodeFormat.QR_CODE).build()
                    .encode(content, 480, 480, Bitmap.Config.ARGB_8888);
            qrImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setTitle() {
        AppUtil.fadeTextResource(fragment.titleText, R.string.lbl_sp_share);
    }

    @Override
    public void setBtnStyle(int style) {
        // Visibility 0 (View.VISIBLE) shows the back button. Save and edit are hidden, and edit
        // keeps its current image so only its visibility changes.
        AppUtil.updateButtonImage(fragment.leftButton, R.drawable.m_back, 0, style);
        AppUtil.updateButtonImage(fragment.rightButton, R.drawable.sp_save, View.GONE, style);
        AppUtil.updateButtonImage(fragment.editButton, fragment.editButton.getImageResource(), View.GONE, style);
    }

    @Override
    public void onBack() {
        // Asks the plug main frame to slide back to the previous page.
        AppUtil.sendBroadcastAction(getContext(), "com.garmetra.airbox.smartplug.mainframe.action.previous");
    }

    /**
     * This page has no start action, and no stop action below.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }
}
