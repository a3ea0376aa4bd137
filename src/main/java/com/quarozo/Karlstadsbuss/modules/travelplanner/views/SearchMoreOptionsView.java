/*
 * Shows the extra search options and forwards each tap to a ViewListener set through setListener.
 * The options are shortest travel versus few changes, both operators versus one, a via stop and a
 * reset. The host marks the chosen option through the setIcon methods, each of which checks one
 * option of a pair and clears the other, so at most one per pair shows a checkmark. The via stop
 * name is shown or cleared through setViaStopName and resetViaPoint.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.views.KBRelativeLayout;

/**
 * View for picking search preferences like the shortest or less changes, bus operator
 * etc.
 *
 */

public class SearchMoreOptionsView extends KBRelativeLayout implements View.OnClickListener
{
    // views for different options
    TextView      shortestTravelText, fewChangesText, bothOperatorsText, karlstadOperatorText,
            viaPointText, resetText;
    LinearLayout viaStopOption;

    /**
     * Set through setListener; it must be in place before the first click, because onClick calls
     * it without a check.
     */
    ViewListener  viewListener;

    public interface ViewListener
    {
        void onShortTravel();

        void onFewChanges();

        void onMultipleBusOperators();

        void onSingleBusOperator();

        void onChooseStationClicked();

        void onResetClicked();
    }

    public SearchMoreOptionsView(Context context)
    {
        super(context);
    }

    public SearchMoreOptionsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SearchMoreOptionsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate()
    {
        // Binds the option views and sends their clicks here. viaPointText only displays the
        // chosen stop and gets no click handler, while its whole row, viaStopOption, does.
        super.onFinishInflate();

        this.shortestTravelText = (TextView) findViewById(R.id.editTextShortestTravel);
        this.fewChangesText = (TextView) findViewById(R.id.editTextFewChanges);
        this.bothOperatorsText = (TextView) findViewById(R.id.editTextBothBusOperators);
        this.karlstadOperatorText = (TextView) findViewById(R.id.editTextKarlstadOperator);
        this.viaStopOption = (LinearLayout) findViewById(R.id.viaStopOption);
        this.resetText = (TextView) findViewById(R.id.editTextReset);
        this.viaPointText = (TextView) findViewById(R.id.viaPoint);

        this.resetText.setOnClickListener(this);
        this.shortestTravelText.setOnClickListener(this);
        this.fewChangesText.setOnClickListener(this);
        this.bothOperatorsText.setOnClickListener(this);
        this.karlstadOperatorText.setOnClickListener(this);
        this.viaStopOption.setOnClickListener(this);
    }

    public void setListener(ViewListener listener)
    {
        this.viewListener = listener;
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches on view id, so a click from a view with an id not listed here is ignored.
        if(v.getId() == R.id.editTextShortestTravel)
        {
            //shortest travel
            this.viewListener.onShortTravel();
        }
        else if(v.getId() == R.id.editTextFewChanges)
        {
            //few changes
            this.viewListener.onFewChanges();
        }
        else if(v.getId() == R.id.editTextBothBusOperators)
        {
            // operators
            this.viewListener.onMultipleBusOperators();
        }
        else if(v.getId() == R.id.editTextKarlstadOperator)
        {
            //one operator
            this.viewListener.onSingleBusOperator();
        }
        else if(v.getId() == R.id.viaStopOption)
        {
            // via stop
            this.viewListener.onChooseStationClicked();
        }
        else if(v.getId() == R.id.editTextReset)
        {
            // reset view
            this.viewListener.onResetClicked();
        }
    }

    /**
     * Tell the user that shortest travel is selected
     */
    public void setIconShortTravel()
    {
        // Puts the checkmark in the right-hand drawable slot by resource id. The other option of
        // the pair is cleared by passing null for every drawable.
        this.shortestTravelText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                R.drawable.ic_checkmark_default, 0);
        this.fewChangesText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

    }

    public void setIconFewChanges()
    {
        this.fewChangesText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                R.drawable.ic_checkmark_default, 0);
        this.shortestTravelText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * Tell the user that options operators is selected
     */
    public void setIconBothOp()
    {
        this.bothOperatorsText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                R.drawable.ic_checkmark_default, 0);

        this.karlstadOperatorText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    public void setIconSingleOp()
    {
        this.karlstadOperatorText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                R.drawable.ic_checkmark_default, 0);
        this.bothOperatorsText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    public void resetViaPoint()
    {
        this.viaPointText.setText("");
    }

    public void setViaStopName(String name)
    {
        // name must not be null, since toString is called on it.
        this.viaPointText.setText(name.toString());
    }
}
