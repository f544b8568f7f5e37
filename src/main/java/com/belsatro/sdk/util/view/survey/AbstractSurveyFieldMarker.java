/*
 * Empty abstract class with no fields or methods; it adds no state or behaviour of its own.
 */
package com.belsatro.sdk.util.view.survey;

public abstract class AbstractSurveyFieldMarker {
}
