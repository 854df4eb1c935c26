package app.hub;

/**
 * A door/window or PIR sensor row: whether the door is open, and the time it last triggered.
 */
public class SensorDetail extends SensorInfo {

    private final String time;
    private boolean open;

    /** The list's title row. */
    public SensorDetail(int index) {
        this(index, null, -1, null, 0);
    }

    public SensorDetail(int index, String hubName, int status, String time, int lowBattery) {
        super(index, hubName, status, lowBattery);
        this.time = time;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public String getTime() {
        return time;
    }
}
