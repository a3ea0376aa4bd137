/*
 * Parses a stop-list response into Points, unless its leading date string matches the stored
 * timestamp, in which case only a cache tag is returned. Otherwise the timestamp is replaced and
 * each record is read in order: name, id, x, y, comma-separated routes, one ignored int. Sort
 * strings are computed on a separate thread that is joined before returning, and any parse
 * exception yields null.
 */
package com.quarozo.Karlstadsbuss.core.allpoints;

import com.quarozo.Karlstadsbuss.core.http.Parser;
import com.quarozo.Karlstadsbuss.core.http.Response;

import java.util.ArrayList;

public class AllPointsParser extends Parser<Point> {
	
	private String timestamp;

	public AllPointsParser() {
		
	}
	
	/**
	 * Seeds the timestamp so an unchanged response is recognised as cached.
	 */
	public AllPointsParser(String d) {
		timestamp = d;
	}
	
	@Override
	public Response<Point> parseResponseObject() {
		ArrayList<Point> results = new ArrayList<Point>();
		
		String date = parseString();
		// With no stored timestamp, equals(null) is false, so parsing always proceeds.
		if (date.equals(timestamp)) {
			return Response.createCacheTagOnlyResponse(getRawData());
		} else {
			timestamp = date;
		}
		try {
			int count = parseInt();
			for (int i = 0; i < count; i++) {
				String name = parseString();
				int id = parseInt();
				int xCoord = parseInt();
				int yCoord = parseInt();
				String routeList[] = parseString().split(",");
				int routes[] = new int[routeList.length];
				for(int j = 0; j < routeList.length; j++) {
					if(!routeList[j].equals("")) {
						routes[j] = Integer.parseInt(routeList[j]);
					} else {
						// An empty route string splits to one empty entry, so routes becomes null.
						routes = null;
					}
					
				}
				// Skip a field that is read but not used
				parseInt();
				results.add(new Point(id, 0, name, xCoord, yCoord, routes));
				
			}
			
			final ArrayList<Point> listCopy = (ArrayList<Point>) results.clone();
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					for (Point p : listCopy) {
						p.calculateSortString();
					}
				}
			});
			t.start();
			
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return new Response<>(getRawData(), listCopy);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Fail the request if the parsing failed
		return null;
		
		
	}
	
	public static final String ALL_BUSSTOPS_INITIAL_RAW_DATA = "";
	
	public String getTimestamp() {
		return this.timestamp;
	}

}
