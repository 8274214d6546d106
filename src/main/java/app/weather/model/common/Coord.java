/*
 * Latitude and longitude pair that Gson fills from the JSON keys lat and lon; WeatherClient reads
 * both to build a request.
 */
package app.weather.model.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Coord {

    /**
     * Boxed Double, so an absent key leaves the field null.
     */
    @Expose
    @SerializedName("lon")
    private Double longitude;
    @Expose
    @SerializedName("lat")
    private Double latitude;

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }
}
