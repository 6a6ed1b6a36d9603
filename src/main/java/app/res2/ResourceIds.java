/*
 * Holds one integer resource id, assigned once in a static initializer.
 */
package app.res2;

public final class ResourceIds {
    public static final int resourceId;

    static {
        // View id resource
        resourceId = 2131362342;
    }
}
