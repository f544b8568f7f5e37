/*
 * Empty abstract class with no members, so it adds no behaviour to subclasses.
 */
package com.belsatro.sdk.activity.convo;

public abstract class ConvoBaseStub {
}
