/*
 * Maps each unit choice to the API's units query value; FAHRENHEIT sends imperial.
 */
package app.weather.config;

public enum Unit {

    METRIC("metric"),

    FAHRENHEIT("imperial");

    String value;

    Unit(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
