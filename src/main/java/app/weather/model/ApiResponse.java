/*
 * Immutable holder for a decoded response body, which may be null.
 */
package app.weather.model;

public class ApiResponse<T> {

    private final T body;

    public ApiResponse(T body) {
        this.body = body;
    }

    public T getBody() {
        return body;
    }
}
