/*
 * Turns a server response into TrafficInfo objects by reading fields in a fixed order: a
 * timestamp, an event count, then seven fields per event. The timestamp is kept on the parser so a
 * caller can read it after parsing.
 */
package com.quarozo.Karlstadsbuss.core.trafficinfo;

import android.annotation.SuppressLint;

import com.quarozo.Karlstadsbuss.core.http.Parser;
import com.quarozo.Karlstadsbuss.core.http.Response;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Parses traffic information data from given raw data 
 */
public class TrafficInfoParser extends Parser<TrafficInfo> {
	private String timestamp;

	public TrafficInfoParser() {
		super();
	}
	
	public TrafficInfoParser(String data) {
		super.setRawData(data);
	}
	
	@Override
	public void setRawData(String data) {
		super.setRawData(data);
	}
	
	@Override
    public Response<TrafficInfo> parseResponseObject() {
    	ArrayList<TrafficInfo> list = new ArrayList<TrafficInfo>();
    	setTimestamp(parseString());
    	int nrOfEvents = parseInt();
    	// A count of zero or less yields an empty list.
    	for(int i=0; i<nrOfEvents; i++) {
    		int eventId = parseInt();
    		int[] lineNumbers = parseLineNumbers();
   			// A time that throws ParseException becomes null through the parseTime override
   			// instead of stopping the loop.
   			Date fromTime = parseTime("yyyyMMddHHmm");
    		Date toTime = parseTime("yyyyMMddHHmm");
    		String title = parseString();
    		String description = parseString();
    		int prio = parseInt();
    		list.add(new TrafficInfo(eventId, lineNumbers, fromTime, toTime, title, description, prio));
    	}
        return new Response<TrafficInfo>(getRawData(), list);
    }

	private void setTimestamp(String string) {
		this.timestamp = string;
	}
	
	public String getTimestamp() {
		return this.timestamp;
	}

	private int[] parseLineNumbers() {
		int[] ret = null;
		String lineNumberColumn = parseString();
		// A column of "12,5" gives {12, 5}, "7" gives {7}, and null or empty gives an empty array.
		// A chunk that is not a plain integer, such as " 5", makes Integer.parseInt throw.
		if(lineNumberColumn != null && lineNumberColumn.length() > 0) {
			if(lineNumberColumn.contains(",")) {
				String[] lineNumberChunks = lineNumberColumn.split(",");
				ret = new int[lineNumberChunks.length];
				for(int i=0; i<lineNumberChunks.length; i++) {
					ret[i] = Integer.parseInt(lineNumberChunks[i]);
				}
			} else {
				ret = new int[] {Integer.parseInt(lineNumberColumn)};
			}
		} else {
			ret = new int[0];
		}
		return ret;
	}

	@SuppressLint({ "SimpleDateFormat" })
	@Override
	protected Date parseTime(String format) {
		Date ret = null;
		try {
			ret = super.parseTime(format);
		} catch(ParseException e) {
		}
		return ret;
	}
}
