/*
 * Shows the user's consumed tickets as a list, filled from TicketHandler's consumed-ticket list
 * when the activity is created, with an empty-state image and texts shown when nothing is loaded.
 * The fragment registers itself with TicketHandler for ticket state changes in onActivityCreated
 * and unregisters in onDestroy; each notification clears the adapter and appends a freshly fetched
 * list. A tap passes the row position to the hosting activity. A long press opens a confirmation
 * dialog that deletes that ticket from the database by id. The host activity must implement
 * OnBimArchiveActivityFragmentListener, and onAttach enforces this.
 */
package se.cytatia.bim.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.cytatia.bim.OnBimArchiveActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.adapter.TicketListActiveConsumedAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.service.OnTicketStateChange;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.AnalyticsTracker;

public class TicketListConsumedFragment extends SuperListFragment implements AdapterView.OnItemLongClickListener, OnTicketStateChange
{
    /**
     * Null until onActivityCreated builds it over mConsumedTickets, so code that reaches it before
     * then ends up in that method's exception handler.
     */
    protected TicketListActiveConsumedAdapter mAdapter;

    private OnBimArchiveActivityFragmentListener mActivityListener;
    /**
     * The same list object is passed to the adapter. It is created in the constructor, so it is
     * never null, and every load appends to it.
     */
    private ArrayList<Ticket> mConsumedTickets;

    private ImageView mEmptyListImageView;
    private TextView mEmptyListHeaderText;
    private TextView mEmptyListBodyText;
    private View mRootView;

    /**
     * Saves the status in the arguments Bundle so it survives fragment re-creation;
     * getActiveTicketStatus reads it back under the same key.
     */
    public static TicketListConsumedFragment newInstance(Ticket.TicketStatus type)
    {
        TicketListConsumedFragment f = new TicketListConsumedFragment();

        Bundle args = new Bundle();
        args.putSerializable("TicketListFragment-TicketStatus-type", type);
        f.setArguments(args);

        return f;
    }

    /**
     * Works only on instances built by newInstance; with no arguments Bundle, getArguments()
     * returns null and this call throws.
     */
    protected Ticket.TicketStatus getActiveTicketStatus()
    {
        return (Ticket.TicketStatus) getArguments().getSerializable("TicketListFragment-TicketStatus-type");
    }

    public TicketListConsumedFragment()
    {
        mConsumedTickets = new ArrayList<Ticket>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.ticket_list_fragment, container, false);

        mEmptyListImageView = (ImageView) mRootView.findViewById(R.id.ticket_list_empty_list_imageview);
        mEmptyListHeaderText = (TextView) mRootView.findViewById(R.id.ticket_list_empty_list_header_txt);
        mEmptyListBodyText = (TextView) mRootView.findViewById(R.id.ticket_list_empty_list_boody_txt);

        return mRootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The host receives the row position, not the ticket id, so the host's list must be in the
        // same order as this one.
        mActivityListener.onStartConsumedTicket((int) position);

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Takes the database id from the adapter's ticket at that row. Returning true consumes the
        // long press, so no ordinary click follows it.
        showRemoveConsumedDialog(mAdapter.getItem(position).get_Id(), position);

        return true;
    }

    private void showRemoveConsumedDialog(final long ticketId, final int listIndex)
    {
        final BimDialogFragment fragment = BimDialogFragment.newInstance(R.string.ticket_list_consumed_dialog_title_str, R.string.ticket_list_consumed_dialog_boody_str,
                R.string.ticket_list_consumed_dialog_positive_button_str, R.string.ticket_list_consumed_dialog_negative_button_str);

        fragment.setCallback(new BimDialogFragmentListener()
        {
            @Override
            public void onPositiveButton()
            {
                // Only the database row is removed here. The on-screen list changes only when
                // OnTicketStateChanged reloads it.
                TicketHandler.getInstance(getActivity()).removeConsumedTicketFromDb(ticketId);

                fragment.dismiss();
            }

            @Override
            public void onNegativeButton()
            {
                fragment.dismiss();
            }

            @Override
            public void onDismiss()
            {
            }
        });

        fragment.show(getActivity().getSupportFragmentManager(), "fire Tickets");
    }

    /**
     * Load up all the consumed ticket data and register for ticket state changes.
     */
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        try
        {
            // Registration is undone in onDestroy; until then every state change reloads this
            // list.
            TicketHandler.getInstance(getActivity()).registerForTicketState(this);

            ArrayList<Ticket> tempTicketList = TicketHandler.getInstance(getActivity()).getConsumedTicketList();

            // lets add all the data
            if (android.os.Build.VERSION.SDK_INT > 7)
            {
                mConsumedTickets.addAll(tempTicketList);
            }
            else
            {
                for (Ticket ticket : tempTicketList)
                {
                    mConsumedTickets.add(ticket);
                }
            }

            // An empty fetch (size 0) shows the empty-state views; any ticket hides them with
            // INVISIBLE, which still keeps their layout space.
            if (mConsumedTickets.size() == 0)
            {
                setEmptyViewVisibility(View.VISIBLE);
            }
            else
            {
                setEmptyViewVisibility(View.INVISIBLE);
            }

            // The adapter is handed mConsumedTickets itself, and later reloads append to that same
            // list before calling notifyDataSetChanged.
            mAdapter = new TicketListActiveConsumedAdapter(getActivity(), R.layout.ticket_list_row_active_consumed, mConsumedTickets, 1);

            setListAdapter(mAdapter);

            // Long presses go through this listener; plain taps arrive through onListItemClick.
            getListView().setOnItemLongClickListener(this);
        }
        catch (Exception e)
        {
            // Any failure while loading is reported, and the empty state is shown so the screen is
            // not left blank.
            AnalyticsTracker.getInstance().reportException(e);

            setEmptyViewVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies one visibility to all three empty-state views, and resets the image and both texts
     * on every call, including when hiding them.
     */
    private void setEmptyViewVisibility(int visibility)
    {
        mEmptyListImageView.setVisibility(visibility);
        mEmptyListHeaderText.setVisibility(visibility);
        mEmptyListBodyText.setVisibility(visibility);

        mEmptyListImageView.setImageResource(R.drawable.ticket_archive_empty_list);
        mEmptyListHeaderText.setText(getString(R.string.ticket_archive_consumed_ticket_list_header_txt));
        mEmptyListBodyText.setText(getString(R.string.ticket_archive_consumed_ticket_list_boody_txt));
    }

    public void onDestroy()
    {
        super.onDestroy();

        TicketHandler.getInstance(getActivity()).removeForTicketState(this);
    }

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try
        {
            mActivityListener = (OnBimArchiveActivityFragmentListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnBimArchiveActivityFragmentListener");
        }
    }

    @Override
    public void OnTicketStateChanged()
    {
        try
        {
            // Clears the adapter first so the reload replaces the old rows instead of adding to
            // them, then appends the fetched list.
            mAdapter.clear();

            ArrayList<Ticket> tempTicketList = TicketHandler.getInstance(getActivity()).getConsumedTicketList();

            // lets add all the data
            if (android.os.Build.VERSION.SDK_INT > 7)
            {
                mConsumedTickets.addAll(tempTicketList);
            }
            else
            {
                for (Ticket ticket : tempTicketList)
                {
                    mConsumedTickets.add(ticket);
                }
            }

            // Redraws the list only after the new tickets are in place.
            mAdapter.notifyDataSetChanged();

            if (mConsumedTickets.size() == 0)
            {
                setEmptyViewVisibility(View.VISIBLE);
            }
            else
            {
                setEmptyViewVisibility(View.INVISIBLE);
            }
        }
        catch (Exception e)
        {
            AnalyticsTracker.getInstance().reportException(e);

            // On a failed reload, the failure is reported and the empty-state views are hidden.
            setEmptyViewVisibility(View.INVISIBLE);
        }
    }
}
