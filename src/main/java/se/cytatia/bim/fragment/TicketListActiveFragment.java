/*
 * Lists the tickets that TicketHandler reports as active and shows an empty-state image and texts
 * when there are none. newInstance stores a status in the arguments. onActivityCreated subscribes
 * to ticket state changes, copies the active tickets into activeTickets and binds that list
 * through the adapter. OnTicketStateChanged reloads the list on each change, and onDestroy
 * unsubscribes. A row click asks the host activity to start the ticket at that position.
 */
package se.cytatia.bim.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.cytatia.bim.OnBimArchiveActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.adapter.TicketListActiveConsumedAdapter;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.service.OnTicketStateChange;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.AnalyticsTracker;

public class TicketListActiveFragment extends SuperListFragment implements OnTicketStateChange {
    private View rootView;
    private OnBimArchiveActivityFragmentListener archiveListener;
    protected TicketListActiveConsumedAdapter adapter;

    private TextView emptyListHeader;
    private TextView emptyListBody;
    private ImageView emptyListImage;

    /**
     * Backing list handed to the adapter, so the adapter sees additions here once
     * notifyDataSetChanged is called.
     */
    private ArrayList<Ticket> activeTickets = new ArrayList<Ticket>();

    /**
     * Stores the status under the key that getActiveTicketStatus reads back.
     */
    public static TicketListActiveFragment newInstance(Ticket.TicketStatus active) {
        TicketListActiveFragment fragment = new TicketListActiveFragment();
        Bundle args = new Bundle();
        args.putSerializable("TicketListFragment-TicketStatus-type", active);
        fragment.setArguments(args);
        return fragment;
    }

    protected Ticket.TicketStatus getActiveTicketStatus() {
        return (Ticket.TicketStatus) getArguments().getSerializable("TicketListFragment-TicketStatus-type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ticket_list_fragment, container, false);

        emptyListImage = (ImageView) rootView.findViewById(R.id.ticket_list_empty_list_imageview);
        emptyListHeader = (TextView) rootView.findViewById(R.id.ticket_list_empty_list_header_txt);
        emptyListBody = (TextView) rootView.findViewById(R.id.ticket_list_empty_list_boody_txt);

        return rootView;
    }

    /**
     * Passes the row position straight to the host; the meaning of the false flag is defined by
     * the listener.
     */
    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {

        archiveListener.onStartTicket(position, false);

        super.onListItemClick(list, view, position, id);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any exception while loading is reported to analytics, and the empty state is shown
        // instead of a list.
        try {
            TicketHandler.getInstance(getActivity()).registerForTicketState(this);

            ArrayList<Ticket> tickets = TicketHandler.getInstance(getActivity()).getActiveTicketList();
            /** Support for Android API < 8 **/
            if (Build.VERSION.SDK_INT > 7) {
                activeTickets.addAll(tickets);
            } else {
                for (Ticket ticket : tickets) {
                    activeTickets.add(ticket);
                }
            }
            if (activeTickets.size() == 0) {
                setEmptyListVisibility(View.VISIBLE);
            } else {
                setEmptyListVisibility(View.INVISIBLE);
            }

            adapter = new TicketListActiveConsumedAdapter(getActivity(), R.layout.ticket_list_row_active_consumed,
                    activeTickets, 0);

            setListAdapter(adapter);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
            setEmptyListVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies one visibility to the image, header and body together. Their image and texts are set
     * only when showing the empty state, so hiding them leaves the previous content in place.
     */
    private void setEmptyListVisibility(int visibility) {
        emptyListImage.setVisibility(visibility);
        emptyListHeader.setVisibility(visibility);
        emptyListBody.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            emptyListImage.setImageResource(R.drawable.ticket_archive_empty_list);
            emptyListHeader.setText(getString(R.string.ticket_archive_active_ticket_list_header_txt));
            emptyListBody.setText(getString(R.string.ticket_archive_active_ticket_list_boody_txt));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TicketHandler.getInstance(getActivity()).removeForTicketState(this);
    }

    /**
     * The host activity must implement OnBimArchiveActivityFragmentListener, or attaching fails
     * with a ClassCastException.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            archiveListener = (OnBimArchiveActivityFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
        }
    }

    /**
     * Clears the adapter, copies the current active list into activeTickets, updates the empty
     * state and refreshes the rows. If this fails, the failure is reported and the empty-state
     * views are hidden.
     */
    @Override
    public void OnTicketStateChanged() {
        try {
            adapter.clear();
            ArrayList<Ticket> tickets = TicketHandler.getInstance(getActivity()).getActiveTicketList();
            /** Support for Android API < 8 **/
            if (Build.VERSION.SDK_INT > 7) {
                activeTickets.addAll(tickets);
            } else {
                for (Ticket ticket : tickets) {
                    activeTickets.add(ticket);
                }
            }
            if (activeTickets.size() == 0) {
                setEmptyListVisibility(View.VISIBLE);
            } else {
                setEmptyListVisibility(View.INVISIBLE);
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
            setEmptyListVisibility(View.INVISIBLE);
        }
    }
}
