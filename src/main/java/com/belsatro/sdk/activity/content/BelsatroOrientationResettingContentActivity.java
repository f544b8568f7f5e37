package com.belsatro.sdk.activity.content;

/**
 * The screen host relaunched for content that must not be kept through an orientation change
 * ("intent_retain_content_trough_orientation_change" false). It is declared without
 * configChanges, so a rotation recreates it.
 */
public class BelsatroOrientationResettingContentActivity extends BelsatroScreenActivity {
}
