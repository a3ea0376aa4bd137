/*
 * Lists purchasable ticket types, each with a count, a price and decrease/increase buttons. Button
 * clicks pass the row's TicketType to an OnTicketPurchaseListener. The adapter never changes
 * counts itself, so the listener must update them and refresh the list. Rows are looked up with
 * findViewById on every bind instead of through a holder. Whether increase is enabled depends on
 * the row's own count and on a flag set through setHideAllIncreaseBtns.
 */
package se.cytatia.bim.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.cytatia.bim.BimResourceLookup;
import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.TicketType;
import se.cytatia.bim.fragment.OnTicketPurchaseListener;
import se.cytatia.resourceutil.FontUtils;
import se.cytatia.resourceutil.TextViewCustomFont;

public class TicketPurchaseTypeListAdapter extends ArrayAdapter<TicketType> {

    private LayoutInflater inflater;
    private final int layoutResource;
    private final List<TicketType> ticketTypes;
    private OnTicketPurchaseListener listener;
    private Context context;
	private boolean hideIncreaseButtons;

    public TicketPurchaseTypeListAdapter(Context context, int layoutResource, List<TicketType> ticketTypes, OnTicketPurchaseListener listener) {
        super(context, layoutResource, ticketTypes);
        this.context = context;
        this.layoutResource = layoutResource;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.ticketTypes = ticketTypes;
        this.listener = listener;
    }

    /**
     * Sums the counts across every type in the list. An empty list gives 0.
     */
    private int getTotalNumberOfTickets() {
		int sumAllTickets = 0;
		for (TicketType ticketType : ticketTypes ) {
			sumAllTickets += ticketType.getNumberOfTickets();
		}
		return sumAllTickets;
	}

	/**
     * The getView() method is where we actually "fill out" each row of the ListView.
     * It gets called automatically by the ListView, so we can safely assume it will
     * always be showing the data at the current position.
     */
	@NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

    	View currentRow = null;

    	if(convertView == null) {
    		currentRow = inflater.inflate(layoutResource, parent, false);
    	} else {
    		currentRow = convertView;
    	}

        final TicketType ticketType = ticketTypes.get(position);

        // A null entry leaves the row exactly as inflated or as recycled from another position.
        if(ticketType != null) {
            // UI elements
        	TextViewCustomFont st = (TextViewCustomFont) currentRow.findViewById(R.id.ticket_purchase_ticket_type);
        	TextView nbrTicketsView = (TextView) currentRow.findViewById(R.id.ticket_purchase_ticket_number_of_tickets);
            TextView priceView = (TextView) currentRow.findViewById(R.id.ticket_purchase_ticket_type_price);

            // ListView rows/columns
            nbrTicketsView.setText(String.valueOf(ticketType.getNumberOfTickets()));
            // The count is rebuilt from the int here and parsed back further down to choose the
            // visibility.
            nbrTicketsView.setTypeface(FontUtils.getArial(getContext()));

            // Default text sizes, smaller on hdpi and mdpi screens
            Pair<Float, Float> textSizes = new Pair<Float, Float>(17.0f, 18.0f);

            // Only exact densities of 240 and 160 dpi get smaller sizes. Any other value, such as
            // 213, keeps 17 and 18 sp. The first size in each pair is for the special type label
            // and the second for other names.
            int density = this.getContext().getResources().getDisplayMetrics().densityDpi;
            if (density == (int) 240) {
                textSizes = new Pair<Float, Float>(15.5f, 16.5f);
            } else if (density == (int) 160) {
                textSizes = new Pair<Float, Float>(14.5f, 14.5f);
            }

            // The type whose name equals this string resource gets a fixed replacement label.
            // Every other name is padded with a newline above and below and uses the second size.
            if (ticketType.getName().equals(context.getString(R.string.ticket_types_you_stu_sen))){
                st.setText(context.getString(R.string.ticket_purchase_hard_coded_ticket_type));
                st.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizes.first);
            }
            else{
                st.setText( "\n" + ticketType.getName() + "\n" );
                st.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizes.second);
            }

            String curency = context.getString(R.string.swedish_curency_kr);
            // Casting truncates the price, so 49.9 shows "49" followed by a space and the currency
            // string.
            priceView.setText((int)ticketType.getPrice() + " "+ curency);

            // Decrease button
            ImageView decreaseView = (ImageView) currentRow.findViewById(R.id.ticket_purchase_ticket_decrease);
            decreaseView.setTag(position);

            // Decrease can only be pressed while this type's count is above zero.
            decreaseView.setEnabled(ticketType.getNumberOfTickets() > 0);
            decreaseView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					listener.onDecrease(ticketType);
				}
			});

            // Increase button
            ImageView increaseView = (ImageView) currentRow.findViewById(R.id.ticket_purchase_ticket_increase);
            increaseView.setTag(position);

            increaseView.setEnabled(getTotalNumberOfTickets() < 10);

            increaseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    listener.onIncrease(ticketType);
                }
            });

            //Show/hide increase/decrease buttons..
            Integer number = Integer.parseInt(nbrTicketsView.getText().toString());
            // A count of zero hides the decrease button but keeps its space, and shows the price.
            // Any other count shows the button and hides the price in the same spot.
            if (number == 0){
            	decreaseView.setVisibility(View.INVISIBLE);
            	priceView.setVisibility(View.VISIBLE);
            }
            else{
            	decreaseView.setVisibility(View.VISIBLE);
            	priceView.setVisibility(View.INVISIBLE);
            }

            // This sets the final enabled state for increase. It is off when this row's count is
            // exactly 10 or the hide flag is set, and on otherwise.
            if (number == 10 || hideIncreaseButtons){
            	increaseView.setEnabled(false);
            }
            else{
            	increaseView.setEnabled(true);
            }

            ImageView typeIconView = (ImageView) currentRow.findViewById(R.id.ticket_purchase_ticket_type_icon);
            // The type's icon id is mapped to a drawable resource, as the ticket list adapters do.
            int typeIconId = BimResourceLookup.getResIdForTicketType(ticketType.getIconId());
            typeIconView.setImageResource(typeIconId);
        }

        return currentRow;
    }

	/**
	 * The flag is read only in getView, so rows already on screen change only when they are
	 * redrawn, for example after notifyDataSetChanged.
	 */
	public void setHideAllIncreaseBtns(boolean hideAllIncreaseBtns) {
		hideIncreaseButtons = hideAllIncreaseBtns;
	}

}
