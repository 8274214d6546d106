/*
 * Declares the current-weather GET request that Retrofit implements at runtime for WeatherClient.
 */
package app.weather;

import app.weather.model.report.WeatherReport;
import retrofit.Call;
import retrofit.http.GET;
import retrofit.http.Query;

public interface WeatherApi {

    /**
     * Each argument becomes a query parameter: lat 51.5 and lon -0.12 give
     * weather?lat=51.5&lon=-0.12, followed by appid, units and lang, resolved against the client's
     * base URL.
     */
    @GET("weather?")
    Call<WeatherReport> getCurrentWeather(@Query("lat") double latitude,
                                          @Query("lon") double longitude,
                                          @Query("appid") String apiKey,
                                          @Query("units") String units,
                                          @Query("lang") String language);

}
