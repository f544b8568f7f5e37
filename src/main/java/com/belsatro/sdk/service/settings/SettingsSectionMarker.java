/*
 * Empty abstract class with no members, serving only as a supertype.
 */
package com.belsatro.sdk.service.settings;

public abstract class SettingsSectionMarker {}
