/*
 * Receives a single fetch outcome: either the wrapped result or the failure's Throwable.
 */
package app.weather.callback;

import app.weather.model.ApiResponse;

public interface WeatherCallback<T> {

    void onSuccess(ApiResponse<T> response);

    void onFailure(Throwable t);

}
