/*
 * Adapts a fixed list of Period or TicketType items to a ViewPager, whose pages are inflated from
 * one of two layouts by item type. The adapter also listens to its own pager: on selection it
 * enlarges the chosen page, shrinks the one that was enlarged, recolours their text and passes the
 * item to a SelectionListener. Page taps send the tapped and current positions to that listener's
 * onPageChanged. Live page views are kept by position, so only pages the pager has instantiated
 * can be restyled.
 */
package se.cytatia.bim.fragment.purchase;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.cytatia.bim.BimResourceLookup;
import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.Period;
import se.cytatia.bim.domain.model.TicketType;

/**
 * Used as an adapter for the horizontal scroll list when choosing what ticket
 * type to buy
 * 
 */
public class ViewPagerAdapter<T> extends PagerAdapter implements ViewPager.OnPageChangeListener
{
   private LayoutInflater inflater;
   /**
    * Set from the constructor argument; count is taken once from its size, so later changes to the
    * list are not seen.
    */
   private ArrayList<T> items = new ArrayList<T>();
   private int count;
   private int currentPosition;
   /**
    * Page views by position, added in instantiateItem and removed in destroyItem.
    */
   private SparseArray<View> views = new SparseArray<View>();
   /**
    * Must be set through setOnUpdateListener before any page is selected or tapped, since both
    * call it without a null check.
    */
   private SelectionListener listener;
   private final int selectedColor;
   private final int unselectedColor;

   public ViewPagerAdapter(Context context, ArrayList<T> items)
   {
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.items = items;
      count = items.size();
      selectedColor = ContextCompat.getColor(context, R.color.kb_orange);
      unselectedColor = ContextCompat.getColor(context, R.color.kb_gray);

   }

   @Override
   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
   {
   }

   @Override
   public void onPageSelected(int position)
   {

      // Does nothing if the selected position has no live view, so the listener is not told in
      // that case.
      View changeTextView = views.get(position);
      if (changeTextView != null)
      {
         // The newly selected page gets Z 0 and the page it replaces gets Z 1.
         ViewCompat.setZ(changeTextView, 0.0F);
         animateScale(changeTextView, 1.1f, 1.4f);
         setTimeTextColor(changeTextView, selectedColor);
         for (int i = 0; i < views.size(); i++)
         {
            View textView = views.valueAt(i);
            // Only pages whose outer scale is exactly 1.4f, as left by a finished animation, are
            // shrunk back.
            if (textView != null && textView != changeTextView && textView.getScaleX() == 1.4f)
            {
               ViewCompat.setZ(textView, 1.0F);
               animateScale(textView, 1.4f, 1.1f);
               setTimeTextColor(textView, unselectedColor);
            }
            // A page that starts selected is enlarged through its inner viewToScale instead.
            if (textView != null && textView != changeTextView)
            {
               // Page 0 starts enlarged through its inner view, not the outer one, so that inner
               // view is reset to 1.1 here.
               View innerView = textView.findViewById(R.id.viewToScale);
               if (innerView != null && innerView.getScaleX() == 1.4f)
               {
                  setScale(textView, 1.1f);
                  setTimeTextColor(textView, unselectedColor);
               }
            }
         }
         currentPosition = position;
         listener.onItemSelected(items.get(position));
      }
   }

   @Override
   public void onPageScrollStateChanged(int state)
   {

   }

   private void setTimeTextColor(View view, int color)
   {
      TextView textView = (TextView) view.findViewById(R.id.textViewTimeType);
      if (textView != null)
      {
         textView.setTextColor(color);
      }
   }

   /**
    * Scales the whole page on both axes together over 200 ms, jumping to fromScale first.
    */
   private void animateScale(View targetView, float fromScale, float toScale)
   {
      AnimatorSet animSet = new AnimatorSet();
      ObjectAnimator animatorX = ObjectAnimator.ofFloat(targetView, View.SCALE_X, new float[] { fromScale, toScale });
      ObjectAnimator animatorY = ObjectAnimator.ofFloat(targetView, View.SCALE_Y, new float[] { fromScale, toScale });
      animSet.playTogether(animatorX, animatorY);
      animSet.setDuration(200);
      animSet.start();
   }

   private void setScale(View targetView, float scale)
   {
      View viewToScale = targetView.findViewById(R.id.viewToScale);
      if (viewToScale != null)
      {
         viewToScale.setScaleX(scale);
         viewToScale.setScaleY(scale);
      }
   }

   @Override
   public Object instantiateItem(ViewGroup container, final int position)
   {
      try
      {
         T item = items.get(position);
         View view;
         // Period items get an hours label; any other item is cast to TicketType and shows its
         // icon.
         if (item instanceof Period)
         {
            view = inflater.inflate(R.layout.view_item_period_type, null);
            ((TextView) view.findViewById(R.id.textViewTimeType)).setText(((Period) item).getNumberOfHours() + " h");
         }
         else
         {
            view = inflater.inflate(R.layout.view_item_period_ticket_type, null);
            ((ImageView) view.findViewById(R.id.imageViewIcon)).setImageResource(BimResourceLookup.getResIdForTicketType(((TicketType) item).getIconId()));
         }

         // Page 0 starts selected, matching currentPosition's initial 0.
         if (position == 0)
         {
            setScale(view, 1.4f);
            setTimeTextColor(view, selectedColor);
         }
         else
         {
            setScale(view, 1.1f);
            setTimeTextColor(view, unselectedColor);
         }
         view.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               // Passes the tapped position and the current one; PageSyncListener turns these into
               // a one-page step.
               listener.onPageChanged(position, currentPosition);
            }
         });
         container.addView(view);
         views.put(position, view);
         return view;
      }
      catch (Exception e)
      {
         // On failure the stack trace is printed and null is returned as the page object.
         e.printStackTrace();
      }
      return null;
   }

   @Override
   public void destroyItem(ViewGroup container, int position, Object object)
   {
      container.removeView((View) object);
      views.remove(position);
   }

   @Override
   public boolean isViewFromObject(View view, Object object)
   {
      return view == object;
   }

   @Override
   public int getCount()
   {
      return count;
   }

   public void setOnUpdateListener(SelectionListener l)
   {
      this.listener = l;
   }

   @Override
   public int getItemPosition(Object object)
   {
      // POSITION_NONE makes the pager rebuild every page whenever it refreshes its data.
      return POSITION_NONE;
   }

   /**
    * Used without type arguments in this package, so onItemSelected receives a plain Object that
    * callers cast.
    */
   interface SelectionListener<T>
   {
      public void onPageChanged(int pos0, int pos1);

      public void onItemSelected(T period);
   }

   @Override
   public float getPageWidth(int position)
   {
      // Each page takes the full pager width; overlap comes only from a negative page margin set
      // on the pager.
      return 1.0f;
   }

}
