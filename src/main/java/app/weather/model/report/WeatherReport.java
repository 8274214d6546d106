/*
 * Top-level result of a current-weather call, which Gson maps from the JSON keys main, wind, name
 * and weather.
 */
package app.weather.model.report;

import app.weather.model.common.Wind;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class WeatherReport {

    @Expose
    @SerializedName("main")
    private Conditions main;
    @Expose
    @SerializedName("wind")
    private Wind wind;
    @Expose
    @SerializedName("name")
    private String name;
    /**
     * Starts as an empty list, so it stays non-null when the key is absent; its elements remain
     * untyped Gson values such as maps.
     */
    @Expose
    @SerializedName("weather")
    private List<Object> weather = new ArrayList<>();

    public Conditions getMain() {
        return main;
    }

    public Wind getWind() {
        return wind;
    }

    public String getName() {
        return name;
    }
}
