package se.cytatia.bim.util.datastructure;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Use this to avoid ridiculous amount of boilerplate (adding namevaluepair after namevaluepair)
 * 
 * Ex: <br>
 * NameValuePairListBuilder.createBuilder().append("utid", targetStreet).getList();
 * 
 */
public class NameValuePairListBuilder
{
	private List<NameValuePair> list;

	public static NameValuePairListBuilder createBuilder()
	{
		return new NameValuePairListBuilder();
	}

	private NameValuePairListBuilder()
	{
		list = new ArrayList<NameValuePair>();
	}

	public NameValuePairListBuilder append(final String key, final String value)
	{
		list.add(new BasicNameValuePair(key, value));
		return this;
	}

	public List<NameValuePair> getList()
	{
		// Returns the builder's own list rather than a copy, so any append after this call also
		// changes a list already handed out.
		return this.list;
	}
}
