/*
 * Declares an abstract class with no fields, methods or constructors.
 */
package com.belsatro.sdk.service.notifications;

public abstract class WorkInputData {
}
