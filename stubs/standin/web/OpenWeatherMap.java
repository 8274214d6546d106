// Stand-in for OpenWeatherMap's current-weather endpoint (https://api.openweathermap.org/data/2.5/weather),
// served by WebStandIn. It answers from the observations it ships (weather-observations.csv:
// place, latitude, longitude, temperature in Celsius, humidity %, pressure hPa, wind m/s): the
// observation within 0.1 degree of the requested lat/lon, in the requested units (metric: Celsius
// and m/s; imperial: Fahrenheit and miles/hour; otherwise Kelvin and m/s). Without an API key it
// answers 401, without coordinates 400, and where it has no observation 404, each with the
// service's JSON error body.
package standin.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class OpenWeatherMap {

    static final String HOST = "api.openweathermap.org";
    private static final double NEAR_DEGREES = 0.1;

    private static final List<String[]> observations = new ArrayList<>();

    private OpenWeatherMap() {
    }

    static void register() throws IOException {
        observations.clear();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                OpenWeatherMap.class.getResourceAsStream("weather-observations.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                observations.add(line.split(","));
            }
        }
        WebStandIn.endpoint(HOST, 443, "/data/2.5/weather", OpenWeatherMap::currentWeather);
    }

    private static void currentWeather(HttpExchange exchange) throws IOException {
        Map<String, String> q = WebStandIn.query(exchange);
        String key = q.get("appid");
        // Any non-empty key passes; OpenWeatherMap answers 401 to a key it did not issue.
        if (key == null || key.isEmpty()) {
            error(exchange, 401, "Invalid API key.");
            return;
        }
        double lat, lon;
        try {
            lat = Double.parseDouble(q.get("lat"));
            lon = Double.parseDouble(q.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            error(exchange, 400, "Nothing to geocode");
            return;
        }
        String[] found = null;
        for (String[] o : observations) {
            if (Math.abs(Double.parseDouble(o[1]) - lat) <= NEAR_DEGREES && Math.abs(Double.parseDouble(o[2]) - lon) <= NEAR_DEGREES) {
                found = o;
                break;
            }
        }
        // OpenWeatherMap answers for any valid coordinates; this 404 comes only from the shipped
        // observations.
        if (found == null) {
            error(exchange, 404, "city not found");
            return;
        }
        double celsius = Double.parseDouble(found[3]);
        double windMs = Double.parseDouble(found[6]);
        String units = q.getOrDefault("units", "");
        double temp = units.equals("metric") ? celsius : units.equals("imperial") ? celsius * 9 / 5 + 32 : celsius + 273.15;
        double wind = units.equals("imperial") ? windMs / 0.44704 : windMs;
        String body = String.format(Locale.ROOT,
                "{\"coord\":{\"lon\":%s,\"lat\":%s},\"weather\":[],\"main\":{\"temp\":%.2f,\"pressure\":%s,\"humidity\":%s},"
                        + "\"wind\":{\"speed\":%.2f},\"name\":\"%s\",\"cod\":200}",
                found[2], found[1], temp, found[5], found[4], wind, found[0]);
        WebStandIn.respond(exchange, 200, "application/json", body);
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        WebStandIn.respond(exchange, status, "application/json",
                "{\"cod\":\"" + status + "\",\"message\":\"" + message + "\"}");
    }
}
