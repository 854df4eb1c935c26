/*
 * Issues device commands through the LifeManager singleton: connect, disconnect, login and custom
 * CGI calls, each with device JSON built from an app.device2 class. After connect, login and
 * custom calls it passes a JobRecord describing the job to the subclass's onJobResult, while
 * disconnect reports nothing. Subclasses also supply the vendor type that connect embeds in the
 * camera device.
 */
package app.device;

import com.garmetra.sdk.LifeManager;

import app.data.AppLog;
import app.device2.CameraDevice;
import app.device2.CustomDevice;
import app.device2.CredentialDevice;
import app.device2.Device;

public abstract class DeviceCgiManager {

    /**
     * Chainable record of an issued job: its type (1 connect, 10 login, 11 custom), custom id,
     * request JSON, status and retry count. Status starts at -1 and the retry count at 0.
     */
    public static final class JobRecord {
        /**
         * 任务类型
         * 1：连接；
         * 10：获取授权；
         * 11：自定义。
         */
        private int jobType = 0;
        /**
         * 自定义命令id
         */
        private int customId = 0;
        private String json = "";
        /**
         * 任务执行结果
         */
        private int status = -1;
        /**
         * 任务重试次数
         */
        private int retryCount = 0;

        /**
         * The constructor is package-private, so only classes in app.device can create records.
         */
        JobRecord() {
        }

        /**
         * These three setters only return this for chaining. JobRecord keeps no duid, user or
         * password field.
         */
        public JobRecord setDuid(String duid) {
            return this;
        }

        public JobRecord setUser(String user) {
            return this;
        }

        public JobRecord setPassword(String password) {
            return this;
        }

        public JobRecord setJobType(int jobType) {
            this.jobType = jobType;
            return this;
        }

        public JobRecord setCustomId(int customId) {
            this.customId = customId;
            return this;
        }

        public JobRecord setJson(String json) {
            this.json = json;
            return this;
        }

        public JobRecord setStatus(int status) {
            this.status = status;
            return this;
        }

        /**
         * Adds one to retryCount and returns this. None of the methods shown call it.
         */
        public JobRecord incrementRetry() {
            retryCount++;
            return this;
        }

        public int getJobType() {
            return jobType;
        }

        public int getCustomId() {
            return customId;
        }

        public String getJson() {
            return json;
        }

        public int getStatus() {
            return status;
        }

        public int getRetryCount() {
            return retryCount;
        }
    }

    public void connect2(String duid, String mac, String username, String password) {
        // The camera JSON combines the fixed vendor string, the relay domain from
        // LifeManager.environment and the subclass's vendor type.
        String deviceJson = new CameraDevice(duid, "GARMETRA", LifeManager.environment.getRelayDomain(), mac,
                username, password, this.getVendorType())
                .toJson();

        LifeManager.getInstance().connect(deviceJson);
        AppLog.log("BaseCGIManager connect, duid=" + duid);

        // This record is built right after the connect call returns. Its status stays at the
        // default -1 because nothing sets it here.
        onJobResult(new JobRecord().setJobType(1)
                .setDuid(duid));
    }

    public void disconnect2(String duid) {
        LifeManager.getInstance().disconnect(new Device(duid).toJson());
    }

    public void login3(String duid, String user, String password, String jsonReq) {
        // The credentials and the "/edilife.cgi" path go into the device JSON, and jsonReq is
        // passed separately as the request.
        LifeManager.getInstance().login(
                new CredentialDevice(duid, user, password, "/edilife.cgi").toJson(),
                jsonReq);

        onJobResult(new JobRecord().setJobType(10)
                .setDuid(duid).setUser(user).setPassword(password).setJson(jsonReq));
    }

    /**
     * Only subclasses and the package can send custom commands. The customId is both embedded in
     * the device JSON and copied into the record.
     */
    protected void customCgi(String duid, int customId, String jsonReq) {
        LifeManager.getInstance().customCGI(
                new CustomDevice(duid, "/edilife.cgi", customId).toJson(),
                jsonReq);

        onJobResult(new JobRecord().setJobType(11)
                .setDuid(duid).setCustomId(customId).setJson(jsonReq));
    }

    public abstract void onJobResult(JobRecord record);

    protected abstract int getVendorType();
}
