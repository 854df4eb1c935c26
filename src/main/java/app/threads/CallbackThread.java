/*
 * Turns device reply callbacks into application state on a background thread and then tells the
 * UI. A caller starts the thread, lets its looper get ready, and posts a CallbackData with
 * postCallback; the handler parses it on this thread, writes the result into the shared
 * AppDataHolder and the DeviceConfig singleton, and only then messages the UI handler. Message 1
 * carries a login reply; message 2 carries a get-parameter reply, routed to a parser by its
 * command id. Several parsers write the same DeviceConfig fields or objects stored by another
 * parser, so the order in which replies arrive decides the final values.
 */
package app.threads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import app.config.DateTimeConfig;
import app.config.DeviceSettings;
import app.config.DeviceState;
import app.config.NotifyConfig;
import app.config.PowerSettings;
import app.config.PushConfig;
import app.config.ScheduleConfig;
import app.config.SystemConfig;
import app.config.UpgradeConfig;
import app.config.model.EnergyHistoryConfig;
import app.data.AppDataHolder;
import app.data.AppLog;
import app.data.DeviceConfig;
import app.data.TimeRule;
import app.handler.WeakReferenceHandler;
import app.util2.AppUtil;
import app.util2.JsonUtil;
import app.util2.MeterDataParser;
import app.util2.ScheduleUtil;
import schedule.CloudScheduleData;

import java.math.BigDecimal;
import java.util.ArrayList;

public class CallbackThread extends HandlerThread {

    /**
     * Used only to resolve the timezone index in parseAdvance.
     */
    private Context context;

    /**
     * Receives one reply for each handled message of type 1 or 2, always after the parsed state
     * has been written.
     */
    private Handler uiHandler;

    /**
     * Stays null until onLooperPrepared runs on the new thread, so postCallback must not be called
     * before the looper is ready or it throws NullPointerException.
     */
    private Handler handler;

    /**
     * Holds the parsed reply objects; some parsers write into objects that other parsers stored,
     * so those getters must return objects when such replies arrive.
     */
    private AppDataHolder deviceInfo;

    public CallbackThread(Context context, Handler handler, AppDataHolder deviceInformation) {
        super("MyHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        this.context = context;
        this.uiHandler = handler;
        this.deviceInfo = deviceInformation;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Creating the handler here binds it to this thread's looper, so handleMessage and every
        // parse method run on this thread, one message at a time in the order they were posted.
        handler = new CallbackHandler(this, getLooper());
    }

    public void postCallback(int msg, CallbackData info) {
        // msg becomes Message.what and info becomes Message.obj; the handler acts only on what
        // values 1 and 2 and ignores any other without replying.
        handler.obtainMessage(msg, info).sendToTarget();
    }

    /**
     * Reaches the owning thread through WeakReferenceHandler's getReference and calls its private
     * parse methods and uiHandler.
     */
    private static class CallbackHandler extends WeakReferenceHandler<CallbackThread> {

        public CallbackHandler(CallbackThread reference, Looper looper) {
            super(reference, looper);
        }

        @Override
        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);

            CallbackData callBackData;

            Message replyMessage;

            switch (msg.what) {

                // login callback
                case 1:

                    callBackData = (CallbackData) msg.obj;

                    // Parsing happens before the reply is sent, so the UI handler sees the updated
                    // state when message 1 arrives.
                    this.getReference().parseLoginData(callBackData);

                    // obtainMessage sets this handler as the target, but sending through uiHandler
                    // delivers it there; the reply carries no data.
                    replyMessage = obtainMessage(1);

                    this.getReference().uiHandler.sendMessage(replyMessage);

                    break;

                // get-parameter callback, dispatched by command id
                case 2:

                    callBackData = (CallbackData) msg.obj;

                    // Commands 54 and 61 share one parser, as do 50 and 59; an id with no case
                    // skips parsing but still gets a reply below.
                    switch (callBackData.getCommand()) {

                        case 57:

                            this.getReference().parseUpgradeFw(callBackData);
                            break;

                        case 200:

                            this.getReference().parsePowerStatus(callBackData);
                            break;
                        case 55:

                            this.getReference().parseSystemTime(callBackData);
                            break;

                        case 56:

                            this.getReference().parseMeterHistory(callBackData);
                            break;

                        case 54:
                        case 61:

                            this.getReference().parseAdvance(callBackData);
                            break;

                        case 53:

                            this.getReference().parseBudget(callBackData);
                            break;

                        case 51:

                            this.getReference().parseMailNotify(callBackData);
                            break;

                        case 50:
                        case 59:

                            this.getReference().parseSchedule(callBackData);
                            break;

                        case 52:

                            this.getReference().parsePushNotify(callBackData);
                            break;

                        case 101:

                            this.getReference().parseTestMailResult(callBackData);
                            break;
                    }

                    // The command id is boxed as an Integer in obj so the UI can tell which
                    // parameter arrived; the reply is sent even when the parser returned early on
                    // a null parse.
                    replyMessage = obtainMessage(2, callBackData.getCommand());

                    this.getReference().uiHandler.sendMessage(replyMessage);

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Decodes the first getLength bytes of the payload with the platform default charset, parses
     * them as PowerSettings, and on null returns without touching any state. Otherwise it stores
     * the whole object in deviceInfo and copies switch, alarm, price, energy and budget values
     * into DeviceConfig.
     */
    private void parseLoginData(CallbackData callBackData) {


        PowerSettings loginData = JsonUtil.parseCommand(
                new String(callBackData.getPayload(), 0, callBackData.getLength()),
                PowerSettings.class);

        if (loginData == null) return;

        deviceInfo.setLoginData(loginData);

        // powerSwitch and alarmType are also written by parsePowerStatus, so the later reply wins.
        DeviceConfig.getInstance().powerSwitch = loginData.status.powerSwitch;

        DeviceConfig.getInstance().alarmType = loginData.status.nextToggle;

        // DeviceConfig keeps the unit price in unitPrice, the day, week and month energy in dayEnergy,
        // weekEnergy and monthEnergy, their limits in dayBudgetLimit, weekBudgetLimit and monthBudgetLimit, and the turn-off flags
        // in dayBudgetEnabled, weekBudgetEnabled and monthBudgetEnabled.
        DeviceConfig.getInstance().unitPrice = new BigDecimal(loginData.events.unitPrice);

        // Both alarm times go through AppUtil.parseTimeMillis before being stored.
        DeviceConfig.getInstance().currentAlarmTime = AppUtil.parseTimeMillis(loginData.events.overAOccurTime);

        DeviceConfig.getInstance().powerAlarmTime = AppUtil.parseTimeMillis(loginData.events.overWOccurTime);

        DeviceConfig.getInstance().dayEnergy = new BigDecimal(loginData.storage.energyDay);

        DeviceConfig.getInstance().weekEnergy = new BigDecimal(loginData.storage.energyWeek);

        DeviceConfig.getInstance().monthEnergy = new BigDecimal(loginData.storage.energyMonth);

        DeviceConfig.getInstance().dayBudgetLimit = new BigDecimal(loginData.events.dayBudgetUpperLimit);

        DeviceConfig.getInstance().weekBudgetLimit = new BigDecimal(loginData.events.weekBudgetUpperLimit);

        DeviceConfig.getInstance().monthBudgetLimit = new BigDecimal(loginData.events.monthBudgetUpperLimit);

        DeviceConfig.getInstance().dayBudgetEnabled = AppUtil.intToBoolean(loginData.events.dayBudgetEnable);

        DeviceConfig.getInstance().weekBudgetEnabled = AppUtil.intToBoolean(loginData.events.weekBudgetEnable);

        DeviceConfig.getInstance().monthBudgetEnabled = AppUtil.intToBoolean(loginData.events.monthBudgetEnable);

    }

    /**
     * Same decoding as the login reply, but parsed as DeviceState; a null parse is logged and
     * leaves all state unchanged.
     */
    private void parsePowerStatus(CallbackData callBackData) {

        // The raw text is logged before parsing, so it appears even when parsing fails.
        AppLog.log("parserPowerStatus json=" + new String(callBackData.getPayload(), 0, callBackData.getLength()));

        DeviceState data = JsonUtil.parseCommand(
                new String(callBackData.getPayload(), 0, callBackData.getLength()),
                DeviceState.class);

        if (data == null) {
            AppLog.log("parserPowerStatus is null");
            return;
        }

        // Fills the same DeviceConfig fields as the login reply, taken from DeviceState's
        // differently named fields.
        DeviceConfig.getInstance().powerSwitch = data.status.switchState;

        DeviceConfig.getInstance().alarmType = data.status.nextToggle;

        DeviceConfig.getInstance().unitPrice = new BigDecimal(data.events.budgetUnitPrice);

        DeviceConfig.getInstance().currentAlarmTime = AppUtil.parseTimeMillis(data.events.occurOverATime);

        DeviceConfig.getInstance().powerAlarmTime = AppUtil.parseTimeMillis(data.events.occurOverWTime);

        DeviceConfig.getInstance().dayEnergy = new BigDecimal(data.storage.energyDay);

        DeviceConfig.getInstance().weekEnergy = new BigDecimal(data.storage.energyWeek);

        DeviceConfig.getInstance().monthEnergy = new BigDecimal(data.storage.energyMonth);

        // Writes into the budget and login objects already held by deviceInfo, so both getters
        // must return objects when a power-status reply arrives.
        deviceInfo.getBudgetData().events.dayBudgetNotify = data.events.budgetDayNotify;

        deviceInfo.getBudgetData().events.weekBudgetNotify = data.events.budgetWeekNotify;

        deviceInfo.getBudgetData().events.monthBudgetNotify = data.events.budgetMonthNotify;

        deviceInfo.getBudgetData().events.dayBudgetPush = data.events.budgetDayPush;

        deviceInfo.getBudgetData().events.weekBudgetPush = data.events.budgetWeekPush;

        deviceInfo.getBudgetData().events.monthBudgetPush = data.events.budgetMonthPush;

        // Live current, power, switch state and last toggle time are copied into the stored login
        // data.
        deviceInfo.getLoginData().status.currentAmpere = data.status.ampere;

        deviceInfo.getLoginData().status.currentWatt = data.status.watt;

        deviceInfo.getLoginData().status.powerSwitch = data.status.switchState;

        deviceInfo.getLoginData().status.lastToggleTime = data.status.lastToggleTime;
    }


    /**
     * Replaces only systemTime in the held advance data, which must already exist; the rest of
     * that object is untouched.
     */
    private void parseSystemTime(CallbackData callBackData) {

        DateTimeConfig data = JsonUtil.parseCommand(
                new String(callBackData.getPayload(), 0, callBackData.getLength()),
                DateTimeConfig.class);

        if (data == null) {
            return;
        }

        deviceInfo.getAdvanceData().status.systemTime = data.status.systemTime;
    }

    /**
     * The device model picks the source: a model containing SP-2101W_V3 reads a cloud schedule
     * from the label text, and any other model reads ScheduleConfig from the payload bytes.
     * DeviceConfig.model must be non-null for the contains check.
     */
    private void parseSchedule(CallbackData callBackData) {

        if (DeviceConfig.getInstance().model.contains("SP-2101W_V3")) {

            // This path parses the label string, not the payload bytes.
            CloudScheduleData scheduleData = JsonUtil.fromJsonExposed(
                    callBackData.getLabel(),
                    CloudScheduleData.class);

            if (scheduleData == null) {
                AppLog.log("CloudScheduleData is null");
                return;
            }

            deviceInfo.setCloudScheduleData(scheduleData);

            applyCloudSchedule(scheduleData);

            // Logs the per-day values that applyCloudSchedule has just written.
            AppLog.log("get sun=" + DeviceConfig.getInstance().scheduleSunday);
            AppLog.log("get mon=" + DeviceConfig.getInstance().scheduleMonday);
            AppLog.log("get tue=" + DeviceConfig.getInstance().scheduleTuesday);
            AppLog.log("get wed=" + DeviceConfig.getInstance().scheduleWednesday);
            AppLog.log("get thu=" + DeviceConfig.getInstance().scheduleThursday);
            AppLog.log("get fri=" + DeviceConfig.getInstance().scheduleFriday);
            AppLog.log("get sat=" + DeviceConfig.getInstance().scheduleSaturday);

        } else {

            ScheduleConfig scheduleData = JsonUtil.parseCommand(
                    new String(callBackData.getPayload(), 0, callBackData.getLength()),
                    ScheduleConfig.class);

            if (scheduleData == null) return;

            deviceInfo.setScheduleData(scheduleData);

            // Runs after the object is stored, so deviceInfo and DeviceConfig describe the same
            // schedule.
            applySchedule(scheduleData);
        }
    }

    /**
     * dayBudgetLimit, weekBudgetLimit and monthBudgetLimit are also written by the login and budget replies. Whichever reply
     * is handled last wins.
     */
    private void parseMailNotify(CallbackData callBackData) {

        NotifyConfig data = JsonUtil.parseCommand(
                new String(callBackData.getPayload(), 0, callBackData.getLength()),
                NotifyConfig.class);

        if (data == null) return;

        // The whole object is stored first; parseBudget later writes its notifyEnable field.
        deviceInfo.setMailNotifyData(data);

        DeviceConfig.getInstance().dayBudgetLimit = new BigDecimal(data.events.dayBudgetUpperLimit);

        DeviceConfig.getInstance().weekBudgetLimit = new BigDecimal(data.events.weekBudgetUpperLimit);

        DeviceConfig.getInstance().monthBudgetLimit = new BigDecimal(data.events.monthBudgetUpperLimit);

    }

    private void parsePushNotify(CallbackData callBackData) {

        PushConfig data = JsonUtil.parseCommand(
                new String(callBackData.getPayload(), 0, callBackData.getLength()),
                PushConfig.class);

        if (data == null) return;

        deviceInfo.setPushNotifyData(data);
    }

    /**
     * Parses the payload as DeviceSettings, stores it, and copies the unit price and the three
     * budget limits and enable flags into DeviceConfig; a null parse changes nothing.
     */
    private void parseBudget(CallbackData callBackData) {

        DeviceSettings budgetData = JsonUtil.parseCommand(
                new String(callBackData.getPayload(), 0, callBackData.getLength()),
                DeviceSettings.class);

        if (budgetData == null) return;

        deviceInfo.setBudgetData(budgetData);

        // Writes into the mail notify data already held, so getMailNotifyData must return an
        // object when a budget reply arrives.
        deviceInfo.getMailNotifyData().storage.notifyEnable = budgetData.storage.smtpNotifyEnable;

        // unitPrice is also written by the login, power-status and meter-history replies; the last
        // one handled wins.
        DeviceConfig.getInstance().unitPrice = new BigDecimal(budgetData.events.unitPrice);

        DeviceConfig.getInstance().dayBudgetLimit = new BigDecimal(budgetData.events.dayBudgetUpperLimit);

        DeviceConfig.getInstance().weekBudgetLimit = new BigDecimal(budgetData.events.weekBudgetUpperLimit);

        DeviceConfig.getInstance().monthBudgetLimit = new BigDecimal(budgetData.events.monthBudgetUpperLimit);

        DeviceConfig.getInstance().dayBudgetEnabled = AppUtil.intToBoolean(budgetData.events.dayBudgetEnable);

        DeviceConfig.getInstance().weekBudgetEnabled = AppUtil.intToBoolean(budgetData.events.weekBudgetEnable);

        DeviceConfig.getInstance().monthBudgetEnabled = AppUtil.intToBoolean(budgetData.events.monthBudgetEnable);

    }

    /**
     * Parses the payload as EnergyHistoryConfig, stores it, updates the unit price and fills
     * DeviceConfig's chartData from the history list; a null parse changes nothing.
     */
    private void parseMeterHistory(CallbackData callBackData) {

        EnergyHistoryConfig data = JsonUtil.parseCommand(
                new String(callBackData.getPayload(), 0, callBackData.getLength()),
                EnergyHistoryConfig.class);

        if (data == null) return;

        deviceInfo.setMeterHistoryData(data);

        DeviceConfig.getInstance().unitPrice = new BigDecimal(data.events.unitPrice);

        // chartData is passed in and filled by MeterDataParser; the true flag is passed through
        // unchanged.
        MeterDataParser.applyMeterData(data.events.history, DeviceConfig.getInstance().chartData, true);

    }

    private void parseAdvance(CallbackData callBackData) {

        String advance = new String(callBackData.getPayload(), 0, callBackData.getLength());

        // The raw text is kept in a local because the fallback below searches it.
        AppLog.log("advance data=" + advance);

        SystemConfig advanceData = JsonUtil.parseCommand(
                advance,
                SystemConfig.class);

        // When the structured parse fails, only the firmware version is recovered and everything
        // else in this method is skipped.
        if (advanceData == null) {

            // Fall back to cutting the firmware version out of the raw text
            try {

                String frimware = "\"fwversion\"";

                int index = advance.indexOf(frimware);

                String sub1 = advance.substring(index, index + frimware.length() + 7);

                // The window is the quoted key plus the next 14 characters, so enough text must
                // follow the key or substring throws.
                String sub2 = advance.substring(index, index + frimware.length() + 14);

                AppLog.log("advance sub=" + sub2);

                // Takes the text between the first colon and the first closing brace and strips
                // quotes. For the window "fwversion":"V1.2.3"},"x" the colon is at 11 and the
                // brace at 20, giving V1.2.3.
                String fwVer = sub2.substring(sub2.indexOf(":") + 1, sub2.indexOf("}")).replace("\"", "");

                deviceInfo.getAdvanceData().basic.firmwareVersion = fwVer;

            } catch (Exception e) {
                // A missing key (index -1), too little text after it, or no closing brace in the
                // window makes substring throw; the exception is printed and firmwareVersion stays
                // unchanged.
                e.printStackTrace();
            }
            return;
        }

        // Replaces the whole advance object, so later systemTime and fallback firmware writes go
        // into this one.
        deviceInfo.setAdvanceData(advanceData);

        // The timezone index is resolved from the reported minute offset and city, with -1 passed
        // through to AppUtil.
        DeviceConfig.getInstance().timeZoneIndex =
                AppUtil.resolveTimezoneId(
                        context,
                        -1,
                        advanceData.datetime.timezoneMinute,
                        advanceData.datetime.timezoneCity);

        // upgradeStatus is also written by the firmware-upgrade reply.
        DeviceConfig.getInstance().upgradeStatus = advanceData.status.upgradeStatus;

    }

    /**
     * Both paths store the parsed status in upgradeStatus.
     */
    private void parseUpgradeFw(CallbackData callBackData) {

        int status;

        UpgradeConfig data = JsonUtil.parseCommand(
                new String(callBackData.getPayload(), 0, callBackData.getLength()),
                UpgradeConfig.class);

        if (data == null) {

            try {

                // Falls back to reading the status straight from the raw text; any exception is
                // printed and upgradeStatus is left as it was.
                status = JsonUtil.getUpgradeStatus(new String(callBackData.getPayload(), 0, callBackData.getLength()));

                AppLog.log("parserUpgradeFW data is null status=" + status);

                // -1 from getUpgradeStatus means no status was found, and upgradeStatus keeps its
                // previous value.
                if (status != -1) {
                    DeviceConfig.getInstance().upgradeStatus = status;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        DeviceConfig.getInstance().upgradeStatus = data.status.upgradeStatus;
    }

    /**
     * Stores whatever getCmdResult returns for the raw text, with no null or failure check here.
     */
    private void parseTestMailResult(CallbackData callBackData) {

        int result = JsonUtil.getCmdResult(new String(callBackData.getPayload(), 0, callBackData.getLength()));

        DeviceConfig.getInstance().testMailResult = result;
    }

    /**
     * Each numbered field group maps to one day: group 0 is Sunday and is passed to applyDayRule
     * as day 7, while groups 1 to 6 keep their number for Monday to Saturday. For each day it
     * decodes the state, turns the switch int into a boolean and replaces the rules.
     */
    private void applySchedule(ScheduleConfig data) {

        DeviceConfig.getInstance().scheduleSunday = ScheduleUtil.decodeDaySchedule(data.feature.schedule0State);

        DeviceConfig.getInstance().sundayOn = AppUtil.intToBoolean(data.feature.schedule0Switch);

        applyDayRule(7, ScheduleUtil.parseRules(data.feature.schedule0Rules));

        DeviceConfig.getInstance().scheduleMonday = ScheduleUtil.decodeDaySchedule(data.feature.schedule1State);

        DeviceConfig.getInstance().mondayOn = AppUtil.intToBoolean(data.feature.schedule1Switch);

        applyDayRule(1, ScheduleUtil.parseRules(data.feature.schedule1Rules));

        DeviceConfig.getInstance().scheduleTuesday = ScheduleUtil.decodeDaySchedule(data.feature.schedule2State);

        DeviceConfig.getInstance().tuesdayOn = AppUtil.intToBoolean(data.feature.schedule2Switch);

        applyDayRule(2, ScheduleUtil.parseRules(data.feature.schedule2Rules));

        DeviceConfig.getInstance().scheduleWednesday = ScheduleUtil.decodeDaySchedule(data.feature.schedule3State);

        DeviceConfig.getInstance().wednesdayOn = AppUtil.intToBoolean(data.feature.schedule3Switch);

        applyDayRule(3, ScheduleUtil.parseRules(data.feature.schedule3Rules));

        DeviceConfig.getInstance().scheduleThursday = ScheduleUtil.decodeDaySchedule(data.feature.schedule4State);

        DeviceConfig.getInstance().thursdayOn = AppUtil.intToBoolean(data.feature.schedule4Switch);

        applyDayRule(4, ScheduleUtil.parseRules(data.feature.schedule4Rules));

        DeviceConfig.getInstance().scheduleFriday = ScheduleUtil.decodeDaySchedule(data.feature.schedule5State);

        DeviceConfig.getInstance().fridayOn = AppUtil.intToBoolean(data.feature.schedule5Switch);

        applyDayRule(5, ScheduleUtil.parseRules(data.feature.schedule5Rules));

        DeviceConfig.getInstance().scheduleSaturday = ScheduleUtil.decodeDaySchedule(data.feature.schedule6State);

        DeviceConfig.getInstance().saturdayOn = AppUtil.intToBoolean(data.feature.schedule6Switch);

        applyDayRule(6, ScheduleUtil.parseRules(data.feature.schedule6Rules));
    }

    private void applyCloudSchedule(CloudScheduleData data) {

        schedule.ScheduleConfig config = data.getResult().getConfig();

        // The switching string holds seven equal-length day segments, Sunday first
        String switching = config.getSwitching();

        int lengthSwitching = switching.length();

        // Integer division: a 168-character string gives 24 per day, so Sunday is 0 to 24 and
        // Saturday 144 to 168.
        int dayLength = lengthSwitching / 7;

        String sunHex = switching.substring(0, dayLength);

        String monHex = switching.substring(dayLength, dayLength * 2);

        String tueHex = switching.substring(dayLength * 2, dayLength * 3);

        String wedHex = switching.substring(dayLength * 3, dayLength * 4);

        String thuHex = switching.substring(dayLength * 4, dayLength * 5);

        String friHex = switching.substring(dayLength * 5, dayLength * 6);

        // Saturday runs to the end, so it takes any remainder; a length of 170 gives Saturday 26
        // characters.
        String satHex = switching.substring(dayLength * 6, lengthSwitching);

        // Logs the raw per-day switch ints before they are turned into booleans.
        AppLog.log("GetCloudScheduleData 0 switch=" + config.getStateSwitch0()
                + ",1 switch=" + config.getStateSwitch1()
                + ",2 switch=" + config.getStateSwitch2()
                + ",3 switch=" + config.getStateSwitch3()
                + ",4 switch=" + config.getStateSwitch4()
                + ",5 switch=" + config.getStateSwitch5()
                + ",6 switch=" + config.getStateSwitch6());


        DeviceConfig.getInstance().scheduleSunday = ScheduleUtil.decodeDaySchedule(sunHex);

        DeviceConfig.getInstance().sundayOn = AppUtil.intToBoolean(config.getStateSwitch0());

        // Same day numbering as applySchedule: Sunday uses day 7, and the other days 1 to 6.
        applyDayRule(7, ScheduleUtil.parseRules(config.getRulesList0()));


        DeviceConfig.getInstance().scheduleMonday = ScheduleUtil.decodeDaySchedule(monHex);

        DeviceConfig.getInstance().mondayOn = AppUtil.intToBoolean(config.getStateSwitch1());

        applyDayRule(1, ScheduleUtil.parseRules(config.getRulesList1()));


        DeviceConfig.getInstance().scheduleTuesday = ScheduleUtil.decodeDaySchedule(tueHex);

        DeviceConfig.getInstance().tuesdayOn = AppUtil.intToBoolean(config.getStateSwitch2());

        applyDayRule(2, ScheduleUtil.parseRules(config.getRulesList2()));


        DeviceConfig.getInstance().scheduleWednesday = ScheduleUtil.decodeDaySchedule(wedHex);

        DeviceConfig.getInstance().wednesdayOn = AppUtil.intToBoolean(config.getStateSwitch3());

        applyDayRule(3, ScheduleUtil.parseRules(config.getRulesList3()));


        DeviceConfig.getInstance().scheduleThursday = ScheduleUtil.decodeDaySchedule(thuHex);

        DeviceConfig.getInstance().thursdayOn = AppUtil.intToBoolean(config.getStateSwitch4());

        applyDayRule(4, ScheduleUtil.parseRules(config.getRulesList4()));


        DeviceConfig.getInstance().scheduleFriday = ScheduleUtil.decodeDaySchedule(friHex);

        DeviceConfig.getInstance().fridayOn = AppUtil.intToBoolean(config.getStateSwitch5());

        applyDayRule(5, ScheduleUtil.parseRules(config.getRulesList5()));


        DeviceConfig.getInstance().scheduleSaturday = ScheduleUtil.decodeDaySchedule(satHex);

        DeviceConfig.getInstance().saturdayOn = AppUtil.intToBoolean(config.getStateSwitch6());

        applyDayRule(6, ScheduleUtil.parseRules(config.getRulesList6()));

    }

    /**
     * A null rule list clears the day's rules, and any non-null list, even an empty one, replaces
     * them through setDayRules.
     */
    private void applyDayRule(int day, ArrayList<TimeRule> new_rule) {

        if (new_rule == null) {

            ScheduleUtil.clearDayRules(day);

        } else {

            ScheduleUtil.setDayRules(day, new_rule);

        }
    }
}
