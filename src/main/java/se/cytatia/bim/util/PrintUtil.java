/*
 * Debug-logging helpers: one prints a ticket pattern's valid-time end in UTC and its first two
 * colours, the other turns an HTTP request's parameters into one log line. Both call Log.d only
 * when debugLogEnabled is set, though both still read their inputs when it is off.
 */
package se.cytatia.bim.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.constants.BimNetworkMessages;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.http.SHHttpMethod;

public class PrintUtil {

    /**
     * True only when both ALLOW_DEBUG and DEBUG_EVERYTHING are set.
     */
    private static final boolean debugLogEnabled = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;

    public static void debugRemovePrintTemplatesUtcTime(String LOG_TAG, TicketPattern tp) {

        if(debugLogEnabled) Log.d(LOG_TAG, "debugRemovePrintTemplatesUtcTime");
        SimpleDateFormat inFormatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        inFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        ValidTime va = tp.getValidTime();
        // The colour list must hold at least two entries, since these reads run even when logging
        // is off.
        Integer color1 = tp.getColorList().get(0);
        Integer color2 = tp.getColorList().get(1);
        if(debugLogEnabled){
            Log.d(LOG_TAG, "t[]"+inFormatUTC.format(va.getEnd())+" :"+va.getEnd());
            Log.d(LOG_TAG, "c[]:"+color1+" : "+color2+" : "+Integer.toHexString(color1)+ " : "+Integer.toHexString(color2));
        }

    }

    public static void logNetworkTraffic(String logTag, SHHttpMethod shHttpMethod){
        List<NameValuePair> params;
        try{
            // logTag doubles as the method name: only a tag equal to SHHttpMethod.POST or GET gets
            // past here, while null, any other tag, or an exception while reading parameters
            // returns with nothing logged.
            if(logTag != null && logTag.equals(SHHttpMethod.POST)){
                params = URLEncodedUtils.parse(shHttpMethod.getPostBody());
            }
            else if(logTag != null && logTag.equals(SHHttpMethod.GET)){
                params = shHttpMethod.getParams();
                if(params == null){
                    params = new ArrayList<>();
                }
                // The url pair is added to the list getParams returned, not to a copy, and comes
                // last, so it is printed only when DEBUG_SERVER_COMMUNICATION_DATA is on.
                params.add(new BasicNameValuePair("url", shHttpMethod.getUrl()));
            }else return;
        }catch (Exception e){
            return;
        }
        if(params == null)return;

        StringBuilder m = new StringBuilder(logTag);
        m.append(" ");
        for (NameValuePair nameValuePair : params) {
            // A parameter named "m" is shown with its pretty name; with
            // DEBUG_SERVER_COMMUNICATION_DATA off the loop stops at the first other parameter, so
            // [m=5, a=1] yields "POST m( name ) 5" and drops a.
            if(nameValuePair.getName().equals("m")){
                m.append(nameValuePair.getName());
                m.append("( ");
                m.append(BimNetworkMessages.getPrettyName(nameValuePair.getValue()));
                m.append(" ) ");
                m.append(nameValuePair.getValue());
                m.append("\n");
            }else if(BimConstants.DEBUG_SERVER_COMMUNICATION_DATA){
                m.append(nameValuePair.getName());
                m.append(": ");
                m.append(nameValuePair.getValue());
                m.append(" ");
            }else{
                break;
            }
        }
        if ( debugLogEnabled ){
            Log.d("BimNetwork", m.toString());
        }
    }
}
