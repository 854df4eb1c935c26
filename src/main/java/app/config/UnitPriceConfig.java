/*
 * Gson body carrying only events.power.budget.unitprice, the same key the device state's events
 * section reads, defaulting to 0.
 */
package app.config;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UnitPriceConfig {
    @SerializedName("events")
    @Expose
    public Events events = new Events();

    public class Events {
        @SerializedName("power.budget.unitprice")
        @Expose
        public double budgetUnitPrice = 0;
    }
}
