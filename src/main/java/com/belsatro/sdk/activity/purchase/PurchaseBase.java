/*
 * Empty abstract base class with no members.
 */
package com.belsatro.sdk.activity.purchase;

public abstract class PurchaseBase {
}
