/*
 * Holds the advanced search options: route priority, an operator flag and an optional via point.
 * It shows them as icons and a stop name in the view. setAdvancedOptions stores them as JSON in
 * shared preferences under ADVANCED_OPTIONS_KEY, which SearchMainJourneyController reads. The
 * constructor loads the stored options, or applies defaults when none exist.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.controllers;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;
import com.quarozo.Karlstadsbuss.modules.travelplanner.objects.AdvancedOptions;
import com.quarozo.Karlstadsbuss.modules.travelplanner.views.SearchMoreOptionsView;

public class SearchMoreOptionsController
{
	/**
	 * Shared with SearchMainJourneyController.loadAdvancedOptions.
	 */
	public static final String ADVANCED_OPTIONS_KEY = "advanced_options_key";
	SharedPreferences prefs;
	private final SearchMoreOptionsView view;
	private AdvancedOptions advancedOptions;
	/**
	 * 0 shows the short-travel icon, 1 the few-changes icon.
	 */
	private int priority;
	/**
	 * True shows the single-operator icon (set by onSingleBusOperator), false the both-operators
	 * icon.
	 */
	private boolean allOperators;
	private Point viaPoint;

	public SearchMoreOptionsController(SearchMoreOptionsView view)
	{
		this.view = view;
		advancedOptions = getAdvancedOptions();

		if (advancedOptions != null)
		{
			priority = advancedOptions.getmPriority();
			allOperators = advancedOptions.isAllOperators();
			if (advancedOptions.getViaPoint() != null)
			{
				this.view.setViaStopName(advancedOptions.getViaPoint().getName());
				onSetViaPoint(advancedOptions.getViaPoint());
			}
			if (priority == 0)
			{
				this.view.setIconShortTravel();
			} else
			{
				this.view.setIconFewChanges();
			}

			if (allOperators)
			{
				this.view.setIconSingleOp();
			} else
			{
				this.view.setIconBothOp();
			}
			// The loaded state is written back to preferences at once.
			setAdvancedOptions();

		} else
		{
			// With nothing stored, the defaults are short travel and multiple operators; they are
			// not saved until setAdvancedOptions runs.
			onShortTravel();
			onMultipleBusOperators();
		}
	}

	public void onShortTravel()
	{
		priority = 0;
		view.setIconShortTravel();
	}

	public void onFewChanges()
	{
		priority = 1;
		view.setIconFewChanges();
	}

	public void onMultipleBusOperators()
	{
		allOperators = false;
		view.setIconBothOp();
	}

	public void onSingleBusOperator()
	{
		allOperators = true;
		view.setIconSingleOp();
	}

	public void resetViaPoint()
	{
		view.resetViaPoint();
		viaPoint = null;
	}

	public void onResetClicked()
	{
		onShortTravel();
		onMultipleBusOperators();
		resetViaPoint();
	}

	public void onSetViaPoint(Point point)
	{
		viaPoint = point;
		// Appending "" shows a null name as the text "null".
		view.setViaStopName(viaPoint.getName() + "");
	}

	public void setAdvancedOptions()
	{
		// A null via point is stored as absent, and the main search then shows no via point.
		AdvancedOptions advancedOptionsState = new AdvancedOptions(priority, viaPoint, allOperators);

		prefs = CoreConstants.getPrefs();
		prefs.edit().putString(ADVANCED_OPTIONS_KEY, new Gson().toJson(advancedOptionsState, AdvancedOptions.class)).apply();
	}

	public AdvancedOptions getAdvancedOptions()
	{
		prefs = CoreConstants.getPrefs();
		String advancedOptionJson = prefs.getString(ADVANCED_OPTIONS_KEY, "");
		// An empty default means no options are stored, and the method returns null.
		if (!advancedOptionJson.isEmpty())
		{
			Gson gson = new Gson();
			AdvancedOptions advancedOptions = gson.fromJson(advancedOptionJson, AdvancedOptions.class);
			return advancedOptions;
		} else
		{
			return null;
		}
	}
}
