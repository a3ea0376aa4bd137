/*
 * Wires a DrawerLayout and its ListView to the hosting activity: setUpDrawer fills a
 * DrawerListAdapter from DrawerItemInfo in position order, and taps are turned into item ids,
 * logged as analytics events and forwarded to the activity through MenuDrawerListener. The
 * controller also listens to drawer motion to keep the list on top and hide the keyboard, and
 * offers delayed closing and selection by id.
 */
package se.cytatia.karlstadsbuss.menudrawermodule;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import se.cytatia.kbcore.utils.DeviceUtils;
import se.cytatia.resourceutil.FabricEventConstants;

public class MenuDrawerController implements DrawerLayout.DrawerListener, AdapterView.OnItemClickListener
{
	/**
	 * Millisecond delays meant for closeDrawer, since Handler.postDelayed takes milliseconds.
	 */
	public static final int LONGER_DRAWER_CLOSE_DELAY = 1000;
	public static final int DRAWER_CLOSE_DELAY = 100;

	private AppCompatActivity activity;
	private DrawerLayout drawerLayout;
	private ListView listView;
	private DrawerListAdapter adapter;
	private MenuDrawerListener listener;

	public void toggleDrawerLayout()
	{
		if (drawerLayout.isDrawerOpen(Gravity.START))
			drawerLayout.closeDrawer(Gravity.START);
		else
			drawerLayout.openDrawer(Gravity.START);
	}

	public DrawerLayout getDrawerLayout()
	{
		return drawerLayout;
	}

	public interface MenuDrawerListener
	{
		void onMenuItemClick(int id);

		void onDrawerClosed();
	}

	public MenuDrawerController(AppCompatActivity activity, DrawerLayout drawerLayout, ListView listView)
	{
		this.activity = activity;
		this.drawerLayout = drawerLayout;
		this.listView = listView;
		// The activity must implement MenuDrawerListener; if the cast fails the exception is
		// swallowed before setUpDrawer runs, so the list gets no adapter or click handling.
		try
		{
			listener = (MenuDrawerListener) activity;
			setUpDrawer();
		}
		catch (Exception e)
		{
			// Do nothing.
		}
	}

	public void closeDrawer(int delay)
	{
		// The open check happens at call time; the Handler binds to the calling thread's Looper,
		// so this must run on a thread that has one.
		if (drawerLayout.isDrawerOpen(Gravity.START))
		{
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					drawerLayout.closeDrawers();
				}
			}, delay);
		}
	}

	private void setUpDrawer()
	{
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		List<String> titles = new ArrayList<String>();
		List<Drawable> icons = new ArrayList<Drawable>();

		for (int i = 0; i < DrawerItemInfo.getDrawerSize(); i++)
		{
			titles.add(activity.getString(DrawerItemInfo.getTitle(i)));
			icons.add(activity.getResources().getDrawable(DrawerItemInfo.getIcon(i)));
		}

		adapter = new DrawerListAdapter(activity, R.layout.drawer_list_item, titles, icons);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		drawerLayout.setDrawerListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The row position is mapped to an item id first, since analytics and the listener expect
		// ids; buy ticket and live map leave the activity title unchanged.
		int drawerItemId = DrawerItemInfo.getId(position);
		if (drawerItemId != DrawerItemInfo.BUY_TICKET_ID && drawerItemId != DrawerItemInfo.LIVE_MAP_ID)
			activity.setTitle(DrawerItemInfo.getTitle(position));
		FabricEventConstants.triggerFabricLoggingEvent(DrawerItemInfo.getFabricEventForDrawer(drawerItemId));
		listener.onMenuItemClick(drawerItemId);
	}

	public void setSelectedById(int id)
	{
		// An id DrawerItemInfo doesn't know maps to position 0, so the first row gets checked.
		listView.setItemChecked(DrawerItemInfo.indexOf(id), true);
	}

	protected void defaultOnClick()
	{
	}

	private void refreshLayout()
	{
		listView.bringToFront();
		drawerLayout.requestLayout();
	}

	@Override
	public void onDrawerClosed(View view)
	{
		listener.onDrawerClosed();
	}

	@Override
	public void onDrawerOpened(View drawerView)
	{
		DeviceUtils.hideKeyboard(activity);
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset)
	{
		this.refreshLayout();
	}

	@Override
	public void onDrawerStateChanged(int newState)
	{
		this.refreshLayout();
	}
}
