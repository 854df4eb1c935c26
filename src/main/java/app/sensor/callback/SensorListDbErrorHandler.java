package app.sensor.callback;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.common.db.DeviceData;
import com.garmetra.edismart.gateway.page.SensorListPage;

import app.hub.SensorInfo;
import app.model.HubStatus;

// Forwards a cloud request error, together with the captured device and sensor data, to the sensor list page.
public final class SensorListDbErrorHandler implements CloudApi.ErrorCallback {

    /**
     * All fields are final and fixed at construction.
     */
    public final SensorListPage page;

    public final DeviceData database;

    public final int sensorId;

    public final String sensorName;

    public final String sensorAddress;

    public final HubStatus.SensorStatusBean sensorType;

    public final int sensorFlags;

    public final SensorInfo listener;

    public SensorListDbErrorHandler(
            SensorListPage page,
            DeviceData database,
            int sensorId,
            String sensorName,
            String sensorAddress,
            HubStatus.SensorStatusBean sensorType,
            int sensorFlags,
            SensorInfo listener
    ) {
        this.page = page;
        this.database = database;
        this.sensorId = sensorId;
        this.sensorName = sensorName;
        this.sensorAddress = sensorAddress;
        this.sensorType = sensorType;
        this.sensorFlags = sensorFlags;
        this.listener = listener;
    }

    @Override
    public final void onResponse(String description, Exception e) {
        // This handler goes to handleRenameAddResult rather than handleRenameDeleteResult, with the
        // device data inserted right after the page. The argument order must match that method's
        // parameters.
        SensorListPage.handleRenameAddResult(page, database, sensorId, sensorName, sensorAddress, sensorType, sensorFlags, listener, description, e);
    }

}
