/*
 * Shows the ordinary ticket types for sale, lets the user add or remove tickets, keeps running
 * totals and any campaign discount up to date, and then hands off to one of the payment flows.
 * Ticket types are first read from an encrypted Gson cache in preferences so the list can appear
 * at once, then fetched from the server; a server answer replaces the cache and rebuilds the list.
 * The fragment passes itself to the list adapter as its purchase listener, and onIncrease and
 * onDecrease recompute the shared fields totalPrice, numberOfTickets and totalDiscount, which
 * initCreditCardInfos then renders.
 */
package se.cytatia.bim.fragment.purchase;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import se.cytatia.bim.R;
import se.cytatia.bim.adapter.TicketPurchaseTypeListAdapter;
import se.cytatia.bim.domain.model.TicketType;
import se.cytatia.bim.domain.model.TicketTypesContainer;
import se.cytatia.bim.fragment.OnTicketPurchaseListener;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.PendingTicketsHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.EncPrefUtil;
import se.cytatia.bim.util.GUIUtils;
import se.cytatia.bim.util.NetworkUtils;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.resourceutil.ButtonCustomFont;
import se.cytatia.resourceutil.FontUtils;
import se.cytatia.resourceutil.TextViewCustomFont;

public class PurchaseOrdinaryTicketFragment extends PurchaseFragment implements OnTicketPurchaseListener {

    /**
     * Set to false just before the server request and to true in either response callback; the
     * delayed progress check in loadTicketTypes reads it.
     */
    private boolean dataLoaded;
    private ButtonCustomFont buyButton;
    private TextViewCustomFont totalPriceText;
    private TextViewCustomFont discountText;
    private TextViewCustomFont ticketPurchasePrice;
    private TextViewCustomFont numberOfTicketsText;
    /**
     * These three totals are recomputed from zero on every increase or decrease, never adjusted
     * step by step.
     */
    private int totalPrice;
    private int numberOfTickets;
    private int totalDiscount;
    private TextViewCustomFont priceLabel;
    private TextViewCustomFont discountLabel;
    private TicketPurchaseTypeListAdapter ticketTypeAdapter;
    private View purchaseInfoLayout;
    private View campaignInfoLayout;
    /**
     * The layout's starting translation, captured once at inflation, so the high-density shift in
     * showTicketTypeList is always measured from this value and does not add up when the list is
     * shown twice.
     */
    private float relativeLayoutY;
    /**
     * Filled lazily from the cache by getTicketTypesContainer and replaced by the server result;
     * it stays null while neither is available.
     */
    private TicketTypesContainer ticketTypes;
    /**
     * Kept across onCreateView calls so the view is inflated, and ticket types loaded, only once
     * per fragment instance.
     */
    private View rootView;

    public static PurchaseOrdinaryTicketFragment newInstance() {
        PurchaseOrdinaryTicketFragment ticketFragment = new PurchaseOrdinaryTicketFragment();
        return ticketFragment;

    }

    @Override
    public TicketTypesContainer getTicketTypesContainer() {
        // May still return null when nothing is cached and the server has not answered, so callers
        // must check.
        if (ticketTypes == null) {
            ticketTypes = loadSavedTicketTypes();
        }
        return ticketTypes;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the labels and button state from the counts kept in fields, which survive while
        // the view is reused.
        initCreditCardInfos();
        setBuyButtonEnabled(numberOfTickets);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.new_ticket_purchase_view, container, false);
            // Hidden until showTicketTypeList has ticket types to show.
            rootView.findViewById(R.id.mainLayout).setVisibility(View.INVISIBLE);
            ticketPurchasePrice = (TextViewCustomFont) rootView.findViewById(R.id.ticket_purchase_price);
            numberOfTicketsText = (TextViewCustomFont) rootView.findViewById(R.id.ticket_purchase_number_of_tickets);
            priceLabel = (TextViewCustomFont) rootView.findViewById(R.id.textViewPriceLabel);
            discountText = (TextViewCustomFont) rootView.findViewById(R.id.ticket_purchase_discount);
            discountLabel = (TextViewCustomFont) rootView.findViewById(R.id.textViewDiscountLabel);
            totalPriceText = (TextViewCustomFont) rootView.findViewById(R.id.ticket_purchase_total_price);
            buyButton = (ButtonCustomFont) rootView.findViewById(R.id.ticket_purchase_buy_button);
            campaignInfoLayout = rootView.findViewById(R.id.layoutCampaignInfo);
            purchaseInfoLayout = rootView.findViewById(R.id.layoutPurchaseInfo);
            relativeLayoutY = rootView.findViewById(R.id.relativeLayout).getTranslationY();
            // Shows cached types straight away if any exist; loadTicketTypes then asks the server
            // for fresh ones.
            showTicketTypeList();
            loadTicketTypes();
        }
        setTitle(R.string.drawer_buy_tickets);
        return rootView;
    }

    @Override
    public void onIncrease(TicketType ticket) {
        // The reservation must come first so both the discount spread and the totals loop below
        // see the new count.
        ticket.reservTicketForPurchase();
        if (getTicketTypesContainer().campaignIsActive()) {
            // The discount is redistributed before summing, so getDiscountedPrice in the loop
            // already reflects the new ticket count.
            applyCampaignDiscount(getTicketTypesContainer().getNbrOfCampaignTicketsToGet(), getTicketTypesContainer().getNbrOfCampaignTicketsToBuy());
        }

        totalPrice = 0;
        numberOfTickets = 0;
        totalDiscount = 0;
        for (TicketType reservedTicketType : getTicketTypesContainer().getTicketTypeList()) {
            totalPrice = (int) (totalPrice + reservedTicketType.getTotalPrice());
            totalDiscount = (int) (totalDiscount + reservedTicketType.getDiscountedPrice());
            numberOfTickets = numberOfTickets + reservedTicketType.getNumberOfTickets();
        }
        initCreditCardInfos();
        setBuyButtonEnabled(numberOfTickets);

        // Ten tickets is the cap: reaching exactly ten hides every increase button.
        if (numberOfTickets == 10) {
            ticketTypeAdapter.setHideAllIncreaseBtns(true);
        }
        // Going from zero to one ticket while a campaign runs slides the purchase info in from the
        // right and pushes the campaign info out to the left.
        if (numberOfTickets == 1 && getTicketTypesContainer().campaignIsActive()) {
            purchaseInfoLayout.setVisibility(View.VISIBLE);
            ObjectAnimator purchaseLayoutAnim = ObjectAnimator.ofFloat(purchaseInfoLayout, "x", 0f);
            ObjectAnimator campaignLayoutAnim = ObjectAnimator.ofFloat(campaignInfoLayout, "x", -campaignInfoLayout.getWidth());
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(purchaseLayoutAnim, campaignLayoutAnim);
            animatorSet.setDuration(700);
            animatorSet.setInterpolator(new OvershootInterpolator(1f));
            animatorSet.start();
        }
        // Rows are redrawn so they show new counts and the changed button visibility.
        ticketTypeAdapter.notifyDataSetChanged();

    }

    @Override
    public void onDecrease(TicketType ticket) {
        // Mirrors onIncrease: release the ticket first, then redistribute the discount and sum
        // again.
        ticket.removeReservedTicket();
        if (getTicketTypesContainer().campaignIsActive()) {
            applyCampaignDiscount(getTicketTypesContainer().getNbrOfCampaignTicketsToGet(), getTicketTypesContainer().getNbrOfCampaignTicketsToBuy());
        }

        totalPrice = 0;
        numberOfTickets = 0;
        totalDiscount = 0;
        for (TicketType reservedTicketType : getTicketTypesContainer().getTicketTypeList()) {
            totalPrice = (int) (totalPrice + reservedTicketType.getTotalPrice());
            totalDiscount = (int) (totalDiscount + reservedTicketType.getDiscountedPrice());
            numberOfTickets = numberOfTickets + reservedTicketType.getNumberOfTickets();
        }
        initCreditCardInfos();
        setBuyButtonEnabled(numberOfTickets);

        // Dropping back to zero reverses the slide: campaign info returns to x 0 and purchase info
        // moves out by its own width.
        if (numberOfTickets == 0 && getTicketTypesContainer().campaignIsActive()) {
            ObjectAnimator campaignLayoutAnim = ObjectAnimator.ofFloat(campaignInfoLayout, "x", 0f);
            ObjectAnimator purchaseLayoutAnim = ObjectAnimator.ofFloat(purchaseInfoLayout, "x", purchaseInfoLayout.getWidth());
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(campaignLayoutAnim, purchaseLayoutAnim);
            animatorSet.setDuration(700);
            animatorSet.setInterpolator(new OvershootInterpolator(1f));
            animatorSet.start();
        }
        // Any count other than ten brings the increase buttons back, for example after going from
        // ten down to nine.
        if (numberOfTickets != 10) {
            ticketTypeAdapter.setHideAllIncreaseBtns(false);
        }
        ticketTypeAdapter.notifyDataSetChanged();

    }

    @Override
    protected void notifyOnUserReregistered() {
        // The click runs the listener set in showTicketTypeList, which reopens the payment-card
        // dialog after re-registration.
        buyButton.performClick();
    }

    @Override
    public void notifyOnCardAuthOk() {
        preparePaymentWithPreregisteredCreditCardExe();
    }

    @Override
    protected void notifyOnPaymentCardSelected(int position) {
        // Index 0 starts payment with a new card, index 1 starts Swish, and any higher index picks
        // that entry of creditCardInfos as a stored card.
        if (position == 0) {
            preparePaymentNewCardExe();
        } else if (position == 1) {
            prepareSwishPayment();
        } else {
            buyTicketsWithPaymentCard(creditCardInfos.get(position));
        }
    }

    private void setBuyButtonEnabled(int nbrOfTicketsSelected) {
        buyButton.setEnabled(nbrOfTicketsSelected > 0);
    }

    private void initCreditCardInfos() {
        // The singular string is used only for exactly one ticket; zero and two or more use the
        // plural.
        numberOfTicketsText.setText(String.valueOf(numberOfTickets) + " " + getString(numberOfTickets == 1 ? R.string.number_of_singular : R.string.number_of_plural));
        String kr = getString(R.string.swedish_curency);
        totalPriceText.setText(String.valueOf(totalPrice) + " " + kr);
        if (discountText != null) {
            // The discount is shown negated, and the price label adds it back: totalPrice 80 with
            // totalDiscount 20 shows "-20" and "100".
            discountText.setText(String.valueOf(totalDiscount * -1) + " " + kr);
        }
        if (ticketPurchasePrice != null) {
            ticketPurchasePrice.setText(String.valueOf(totalDiscount + totalPrice) + " " + kr);
        }
    }

    private void loadTicketTypes() {
        String appUuid = PrefUtil.getApplicationAppidPref(mActivity);
        String guid = PrefUtil.getApplicationGuidPref(mActivity);
        // When offline, an error dialog is shown and no request is made, so dataLoaded and
        // ticketTypes are left as they were.
        if (!NetworkUtils.isOnline(mActivity)) {
            showErrorDialog(new SHError(getString(R.string.default_communication_error_title), getString(R.string.default_error_body)));
            return;
        }
        dataLoaded = false;
        // The progress bar appears only if after one second there is still no server answer and no
        // ticket types at all, so cached data or a fast response never shows a spinner.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!dataLoaded && ticketTypes == null) {
                    enableProgressBar(true);
                }

            }
        }, 1000);
        // The keystore raw resource is passed along with the request.
        ServerCommunicator.getInstance().getTicketTypesForOrdinaryTicket(appUuid, guid, new OnHttpModelControlListener() {

            @Override
            public void onError(SHError error) {
                // Marking loaded here keeps the delayed check from showing a spinner after a
                // failure.
                dataLoaded = true;
                // Any exception thrown while updating the UI is reported to analytics instead of
                // being rethrown.
                try {
                    enableProgressBar(false);
                    showErrorDialog(error);
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().reportException(e);
                }
            }

            @Override
            public void onData(Object result, Object extra) {
                dataLoaded = true;
                try {
                    enableProgressBar(false);
                    // After checking for pending tickets, the result is stored, cached and only
                    // then displayed, so the list is built from the data that was just saved.
                    PendingTicketsHandler.getInstance(mActivity).checkIfThereIsPenndingTicketsToGet();
                    ticketTypes = (TicketTypesContainer) result;
                    saveTicketTypes();
                    showTicketTypeList();
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().reportException(e);
                }

            }

            @Override
            public void onCancel() {

            }
        }, getResources().openRawResource(R.raw.keystore));

    }

    private TicketTypesContainer loadSavedTicketTypes() {
        TicketTypesContainer savedContainer = null;
        // A missing or empty stored string leaves the result null rather than passing it to Gson.
        String enc = EncPrefUtil.decryptStringPref(mActivity, R.string.pref_key_ticket_types);
        if (!TextUtils.isEmpty(enc)) {
            savedContainer = new Gson().fromJson(enc, TicketTypesContainer.class);
        }

        return savedContainer;
    }

    private void saveTicketTypes() {
        EncPrefUtil.encryptAndSavePref(mActivity, R.string.pref_key_ticket_types, new Gson().toJson(ticketTypes));
    }

    private void showTicketTypeList() {
        // Nothing to show yet, or the fragment is not attached to an activity.
        if (getTicketTypesContainer() == null || !isAdded()) {
            return;
        }

        // The work is queued on the view's thread, so isAdded is checked again inside because the
        // fragment may have been detached in between.
        rootView.post(new Runnable() {

            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }

                rootView.findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
                TextViewCustomFont campaignInfo = (TextViewCustomFont) rootView.findViewById(R.id.textViewCampaignText);
                ListView ticketTypeList = (ListView) rootView.findViewById(R.id.ticket_purchase_ticket_type_list);

                if (getTicketTypesContainer().campaignIsActive()) {
                    // With a campaign, purchase info is parked off-screen to the right by its own
                    // width and the campaign text is shown; onIncrease slides it in later.
                    purchaseInfoLayout.setTranslationX(purchaseInfoLayout.getWidth());
                    campaignInfo.setText(getTicketTypesContainer().getCampaignText());
                    campaignInfoLayout.setVisibility(View.VISIBLE);
                    priceLabel.setVisibility(View.VISIBLE);
                    ticketPurchasePrice.setVisibility(View.VISIBLE);
                    discountLabel.setVisibility(View.VISIBLE);
                    discountText.setVisibility(View.VISIBLE);
                    discountText.setTextColor(getResources().getColor(R.color.kb_orange));

                } else {
                    // Without a campaign the total price is the highlighted figure instead of the
                    // discount.
                    totalPriceText.setTextColor(getResources().getColor(R.color.kb_orange));

                }

                // On extra-extra-high density screens a caution text is shown and the layout is
                // raised 20 dp from the captured starting translation.
                if (getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
                    rootView.findViewById(R.id.textViewCautionText).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.relativeLayout).setTranslationY(
                            relativeLayoutY - GUIUtils.convertDpToPixel(20, mActivity));
                }
                // A new adapter is built each time, so a server reload replaces the list built
                // from cached types.
                ticketTypeAdapter = new TicketPurchaseTypeListAdapter(mActivity, R.layout.ticket_purchase_ticket_type_row,
                        getTicketTypesContainer().getTicketTypeList(), PurchaseOrdinaryTicketFragment.this);
                ticketTypeList.setAdapter(ticketTypeAdapter);
                buyButton.setTypeface(FontUtils.getFGMedium(mActivity));
                buyButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showCreditCardDialog();
                    }
                });

            }
        });
    }

    // Spreads the campaign discount over the reserved tickets, cheapest ticket types first.
    private void applyCampaignDiscount(int nbrOfCampaignTicketsToGet, int nbrOfCampaignTicketsToBuy) {
        // A copy is sorted so the adapter's list keeps its order, but the TicketType objects are
        // shared, so discount counts set here appear in the adapter rows.
        ArrayList<TicketType> ticketsWhichCanBeDiscounted = new ArrayList<TicketType>(getTicketTypesContainer().getTicketTypeList());
        Collections.sort(ticketsWhichCanBeDiscounted, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                return compareByPrice((TicketType) first, (TicketType) second);
            }

            public int compareByPrice(TicketType a, TicketType b) {
                // Ascending by price, with equal prices treated as equal.
                if (a.getPrice() == b.getPrice()) {
                    return 0;
                }
                return a.getPrice() < b.getPrice() ? -1 : 1;
            }
        });

        int totalNbrOfTickets = 0;
        for (TicketType reservedTicketType : getTicketTypesContainer().getTicketTypeList()) {
            totalNbrOfTickets += reservedTicketType.getNumberOfTickets();

        }
        // Integer division counts only complete groups: with buy 3 get 1 and 7 tickets reserved, 7
        // / 3 = 2 groups times 1 gives 2 discounted tickets.
        int nbrOfTicketsToDiscount = (totalNbrOfTickets / nbrOfCampaignTicketsToBuy) * nbrOfCampaignTicketsToGet;

        // Walks from the cheapest type, giving each as many discounted tickets as it holds until
        // the count runs out: with 2 to give, a type holding 1 gets 1, the next type holding 3
        // gets the remaining 1, and each later type gets 0.
        for (TicketType checkTicketType : ticketsWhichCanBeDiscounted) {
            int nbrOfTicktsInTicketType = checkTicketType.getNumberOfTickets();
            if (nbrOfTicketsToDiscount <= nbrOfTicktsInTicketType) {
                checkTicketType.setNbrOfDiscountedTickets(nbrOfTicketsToDiscount);
                nbrOfTicketsToDiscount = 0;
            } else if (nbrOfTicketsToDiscount == 0) {
                checkTicketType.setNbrOfDiscountedTickets(0);
            } else {
                checkTicketType.setNbrOfDiscountedTickets(nbrOfTicktsInTicketType);
                nbrOfTicketsToDiscount -= nbrOfTicktsInTicketType;

            }

        }
    }
}
