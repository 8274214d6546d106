/*
 * Plain data holder for one user's profile: every field has a getter that returns it and a setter
 * that stores the argument as given, with no checks, conversion or derived values. Unset fields
 * keep Java defaults, which are zero for numbers and null for the strings and the birthdate.
 * LoginRegistrationActivity gets one from UserDao.createUser and passes it to
 * BackendlessSync.loadUserProfile, and WorkoutParser.describeWorkout reads its metric flag.
 */
package com.telmetra.hrv4training.data;

import java.util.Date;

/**
 * One row of the table its DAO reads and writes; the fields are that table's columns.
 */
public class UserProfile {

	private long id;
	private int audio;
	/**
	 * Kept by reference: setBirthdate stores the caller's Date and getBirthdate returns that same
	 * object, so changing that Date later also changes this profile.
	 */
	private Date birthdate;
	/**
	 * Stored on its own, because setHeight and setWeight leave it unchanged, so a caller that
	 * changes either must set bmi again to keep the three consistent.
	 */
	private double bmi;
	private int breathingRate;
	private String coachLastname;
	private String coachName;
	private String coachEmail;
	private String email;
	private int gender;
	private double height;
	/**
	 * These three flags, like audio, metric and sensor, are plain ints, and no setter limits them
	 * to 0 or 1.
	 */
	private int isRequested;
	private int isCoached;
	private int isCoach;
	private String lastname;
	/**
	 * WorkoutParser.describeWorkout treats exactly 1 as true when asking
	 * TrainingFormatter.formatDistance for its text; any other value, including the default 0,
	 * gives false.
	 */
	private int metric;
	private String name;
	private int sensor;
	private String sport;
	private int timeConstant;
	private int trainings;
	private double weight;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getAudio() {
		return audio;
	}

	public void setAudio(int audio) {
		this.audio = audio;
	}

	public Date getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(Date birthdate) {
		this.birthdate = birthdate;
	}

	public double getBmi() {
		return bmi;
	}

	public void setBmi(double bmi) {
		this.bmi = bmi;
	}

	public int getBreathingRate() {
		return breathingRate;
	}

	public void setBreathingRate(int breathingRate) {
		this.breathingRate = breathingRate;
	}

	public String getCoachLastname() {
		return coachLastname;
	}

	public void setCoachLastname(String coachLastname) {
		this.coachLastname = coachLastname;
	}

	public String getCoachName() {
		return coachName;
	}

	public void setCoachName(String coachName) {
		this.coachName = coachName;
	}

	public String getCoachEmail() {
		return coachEmail;
	}

	public void setCoachEmail(String coachEmail) {
		this.coachEmail = coachEmail;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public int getIsRequested() {
		return isRequested;
	}

	public void setIsRequested(int isRequested) {
		this.isRequested = isRequested;
	}

	public int getIsCoached() {
		return isCoached;
	}

	public void setIsCoached(int isCoached) {
		this.isCoached = isCoached;
	}

	public int getIsCoach() {
		return isCoach;
	}

	public void setIsCoach(int isCoach) {
		this.isCoach = isCoach;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public int getMetric() {
		return metric;
	}

	public void setMetric(int metric) {
		this.metric = metric;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSensor() {
		return sensor;
	}

	public void setSensor(int sensor) {
		this.sensor = sensor;
	}

	public String getSport() {
		return sport;
	}

	public void setSport(String sport) {
		this.sport = sport;
	}

	public int getTimeConstant() {
		return timeConstant;
	}

	public void setTimeConstant(int timeConstant) {
		this.timeConstant = timeConstant;
	}

	public int getTrainings() {
		return trainings;
	}

	public void setTrainings(int trainings) {
		this.trainings = trainings;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

}
