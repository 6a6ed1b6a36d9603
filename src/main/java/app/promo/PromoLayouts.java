/*
 * Layout resource ids used to inflate the promo dialog and each of its entries.
 */
package app.promo;

public final class PromoLayouts {
    public static final int promoDialogLayout = 2131558479;
    public static final int promoItemLayout = 2131558478;
}
