/*
 * Process-wide singleton holding the current device's state as public mutable fields: credentials,
 * identity, energy figures and budgets, per-day schedule strings and rule lists, chart data and
 * tunnel info. Any code can read or write these fields directly, and locking covers only instance
 * creation. isScheduleValid checks that all seven daily schedule strings are present and long
 * enough. resetInstance drops the singleton, so the next getInstance builds a fresh one with
 * default values.
 */
package app.data;

import app.net.json.DeviceInfo;

import com.garmetra.edismart.MainApplication;

import java.math.BigDecimal;
import java.util.ArrayList;

import schedule.client.ScheduleClient;

public class DeviceConfig
{
    /**
     * Fetched once, when the instance is created, using the application's environment value at
     * that moment.
     */
    public ScheduleClient scheduleClient = ScheduleClient.Companion.getInstance(MainApplication.environment);
    public int cloudSchedule =0;
    public String username;
    public String password;
    public String mac;
    public String deviceName;
    public String newName;
    public String model;
    public String pushSound;
    public int powerSwitch;
    public BigDecimal unitPrice;
    public BigDecimal dayEnergy;
    public BigDecimal weekEnergy;
    public BigDecimal monthEnergy;
    public BigDecimal dayBudgetLimit;
    public BigDecimal weekBudgetLimit;
    public BigDecimal monthBudgetLimit;
    public TimeRule selectedRule;
    public boolean fridayOn;
    public boolean wednesdayOn;
    public boolean mondayOn;
    public long currentAlarmTime;
    public long powerAlarmTime;
    public boolean thursdayOn;
    public String scheduleSunday;
    public String scheduleMonday;
    public String scheduleTuesday;
    public String scheduleWednesday;
    public String scheduleThursday;
    public String scheduleFriday;
    public String scheduleSaturday;
    public int alarmType;
    public int testMailResult;
    public boolean dayBudgetEnabled;
    public boolean tuesdayOn;
    public boolean weekBudgetEnabled;
    public boolean saturdayOn;
    public boolean sundayOn;
    public boolean monthBudgetEnabled;
    public int timeZoneIndex;
    /**
     * Each new instance gets its own empty ChartData and empty rule lists, so after resetInstance
     * the series and rules start over.
     */
    public ChartData chartData=new ChartData();
    public int upgradeStatus;
    public ArrayList<TimeRule> sundayRules=new ArrayList<TimeRule>();
    public ArrayList<TimeRule> mondayRules=new ArrayList<TimeRule>();
    public ArrayList<TimeRule> tuesdayRules=new ArrayList<TimeRule>();
    public ArrayList<TimeRule> wednesdayRules=new ArrayList<TimeRule>();
    public ArrayList<TimeRule> thursdayRules=new ArrayList<TimeRule>();
    public ArrayList<TimeRule> fridayRules=new ArrayList<TimeRule>();
    public ArrayList<TimeRule> saturdayRules=new ArrayList<TimeRule>();

    public boolean isScheduleValid(){
        // Checks the days in order from Sunday to Saturday and stops at the first failure, so only
        // that day is logged. A 1399-character string fails and 1400 or more passes. The null test
        // comes first so that length() is never called on null.
        if (scheduleSunday==null||scheduleSunday.length()<1400)
        {
            AppLog.log("llegal Schedule_Sunday="+scheduleSunday);
            return false;
        }
        else if (scheduleMonday==null||scheduleMonday.length()<1400)
        {
            AppLog.log("llegal Schedule_Monday="+scheduleMonday);
            return false;
        }
        else if (scheduleTuesday==null||scheduleTuesday.length()<1400)
        {
            AppLog.log("llegal Schedule_Tuesday="+scheduleTuesday);
            return false;
        }
        else if (scheduleWednesday==null||scheduleWednesday.length()<1400)
        {
            AppLog.log("llegal Schedule_Wednesday="+scheduleWednesday);
            return false;
        }
        else if (scheduleThursday==null||scheduleThursday.length()<1400)
        {
            AppLog.log("llegal Schedule_Thursday="+scheduleThursday);
            return false;
        }
        else if (scheduleFriday==null||scheduleFriday.length()<1400)
        {
            AppLog.log("llegal Schedule_Friday="+scheduleFriday);
            return false;
        }
        else if (scheduleSaturday==null||scheduleSaturday.length()<1400)
        {
            AppLog.log("llegal Schedule_Saturday="+scheduleSaturday);
            return false;
        }
        else
        {
            return true;
        }
    }
    private DeviceConfig() {
    }

    /**
     * volatile makes a thread that sees non-null in the unlocked first check also see a fully
     * constructed object.
     */
    private static volatile DeviceConfig instance = null;

    public static DeviceConfig getInstance() {
        // The first check skips locking once an instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (DeviceConfig.class) {
                if (instance == null) {
                    instance = new DeviceConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Not synchronized. Code holding the old reference keeps using it, while later getInstance
     * calls get a new object with default fields.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Stored per instance, so a new instance after resetInstance starts with null here.
     */
    private DeviceInfo tunnelData;

    public void setTunnelData(DeviceInfo tunnelData) {
        this.tunnelData = tunnelData;
    }

    public DeviceInfo getTunnelData() {
        return tunnelData;
    }
}
