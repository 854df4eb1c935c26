/*
 * Sends custom CGI jobs for one device screen and keeps a table of their outcomes. Requests are
 * built as JSON by the build*Request methods and sent through sendJob, which offsets each job id
 * by the fragment's uid hash. Results arrive in onJobResult, which strips the offset and records a
 * JobRecord. updateJobState then marks records done (1) or failed (2). resendPendingJobs and
 * retryJobs work over those statuses to resend jobs, count attempts and finally report errors. For
 * one model the schedule is instead fetched from, or set on, a cloud client, with results posted
 * to the fragment's job thread.
 */
package app.util2;

import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.garmetra.sdk.LifeManager;

import app.config.DeviceSettings;
import app.config.NotifyConfig;
import app.config.PushConfig;
import app.config.ScheduleConfig;
import app.config.ScheduleUpdateConfig;
import app.config.DeviceState;
import app.config.SystemConfig;
import app.data.AppLog;
import app.data.DeviceConfig;
import app.device.DeviceCgiManager;
import app.dialog.MainFragment2;
import app.feature.FeatureConfig;
import app.net.json.JsonCodec;
import app.threads.CallbackData;
import schedule.callback.ResponseCallback;
import request.RequestStatus;
import schedule.GetScheduleData;

import java.lang.ref.WeakReference;

public class PlugJobManager extends DeviceCgiManager {

    /**
     * Keys are ids relative to fragment.getUidHash(). sendJob adds the base and onJobResult
     * subtracts it.
     */
    private SparseArray<DeviceCgiManager.JobRecord> jobs = new SparseArray<>();
    /**
     * One counter serves both fetchScheduleFromCloud entry points, so two fetches running at once
     * share one attempt budget.
     */
    private int retryCount = 0;

    public MainFragment2 getFragment() { return fragment; }

    public void clearJobs() { jobs.clear(); }

    /**
     * Every public method but clearJobs dereferences this, so it must be non-null for the
     * manager's whole life.
     */
    private MainFragment2 fragment;

    public PlugJobManager(MainFragment2 fragment) {
        WeakReference<MainFragment2> weakReference = new WeakReference<>(fragment);
        this.fragment = weakReference.get();
    }

    @Override
    protected int getVendorType() {
        LifeManager.getInstance();
        // The vendor type is the constant 5 whatever the device.
        return 5;
    }

    @Override
    public void onJobResult(DeviceCgiManager.JobRecord customJobInfo) {
        // Turns the wire id back into the local id, so records are keyed and later resent by local
        // id.
        int id = customJobInfo.getCustomId()-fragment.getUidHash();
        int jobType = customJobInfo.getJobType();
        LifeManager.getInstance();
        // Job type 11 is only logged as saved. Every result is still recorded below.
        if (jobType == 11) {
            AppLog.log("PlugCGIManager", "error", "JOB - " + AppUtil.jobNameOf(id) + " SAVED");
        }
        // Only the power-status request (id 200) is recorded with status 3, which
        // resendPendingJobs always resends. Every other result starts at 0, which neither resend
        // nor retry touches until updateJobState changes it.
        int status = id == 200 ? 3 : 0;
        if (jobs.get(id) == null) {
            customJobInfo.setStatus(status);
            customJobInfo.setCustomId(id);
            jobs.put(id, customJobInfo);
        } else {
            jobs.get(id).setStatus(status);
            jobs.get(id).setCustomId(id);
        }
    }

    /**
     * Looks up and removes by customType alone; serialNum and type play no part.
     */
    public void removeJob(String serialNum, int type, int customType) {
        if (jobs.get(customType) != null) {
            AppLog.log("PlugCGIManager", "error", "JOB - " + AppUtil.jobNameOf(customType) + " REMOVED");
            jobs.remove(customType);
        }
    }

    public void resendPendingJobs() {
        for (int i = 0; i < jobs.size(); i++) {
            // Failed jobs are resent with waiting page 0 while their count is at most 3. Records
            // hold local ids, so sendJob adds the uid hash again correctly.
            if (jobs.valueAt(i).getStatus() == 2) {
                if (jobs.valueAt(i).getRetryCount() <= 3) {
                    sendJob(jobs.valueAt(i).getCustomId(), jobs.valueAt(i).getJson(), 0);
                }
            } else if (jobs.valueAt(i).getStatus() == 3) {
                sendJob(jobs.valueAt(i).getCustomId(), jobs.valueAt(i).getJson(), 3);
            }
        }
    }

    /**
     * Works with resendPendingJobs. Each call moves a failed job's count up by one until it
     * reaches 3; the next call hands the id to handleCustomJobError. Resending still happens at
     * count 3, since that check uses <= 3.
     */
    public void retryJobs() {
        for (int i = 0; i < jobs.size(); i++) {
            if (jobs.valueAt(i).getStatus() == 2) {
                if (jobs.valueAt(i).getRetryCount() >= 3) {
                    fragment.handleCustomJobError(jobs.valueAt(i).getCustomId());
                } else {
                    jobs.valueAt(i).incrementRetry();
                    AppLog.log("PlugCGIManager", "error", "JOB - " + AppUtil.jobNameOf(jobs.valueAt(i).getCustomId()) + " RETRY : " + jobs.valueAt(i).getRetryCount());
                }
            }
        }
    }

    public void updateJobState(int customType, int status) {
        JobRecord info;
        // An unknown id is normally dropped. For the SP-2101W_V3 model the listed ids go on
        // without a record; 50 and 59 are the ids fetchScheduleFromCloud posts without passing
        // through sendJob.
        if (jobs.get(customType) == null) {
            AppLog.log("PlugCGIManager", "error", "JOB - CAN'T FIND JOB : " + AppUtil.jobNameOf(customType));
            if (!DeviceConfig.getInstance().model.contains("SP-2101W_V3")) {
                return;
            } else {
                if (customType == 50
                        || customType == 10
                        || customType == 11
                        || customType == 12
                        || customType == 4
                        || customType == 5
                        || customType == 59
                ) {
                    if(customType == 60){
                        fragment.refreshDevice();
                    }
                } else {
                    return;
                }
            }
        }
        info = jobs.get(customType);
        // Status 1 marks the record done and always calls handleCustomJob, even with no record.
        // Status 2 only marks it failed for retryJobs. Any other status is ignored.
        switch (status) {
            case 1:
                if (info != null) {
                    info.setStatus(1);
                }
                fragment.handleCustomJob(customType);
                break;

            case 2:
                if (info != null) {
                    info.setStatus(2);
                }
                break;
        }
    }

    /**
     * Does not add a record; records appear only when onJobResult sees the result. jobType picks
     * the waiting page shown after the request is sent.
     */
    public void sendJob(int customType, String strJSON, int jobType) {
        AppLog.log("PlugCGIManager", "error", "JOB - " + AppUtil.jobNameOf(customType) + " COMMANDED");
        int customType2 = fragment.getUidHash() + customType;
        customCgi(fragment.getDeviceUid(), customType2, strJSON);
        fragment.showWaitingPage(jobType);
    }

    public void sendDoJob() {
        ScheduleUpdateConfig _data = new ScheduleUpdateConfig();
        String strJSON = buildDoRequest(_data);
        int customType = 14;
        sendJob(customType, strJSON, 2);
    }


    /**
     * Goes to the schedule client, not the CGI channel, so no JobRecord is made. Failure goes to
     * handleCustomJobError on the main handler. Success posts the response to the job thread with
     * code 2, the same code fetchScheduleFromCloud uses, but only if mainHandler is set.
     */
    public void setSchedule(final int customID, String strJSON, int jobType){
        DeviceConfig devInfo = DeviceConfig.getInstance();
        devInfo.scheduleClient.setSchedule(strJSON, new ResponseCallback() {
            @Override
            public void onResponse(@Nullable String response, RequestStatus requestStatus, @Nullable Exception exception) {

                AppLog.debug("setSchedule response V3=" + response);
                if (requestStatus != RequestStatus.OK) {
                    fragment.mainHandler.post(() -> fragment.handleCustomJobError(customID));
                    return;
                }
                CallbackData _job = new CallbackData().setCommand(customID).setLabel(response);
                if (fragment.mainHandler != null) {
                    fragment.jobThread.postCallback(2, _job);
                }
            }
        });
        // Shown once setSchedule returns, not when the response arrives.
        fragment.showWaitingPage(jobType);
    }


    public void requestPowerStatus() {
        DeviceState _data = new DeviceState();
        String strJSON = buildGetRequest(_data);
        AppLog.debug("getPowerStatusDataCGI=" + strJSON);
        // Id 200 makes onJobResult record status 3 for this job.
        int customType = 200;
        sendJob(customType, strJSON, 3);
    }

    public void requestScheduleForModel(String firmVer) {
        // The V3 check must come first. Every branch reports under id 50, so the fragment handles
        // the result the same way whichever source supplied it.
        if (firmVer.contains("SP-2101W_V3")) {
            //getScheduleFromCloud
            retryCount = 0;
            fragment.showWaitingPage(1);
            fetchScheduleFromCloud(50);

        } else if (firmVer.contains("SP-2110W")) {
            FeatureConfig _data = new FeatureConfig();
            String strJSON = buildGetRequest(_data);
            int customType = 50;
            sendJob(customType, strJSON, 1);
        }
        else {
            ScheduleConfig _data = new ScheduleConfig();
            String strJSON = buildGetRequest(_data);
            int customType = 50;
            sendJob(customType, strJSON, 1);
        }
    }


    private void fetchScheduleFromCloud(final int custom) {
        // Callers reset the counter to 0 first, which allows at most 2 requests. A reply only
        // counts if it is OK, non-null, raised no exception and is longer than 10 chars.
        retryCount++;
        if(retryCount<=2){
            AppLog.debug("getScheduleFromCloud timeGetScheduleFromCloud=" + retryCount);
            DeviceConfig devInfo = DeviceConfig.getInstance();
            // The token is the Base64 of uid, username and password joined by colons.
            String authToken = EncodingHelper.Base64Encoder.encode(fragment.getDeviceUid() + ":" + devInfo.username + ":" + devInfo.password);
            devInfo.scheduleClient.getSchedule(new GetScheduleData(authToken, fragment.getDeviceUid(), devInfo.mac)
                    , new ResponseCallback() {
                        @Override
                        public void onResponse(@Nullable String response, RequestStatus requestStatus, @Nullable Exception exception) {

                            if (requestStatus == RequestStatus.OK && response != null &&  exception == null  &&  response.length() > 10) {
                                AppLog.debug("response getScheduleFromCloud custom=" + AppUtil.jobNameOf(custom));
                                CallbackData _job = new CallbackData().setCommand(custom).setLabel(response);
                                if (fragment.mainHandler != null) {
                                    fragment.jobThread.postCallback(2, _job);
                                }

                            } else {
                                // A failed reply calls this method again from the callback, which
                                // raises the shared counter.
                                fetchScheduleFromCloud(custom);
                            }

                        }
                    });
        }else{
            AppLog.debug("response getScheduleFromCloud fail timeGetScheduleFromCloud=" + retryCount);
            // After the last attempt, job 50 fails so the fragment moves on without cloud data.
            fragment.mainHandler.post(() -> fragment.handleCustomJobError(50));
        }

    }

    public void requestAdvanceInfo() {
        SystemConfig _data = new SystemConfig();
        String strJSON = buildGetRequest(_data);
        // Same SystemConfig body as requestAdvanceInfoThenSchedule; only the id, 54 here and 61
        // there, tells the fragment what to do next.
        int customType = 54;
        sendJob(customType, strJSON, 1);
    }

    public void requestAdvanceInfoThenSchedule() {
        SystemConfig _data = new SystemConfig();
        String strJSON = buildGetRequest(_data);
        int customType = 61;
        sendJob(customType, strJSON, 1);
    }

    /**
     * Any model other than SP-2101W_V3 does nothing here.
     */
    public void restartSchedule() {
        if (DeviceConfig.getInstance().model.contains("SP-2101W_V3")) {
            retryCount = 0;
            fragment.showWaitingPage(1);
            fetchScheduleFromCloud(59);
        }

    }

    public void requestPushNotifyInfo() {
        PushConfig _data = new PushConfig();
        String strJSON = buildGetRequest(_data);
        int customType = 52;
        sendJob(customType, strJSON, 1);
    }

    public void requestMailNotifyInfo() {
        NotifyConfig _data = new NotifyConfig();
        String strJSON = buildGetRequest(_data);
        int customType = 51;
        sendJob(customType, strJSON, 1);
    }

    public void requestBudgetInfo() {
        DeviceSettings _data = new DeviceSettings();
        String strJSON = buildGetRequest(_data);
        int customType = 53;
        sendJob(customType, strJSON, 1);
    }

    /**
     * The four builders differ only in the action ("get", "set" or "do"). The Alt variant uses
     * JsonCodec.toRequestJsonSkipNulls.
     */
    public String buildGetRequest(Object data) {
        // Each builder reads the uid and the stored mac afresh, so it follows any change to the
        // fragment's device or to DeviceConfig.
        String uid = fragment.getDeviceUid();
        String serial = DeviceConfig.getInstance().mac;
        LifeManager.getInstance();
        return JsonCodec.toRequestJson(
                "EXAMPLECO",
                uid,
                serial,
                "get", data);
    }

    public String buildSetRequest(Object data) {
        String uid = fragment.getDeviceUid();
        String serial = DeviceConfig.getInstance().mac;
        LifeManager.getInstance();
        return JsonCodec.toRequestJson(
                "EXAMPLECO",
                uid,
                serial,
                "set", data);
    }

    public String buildSetRequestAlt(Object data) {
        String uid = fragment.getDeviceUid();
        String serial = DeviceConfig.getInstance().mac;
        LifeManager.getInstance();
        return JsonCodec.toRequestJsonSkipNulls(
                "EXAMPLECO",
                uid,
                serial,
                "set", data);
    }

    public String buildDoRequest(Object data) {
        String uid = fragment.getDeviceUid();
        String serial = DeviceConfig.getInstance().mac;
        LifeManager.getInstance();
        return JsonCodec.toRequestJson(
                "EXAMPLECO",
                uid,
                serial,
                "do", data);
    }


}
