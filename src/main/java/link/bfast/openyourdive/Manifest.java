/*
 * Holds the app's own C2D_MESSAGE permission name as a constant.
 */
package link.bfast.openyourdive;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "link.bfast.openyourdive.permission.C2D_MESSAGE";
    }
}
