/*
 * Renders tickets as rows of either an active or a consumed ticket list. The list type fixed at
 * construction is passed to each new holder, which greys out the text and shows a stamp for
 * consumed rows. getView fills in the type icon, the whole-unit price, the translated type name,
 * and the valid-from and valid-to dates and times. Old-format tickets use timestamps formatted
 * without a time zone. Other tickets convert UTC timestamps to server-local text, which is then
 * split into a date part and a time part.
 */
package se.cytatia.bim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.cytatia.bim.BimResourceLookup;
import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.DateTimeUtil;

public class TicketListActiveConsumedAdapter extends ArrayAdapter<Ticket> {
	
	/**
	 * Values for listType. Only LIST_CONSUMED_TICKETS changes how rows are styled.
	 */
	public static final int LIST_ACTIVE_TICKETS = 0;
	public static final int LIST_CONSUMED_TICKETS = 1;
	
	private LayoutInflater inflater;
	private final int layoutResource;
	private final List<Ticket> tickets;
	private Context context;
	/**
	 * The constructor always overwrites this default of 0, which equals LIST_ACTIVE_TICKETS.
	 */
	private int listType = 0;

	public TicketListActiveConsumedAdapter(Context context, int layoutResource, List<Ticket> tickets, int listType) {
		super(context, layoutResource, tickets);
		
		this.context = context;
		this.listType = listType;
        this.layoutResource = layoutResource;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tickets = tickets;
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	TicketListActiveConsumedViewHolder holder;
    	View currentRow = convertView;
    	if(convertView == null) {
    		// The colour is looked up only for new rows, because the holder constructor applies it
    		// once.
    		int textColor = context.getResources().getColor(R.color.kb_graywhite);
    		// Inflated against the parent but not attached, so the root's layout attributes apply
    		// and the list view adds the row itself.
    		currentRow = inflater.inflate(layoutResource, parent, false);
    		holder = new TicketListActiveConsumedViewHolder(currentRow, listType, textColor);
    		currentRow.setTag(holder);
    	} else {
    		// Recycled rows keep the styling set when they were inflated. That is consistent
    		// because one adapter has a single listType for all its rows.
    		holder = (TicketListActiveConsumedViewHolder) currentRow.getTag();
    	}
    	Ticket ticket = tickets.get(position);
    	
    	int resId = BimResourceLookup.getResIdForTicketType(ticket.getTypeIconId());
    	holder.typeIconView.setImageResource(resId);
    	
        // The price is cut at its first dot, so "120.00" shows "120". The else branch runs only
        // when split drops everything, as with "." alone, in which case the raw price is shown.
        String[] split = ticket.getPrice().split("\\.");
        if (split.length > 0) {
            holder.priceView.setText(split[0]);	
        } else {
        	holder.priceView.setText(ticket.getPrice());
        }

        holder.typeView.setText(Localizer.translateTicketTypeName(ticket.getType()));
        
        String validFrom = "";
        String validTo = "";
        // Old-format tickets carry timestamps formatted without a time zone. All others convert
        // UTC stamps to server-local date-time text.
        if (ticket.isOldTimeFormat()) {
            long validFromTime = ticket.getOldFormatActivationTimeStamp();
        	long expirationTime = ticket.getOldFormatActivationEndTimeStamp();
        	validFrom = DateTimeUtil.getUnspecifiedTimeZoneDateTime(validFromTime);
        	validTo = DateTimeUtil.getUnspecifiedTimeZoneDateTime(expirationTime);
        } else {
        	long validFromTimeUtc = ticket.getActivationTimeStampUtc();
        	long expirationTimeUtc = ticket.getActivationEndTimeStampUtc();
        	validFrom = DateTimeUtil.getServerLocalDateTimeFromUtc(validFromTimeUtc);
        	validTo = DateTimeUtil.getServerLocalDateTimeFromUtc(expirationTimeUtc);
        
        }
        // Both strings must contain a space, so that something like "<date> <time>" gives the date
        // at [0] and the time at [1]. Text with no space makes the [1] access throw
        // ArrayIndexOutOfBoundsException.
        String[] validFromSplit = validFrom.split(" ");
        String[] validToSplit = validTo.split(" ");
        holder.validFromDateView.setText(validFromSplit[0]);
        holder.validToDateView.setText(validToSplit[0]);
        holder.validFromTimeView.setText(validFromSplit[1]);
        holder.validToTimeView.setText(validToSplit[1]);
        
        return currentRow;    	
    }

    /**
     * Holds one inflated row's views, already styled for the list type when it was created.
     */
    static class TicketListActiveConsumedViewHolder {
        public ImageView typeIconView = null;
        public TextView priceView = null;
        public TextView typeView = null;      
        public TextView validFromDateView = null;
        public TextView validToDateView = null;
        public TextView validFromTimeView = null;
        public TextView validToTimeView = null;

        private TextView validFromLabelView;

        private TextView validToLabelView;

        private TextView showTicketButton;

        /**
         * The holder looks up the row's views and, for consumed lists, recolours the text, shows
         * the stamp icon and swaps the button text. Active rows get no explicit styling, so they
         * rely on the layout's defaults.
         */
        TicketListActiveConsumedViewHolder(View v, int listType, int color) {
            typeIconView = (ImageView) v.findViewById(R.id.ticket_list_row_active_consumed_type_ticket_icon);
            
            priceView = (TextView) v.findViewById(R.id.ticket_list_row_active_consumed_ticket_price);
            // The currency view is needed here only to recolour it, so it is not kept as a field.
            TextView curencyView = (TextView) v.findViewById(R.id.ticket_list_row_active_consumed_ticket_curency);

            typeView = (TextView) v.findViewById(R.id.ticket_list_row_active_consumed_type);

            validFromLabelView = (TextView) v.findViewById(R.id.ticket_list_row_active_consumed_valid_from_label);
            validToLabelView = (TextView) v.findViewById(R.id.ticket_list_row_active_consumed_valid_to_label);
            validFromDateView = (TextView) v.findViewById(R.id.ticket_list_row_active_consumed_valid_from_date);
            validToDateView = (TextView) v.findViewById(R.id.ticket_list_row_active_consumed_valid_to_date);            
            validFromTimeView = (TextView) v.findViewById(R.id.ticket_list_row_active_consumed_valid_from_time);
            validToTimeView = (TextView) v.findViewById(R.id.ticket_list_row_active_consumed_valid_to_time);  
            
            validToTimeView = (TextView) v.findViewById(R.id.ticket_list_row_active_consumed_valid_to_time);  
            showTicketButton = (TextView) v.findViewById(R.id.ticket_list_row_show_ticket_button);
            View consumedStampIcon = v.findViewById(R.id.ticket_list_row_consumed_stamp_icon);

            // Every recoloured view, the stamp icon and the button must exist in the layout used
            // for consumed lists, or these calls throw.
            if (listType == LIST_CONSUMED_TICKETS) {
            	typeView.setTextColor(color);
            	priceView.setTextColor(color);
            	curencyView.setTextColor(color);
            	validFromLabelView.setTextColor(color);
            	validToLabelView.setTextColor(color);
            	validFromDateView.setTextColor(color);            
            	validToDateView.setTextColor(color);
            	validToTimeView.setTextColor(color);
            	validFromTimeView.setTextColor(color);
            	consumedStampIcon.setVisibility(View.VISIBLE);
            	showTicketButton.setText(R.string.ticket_list_row_consumed_show_ticket_button);
            }
        }
    }
}
