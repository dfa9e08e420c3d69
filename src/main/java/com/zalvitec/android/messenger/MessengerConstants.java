/*
 * Final class with no members; it cannot be subclassed.
 */
package com.zalvitec.android.messenger;

public final class MessengerConstants {
}
