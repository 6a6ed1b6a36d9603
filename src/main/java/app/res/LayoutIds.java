/*
 * A single layout resource id, kept as a compile-time constant.
 */
package app.res;

public final class LayoutIds {
    public static final int layoutRes = 2130969040;
}
