/*
 * View ids for the promo list and for each entry's icon, title and subtitle.
 */
package app.promo;

public final class PromoViewIds {
    public static final int listLayout = 2131362094;
    public static final int iconView = 2131362059;
    public static final int titleView = 2131362120;
    public static final int subtitleView = 2131362010;
}
