/*
 * Integer ids of three drawables, held as compile-time constants.
 */
package app.res;

public final class DrawableIds {
    public static final int iconFirst = 2131165375;
    public static final int iconSecond = 2131165376;
    public static final int iconThird = 2131165377;
}
