/*
 * Builds a QR code that shares the saved login. When the stored username and password are both
 * non-empty, they go with the current time into Credentials JSON. That JSON is AES encrypted in
 * ECB mode with PKCS5 padding under the key from DatabaseManager, Base64 encoded, and drawn as a
 * 480 by 480 QR bitmap. The bitmap is shown on the page and a broadcast is sent for the account
 * alarm. saveQrImage stores that bitmap and reports the outcome with a toast.
 */
package com.garmetra.edismart.main.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import broadcast.ActionBroadcaster;
import util.base64.Base64Util;
import crypto.AesCipher;
import utils.DateFormatUtil;
import image.ImageSaver;
import login.Credentials;
import prefs.AuthPrefs;
import qr.QrEncoder;
import app.util2.JsonUtil;

import com.garmetra.edismart.R;
import com.garmetra.edismart.common.MainToast;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ShareAccountPage extends FrameLayout {

    /**
     * Stays null when credentials are missing or QR encoding fails, which makes saveQrImage do
     * nothing.
     */
    private Bitmap qrBitmap;

    // ---------------------------------------------------------------------------------------------
    public ShareAccountPage(Context context) {
        this(context, null);
    }
    public ShareAccountPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public ShareAccountPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        generateQrCode();
    }
    private void generateQrCode() {
        // The layout is inflated before the credential check, so the page shows it even when no QR
        // code is drawn.
        LayoutInflater.from(getContext()).inflate(R.layout.m_share_account_page, this, true);

        String username = AuthPrefs.getUsername(getContext());
        String pass = AuthPrefs.getPassword(getContext());
        if (username == null || pass == null || username.length() == 0 || pass.length() == 0) {
            return ;
        }
        Credentials data = new Credentials();
        data.setUsername(username);
        data.setPassword(pass);
        data.setTime(DateFormatUtil.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)));

        // get qr encode key & iv
        final byte[] iv = new byte[16];
        final byte[] key = new byte[32];
        DatabaseManager.getInstance().getQRCodeKey(iv, key);

        AesCipher encryptor = (new AesCipher.AesCipherBuilder())
                .algorithm("AES")
                .mode("ECB")
                .padding("PKCS5Padding")
                .build();
        String content = Base64Util.encodeToString(encryptor.encrypt(JsonUtil.toJson2(data).getBytes(), key), 2);

        //generate QR Code
        QrEncoder encoder = new QrEncoder.QrEncoderBuilder()
                .setFormat(BarcodeFormat.QR_CODE)
                .build();
        try {
            // Square 480 by 480 bitmap in ARGB_8888; a WriterException skips both the image update
            // and the alarm broadcast.
            qrBitmap = encoder.encode(content, 480,480 ,Bitmap.Config.ARGB_8888);
            ImageView imageView = (ImageView) findViewById(R.id.share_account_qrcode_iv);
            imageView.setImageBitmap(qrBitmap);
            //Show Alarm
            ActionBroadcaster.create("show.share.account.alarm").send(getContext());

        } catch (WriterException e) {
            e.printStackTrace();
        }
    }


    public void saveQrImage() {

        if(qrBitmap == null)
            return ;
        String msg = "";
        Context context = getContext();
        // Passes the app name and EdiSmart_Account to ImageSaver; true picks the saved message,
        // false the no-SD-card message.
        boolean success = ImageSaver.save(context.getString(R.string.app_name), context, "EdiSmart_Account",qrBitmap);
        if(success == true)
        {
            msg = context.getString(R.string.ic_function_snapshot_save);
        }
        else
        {
            msg = context.getString(R.string.ic_function_snapshot_no_sdcard);
        }
        MainToast.getInstance().postToast(context, msg, Toast.LENGTH_LONG);
    }
}
