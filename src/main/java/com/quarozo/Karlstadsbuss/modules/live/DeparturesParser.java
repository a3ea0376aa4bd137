/*
 * Turns a raw server response into BusDeparture objects. It reads a leading count, then for each
 * departure a line number, a time, a departed flag, a designation, a stop name and a route id, in
 * that order. The list is returned with the raw data in a Response.
 */
package com.quarozo.Karlstadsbuss.modules.live;

import com.quarozo.Karlstadsbuss.core.http.Parser;
import com.quarozo.Karlstadsbuss.core.http.Response;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class DeparturesParser extends Parser<BusDeparture>
{

    public DeparturesParser() {
	    super();
    }

    public DeparturesParser(String rawData) {
        super();
        super.setRawData(rawData);
    }

    @Override
    public void setRawData(String rawData) {
	    super.setRawData(rawData);
    }

    @Override
    public Response<BusDeparture> parseResponseObject() throws ParseException {
	    ArrayList<BusDeparture> departures = new ArrayList<BusDeparture>();
	    
	    
	    int count = parseInt();
	    for (int i=0;i<count;i++) {
	    	
		    int lineNumber = parseInt();
		    // This is transmitted as an ISO 8601 date.
		    Date departureTime = parseTime("yyyy-MM-dd'T'HH:mm:SS'+'SSSS");
		    String departedString = parseString(); 
		    // "T" gives departed and valid, "N" gives not departed and not valid, and any other
		    // value gives not departed but valid. BusDeparture then moves a valid departed entry
		    // whose time is still ahead to one minute ago.
		    boolean departed = "T".equals(departedString);
		    boolean validDeparted = !"N".equals(departedString);		     
		    String designation = parseString();
		    String stopName = parseString();
		    String routeId = parseString();
		    
		    BusDeparture departure = new BusDeparture(stopName, lineNumber, designation, departureTime, routeId, departed, validDeparted);
	    	departures.add(departure);
	    }
	    return new Response<BusDeparture>(getRawData(), departures);
    }

}
