/*
 * Passes a MAC string to one edxOTPlib instance and returns its getOTPKey result.
 */
package com.garmetra.edismart.common;

import com.garmetra.edxotp.edxOTPlib;

public class OtpHelper {

    private final edxOTPlib otpLib = new edxOTPlib();

    public String getOtpKey(String mac){
       return otpLib.getOTPKey(mac);
    }
}
