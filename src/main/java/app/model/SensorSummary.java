package app.model;

/**
 * One sensor as the gateway reports it in its sensor lists ("htsensor", "dwsensor", "pirsensor"):
 * its slot, its reading ("temperature,humidity" for a climate sensor), its state and its
 * low-battery flag.
 */
public class SensorSummary {

    public int index;

    public String value;

    public int status;

    public int battery;
}
