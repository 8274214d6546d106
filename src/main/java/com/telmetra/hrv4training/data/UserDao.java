/*
 * Persists user profiles in the SQLite table users, turning each row into a UserProfile and back.
 * open() must run before createUser, updateUser or getAllUsers, since they use the database field
 * it sets, and close() releases the helper. Reads go through readUser, which depends on the order
 * of the columns array, while writes name each column in ContentValues.
 */
package com.telmetra.hrv4training.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserDao {

	// Database fields
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	
	/**
	 * Projection used by every query; readUser reads by position, so each name's index here must
	 * match its getter there, e.g. weight is index 21.
	 */
	private String[] columns = {"_id",
								"audio",
								"birthdate",
								"bmi",
								"breathingrate",
								
								"coach_lastname",
								"coach_name",
								"coach_email",
								
								"email",
								"gender",
								"height",
								
								"is_requested",
								"is_coached",
								"is_coach",
								
								"lastname",
								"metric",
								"name",
								"sensor",
								"sport",
								"timeconstant",
								"trainings",
								"weight"}; 

	/**
	 * Only builds the helper; no connection exists until open() is called.
	 */
	public UserDao(Context context) {
		dbHelper = new DatabaseHelper(context);
	}
	  
	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Expects a cursor already on a row queried with columns; birthdate is kept as epoch
	 * milliseconds and rebuilt as a Date, and flag columns such as is_coach come back as ints.
	 */
	private UserProfile readUser(Cursor cursor) {
		UserProfile newUser = new UserProfile();
		newUser.setId(cursor.getLong(0));
		newUser.setAudio(cursor.getInt(1));
		newUser.setBirthdate(new Date(cursor.getLong(2)));
		newUser.setBmi(cursor.getDouble(3));
		newUser.setBreathingRate(cursor.getInt(4));
		
		newUser.setCoachLastname(cursor.getString(5));
		newUser.setCoachName(cursor.getString(6));
		newUser.setCoachEmail(cursor.getString(7));
		
		newUser.setEmail(cursor.getString(8));
		newUser.setGender(cursor.getInt(9));
		newUser.setHeight(cursor.getDouble(10));
		
		newUser.setIsRequested(cursor.getInt(11));	
		newUser.setIsCoached(cursor.getInt(12));
		newUser.setIsCoach(cursor.getInt(13));
		
		newUser.setLastname(cursor.getString(14));
		newUser.setMetric(cursor.getInt(15));
		newUser.setName(cursor.getString(16));	
		newUser.setSensor(cursor.getInt(17));
		newUser.setSport(cursor.getString(18));
		newUser.setTimeConstant(cursor.getInt(19));
		newUser.setTrainings(cursor.getInt(20));
		newUser.setWeight(cursor.getDouble(21));
		return newUser;
	}
	
	public UserProfile createUser(String userEmail) {
		ContentValues values = new ContentValues();
		// New rows start with zeros and empty strings, except email, which is the given address,
		// and timeconstant, which starts at 1.
		values.put("audio", 0);
		values.put("birthdate", 0);
		values.put("bmi", 0);
		values.put("breathingrate", 0);

		values.put("coach_lastname", "");
		values.put("coach_name", "");
		values.put("coach_email", "");
		
		values.put("email", userEmail);
		values.put("gender", 0);
		values.put("height", 0);

		values.put("is_coached", 0);
		values.put("is_requested", 0);
		values.put("is_coach", 0);		
		
		values.put("metric", 0);
		values.put("lastname", "");
		values.put("name", "");
		values.put("sensor", 0);
		values.put("sport", "");
		values.put("timeconstant", 1);	
		values.put("trainings", 0);
		values.put("weight", 0);		
		
		// insert returns the new row id, or -1 on failure, in which case the query below matches
		// no row.
		long insertId = database.insert("users", null, values);
		Cursor cursor = database.query("users",
				columns, "_id = " + insertId, null,
				null, null, null);
		cursor.moveToFirst();
		UserProfile newComment = readUser(cursor);
		cursor.close();
		return newComment;
	}

	public void updateUser(UserProfile user_new) {
		// The row is picked by the profile's id and every column is overwritten, so fields left
		// unset on the profile replace stored values.
		long lId = user_new.getId();
		String sWhere = "_id=" + lId;
		ContentValues values = new ContentValues();
		values.put("audio", user_new.getAudio());
		// getBirthdate must not be null here; the Date is stored as epoch milliseconds, the form
		// readUser expects.
		values.put("birthdate", user_new.getBirthdate().getTime());
		values.put("bmi", user_new.getBmi());
		values.put("breathingrate", user_new.getBreathingRate());

		values.put("coach_lastname", user_new.getCoachLastname());
		values.put("coach_name", user_new.getCoachName());
		values.put("coach_email", user_new.getCoachEmail());
		
		values.put("email", user_new.getEmail());
		values.put("gender", user_new.getGender());
		values.put("height", user_new.getHeight());

		values.put("is_coached", user_new.getIsCoached());
		values.put("is_requested", user_new.getIsRequested());
		values.put("is_coach", user_new.getIsCoach());		
		
		values.put("metric", user_new.getMetric());
		values.put("lastname", user_new.getLastname());
		values.put("name", user_new.getName());
		values.put("sensor", user_new.getSensor());
		
		values.put("sport", user_new.getSport());
		values.put("timeconstant", user_new.getTimeConstant());	
		values.put("trainings", user_new.getTrainings());
		values.put("weight", user_new.getWeight());
		
		database.update("users", values, sWhere, null);
	}
	
	public List<UserProfile> getAllUsers() {
		List<UserProfile> users = new ArrayList<UserProfile>();
		// The limit "10" caps the result at ten users.
		Cursor cursor = database.query("users",
				columns, null, null, null, null, null, "10");
		// On an empty table moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			UserProfile user = readUser(cursor);
			users.add(user);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		return users;
	}
}
