package app.hub;

/**
 * One row of a gateway's sensor list: the sensor's slot (0 to 7, -1 for the list's title row), its
 * name, its state (-1 empty slot, 1 online) and its low-battery flag (1 low).
 */
public abstract class SensorInfo {

    private final int index;
    private final String hubName;
    private final int status;
    private final int lowBattery;

    protected SensorInfo(int index, String hubName, int status, int lowBattery) {
        this.index = index;
        this.hubName = hubName;
        this.status = status;
        this.lowBattery = lowBattery;
    }

    public int getIndex() {
        return index;
    }

    public String getHubName() {
        return hubName;
    }

    public int getStatus() {
        return status;
    }

    public int getLowBattery() {
        return lowBattery;
    }
}
