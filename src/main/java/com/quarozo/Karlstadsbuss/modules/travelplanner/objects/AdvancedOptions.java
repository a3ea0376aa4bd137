/*
 * Holds a fixed set of search settings: a priority value, a via point and an all-operators flag.
 * All three are set once in the constructor and are only read afterwards. The class is marked
 * Serializable so it can travel through Java serialization.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner.objects;

import com.quarozo.Karlstadsbuss.core.allpoints.Point;

import java.io.Serializable;

public class AdvancedOptions implements Serializable{

    private int priority;
    private Point viaPoint;
    private boolean allOperators;

    public AdvancedOptions(int priority, Point viaPoint, boolean allOperators){
        this.priority = priority;
        this.viaPoint = viaPoint;
        this.allOperators= allOperators;
    }

    public int getmPriority() {
        return priority;
    }

    public Point getViaPoint() {
        return viaPoint;
    }

    public boolean isAllOperators() {
        return allOperators;
    }
}
