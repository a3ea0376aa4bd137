/*
 * Gson deserializer that rebuilds a Favorite from the short JSON keys a to d, treating each key as
 * optional.
 */
package com.quarozo.Karlstadsbuss.core.allpoints;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class FavoriteDeserializer implements JsonDeserializer<Favorite> {

  @Override
  public Favorite deserialize(JsonElement json, Type typeOfT,
      JsonDeserializationContext context) {
    JsonObject rootObj = json.getAsJsonObject();

    // A missing key leaves its default: null point, null journey, false flag and null id.
    Point point = null;
    FavoriteJourney journey = null;
    boolean isPoint = false;
    String id = null;

    if (rootObj.get("a") != null) {
      point = new Gson().fromJson(rootObj.get("a"), Point.class);
    }

    // Points are read with a plain Gson, while journeys go through a Gson with
    // FavoriteJourneyDeserializer registered, which is built anew on each call.
    if (rootObj.get("b") != null) {
      journey = createGson().fromJson(rootObj.get("b"), FavoriteJourney.class);
    }

    if (rootObj.get("c") != null) {
      isPoint = rootObj.get("c").getAsBoolean();
    }

    if (rootObj.get("d") != null) {
      id = rootObj.get("d").getAsString();
    }

    return new Favorite(point, journey, isPoint, id);
  }

  private Gson createGson() {
    return new GsonBuilder().registerTypeAdapter(FavoriteJourney.class,
        new FavoriteJourneyDeserializer())
        .create();
  }
}
