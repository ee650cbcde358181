/*
 * Declares an empty interface in the wallet package, with no members to implement.
 */
package com.xd.intl.payment.wallet;

public interface GooglePayServiceStatus {
}
