/*
 * Builds one Retrofit proxy per client and issues asynchronous current-weather requests with it.
 * Each fetch reads the stored key, unit and language, then wraps the decoded report in ApiResponse
 * for the caller's WeatherCallback.
 */
package app.weather;

import app.weather.callback.WeatherCallback;
import app.weather.config.Language;
import app.weather.config.Unit;
import app.weather.model.ApiResponse;
import app.weather.model.common.Coord;
import app.weather.model.report.WeatherReport;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class WeatherClient {

    private final WeatherApi api;
    /**
     * Sends units=imperial until setUnit changes it.
     */
    private Unit unit = Unit.FAHRENHEIT;
    private Language language = Language.ENGLISH;
    private String apiKey;

    public WeatherClient(String apiKey) {
        this.apiKey = apiKey;
        api = new Retrofit.Builder()
                .baseUrl("https://api.openweathermap.org/data/2.5/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(WeatherApi.class);
    }

    public void fetchWeather(Coord coord, final WeatherCallback<WeatherReport> callback) {
        // Coord getters return Double, so a null latitude or longitude throws NullPointerException
        // while unboxing, before any request is queued.
        api.getCurrentWeather(coord.getLatitude(), coord.getLongitude(), apiKey, unit.getValue(), language.getValue())
            .enqueue(new Callback<WeatherReport>() {
                @Override
                public void onResponse(Response<WeatherReport> response, Retrofit retrofit) {
                    // Retrofit calls this for any HTTP response, and body() is null for a
                    // non-success status.
                    callback.onSuccess(new ApiResponse<>(response.body()));
                }

                @Override
                public void onFailure(Throwable t) {
                    callback.onFailure(t);
                }
            });
    }

    /**
     * Only requests started after this call use the new unit, because fetchWeather reads the field
     * when it builds each request.
     */
    public void setUnit(Unit unit) {
        this.unit = unit;
    }

}
