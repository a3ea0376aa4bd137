/*
 * Fills spinner rows from a list of CreditCardInfo entries, showing each card's name, masked
 * number and type icon. getView hands every row to getRowView, which inflates the layout once per
 * row and caches its child views in a holder tag. The row at index 2 also shows a header view. If
 * picking the icon throws, the exception is reported, the stored card table is cleared and the
 * authentication PIN preference is reset.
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
import java.util.Locale;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class CreditCardSpinnerAdapter extends ArrayAdapter<CreditCardInfo> {
    private LayoutInflater inflater;
    private int layoutResource;
    private Context context;
    private List<CreditCardInfo> creditCards;
	
	public CreditCardSpinnerAdapter(Context context, int layoutResource, int textViewResourceId, List<CreditCardInfo> CreditCardInfoList) {
		super(context, layoutResource,textViewResourceId, CreditCardInfoList);
		this.context = context;
		this.layoutResource = layoutResource;
		this.creditCards = CreditCardInfoList;
		this.inflater = LayoutInflater.from(context);
		
	}

    @Override
    public int getCount() {
        // The count comes from the list reference kept by this adapter.
        return creditCards.size();
    }

    @Override
    public CreditCardInfo getItem(int position) {
        return creditCards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the index and is not tied to a particular card.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent, layoutResource);
    }

    @SuppressWarnings("deprecation")
	private View getRowView(int position, View convertView, ViewGroup parent, int resource) {
    	CreditCardSpinnerViewHolder holder;  
        View view;  
  
        if (convertView == null) {  
            // Inflated without a parent, so layout attributes on the row's root are not resolved
            // against the spinner.
            view = inflater.inflate(resource, null);  
  
            holder = new CreditCardSpinnerViewHolder();  
            holder.nameView = (TextView) view.findViewById(R.id.ticket_purchase_credit_card_row_name);
            holder.numberView = (TextView) view.findViewById(R.id.ticket_purchase_credit_card_row_number);
            holder.imageView = (ImageView) view.findViewById(R.id.ticket_purchase_credit_card_image);
            view.setTag(holder);  
        } else {  
            view = convertView;  
            // A recycled row must carry a CreditCardSpinnerViewHolder tag, or this cast fails.
            holder = (CreditCardSpinnerViewHolder) view.getTag();  
        }  

        
        CreditCardInfo credcitCardInfo = creditCards.get(position);

        // ListView rows/columns
        if (holder.nameView != null) {
        	holder.nameView.setText(credcitCardInfo.getName());
        }
        
        if (holder.numberView != null) {
        	holder.numberView.setText(credcitCardInfo.getCreditCardMaskedNumber());
        	holder.numberView.setVisibility(View.VISIBLE);
        }

        holder.imageView.setVisibility(View.VISIBLE);

        // Only the entry at index 2 shows the header. Both branches are needed because a recycled
        // row that once sat at index 2 would otherwise keep its header. The layout must contain
        // R.id.header, or findViewById returns null and this line throws.
        if(position==2)
        {
        	view.findViewById(R.id.header).setVisibility(View.VISIBLE);
        }
        else
        {
        	view.findViewById(R.id.header).setVisibility(View.GONE);
        }
        
        
        if (holder.imageView != null) {
        	// The try covers only the icon choice, so name and number are already set when
        	// something here fails.
        	try
        	{
	            // Visa and MasterCard are upper-cased in the default locale before comparing, so
	            // "visa" and "Visa" both match. Swish is still compared exactly against the string
	            // resource.
	            if (credcitCardInfo.getCreditCardType().toUpperCase(Locale.getDefault()).equals("VISA"))
	            	holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.credit_card_type_visa));
	            
	            else if (credcitCardInfo.getCreditCardType().toUpperCase(Locale.getDefault()).equals("MASTERCARD"))
	            	holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.credit_card_type_mastercard));
	            
	            else if (credcitCardInfo.getCreditCardType().equals(context.getString(R.string.swish)))
	            	holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.swish));
	            else
	            	holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.credit_card_new));
        	}
        	catch (Exception e)
        	{
    		    // Any exception in the icon choice, for example from a null card type, is reported
    		    // first. Then every stored card is deleted and the PIN preference is set to the
    		    // default string. The row is still returned, keeping whatever image it showed
    		    // before.
    		    AnalyticsTracker.getInstance().reportException(e);

                // Clear the stored card info and reset the PIN code
                CreditCardHandler.getInstance(context).deleteAllCreditCardInfoTable();
                PrefUtil.setAutheticationPinCode(context, context.getString(R.string.default_pref_string));

        	}
        }

        return view;  
    }
    
    /**
     * One holder per inflated row, reused each time that row is rebound.
     */
    static class CreditCardSpinnerViewHolder {
    	TextView nameView;
    	TextView numberView;
    	ImageView imageView;
    }

}
