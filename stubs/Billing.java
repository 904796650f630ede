/*
 * Stand-in for the operator's billing service, which can't be had here. It takes no payment: every
 * charge answers unpaid.
 */
package stubs;

public class Billing {

    /** Asks for a payment from the phone that holds cid; true when it was taken. */
    public static boolean charge(String cid, String item) {
        return false;
    }
}
