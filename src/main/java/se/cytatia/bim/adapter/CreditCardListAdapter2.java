/*
 * Binds a list of CreditCardInfo entries to list rows, filling in each row's name, masked card
 * number and card-type image. getView hands every row to getRowView, which inflates the layout
 * given to the constructor only when no recycled row is offered. It caches the row's child views
 * in a holder kept as the view's tag. Count, items and row contents are all read from the list
 * reference held by this adapter.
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

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.CreditCardInfo;

public class CreditCardListAdapter2 extends ArrayAdapter<CreditCardInfo> {
    private LayoutInflater inflater;
    private int layoutResource;
    private Context context;
    private List<CreditCardInfo> creditCards;
	
	public CreditCardListAdapter2(Context context, int layoutResource, int textViewResourceId, List<CreditCardInfo> CreditCardInfoList) {
		super(context, layoutResource,textViewResourceId, CreditCardInfoList);
		this.context = context;
		this.layoutResource = layoutResource;
		this.creditCards = CreditCardInfoList;
		this.inflater = LayoutInflater.from(context);
		
	}

    @Override
    public int getCount() {
        // The count comes from the list reference kept by this adapter, so it follows that list as
        // it stands when the list view asks.
        return creditCards.size();
    }

    @Override
    public CreditCardInfo getItem(int position) {
        return creditCards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the index, so ids do not stay with an entry if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent, layoutResource);
    }

    @SuppressWarnings("deprecation")
	private View getRowView(int position, View convertView, ViewGroup parent, int resource) {
    	CreditCardListViewHolder holder;  
        View view;  
  
        if (convertView == null) {  
            // Inflated without a parent, so layout attributes on the row's root are not resolved
            // against the list.
            view = inflater.inflate(resource, null);  
  
            holder = new CreditCardListViewHolder();  
            holder.nameView = (TextView) view.findViewById(R.id.ticket_purchase_credit_card_row_name);
            holder.numberView = (TextView) view.findViewById(R.id.ticket_purchase_credit_card_row_number);
            holder.imageView = (ImageView) view.findViewById(R.id.ticket_purchase_credit_card_image);
            // Keeping the holder as the tag lets recycled rows skip the findViewById lookups.
            view.setTag(holder);  
        } else {  
            view = convertView;  
            // A recycled row must carry a CreditCardListViewHolder tag; a view inflated elsewhere
            // would fail this cast.
            holder = (CreditCardListViewHolder) view.getTag();  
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
        
        // The type must be non-null and is matched exactly and case-sensitively: "Visa" gets the
        // Visa image, but "VISA" falls through to the generic new-card image. The Swish match uses
        // the localized string resource.
        if (holder.imageView != null) {
            if (credcitCardInfo.getCreditCardType().equals("Visa"))
            	holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.credit_card_type_visa));
            
            else if (credcitCardInfo.getCreditCardType().equals("MasterCard"))
            	holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.credit_card_type_mastercard));
            
            else if (credcitCardInfo.getCreditCardType().equals(context.getString(R.string.swish)))
            	holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.swish));
            else
            	holder.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.credit_card_new));
            
        }

        return view;  
    }
    
    
    /**
     * One holder per inflated row, reused each time that row is rebound to another position.
     */
    static class CreditCardListViewHolder {
    	TextView nameView;
    	TextView numberView;
    	ImageView imageView;
    }

}
