/*
 * Parses the timetable list response: a timestamp string, then a count and that many PDF records
 * in fixed field order. When the timestamp equals the one given, only a cache-tag response is
 * returned. Otherwise the new timestamp is kept for getTimestamp and the full list is returned.
 */
package com.quarozo.Karlstadsbuss.modules.timetables.parsers;

import android.annotation.SuppressLint;

import com.quarozo.Karlstadsbuss.core.http.Parser;
import com.quarozo.Karlstadsbuss.core.http.Response;
import com.quarozo.Karlstadsbuss.modules.timetables.objects.PDF;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class PDFParser extends Parser<PDF> {
	private String timestamp;
	
	public PDFParser(String lastUpdate){
		this.timestamp = lastUpdate;
	}

	/**
	 * Starts with the timestamp null, so any response whose timestamp is not that exact string is
	 * parsed in full.
	 */
	public static PDFParser createCacheParser() {
		return new PDFParser("null");
	}

	@Override
	public Response<PDF> parseResponseObject() {
		ArrayList<PDF> updatedList = new ArrayList<>();
		String newTimestamp = parseString();
		if(newTimestamp.equals(this.timestamp)){
			return Response.createCacheTagOnlyResponse(this.getRawData());
		}
		this.timestamp = newTimestamp;
		int nrOfElements = parseInt();
		for(int i = 0; i<nrOfElements; i++){
			int id = parseInt();
			String name = parseString();
			int type = parseInt();
			String tag = parseString();
			Date validFrom = parseTime("yyyyMMdd");
			Date validTo = parseTime("yyyyMMdd");
			Date updated = parseTime("yyyyMMddHHmm");
			String url = parseString();
			PDF pdf = new PDF(id, name, type, tag, validFrom, validTo, updated, url);
			updatedList.add(pdf);
		}
		return new Response<>(this.getRawData(), updatedList);
	}

	public String getTimestamp() {
		return this.timestamp;
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	protected Date parseTime(String format) {
		try {
			return super.parseTime(format);
		} catch (ParseException e) {
			return null;
		}
	}
}
