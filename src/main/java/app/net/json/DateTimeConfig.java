/*
 * Builds the date-and-time payload that Gson maps under "datetime", using only @Expose fields.
 * populateSystemTime fills the nested settings from the device clock and default time zone, and it
 * computes the zone code last. That lookup falls back to the current tzMinute, so the default of 1
 * or an earlier value survives when no resource entry matches.
 */
package app.net.json;

import android.content.Context;

import com.garmetra.edismart.R;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeConfig {
	
	@Expose
	@SerializedName("datetime")
	public DateTimeSettings dateTime = new DateTimeSettings();
	
	public class DateTimeSettings {
		
		@Expose
		@SerializedName("systemtime")
		public String systemTime = "";
		
		@Expose
		@SerializedName("mode")
		public int mode = 0;
		
		@Expose
		@SerializedName("tzminute")
		public int tzMinute = 1;
		
		@Expose
		@SerializedName("tzcity")
		public String tzCity = "";
		
		@Expose
		@SerializedName("daylight.enable")
		public int daylightEnabled = 0;
		
	}
	
	public void populateSystemTime(Context context) {
		
		Calendar calendar = Calendar.getInstance();
		dateTime.mode = 1;
		dateTime.systemTime = formatSystemTime(calendar);
		// getDisplayName(Locale) returns the standard-time name even while daylight time is in
		// effect.
		dateTime.tzCity = calendar.getTimeZone().getDisplayName(Locale.ENGLISH);
		dateTime.daylightEnabled = (!calendar.getTimeZone().inDaylightTime(calendar.getTime())) ? 0 : 1;
		dateTime.tzMinute = findTimezoneCode(context);
		
	}
	
	/**
	 * Relies on the gmt, name and number arrays being index-aligned.
	 */
	private int findTimezoneCode(Context context) {

		int nID = -1;
		String[] lstGMT = context.getResources().getStringArray(R.array.m_timezonelist_gmt);
		String[] lstName = context.getResources().getStringArray(R.array.m_timezonelist_name);
		int[] lstNumber = context.getResources().getIntArray(R.array.m_timezonelist_number);
		
		// The raw offset ignores daylight saving. Example: -16200000 ms gives 4 hours and 270 % 60
		// = 30 minutes, so the key is "-0430".
		int nRawOffset = TimeZone.getDefault().getRawOffset();
		int nABS = Math.abs(nRawOffset);
		
		String strGMT = String.format(Locale.US, "%s%02d%02d",
			 ((nRawOffset<0) ? "-" : "+"),
			 nABS / (60 * 60 * 1000),
			 (nABS / (60 * 1000) % 60));
		
		for(int nIdx = 0; nIdx < lstGMT.length; nIdx++)
		{
			if(lstGMT[nIdx].equalsIgnoreCase(strGMT))
			{
				nID = nIdx;
				break;
			}
		}
		
		// No offset match: fall back to matching the zone's display name
		if( nID == -1 )
		{
			String strName = TimeZone.getDefault().getDisplayName(Locale.ENGLISH);
			// Any non-empty comma-separated fragment found in the display name selects an entry.
			// The inner break leaves only the fragment loop, so the last matching entry wins.
			for(int nIdx = 0; nIdx < lstName.length; nIdx++)
			{
				String[] _value = lstName[nIdx].split(",");
			
				for( int count = 0; count < _value.length; count++ )
				{
					if(_value[count] != null && _value[count].length() >= 1 &&
						strName.indexOf(_value[count]) > -1)
					{
						nID = nIdx;
						break;
					}
				}
			}
		}

		// No match at all: keep the current code
		if( nID == -1 )
		{
			return dateTime.tzMinute;
		}
		return lstNumber[nID];
		
	}
	
	/**
	 * Removes the daylight saving amount while it applies, so 14:30 under a one-hour saving is
	 * written as 13:30.
	 */
	private String formatSystemTime(Calendar calendar) {

		long nCurrTime = calendar.getTimeInMillis();
		TimeZone timezone = calendar.getTimeZone();
		// Take the daylight saving offset off while it is in effect
		if( timezone.inDaylightTime(calendar.getTime()) ) {
			int offset = timezone.getDSTSavings();
			nCurrTime = calendar.getTimeInMillis() - offset;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
		return format.format(new Date(nCurrTime));
	}
	
}
