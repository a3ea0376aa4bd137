package com.quarozo.Karlstadsbuss.core.allpoints;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;

import java.lang.reflect.Type;
import java.util.ArrayList;

import se.cytatia.bim.util.PrefUtil;

/**
 * Class that handles storage and retrieval of stored points like search history and favorites.
 */
public class PointHistory {

	/**
	 * Preference key for the journey search history. Point history and favorites use the literal
	 * keys "PointSearchHistory" and "PointFavorites".
	 */
	public static final String JOURNEYS_SEARCH_HISTORY = "journeysSearchHistory";

	public static void clearSearchHistoryInBackground() {
		// Despite the name, this runs on the caller's thread. apply() updates the in-memory
		// preferences at once and writes to disk asynchronously.
		saveSearchHistory(new ArrayList<Point>());
	}

	/**
	 * Overwrites the whole journey history with the given list, so the caller passes the list with
	 * the item already taken out.
	 */
	public static void removeSearchHistoryItem(final ArrayList<FavoriteJourney> journeys) {
		new Thread(new Runnable() {
			@Override
			public void run() {
			/* Save the current list of journeysSearchHistory */
				SharedPreferences.Editor sp = CoreConstants.getPrefs().edit();
				Gson gson = new Gson();
				sp.putString(JOURNEYS_SEARCH_HISTORY, gson.toJson(journeys));
				sp.apply();
			}
		}).start();
	}

	/**
	 * Interface used to trigger listener in background removal of PointSearchHistoryItem
	 */
	public interface OnListChangedListener {
		void onListChanged();
	}

	/**
	 * This method removes an certain item from the point search history
	 *
	 * @param p        {@link Point} to be removed
	 * @param listener a listener to be triggered when the background job is finished
	 */
	public static void removePointSearchHistoryItem(final Point p, final OnListChangedListener listener) {
		Thread removeItemFromHistoryThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Point> histories = getSearchHistory();
				for (Point point : histories) {
					// Matches on id only, and stops after the first matching entry.
					if (point.getId() == p.getId()) {
						// If we got a point with matching id
						histories.remove(p);
						break;
					}
				}
			/* Save the current list of PointSearchHistory */
				SharedPreferences.Editor editor = CoreConstants.getPrefs().edit();
				editor.putString("PointSearchHistory", new Gson().toJson(histories));
				editor.apply();

				// Called on this worker thread, not the UI thread.
				listener.onListChanged();
			}
		});
		removeItemFromHistoryThread.start();
	}


	public static void clearSearchHistoryForJourneysInBackground() {
		Thread clearJourneySearchHistoryThread = new Thread(new Runnable() {
			@Override
			public void run() {
			/* Save an empty list of journeysSearchHistory */
				SharedPreferences.Editor editor = CoreConstants.getPrefs().edit();
				// Stores "[]", not the "null" sentinel. Readers get an empty list either way.
				editor.putString(JOURNEYS_SEARCH_HISTORY, new Gson().toJson(new ArrayList<Point>()));
				editor.apply();
			}
		});

		clearJourneySearchHistoryThread.start();
	}

	/**
	 * Start a background thread to add Point {@param p} to search history.
	 *
	 * @param p point to add to history.
	 */
	public static void addToSearchHistoryInBackground(Point p) {
		// Coordinate points such as "My position" are never kept in search history.
		if (p.isCoordinate()) {
			return;
		}

		AsyncTask<Point, Void, Void> addThread = new AsyncTask<Point, Void, Void>() {
			protected Void addToHistory(Point... params) {
				addToSearchHistory(params[0]);
				return null;
			}

			@Override
			protected Void doInBackground(Point... params) {
				return addToHistory(params);
			}
		};
		// Adding is a read-modify-write of the stored list. The default AsyncTask executor runs
		// these tasks one at a time, but the plain Threads in this class are not part of that
		// queue.
		addThread.execute(p);
	}

	public static void addPointToFavoritesInBackground(Point p) {
		// Coordinate points cannot become favorites either.
		if (p.isCoordinate()) {
			return;
		}

		final Favorite favoritePoint = new Favorite(p);
		// The isPoint flag is what the point and journey favorite lists filter on later.
		favoritePoint.setIsPoint(true);
		new AsyncTask<Favorite, Void, Void>() {
			@Override
			protected Void doInBackground(Favorite... params) {
				return recordFavorite(params);
			}

			protected Void recordFavorite(Favorite... params) {
				addFavorite(params[0]);
				return null;
			}
		}.execute(favoritePoint);
	}

	public static void addJourneyToFavoritesInBackground(FavoriteJourney journey) {
		final Favorite favoriteJourney = new Favorite(journey);
		favoriteJourney.setIsPoint(false);
		new AsyncTask<Favorite, Void, Void>() {
			@Override
			protected Void doInBackground(Favorite... params) {
				return recordFavorite(params);
			}

			protected Void recordFavorite(Favorite... params) {
				addFavorite(params[0]);
				return null;
			}
		}.execute(favoriteJourney);
	}

	public static void removeFavoriteInBackground(Favorite favoriteToDelete) {

		new AsyncTask<Favorite, Void, Void>() {

			protected Void deleteFavorite(Favorite... params) {
				removeFavorite(params[0]);
				return null;
			}

			@Override
			protected Void doInBackground(Favorite... params) {
				return deleteFavorite(params);
			}


		}.execute(favoriteToDelete);

	}

	// Removes a favorite point (by sending a point)
	public static void removeFavoritePointInBackground(final Point point) {

		new AsyncTask<Point, Void, Void>() {

			@Override
			protected Void doInBackground(Point... params) {
				return deleteFavoritePoint(params);
			}

			protected Void deleteFavoritePoint(Point... params) {
				Favorite favoriteToRemove = null;
				for (Favorite favorite : getFavorites()) {
					// Favorite ids are strings, so a point id such as 1234 is compared as "1234".
					// When several entries match, the last one wins.
					if (favorite.getId().equals(String.valueOf(params[0].getId()))) {
						// We got a match
						favoriteToRemove = favorite;
					}
				}
				if (favoriteToRemove != null) {
					// Remove the favorite
					removeFavorite(favoriteToRemove);
				}
				return null;
			}
		}.execute(point);
	}

	// Removes a favorite journey (by sending a journey)
	public static void removeFavoriteJourneyInBackground(final FavoriteJourney journey) {

		new AsyncTask<FavoriteJourney, Void, Void>() {

			@Override
			protected Void doInBackground(FavoriteJourney... params) {
				return deleteFavoriteJourney(params);
			}

			protected Void deleteFavoriteJourney(FavoriteJourney... params) {
				Favorite favoriteToRemove = null;
				for (Favorite favorite : getFavorites()) {
					if (favorite.getId().equals(params[0].getId())) {
						// We got a match
						favoriteToRemove = favorite;
					}
				}
				if (favoriteToRemove != null) {
					// Remove the favorite
					removeFavorite(favoriteToRemove);
				}
				return null;
			}
		}.execute(journey);
	}

	public static ArrayList<Point> getSearchHistory() {
		SharedPreferences sp = CoreConstants.getPrefs();
		Gson gson = new Gson();
		// "null" is the default when nothing is stored yet, and it maps to a fresh empty list.
		String json = sp.getString("PointSearchHistory", "null");

		ArrayList<Point> searchHistory = new ArrayList<Point>();

		if (!json.equals("null")) {
			Type type = new TypeToken<ArrayList<Point>>() {
			}.getType();
			searchHistory = gson.fromJson(json, type);
		}
		return searchHistory;
	}

	public static ArrayList<Favorite> getFavorites() {
		/* Get the current list of PointFavorites */
		String json = CoreConstants.getPrefs().getString("PointFavorites", "null");
		ArrayList<Favorite> favoritesList = new ArrayList<Favorite>();

		if (!json.equals("null")) {
			Type type = new TypeToken<ArrayList<Favorite>>() {
			}.getType();
			favoritesList = createFavoriteGson().fromJson(json, type);
		}

		return favoritesList;
	}

	public static ArrayList<Point> getFavoritePoints() {
		/* Get the current list of PointFavorites */
		String json = CoreConstants.getPrefs().getString("PointFavorites", "null");
		ArrayList<Favorite> favoritesList = new ArrayList<Favorite>();

		if (!json.equals("null")) {
			Type type = new TypeToken<ArrayList<Favorite>>() {
			}.getType();
			favoritesList = createFavoriteGson().fromJson(json, type);

		}

		ArrayList<Point> favoritePoints = new ArrayList<Point>();

		// Loop through and add all favorites that are points
		for (Favorite favorite : favoritesList) {
			if (favorite.isPoint()) {
				favoritePoints.add(favorite.getPoint());
			}
		}

		return favoritePoints;
	}

	/**
	 * Reading favorites needs the custom Favorite deserializer. Writing uses a plain Gson, so the
	 * stored layout must stay readable by FavoriteDeserializer.
	 */
	private static Gson createFavoriteGson() {
		return new GsonBuilder().registerTypeAdapter(Favorite.class, new FavoriteDeserializer()).create();
	}

	/**
	 * Add the specific point to the search history
	 *
	 * @param point : the point to be added to the search history
	 */
	private static void addToSearchHistory(Point point) {
		// Add this newly used point to recently used points.
		point.setIsRecent(true);
		// Get the current list of PointSearchHistory
		ArrayList<Point> histories = getSearchHistory();

		addWithLimit(point, histories);

		// Save the current list of PointSearchHistory
		saveSearchHistory(histories);
	}

	/**
	 * Add the specified favorite and add it to the list
	 *
	 * @param point : {@link Favorite} to be saved
	 */
	private static void addFavorite(Favorite point) {
		/* Get the current list of PointFavorites */
		ArrayList<Favorite> favorites = getFavorites();

		// Since there was no favorites previously, set the selected favorites after added as selected view
		if (favorites.size() == 0) {
			// We should not adjust the property of the map if we have done it before
			if (!PrefUtil.hasStoredSelectedViewIndex(CoreConstants.getAppContext())) {
				// We have not performed this action before
				PrefUtil.setSelectedStartView(CoreConstants.getAppContext(), 2);
			}
		}

		replaceFavorite(point, favorites);

		// Save the current list of PointFavorites
		saveFavorites(favorites);
	}

	/**
	 * Removes a favorite in the favorites list.
	 *
	 * @param point : favorite to remove from the current list.
	 */
	private static void removeFavorite(Favorite point) {
		// Get the current list of PointFavorites
		ArrayList<Favorite> favorites = getFavorites();

		int removeIndex = -1;

		for (Favorite favorite : favorites) {
			// If several entries share the id, only the last one found is removed.
			if (favorite.getId().equals(point.getId())) {
				removeIndex = favorites.indexOf(favorite);
			}
		}

		// Nothing is written when no favorite has a matching id.
		if (removeIndex != -1) {
			favorites.remove(removeIndex);

			// Save the current list of PointFavorites
			saveFavorites(favorites);
		}
	}

	/**
	 * Fetch the list of points and use the specified resultListener instance to traverse the list.
	 *
	 * @param resultListener : the listener that will iterate over the list
	 */
	public static void getPoints(final int pointType, OnListRetrievedListener resultListener) {
		// Value -same type as input parameter exchanged
		// Progress -Void
		AsyncTask<OnListRetrievedListener, Void, ArrayList<Point>> getPointsFromHistoryThread = new AsyncTask<OnListRetrievedListener, Void, ArrayList<Point>>() {

			OnListRetrievedListener resultListener;

			protected ArrayList<Point> loadPoints(OnListRetrievedListener... params) {
				resultListener = params[0];

				String json = CoreConstants.getPrefs().getString("PointFavorites", "null");
				ArrayList<Favorite> favoritesList = new ArrayList<Favorite>();


				if (!json.equals("null")) {
					Type type = new TypeToken<ArrayList<Favorite>>() {
					}.getType();
					favoritesList = createFavoriteGson().fromJson(json, type);
				}

				ArrayList<Point> points = new ArrayList<Point>();

				for (Favorite favorite : favoritesList) {
					// BUSSTOP selects bus stops only. Any other pointType selects every
					// non-bus-stop point, including COORDINATE and UNDEFINED ones.
					if (pointType == Point.BUSSTOP) {
						if (favorite.isPoint() && favorite.getPoint().getType() == Point.BUSSTOP) {
							points.add(favorite.getPoint());
						}
					} else {
						if (favorite.isPoint() && favorite.getPoint().getType() != Point.BUSSTOP) {
							points.add(favorite.getPoint());
						}
					}
				}
				return points;
			}

			protected void deliverPoints(ArrayList<Point> result) {
				resultListener.onListRetrieved(result);
			}

			@Override
			protected ArrayList<Point> doInBackground(OnListRetrievedListener... params) {
				return loadPoints(params);
			}

			@Override
			protected void onPostExecute(ArrayList<Point> result) {
				super.onPostExecute(result);
				// Runs on the UI thread, so the listener may update views.
				deliverPoints(result);
			}
		};

		getPointsFromHistoryThread.execute(resultListener);
	}

	/**
	 * Fetch the list of points and use the specified resultListener instance to traverse the list.
	 *
	 * @param resultListener : the listener that will iterate over the list
	 */
	public static void getPointFavorites(final int pointType, OnFavoriteListRetrievedListener resultListener) {
		// Value -same type as input parameter exchanged
		// Progress -Void
		AsyncTask<OnFavoriteListRetrievedListener, Void, ArrayList<Favorite>> getFavoritePointsFromHistoryThread =
				new AsyncTask<OnFavoriteListRetrievedListener, Void, ArrayList<Favorite>>() {

					OnFavoriteListRetrievedListener resultListener;

					protected ArrayList<Favorite> loadFavorites(OnFavoriteListRetrievedListener... params) {
						/** Note this method is executing in background thread */
						resultListener = params[0];
						String json = CoreConstants.getPrefs().getString("PointFavorites", "null");
						ArrayList<Favorite> favoritesList = new ArrayList<Favorite>();


						if (!json.equals("null")) {
							Type type = new TypeToken<ArrayList<Favorite>>() {
							}.getType();
							favoritesList = createFavoriteGson().fromJson(json, type);
						}

						ArrayList<Favorite> points = new ArrayList<Favorite>();

						for (Favorite favorite : favoritesList) {
							if (pointType == Point.BUSSTOP) {
								if (favorite.isPoint() && favorite.getPoint().getType() == Point.BUSSTOP) {
									points.add(favorite);
								}
							} else {
								if (favorite.isPoint() && favorite.getPoint().getType() != Point.BUSSTOP) {
									points.add(favorite);
								}
							}
						}
						return points;
					}

					protected void deliverFavorites(ArrayList<Favorite> result) {
						/** Note that this method is executing in UI thread */
						resultListener.onFavoriteListRetrieved(result);
					}

					@Override
					protected ArrayList<Favorite> doInBackground(OnFavoriteListRetrievedListener... params) {
						return loadFavorites(params);
					}

					@Override
					protected void onPostExecute(ArrayList<Favorite> result) {
						super.onPostExecute(result);
						deliverFavorites(result);
					}
				};

		getFavoritePointsFromHistoryThread.execute(resultListener);
	}

	/**
	 * Fetch the list of points and use the specified resultListener instance to traverse the list.
	 *
	 * @param resultListener : the listener that will iterate over the list
	 */
	public static void getJourneyFavorites(OnJourneyListRetrievedListener resultListener) {
		// Value -same type as input parameter exchanged
		// Progress -Void
		AsyncTask<OnJourneyListRetrievedListener, Void, ArrayList<Favorite>> getFavoriteJourneysFromHistoryThread =
				new AsyncTask<OnJourneyListRetrievedListener, Void, ArrayList<Favorite>>() {

					OnJourneyListRetrievedListener resultListener;

					protected ArrayList<Favorite> loadJourneys(OnJourneyListRetrievedListener... params) {
						/** Note this method is executing in background thread */
						resultListener = params[0];
						String json = CoreConstants.getPrefs().getString("PointFavorites", "null");
						ArrayList<Favorite> favoritesList = new ArrayList<Favorite>();


						if (!json.equals("null")) {
							Type type = new TypeToken<ArrayList<Favorite>>() {
							}.getType();
							favoritesList = createFavoriteGson().fromJson(json, type);
						}

						ArrayList<Favorite> journeys = new ArrayList<Favorite>();

						for (Favorite favorite : favoritesList) {
							// Every favorite that is not a point counts as a journey.
							if (!favorite.isPoint()) {
								journeys.add(favorite);
							}
						}
						return journeys;
					}

					protected void deliverJourneys(ArrayList<Favorite> result) {
						/** Note that this method is executing in UI thread */
						resultListener.onJourneyListRetrieved(result);
					}

					@Override
					protected ArrayList<Favorite> doInBackground(OnJourneyListRetrievedListener... params) {
						return loadJourneys(params);
					}

					@Override
					protected void onPostExecute(ArrayList<Favorite> result) {
						super.onPostExecute(result);
						deliverJourneys(result);
					}
				};

		getFavoriteJourneysFromHistoryThread.execute(resultListener);
	}

	/**
	 * Check if this point is a favorite point.
	 *
	 * @param point : point to determine if it is a favorite or not
	 * @return true if this point is a favorite, false otherwise
	 */
	public static boolean containsFavoritePoint(Point point) {
		/* Get the current list of PointFavorites */
		ArrayList<Favorite> favorites = getFavorites();

		for (Favorite favorite : favorites) {
			// Compared as the decimal string of the point id, the same way
			// removeFavoritePointInBackground matches.
			if (favorite.getId().equals(String.valueOf(point.getId()))) {
				// We got a match
				return true;
			}
		}
		return false;
	}


	/**
	 * Check if this journey is a favorite journey.
	 *
	 * @param favoriteJourney : journey to determine if it is a favorite or not
	 * @return true if this journey is a favorite, false otherwise
	 */
	public static boolean containsFavoriteJourney(FavoriteJourney favoriteJourney) {
		/* Get the current list of PointFavorites */
		ArrayList<Favorite> favorites = getFavorites();

		for (Favorite favorite : favorites) {
			if (favorite.getId().equals(favoriteJourney.getId())) {
				// We got a match
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the historic bus stops and run onListRetrieved with the list upon retrieval.
	 *
	 * @param listener : the listener to run with the histories
	 */
	public static void getBusStopsSearchHistory(final OnListRetrievedListener listener) {
		AsyncTask<ArrayList<Point>, Void, ArrayList<Point>> busStopsThread =
				new AsyncTask<ArrayList<Point>, Void, ArrayList<Point>>() {

					protected ArrayList<Point> loadBusStops(ArrayList<Point>... params) {
						/** Note that this method execute in background thread */
						ArrayList<Point> histories = getSearchHistory();
						ArrayList<Point> busStops = new ArrayList<Point>();

						for (Point p : histories) {
							if (p.getType() == Point.BUSSTOP) {
								busStops.add(p);
							}
						}

						return busStops;
					}

					protected void deliverBusStops(ArrayList<Point> result) {
						/** Note that this method execute in UI thread */
						listener.onListRetrieved(result);
					}

					@Override
					protected ArrayList<Point> doInBackground(ArrayList<Point>... params) {
						return loadBusStops(params);
					}

					@Override
					protected void onPostExecute(ArrayList<Point> result) {
						super.onPostExecute(result);
						deliverBusStops(result);
					}
				};
		// The task reads its data from preferences, so it is started with an empty parameter
		// array.
		busStopsThread.execute(new ArrayList[]{});
	}

	/**
	 * Store the point history in shared preferences.
	 *
	 * @param points : points to save
	 */
	private static void saveSearchHistory(ArrayList<Point> points) {
		/* Save the current list of PointSearchHistory */
		SharedPreferences.Editor editor = CoreConstants.getPrefs().edit();
		editor.putString("PointSearchHistory", new Gson().toJson(points));
		editor.apply();
	}

	/**
	 * Save a list of named points as a favorite.
	 *
	 * @param lsnp : Points to store in a favorite list.
	 */
	public static void saveFavorites(ArrayList<Favorite> lsnp) {
		/* Save the current list of PointFavorites */
		SharedPreferences.Editor editor = CoreConstants.getPrefs().edit();
		// The list is written with a plain Gson and read back with createFavoriteGson().
		editor.putString("PointFavorites", new Gson().toJson(lsnp));
		editor.apply();
	}

	
//	-----------------------------    HELPER METHODS ---------------------------------
	
	/**
	 * A helper method that adds an object to a list with the current limit. Ensures listsize is no greater than limit.
	 * 
	 * @param objectToAdd
	 * 		Object to add to list
	 * @param list
	 * 		List to add object.
	 */
	private static <T> void addWithLimit(T objectToAdd, ArrayList<T> list) {
		// Remove search if it already was in the list
		if (list.contains(objectToAdd)) {
			list.remove(objectToAdd);
		}
        
		// Add the point to the histories
		list.add(0, objectToAdd);
		
		// Remove if there is more than 25 points
		if (list.size() > 25) {
			list.remove(list.size()-1);
		}
	}

	/**
	 * Replaces a point if it exists in the favorites list
	 *
	 * @param point
	 * 		point to replace or add
	 * @param list
	 * 		list to replace point in
	 */
	private static void replaceFavorite(Favorite point, ArrayList<Favorite> list) {

		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).getId().equals(point.getId())) {
				list.remove(i);
			}
		}
		// The added favorite always ends up at the end of the list.
		list.add(point);
	}
    
	/**
	 * Callback interface for asynchronous retrieval of Point favorite lists.
	 */
	public interface OnFavoriteListRetrievedListener {
		public void onFavoriteListRetrieved(ArrayList<Favorite> result);
	}

	/**
	 * Callback interface for asynchronous retrieval of Point lists.
	 */
	public static interface OnListRetrievedListener {
		public void onListRetrieved(ArrayList<Point> points);
	}

	/**
	 * Callback interface for asynchronous retrieval of journey favorite lists.
	 */
	public static interface OnJourneyListRetrievedListener<T> {
		public void onJourneyListRetrieved(ArrayList<T> points);
	}

}
