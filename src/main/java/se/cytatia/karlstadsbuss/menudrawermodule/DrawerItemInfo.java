/*
 * Holds the fixed table of navigation drawer entries: for each drawer position, an item id, a
 * title string resource and an icon drawable resource, plus analytics events keyed by item id for
 * menu taps and for start-screen choices. The static block fills a DrawerItemRegistry and two
 * SparseArrays once at class load, and the static getters only read them afterwards. Positions and
 * ids differ, so callers translate with getId and indexOf before using the id-keyed lookups.
 */
package se.cytatia.karlstadsbuss.menudrawermodule;

import android.util.SparseArray;
import android.util.SparseIntArray;

import se.cytatia.resourceutil.FabricEventConstants;

public class DrawerItemInfo
{
	/**
	 * These are item ids, not drawer positions; from position 4 on they differ, e.g.
	 * BUY_PERIOD_TICKET_ID 9 sits at position 4 and SETTINGS_ID 6 at position 8.
	 */
	public static final int LIVE_MAP_ID = 0;
	public static final int SEARCH_TRIP_ID = 1;
	public static final int FAVORITES_ID = 2;
	public static final int BUY_TICKET_ID = 3;
	public static final int BUY_PERIOD_TICKET_ID = 9;
	public static final int TICKETS_ARCHIVE_ID = 4;
	public static final int TRAFFIC_SITUATION_ID = 8;
	public static final int SCHEDULES_AND_MAPS_ID = 5;
	public static final int SETTINGS_ID = 6;
	public static final int CONTACT_ID = 7;

	private static SparseArray<FabricEventConstants> menuFabricEvents;
	private static SparseArray<FabricEventConstants> startScreenFabricEvents;
	/**
	 * Start-view choices outside the drawer id range; only START_VIEW_MENU has a start-screen
	 * event below.
	 */
	public static final int START_VIEW_LATEST = 10;
	public static final int START_VIEW_MENU = 11;

	private static DrawerItemRegistry registry = new DrawerItemRegistry();

	static
	{
		// The first argument is the drawer position, the second the item id; positions run 0 to 9
		// without gaps, so getDrawerSize returns 10 and every position up to 9 resolves.
		registry.register(0, LIVE_MAP_ID, R.string.drawer_live, R.drawable.row_live_icon_selector);
		registry.register(1, SEARCH_TRIP_ID, R.string.drawer_travel_planner, R.drawable.row_search_icon_selector);
		registry.register(2, FAVORITES_ID, R.string.drawer_favorites, R.drawable.row_favorites_icon_selector);
		registry.register(3, BUY_TICKET_ID, R.string.drawer_buy_tickets, R.drawable.row_buy_icon_selector);
		registry.register(4, BUY_PERIOD_TICKET_ID, R.string.drawer_buy_period_tickets, R.drawable.row_buy_icon_selector);
		registry.register(5, TICKETS_ARCHIVE_ID, R.string.drawer_tickets_archive, R.drawable.row_ticket_archive_icon_selector);
		registry.register(6, TRAFFIC_SITUATION_ID, R.string.drawer_traffic_info, R.drawable.row_traffic_situation_icon_selector);
		registry.register(7, SCHEDULES_AND_MAPS_ID, R.string.drawer_time_tables, R.drawable.row_schedules_maps_icon_selector);
		registry.register(8, SETTINGS_ID, R.string.drawer_settings, R.drawable.menu_settings);
		registry.register(9, CONTACT_ID, R.string.drawer_contact, R.drawable.menu_contact);

		menuFabricEvents = new SparseArray<FabricEventConstants>();
		menuFabricEvents.put(DrawerItemInfo.LIVE_MAP_ID, FabricEventConstants.ANSWER_CATEGORY_MENU_TYPE_LIVE);
		menuFabricEvents.put(DrawerItemInfo.SEARCH_TRIP_ID, FabricEventConstants.ANSWER_CATEGORY_MENU_TYPE_SEARCH_JOURNEY);
		menuFabricEvents.put(DrawerItemInfo.FAVORITES_ID, FabricEventConstants.ANSWER_CATEGORY_MENU_TYPE_FAVORITES);
		menuFabricEvents.put(DrawerItemInfo.BUY_TICKET_ID, FabricEventConstants.ANSWER_CATEGORY_MENU_TYPE_BUY_TICKET);
		menuFabricEvents.put(DrawerItemInfo.BUY_PERIOD_TICKET_ID, FabricEventConstants.ANSWER_CATEGORY_MENU_TYPE_PERIOD_TICKET);
		menuFabricEvents.put(DrawerItemInfo.TICKETS_ARCHIVE_ID, FabricEventConstants.ANSWER_CATEGORY_MENU_TYPE_MY_TICKETS);
		menuFabricEvents.put(DrawerItemInfo.TRAFFIC_SITUATION_ID, FabricEventConstants.ANSWER_CATEGORY_MENU_TYPE_TRAFFIC_INFO);
		menuFabricEvents.put(DrawerItemInfo.SCHEDULES_AND_MAPS_ID, FabricEventConstants.ANSWER_CATEGORY_MENU_TYPE_TIMETABLES);
		menuFabricEvents.put(DrawerItemInfo.SETTINGS_ID, FabricEventConstants.ANSWER_CATEGORY_MENU_TYPE_SETTINGS);
		menuFabricEvents.put(DrawerItemInfo.CONTACT_ID, FabricEventConstants.ANSWER_CATEGORY_MENU_TYPE_CONTACT);

		// Settings, contact and START_VIEW_LATEST get no entry, so getFabricEventForStartScreen
		// returns null for them.
		startScreenFabricEvents = new SparseArray<FabricEventConstants>();
		startScreenFabricEvents.put(DrawerItemInfo.LIVE_MAP_ID, FabricEventConstants.ANSWER_CATEGORY_START_SCREEN_TYPE_LIVE);
		startScreenFabricEvents.put(DrawerItemInfo.SEARCH_TRIP_ID, FabricEventConstants.ANSWER_CATEGORY_START_SCREEN_TYPE_SEARCH_JOURNEY);
		startScreenFabricEvents.put(DrawerItemInfo.FAVORITES_ID, FabricEventConstants.ANSWER_CATEGORY_START_SCREEN_TYPE_FAVORITES);
		startScreenFabricEvents.put(DrawerItemInfo.BUY_TICKET_ID, FabricEventConstants.ANSWER_CATEGORY_START_SCREEN_TYPE_BUY_TICKET);
		startScreenFabricEvents.put(DrawerItemInfo.BUY_PERIOD_TICKET_ID, FabricEventConstants.ANSWER_CATEGORY_START_SCREEN_TYPE_PERIOD_TICKET);
		startScreenFabricEvents.put(DrawerItemInfo.TICKETS_ARCHIVE_ID, FabricEventConstants.ANSWER_CATEGORY_START_SCREEN_TYPE_MY_TICKETS);
		startScreenFabricEvents.put(DrawerItemInfo.TRAFFIC_SITUATION_ID, FabricEventConstants.ANSWER_CATEGORY_START_SCREEN_TYPE_TRAFFIC_INFO);
		startScreenFabricEvents.put(DrawerItemInfo.SCHEDULES_AND_MAPS_ID, FabricEventConstants.ANSWER_CATEGORY_START_SCREEN_TYPE_TIMETABLES);
		startScreenFabricEvents.put(DrawerItemInfo.START_VIEW_MENU, FabricEventConstants.ANSWER_CATEGORY_START_SCREEN_TYPE_MENU);
	}

	/**
	 * Goes from position to id to resource: getTitle(4) looks up id 9 and returns the buy period
	 * tickets title.
	 */
	public static int getTitle(int index)
	{
		return registry.titleResId(registry.idForIndex(index));
	}

	public static int getIcon(int index)
	{
		return registry.iconResId(registry.idForIndex(index));
	}

	public static int getId(int index)
	{
		return registry.idForIndex(index);
	}

	public static int getDrawerSize()
	{
		return registry.size();
	}

	/**
	 * SparseIntArray.get yields 0 for an unknown key, so an unregistered id maps to position 0,
	 * and in getId an out-of-range position maps to id 0.
	 */
	public static int indexOf(int id)
	{
		return registry.indexForId(id);
	}

	/**
	 * Returns null for ids without an entry, as SparseArray.get does for missing keys.
	 */
	public static FabricEventConstants getFabricEventForDrawer(int id)
	{
		return menuFabricEvents.get(id);
	}

	public static FabricEventConstants getFabricEventForStartScreen(int id)
	{
		return startScreenFabricEvents.get(id);
	}

	/**
	 * Positions 0 to 5 pass through unchanged, 6 becomes translatedSettingsIndex, and anything
	 * else, negatives included, falls back to 0; e.g. (6, 8) returns 8.
	 */
	public static int translateOldDrawerIndexForSettingStartView(int oldIndex, int translatedSettingsIndex )
	{
		switch (oldIndex)
		{
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;
		case 5:
			return 5;
		case 6:
			return translatedSettingsIndex;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Four SparseIntArrays kept in step: position and id mapped both ways, and id to title and
	 * icon resource.
	 */
	static class DrawerItemRegistry
	{
		private SparseIntArray idByIndex = new SparseIntArray();
		private SparseIntArray indexById = new SparseIntArray();
		private SparseIntArray titleResIds = new SparseIntArray();
		private SparseIntArray iconResIds = new SparseIntArray();

		private DrawerItemRegistry()
		{
		}

		/**
		 * Registering a position or id again overwrites the earlier entry; size counts distinct
		 * positions.
		 */
		public void register(int index, int id, int titleResId, int iconResId)
		{
			indexById.put(id, index);
			idByIndex.put(index, id);
			titleResIds.put(id, titleResId);
			iconResIds.put(id, iconResId);
		}

		public int indexForId(int id)
		{
			return indexById.get(id);
		}

		public int idForIndex(int index)
		{
			return idByIndex.get(index);
		}

		public int size()
		{
			return idByIndex.size();
		}

		public int titleResId(int id)
		{
			return titleResIds.get(id);
		}

		public int iconResId(int id)
		{
			return iconResIds.get(id);
		}
	}
}
