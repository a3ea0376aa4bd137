package com.quarozo.Karlstadsbuss.core.http;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Parser<T> {
	protected static final char RECORD_SEPARATOR = (char)30;
	
	protected String mRawData;
	protected int mStartPos, mEndPos;

	public void setRawData(String rawData) {
		mRawData = rawData;
	}

	public String getRawData() {
		return mRawData;
	}
	
	/**
	 * Finds the-next record and returns it as a string.
	 * 
	 * @return
	 */
	protected String parseString() {
		mEndPos = mRawData.indexOf(RECORD_SEPARATOR, mStartPos);
		String rec = mRawData.substring(mStartPos, mEndPos);
		mStartPos = mEndPos + 1;
		
		return rec;
	}
	
	/**
	 * Reads the next record and returns it as a boolean.
	 * 
	 * @return
	 */
	protected boolean parseBoolean() {
		String rec = parseString();
		
		boolean value = false;
		if (rec.equals("")) {
			value = true;
		}
		
		return value;
	}
	
	/**
	 * Reads the next record and returns it as Date object.
	 * 
	 * @param format date format
	 * @return
	 * @throws ParseException
	 */
	@SuppressLint("SimpleDateFormat")
	protected Date parseTime(String format) throws ParseException {
		String rec = parseString();
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		Date date = dateFormat.parse(rec);

		return date;
	}
	
	
	/**
	 * Reads the next record and returns it as a float.
	 * 
	 * @return
	 */
	protected float parseFloat() {
		String rec = parseString();
		float value = Float.parseFloat(rec);
		return value;
	}
	
	/**
	 * Reads the next record and returns it as a int.
	 * 
	 * @return
	 */
	protected int parseInt() {
		String rec = parseString();
		int value = Integer.parseInt(rec);
		return value;
	}
	
	/**
	 * This is used in order to determine whether or not the data contains Errors from the server.
	 * @return true if no errors
	 */
	public boolean isRawDataOk(){
		return parseInt() == 0;
	}

	public Response<T> parseResponseObject() throws ParseException {
		return null;
	}
}
