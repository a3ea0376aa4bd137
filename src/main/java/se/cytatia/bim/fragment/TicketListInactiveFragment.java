/*
 * Shows the user's inactive tickets and lets the user activate one through a confirmation dialog
 * that displays the computed validity window. The first load runs synchronously in
 * onActivityCreated. Ticket state changes start an InactiveTicketLoadTask, which fetches off the
 * main thread and applies the result in onPostExecute. The fragment registers with TicketHandler
 * in onActivityCreated and onStart, and unregisters in onStop and onDestroy. Taps arrive both
 * through onListItemClick and through the adapter's onClick callback; both open the same dialog,
 * and mActivationDialogShowing lets only one dialog be open at a time. The host activity must
 * implement OnBimArchiveActivityFragmentListener.
 */
package se.cytatia.bim.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.cytatia.bim.OnBimArchiveActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.adapter.OnClickBimListener;
import se.cytatia.bim.adapter.TicketListInactiveAdapter;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.service.OnTicketStateChange;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.DateTimeUtil;

public class TicketListInactiveFragment extends SuperListFragment implements OnClickBimListener, OnTicketStateChange
{
    /**
     * A compile-time constant; when it is false, the debug log branch in showActivateTicketDialog
     * never runs.
     */
    private static final boolean debugLogging = BimConstants.DEBUG_EVERYTHING;

    protected TicketListInactiveAdapter mAdapter;

    private OnBimArchiveActivityFragmentListener mActivityListener;

    /**
     * Final and shared with the adapter. Each load or reload appends to this same instance.
     */
    private final ArrayList<Ticket> mInactiveTickets = new ArrayList<Ticket>();

    private ImageView mEmptyListImageView;
    private TextView mEmptyListHeaderText;
    private TextView mEmptyListBodyText;
    private View mRootView;

    /**
     * Set when a dialog is shown and cleared by each of the dialog's three callbacks. While it is
     * true, further taps do nothing.
     */
    private boolean mActivationDialogShowing;

    public static TicketListInactiveFragment newInstance(Ticket.TicketStatus type)
    {
        TicketListInactiveFragment f = new TicketListInactiveFragment();

        Bundle args = new Bundle();
        args.putSerializable("TicketListFragment-TicketStatus-type", type);
        f.setArguments(args);

        return f;
    }

    public TicketListInactiveFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.ticket_list_fragment, container, false);

        mEmptyListImageView = (ImageView) mRootView.findViewById(R.id.ticket_list_empty_list_imageview);
        mEmptyListHeaderText = (TextView) mRootView.findViewById(R.id.ticket_list_empty_list_header_txt);
        mEmptyListBodyText = (TextView) mRootView.findViewById(R.id.ticket_list_empty_list_boody_txt);

        return mRootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The dialog is built from the adapter's ticket at that position; the index itself is
        // passed along but not used.
        showActivateTicketDialog((int) position, mAdapter.getItem(position));

        // The host gets onFinish(DEFAULT) right after the dialog call, whether or not the guard
        // actually opened a dialog.
        mActivityListener.onFinish(FinishMsgId.DEFAULT);

        super.onListItemClick(l, v, position, id);
    }

    /**
     * 
     * @param itemClickIndex
     *            index of the clicked item; currently unused
     */
    private void showActivateTicketDialog(final int itemClickIndex, final Ticket activeTicket)
    {
        // A second tap while a dialog is up (for example, a quick double tap) returns here, so
        // dialogs do not stack.
        if (mActivationDialogShowing)
        {
            if (debugLogging)
            {
                Log.d("TicketListInactiveFragment", "Not showing activate ticket dialog, another one is already present");
            }

            return;
        }

        // mark the dialog as showing
        mActivationDialogShowing = true;

        // TicketHandler computes the activation window for this ticket. Its UTC start and end are
        // converted to server-local text and formatted into the dialog body.
        ValidTime activationTime = TicketHandler.getInstance(getActivity()).getCalculatedActivationTime(activeTicket);
        String startTime = DateTimeUtil.getServerLocalDateTimeFromUtc(activationTime.getStart());
        String endTime = DateTimeUtil.getServerLocalDateTimeFromUtc(activationTime.getEnd());

        // start with setting up the dialog
        final BimErrorDialogFragment fragment = BimErrorDialogFragment.newInstance(getString(R.string.ticket_list_active_dialog_title_str), getString(
                R.string.ticket_list_active_dialog_boody_str, startTime, endTime),
                R.string.ticket_list_active_dialog_positive_button_str, R.string.ticket_list_active_dialog_negative_button_str);

        fragment.setCallback(new BimDialogFragmentListener()
        {
            @Override
            public void onPositiveButton()
            {
                // The activation result decides the host callback: on success the host starts the
                // ticket view, otherwise it is handed the ticket through the no-valid-pattern
                // path.
                if (TicketHandler.getInstance(getActivity()).activateTicket(activeTicket))
                {
                    mActivityListener.onStartTicket(999666, true);
                }
                else
                {
                    mActivityListener.onStartTicketNoValidPattern(999666, activeTicket);
                }

                fragment.dismiss();
                // The flag is cleared after dismissing, so the next tap can open a new dialog.
                mActivationDialogShowing = false;
            }

            @Override
            public void onNegativeButton()
            {
                fragment.dismiss();
                mActivationDialogShowing = false;
            }

            @Override
            public void onDismiss()
            {
                // Clearing the flag here as well covers dismissals that bypass both buttons, so
                // the guard cannot stay stuck on true.
                mActivationDialogShowing = false;
            }
        });

        fragment.show(getActivity().getSupportFragmentManager(), "fire Tickets");
    }

    /**
     * Load up all the inactive ticket data and register for ticket state changes.
     */
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        try
        {
            ArrayList<Ticket> tempTicketList = TicketHandler.getInstance(getActivity()).getInactiveTicketList();
            // lets add all the data
            if (android.os.Build.VERSION.SDK_INT > 7)
            {
                mInactiveTickets.addAll(tempTicketList);
            }
            else
            {
                for (Ticket ticket : tempTicketList)
                {
                    mInactiveTickets.add(ticket);
                }
            }

            // An empty fetch shows the empty-state views with their inactive-list texts; otherwise
            // they are hidden with INVISIBLE.
            if (mInactiveTickets.size() == 0)
            {
                setEmptyViewVisibility(View.VISIBLE);
            }
            else
            {
                setEmptyViewVisibility(View.INVISIBLE);
            }

            // Registering here, after the list is filled, means state changes from now on trigger
            // InactiveTicketLoadTask.
            TicketHandler.getInstance(getActivity()).registerForTicketState(this);

            // Passing this as the adapter's OnClickBimListener routes row-level clicks to onClick,
            // which opens the same dialog as onListItemClick.
            mAdapter = new TicketListInactiveAdapter(getActivity(), R.layout.ticket_list_row_inactive, mInactiveTickets, this);

            setListAdapter(mAdapter);

            getListView().setSelector(R.drawable.ticket_list_row_selector_bg);
        }
        catch (Exception e)
        {
            AnalyticsTracker.getInstance().reportException(e);

            // Any failure while loading is reported, and the empty state is shown.
            setEmptyViewVisibility(View.VISIBLE);
        }
    }

    /**
     * Visibility goes to all three views, but the image and texts are set only when the views
     * become visible; hiding leaves their content as it was.
     */
    private void setEmptyViewVisibility(int visibility)
    {
        mEmptyListImageView.setVisibility(visibility);
        mEmptyListHeaderText.setVisibility(visibility);
        mEmptyListBodyText.setVisibility(visibility);

        if (visibility == View.VISIBLE)
        {
            mEmptyListImageView.setImageResource(R.drawable.ticket_archive_empty_list);
            mEmptyListHeaderText.setText(getString(R.string.ticket_archive_inactive_ticket_list_header_txt));
            mEmptyListBodyText.setText(getString(R.string.ticket_archive_inactive_ticket_list_boody_txt));
        }

    }

    public void onStart()
    {
        super.onStart();
        // Pairs with onStop, so state changes reach this fragment only between onStart and onStop.
        TicketHandler.getInstance(getActivity()).registerForTicketState(this);
    }

    public void onStop()
    {
        super.onStop();
        TicketHandler.getInstance(getActivity()).removeForTicketState(this);
    }

    public void onDestroy()
    {
        super.onDestroy();
        // A second removal, matching the registration made in onActivityCreated.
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
                    + " must implement OnBimActivityFragmentListener");
        }
    }

    @Override
    public void OnTicketStateChanged()
    {
        // Each notification starts a new load task, so the list is fetched off the main thread and
        // not inside the notifier's call.
        executeTask(new InactiveTicketLoadTask());
    }

    /**
     * Same path as onListItemClick: open the activation dialog for the adapter's ticket, then tell
     * the host onFinish(DEFAULT).
     */
    public void onClick(int position)
    {
        showActivateTicketDialog(position, mAdapter.getItem(position));

        mActivityListener.onFinish(FinishMsgId.DEFAULT);
    }

    /**
     * The API level check keeps executeOnExecutor off older platforms, which is why the NewApi
     * lint warning is suppressed.
     */
    @SuppressLint("NewApi")
    private void executeTask(AsyncTask<Object, ?, ?> task)
    {
        if (android.os.Build.VERSION.SDK_INT >= 11)
        {
            // The shared thread pool lets this task run in parallel, not queued behind other
            // AsyncTasks on the serial default executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            task.execute();
        }
    }

    /**
     * doInBackground fetches on a worker thread; onPostExecute runs on the main thread, where
     * touching the adapter and views is allowed.
     */
    class InactiveTicketLoadTask extends AsyncTask<Object, Integer, ArrayList<Ticket>>
    {

        @Override
        protected ArrayList<Ticket> doInBackground(Object... params)
        {
            return loadInactiveTickets(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Ticket> tickets)
        {
            applyLoadedTickets(tickets);
        }

        /**
         * Returns null when the fetch throws, after reporting the exception; applyLoadedTickets
         * treats null as a failed load.
         */
        protected ArrayList<Ticket> loadInactiveTickets(Object... params)
        {
            ArrayList<Ticket> tempTicketList = null;

            try
            {
                tempTicketList = TicketHandler.getInstance(getActivity()).getInactiveTicketList();
            }
            catch (Exception e)
            {
                AnalyticsTracker.getInstance().reportException(e);
            }

            return tempTicketList;
        }

        protected void applyLoadedTickets(ArrayList<Ticket> tempTicketList)
        {
            try
            {
                if (tempTicketList != null)
                {
                    // Clears the adapter before appending, so the fetched list replaces the old
                    // rows.
                    mAdapter.clear();

                    // lets add all the data
                    if (android.os.Build.VERSION.SDK_INT > 7)
                    {
                        mInactiveTickets.addAll(tempTicketList);
                    }
                    else
                    {
                        for (Ticket ticket : tempTicketList)
                        {
                            mInactiveTickets.add(ticket);
                        }
                    }

                    // Example: a fetched list of 0 tickets shows the empty state, while 3 tickets
                    // hide it and the adapter is then notified to redraw.
                    if (mInactiveTickets.size() == 0)
                    {
                        setEmptyViewVisibility(View.VISIBLE);
                    }
                    else
                    {
                        setEmptyViewVisibility(View.INVISIBLE);
                    }

                    mAdapter.notifyDataSetChanged();
                }
                else
                {
                    // On a failed fetch the adapter is left untouched and only the empty-state
                    // views are hidden.
                    setEmptyViewVisibility(View.INVISIBLE);
                }
            }
            catch (Exception e)
            {
                AnalyticsTracker.getInstance().reportException(e);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }
}
