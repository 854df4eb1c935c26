package app.hub;

/**
 * A temperature and humidity sensor row. Humidity -1 means no reading, and the row then shows none.
 */
public class ClimateSensor extends SensorInfo {

    private int temperature;
    private int humidity = -1;

    /** The list's title row. */
    public ClimateSensor(int index) {
        this(index, null, -1, 0);
    }

    public ClimateSensor(int index, String hubName, int status, int lowBattery) {
        super(index, hubName, status, lowBattery);
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public int getHumidity() {
        return humidity;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }
}
