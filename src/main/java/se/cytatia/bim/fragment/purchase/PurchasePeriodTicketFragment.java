/*
 * Shows a picker for buying period tickets: one pager for ticket types and one for the periods of
 * the selected type, with a price and hours summary and a buy button. onCreateView builds the view
 * once, shows any ticket types cached in encrypted preferences, then asks the server for fresh
 * ones, caches them and redraws. The fields ticketType and period hold the current choice; the
 * pager listeners update them and then call refreshTicketView, and the payment callbacks read
 * them. The buy button and notifyOnPaymentCardSelected send that choice to a new card, Swish or a
 * stored card, depending on creditCardInfos.
 */
package se.cytatia.bim.fragment.purchase;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

import se.cytatia.bim.BimResourceLookup;
import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.Period;
import se.cytatia.bim.domain.model.TicketType;
import se.cytatia.bim.domain.model.TicketTypesContainer;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.PendingTicketsHandler;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.EncPrefUtil;
import se.cytatia.bim.util.NetworkUtils;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.resourceutil.ButtonCustomFont;
import se.cytatia.resourceutil.FontUtils;
import se.cytatia.resourceutil.TextViewCustomFont;

public class PurchasePeriodTicketFragment extends PurchaseFragment
{
   /**
    * Inflated once and kept, so returning to this fragment reuses the built view, its pagers and
    * its selection instead of loading again.
    */
   private View rootView;
   private ViewPager ticketTypePager, timePager;
   private TextViewCustomFont numberOfHoursView;
   private TextViewCustomFont totalPriceView;
   private ButtonCustomFont buyButton;
   private Period period;
   private TicketType ticketType;
   /**
    * Set to false when a request starts and to true by either callback; the delayed spinner check
    * reads it.
    */
   private boolean ticketTypesLoaded;
   /**
    * Stays null until the server answers; getTicketTypesContainer falls back to the preference
    * cache until then.
    */
   private TicketTypesContainer ticketTypesContainer;

   public static PurchasePeriodTicketFragment newInstance()
   {
      return new PurchasePeriodTicketFragment();
   }

   @Override
   public TicketTypesContainer getTicketTypesContainer()
   {
      // May still return null when nothing has been fetched yet and the preference cache is empty.
      return ticketTypesContainer == null ? loadStoredTicketTypes() : ticketTypesContainer;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
   {
      // The server request is made only on the first inflation; the title is set on every call.
      if (rootView == null)
      {
         rootView = inflater.inflate(R.layout.period_ticket_purchase_view, container, false);

         numberOfHoursView = (TextViewCustomFont) rootView.findViewById(R.id.ticket_purchase_number_of_hours);
         totalPriceView = (TextViewCustomFont) rootView.findViewById(R.id.ticket_purchase_total_price);
         buyButton = (ButtonCustomFont) rootView.findViewById(R.id.ticket_purchase_buy_button);

         // Draws from the cached types first so the picker shows at once; the server result
         // redraws it later.
         showTicketTypes();

         initCreditCardInfos();

      }
      setTitle(R.string.drawer_buy_period_tickets);

      return rootView;
   }

   @Override
   protected void notifyOnUserReregistered()
   {
      // Replays the buy tap, so the payment choice runs again with the same ticketType and period.
      buyButton.performClick();
   }

   @Override
   public void notifyOnCardAuthOk()
   {
      preparePeriodPaymentWithPreregisteredCreditCardExe(ticketType, period);
   }

   @Override
   protected void notifyOnPaymentCardSelected(int which)
   {
      // Index 0 is a new card and index 1 is Swish; every higher index picks the entry at that
      // same index of creditCardInfos.
      if (which == 0)
      {
         preparePeriodPaymentNewCardExe(ticketType, period);
      }
      else if (which == 1)
      {
         prepareSwishPeriodPayment(ticketType, period);
      }
      else
      {
         buyTicketsWithPaymentCard(creditCardInfos.get(which));
      }
   }

   /**
    * Despite its name, fetches the period ticket types for the stored app id and guid and redraws
    * the picker when they arrive.
    */
   private void initCreditCardInfos()
   {
      final String appId = PrefUtil.getApplicationAppidPref(mActivity);
      final String guid = PrefUtil.getApplicationGuidPref(mActivity);
      // When offline, returns after the error dialog, leaving any types already drawn from the
      // cache.
      if (!NetworkUtils.isOnline(mActivity))
      {
         //can't show any ticket types when offline
         SHError error = new SHError(getString(R.string.default_communication_error_title),
            getString(R.string.default_error_body));
         showErrorDialog(error);
         return;
      }

      ticketTypesLoaded = false;
      // The spinner appears only if the response has not arrived within 1500 ms, so fast answers
      // show no spinner.
      new Handler().postDelayed(new Runnable()
      {
         @Override
         public void run()
         {
            if (!ticketTypesLoaded && ticketTypesContainer == null)
            {
               enableProgressBar(true);
            }
         }
      }, 1500);
      ServerCommunicator.getInstance().getTicketTypesForPeriodTicket(appId, guid, new OnHttpModelControlListener()
      {
         @Override
         public void onError(SHError errorType)
         {
            ticketTypesLoaded = true;
            // Exceptions here, for example when the fragment is no longer attached, are reported
            // to analytics instead of crashing.
            try
            {
               enableProgressBar(false);
               showErrorDialog(errorType);
            }
            catch (Exception e)
            {
               AnalyticsTracker.getInstance().reportException(e);
            }
         }

         @Override
         public void onData(Object successResponse, Object extra)
         {
            ticketTypesLoaded = true;
            try
            {
               enableProgressBar(false);
               PendingTicketsHandler.getInstance(mActivity).checkIfThereIsPenndingTicketsToGet();
               // Replaces the cached container, saves it, then redraws, which resets the choice to
               // the first type and period.
               ticketTypesContainer = (TicketTypesContainer) successResponse;

               storeTicketTypes();

               showTicketTypes();
            }
            catch (Exception e)
            {
               AnalyticsTracker.getInstance().reportException(e);
            }
         }

         @Override
         public void onCancel()
         {
         }
      }, getResources().openRawResource(R.raw.keystore));
   }

   /**
    * This actually can return null
    */
   private TicketTypesContainer loadStoredTicketTypes()
   {
      // Holds the container as JSON in encrypted preferences, written by storeTicketTypes.
      String ssTickes = EncPrefUtil.decryptStringPref(mActivity, R.string.pref_key_ticket_types_period);
      // A null or empty string means nothing is cached, and the method returns null.
      if (!TextUtils.isEmpty(ssTickes))
      {
         return new Gson().fromJson(ssTickes, TicketTypesContainer.class);
      }
      return null;
   }

   private void storeTicketTypes()
   {
      EncPrefUtil.encryptAndSavePref(mActivity, R.string.pref_key_ticket_types_period, new Gson()
         .toJson(ticketTypesContainer));
   }

   /**
    * Shows the Ticket types available for the user, or an error if no tickets are available.
    * No fetching here as it is done in background using initCreditCardInfos(). 
    */
   private void showTicketTypes()
   {

      // Returns without drawing when there is nothing to show yet or the fragment is not attached.
      if (getTicketTypesContainer() == null || !isAdded())
      {
         return;
      }

      ArrayList<TicketType> ticketTypeList = getTicketTypesWithPeriods();
      if (ticketTypeList.size() != 0)
      {
         rootView.findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
         rootView.findViewById(R.id.emptyLayout).setVisibility(View.GONE);
      }
      else
      {
         // Shows the empty layout when no type has any period, and leaves the buy button and
         // pagers unset.
         rootView.findViewById(R.id.emptyLayout).setVisibility(View.VISIBLE);
         rootView.findViewById(R.id.mainLayout).setVisibility(View.GONE);
         return;
      }

      // Starts with the first type and its first period, which matches the adapters starting with
      // page 0 selected.
      TicketType selectedtype = ticketTypeList.get(0);
      ticketType = ticketTypeList.get(0);
      period = selectedtype.getPeriods().get(0);
      ticketTypePager = (ViewPager) rootView.findViewById(R.id.ticketTypeScrollView);
      ViewPagerAdapter<TicketType> ticketTypeAdapter = new ViewPagerAdapter<TicketType>(mActivity, ticketTypeList);
      setupPager(ticketTypePager, ticketTypeAdapter, createTicketTypeListener());
      // A limit above the page count keeps every page alive, so the adapter can rescale all of
      // them when the selection changes.
      ticketTypePager.setOffscreenPageLimit(ticketTypeList.size() + 1);
      // A negative margin makes neighbouring pages overlap, so the sides of the next items show.
      ticketTypePager.setPageMargin(-(int) mActivity.getResources().getDimension(R.dimen.period_picker_margin));

      timePager = (ViewPager) rootView.findViewById(R.id.timeScrollView);

      // A shallow copy of the list; the adapter gets its own list, but the Period objects are
      // shared.
      ArrayList<Period> periods = (ArrayList<Period>) ticketType.getPeriods().clone();
      ViewPagerAdapter<Period> periodAdapter = new ViewPagerAdapter<Period>(mActivity, periods);
      setupPager(timePager, periodAdapter, createTimeListener());
      timePager.setOffscreenPageLimit(periods.size() + 1);
      timePager.setPageMargin(-(int) mActivity.getResources().getDimension(R.dimen.period_picker_margin));

      buyButton.setTypeface(FontUtils.getFGMedium(mActivity));
      buyButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // The card dialog is used only when creditCardInfos has more than one entry; otherwise
            // payment goes straight to a new card.
            if (creditCardInfos.size() > 1)
            {
               showCreditCardDialog();
            }
            else
            {
               preparePeriodPaymentNewCardExe(ticketType, period);
            }
         }
      });
      refreshTicketView();
   }

   private ArrayList<TicketType> getTicketTypesWithPeriods()
   {
      // Works on a shallow copy so removals do not change the container's own list.
      ArrayList<TicketType> ticketTypeList = (ArrayList<TicketType>) getTicketTypesContainer().getTicketTypeList()
         .clone();
      // Walks backwards so a removal does not shift entries not yet visited. For example [A with 2
      // periods, B with 0, C with 1] becomes [A, C].
      for (int ticketIndex = ticketTypeList.size() - 1; ticketIndex >= 0; ticketIndex--)
      {
         TicketType ticketType = ticketTypeList.get(ticketIndex);
         if (ticketType.getPeriods().size() != 0)
         {
            continue;
         }

         ticketTypeList.remove(ticketType);
      }

      return ticketTypeList;
   }

   private ViewPagerAdapter.SelectionListener createTimeListener()
   {
      // Linked to timePager, so tapping a period page moves the period pager itself.
      return new PageSyncListener(timePager)
      {
         @Override
         @SuppressWarnings("unchecked")
         public void onItemSelected(Object object)
         {
            period = (Period) object;
            refreshTicketView();
         }
      };
   }

   private ViewPagerAdapter.SelectionListener createTicketTypeListener()
   {
      return new PageSyncListener(ticketTypePager)
      {
         @Override
         @SuppressWarnings("unchecked")
         public void onItemSelected(Object object)
         {
            ticketType = (TicketType) object;
            // Each type change gets a new period adapter and listener, and resets the period to
            // the first one. The list is never empty because getTicketTypesWithPeriods dropped
            // types without periods.
            ViewPagerAdapter<Period> periodAdapter = new ViewPagerAdapter<Period>(mActivity, ticketType.getPeriods());
            setupPager(timePager, periodAdapter, createTimeListener());
            period = ticketType.getPeriods().get(0);
            refreshTicketView();
         }
      };
   }

   /**
    * The adapter is also the page change listener, so a swipe reaches onPageSelected and then
    * listener.onItemSelected.
    */
   void setupPager(ViewPager pager, ViewPagerAdapter<?> periodAdapter, ViewPagerAdapter.SelectionListener listener)
   {
      periodAdapter.setOnUpdateListener(listener);
      pager.setAdapter(periodAdapter);
      pager.setOnPageChangeListener(periodAdapter);
   }

   final void refreshTicketView()
   {
      // Clears the type's earlier reservation and prices it from the chosen period; parseDouble
      // throws NumberFormatException if the price string is not a number.
      ticketType.clearTickets();
      ticketType.setPrice(Double.parseDouble(period.getPrice()));

      TextView textView = (TextView) rootView.findViewById(R.id.textViewTicketType);
      // One type name is shown under a different label string; all other types show their own
      // name.
      if (ticketType.getName().equals(getContext().getString(R.string.ticket_types_you_stu_sen)))
      {
         textView.setText(getContext().getString(R.string.ticket_purchase_hard_coded_ticket_type_period_ticket));
      }
      else
      {
         textView.setText(ticketType.getName());
      }
      textView.setTextColor(extractColorFromIcon(ticketType.getIconId()));
      ticketType.reservTicketForPurchase();
      // Hours and price are shown as the period gives them, for example "24 h" and the price
      // string followed by the currency string.
      numberOfHoursView.setText(period.getNumberOfHours() + " h");
      totalPriceView.setText(period.getPrice() + " " + getString(R.string.swedish_curency));
   }

   /**
    * Turns a tap on a page into a one-page step of the linked pager, toward the tapped page.
    */
   abstract class PageSyncListener implements ViewPagerAdapter.SelectionListener
   {
      private final ViewPager otherPager;

      PageSyncListener(ViewPager pager)
      {
         otherPager = pager;
      }

      @Override
      public void onPageChanged(int pos0, int pos1)
      {
         // pos0 is the tapped page and pos1 the adapter's current page.
         if (pos0 == pos1) //no change, happens if ticket type is pressed and already selected
         {
            return;
         }

         // For example, with page 2 current, tapping page 3 moves to 3, but tapping page 0 moves
         // only to 1.
         if (pos0 > pos1)
         {
            otherPager.setCurrentItem(otherPager.getCurrentItem() + 1);
         }
         else if (pos0 < pos1)
         {
            otherPager.setCurrentItem(otherPager.getCurrentItem() - 1);
         }
      }
   }

   public int extractColorFromIcon(int iconId)
   {
      // Decodes the type's icon and uses its vibrant colour, or opaque black when the palette has
      // none; this runs synchronously on every refresh.
      return Palette.generate(
         BitmapFactory.decodeResource(getResources(), BimResourceLookup.getResIdForTicketType(iconId))).getVibrantColor(
         0xFF000000);
   }
}
