package app.sensor.callback;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.gateway.page.SensorListPage;

import app.hub.SensorInfo;
import app.model.HubStatus;

// Forwards a cloud request error, together with the captured sensor data, to the sensor list page.
public final class SensorListErrorHandler implements CloudApi.ErrorCallback {
    /**
     * These fields are set once in the constructor and are all final, so every error report from
     * this handler carries the same sensor data.
     */
    public final SensorListPage page;

    public final int sensorId;

    public final String sensorName;

    public final String sensorAddress;

    public final HubStatus.SensorStatusBean sensorType;

    public final int sensorFlags;

    public final SensorInfo listener;

    public SensorListErrorHandler(
            SensorListPage page,
            int sensorId,
            String sensorName,
            String sensorAddress,
            HubStatus.SensorStatusBean sensorType,
            int sensorFlags,
            SensorInfo listener
    ) {
        this.page = page;
        this.sensorId = sensorId;
        this.sensorName = sensorName;
        this.sensorAddress = sensorAddress;
        this.sensorType = sensorType;
        this.sensorFlags = sensorFlags;
        this.listener = listener;
    }
    @Override
    public final void onResponse(String description, Exception e) {
        // handleRenameDeleteResult is static, so the page is passed as its first argument. The
        // captured values follow unchanged, then the error description and exception.
        SensorListPage.handleRenameDeleteResult(page, sensorId, sensorName, sensorAddress, sensorType, sensorFlags, listener, description, e);
    }
}
