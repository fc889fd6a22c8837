/*
 * STAND-IN for the operator's SMS billing and the Q-coin payment service, which cannot be reached
 * here. Nothing is sent and nothing is charged: every payment answers unpaid, unless a gateway is
 * installed, and nothing in the program installs one.
 */
package app.billing;

public final class Billing {
    /** A payment gateway: answers whether the charge went through. */
    public interface Gateway {
        boolean charge(String channel, String address, String text);
    }

    /** None is reachable from here, so every payment fails. */
    public static Gateway gateway = null;

    /** Sends one purchase SMS; true when it was sent and paid. */
    public static boolean sendSms(String number, String text) {
        return gateway != null && gateway.charge("sms", number, text);
    }

    /** Pays an amount in Q coins; true when it was paid. */
    public static boolean payQcoin(int amount) {
        return gateway != null && gateway.charge("qcoin", "", String.valueOf(amount));
    }
}
