// Stand-in for StravaZpot's athlete.model.Athlete (see StandInStravaAccount).
package com.sweetzpot.stravazpot.athlete.model;

/**
 * Holds only the names, unlike StravaZpot's fuller athlete model.
 */
public class Athlete {
    private final String firstName;
    private final String lastName;

    public Athlete(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
