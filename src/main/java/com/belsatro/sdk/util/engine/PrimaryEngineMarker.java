/*
 * Declares an empty abstract type with no fields or methods.
 */
package com.belsatro.sdk.util.engine;

public abstract class PrimaryEngineMarker {
}
