/*
 * Exposes one permission name string as a compile-time constant for referencing.
 */
package net.briviria.android;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "net.briviria.android.permission.C2D_MESSAGE";

    }
}
