/*
 * Holds the report's main block of temperature, humidity and pressure, each left null when its key
 * is missing.
 */
package app.weather.model.report;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Conditions {

    @Expose
    @SerializedName("temp")
    private Double temp;
    @Expose
    @SerializedName("humidity")
    private Integer humidity;
    @Expose
    @SerializedName("pressure")
    private Double pressure;

    /**
     * The temperature scale follows the units parameter sent with the request.
     */
    public Double getTemp() {
        return temp;
    }

    public Integer getHumidity() {
        return humidity;
    }

    public Double getPressure() {
        return pressure;
    }
}
