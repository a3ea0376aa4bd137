/*
 * Holds the maps-receive permission name as a constant inside a nested permission class.
 */
package com.quarozo.Karlstadsbuss;

public final class Manifest {
    public static final class permission {
        /**
         * Permission for MapsReceive
         */
        public static final String MAPS_RECEIVE="com.truiton.supportmapfragment.permission.MAPS_RECEIVE";
    }
}
