package com.garmetra.edismart.main.page;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.garmetra.edismart.MainActivity;
import com.garmetra.edismart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import prefs.AuthPrefs;

/** The account QR code of the share page is read back by MainActivity's QR login. */
@RunWith(RobolectricTestRunner.class)
public class ShareAccountPageTest {

    @Test
    public void shareCodeIsAcceptedByQrLogin() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        AuthPrefs.setUsername(activity, "share@mail.example");
        AuthPrefs.setPassword(activity, "pw1234");
        ShareAccountPage page = new ShareAccountPage(activity);
        Bitmap qr = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.share_account_qrcode_iv)).getDrawable()).getBitmap();

        // read the picture the way a gallery pick is read (request 102)
        String text = ReflectionHelpers.callInstanceMethod(activity, "decodeQrFromBitmap",
                ClassParameter.from(Bitmap.class, qr));
        assertNotNull(text);
        // throws for a code it can't decrypt or parse, or one older than an hour
        activity.loginWithQrCode(text);
    }
}
