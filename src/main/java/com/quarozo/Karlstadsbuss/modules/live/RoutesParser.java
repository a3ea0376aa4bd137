/*
 * Turns a raw server response into BusRoute objects: a leading count, then a name and a time for
 * each route, returned with the raw data in a Response. Each BusRoute fixes its departed flag when
 * it is built, so the results reflect the clock at parse time.
 */
package com.quarozo.Karlstadsbuss.modules.live;

import com.quarozo.Karlstadsbuss.core.http.Parser;
import com.quarozo.Karlstadsbuss.core.http.Response;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class RoutesParser extends Parser<BusRoute>
{

    public RoutesParser() {
	    super();
    }

    public RoutesParser(String rawData) {
        super();
        super.setRawData(rawData);
    }

    @Override
    public void setRawData(String rawData) {
	    super.setRawData(rawData);
    }

    @Override
    public Response<BusRoute> parseResponseObject() throws ParseException {
	    ArrayList<BusRoute> routes = new ArrayList<BusRoute>();
	    
	    int count = parseInt();
	    for (int i=0;i<count;i++) {
		    String routeName = parseString();
		    // This is transmitted as an ISO 8601 date.
		    Date routeTime = parseTime("yyyy-MM-dd'T'HH:mm:SS'+'SSSS"); 
		    BusRoute route = new BusRoute(routeName, routeTime);
	    	routes.add(route);
	    }
	    return new Response<BusRoute>(getRawData(), routes);
    }

}
