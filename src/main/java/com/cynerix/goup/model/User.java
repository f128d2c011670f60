/*
 * Describes the app user's profile, with a default constructor that builds a placeholder adult and
 * helpers that turn a Gender into display text.
 */
package com.cynerix.goup.model;

import android.content.Context;

import com.cynerix.goup.util.AndUtils;
import com.cynerix.guoan.R;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class User {

	public enum Gender
	{
		MALE,
		FEMALE
	};

	public int userID;
	
	public String firstName;
	public String lastName;
	public String email;
	public String password;
	public Date dateOfBirth;
	public int deviceAge;
	public int weight;
	public int height;
	public Gender gender;
	public String picturePath;
	
	public User(String firstName_, String lastName_, String email_, String password_,
			Date dateOfBirth_, int age_, int weight_, int height_, Gender gender_, String picturePath_) 
	{
		firstName = firstName_;
		lastName = lastName_;
		email = email_;
		password = password_;
		dateOfBirth = dateOfBirth_;
		deviceAge = age_;
		weight = weight_;
		height = height_;
		gender = gender_;
		picturePath = picturePath_;
	}

	/**
	 * Computed from dateOfBirth through AndUtils, so it can differ from deviceAge, a stored number
	 * that nothing here keeps in step.
	 */
	public int getAge()
	{
		return AndUtils.getAge(dateOfBirth);
	}
	
	/**
	 * The default birthday takes the current year minus deviceAge, with month and day arguments 1,
	 * 1, so in year Y it falls at the start of year Y − 18. The text fields start as empty
	 * strings, not null.
	 */
	public User() 
	{
		userID = 0;
		gender = Gender.MALE;
		deviceAge = 18;

		Date birthday;
		Date now = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		int year = cal.get(Calendar.YEAR);
		year = year - deviceAge;
		birthday = AndUtils.getDateByInt(year, 1, 1,TimeZone.getDefault());
		
		dateOfBirth = birthday;
		height = 160;
		weight = 45;
		firstName = "";
		lastName = "";
		email = "";
		password = "";
		picturePath = "";
	}
	
	/**
	 * Any value other than FEMALE, null included, gives "Male".
	 */
	public static String stringFromGender(Gender gender)
	{
		String string;
		string = "Male";
		if (gender==Gender.FEMALE) 
		{
			string = "Female";
		}
		
		return string;
	}
	
	/**
	 * Same rule, but the text comes from the Context's resources; prefixing "" turns the returned
	 * CharSequence into a String.
	 */
	public static String stringFromGender(Gender gender, Context mcontext)
	{
		String string = "" + mcontext.getResources().getText(R.string.gender_male);
		if (gender==Gender.FEMALE) 
		{
			string = "" + mcontext.getResources().getText(R.string.gender_female);
		}
		
		return string;
	}
}
