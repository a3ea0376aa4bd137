/*
 * Shows one activated ticket as a card inside a view flipper and keeps its wall clock, validity
 * countdown and animated validity pattern up to date. newInstance stores the ticket and ticket
 * count in the argument bundle. onCreateView inflates and fills the front view, then calls onTick,
 * which reschedules itself for each new minute. Timer callbacks, template-state callbacks and
 * lifecycle steps do no work themselves: they post message codes to the nested handler, which
 * holds the fragment only weakly and runs the matching update. onStart leads to a subscription to
 * the TimeTicker, onDestroy removes it along with the TemplateHandler registration, and the
 * fragment state only ever moves from ACTIVE to CONSUMED.
 */
package se.cytatia.bim.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import se.cytatia.bim.BimResourceLookup;
import se.cytatia.bim.OnFragmentActivityListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.OnTemplateStateChange;
import se.cytatia.bim.service.OnTimerService;
import se.cytatia.bim.service.TemplateHandler;
import se.cytatia.bim.service.TimeTicker;
import se.cytatia.bim.ticket.DestinationTextView;
import se.cytatia.bim.ticket.OnBimTimer;
import se.cytatia.bim.ticket.TextViewStrokeCustom;
import se.cytatia.bim.ticket.TicketTemplateAnimationView;
import se.cytatia.bim.ticket.TicketValidTimerView;
import se.cytatia.bim.timekeeping.TimeKeeper;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.DateTimeUtil;
import se.cytatia.bim.util.GUIUtils;
import se.cytatia.bim.util.PrefUtil;

/**
 * Lint's ValidFragment check is suppressed because the class has a constructor with an argument;
 * if the system recreates the fragment it uses the empty constructor, so startPaused goes back to
 * false.
 */
@SuppressLint("ValidFragment")
public class TicketFragment extends SuperFragment implements OnTemplateStateChange, OnTimerService, OnBimTimer {
    /**
     * When true, a time read from a clock that the TimeKeeper does not trust is shown with a
     * trailing asterisk.
     */
    private static final boolean showDebugMarker = BimConstants.DEBUG_EVERYTHING;
    /**
     * Static, so it is shared by every instance. updateCurrentTime sets it when it shows the
     * asterisk, and the handler clears it and redraws the time once the TimeKeeper trusts the
     * clock again.
     */
    private static boolean clockUntrusted = false;

    /**
     * Message codes for TicketFragmentHandler. Callers remove a code before sending it again, so
     * at most one copy of each kind is waiting in the queue.
     */
    protected static final int START_TEMPLATE_ANIMATION = 8468;
    protected static final int UPDATE_TEMPLATE_LOCAL_TIME = 8470;
    protected static final int ON_ANIMATION_TIMER_ELAPSED = 8471;
    protected static final int ON_TIMER_ELAPSED = 4370;
    protected static final int UPDATE_TIMER_AND_RECALCULATE = 4371;
    protected static final int SUBSCRIBE_ON_TICK = 4372;
    protected static final int TIMER_TICKET_VALID_TIME_CALC = 513;

    /**
     * ACTIVE drives the live countdown. CONSUMED switches the timer view to its physics update,
     * and nothing in this class sets the state back.
     */
    public enum TicketFragmentState {
        ACTIVE, CONSUMED
    }

    private View rootView;
    private LinearLayout ticketTimeLayout;
    private View expiredView;
    private TicketValidTimerView validTimerView;

    private Ticket ticket;

    private ViewAnimator viewFlipper;

    private TextView typeText;

    private TextView itemNumberText;
    private DestinationTextView fromDestinationView;
    private DestinationTextView toDestinationView;
    private TextView priceText;
    private TextView currentTimeText;
    protected TicketTemplateAnimationView ticketTemplateAnimationView = null;
    protected TextViewStrokeCustom textViewStrokeCustom = null;
    private OnFragmentActivityListener activityListener;
    /**
     * Created as a field initialiser, so it already exists before any lifecycle callback or thread
     * can post to it.
     */
    private final TicketFragmentHandler handler = new TicketFragmentHandler(this);
    /**
     * Becomes true after the first valid-time tick has passed startPaused to the animation view,
     * so later ticks do not override pauses made by onMadeInactive or onMadeActive.
     */
    private boolean pauseApplied;
    private boolean startPaused = false;
    private TicketFragmentState state = TicketFragmentState.ACTIVE;

    // Posts a local time update every second
    Thread clockUpdateThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                handler.removeMessages(UPDATE_TEMPLATE_LOCAL_TIME);
                handler.sendEmptyMessage(UPDATE_TEMPLATE_LOCAL_TIME);
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
            }
        }
    });

    /**
     * Called by the TimeTicker once SUBSCRIBE_ON_TICK has registered this fragment. The
     * calculation runs on the handler, and a tick that has not been handled yet is dropped in
     * favour of the new one.
     */
    @Override
    public void onSecondTick(long elapsedTime) {
        handler.removeMessages(TIMER_TICKET_VALID_TIME_CALC);
        handler.sendEmptyMessage(TIMER_TICKET_VALID_TIME_CALC);
    }

    /**
     * The ticket and count travel in the bundle and survive recreation. startPaused only goes
     * through the constructor, so it is lost if the system rebuilds the fragment.
     */
    public static TicketFragment newInstance(Ticket ticket, String ticketCount, boolean startPaused) {
        TicketFragment fragment = new TicketFragment(startPaused);
        Bundle args = new Bundle();
        args.putSerializable("TicketFragment-Ticket", ticket);
        args.putString("TicketFragment-nbr-of-tickets", ticketCount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Depends on newInstance having set the arguments; the key must match the one used there.
     */
    private Ticket getTicket() {
        return (Ticket) getArguments().getSerializable("TicketFragment-Ticket");
    }

    private String getTicketCount() {
        return getArguments().getString("TicketFragment-nbr-of-tickets");
    }

    /**
     * No-argument constructor used when the framework recreates the fragment.
     */
    public TicketFragment() {
    }

    public TicketFragment(boolean startPaused) {
        this.startPaused = startPaused;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failed registration is only reported to analytics, and the fragment then gets no
        // template updates.
        try {
            TemplateHandler.getInstance(getActivity()).registerForTemplateStatusChange(this);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ticket_main, container, false);
        // The ticket must be read here, before setTicketId and setupFrontView use it.
        ticket = getTicket();
        viewFlipper = (ViewAnimator) rootView.findViewById(R.id.viewFlipper);

        // Install the front view of the flipper
        View frontView = inflater.inflate(R.layout.ticket_front_view, null, false);

        View backGround = frontView.findViewById(R.id.ticket_front_view_main_layout);
        if (backGround != null) {
            backGround.setBackgroundResource(R.drawable.ticket_bg);
        }

        ticketTimeLayout = (LinearLayout) frontView.findViewById(R.id.ticket_front_ticket_time_layout);
        expiredView = frontView.findViewById(R.id.ticket_front_view_expired);
        validTimerView = (TicketValidTimerView) frontView.findViewById(R.id.ticket_front_remaining_circle_clock);
        // The elapsed callbacks this view triggers only post messages to the handler (see
        // onElapsedTime and onElapsedAnimationTime).
        validTimerView.setCalbackListener(this);

        viewFlipper.addView(frontView);

        ticketTemplateAnimationView = (TicketTemplateAnimationView) rootView.findViewById(R.id.ticket_front_ticket_template_animation_view);
        textViewStrokeCustom = (TextViewStrokeCustom) rootView.findViewById(R.id.ticket_front_ticket_animation_textviewstrokecustom);
        textViewStrokeCustom.setTicketId(ticket.getTicketId());

        // Must be found before setupFrontView sets its typeface and before onTick writes the time
        // into it.
        currentTimeText = (TextView) rootView.findViewById(R.id.ticket_front_ticket_animation_curent_time);
        setupFrontView(frontView);

        // Shows the current time at once and schedules the next refresh for the start of the next
        // minute.
        onTick();

        /** Get the dpi of the device **/
        if (!GUIUtils.isTablet(getActivity())) {
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            float logicalDensity = metrics.density;

            /*** Hide some text when dpi < 160 **/
            if (logicalDensity < 1) {
                frontView.findViewById(R.id.ticket_front_ticket_from_label).setVisibility(View.GONE);
                frontView.findViewById(R.id.ticket_front_ticket_to_label).setVisibility(View.GONE);
                frontView.findViewById(R.id.ticket_front_valid_label).setVisibility(View.GONE);
                frontView.findViewById(R.id.ticket_front_valid_label).setVisibility(View.GONE);
                frontView.findViewById(R.id.ticket_front_ticket_footnote_include_view).setVisibility(View.GONE);
            }

            if (logicalDensity < 1.5) {
                frontView.findViewById(R.id.ticket_front_valid_label).setVisibility(View.GONE);
                frontView.findViewById(R.id.ticket_front_ticket_footnote_include_view).setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Fills the front view from the ticket. The OCR-B asset font is used for ticket data, and the
     * Arial asset font for labels, validity times, the phone number and the current-time text.
     */
    private void setupFrontView(View view1) {

        Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "fonts/ocrb.ttf");
        long activeTicketUtcTime = 0, endTicketUtcTime = 0;

        ImageView imageView = (ImageView) view1.findViewById(R.id.ticket_front_ticket_type_ticket_icon);
        imageView.setImageResource(BimResourceLookup.getResIdForTicketType(ticket.getTypeIconId() + 10));

        typeText = (TextView) view1.findViewById(R.id.ticket_front_ticket_type_ticket_type);
        typeText.setTypeface(tf);
        typeText.setText(ticket.getType().toUpperCase(Locale.getDefault()));

        // Reuses typeText, so afterwards the field refers to the travel-type view. That view keeps
        // its layout text unless the ticket is a period ticket.
        typeText = (TextView) view1.findViewById(R.id.ticket_front_ticket_type_ticket_travel_type);
        typeText.setTypeface(tf);
        if (ticket.isPeriod()) {
            typeText.setText("PERIOD");
        }

        itemNumberText = (TextView) view1.findViewById(R.id.ticket_front_ticket_type_ticket_item_number);
        itemNumberText.setTypeface(tf);
        itemNumberText.setText(getTicketCount());

        priceText = (TextView) view1.findViewById(R.id.ticket_front_ticket_type_ticket_price);
        priceText.setTypeface(tf);

        // A comma decimal separator becomes a dot; for example "26,50" is shown as "26.50 KR".
        priceText.setText(ticket.getPrice().replace(',', '.') + " KR");

        setupDestinations(tf, view1);

        // Nothing happens if the layout has no ferry icon view.
        View ferry = view1.findViewById(R.id.ticket_front_ferry_icon);
        /** If ferry ticket make ferry icon visible. **/
        if (ferry != null) {
            ferry.setVisibility(ticket.getIsFerry() ? View.VISIBLE : View.INVISIBLE);
        }

        tf = Typeface.createFromAsset(getResources().getAssets(), "fonts/arial.ttf");
        currentTimeText.setTypeface(tf);
        TextView tview = (TextView) view1.findViewById(R.id.ticket_front_ticket_from_label);
        tview.setTypeface(tf);
        tview = (TextView) view1.findViewById(R.id.ticket_front_ticket_to_label);
        tview.setTypeface(tf);
        tview = (TextView) view1.findViewById(R.id.ticket_front_valid_label);
        tview.setTypeface(tf);

        String timeStampStart2String;
        String timeStampEnd2String;
        // Old-format tickets carry timestamps without a time zone and are shown as they are; newer
        // ones carry UTC and are converted to server local time. getCurrentTime makes the same
        // choice, so the countdown compares values in the same time base.
        if (ticket.isOldTimeFormat()) {
            activeTicketUtcTime = ticket.getOldFormatActivationTimeStamp();
            endTicketUtcTime = ticket.getOldFormatActivationEndTimeStamp();
            timeStampStart2String = DateTimeUtil.getUnspecifiedTimeZoneDateTime(activeTicketUtcTime);
            timeStampEnd2String = DateTimeUtil.getUnspecifiedTimeZoneDateTime(endTicketUtcTime);
        } else {
            activeTicketUtcTime = ticket.getActivationTimeStampUtc();
            endTicketUtcTime = ticket.getActivationEndTimeStampUtc();
            timeStampStart2String = DateTimeUtil.getServerLocalDateTimeFromUtc(activeTicketUtcTime);
            timeStampEnd2String = DateTimeUtil.getServerLocalDateTimeFromUtc(endTicketUtcTime);
        }

        TextView fromView = (TextView) view1.findViewById(R.id.ticket_front_ticket_from_valid_time);
        tview = (TextView) view1.findViewById(R.id.ticket_front_ticket_from_valid_time);
        tview.setTypeface(tf);
        fromView.setTypeface(tf);
        fromView.setText(timeStampStart2String);

        fromView = (TextView) view1.findViewById(R.id.ticket_front_ticket_to_valid_time);
        tview = (TextView) view1.findViewById(R.id.ticket_front_ticket_from_valid_time);
        tview.setTypeface(tf);
        fromView.setTypeface(tf);
        fromView.setText(timeStampEnd2String);

        // Tapping opens the dialer with the displayed number after trimming; ACTION_DIAL lets the
        // user confirm the call and does not place it.
        final TextView phoneNumberText = (TextView) view1.findViewById(R.id.ticket_front_ticket_cal_center_phonenumber);
        phoneNumberText.setTypeface(tf);
        phoneNumberText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNumberText.getText().toString().trim()));
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    /**
     * Fills the two destination views. The to-view gets ticket.getTo() with its big-zone flag, and
     * the from-view gets ticket.getFrom() with its flag. When both ends are equal, the ticket is
     * shown as a single destination: the labels, the second view and its underline are hidden.
     */
    private void setupDestinations(Typeface typeface, View view) {
        fromDestinationView = (DestinationTextView) view.findViewById(R.id.ticket_front_ticket_from_txt);
        fromDestinationView.setTypeface(typeface);

        toDestinationView = (DestinationTextView) view.findViewById(R.id.ticket_front_ticket_to_txt);
        toDestinationView.setTypeface(typeface);

        String fromDestination = ticket.getTo();
        String toDestination = ticket.getFrom();

        if (fromDestination.equals(toDestination)) {
            rootView.findViewById(R.id.ticket_front_ticket_from_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.ticket_front_ticket_to_label).setVisibility(View.GONE);
            rootView.findViewById(R.id.ticket_front_ticket_to_underline).setVisibility(View.GONE);

            toDestinationView.setVisibility(View.GONE);
            fromDestinationView.setDestinationText(fromDestination, ticket.getToBigZone());
        } else {
            toDestinationView.setDestinationText(fromDestination, ticket.getToBigZone());
            fromDestinationView.setDestinationText(toDestination, ticket.getFromBigZone());
        }
    }

    /**
     * Update the time ticker with current time
     * <p>
     * Return the current time in UTC
     */
    long updateCurrentTime() {
        final TimeKeeper timeKeeper = TimeKeeper.getInstance(getActivity());
        final long currenUtcTime = timeKeeper.getCurrentServerUtcTime();

        if (showDebugMarker && !timeKeeper.canClockBeTrusted()) {
            clockUntrusted = true;
            currentTimeText.setText(DateTimeUtil.getServerLocalTimeFromUtc(currenUtcTime) + "*");
        } else {
            currentTimeText.setText(DateTimeUtil.getServerLocalTimeFromUtc(currenUtcTime));
        }
        return currenUtcTime;
    }

    /**
     * The host activity must implement OnFragmentActivityListener; otherwise attaching fails with
     * a ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            activityListener = (OnFragmentActivityListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
        }
    }

    /**
     * Worked example: a time at 42 seconds past the minute gives a delay of (60 - 42) * 1000 =
     * 18000 ms, so the handler calls onTick again at the next :00. At 0 seconds the delay is a
     * full 60000 ms. The earlier message is removed first, so repeated calls from onCreateView,
     * onResume and the handler keep only one pending refresh.
     */
    public void onTick() {
        // We want to update as soon as possible next minute
        int seconds = DateTimeUtil.getSeconds(updateCurrentTime());

        final int delay = (60 - seconds) * 1000;
        handler.removeMessages(UPDATE_TEMPLATE_LOCAL_TIME);
        handler.sendEmptyMessageDelayed(UPDATE_TEMPLATE_LOCAL_TIME, delay);
    }

    /**
     * Stops template notifications first, then records consumption on the ticket, shows the
     * expired overlay and background, clears the pattern and sets CONSUMED. It runs on the handler
     * through ON_TIMER_ELAPSED.
     */
    private void markConsumed() {
        TemplateHandler.getInstance(getActivity()).removeForTemplateStatusChange(this);
        ticket.ticketConsumed(getActivity());
        expiredView.setVisibility(View.VISIBLE);
        ticketTimeLayout.setBackgroundResource(R.drawable.ticket_template_remaining_time_expired_bg);
        ticketTemplateAnimationView.setNoTemplate();
        state = TicketFragmentState.CONSUMED;
    }

    /**
     * Valid time has elapsed, mark the ticket as consumed
     */
    @Override
    public void onElapsedTime() {
        handler.removeMessages(ON_TIMER_ELAPSED);
        handler.sendEmptyMessage(ON_TIMER_ELAPSED);
    }

    /**
     * Shows the progress bar, which OnTemplateStateChanged hides again. It then queues a
     * recalculation, and that step subscribes the fragment to the TimeTicker.
     */
    @Override
    public void onStart() {
        super.onStart();
        activityListener.enableProgressBar(true);
        handler.removeMessages(UPDATE_TIMER_AND_RECALCULATE);
        handler.sendEmptyMessage(UPDATE_TIMER_AND_RECALCULATE);
    }

    /**
     * Hides the progress bar and removes both subscriptions. An exception during removal is only
     * reported.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        activityListener.enableProgressBar(false);
        try {
            TimeTicker.getInstance(getActivity()).remove(this);
            TemplateHandler.getInstance(getActivity()).removeForTemplateStatusChange(this);

        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a destroyed fragment alive.
     * Once the fragment has been collected, messages are ignored.
     */
    static class TicketFragmentHandler extends Handler {
        private final WeakReference<TicketFragment> fragmentRef;

        public TicketFragmentHandler(TicketFragment ticketFragment) {
            fragmentRef = new WeakReference<>(ticketFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            TicketFragment ticketFragment = fragmentRef.get();
            if (ticketFragment != null) {
                switch (msg.what) {
                    case UPDATE_TEMPLATE_LOCAL_TIME:
                        ticketFragment.onTick();
                        break;
                    case TIMER_TICKET_VALID_TIME_CALC:
                        // Remaining time is computed from the total valid time and from the
                        // current time in the same base as the ticket's timestamps.
                        Long timeUtc = getCurrentTime(ticketFragment);
                        if (ticketFragment.state == TicketFragmentState.ACTIVE) {
                            ticketFragment.validTimerView.uppdateCountDownTime(ticketFragment.ticket.getActivationValidTime(),
                                    ticketFragment.ticket.getRemainingActivationTime(timeUtc));
                        } else {
                            ticketFragment.validTimerView.updatePhysics();
                        }
                        ticketFragment.validTimerView.invalidate();
                        // Apply the initial pause state only once
                        if (!ticketFragment.pauseApplied) {
                            ticketFragment.pauseApplied = true;
                            ticketFragment.ticketTemplateAnimationView.pauseAnimation(ticketFragment.startPaused);
                        }
                        //Check if clock is trusted now and update
                        if (clockUntrusted && TimeKeeper.getInstance(ticketFragment.getActivity()).canClockBeTrusted()) {
                            clockUntrusted = false;
                            ticketFragment.updateCurrentTime();
                        }
                        break;
                    // Sets CONSUMED before markConsumed, which sets it again at its end.
                    case ON_TIMER_ELAPSED:
                        ticketFragment.state = TicketFragmentState.CONSUMED;
                        ticketFragment.markConsumed();
                        break;
                    // Stops the pattern animation and unsubscribes from the ticker, so second
                    // ticks stop until a later onStart subscribes again.
                    case ON_ANIMATION_TIMER_ELAPSED:
                        ticketFragment.ticketTemplateAnimationView.stopAnimation();
                        TimeTicker.getInstance(ticketFragment.getActivity()).remove(ticketFragment);
                        break;
                    case UPDATE_TIMER_AND_RECALCULATE:
                        Long timeUtc2 = getCurrentTime(ticketFragment);
                        ticketFragment.validTimerView.uppdateCountDownTime(ticketFragment.ticket.getActivationValidTime(),
                                ticketFragment.ticket.getRemainingActivationTime(timeUtc2));
                        // The countdown view is updated once right away. Subscribing to the ticker
                        // is a separate message sent 1 ms later, so it is handled after the
                        // current message has finished.
                        removeMessages(SUBSCRIBE_ON_TICK);
                        sendEmptyMessageDelayed(SUBSCRIBE_ON_TICK, 1);
                        break;
                    case SUBSCRIBE_ON_TICK:
                        try {
                            TimeTicker.getInstance(ticketFragment.getActivity()).register(ticketFragment);
                        } catch (Exception e) {
                            AnalyticsTracker.getInstance().reportException(e);
                        }
                        break;
                    case START_TEMPLATE_ANIMATION:
                        ticketFragment.ticketTemplateAnimationView.pauseAnimation(false);
                        break;

                }
            }
            // Runs for every message, including those that arrive after the fragment has been
            // collected.
            super.handleMessage(msg);

        }

        /**
         * Returns server local time for old-format tickets and UTC otherwise, matching the
         * timestamp base used in setupFrontView.
         */
        Long getCurrentTime(TicketFragment ticketFragment) {
            if (ticketFragment.ticket.isOldTimeFormat()) {
                return TimeKeeper.getInstance(ticketFragment.getActivity()).getCurrentServerLocalTime();
            }
            return TimeKeeper.getInstance(ticketFragment.getActivity()).getCurrentServerUtcTime();
        }
    }

    /**
     * Called by TemplateHandler. A null pattern is first reported as a white-ticket alarm and is
     * still passed to setTemplate if the ticket is active. A consumed ticket goes through
     * ON_TIMER_ELAPSED, and any other status changes nothing. The progress bar is hidden in every
     * case.
     */
    @Override
    public void OnTemplateStateChanged(TicketPattern pattern) {
        if (pattern == null) {
            Log.i("spxx", "notifySubscribersAboutWhiteTicketPattern");
            reportWhiteTicket();
        }
        if (ticket.getStatus() == Ticket.TicketStatus.ACTIVE) {
            ticketTemplateAnimationView.setTemplate(pattern);
        } else if (ticket.getStatus() == Ticket.TicketStatus.CONSUMED) {
            handler.removeMessages(ON_TIMER_ELAPSED);
            handler.sendEmptyMessage(ON_TIMER_ELAPSED);
        }
        activityListener.enableProgressBar(false);
    }

    @SuppressLint("SimpleDateFormat")
    private void reportWhiteTicket() {
        final long currentTimeutc = System.currentTimeMillis();
        final long activetionTime = ticket.getActivationTimeStampUtc();
        final long timeSinceActivation = currentTimeutc - activetionTime;
        String ticketId = ticket.getTicketId();
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
        String timeSinceActivationString = formatter.format(new Date(timeSinceActivation));

        String message = getActivity().getString(R.string.white_ticket_pattern_detected_message) + "\nTime since activation (Minutes:seconds): " + timeSinceActivationString;
        String appId = PrefUtil.getApplicationAppidPref(getActivity());
        String appDeviceId = PrefUtil.getApplicationGuidPref(getActivity());
        // The raw keystore resource is opened here and handed to the communicator together with
        // the request data.
        InputStream resourceInputStream = getActivity().getResources().openRawResource(R.raw.keystore);
        ServerCommunicator.getInstance().logAlarmWarning(appId, appDeviceId, ticketId, message, resourceInputStream, new OnHttpModelControlListener() {
            @Override
            public void onError(SHError shError) {
                Log.i("spxx", "onError: " + shError.getDetailLabel());
            }

            @Override
            public void onData(Object data, Object extra) {
                Log.i("spxx", "onData: " + data);
            }

            @Override
            public void onCancel() {
                Log.i("spxx", "onCancel");
            }

        });
    }

    /**
     * Tells the TimeKeeper an event was received, then refreshes the time display at once and
     * reschedules the minute update.
     */
    @Override
    public void onResume() {
        super.onResume();
        TimeKeeper.getInstance(getActivity()).onEventReceived();
        onTick();
    }

    /**
     * Posts the end of the pattern animation to the handler, replacing any pending copy.
     */
    @Override
    public void onElapsedAnimationTime() {
        handler.removeMessages(ON_ANIMATION_TIMER_ELAPSED);
        handler.sendEmptyMessage(ON_ANIMATION_TIMER_ELAPSED);
    }

    /**
     * Pauses the pattern animation when the host reports this ticket as inactive; onMadeActive
     * resumes it.
     */
    public void onMadeInactive() {
        ticketTemplateAnimationView.pauseAnimation(true);
    }

    public void onMadeActive() {
        ticketTemplateAnimationView.pauseAnimation(false);
    }
}
