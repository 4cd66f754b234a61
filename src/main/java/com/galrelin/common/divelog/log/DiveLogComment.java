package com.galrelin.common.divelog.log;

import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.util.DateTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * A user comment associated with a serialized log
 */
public class DiveLogComment extends Serializable {
	
	private String userName;
	private String comment;
	private int userId;
	private DateTime date;

	/**
	 * Defaults are an empty comment, no user name, user id -1 and the current date.
	 */
	public DiveLogComment () {

		setComment("");
		setUserName(null);
		setUserId(-1);
		setDate(new DateTime());
		
	}
	/**
	 * Get the comment string
	 * @return the comment message
	 */
	public String getComment () {
		
		return comment;
		
	}

	/**
	 * Set the id of the user
	 * @param userId id of the user
	 */
	public void setUserId (int userId) {

		this.userId = userId;

	}
	
	/**
	 * Set the date the message was submitted
	 * @param date submission date
	 */
	public void setDate (DateTime date) {
		
		this.date = date;
		
	}
	
	/**
	 * Set the comment message
	 */
	public void setComment (String comment) {

		this.comment = comment;

	}
	
	/**
	 * Reads the comment's fields from the store into this object.
	 */
	@Override
	public boolean readFields (PropertyStore store) {
		
		Holder<String> stringHolder = new Holder<>();
		Holder<Integer> intHolder = new Holder<>();
		
		store.readInt("userId", intHolder);
		userId = intHolder.getValue();
		
		store.readStringInto("userName", stringHolder);
		userName = stringHolder.getValue();
		
		store.readStringInto("comment", stringHolder);
		comment = stringHolder.getValue();
		
		store.readStringInto("date", stringHolder);
		try {

			// A date string that does not match the pattern leaves the current time as the date.
			SimpleDateFormat format = DateTime.createFormat("yyyy-MM-dd HH:mm:ss");
			format.parse(stringHolder.getValue());
			// The date is taken from the format's calendar, which the parse call has just filled.
			date = new DateTime(format.getCalendar());

		} catch (ParseException e) {

			date = new DateTime();

		}
			
		return true;
						
	}

	public String getUserName () {

		return userName;

	}

	public void setUserName (String userName) {

		this.userName = userName;

	}

	public DateTime getDate () {
		return date;
	}
}
