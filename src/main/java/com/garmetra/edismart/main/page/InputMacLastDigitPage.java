/*
 * Shows a field for two characters, an indicator image that alternates between two drawables every
 * 500 ms, and a confirm button. On API 23 and later, confirming first needs the GPS provider to be
 * on. If it is off, a dialog offers to open GPS settings through a local broadcast. Past that
 * check, confirming sends a local "next" broadcast, at most once every five seconds. A receiver
 * can then read the entered characters through getLastTwoDigits, which returns null when they are
 * invalid.
 */
package com.garmetra.edismart.main.page;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edismart.R;

import app.data.AppLog;

public class InputMacLastDigitPage extends FrameLayout implements View.OnClickListener{
    private String provModel;
    private EditText macDigitInput;
    private ImageView indicatorImage;
    private View confirmButton;
    /**
     * Time in milliseconds of the last click that sent the "next" broadcast; starting at 0 lets
     * the first click through.
     */
    private long lastClickTime = 0;
    
    public InputMacLastDigitPage(Context context) {
        super(context);
        provModel = provModel;
        
        LayoutInflater.from(context).inflate(R.layout.m_add_input_last_mac_digit_page , this,true);
        macDigitInput = (EditText)findViewById(R.id.device_mac_digit);
        
        indicatorImage = (ImageView)findViewById(R.id.deivice_indictor_img);
        // Two frames of 500 ms each; oneShot stays at its default of false, so after start the
        // image keeps alternating.
        AnimationDrawable animation = new AnimationDrawable();
        animation.addFrame(getResources().getDrawable(R.drawable.edismart_tourtual0), 500);
        animation.addFrame(getResources().getDrawable(R.drawable.edismart_tourtual1), 500);
        indicatorImage.setImageDrawable(animation);

        animation.start();
        
        confirmButton = (View)findViewById(R.id.confirm_mac_txt);
        confirmButton.setOnClickListener(this);
    }
    
    public String getLastTwoDigits(){
        String last2DigitStr = macDigitInput.getText().toString().toUpperCase();
        // Upper-cases first, then accepts exactly two characters whose codes lie between '0' and
        // 'F' inclusive: "a5" becomes "A5" and is returned, while "7" or "G1" is logged and gives
        // null.
        if( last2DigitStr!=null && last2DigitStr.length() == 2 
            && '0'<=last2DigitStr.charAt(0)
            && '0'<=last2DigitStr.charAt(1)
            && last2DigitStr.charAt(0)<='F'
            && last2DigitStr.charAt(1)<='F'
            ){ 
            return last2DigitStr;
        }
        else{
            AppLog.log("onConfirmLast2Digit ="+last2DigitStr);
            return null;
        }
    }
    public String getProvModel(){
        return provModel;
    }

    /**
     * Returns true at once when the GPS provider is on; otherwise it shows a non-cancelable Yes/No
     * dialog and returns false, so the calling click does nothing more and the user must confirm
     * again.
     */
    private boolean checkGpsEnabled() {
        if (((LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.m_no_gps).setCancelable(false)
                .setPositiveButton(R.string.m_yes, (di, i) -> openGpsSettings(di, i))
                .setNegativeButton(R.string.m_no, (di, i) -> cancelDialog(di, i));
        final AlertDialog alert = builder.create();
        alert.show();
        return false;
    }

    /**
     * Opens nothing itself; it only sends a local broadcast for a receiver to act on.
     */
    private void openGpsSettings(DialogInterface dialog, final int id) {
        Intent intent = new Intent();
        intent.setAction("com.garmetra.edilife.mainframe.callback.action.opengps");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private static void cancelDialog(DialogInterface dialog, final int id) {
        dialog.cancel();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.confirm_mac_txt:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!checkGpsEnabled()) {
                        return;
                    }
                }
                // The broadcast goes out only if more than 5000 ms have passed since the last one
                // sent: sent at 10000, a click at 13000 is dropped, one at 15001 passes. The GPS
                // check runs before this, so its dialog can still appear inside that window.
                long current = System.currentTimeMillis();
                if(current-lastClickTime>5000 ){
                    AppLog.log("confirm_mac_txt click" );
                    
                    Intent intent = new Intent();
                    intent.setAction("com.garmetra.edilife.addfragment.callback.action.next");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                    
                    lastClickTime = current;
                }
                break;
            default:
                break;
        }
    }
}
