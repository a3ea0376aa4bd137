/*
 * Holds a single deviation notice with a title, a text and an integer priority. Title and text can
 * be replaced later, but the priority cannot. Journey.getDeviations gathers these from each route
 * link and orders them by priority, highest first.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.objects;

import java.io.Serializable;

public class Deviation implements Serializable{

    private String title;
    private String text;
    private int prio;

    public Deviation(String title, String text, int prio) {
        this.title = title;
        this.text = text;
        this.prio = prio;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getPrio() {
        return prio;
    }
}
