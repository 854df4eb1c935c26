package app.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One sensor as the gateway reports it in its sensor lists ("htsensor", "dwsensor", "pirsensor"):
 * its slot, its reading ("temperature,humidity" for a climate sensor, "1" for an open door), its
 * state (1 online) and its low-battery flag (1 low).
 */
public class SensorSummary {

    @Expose
    @SerializedName("index")
    public int index;

    @Expose
    @SerializedName("value")
    public String value;

    @Expose
    @SerializedName("status")
    public int status;

    @Expose
    @SerializedName("battery")
    public int battery;
}
