package sender;

import android.util.SparseArray;

import com.garmetra.edismart.gateway.GatewayFragment2;
import com.garmetra.sdk.LifeManager;

import app.data.AppLog;
import app.device.DeviceCgiManager;
import app.net.json.JsonCodec;
import app.session.AppSession;
import app.util2.AppUtil;


/**
 * The gateway screen's side of the LifeManager tunnel (as PlugJobManager is the plug screen's):
 * connects and logs in to the gateway, sends its custom CGI jobs by custom id, and keeps each job
 * until its result is reported, so that a failed job is sent again after the next login and
 * reported to the fragment as failed after three retries.
 */
public class RequestSender extends DeviceCgiManager {

    /** Job status: 0 sent, 1 done, 2 failed and waiting to be sent again. */
    private final SparseArray<DeviceCgiManager.JobRecord> jobs = new SparseArray<>();

    private final GatewayFragment2 fragment;

    public RequestSender(GatewayFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    protected int getVendorType() {
        return LifeManager.LIFE_TUNNEL_RULE_LAN_RELAY;
    }

    @Override
    public synchronized void onJobResult(DeviceCgiManager.JobRecord record) {
        // A job sent again keeps its record, so its retry count goes on.
        DeviceCgiManager.JobRecord known = jobs.get(record.getCustomId());
        if (known == null) {
            jobs.put(record.getCustomId(), record.setStatus(0));
        } else {
            known.setStatus(0);
        }
    }

    public void connect(String duid, String mac, String username, String password) {
        connect2(duid, mac, username, password);
    }

    public void disconnect(String duid) {
        disconnect2(duid);
    }

    public void login(String duid, String username, String password, String json) {
        login3(duid, username, password, json);
    }

    /**
     * Runs before each connect: a failed job counts one more retry, and after three the fragment
     * is told it failed.
     */
    public synchronized void prepare() {
        for (int i = jobs.size() - 1; i >= 0; i--) {
            DeviceCgiManager.JobRecord record = jobs.valueAt(i);
            if (record.getStatus() != 2) continue;
            if (record.getRetryCount() >= 3) {
                fragment.onCustomFailed(record.getCustomId());
            } else {
                record.incrementRetry();
            }
        }
    }

    /** After a login: the failed jobs are sent again. */
    public synchronized void onRefresh() {
        for (int i = 0; i < jobs.size(); i++) {
            DeviceCgiManager.JobRecord record = jobs.valueAt(i);
            if (record.getStatus() == 2 && record.getRetryCount() <= 3) {
                sendJob(record.getCustomId(), record.getJson(), 0);
            }
        }
    }

    public synchronized void reset() {
        jobs.clear();
    }

    /** A "get" request to the gateway. */
    public String toJson(Object data) {
        return toRequestJson(data);
    }

    public String toRequestJson(Object data) {
        return JsonCodec.toRequestJson("GARMETRA", fragment.getDuid(), AppSession.getInstance().mac, "get", data);
    }

    /** A "do" request to the gateway. */
    public String toCommandJson(Object data) {
        return JsonCodec.toRequestJson("GARMETRA", fragment.getDuid(), AppSession.getInstance().mac, "do", data);
    }

    /** Sends a custom job and shows the waiting overlay in the given mode (see showWaiting). */
    public void sendJob(int customId, String json, int waitingMode) {
        AppLog.log("RequestSender", "error", "JOB - " + AppUtil.jobNameOf(customId) + " COMMANDED");
        customCgi(fragment.getDuid(), customId, json);
        fragment.showWaiting(waitingMode);
    }

    public void sendRequest(int customId, String json, int waitingMode) {
        sendJob(customId, json, waitingMode);
    }

    public synchronized DeviceCgiManager.JobRecord findRequest(String duid, int jobType, int customId) {
        return jobs.get(customId);
    }

    public synchronized void removeRequest(String duid, int jobType, int customId) {
        jobs.remove(customId);
    }

    /** The fragment is done with a job's result: the job is forgotten. */
    public void reportCustomResult(String duid, int jobType, int customId) {
        removeRequest(duid, jobType, customId);
    }

    /**
     * A job's result: 1 done, 2 failed. A done result goes to the fragment even without a job,
     * as for what the gateway reports on its own (the sensor list at login, a sensor added: 230).
     */
    public void reportResult(Integer customId, int status) {
        synchronized (this) {
            DeviceCgiManager.JobRecord record = jobs.get(customId);
            if (record != null) record.setStatus(status);
        }
        if (status == 1) fragment.onCustomSuccess(customId);
    }
}
