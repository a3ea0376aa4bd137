/*
 * Stores a journey between two points, with an optional via point, an id and a recent flag. It can
 * be serialized both by Java serialization and by Gson, under the one-letter keys a to e.
 */
package com.quarozo.Karlstadsbuss.core.allpoints;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FavoriteJourney implements Serializable {

    @SerializedName("a") private Point fromPoint;
    @SerializedName("b") private Point toPoint;
    @SerializedName("c") private Point viaPoint;
    @SerializedName("d") private String id;
    @SerializedName("e") private boolean recent;

    /**
     * Derives the id by joining the from and to ids as strings; for example, 12 and 7 give "127".
     * The via point plays no part, and if either end is null the id stays null.
     */
    public FavoriteJourney(Point fromPoint, Point toPoint, Point viaPoint) {
        setFromPoint(fromPoint);
        setToPoint(toPoint);
        setViaPoint(viaPoint);
        if (fromPoint != null && toPoint != null) {
            setId(fromPoint.getId() + "" + toPoint.getId());
        }
    }

    /**
     * Package-private constructor that sets every field as given and derives no id.
     */
    FavoriteJourney(Point fromPoint, Point toPoint, Point viaPoint, String id, boolean recent) {
        this.fromPoint = fromPoint;
        this.toPoint = toPoint;
        this.viaPoint = viaPoint;
        this.id = id;
        this.recent = recent;
    }

    public Point getFromPoint() {
        return fromPoint;
    }

    public void setFromPoint(Point fromPoint) {
        this.fromPoint = fromPoint;
    }

    public Point getToPoint() {
        return toPoint;
    }

    public void setToPoint(Point toPoint) {
        this.toPoint = toPoint;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isRecent() {
        return recent;
    }

    public void setIsRecent(boolean isRecent) {
        this.recent = isRecent;
    }

    public void setViaPoint(Point viaPoint) {
        this.viaPoint = viaPoint;
    }

    public Point getViaPoint() {
        return viaPoint;
    }
}
