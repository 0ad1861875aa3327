/*
 * Stand-in for the app store's billing service, which is not rebuilt here: it takes no payment and
 * answers every purchase unpaid. Only a test's own call to setPaid makes it answer the next
 * purchase paid, with a new order id.
 */
package billing;

public final class Billing {
    private static boolean paid = false;
    private static int lastOrder = 0;

    private Billing() {
    }

    /** For a test only: whether the next purchase is paid. */
    public static synchronized void setPaid(boolean value) {
        paid = value;
    }

    /** Buys one product: the order id of a paid purchase, or null when it is unpaid. */
    public static synchronized String purchase(String productId) {
        if (!paid) return null;
        paid = false;
        lastOrder++;
        return "order-" + lastOrder;
    }
}
