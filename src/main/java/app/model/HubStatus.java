package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The eight slots of one sensor type of a gateway. A new table holds eight empty slots (status -1,
 * not reported), so callers can get and set any slot 0 to 7 by index.
 */
public class HubStatus {

    private List<SensorStatusBean> sensorList = new ArrayList<>();

    public HubStatus() {
        for (int i = 0; i < 8; i++) {
            sensorList.add(new SensorStatusBean(i, null, null, -1, 0));
        }
    }

    public List<SensorStatusBean> getSensorList() {
        return sensorList;
    }

    public void setSensorList(List<SensorStatusBean> sensorList) {
        this.sensorList = sensorList;
    }

    /** One slot: the sensor's name, its reading, its state, its low-battery flag and its cloud UID. */
    public static class SensorStatusBean {

        private final int index;
        private String hubName;
        private final String sensorStatus;
        private int status;
        private final int lowBattery;
        private String uid;

        public SensorStatusBean(int index, String hubName, String sensorStatus, int status, int lowBattery) {
            this.index = index;
            this.hubName = hubName;
            this.sensorStatus = sensorStatus;
            this.status = status;
            this.lowBattery = lowBattery;
        }

        public int getIndex() {
            return index;
        }

        public String getHubName() {
            return hubName;
        }

        public void setHubName(String hubName) {
            this.hubName = hubName;
        }

        public String getSensorStatus() {
            return sensorStatus;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getLowBattery() {
            return lowBattery;
        }

        public String getUID() {
            return uid;
        }

        public void setUID(String uid) {
            this.uid = uid;
        }
    }
}
