/*
 * Empty abstract base type with no state or behaviour of its own.
 */
package com.belsatro.sdk.service.vote;

public abstract class VoteBase {
}
