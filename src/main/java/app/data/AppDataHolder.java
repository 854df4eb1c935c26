/*
 * Holds one reference each to power, system, device, mail notify, push notify and cloud schedule
 * settings objects, set and read through plain accessors with no validation. Every field starts
 * null until its setter runs. Two setters, for schedule data and meter history data, accept a
 * value but never store it, so a value passed to them is lost and there is no getter to read it
 * back.
 */
package app.data;

import app.config.DeviceSettings;
import app.config.NotifyConfig;
import app.config.PowerSettings;
import app.config.PushConfig;
import app.config.ScheduleConfig;
import app.config.SystemConfig;
import app.config.model.EnergyHistoryConfig;

import schedule.CloudScheduleData;

public class AppDataHolder
{
    /**
     * Field names and types differ: loginData holds a PowerSettings, advanceData a SystemConfig
     * and budgetData a DeviceSettings, so wire them up by type.
     */
    private PowerSettings loginData;
    private SystemConfig advanceData;
    private CloudScheduleData cloudScheduleData;
    private NotifyConfig mailNotifyData;
    private DeviceSettings budgetData;
    private PushConfig pushNotifyData;

    public PowerSettings getLoginData()
    {
        return loginData;
    }

    public SystemConfig getAdvanceData()
    {
        return advanceData;
    }

    public DeviceSettings getBudgetData()
    {
        return budgetData;
    }

    public CloudScheduleData getCloudScheduleData()
    {
        return cloudScheduleData;
    }

    public NotifyConfig getMailNotifyData()
    {
        return mailNotifyData;
    }

    public PushConfig getPushNotifyData()
    {
        return pushNotifyData;
    }

    public void setLoginData(PowerSettings loginData)
    {
        this.loginData = loginData;
    }

    public void setAdvanceData(SystemConfig advanceData)
    {
        this.advanceData = advanceData;
    }

    /**
     * The argument is dropped, and no getter for schedule data exists, so a caller cannot read
     * back what it passed here.
     */
    public void setScheduleData(ScheduleConfig scheduleData)
    {
        // Not stored by this holder.
    }

    public void setCloudScheduleData(CloudScheduleData cloudScheduleData)
    {
        this.cloudScheduleData = cloudScheduleData;
    }

    public void setMailNotifyData(NotifyConfig mailNotifyData)
    {
        this.mailNotifyData = mailNotifyData;
    }

    public void setPushNotifyData(PushConfig pushNotifyData)
    {
        this.pushNotifyData = pushNotifyData;
    }

    public void setBudgetData(DeviceSettings budgetData)
    {
        this.budgetData = budgetData;
    }

    /**
     * Like setScheduleData, this discards its argument without keeping any reference to it.
     */
    public void setMeterHistoryData(EnergyHistoryConfig meterHistoryData)
    {
        // Not stored by this holder.
    }
}
