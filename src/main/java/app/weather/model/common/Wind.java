/*
 * Gson-mapped wind data in which only the speed key is read; speed stays null when that key is
 * absent.
 */
package app.weather.model.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Wind {

    @Expose
    @SerializedName("speed")
    private Double speed;

    public Double getSpeed() {
        return speed;
    }

}
