/*
 * Decodes a journey search reply field by field in a fixed order: a last-modified string, then a
 * journey count, with each journey holding its route links, each route link holding its deviations
 * and line details, and the journey's ticket fields after them. Each read takes the next value, so
 * adding, removing or reordering any read shifts every later field. The journeys are wrapped in a
 * SearchResult and returned in a Response without the raw text.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.parsers;

import com.quarozo.Karlstadsbuss.core.http.Parser;
import com.quarozo.Karlstadsbuss.core.http.Response;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.Deviation;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.Journey;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.RouteLink;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.SearchResult;

import java.text.ParseException;
import java.util.ArrayList;

public class SearchResultsParser extends Parser<SearchResult> {

	public SearchResultsParser() {}
	public SearchResultsParser(String rawText) {
		super.setRawData(rawText);
	}
	
	@Override
	public void setRawData(String rawText) {
		super.setRawData(rawText);
	}

	@Override
	public Response<SearchResult> parseResponseObject() throws ParseException {
		String lastModified = parseString();
		ArrayList<Journey> journeys = new ArrayList<Journey>();
		
		int journeyCount = parseInt();
		// A journey count of zero yields an empty journey list, and the same holds for the route
		// link and deviation counts below.
		for(int i = 0; i < journeyCount; i ++) {
			int journeyId = parseInt();
			String cancellationText = parseString();
			int numberOfReplacements = parseInt();
			ArrayList<RouteLink> routeLinks = new ArrayList<RouteLink>();

			int routeLinkCount = parseInt();
			for(int l = 0; l < routeLinkCount; l ++) {
				int fromStationId = parseInt();
				String fromStationName = parseString();
				String fromStationNameLabel = parseString();
				boolean fromStationIsTimingPoint = parseBoolean();
				// The group flags for both stations are kept as strings, not parsed as booleans.
				String fromStationIsGroup = parseString();
				int fromStationDirection = parseInt();
				String fromStationExternalRefId = parseString();
				String toStationName = parseString();
				boolean toStationIsTimingPoint = parseBoolean();
				String toStationIsGroup = parseString();
				boolean toStationShowTime = parseBoolean();
				String toStationExternalRefId = parseString();
				String toStationExternalHafasId = parseString();
				int toStationDirection = parseInt();
				String toStationNameLabel = parseString();
				ArrayList<Deviation> deviations = new ArrayList<Deviation>();
				int deviationCount = parseInt();
				// Each deviation is three consecutive values: title, text and severity.
				for(int d = 0; d < deviationCount; d ++) {
					String deviationTitle = parseString();
					String deviationText = parseString();
					int deviationSeverity = parseInt();
					deviations.add(new Deviation(deviationTitle, deviationText, deviationSeverity));
				}
				
				String lineNumber = parseString();
				// A description only follows a non-empty line number.
				String lineDescription = null;
				if(lineNumber.length() > 0) {
					lineDescription = parseString();
				}
				// The line mode comes right after the line number when that number is empty, and
				// after the description otherwise; in the empty case lineDescription stays null.
				int lineMode = parseInt();
				String lineColor = parseString();
				int passingWalk = parseInt();
				String lineTowards = parseString();
				
				// Arguments are positional and must match the order of RouteLink's constructor.
				routeLinks.add(new RouteLink(fromStationId, fromStationName, fromStationNameLabel,
											 fromStationIsTimingPoint, fromStationIsGroup, fromStationDirection,
											 fromStationExternalRefId, toStationName, toStationIsTimingPoint,
											 toStationIsGroup, toStationShowTime, toStationExternalRefId,
											 toStationExternalHafasId, toStationDirection, toStationNameLabel,
											 deviations, lineNumber, lineDescription, lineMode, lineColor,
											 passingWalk, lineTowards));
			}
			// These four ticket fields come once per journey, after all of its route links.
			int ticketPriceId = parseInt();
			String ticketPriceText = parseString();
			boolean salesRestricted = parseBoolean();
			int bookingRestrictedNumber = parseInt();
			journeys.add(new Journey(journeyId, cancellationText, numberOfReplacements, routeLinks,  ticketPriceId, ticketPriceText, salesRestricted, bookingRestrictedNumber));
		}
		SearchResult parsedResult = new SearchResult(lastModified, journeys);
		return new Response<SearchResult>(parsedResult);
	}
	
}
