/*
 * Renders inactive tickets as rows, each with a show-ticket button that reports its row index to
 * an OnClickBimListener. getView stores the current position in the button's tag on every bind,
 * and the click handler reads that tag when clicked, so recycled rows report the right index. Each
 * row shows the type icon, the translated type name, an expiry one year after the ticket's
 * creation time, and a whole-unit price. Period tickets get a duration prefix before the price.
 */
package se.cytatia.bim.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import se.cytatia.bim.BimResourceLookup;
import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.language.Localizer;

public class TicketListInactiveAdapter extends ArrayAdapter<Ticket> {
	
	private LayoutInflater inflater;
	private final int layoutResource;
	private final List<Ticket> tickets;
	private OnClickBimListener listener;
	

	public TicketListInactiveAdapter(Context context, int layoutResource, List<Ticket> tickets, OnClickBimListener listener) {
		super(context, layoutResource, tickets);
		
        this.layoutResource = layoutResource;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tickets = tickets;
        this.listener = listener;
    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	TicketListInactiveViewHolder holder;
    	View currentRow = convertView;
    	if(convertView == null) {
    		currentRow = inflater.inflate(layoutResource, parent, false);
    		holder = new TicketListInactiveViewHolder(currentRow);
    		currentRow.setTag(holder);
    		// Setting the tag here and in the recycle branch means a reused button always carries
    		// the position it now shows.
    		holder.showTicketButton.setTag(position);

    	} else {
    		holder = (TicketListInactiveViewHolder) currentRow.getTag();
    		holder.showTicketButton.setTag(position);
    	}
    	Ticket ticket = tickets.get(position);
    	
    	int resId = BimResourceLookup.getResIdForTicketType(ticket.getTypeIconId());
    	holder.iconView.setImageResource(resId);
    	
		holder.typeView.setText(Localizer.translateTicketTypeName(ticket.getType()));
		holder.expiryView.setText(formatExpiryDate(ticket.getTicketCreateDateTime()));

        // The price is cut at the first dot, so "120.00" gives "120". The else branch runs only
        // when split returns nothing, as with ".".
        String[] priceSplit = ticket.getPrice().split("\\.");
        if (priceSplit.length > 0) {
        	holder.priceView.setText(priceSplit[0]);	
        } else {
            holder.priceView.setText(ticket.getPrice());
        }
        
        String periodInfo = "";
        if (ticket.isPeriod()) {
            // Integer division by 60 truncates, so a minimum validity of 90 gives 1 and 1440 gives
            // 24.
            long validDuration = ticket.getMinimumValidityDuration() / 60;
            periodInfo = getContext().getString(R.string.ticket_archive_period_ticket, validDuration) + " ";
        }
        // Reads back the price set above and prefixes it, giving the period text, a space, then
        // "120". Non-period tickets get an empty prefix.
        holder.priceView.setText(periodInfo + holder.priceView.getText().toString());
        // A new click listener replaces the old one on each bind. The listener passed to the
        // constructor must be non-null when a click happens.
        holder.showTicketButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick((Integer)v.getTag());
			}
		});
		return currentRow;
	}

	/**
	 * Adds one calendar year to the creation time in the device's default time zone and formats it
	 * as year-month-day hour:minute. A 29 February creation pins to 28 February.
	 */
	private String formatExpiryDate(long creationTimeStamp) {
		Calendar creationDate = Calendar.getInstance();
		creationDate.setTimeInMillis(creationTimeStamp);
		creationDate.add(Calendar.YEAR, 1);

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return format.format(creationDate.getTime());
	}

    /**
     * Caches one row's views so that rebinding avoids findViewById.
     */
    static class TicketListInactiveViewHolder {
        ImageView iconView;
        TextView typeView;
        TextView expiryView;
        TextView priceView;
		private Button showTicketButton;

        TicketListInactiveViewHolder(View v) {
        	iconView = (ImageView) v.findViewById(R.id.ticket_list_row_type_ticket_icon);
        	typeView = (TextView) v.findViewById(R.id.ticket_list_row_type);
        	expiryView = (TextView) v.findViewById(R.id.ticket_list_row_ticket_expiry);
        	priceView = (TextView) v.findViewById(R.id.ticket_list_row_ticket_price);
        	showTicketButton = (Button) v.findViewById(R.id.ticket_list_row_show_ticket_button);
        }
    }
}
