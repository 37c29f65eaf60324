/*
 * Holds the full permission name string for receiving maps, as a nested constant.
 */
package it.zalrotia.mylib;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "it.zalrotia.mylib.permission.MAPS_RECEIVE";
    }
}
