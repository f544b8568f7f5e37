/*
 * An abstract class that declares no fields, constructors or methods.
 */
package com.belsatro.sdk.db.realm;

public abstract class BelsatroRealmBase {
}
