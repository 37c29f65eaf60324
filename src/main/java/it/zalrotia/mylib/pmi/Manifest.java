/*
 * Holds the name string of this package's custom permission.
 */
package it.zalrotia.mylib.pmi;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="it.zalrotia.mylib.pmi.permission.MAPS_RECEIVE";
    }
}
