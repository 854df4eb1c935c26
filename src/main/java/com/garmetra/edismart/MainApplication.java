/*
 * Application object holding process-wide state: the application context and instance saved in
 * onCreate, the account and firmware flags, and the helper that derives one-time codes. onCreate
 * also enables Crashlytics collection and initializes the database. The static getters return null
 * until onCreate has run. Static helpers mark the first launch in SharedPreferences, apply the
 * saved language to resources, and build an ID from ANDROID_ID.
 */
package com.garmetra.edismart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import app.data.AppLog;
import app.wifi.AppPrefs;
import com.garmetra.edismart.common.OtpHelper;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import prefs.AuthPrefs;
import schedule.client.ScheduleClient;

import java.util.Locale;

public class MainApplication extends MultiDexApplication {

    @SuppressLint("StaticFieldLeak")
    private static volatile Context appContext;  //应用程序的Context
    private static MainApplication instance; // 单利
    @SuppressLint("StaticFieldLeak")
    private static Activity activity;
    static {
        new Handler();
    }
    private OtpHelper otpHelper;
    /**
     * Set to true by CloudApi after a successful token reply and reset to false in each onCreate.
     */
    private boolean checkingAccount = false;
    private boolean hasV2Firmware = false;

    /**
     * Fixed at class load as the hardware name followed by the serial.
     */
    public static final String deviceKey = Build.HARDWARE + Build.SERIAL;
    public static final ScheduleClient.Environment environment = ScheduleClient.Environment.PROD;


    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this.getApplicationContext();

        instance = this;


        checkingAccount = false;
        hasV2Firmware = false;
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        otpHelper = new OtpHelper();
        DatabaseManager.init(getApplicationContext());
        AppLog.debug("EdiSmart Application end ABI=" + Build.CPU_ABI);

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * The first call ever returns true, stores false with a synchronous commit and clears the
     * saved account. Every later call returns false. Because the method is static synchronized,
     * two concurrent first calls cannot both return true.
     */
    static synchronized boolean checkAndMarkFirstTime(Context context) {
        SharedPreferences mPreferences = context.getSharedPreferences("first_time", MODE_PRIVATE);
        boolean firstTime = mPreferences.getBoolean("firstTime", true);
        if (firstTime) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("firstTime", false);
            editor.commit();
            AuthPrefs.clearAll(context);
        }
        return firstTime;
    }

    public static Context getAppContext() {
        return MainApplication.appContext;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    /** The activity in front (MainActivity sets itself when created and when a screen returns to it). */
    public static void setActivity(Activity current) { activity = current; }

    /**
     * Delegates to the helper created in onCreate, so onCreate must have run first.
     */
    public String getOtpKey(String mac){
        return otpHelper.getOtpKey(mac);
    }

    /** The cloud requests' "chk": the one-time code of their hex "cid". */
    public String computeChecksum(String cid) {
        return getOtpKey(cid);
    }

    public boolean isCheckingAccount() {
        return checkingAccount;
    }

    public void setCheckingAccount(boolean checkingAccount) {
        this.checkingAccount = checkingAccount;
    }

    public boolean isV2Firmware() {
        return hasV2Firmware;
    }

    public void setV2Firmware(boolean hasV2Firmware) {
        this.hasV2Firmware = hasV2Firmware;
    }

    //	配置语言信息
    public static void setupLanguage(Context context) {
        // 读取空间配置的语言
        String strLanguage = AppPrefs.getLanguage(context.getApplicationContext());
        Configuration config = context.getResources().getConfiguration();

        // With no saved choice, this stores only the system language, adding the country for
        // Chinese: "zh" with "TW" gives "zh_TW". Resources are not changed on this call.
        if (strLanguage == null) {
            // 获取当前系统的语言
            String language = config.locale.getLanguage();
            if(language.equals("zh")){
                language += "_" + config.locale.getCountry();
            }
            AppPrefs.setLanguage(context.getApplicationContext(),language);
        } else {
            // 语言有设定，直接按设定的语言設定
            Locale locale;
            config = new Configuration();
            // Locale.TAIWAN and Locale.CHINA print as "zh_TW" and "zh_CN", which match the values
            // the branch above stores. "ukr" maps to uk_UA, and any other value is used as a bare
            // language code.
            if (strLanguage.equals(Locale.TAIWAN.toString()))
                locale = Locale.TAIWAN;
            else if (strLanguage.equals(Locale.CHINA.toString()))
                locale = Locale.CHINA;
            else if(strLanguage.equals("ukr")){
                locale = new Locale("uk","UA");
            } else{
                locale = new Locale(strLanguage);
            }

            Locale.setDefault(locale);
            config.locale = locale;
            AppLog.debug("setupLanguage language="+strLanguage);

            // 方法過時
            context.getResources().updateConfiguration(config,
                    context.getResources().getDisplayMetrics());

            // Both the given context and the application context get the new locale, so resources
            // loaded through either one use it.
            context.getApplicationContext().getResources().updateConfiguration(config,
                    context.getApplicationContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Needs onCreate to have set appContext. The result is ANDROID_ID with the package name
     * appended.
     */
    public static String getUniqueId() {
        String androidId = Settings.Secure.getString(appContext.getContentResolver(),Settings.Secure.ANDROID_ID);
        return androidId+ "com.garmetra.edismart";
    }

}
