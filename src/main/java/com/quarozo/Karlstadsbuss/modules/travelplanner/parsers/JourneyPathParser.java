/*
 * Turns raw path text into map segments: it reads a segment count, then for each segment a stroke
 * colour and a count of coordinate pairs, converts every pair from RT90 grid values to a WGS84
 * LatLng, and returns the segments with the raw text in a Response.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.parsers;

import com.google.android.gms.maps.model.LatLng;
import com.quarozo.Karlstadsbuss.core.http.Parser;
import com.quarozo.Karlstadsbuss.core.http.Response;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.JourneyPathPart;

import java.util.ArrayList;

import se.cytatia.kbcore.utils.coordinatetransformation.RT90Position;
import se.cytatia.kbcore.utils.coordinatetransformation.WGS84Position;

public class JourneyPathParser extends Parser<JourneyPathPart> {

	public JourneyPathParser() {}
	public JourneyPathParser(String rawText) {
		super.setRawData(rawText);
	}
	
	@Override
	public void setRawData(String rawText) {
		super.setRawData(rawText);
	}

	@Override
	public Response<JourneyPathPart> parseResponseObject() {
		ArrayList<JourneyPathPart> segments = new ArrayList<JourneyPathPart>();
		int segmentCount = parseInt();
	
		for(int i = 0; i < segmentCount; i ++) {
			String strokeColor = parseString();
			ArrayList<LatLng> coordinates = new ArrayList<LatLng>();
			int coordinateCount = parseInt();
			for(int l = 0; l < coordinateCount; l ++) {
				// Each value is read as a float and truncated toward zero, so 6583712.9 becomes
				// 6583712 before conversion.
				int x = (int)parseFloat();
				int y = (int)parseFloat();
				coordinates.add(convertToLatLng(x, y));
			}
			JourneyPathPart newSegment = new JourneyPathPart(strokeColor, coordinates);
			segments.add(newSegment);
		}
		return new Response<JourneyPathPart>(getRawData(), segments);
	}
	
	
	/**
	 * Builds an RT90 position from the two grid values as given and converts it to WGS84 for
	 * Google Maps.
	 */
	private LatLng convertToLatLng(int lat, int lng) {
		RT90Position rt90 = new RT90Position(lat, lng);
		WGS84Position wgs84 = rt90.toWGS84();
		return new LatLng(wgs84.getLatitude(), wgs84.getLongitude());
	}
	
}
