/*
 * Holds the app's cloud-to-device messaging permission name as a string constant.
 */
package tv.getsee.mobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="tv.getsee.mobile.permission.C2D_MESSAGE";
    }
}
