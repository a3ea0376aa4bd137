/*
 * Rebuilds a FavoriteJourney from stored JSON under short keys, with a fallback for an older
 * layout. Endpoints "a" and "b" are read first, outside the try. The try reads "c" as a via Point,
 * "d" as the id and "e" as the favorite flag. If any of these reads throws, the catch reads "c" as
 * the id and "d" as the flag.
 */
package com.quarozo.Karlstadsbuss.core.allpoints;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class FavoriteJourneyDeserializer implements JsonDeserializer<FavoriteJourney> {
	@Override
	public FavoriteJourney deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)  {

		JsonObject jsonObject = json.getAsJsonObject();
		Point fromPoint = null, toPoint = null, via = null;
		String id = null;
		boolean isFavorite = false;

		if (jsonObject.get("a") != null) {
			fromPoint = new Gson().fromJson(jsonObject.get("a"), Point.class);
		}
		if (jsonObject.get("b") != null) {
			toPoint = new Gson().fromJson(jsonObject.get("b"), Point.class);
		}

		// In the older layout "c" holds an id string, so Gson throws here. For example,
		// {"c":"123","d":true} lands in the catch and gives id "123" and favorite true.
		try {
			if (jsonObject.get("c") != null) {
				via = new Gson().fromJson(jsonObject.get("c"), Point.class);
			}
			if (jsonObject.get("d") != null) {
				id = jsonObject.get("d").getAsString();
			}
			if (jsonObject.get("e") != null) {
				if (jsonObject.get("e").getAsBoolean()) {
					isFavorite = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

			// Old serialization format
			via = null;
			id = null;

			// The via and id from the failed attempt are cleared first, so no half-read values are
			// kept.
			if (jsonObject.get("c") != null) {
				id = jsonObject.get("c").getAsString();
			}
			if (jsonObject.get("d") != null) {
				if (jsonObject.get("d").getAsBoolean()) {
					isFavorite = true;
				}
			}
		}

		return new FavoriteJourney(fromPoint, toPoint, via, id, isFavorite);
	}


}
