/*
 * Shows one planned journey: a header with the from, to and optional via names, a list of rows
 * built from RouteLink objects, a traffic warning strip that opens a dialog of deviations, a buy
 * button, and a map behind a scroll view. onFinishInflate looks up the child views and starts the
 * map. setupMap later hands the path parts to MapBoundsTask, which calls addFromAndToMarkers,
 * moveCameraToBounds and hideProgressBar on this view. That task may start RoutePolylineTask,
 * which reads googleMap, fromMarker and toMarker directly. expandMapView and closeMap slide the
 * overlaying views away and back, and clicks on the buy button and the map overlay go to the
 * ViewListener, which must be set before either is clicked.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.views;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;
import com.quarozo.Karlstadsbuss.core.views.KBRelativeLayout;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.Deviation;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.JourneyPathPart;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.RouteLink;

import java.util.ArrayList;
import java.util.Map;

import se.cytatia.bim.util.GUIUtils;
import se.cytatia.kbcore.utils.DeviceUtils;
import se.cytatia.resourceutil.BusLineInfo;
import se.cytatia.resourceutil.CustomTypefaceSpan;
import se.cytatia.resourceutil.DeviationIcon;
import se.cytatia.resourceutil.FontUtils;
import se.cytatia.resourceutil.TextViewCustomFont;

public class JourneyDetailView extends KBRelativeLayout implements OnClickListener
{

	/**
	 * Display height in pixels, read once in onFinishInflate. It sets the slide distance in
	 * expandMapView and the vertical camera offset in moveCameraToBounds.
	 */
	private Integer screenHeight;
	
	/**
	 * Callbacks to the owner of this view for the two user actions it does not handle itself.
	 */
	public interface ViewListener
	{
		void onBuyButtonClicked();
		void onMapClicked();
	}
	
	protected ViewListener mViewListener;
	
	private TextViewCustomFont journeyTimeView;
	private TextViewCustomFont connectionsView;
	private TextViewCustomFont dateView;
	private TextView fromAndToText;
	private LinearLayout journeyListLayout;
	private GridLayout linesPassingGrid;
	
	private View buyButton;
	
	/**
	 * Set as soon as the animation starts, not when it ends, and changed only by expandMapView and
	 * closeMap.
	 */
	private boolean mapExpanded;
	private ProgressBar progressBar;
	private View fromAndToLayout;
	private View buyButtonSpaceView;
	private ScrollView detailScrollView;

	private CustomMapView mapView;
	/**
	 * Package-private so MapBoundsTask and RoutePolylineTask can reach the map. It is null until
	 * getMapAsync delivers it, and setupMap does nothing while it is null.
	 */
	GoogleMap googleMap;
	/**
	 * Created by addFromAndToMarkers; RoutePolylineTask later moves both markers to the ends of
	 * the drawn route.
	 */
	Marker fromMarker;
	Marker toMarker;
	/**
	 * Holds the lower connection icon of the row most recently added by setupListView. When the
	 * next row is added it is made visible, so every row's lower icon except the last one's is
	 * shown. It carries over between calls.
	 */
	private View secondConnectionIcon;
	private View mapClickView;
	private RelativeLayout warningLayout;
	
	public JourneyDetailView(Context context)
	{
		super(context);
	}
	
	public JourneyDetailView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public JourneyDetailView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		dateView = (TextViewCustomFont) findViewById(R.id.textViewDateName);
		journeyTimeView = (TextViewCustomFont) findViewById(R.id.textViewTimeName);
		connectionsView = (TextViewCustomFont) findViewById(R.id.textViewConnectionsName);
		fromAndToText = (TextView) findViewById(R.id.textViewFromAndToName);
		linesPassingGrid = (GridLayout) findViewById(R.id.container_connected_lines);
		buyButton = (View) findViewById(R.id.buy_button);
		journeyListLayout = (LinearLayout) findViewById(R.id.list);
		
		mapView = (CustomMapView) findViewById(R.id.mapview);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		detailScrollView = (ScrollView) findViewById(R.id.detail_scrollview);
		
		buyButton.setOnClickListener(this);
		fromAndToLayout = findViewById(R.id.textViewFromAndToNameLayout);
		buyButtonSpaceView = findViewById(R.id.viewSpaceForBuyButton);
		mapClickView = findViewById(R.id.mapviewClick);
		warningLayout = (RelativeLayout) findViewById(R.id.warningLayout);
		
		// Gives the header the elevation from R.dimen.view_elevation.
		ViewCompat.setElevation(fromAndToLayout, getResources().getDimension(R.dimen.view_elevation));
		
		//Create screens height object
		final Map<String, Integer> screenDim = GUIUtils.getDefaultDisplay(getContext());
		// GUIUtils returns the display size as a map keyed by "width" and "height"; only the
		// height is kept here.
		screenHeight = screenDim.get("height");
		
		// Must run after mapView has been looked up, because initMap calls into it straight away.
		initMap();
		
		// Taps on the map overlay go to the ViewListener, so mViewListener must already be set.
		mapClickView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mViewListener.onMapClicked();
			}
		});

		// First calculate the layout
		post(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs after the first layout pass, when getHeight and journeyListLayout.getBottom
				// return measured values. The spacer fills the space from the list's bottom to
				// this view's bottom, minus 34 dp. Example: a 1800 px view with the list bottom at
				// 1200 px and 34 dp at density 3 (102 px) gives a 498 px spacer.
				LinearLayout.LayoutParams buyLayoutParams = (LinearLayout.LayoutParams) buyButtonSpaceView.getLayoutParams();
				int buyButtonSpacer = (int) (getHeight() - journeyListLayout.getBottom() - GUIUtils.convertDpToPixel(34f, getContext()));
				buyLayoutParams.height = buyButtonSpacer;
				
				buyButtonSpaceView.setLayoutParams(buyLayoutParams);
			    
				// blue background for buy button
			    View blueView = new View(getContext());
			    // A 64 dp light blue strip is appended after whatever rows the list holds at this
			    // point.
			    int heigth = (int) GUIUtils.convertDpToPixel(64f, getContext()); 
			    blueView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heigth));
			    blueView.setBackgroundResource(R.color.kb_light_blue);
			    journeyListLayout.addView(blueView);
				
			}
		});
	}
	
	
	
	/**
	 * Slides the scroll view down by the screen height minus 50 px, the buy button down by twice
	 * its own height and the header up by its own height, all together over 800 ms on an
	 * accelerating curve. The heights are read at call time, so before layout the button and
	 * header move by zero.
	 */
	public void expandMapView()
	{
		int yPos = screenHeight-50;
		ObjectAnimator animation = ObjectAnimator.ofFloat(detailScrollView, TRANSLATION_Y, yPos);
		ObjectAnimator animation3 = ObjectAnimator.ofFloat(buyButton, TRANSLATION_Y, buyButton.getHeight()*2);
		ObjectAnimator fromAndToAnimation = ObjectAnimator.ofFloat(fromAndToLayout, TRANSLATION_Y, -fromAndToLayout.getHeight());
		AnimatorSet set = new AnimatorSet();
		set.playTogether(animation, animation3, fromAndToAnimation);
		set.setDuration(800);
		set.setInterpolator(new AccelerateInterpolator(2));
		set.start();
		mapExpanded = true;
	}
	
	/**
	 * Returns all three views to zero translation, matching expandMapView but on a decelerating
	 * curve.
	 */
	public void closeMap()
	{
		ObjectAnimator animation = ObjectAnimator.ofFloat(detailScrollView, TRANSLATION_Y, 0);
		ObjectAnimator animation3 = ObjectAnimator.ofFloat(buyButton, TRANSLATION_Y, 0);
		ObjectAnimator fromAndToAnimation = ObjectAnimator.ofFloat(fromAndToLayout, TRANSLATION_Y, 0);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(animation, animation3, fromAndToAnimation);
		set.setDuration(800);
		set.setInterpolator(new DecelerateInterpolator(2));
		set.start();
		mapExpanded = false;
	}
	
	@Override
	public void onClick(View v)
	{
		// Only the buy button is registered with this listener; the other clickable views use
		// their own anonymous listeners.
		if (v==buyButton)
		{
			mViewListener.onBuyButtonClicked();
		}
	}
	
	public boolean isMapExpanded()
	{
		return mapExpanded;
	}
	
	/**
	 * Calls the MapView's onCreate with no saved state and its onResume directly. googleMap is set
	 * only when onMapReady fires, so the camera move to the fixed point at zoom 10 below happens
	 * only if the map was delivered before that check.
	 */
	private void initMap()
	{
		mapView.onCreate(null);
		mapView.onResume();
		mapView.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(final GoogleMap map)
			{
				googleMap = map;
			}
		});
		
		MapsInitializer.initialize(getContext());
		if (googleMap!=null)
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(59.380286, 13.501029),10));
	}
	
	/**
	 * Does nothing while the map is not ready or when there are no path parts, so it must be
	 * called after the map is available. Zoom buttons are turned off. The my-location layer is
	 * enabled only when both fine and coarse location are granted, and its button stays hidden.
	 * The bounds work then continues in MapBoundsTask.
	 */
	public void setupMap(ArrayList<JourneyPathPart> pathParts, LatLng fromPoint, LatLng toPoint, boolean drawRoute)
	{
		if (googleMap != null && pathParts != null && pathParts.size() > 0)
		{
			final UiSettings settings = googleMap.getUiSettings();
			settings.setZoomControlsEnabled(false);
			
			if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				googleMap.setMyLocationEnabled(true);
				settings.setMyLocationButtonEnabled(false);
			}
			
			// Bounds are computed in the background, then markers and the route are placed
			new MapBoundsTask(this, pathParts, fromPoint, toPoint, drawRoute).execute(new LatLngBounds.Builder[] {});
			
		}
		
	}
	 /**
	  * Posted on mapClickView so its measured width and height can serve as the camera viewport.
	  * The bounds are fitted with no padding. The camera is then scrolled vertically by half the
	  * screen height left below the overlay, a 10 px gap and the header, and finally zoomed out by
	  * half a level. Example: a 1920 px screen, an 800 px overlay and a 200 px header give (1920 -
	  * 1010) / 2 = 455 px. Any exception is printed, and the camera stays wherever it had got to.
	  */
	 void moveCameraToBounds(final LatLngBounds bounds)
	{
		mapClickView.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, mapClickView.getWidth(), mapClickView.getHeight(),0);
					googleMap.moveCamera(cameraUpdate);
					
					int newMapCenter = (int) ((screenHeight - (mapClickView.getHeight() + 10 + fromAndToLayout.getHeight())) / 2f);
					googleMap.moveCamera(CameraUpdateFactory.scrollBy(0, newMapCenter));
					
					float zoom = googleMap.getCameraPosition().zoom - 0.5f;
					googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
 	/**
 	 * Needs a non-null googleMap; MapBoundsTask calls it only after setupMap has checked that. The
 	 * markers are kept in fields so RoutePolylineTask can move them later.
 	 */
 	public void addFromAndToMarkers(LatLng fromPoint, LatLng toPoint)
	{
			MarkerOptions fromOptions = new MarkerOptions();
			fromOptions.position(fromPoint);
			fromOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_from));
	
			MarkerOptions toOptions = new MarkerOptions();
			toOptions.position(toPoint);
			toOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_to));
			
			fromMarker = googleMap.addMarker(fromOptions);
			toMarker = googleMap.addMarker(toOptions);
	}
	
	public void setViewListener(ViewListener viewListener)
	{
		mViewListener = viewListener;
	}

	/**
	 * Handed out so the caller can fill the grid of passing lines; this view never fills it
	 * itself.
	 */
	public GridLayout getLinesPassing()
	{
		return linesPassingGrid;
	}

	public void setDateText(String string)
	{
		dateView.setText(string);
	}

	public void setJourneyTimeText(String string)
	{
		journeyTimeView.setText(string);
	}

	public void setConnectionsText(String string)
	{
		connectionsView.setText(string);
		
	}

	/**
	 * The from and to labels come from string resources with a trailing space and are joined by
	 * one space. A via part is added only when viaName is non-null.
	 */
	public void setFromAndToText(String fromName, String toName, String viaName)
	{	
		String fromText = getContext().getString(R.string.search_result_from) + " ";
		String toText =  getContext().getString(R.string.search_result_to) + " ";
		
		
		// Styling end drawing of stations from and to that user wants to travel between.
		SpannableString redSpannable= createRouteSpannable(fromText, fromName);
		SpannableString blueSpannable= createRouteSpannable(toText, toName);
	
		if (viaName!=null)
		{
			SpannableString viaSpannable= createRouteSpannable("via ", viaName);
			fromAndToText.setText(TextUtils.concat(redSpannable, " ", blueSpannable, viaSpannable));
		}
		else
		{
			fromAndToText.setText(TextUtils.concat(redSpannable, " ", blueSpannable));
		}
	}
	
	
	/**
	 * Returns text + name. The label gets the book typeface and light blue; the name gets the
	 * medium typeface. With text "via " and name "X", the label spans cover 0 to 4 and the name
	 * span covers 4 to 5. name must be non-null because its length sets the span end.
	 */
	private SpannableString createRouteSpannable(String text, String name)
	{
		SpannableString ss = new SpannableString(text + name);
		CustomTypefaceSpan typefaceSpan;
		ForegroundColorSpan colorBlue;
		
		typefaceSpan = new CustomTypefaceSpan("sans-serif", FontUtils.getFGBook(getContext()));
		ss.setSpan(typefaceSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		
		colorBlue = new ForegroundColorSpan(this.getContext().getResources().getColor(R.color.kb_light_blue));
		ss.setSpan(colorBlue, 0, text.length(), 0);
		
		typefaceSpan = new CustomTypefaceSpan("sans-serif", FontUtils.getFGMedium(getContext()));
		ss.setSpan(typefaceSpan, text.length(), text.length() + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return ss;
	}

	/**
	 * Inflates one row per RouteLink and appends it after the existing children of
	 * journeyListLayout, so calling this twice adds the rows twice. The first row gets 8 dp of top
	 * padding and hides its upper connection icon; every later row shows it.
	 */
	public void setupListView(ArrayList<RouteLink> links)
	{
		
		for (int i = 0; i < links.size(); i++)
		{
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = vi.inflate(R.layout.row_item_detail_journey, null);

			if (i==0){
				// Extra top padding for the first row only
				v.setPadding(0, (int) DeviceUtils.convertDpToPixel(8f, getContext()), 0, 0);
			}
			else{
				v.setPadding(0, 0, 0, 0);
			}
			
			
			
			TextViewCustomFont nameFromView = (TextViewCustomFont) v.findViewById(R.id.row_name_from);
			TextViewCustomFont stationView = (TextViewCustomFont) v.findViewById(R.id.row_towards_station);
			TextViewCustomFont timeFromView = (TextViewCustomFont) v.findViewById(R.id.row_time_from);
			TextViewCustomFont nameToView = (TextViewCustomFont) v.findViewById(R.id.row_name_to);
			TextViewCustomFont timeToView = (TextViewCustomFont) v.findViewById(R.id.row_time_to);
			
			// Shows the previous row's lower connector now that another row follows it.
			if (secondConnectionIcon!=null)
				secondConnectionIcon.setVisibility(View.VISIBLE);
			View firstConnectionIcon = v.findViewById(R.id.icon_line_connection1);
			secondConnectionIcon = v.findViewById(R.id.icon_line_connection2);
			View lineIcon = v.findViewById(R.id.icon_to);
			
			final View icon_line = v.findViewById(R.id.icon_line);
			
			RouteLink link = links.get(i);
			
			// A non-empty designation becomes a suffix of the form " (<label> <designation>)", and
			// an empty one adds nothing. The suffix is styled separately from the stop name.
			String suffix = link.getFromDesignation();
			suffix = "".equals(suffix) ? "" : " (" + getContext().getString(R.string.journey_detail_departure_designation) + " " + suffix + ")";
			SpannableString test = createStyledStopName(replaceUserPointName(link.getFromStopName()), R.style.journeyDetailTextFrom, suffix, R.style.journeyDetailTextFromDesignation);
			nameFromView.setText(test);
			
			stationView.setText(link.getTowards());
			timeFromView.setText(link.getFromTime());
			
			
			suffix = link.getToDesignation();
			suffix = "".equals(suffix) ? "" : " (" + getContext().getString(R.string.journey_detail_departure_designation) + " " + suffix + ")";
			SpannableString destination = createStyledStopName(replaceUserPointName(link.getToStopName()), R.style.journeyDetailTextTo, suffix, R.style.journeyDetailTextToDesignation);
			nameToView.setText(destination);
			timeToView.setText(link.getToTime());
			
			int lineNumber;
			if (link.getLineName().equals("G\u00e5ng"))
				lineNumber = -10;
			else
			{
				try
				{
					lineNumber = Integer.parseInt(link.getLineName());
				}
				catch(NumberFormatException n)
				{
					lineNumber = -20;
				}
			}
			
			// The line number badge is a new TextView that reuses the boarding icon's layout
			// params, so it takes the same place in the row; the row's root must be a ViewGroup
			// for the addView below.
			View boardbingImage = v.findViewById(R.id.icon_from);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) boardbingImage.getLayoutParams();
			
			TextView lineNumberTextView = new TextView(getContext());
			BusLineInfo.addLineNumberIcon(lineNumberTextView, lineNumber);
			lineNumberTextView.setLayoutParams(layoutParams);
			((ViewGroup) v).addView(lineNumberTextView);
			
			// lineIcon's background must be a GradientDrawable, which is recoloured in place. Both
			// it and the line strip use the colour resource that BusLineInfo returns for the line
			// number.
			GradientDrawable drawable = (GradientDrawable)lineIcon.getBackground(); 
			drawable.setColor(getContext().getResources().getColor(BusLineInfo.getLineColorResId(lineNumber)));
			icon_line.setBackgroundDrawable(getContext().getResources().getDrawable(BusLineInfo.getLineColorResId(lineNumber)));
			
			if (i==0){
				firstConnectionIcon.setVisibility(View.GONE);
			}
			else{
				firstConnectionIcon.setVisibility(View.VISIBLE);
			}
			
			journeyListLayout.addView(v);
		}
	}

	/*
	* Hack for replacing what tp returns for map point
	* */
	private String replaceUserPointName(String name){

		// Names starting with "From user" or "To user" are replaced by a localised chosen-point
		// label, read through the application context from CoreConstants.
		if(name.startsWith("From user") || name.startsWith("To user")) {
			return CoreConstants.getAppContext().getString(R.string.map_choose_chosen_point);
		}else{
			return name;
		}

	}
	
	public void hideProgressBar()
	{
		progressBar.setVisibility(View.GONE);
	}

	public void disableBuyButton()
	{
		buyButton.setEnabled(false);
	}
	
	public void enableBuyButton(String clickLink)
	{
		disableBuyButton();
		if (clickLink!=null)
		{
			if (clickLink.length()==0)
				buyButton.setEnabled(true);
		}
	}
	
	

	/**
	 * With null or no deviations the warning strip is left as it is. One deviation shows its own
	 * title. Several show the multiple-traffic string with every "XXX" replaced by the count; for
	 * 3 deviations "XXX" becomes "3". Tapping the strip opens the dialog listing all of them.
	 */
	public void setupTrafficInfo(final ArrayList<Deviation> deviations)
	{
		boolean isActive = deviations!=null && deviations.size() > 0;
		
		if (isActive)
		{
			warningLayout.setVisibility(VISIBLE);
			if (deviations.size() > 1)
			{
				String text = getContext().getString(R.string.journey_detail_multiple_traffic_information).replaceAll("XXX", "" + deviations.size());
				((TextViewCustomFont) warningLayout.findViewById(R.id.textViewWarningTitle)).setText(text);
				
			}
			else
			{
				String text = deviations.get(0).getTitle();
				((TextViewCustomFont) warningLayout.findViewById(R.id.textViewWarningTitle)).setText(text);
			}
			warningLayout.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showDeviationDialog(deviations);
					
				}
			});
		}
	}
	/**
	 * Builds a dialog with no title and one inflated block per deviation, each showing title, text
	 * and priority icon, with the description and passing-lines grid hidden. After show(), the
	 * window is aligned to the start edge and set to the full display width, using a copy of its
	 * current attributes.
	 */
	private void showDeviationDialog(ArrayList<Deviation> deviations)
	{
		final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);
		LinearLayout holderLayout = ((LinearLayout)dialog.findViewById(R.id.holderLayout));
        for (int i =0; i<deviations.size();i++)
		{
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = vi.inflate(R.layout.dialog_layout, null);
			
			TextViewCustomFont titleView = (TextViewCustomFont) v.findViewById(R.id.textViewWarningTitle);
			TextViewCustomFont descriptionView = (TextViewCustomFont) v.findViewById(R.id.textViewWarningDescription);
			ImageView imageView = (ImageView) v.findViewById(R.id.imageViewDeviationIcon);
			TextViewCustomFont warningView = (TextViewCustomFont) v.findViewById(R.id.textViewWarning);
			GridLayout deviationPassingLinesLayout = (GridLayout) v.findViewById(R.id.container_passing_lines);
			final Deviation d = deviations.get(i);
			titleView.setText(d.getTitle());
			warningView.setText(d.getText());
			descriptionView.setVisibility(View.GONE);
			deviationPassingLinesLayout.setVisibility(View.GONE);
			imageView.setImageResource(DeviationIcon.getPrioResourceLarge(deviations.get(i).getPrio()));
			holderLayout.addView(v);
		}
		dialog.findViewById(R.id.button).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				
			}
		});
        
        dialog.show();
        
        
		WindowManager.LayoutParams l = new WindowManager.LayoutParams();
		dialog.getWindow().setGravity(Gravity.START);
		l.copyFrom(dialog.getWindow().getAttributes());
		Map<String, Integer> d = GUIUtils.getDefaultDisplay(getContext());
		l.width = d.get("width");
		
		dialog.getWindow().setAttributes(l);
	}
	/**
	 * Styles departureName with nameStyle and the appended designation with designationStyle; an
	 * empty designation gives a zero-length span at the end.
	 */
	private SpannableString createStyledStopName(String departureName, int nameStyle, String designation, int designationStyle)
	{
		SpannableString stopName = new SpannableString(departureName + designation);
		TextAppearanceSpan appearanceSpanName = new TextAppearanceSpan(getContext(), nameStyle);
		stopName.setSpan(appearanceSpanName, 0, departureName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextAppearanceSpan appearanceSpanNumber = new TextAppearanceSpan(getContext(), designationStyle);
		stopName.setSpan(appearanceSpanNumber, departureName.length(), departureName.length()+designation.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return stopName;
	}
}
