/*
 * Empty abstract base type that adapter slot classes can extend.
 */
package com.belsatro.sdk.util.adapter;

public abstract class BaseAdapterSlot {
}
