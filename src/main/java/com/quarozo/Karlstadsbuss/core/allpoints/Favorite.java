/*
 * Holds one favorite, either a Point or a FavoriteJourney, with a string id and the flag returned
 * by isPoint(); IsPointComparator orders favorites by that flag.
 */
package com.quarozo.Karlstadsbuss.core.allpoints;

import java.util.Comparator;

/**
 * Encapsulates a favorite, which is either a {@link Point} or a {@link FavoriteJourney},
 * together with its id.
 */
public class Favorite {

  public static final String HEADER = "header";
  // The short field names are the JSON keys read by FavoriteDeserializer.
  private String d;
  private Point a;
  private FavoriteJourney b;
  private boolean c;

  /**
   * The id is the point id turned into a string; for example, 42 becomes "42".
   */
  public Favorite(Point point) {
    setPoint(point);
    setId(point.getId() + "");
  }

  /**
   * Reuses the journey's id, which is null when the journey was built without a from point or a to
   * point.
   */
  public Favorite(FavoriteJourney journey) {
    setJourney(journey);
    setId(journey.getId());
  }

  /**
   * Package-private constructor that FavoriteDeserializer uses to restore all four fields exactly
   * as read.
   */
  Favorite(Point point, FavoriteJourney journey, boolean pointFlag, String id) {
    this.a = point;
    this.b = journey;
    this.c = pointFlag;
    this.d = id;
  }

  public Point getPoint() {
    return a;
  }

  public void setPoint(Point point) {
    this.a = point;
  }

  public FavoriteJourney getJourney() {
    return b;
  }

  public void setJourney(FavoriteJourney journey) {
    this.b = journey;
  }

  public boolean isPoint() {
    return c;
  }

  public void setIsPoint(boolean isPoint) {
    this.c = isPoint;
  }

  public String getId() {
    return d;
  }

  public void setId(String id) {
    this.d = id;
  }

  public static class IsPointComparator implements Comparator<Favorite> {

    @Override
    public int compare(Favorite obj1, Favorite obj2) {
      boolean isObj1 = false;
      boolean isObj2 = false;

      // The two type tests together reduce to isPoint(), so favorites flagged as points sort
      // before the others and equal flags compare as 0. getPoint() must be non-null whenever
      // isPoint() is true.
      if ((obj1.isPoint() && obj1.getPoint().getType() == Point.BUSSTOP) || (obj1.isPoint()
          && obj1.getPoint().getType() != Point.BUSSTOP)) {
        isObj1 = true;
      }

      if ((obj2.isPoint() && obj2.getPoint().getType() == Point.BUSSTOP) || (obj2.isPoint()
          && obj2.getPoint().getType() != Point.BUSSTOP)) {
        isObj2 = true;
      }

      if (isObj1 && !isObj2) {
        return -1;
      } else if (!isObj1 && isObj2) {
        return 1;
      } else {
        return 0;
      }
    }
  }
}
