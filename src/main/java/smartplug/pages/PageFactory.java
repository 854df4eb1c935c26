/*
 * Static factory methods each construct a new page for the given MainFragment2 host and return it
 * as BasePage, so callers depend only on that base type. No page is cached, and every call returns
 * a fresh instance. Most methods take only the host. The schedule list and schedule setting pages
 * also take an int max, and the schedule detail page additionally takes a TimeRule and an index.
 */
package smartplug.pages;

import com.garmetra.edismart.smartplug.page.AdvancedPage;
import com.garmetra.edismart.smartplug.page.BasePage;
import com.garmetra.edismart.smartplug.page.BudgetPage;
import com.garmetra.edismart.smartplug.page.DateTimePage;
import com.garmetra.edismart.smartplug.page.EmailNotifyPage;
import com.garmetra.edismart.smartplug.page.MeterHistoryPage;
import com.garmetra.edismart.smartplug.page.MeterInfoPage;
import com.garmetra.edismart.smartplug.page.MeterPage;
import com.garmetra.edismart.smartplug.page.OverControlPage;
import com.garmetra.edismart.smartplug.page.PlugQRCodeSharePage;
import com.garmetra.edismart.smartplug.page.PlugSettingsPage;
import com.garmetra.edismart.smartplug.page.PlugUsageAlarm;
import com.garmetra.edismart.smartplug.page.PushNotifyPage;
import com.garmetra.edismart.smartplug.page.PushSoundPage;
import com.garmetra.edismart.smartplug.page.ScheduleListPage;
import com.garmetra.edismart.smartplug.page.SchedulePage;
import com.garmetra.edismart.smartplug.page.ScheduleSettingPage;
import com.garmetra.edismart.smartplug.page.ScheduleSettingsDetailPage;
import com.garmetra.edismart.smartplug.page.TimeZonePage;
import com.garmetra.edismart.smartplug.page.UsageControlPage;

import app.data.TimeRule;

import app.dialog.MainFragment2;

public class PageFactory {
    /**
     * Like every method here, this passes the host straight to the page constructor, so a null
     * host is handled, or not, by that page.
     */
    public static BasePage createAdvancedPage(MainFragment2 mainFragment){
        return new AdvancedPage(mainFragment);
    }

    public static BasePage createBudgetPage(MainFragment2 mainFragment){
        return new BudgetPage(mainFragment);
    }

    public static BasePage createEmailNotifyPage(MainFragment2 mainFragment){
        return new EmailNotifyPage(mainFragment);
    }

    public static BasePage createMeterHistoryPage(MainFragment2 mainFragment){
        return new MeterHistoryPage(mainFragment);
    }

    public static BasePage createMeterInfoPage(MainFragment2 mainFragment){
        return new MeterInfoPage(mainFragment);
    }

    public static BasePage createMeterPage(MainFragment2 mainFragment){
        return new MeterPage(mainFragment);
    }

    public static BasePage createOverControlPage(MainFragment2 mainFragment){
        return new OverControlPage(mainFragment);
    }

    public static BasePage createPlugSettingsPage(MainFragment2 mainFragment){
        return new PlugSettingsPage(mainFragment);
    }

    public static BasePage createPushNotifyPage(MainFragment2 mainFragment){
        return new PushNotifyPage(mainFragment);
    }

    public static BasePage createPushSoundPage(MainFragment2 mainFragment){
        return new PushSoundPage(mainFragment);
    }

    /**
     * The max value is passed through unchanged to ScheduleListPage, with no range check here.
     */
    public static BasePage createScheduleListPage(MainFragment2 mainFragment, int max){
        return new ScheduleListPage(mainFragment, max);
    }

    public static BasePage createSchedulePage(MainFragment2 mainFragment){
        return new SchedulePage(mainFragment);
    }

    public static BasePage createUsageControlPage(MainFragment2 mainFragment){
        return new UsageControlPage(mainFragment);
    }

    /**
     * The date/time and time-zone pages are built the same way, taking only the host.
     */
    public static BasePage createDateTimePage(MainFragment2 mainFragment){
        return new DateTimePage(mainFragment);
    }

    public static BasePage createTimeZonePage(MainFragment2 mainFragment){
        return new TimeZonePage(mainFragment);
    }

    /**
     * This is the same unchecked max pass-through as in createScheduleListPage.
     */
    public static BasePage createScheduleSettingPage(MainFragment2 mainFragment, int max){
        return new ScheduleSettingPage(mainFragment, max);
    }

    /**
     * The detailInfo, index and max values are forwarded in that order to
     * ScheduleSettingsDetailPage; nothing here checks that index is within max or that detailInfo
     * is non-null.
     */
    public static BasePage createScheduleSettingsDetailPage(MainFragment2 mainFragment, TimeRule detailInfo, int index, int max){
        return new ScheduleSettingsDetailPage(mainFragment, detailInfo, index, max);
    }

    /**
     * Builds PlugUsageAlarm, whose class name lacks the Page suffix that the other pages use.
     */
    public static BasePage createPlugUsageAlarmPage(MainFragment2 mainFragment){
        return new PlugUsageAlarm(mainFragment);
    }

    /**
     * Returns a new PlugQRCodeSharePage for the host, in the same way as the other single-argument
     * factories.
     */
    public static BasePage createPlugQRCodeSharePagePage(MainFragment2 mainFragment){
        return new PlugQRCodeSharePage(mainFragment);
    }
    }
