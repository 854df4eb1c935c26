/*
 * Converts a hex MAC string to bytes, hands them and the current Unix time floored to a 30-second
 * multiple to the native "edxotp" routine, and returns that routine's bytes as lowercase hex.
 */
package com.garmetra.edxotp;

import android.util.Log;

public class edxOTPlib
{
	public edxOTPlib()
	{		
	}
	
	public byte[] hex2Byte(String str) 
	{
		byte[] bytes = new byte[str.length() / 2];
		for (int i = 0; i < bytes.length; i++) 
		{
			bytes[i] = (byte)Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	public String byte2Hex(byte[] bsData) 
	{
		String strKey = "";
		for (int i=0; i < bsData.length; i++)
        {
			// Adding 0x100 forces three hex digits so substring(1) keeps two with any leading
			// zero: byte 0x0a gives "10a", then "0a".
			strKey += Integer.toString((bsData[i] & 0xff) + 0x100, 16).substring(1);
        }
        return strKey;
    }	
	
	private native byte[] getEDXOTPKey(byte[] bsMAC, long nTimestamp);
	
	public String getOTPKey(String strMac)
	{
		byte[] bsMAC = hex2Byte(strMac);
		byte[] bsKey;
		 
		long nTimestamp = System.currentTimeMillis()/1000;		
		// round to 30 sec slot
		nTimestamp = (nTimestamp / 30) * 30;
		bsKey = getEDXOTPKey(bsMAC, nTimestamp);
		return byte2Hex(bsKey);
	}
	static 
	{
		try
		{
			System.loadLibrary("edxotp");
		} 
		catch (UnsatisfiedLinkError ule) 
		{
			Log.e("edxotp", ule.getLocalizedMessage());
		}
	}	
}
