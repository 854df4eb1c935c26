/*
 * Gson model for an energy-history JSON payload. Its "events" object carries history, date and
 * unit strings plus a unit price. @Expose matters only when Gson is built to exclude fields
 * without it.
 */
package app.config.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EnergyHistoryConfig {
    @Expose
    @SerializedName("events")
    public EnergyHistory events;

    public class EnergyHistory {
        @Expose
        @SerializedName("power.energy.history")
        public String history;
        @Expose
        @SerializedName("power.energy.history.date")
        public String date;
        @Expose
        @SerializedName("power.energy.history.unit")
        public String unit;
        @Expose
        @SerializedName("power.budget.unitprice")
        public double unitPrice = 0.0d;
    }

    /**
     * Creates the events section so a freshly built object never holds a null section.
     */
    public EnergyHistoryConfig() {
        this.events = new EnergyHistory();
    }
}
